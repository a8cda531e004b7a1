/*
 * Represents a project row of the works table together with its tracks, waypoints, signs and work
 * items. Building a Work from a row id or a cursor reads only the works columns. load then reads
 * tracks and waypoints from the main database and signs and work items from the extra database.
 * save inserts when workId is 0 and updates otherwise. updateVisibility and deleteChildren apply
 * to all four child tables by project_id. One static current work is shared across the process.
 */
package sollerix.lib.signs;

import sollerix.lib.database.DatabaseManager;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Work {
	
	/**
	 * Shared across the process; currentId reports 0 when none is set, the same value that marks
	 * an unsaved work.
	 */
	private static Work current;
	
	private boolean visible = true;
	protected long workId;
	private String name;
	private String comments;

	/**
	 * Set by the loadAll calls during construction, before any constructor body runs; loadTracks
	 * appends this work's rows to whatever these lists already hold.
	 */
	private TrackList tracks = TrackList.loadAll();
	private WaypointList wayPoints = WaypointList.loadAll();
	private SignList signs = new SignList();
	private WorkItemList workItems = WorkItemList.createEmpty();

	private boolean selected;
	private boolean loaded;
	private long created;
	private long closedTime;
	
	public static long currentId() {
		return current == null ? 0 : current.getId();
	}
	
	private void loadById(long rowId) {
		SQLiteDatabase db = DatabaseManager.getExtraWritable();
		loadFromDb(rowId, db);
		db.close();
	}
	
	private void loadFromDb(long rowId, SQLiteDatabase db) {
		
		Cursor c = db.rawQuery("select * from works where _id = " + rowId, null);
		// If no row has the id, every field keeps its default and workId stays 0.
		if (c.moveToFirst()) readCursor(c);
		c.close();
		
	}
	
	public static void setCurrent(Work w) {
		current = w; 
	}
	
	public static Work getCurrent() {
		return current;
	}
	
	public long save(SQLiteDatabase db) {
		
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("comments", comments);
		cv.put("created", created);
		cv.put("closed", closedTime);
		cv.put("selected", selected ? 1 : 0);
		cv.put("visible", visible ? 1 : 0);
		
		// A workId of 0 marks an unsaved work; the id returned by insert is kept, so later saves
		// update the same row.
		if (workId == 0) {
			workId = db.insert("works", null, cv);
		} else {
			db.update("works", cv, "_id=" + workId, null);
		}

		return workId;
	}
	
	/**
	 * Appends to the lists without clearing them, so a second call adds the children again. The
	 * main database must be the one with tracks and wpoints, and the extra database the one with
	 * signs and workitems.
	 */
	public void loadChildren(SQLiteDatabase mainDb, SQLiteDatabase extraDb) {
		
		loadTracks(mainDb);
		
		// Sub-signs are loaded by their parent sign.
		Cursor c = extraDb.rawQuery("select * from signs where parent = 0 and project_id = " + workId, null);
		while (c.moveToNext()) {
			Sign sg = new Sign(c);
			sg.loadChildren(extraDb);
			signs.add(sg);
		}
		c.close();
		
		// Child items are loaded by their container.
		Cursor c2 = extraDb.rawQuery("select * from workitems where parent_id = 0 and project_id = " + workId, null);
		while (c2.moveToNext()) {
			WorkItem wi = WorkItem.fromCursor(c2);
			wi.loadChildren(extraDb);
			workItems.add(wi);
		}
		c2.close();
		
	}
	
	/**
	 * Columns are read by name from a works row; the integer flags count as true for any nonzero
	 * value.
	 */
	public void readCursor(Cursor c) {
		workId = c.getLong(c.getColumnIndex("_id"));
		name = c.getString(c.getColumnIndex("name"));
		comments = c.getString(c.getColumnIndex("comments"));
		created = c.getLong(c.getColumnIndex("created"));
		
		closedTime = c.getLong(c.getColumnIndex("closed"));
		selected = c.getInt(c.getColumnIndex("selected")) != 0;
		visible = c.getInt(c.getColumnIndex("visible")) != 0;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public void setVisible(boolean value) {
		visible = value;
	}

	/**
	 * If the extra database cannot be opened, the save is skipped and the current workId is
	 * returned, which is 0 for a work never saved.
	 */
	public long persist() {
		SQLiteDatabase c = DatabaseManager.getExtraWritable();
		if (c != null) {
			save(c);
			c.close();
		}
		
		return workId;
	}

	public void applyVisibility() {
		SQLiteDatabase db = DatabaseManager.getExtraWritable();
		updateVisibility(db);
		db.close();
	}
	
	/**
	 * The given database gets the sign and work item updates and stays open for the caller. Tracks
	 * and waypoints are updated through a main database opened and closed here.
	 */
	public void updateVisibility(SQLiteDatabase db) {
		
		String value = visible ? "1" : "0";
		
		SQLiteDatabase mainDb = DatabaseManager.getMainWritable();
		mainDb.execSQL("update tracks set visible = " + value + " where project_id = " + workId);
		mainDb.execSQL("update wpoints set visible = " + value + " where project_id = " + workId);
		mainDb.close();

		db.execSQL("update signs set visible = " + value + " where project_id = " + workId);
		db.execSQL("update workitems set visible = " + value + " where project_id = " + workId);
		
	}


	/**
	 * Removes only the child rows; the works row itself is left in place.
	 */
	public void deleteChildren(SQLiteDatabase extraDb) {
		SQLiteDatabase mainDb = DatabaseManager.getMainWritable();
		mainDb.execSQL("delete from tracks where project_id = " + workId);
		mainDb.execSQL("delete from wpoints where project_id = " + workId);
		mainDb.close();

		extraDb.execSQL("delete from signs where project_id = " + workId);
		extraDb.execSQL("delete from workitems where project_id = " + workId);
	}
	
	/**
	 * Each track loads its points from the same database right after it is read.
	 */
	public void loadTracks(SQLiteDatabase db) {
		
		Cursor trkCur = db.rawQuery("select * from tracks where project_id = " + workId, null);
		while (trkCur.moveToNext()) {

			Track tr = new Track(trkCur);
			tr.loadPoints(db);
			tracks.add(tr);
		}
		trkCur.close();
		
		Cursor ptCur = db.rawQuery("select * from wpoints where project_id = " + workId, null);
		while (ptCur.moveToNext()) {
			Waypoint wp = new Waypoint(ptCur);
			wayPoints.add(wp);
		}
		ptCur.close();

	}

	public long getId() { return workId; }
	public String getName() { return name; }
	public String getComments() { return comments; }
	public boolean isVisible() { return visible; }
	
	public TrackList getTracks() { return tracks; }
	public WaypointList getWayPoints() { return wayPoints; }
	public SignList getSigns() { return signs; }
	public WorkItemList getWorkItems() { return workItems; }

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean value) {
		loaded = value;
	}

	/**
	 * Reads the work's tracks, points, signs and work items into its lists.
	 */
	public void load() {
		// Both databases stay open for the whole of loadChildren and are closed together
		// afterwards.
		SQLiteDatabase mainDb = DatabaseManager.getMainWritable();
		SQLiteDatabase extraDb = DatabaseManager.getExtraWritable();
		loadChildren(mainDb, extraDb);
		mainDb.close();
		extraDb.close();
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * A new work is visible, unsaved (workId 0) and stamped with its creation time in
	 * milliseconds.
	 */
	public Work(String name, String comment) {
		this.name = name;
		this.comments = comment;
		this.visible = true;
		created = new DateTime().getMillis();
	}
	
	/**
	 * Opens and closes the extra database to read the works row; children are not loaded here.
	 */
	public Work(long rowId) {
		loadById(rowId);
	}
	
	public Work(Cursor c) {
		readCursor(c);
	}

}
