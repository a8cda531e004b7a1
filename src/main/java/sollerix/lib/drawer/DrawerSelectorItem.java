package sollerix.lib.drawer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * A drawer row holding a drop-down of choices. The row itself is not clickable; picking another
 * choice reports it to the listener.
 */
public class DrawerSelectorItem extends DrawerItem {

    public interface Listener {
        void onSelected(DrawerOptionsAdapter adapter, int position);
    }

    private DrawerOptionsAdapter adapter;
    private int selectedIndex;
    private Listener listener;
    private Spinner spinner;

    public DrawerSelectorItem(DrawerOptionsAdapter adapter, int selectedIndex) {
        this.adapter = adapter;
        this.selectedIndex = selectedIndex;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the choices; the given selection is not reported to the listener.
     */
    public void setOptions(DrawerOptionsAdapter adapter, int selectedIndex) {
        this.adapter = adapter;
        this.selectedIndex = selectedIndex;
        if (spinner != null) {
            spinner.setAdapter(adapter);
            spinner.setSelection(selectedIndex);
        }
    }

    @Override
    int getViewType() {
        return TYPE_SELECTOR;
    }

    @Override
    View getView(Context context, View convertView, ViewGroup parent, boolean showIcons) {
        // One spinner per row, kept across list refreshes so its selection stays.
        if (spinner == null) {
            spinner = new Spinner(parent.getContext());
            spinner.setPadding(dp(context, 8), 0, dp(context, 8), 0);
            spinner.setAdapter(adapter);
            spinner.setSelection(selectedIndex);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> view, View item, int position, long id) {
                    // Only a change is reported; the spinner also calls here for the selection
                    // set by code.
                    if (position == selectedIndex) {
                        return;
                    }
                    selectedIndex = position;
                    if (listener != null) {
                        listener.onSelected(adapter, position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> view) {
                }
            });
        }
        return spinner;
    }
}
