/*
 * Binds one WorkItem, supplied by an EditorListener together with the root view and host context,
 * to an edit form, and writes the form back into it. The constructor finds the widgets, builds the
 * location choices, then sets up either container mode, with a child list and an add button and
 * the dimension rows hidden, or item mode, with type and sub type spinners and numeric fields.
 * save copies every field into the item, stores it and relinks its children through one database
 * handle, then reports through onSaved. The modified flag only counts edits made after the
 * constructor has filled the form.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.autocomplete.AutoCompleteView;
import sollerix.lib.signs.autocomplete.AutoCompleteWatcher;
import sollerix.lib.signs.autocomplete.SearchData;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

public class WorkItemEditor {
  
  /**
   * Context, root view and item are read once in the constructor; the GPS and cross points are
   * asked for again on every location choice.
   */
  public interface EditorListener {
    Context getHostContext();
    View getRootView();
    WorkItem getItem();
    TrackPoint getGpsPoint();
    TrackPoint getCrossPoint();
    void onPhotoClick(ImageView view);
    boolean isPhotoEnabled();
    void onSaved(WorkItem item);
    void onAddClicked();
    void onItemChosen(WorkItem item);
  }

  private View view;
  private Context context;
  private Spinner typeSpinner;
  private TextView sizeLabel;
  private EditText lengthField;
  private EditText widthField;
  private EditText heightField;
  private EditText depthField;
  private EditText sizeField;
  private EditText slopeField;
  private AutoCompleteView nameField;
  /**
   * Set at the end of the constructor; until then markModified ignores text changes caused by
   * filling the fields.
   */
  private boolean loaded;
  private WorkItem item;
  private ImageView photoView;
  private CheckBox railCheckBox;
  private AutoCompleteView commentsField;
  private EditorListener listener;
  private Spinner subTypeSpinner;
  private TextView typeLabel;
  private WorkItemAdapter childAdapter;
  private Spinner locationSpinner;
  private ListItemAdapter.ListItemCollection locationTypes;
  private boolean showGps;
  private boolean showCross;
  private boolean locationChanged;
  private boolean showStop;
  private boolean modified;

  public WorkItemEditor(EditorListener listener) {
    // Shows neither GPS nor cross, and showStop true leaves out the stop entry, so the location
    // row is hidden.
    this(listener, false, false, true);
  }
  
  public WorkItemEditor(EditorListener listener, boolean showGps, boolean showCross, boolean showStop) {
    this.showGps = showGps;
    this.showCross = showCross;
    this.showStop = showStop;
    this.listener = listener;
    context = listener.getHostContext();
    view = listener.getRootView();
    item = listener.getItem();
    typeLabel = (TextView)view.findViewById(R.id.txtType);
    typeSpinner = (Spinner)view.findViewById(R.id.spinType);
    subTypeSpinner = (Spinner)view.findViewById(R.id.spinSubType);
    sizeLabel = (TextView)view.findViewById(R.id.lblSize);
    nameField = setupAutoComplete(R.id.txtName, SearchData.SearchType.Native);
    widthField = (EditText)view.findViewById(R.id.txtWidth);
    lengthField = (EditText)view.findViewById(R.id.txtLength);
    heightField = (EditText)view.findViewById(R.id.txtHeight);
    depthField = (EditText)view.findViewById(R.id.txtDepth);
    slopeField = (EditText)view.findViewById(R.id.txtSlope);
    sizeField = (EditText)view.findViewById(R.id.txtSize);
    railCheckBox = (CheckBox)view.findViewById(R.id.chkRail);
    commentsField = setupAutoComplete(R.id.txtComments, SearchData.SearchType.Native);
    
    // Entries are added only as the flags allow, so spinner positions need not equal keys;
    // onLocationSelected maps a position back to its key. The stop entry, key 0, is added only
    // when showStop is false.
    locationTypes = ListItemAdapter.ListItemCollection.create();
    if (this.showStop == false) {
      locationTypes.addItem(0, getString(R.string.point_stop));
    }
    if (this.showGps) {
      locationTypes.addItem(1, getString(R.string.point_gps));
    }
    if (this.showCross) {
      locationTypes.addItem(2, getString(R.string.point_cross));
    }
    if (locationTypes.size() == 0) {
      hideRow(R.id.rowLocationType);
    } else {
      ListItemAdapter locationAdapter = new ListItemAdapter(context, locationTypes);
      locationSpinner = (Spinner)view.findViewById(R.id.spinLocationType);
      // Android spinners also report their initial selection here, so without a stop entry the
      // first point is applied without a tap.
      locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
          onLocationSelected(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
      });
      locationSpinner.setAdapter(locationAdapter);
    }
    // With no item nothing is bound and loaded stays false, so markModified never sets modified.
    if (item != null) {
      // Container items hide every type and dimension row and list their children instead; a tap
      // from the list view or from the adapter's own listener resolves to the child at that
      // position.
      if (item.isContainer()) {
        hideRow(R.id.rowType);
        hideRow(R.id.rowSubType);
        hideRow(R.id.rowWidth);
        hideRow(R.id.rowLength);
        hideRow(R.id.rowHeight);
        hideRow(R.id.rowDepth);
        hideRow(R.id.rowSlope);
        hideRow(R.id.rowSize);
        hideRow(R.id.rowRail);
        Button btnAdd = (Button)view.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            listener.onAddClicked();
          }
        });
        childAdapter = new WorkItemAdapter(context, item.getChildren());
        childAdapter.setListener(new WorkItemAdapter.OnItemClickListener() {
          @Override
          public void onItemClick(int pos) {
            onItemChosen(pos);
          }
        });
        ListView listItems = (ListView)view.findViewById(R.id.listItems);
        listItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            onItemChosen(pos);
          }
        });
        listItems.setAdapter(childAdapter);
      } else {
        // An empty type adapter hides both type rows and leaves the type spinner without an
        // adapter, whose position save then clamps to 0.
        view.findViewById(R.id.frameContainer).setVisibility(View.GONE);
        ListItemAdapter typeAdapter = item.getTypeAdapter(context);
        if (typeAdapter.getCount() == 0) {
          hideRow(R.id.rowType);
          hideRow(R.id.rowSubType);
        } else {
          typeLabel.setText(item.getTypeLabel());
          typeSpinner.setAdapter(typeAdapter);
          typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
              onTypeSelected(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
          });
        }
        // Rows are first set from the current sub type; when the spinner reports the selection
        // below, onTypeSelected updates them again.
        updateRowVisibility();
        if (typeAdapter.getCount() > 0) {
          // Selecting the stored sub type reaches onTypeSelected with an equal value, so
          // setSubType keeps the stored third type, e.g. sub type 2 with third type 3 keeps 3 and
          // the sub type spinner shows position 3.
          typeSpinner.setSelection(item.getSubType());
        }
        sizeLabel.setText(item.getDistanceLabel());
        // A zero value shows as an empty field; readInt turns an empty field back into 0.
        setIntText(widthField, item.getWidth());
        setIntText(lengthField, item.getLength());
        setIntText(heightField, item.getHeight());
        setIntText(depthField, item.getDepth());
        setIntText(slopeField, item.getSlope());
        setIntText(sizeField, item.getSize());
        railCheckBox.setChecked(item.isRail());
      }
      // The photo row appears only when the host allows photos and the item allows renaming;
      // otherwise photoView stays null, and setPhoto must not be called.
      if (listener.isPhotoEnabled() && item.isRenameEnabled()) {
        photoView = (ImageView)view.findViewById(R.id.imgPhoto);
        photoView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            onPhotoClicked();
          }
        });
        loadPhoto();
      } else {
        setRowVisible(R.id.rowPhoto, false);
      }
      nameField.setText(item.getName());
      commentsField.setText(item.getComments());
      loaded = true;
    }
  }

  /**
   * Empty or unparsable text yields 0, so such input is stored as 0.
   */
  private int readInt(EditText field) {
    int result = 0;
    String value = field.getText().toString();
    if (value.length() != 0) {
      try {
        result = Integer.parseInt(value);
      } catch (Exception ex) {
      }
    }
    return result;
  }
  
  /**
   * Hooks a field to suggestions of the given type: choosing one replaces the text, and every edit
   * goes through markModified.
   */
  private AutoCompleteView setupAutoComplete(int id, SearchData.SearchType type) {
    final AutoCompleteView acView = (AutoCompleteView)view.findViewById(id);
    acView.addTextChangedListener(new AutoCompleteWatcher(type, context, acView, new AutoCompleteWatcher.AutoCompleteListener() {
      @Override
      public void onSuggestionSelected(String text) {
        acView.setText(text);
      }

      @Override
      public void onModified() {
        markModified();
      }
    }));
    acView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
          // Next moves focus to the field on the right, else to the one below; if neither takes
          // focus the view's default action runs.
          case EditorInfo.IME_ACTION_NEXT:
            boolean ok = false;
            TextView next = (TextView) v.focusSearch(View.FOCUS_RIGHT);
            if (next != null) {
              ok = next.requestFocus(View.FOCUS_RIGHT);
            } else {
              next = (TextView) v.focusSearch(View.FOCUS_DOWN);
              if (next != null) {
                ok = next.requestFocus(View.FOCUS_DOWN);
              }
            }
            if (ok == false) {
              v.onEditorAction(actionId);
            }
            break;
          default:
            v.onEditorAction(actionId);
        }
        // Consume the event.
        return true;
      }
    });
    return acView;
  }
  
  /**
   * Non-empty text is also remembered for later suggestions before it is returned.
   */
  private String saveAutoComplete(AutoCompleteView field) {
    String result = field.getText().toString();
    if (result.length() > 0) {
      SearchData.remember(result, "");
    }
    return result;
  }

  /**
   * The type spinner position is the sub type. The sub type spinner then gets the adapter for that
   * sub type and the item's third type, which setSubType has reset to 0 if the sub type changed.
   */
  private void onTypeSelected(int pos) {
    item.setSubType(pos);
    setRowVisible(R.id.rowSubType, item.hasSubType());
    subTypeSpinner.setAdapter(item.getSubTypeAdapter(context));
    subTypeSpinner.setSelection(item.getThirdType());
    updateRowVisibility();
  }

  private void setRowVisible(int rowId, boolean visible) {
    TableRow row = (TableRow)view.findViewById(rowId);
    if (row != null) {
      row.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  private void setIntText(EditText field, int value) {
    field.setText(value == 0 ? "" : Integer.toString(value));
  }

  /**
   * Key 0 (stop) keeps the current coordinates. If the chosen point is null, the other point is
   * used instead. Choosing GPS while it is present sets locationChanged, which save uses to reset
   * WorkDistanceTracker for kind 1 items.
   */
  private void onLocationSelected(int pos) {
    // Maps the spinner position to its key through the same collection the adapter was built from.
    int type = locationTypes.get(pos).getId();
    if (type == 0) {
      return;
    }
    TrackPoint point;
    if (type == 1) {
      point = listener.getGpsPoint();
    } else {
      point = listener.getCrossPoint();
    }
    if (point == null) {
      if (type == 1) {
        point = listener.getCrossPoint();
      } else {
        point = listener.getGpsPoint();
      }
      if ((type != 1) && (listener.getCrossPoint() != null)) {
        if (listener.getCrossPoint().distanceTo(listener.getGpsPoint()) < Preferences.getInstance().getSignReminderInterval()) {
          locationChanged = true;
        }
      }
    } else {
      if (type == 1) {
        locationChanged = true;
      }
    }
    // When both points are missing the item keeps its current coordinates.
    if (point != null) {
      item.setLatitude(point.getLatitude());
      item.setLongitude(point.getLongitude());
      item.setAltitude(point.getAltitude());
    }
  }

  private String getString(int resId) {
    return context.getString(resId);
  }

  private void hideRow(int rowId) {
    setRowVisible(rowId, false);
  }
  
  private void onItemChosen(int pos) {
    listener.onItemChosen((WorkItem) childAdapter.getItem(pos));
  }
  
  /**
   * Decodes the stored photo file at full size; an empty path or a missing file leaves the view as
   * it is.
   */
  private void loadPhoto() {
    String path = item.getPhoto();
    if ((path != null) && (path.length() != 0)) {
      File photo = new File(path);
      if (photo.exists()) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath(), 
            options);
        photoView.setImageBitmap(bitmap);
      }
    }
  }

  private void onPhotoClicked() {
    listener.onPhotoClick(photoView);
  }

  /**
   * Each row follows the matching has method of the item; run again on every type selection.
   */
  private void updateRowVisibility() {
    setRowVisible(R.id.rowWidth, item.hasWidth());
    setRowVisible(R.id.rowLength, item.hasLength());
    setRowVisible(R.id.rowHeight, item.hasHeight());
    setRowVisible(R.id.rowDepth, item.hasDepth());
    setRowVisible(R.id.rowSlope, item.hasSlope());
    setRowVisible(R.id.rowSize, item.hasSize());
    setRowVisible(R.id.rowRail, item.hasRail());
  }
  
  /**
   * With no database handle nothing is written and onSaved is not called.
   */
  public void save() {
    // A position below 0, as a spinner without an adapter reports, is stored as sub type 0.
    int type = typeSpinner.getSelectedItemPosition();
    if (type < 0) {
      type = 0;
    }
    SQLiteDatabase db = DatabaseManager.getExtraWritable();
    if (db != null) {
      // Sub type is set before third type because a changed sub type resets third type to 0.
      item.setSubType(type);
      item.setName(saveAutoComplete(nameField));
      item.setWidth(readInt(widthField));
      item.setLength(readInt(lengthField));
      item.setHeight(readInt(heightField));
      item.setDepth(readInt(depthField));
      item.setSlope(readInt(slopeField));
      item.setSize(readInt(sizeField));
      item.setRail(railCheckBox.isChecked());
      item.setComments(saveAutoComplete(commentsField));
      item.setThirdType(subTypeSpinner.getSelectedItemPosition());
      // For a new item this insert supplies the id the children are linked to below.
      long id = item.save(db);
      // Children are relinked by direct updates of parent_id and parent_size, not a full save;
      // setParentId first raises a zero parent size to 1, so that value is the one written.
      for (WorkItem child : item.getChildren()) {
        child.setParentId(id);
        db.execSQL("update workitems set parent_id = " + id + " where _id = " + child.getId());
        db.execSQL("update workitems set parent_size = " + child.getParentSize() + " where _id = " + child.getId());
      }
      // Only kind 1 items reset the tracked distance, and only after a location choice set
      // locationChanged.
      if ((locationChanged) && (item.getKind() == 1)) {
        WorkDistanceTracker.resetDistance();
      }
      db.close();
      listener.onSaved(item);
    }
  }

  public void setPhoto(Bitmap bitmap) {
    if (bitmap == null) {
      // A null bitmap clears the photo to a transparent background.
      photoView.setImageResource(R.drawable.button_background_transparent);
    } else {
      photoView.setImageBitmap(bitmap);
    }
  }

  public void refresh() {
    if (childAdapter != null) {
      childAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Valid only in container mode, the only mode that creates childAdapter.
   */
  public WorkItemList getChildren() {
    return childAdapter.getItems();
  }

  public boolean isModified() {
    return modified;
  }

  /**
   * Ignored until the constructor finishes, so filling the fields from the item does not count as
   * an edit.
   */
  public void markModified() {
    if (loaded) {
      modified = true;
    }
  }
  
}
