/*
 * Models a sign at a map point, stored as one row of the "signs" table in the extra database, with
 * sub-signs (rows whose parent is its id) and items. It is built new from a type, adventure and
 * point, loaded by id, or read from a cursor row. For a new sign with a point, a background task
 * projects that point onto the sign's adventure, and the result is used only when
 * applyAdjustedPoint is called. save inserts or updates the row, then saves the sub-signs and
 * items with this id and deletes the rows queued for removal. The Direction and Type enums map the
 * stored integer columns.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.signs.work.SignPhotoRenamer;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

public class Sign extends SignPhotoRenamer {

	private long id;
	private long createdTime;
	private long trackId;
	private long advId;
	/**
	 * point is the stored position; adjustedPoint holds the projected position until
	 * applyAdjustedPoint copies it into point.
	 */
	private TrackPoint point;
	private TrackPoint adjustedPoint;
	private boolean projected;
	private Type type;
	private long parentId;
	private Direction direction;
	private int icon;
	private String nameNat = "";
	private String nameEn = "";
	private String comment = "";
	private String photo;
	private long projectId;
	private boolean visible = true;
	private boolean selected = false;
	private int height;
	/**
	 * The removed lists collect sub-signs and items whose rows save deletes; the other two lists
	 * are saved with this sign's id.
	 */
	private SignList subSigns;
	private SignItemList items;
	private SignList removedSigns;
	private SignItemList removedItems;
	private int whereTo = 1;

	/**
	 * The stored id times 45 gives the degrees, so Dec_90 has id 2 and 90 degrees; Null has id -1
	 * and -1 degrees. The third argument is the big icon of the direction 90 degrees on (Dec_270
	 * wraps to 0). The diagonal directions have no letter icons.
	 */
	public enum Direction {
		Null(-1, 0, 0, 0, 0),
		Dec_0(0, R.drawable.ic_sign_big_0, R.drawable.ic_sign_big_90, R.drawable.ic_letter_b, R.drawable.ic_letter_a),
		Dec_45(1, R.drawable.ic_sign_big_45, R.drawable.ic_sign_big_135, 0, 0),
		Dec_90(2, R.drawable.ic_sign_big_90, R.drawable.ic_sign_big_180, R.drawable.ic_letter_c, R.drawable.ic_letter_b),
		Dec_135(3, R.drawable.ic_sign_big_135, R.drawable.ic_sign_big_225, 0, 0),
		Dec_180(4, R.drawable.ic_sign_big_180, R.drawable.ic_sign_big_270, R.drawable.ic_letter_d, R.drawable.ic_letter_c),
		Dec_225(5, R.drawable.ic_sign_big_225, R.drawable.ic_sign_big_315, 0, 0),
		Dec_270(6, R.drawable.ic_sign_big_270, R.drawable.ic_sign_big_0, R.drawable.ic_letter_a, R.drawable.ic_letter_d),
		Dec_315(7, R.drawable.ic_sign_big_315, R.drawable.ic_sign_big_45, 0, 0);

		private int id;
		private int degrees;
		private int iconResId;
		private int letterIcon1;
		private int letterIcon2;
		private int letterIcon3;

		Direction(int id, int iconResId, int letterIcon1, int letterIcon2, int letterIcon3) {
			this.id = id;
			if (id < 0) {
				this.degrees = id;
			} else {
				this.degrees = this.id * 45;
			}
			this.iconResId = iconResId;
			this.letterIcon1 = letterIcon1;
			this.letterIcon2 = letterIcon2;
			this.letterIcon3 = letterIcon3;
		}

		public int getId() {
			return this.id;
		}

		public int getDegrees() {
			return this.degrees;
		}

		public int getIconResId() {
			return this.iconResId;
		}

		public int getLetterIcon1() {
			return this.letterIcon1;
		}

		public int getLetterIcon2() {
			return this.letterIcon2;
		}

		public int getLetterIcon3() {
			return this.letterIcon3;
		}


		/**
		 * An unknown id, such as 9, gives Null.
		 */
		public static Direction fromId(int id) {
			for (Direction d : values()) {
				if (d.id == id) {
					return d;
				}
			}
			return Null;
		}

		/**
		 * Only one wrap is applied: -45 becomes 315 (Dec_315) and 405 becomes 45 (Dec_45), but
		 * -400 becomes -40 and gives Null. A value that is not a multiple of 45, such as 30, also
		 * gives Null.
		 */
		public static Direction fromDegrees(int degrees) {
			if (degrees < 0) {
				degrees += 360;
			}
			if (degrees >= 360) {
				degrees -= 360;
			}
			for (Direction d : values()) {
				if (d.degrees == degrees) {
					return d;
				}
			}
			return Null;
		}

	}

	public enum Type {
		Simple(1, 8),
		Complex(2, 4);

		private int id;
		private int limit;

		Type(int id, int limit) {
			this.id = id;
			this.limit = limit;
		}

		public int getId() {
			return this.id;
		}

		public int getLimit() {
			return this.limit;
		}

		/**
		 * An unknown id falls back to Simple; fromName does the same for an unknown name.
		 */
		public static Type fromId(int id) {
			for (Type t : values()) {
				if (t.id == id) {
					return t;
				}
			}
			return Simple;
		}

		public static Type fromName(String name) {
			for (Type t : values()) {
				if (t.name().equals(name)) {
					return t;
				}
			}
			return Simple;
		}
	}

	/**
	 * Without a point the sign sits at (0, 0) and no projection runs. initialize then only sets
	 * the lists and the time, because the id is still 0.
	 */
	public Sign(Type type, long advId, TrackPoint point) {
		super();
		this.type = type;
		this.advId = advId;
		if (point != null) {
			this.point = point;
			// The projected point arrives later on the UI thread, in adjustedPoint only; it is
			// used once applyAdjustedPoint is called.
			new PointAdjustTask(this).execute(point);
		} else {
			this.point = new TrackPoint(0.0, 0.0);
		}
		this.initialize();
	}

	/**
	 * The id is set before initialize so that initialize loads the row. If no row has that id, the
	 * fields keep their defaults.
	 */
	public Sign(long id) {
		super();
		this.id = id;
		this.initialize();
	}

	public Sign(Cursor cursor) {
		super();
		// initialize runs while the id is still 0, so it makes the lists without querying the
		// database; loadFromCursor then overwrites the creation time with the stored one.
		this.initialize();
		this.loadFromCursor(cursor);
	}

	/**
	 * Columns are looked up by name, so the cursor must hold every column listed here, as a
	 * "select *" on signs does.
	 */
	private void loadFromCursor(Cursor cursor) {
		this.id = cursor.getLong(cursor.getColumnIndex("_id"));
		this.createdTime = cursor.getLong(cursor.getColumnIndex("created"));
		this.trackId = cursor.getLong(cursor.getColumnIndex("track_id"));
		this.advId = cursor.getLong(cursor.getColumnIndex("adv_id"));
		this.point = new TrackPoint(
				cursor.getDouble(cursor.getColumnIndex("lat")),
				cursor.getDouble(cursor.getColumnIndex("lng")));
		this.type = Type.fromId(cursor.getInt(cursor.getColumnIndex("type")));
		this.parentId = cursor.getLong(cursor.getColumnIndex("parent"));
		this.direction = Direction.fromId(cursor.getInt(cursor.getColumnIndex("direction")));
		this.nameNat = cursor.getString(cursor.getColumnIndex("name_nat"));
		this.nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
		this.comment = cursor.getString(cursor.getColumnIndex("comment"));
		this.icon = cursor.getInt(cursor.getColumnIndex("icon"));
		this.photo = cursor.getString(cursor.getColumnIndex("photo"));
		this.visible = cursor.getInt(cursor.getColumnIndex("visible")) != 0;
		this.selected = cursor.getInt(cursor.getColumnIndex("selected")) != 0;
		this.projected = cursor.getInt(cursor.getColumnIndex("projected")) != 0;
		this.height = cursor.getInt(cursor.getColumnIndex("height"));
		this.projectId = cursor.getLong(cursor.getColumnIndex("project_id"));
		this.whereTo = cursor.getInt(cursor.getColumnIndex("where_to"));
		// When the app is set to Complex signs, each top-level sign (parent 0) is read as Complex,
		// whatever type is stored.
		if (Shared.AppConfig.getSignType() == Type.Complex && this.parentId == 0) {
			this.type = Type.Complex;
		}
	}

	/**
	 * The creation time is set to now and is replaced only when a row is loaded. A non-zero id
	 * triggers a load on a database this method opens and closes itself.
	 */
	private void initialize() {
		this.createdTime = (new DateTime()).getMillis();
		this.subSigns = new SignList();
		this.items = new SignItemList();
		this.removedSigns = new SignList();
		this.removedItems = new SignItemList();
		if (this.id != 0) {
			SQLiteDatabase db = DatabaseManager.getExtraWritable();
			Cursor cursor = db.rawQuery("select * from signs where _id = " + this.id, null);
			if (cursor.moveToFirst()) {
				this.loadFromCursor(cursor);
			}
			cursor.close();
			db.close();
		}
	}

	/**
	 * Opens and closes its own database; loadChildren uses the caller's database and leaves it
	 * open. Both do nothing for an unsaved sign (id 0).
	 */
	public Sign reloadChildren() {
		if (this.id != 0) {
			SQLiteDatabase db = DatabaseManager.getExtraWritable();
			this.loadChildren(db);
			db.close();
		}
		return this;
	}

	public Sign loadChildren(SQLiteDatabase db) {
		if (this.id != 0) {
			this.subSigns.loadForParent(db, this.id);
			this.items.loadForSign(db, this.id);
		}
		return this;
	}

	public long getId() {
		return this.id;
	}

	public long getProjectId() {
		return this.projectId;
	}

	public long getTrackId() {
		return this.trackId;
	}

	public TrackPoint getPoint() {
		return this.point;
	}

	public TrackPoint getAdjustedPoint() {
		return this.adjustedPoint;
	}

	/**
	 * Does nothing until the projection task has finished. After that it moves the projected point
	 * into point, clears it and marks the sign as projected.
	 */
	public void applyAdjustedPoint() {
		if (this.adjustedPoint != null) {
			this.point = this.adjustedPoint;
			this.adjustedPoint = null;
			this.projected = true;
		}
	}

	public boolean isProjected() {
		return this.projected;
	}

	public long getAdvId() {
		return this.advId;
	}

	public Type getType() {
		return this.type;
	}

	public Direction getDirection() {
		return this.direction;
	}

	public void setDirection(int degrees) {
		this.direction = Direction.fromDegrees(degrees);
	}

	public String getNameNat() {
		return this.nameNat;
	}

	public String getNameEn() {
		return this.nameEn;
	}

	public String getComment() {
		return this.comment;
	}

	public String getPhoto() {
		return this.photo;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public SignList getSubSigns() {
		return this.subSigns;
	}

	public SignItemList getItems() {
		return this.items;
	}

	public int getHeight() {
		return this.height;
	}

	public int getWhereTo() {
		return this.whereTo;
	}

	public void setTrackId(long trackId) {
		this.trackId = trackId;
	}

	/**
	 * A sub-sign is ignored when the list already holds one for that direction, as decided by
	 * containsDirection.
	 */
	public void addSubSign(Sign s) {
		if (!this.subSigns.containsDirection(s.direction)) {
			this.subSigns.add(s);
		}
	}

	/**
	 * Besides leaving the list, the item is queued, and its row is deleted on the next save if it
	 * has a row id.
	 */
	public void removeItem(SignItem item) {
		try {
			this.items.remove(item);
		} catch (Exception e) {}
		try {
			this.removedItems.add(item);
		} catch (Exception e) {}
	}

	public void setPoint(TrackPoint point) {
		this.point = point;
	}

	public void setNameNat(String name) {
		this.nameNat = name;
	}

	/**
	 * If no database is returned, nothing is written and the current id is returned.
	 */
	public long save() {
		SQLiteDatabase db = DatabaseManager.getExtraWritable();
		if (db != null) {
			save(db);
			db.close();
		}
		return this.id;
	}

	public long save(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		if (this.id == 0) {
			// A new sign takes the current work id as its project before the photo is renamed with
			// it.
			this.projectId = Work.currentId();
		}
		// The photo name is rebuilt from the project and the current coordinates before the row is
		// written.
		this.photo = super.renameSignPhoto(this.projectId, this.photo, this.point.getLatitude(), this.point.getLongitude());
		cv.put("track_id",this.trackId);
		cv.put("created", this.createdTime);
		cv.put("adv_id", this.advId);
		cv.put("type", this.type.getId());
		cv.put("lat", this.point.getLatitude());
		cv.put("lng", this.point.getLongitude());
		cv.put("parent", this.parentId);
		// A null direction is stored as 0, which fromId reads back as Dec_0.
		cv.put("direction", this.direction == null ? 0 : this.direction.getId());
		cv.put("name_nat", this.nameNat);
		cv.put("name_en", this.nameEn);
		cv.put("comment", this.comment);
		cv.put("icon", this.icon);
		cv.put("photo", this.photo);
		cv.put("visible", this.visible ? 1 : 0);
		cv.put("selected", this.selected ? 1 : 0);
		cv.put("projected", this.projected ? 1 : 0);
		cv.put("height", this.height);
		cv.put("project_id", this.projectId);
		cv.put("where_to", this.whereTo);
		// The insert must come before the loops below, because sub-signs and items need this
		// sign's new id as their parent.
		if (this.id == 0) {
			this.id = db.insert("signs", null, cv);
		} else {
			db.update("signs", cv, "_id=" + this.id, null);
		}
		// Sub-signs also take this sign's track id, so a tree keeps one track.
		for (Sign s : this.subSigns) {
			s.setParentId(this.id);
			s.setTrackId(this.trackId);
			s.save(db);
		}
		for (SignItem item : this.items) {
			item.setSignId(this.id);
			item.save(db);
		}

		// Only rows with a positive id are deleted; an unsaved sign or item has no row yet.
		for (Sign s : this.removedSigns) {
			if (s.getId() > 0) {
				db.execSQL("delete from signs where _id = " + s.getId());
			}
		}
		for (SignItem item : this.removedItems) {
			if (item.getRowId() > 0) {
				db.execSQL("delete from sign_items where _id = " + item.getRowId());
			}
		}
		return this.id;
	}

	/**
	 * Projects a new sign's point onto its adventure in the background and hands the result to the
	 * owner on the UI thread.
	 */
	private class PointAdjustTask extends AsyncTask<TrackPoint, Void, TrackPoint> {

        private Sign owner;

        PointAdjustTask(Sign owner) {
            this.owner = owner;
        }

		@Override
		protected TrackPoint doInBackground(TrackPoint... params) {
			TrackPoint p = params[0];
			// Without an adventure (id 0), the point is returned unchanged and still becomes
			// adjustedPoint.
			if (this.owner.getAdvId() != 0) {
				Adventure adv = new Adventure(this.owner.getAdvId());
				p = adv.projectPoint(p);
			}
			return p;
		}

		@Override
		protected void onPostExecute(TrackPoint result) {
			this.owner.adjustedPoint = result;
		}

	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	@Override
	public int getSignType() {
		return 94;
	}

	public void setWhereTo(int whereTo) {
		this.whereTo = whereTo;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

}
