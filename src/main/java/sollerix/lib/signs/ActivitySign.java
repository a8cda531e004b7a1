/*
 * Edits one sign, either a new one built from a point passed in the intent or an existing one
 * loaded by id. onCreate fills the fields from it and offers a spinner to choose which point the
 * sign uses. Taps on the sign control open a direction dialog for Simple signs or a sub-sign
 * dialog for other types. The results of those dialogs mark the form modified. Saving copies the
 * fields into the sign and, for a Complex sign whose adjusted point lies away from its point,
 * first asks which point to keep; the screen closes only when the save succeeds. Back asks for
 * confirmation once something has changed, and delete removes the sign, its child signs and its
 * items.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.controls.SignControl;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.signs.autocomplete.AutoCompleteView;
import sollerix.lib.signs.autocomplete.AutoCompleteWatcher;
import sollerix.lib.signs.autocomplete.SearchData;
import sollerix.lib.signs.work.ListItemAdapter;
import sollerix.lib.signs.work.WorkDistanceTracker;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogUtils;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class ActivitySign extends ActivityWorkPhoto implements SignControl.SignControlListener {
    /**
     * Static, so it is shared by all instances. Each onCreate overwrites it with the orientation
     * in effect at that time, and lockOrientation re-applies it.
     */
    private static int requestedOrientation = 1000000;
    /**
     * hasGpsPoint and hasCrossPoint start true and are cleared when the intent lacks that point.
     * initialized becomes true only at the end of onCreate.
     */
    private boolean isNewSign, hasGpsPoint = true, hasCrossPoint = true, fromTracking, initialized, modified;
    /**
     * Entries of the point spinner. Each item id picks a point in onLocationSelected: 0 keeps the
     * current point, 1 is GPS and 2 is cross. Spinner positions follow the order in which the
     * items were added.
     */
    private ListItemAdapter.ListItemCollection pointTypes;
    private Sign sign;
    private TrackPoint gpsPoint, crossPoint;
    private Spinner whereSpinner, locationSpinner;
    private SignControl signControl;
    private AutoCompleteView nameView, nameEnView;
    private TextView commentView, heightView;
    private ActionBar actionBar;
    private Menu menu;

    /**
     * Finds the text view and attaches a watcher that searches with the given type and reports
     * edits and translations to targetView.
     */
    private AutoCompleteView bindAutoComplete(int view,
					      SearchData.SearchType searchType,
					      AutoCompleteWatcher.AutoCompleteListener targetView) {
	AutoCompleteView widget = (AutoCompleteView)super.findViewById(view);
	widget.addTextChangedListener(new AutoCompleteWatcher(searchType,
	    ActivitySign.this,
	    widget,
	    targetView));
	return widget;
    }

    /**
     * Removes the sign row together with the rows whose parent is this sign, then its sign_items
     * rows. It then refreshes the map and closes the screen with RESULT_OK.
     */
    private void deleteSign(final long signId) {
	SQLiteDatabase db = DatabaseManager.getExtraWritable();
	db.execSQL("delete from signs where _id = " + signId + " or parent = " + signId);
	db.execSQL("delete from sign_items where sign_id = " + signId);
	db.close();
	ActivityMap.refreshInstance();
	super.finishWithResult(RESULT_OK);
    }

    /**
     * Runs when the sub-sign dialog saves. The returned sign is added to both the model and the
     * drawing, and the form counts as modified.
     */
    private void updateSign(Sign subSign) {
	sign.addSubSign(subSign);
	signControl.addSign(subSign);
	super.hideKeyboard();
	modified = true;
    }

    /**
     * The direction dialog was given the main sign itself, so the control is redrawn from it and
     * the form is marked modified.
     */
    private void onDirectionSaved(Sign setSign, Sign.Direction direction) {
	signControl.setSign(sign);
	super.hideKeyboard();
	modified = true;
    }

    /**
     * Used for the projected-point choice: the adjusted point is applied before the normal save.
     */
    private void resetAndSave(String name) {
	sign.applyAdjustedPoint();
	this.saveSign(name);
    }

    /**
     * Ignored until a sign exists. The spinner position is stored directly as the where-to value,
     * which works because positions 0 to 3 match the ids added in onCreate.
     */
    private void setLocationType(int locationType) {
	if (sign != null) {
	    sign.setWhereTo(locationType);
	}
    }

    /**
     * An empty height field counts as 0. The activity closes only when save returns nonzero;
     * otherwise the form stays open.
     */
    private void saveSign(String name) {
	sign.setNameNat(name);
	sign.setNameEn(nameEnView.getText().toString());
	sign.setComment(commentView.getText().toString());
	String height = heightView.getText().toString().trim();
	// The text is trimmed first, so " 12 " becomes 12. Text that is not an int makes parseInt
	// throw NumberFormatException.
	sign.setHeight(height.length() == 0 ? 0 : Integer.parseInt(height));

	if (sign.save() != 0) {
	    // Only after a nonzero save result are both names remembered in SearchData, the map
	    // refreshed and the work distance reset.
	    SearchData.remember(sign.getNameNat(), sign.getNameEn());
	    ActivityMap.refreshInstance();
	    WorkDistanceTracker.resetDistance();
	    super.finishWithResult(RESULT_OK);
	}
    }

    /**
     * Ignores edits while initialized is false, so the text that onCreate puts into the fields
     * does not count as a change.
     */
    private void markChanged() {
	if (initialized) {
	    modified = true;
	}
    }

    /**
     * Delete is shown only for signs that already exist. This runs from both onCreate and
     * onCreateOptionsMenu because either may come first, and it is skipped while the menu is null.
     */
    private void updateDeleteVisibility() {
	if (menu != null) {
	    MenuItem item = menu.findItem(R.id.action_delete_data);
	    item.setVisible(!isNewSign);
	}
    }

    /**
     * Id 1 prefers the GPS point and falls back to the cross point; id 2 does the reverse. If both
     * points are null, or the id is 0, the sign keeps its current point.
     */
    private void onLocationSelected(int position) {
	int kind = pointTypes.get(position).getId();
	if (kind != 0) {
	    TrackPoint point;
	    if (kind == 1) {
		point = gpsPoint;
	    } else {
		point = crossPoint;
	    }

	    if (point == null) {
		if (kind == 1) {
		    point = crossPoint;
		} else {
		    point = gpsPoint;
		}
	    }

	    if (point != null) {
		sign.setPoint(point);
	    }
	}
    }

    /**
     * Returns false when there is no intent, or when a new sign has neither point. In that case
     * onCreate skips filling the form and the point spinner.
     */
    private boolean loadSignFromIntent() {
	Intent intent = super.getIntent();
	if (intent == null) {
	    return false;
	} else {
	    fromTracking = intent.getBooleanExtra("args_tracking", false);
	    long signId = intent.getLongExtra("args_sign_id", 0), adventureId = intent.getLongExtra("args_adventure_id", 0), trackId;
	    // Signs made from tracking get track id -1; all others get 0.
	    if (fromTracking) {
		trackId = -1;
	    } else {
		trackId = 0;
	    }

	    gpsPoint = intent.getParcelableExtra("args_sign_point_gps");
	    if (gpsPoint == null) {
		hasGpsPoint = false;
	    }

	    crossPoint = intent.getParcelableExtra("args_sign_point_cross");
	    if (crossPoint == null) {
		hasCrossPoint = false;
	    }

	    // A sign id of 0 means a new sign. Its starting point is the GPS point when one was
	    // passed, otherwise the cross point.
	    if (signId == 0) {
		TrackPoint usePoint;
		if (gpsPoint != null) {
		    usePoint = gpsPoint;
		} else {
		    usePoint = crossPoint;
		}

		if (usePoint == null) {
		    return false;
		}

		isNewSign = true;
		sign = new Sign(Shared.AppConfig.getSignType(), adventureId, usePoint);
		sign.setTrackId(trackId);

		// A new sign in an adventure is named after it with a running number, counted over every
		// sign with that adv_id. For example, adventure "Ridge" with 4 signs gives "Ridge - 5".
		if (adventureId > 0) {
		    Adventure adventure = new Adventure(adventureId);
		    String adventureName = adventure == null ? "" : adventure.getName();
		    if (adventureName != null && adventureName.length() > 0) {
			SQLiteDatabase db = DatabaseManager.getExtraWritable();
			Cursor cursor = db.rawQuery("select count(_id) from signs where adv_id = " + adventureId, null);
			String signName;
			if (cursor.moveToFirst()) {
			    signName = adventureName + " - " + (cursor.getInt(0) + 1);
			} else {
			    signName = adventureName;
			}
			cursor.close();
			db.close();

			sign.setNameNat(signName);
		    }
		}

		actionBar.setSubtitle(R.string.sign_add_pole);
	    } else {
		// An existing sign is loaded by id, and its children are reloaded so that onCreate can
		// draw its sub-signs.
		sign = new Sign(signId);

		sign.reloadChildren();
		actionBar.setSubtitle(sign.getNameNat());
	    }


	    return true;
	}
    }

    /**
     * Only a saved sign, one with a nonzero id, can be deleted. The dialog cannot be dismissed by
     * Back or by touching outside it, so the user must answer Yes or No. The method returns true
     * either way.
     */
    private boolean confirmDelete() {
	if (sign != null) {
	    final long signId = sign.getId();
	    if (signId != 0) {
		View alertView = DialogUtils.createTitleView(
		    super.getLayoutInflater(),
		    R.drawable.ic_launcher,
		    super.getString(R.string.app_name)
		);

		AlertDialog alertDialog = new AlertDialog.Builder(this)
		    .setMessage("\n" + super.getString(R.string.msg_delete_sign_post) + "\n")
		    .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    deleteSign(signId);
			}
		    })
		    .setNegativeButton(R.string.label_no, null)
		    .setCustomTitle(alertView)
		    .setCancelable(false)
		    .create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	    }
	}

	return true;
    }

    // Events
    private boolean onSaveClicked() {
	final String name = nameView.getText().toString().trim();

	if (name.length() == 0) {
	    super.showMessageRes(R.string.alert_name);
	    nameView.requestFocus();
	} else {
	    double distance;
	    if (Shared.AppConfig.getSignType() == Sign.Type.Complex
		&& sign.getPoint() != null
		&& sign.getAdjustedPoint() != null) {
		distance = sign.getPoint().distanceTo(sign.getAdjustedPoint());
	    } else {
		distance = 0;
	    }

	    if (distance > 0) {
		View alertView = DialogUtils.createTitleView(
		    super.getLayoutInflater(),
		    R.drawable.ic_launcher,
		    super.getString(R.string.app_name)
		);

		AlertDialog alertDialog = new AlertDialog.Builder(this)
		    .setMessage("\n" + super.getString(R.string.msg_sign_projected_point, distance) + "\n")
		    .setPositiveButton(R.string.label_projected_point, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    resetAndSave(name);
			}
		    })
		    .setNegativeButton(R.string.label_real_point, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    saveSign(name);
			}
		    })
		    .setNeutralButton(R.string.label_cancel, null)
		    .setCustomTitle(alertView)
		    .setCancelable(false)
		    .create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	    } else {
		saveSign(name);
	    }
	}
	return true;
    }

    /**
     * With changes, a dialog is shown: Yes closes the screen through finishEditing without calling
     * saveSign, and No stays on the form. Without changes, the screen closes at once.
     */
    private boolean onBackRequested() {
	if (modified) {
	    View alertView = DialogUtils.createTitleView(
		super.getLayoutInflater(),
		R.drawable.ic_launcher,
		super.getString(R.string.app_name)
	    );

	    new AlertDialog.Builder(this)
		.setMessage("\n" + super.getString(R.string.msg_exit_save) + "\n")
		.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			finishEditing();
		    }
		})
		.setNegativeButton(R.string.label_no, null)
		.setCustomTitle(alertView)
		.show();
	} else {
	    restoreOrientation();
	    super.finishActivity();
	}
	return true;
    }

    private void finishEditing() {
	super.finishActivity();
    }

    /**
     * Re-applies the orientation captured in onCreate. It runs there and again when the sign
     * control reports ready.
     */
    private void lockOrientation() {
	super.setRequestedOrientation(requestedOrientation);
    }

    private void restoreOrientation() {
	if (requestedOrientation == 1000000) {
	}
    }

    /**
     * The path is kept on the sign for saving, and the bitmap is shown in the control.
     */
    @Override
    protected void onPhotoSelected(String photo, Bitmap bitmap) {
	sign.setPhoto(photo);
	signControl.setPhoto(bitmap);
    }

    @Override
    protected boolean shouldHandleBack() {
	return onBackRequested();
    }

    /**
     * The tap angle is mapped to a Direction only for its icon. For Simple signs the dialog edits
     * the main sign at that angle. For other types, an existing sub-sign at that angle is reused;
     * otherwise a new Simple sub-sign is built with that direction and this sign as parent, and
     * isNew tells the dialog which case applies.
     */
    @Override
    public void onLocationClicked(int degrees) {
	super.hideKeyboard();
	Sign.Direction position = Sign.Direction.fromDegrees(degrees);
	int directionDrawable = position.getLetterIcon3();

	if (sign.getType() == Sign.Type.Simple) {
	    SignDirectionDialog dlg = new SignDirectionDialog();
	    dlg.setData(sign, degrees);
	    dlg.setListener(new SignDirectionDialog.SignDirectionListener() {
		public void onSaved(Sign sign, Sign.Direction direction) {
		    onDirectionSaved(sign, direction);
		}
	    });
	    dlg.show(super.getDialogFragmentManager(), "Sign");
	} else {
	    boolean isNew = false;
	    Sign subSign = sign.getSubSigns().findByDegrees(degrees);
	    if (subSign == null) {
		isNew = true;
		subSign = new Sign(Sign.Type.Simple, 0, null);
		subSign.setDirection(degrees);
		subSign.setParentId(sign.getId());
	    }

	    SignPointDialog dlg = new SignPointDialog();
	    dlg.setData(subSign, isNew, directionDrawable);
	    dlg.setListener(new SignPointDialog.SignPointListener() {
		public void onSaved(Sign sign) {
		    updateSign(sign);
		}
	    });
	    dlg.show(super.getDialogFragmentManager(), "Sign");
	}
    }

    @Override
    protected String getPhotoPath() {
	return sign.getPhoto();
    }

    /**
     * Once the sign control is ready, the orientation is locked again and the photo control is
     * attached to it.
     */
    @Override
    public void onControlReady() {
	lockOrientation();
	super.attachPhotoControl(signControl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// Passing null means saved state is never restored, so the form is always rebuilt from the
	// intent.
	super.onCreate(null);
	setContentView(R.layout.activity_sign);
	// Captured before lockOrientation runs, so the lock keeps whatever orientation was in effect
	// when the screen opened.
	requestedOrientation = Shared.getCurrentOrientation(this);

	actionBar = super.getActionBar();
	actionBar.setTitle(R.string.app_name);
	actionBar.setHomeButtonEnabled(true);
	actionBar.setDisplayHomeAsUpEnabled(true);

	signControl = (SignControl)findViewById(R.id.signControl);
	signControl.setSupportsPhoto(true);
	signControl.setOnSignControlOnClickListener(this);
	nameView = bindAutoComplete(R.id.txtName, SearchData.SearchType.Native, new AutoCompleteWatcher.AutoCompleteListener() {
	    @Override
	    public void onModified() {
		markChanged();
	    }

	    @Override
	    public void onTranslation(String text) {
		nameEnView.setText(text);
	    }
	});

	nameEnView = bindAutoComplete(R.id.txtNameEn, SearchData.SearchType.English, new AutoCompleteWatcher.AutoCompleteListener() {
	    @Override
	    public void onModified() {
		markChanged();
	    }

	    @Override
	    public void onTranslation(String text) {
		nameView.setText(text);
	    }
	});
	commentView = (TextView)findViewById(R.id.txtComment);
	heightView = (EditText)findViewById(R.id.txtHeight);
	whereSpinner = (Spinner)findViewById(R.id.spinWhere);
	ListItemAdapter.ListItemCollection whereList = ListItemAdapter.ListItemCollection.create();
	whereList.addItem(0, getString(R.string.label_mark_on_tree));
	whereList.addItem(1, getString(R.string.label_mark_on_pole));
	whereList.addItem(2, getString(R.string.label_mark_on_pole_power));
	whereList.addItem(3, getString(R.string.label_mark_on_rock));

	ListItemAdapter stAdapter = new ListItemAdapter(this, whereList);
	whereSpinner.setAdapter(stAdapter);
	// Defaults to the pole entry. A loaded sign overwrites this with its own where-to value below.
	whereSpinner.setSelection(1);

	whereSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		setLocationType(position);
	    }

	    public void onNothingSelected(AdapterView<?> parent) {
	    }
	});

	if (loadSignFromIntent()) {
	    signControl.setType(sign.getType());
	    for (Sign sub : sign.getSubSigns()) {
		signControl.addSign(sub);
	    }
	    nameView.setText(sign.getNameNat());
	    nameEnView.setText(sign.getNameEn());
	    commentView.setText(sign.getComment());
	    heightView.setText(Integer.toString(sign.getHeight()));
	    whereSpinner.setSelection(sign.getWhereTo());
	    setPhotoPath(sign.getPhoto());

	    if (sign.getType() == Sign.Type.Simple) {
		signControl.setSign(sign);
	    }

	    // The keep-current entry is offered only for existing signs, and the GPS and cross entries
	    // only when the intent carried those points. For example, a new sign with only a GPS point
	    // gets a single GPS entry. With no entries, the whole point frame is hidden.
	    pointTypes = ListItemAdapter.ListItemCollection.create();
	    if (!isNewSign) {
		pointTypes.addItem(0, getString(R.string.point_stop));
	    }

	    if (hasGpsPoint) {
		pointTypes.addItem(1, getString(R.string.point_gps));
	    }
	    if (hasCrossPoint) {
		pointTypes.addItem(2, getString(R.string.point_cross));
	    }

	    if (pointTypes.size() == 0) {
		super.findViewById(R.id.framePoint).setVisibility(View.GONE);
	    } else {

		ListItemAdapter ltAdapter = new ListItemAdapter(this, pointTypes);

		locationSpinner = (Spinner)findViewById(R.id.spinLocationType);
		locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			onLocationSelected(position);
		    }

		    public void onNothingSelected(AdapterView<?> parent) {
		    }
		});
		locationSpinner.setAdapter(ltAdapter);
	    }
	}

	// The soft keyboard starts hidden, even though the name fields are on screen.
	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	lockOrientation();
	// Set after every field has been filled, so those fills are not treated as user edits.
	initialized = true;
	updateDeleteVisibility();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	this.menu = menu;
	MenuInflater inflater = super.getMenuInflater();
	inflater.inflate(R.menu.sign, menu);
	updateDeleteVisibility();
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// Handle item selection
	int itemId = item.getItemId();
	// The home button goes through the same unsaved-changes check as Back.
	if (itemId == android.R.id.home) {
	    return onBackRequested();
	} else if (itemId == R.id.actions_sign_save) {
	    return onSaveClicked();
	} else if (itemId == R.id.action_delete_data) {
	    return confirmDelete();
	} else {
	    return super.onOptionsItemSelected(item);
	}

    }
}
