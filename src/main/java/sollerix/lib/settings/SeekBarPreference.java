/*
 * Shows a seek bar as a preference row and persists its position as an int. The value starts from
 * the vector map font setting and is pushed to the bar on each bind. User drags flow back through
 * setValue, which persists the value and notifies listeners when it changes.
 */
package sollerix.lib.settings;

import sollerix.lib.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener{

	private SeekBar seekBar;

	private int value;

  public SeekBarPreference(Context context) {
    this(context, null, 0);
  }

  public SeekBarPreference(Context context, AttributeSet attrs) {
    this(context, attrs,0);
  }

  public SeekBarPreference(Context context, AttributeSet attrs,int defStyle) {
    super(context, attrs, defStyle);
    setLayoutResource(R.layout.preference_seekbar);
    value = Preferences.getInstance().getVectorMapFont();
  }

  /**
   * Persists on every call when persistence is on, but notifies only when the value differs from
   * the current one.
   */
  public void setValue(int value) {
    if (shouldPersist()) {
      persistInt(value);
    }
    if (value != this.value) {
      this.value = value;
      notifyChanged();
    }
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    seekBar = (SeekBar) view.findViewById(R.id.seekbar);
    seekBar.setProgress(value);
    seekBar.setOnSeekBarChangeListener(this);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return a.getInt(index,0);
  }



  @Override
  public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
    // Programmatic changes, such as the setProgress call in onBindView, are ignored here, so
    // binding never writes the value back.
    if (fromTouch) {
      // We got this from the user so set the value and commit it
      setValue(newValue);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seek) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seek) {
    // After the user finished, make sure the change are applied to the listeners
    notifyChanged();
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // On restore, the stored int is read with the current value as the fallback. Otherwise the
    // default is cast to Integer, so it must be one.
    setValue(restoreValue? getPersistedInt(value) : (Integer) defaultValue);
  }
}
