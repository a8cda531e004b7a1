/*
 * Models one recorded work item and maps it to and from a row of the workitems table. Static
 * create picks the concrete subclass by numeric type code, fromCursor and load rebuild an instance
 * from a stored row, and save or saveNew write it back, inserting when id is below 1 and updating
 * otherwise. Subclasses answer which attributes apply through the abstract has and is methods,
 * which the editor uses to decide which rows to show. Icons are loaded from an SVG path derived
 * from the type and held in a cache shared by all instances.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.SvgBitmap.ViewType;
import sollerix.lib.signs.Work;
import sollerix.lib.sites.BitmapCache;
import sollerix.lib.sites.SiteEntry;
import sollerix.lib.tracking.TrackPoint;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * base class for work items
 *
 */
abstract public class WorkItem extends SignPhotoRenamer {

  /**
   * Stays -1 until the first save inserts a row; save treats any value below 1 as not yet stored.
   */
  protected long id = -1;
  protected long projectId;
  protected long parentId;
  /**
   * Becomes 1 when a nonzero parent is set while this is still 0; see setParentId.
   */
  protected int parentSize;
  protected String name = "";
  private int itemType;
  protected double latitude;
  protected double longitude;
  protected double altitude;
  protected int length;
  protected int width;
  protected int height;
  protected int depth;
  protected int slope;
  protected int size;
  protected boolean rail;
  protected int subType;
  protected int thirdType;
  protected String photo = "";
  protected String comments = "";
  protected boolean visible;
  protected String iconPath = "";
  protected WorkItemList children;
  protected ListItemAdapter subTypeAdapter;
  protected ListItemAdapter typeAdapter;
  /**
   * Static, so one cache is shared by every item; it is created on the first bitmap that loads.
   */
  private static BitmapCache bitmapCache;
  
  protected WorkItem() {
    
  }

  /**
   * The icon path comes from the type, e.g. type 4 gives signs/work_item_4. A null center leaves
   * latitude, longitude and altitude at 0, as the listing helpers rely on.
   */
  protected WorkItem(int type, TrackPoint centerPoint) {
    itemType = type;
    iconPath = "signs/work_item_" + type;
    visible = true;
    if (centerPoint != null) {
      latitude = centerPoint.getLatitude();
      longitude = centerPoint.getLongitude();
      altitude = centerPoint.getAltitude();
    }
  }

  /**
   * Nine zero fields, the same count as toCsv produces.
   */
  static public String defaultCsv() {
    return "0,0,0,0,0,0,0,0,0";
  }

  /**
   * Maps a stored type code to its subclass: codes 1 to 13 and 51 to 53 are known, with 2 going to
   * SignPostWorkItem and 9 to SeatsWorkItem; any other code returns null.
   */
  static public WorkItem create(int type, TrackPoint center) {
    WorkItem temp = null;
    switch (type) {
      case 1:
        temp = new WorkItemType1(center);
        break;
      case 2:
        temp = new SignPostWorkItem(center);
        break;
      case 3:
        temp = new WorkItemType3(center);
        break;
      case 4:
        temp = new WorkItemType4(center);
        break;
      case 5:
        temp = new WorkItemType5(center);
        break;
      case 6:
        temp = new WorkItemType6(center);
        break;
      case 7:
        temp = new WorkItemType7(center);
        break;
      case 8:
        temp = new WorkItemType8(center);
        break;
      case 9:
        temp = new SeatsWorkItem(center);
        break;
      case 10:
        temp = new WorkItemType10(center);
        break;
      case 11:
        temp = new WorkItemType11(center);
        break;
      case 12:
        temp = new WorkItemType12(center);
        break;
      case 13:
        temp = new WorkItemType13(center);
        break;
      case 51:
        temp = new WorkItemType51(center);
        break;
      case 52:
        temp = new WorkItemType52(center);
        break;
      case 53:
        temp = new WorkItemType53(center);
        break;
    }
    return temp;
  }

  /**
   * Opens its own database handle and closes both the cursor and the handle before returning.
   * Returns null when no handle is available, no row has this id, or the row's item_type has no
   * subclass.
   */
  static public WorkItem load(long itemId) {
    WorkItem result = null;
    SQLiteDatabase db = DatabaseManager.getExtraWritable();
    if (db != null) {
      String sql = "select * from workitems where _id = " + itemId;
      Cursor cursor = db.rawQuery(sql, null);
      if (cursor.moveToFirst()) {
        result = WorkItem.fromCursor(cursor);
      }
      cursor.close();
      db.close();
    }
    return result;
  }
  
  /**
   * Reads the cursor's current row; the caller positions and closes the cursor. Type and
   * coordinates go through create first, then every other column through the setters.
   */
  public static WorkItem fromCursor(Cursor cursor) {
    WorkItem result = null;
    int type = cursor.getInt(cursor.getColumnIndex("item_type"));
    TrackPoint center = new TrackPoint(cursor.getDouble(cursor.getColumnIndex("lat")), cursor.getDouble(cursor.getColumnIndex("lon")));
    center.setAltitude(cursor.getDouble(cursor.getColumnIndex("alt")));
    result = create(type, center);
    if (result == null) {
      // invalid
    } else {
      result.setId(cursor.getLong(cursor.getColumnIndex("_id")));
      // setParentId runs before setParentSize so the stored parent_size overrides the 1 that
      // setParentId may put in place.
      result.setParentId(cursor.getLong(cursor.getColumnIndex("parent_id")));
      result.setParentSize(cursor.getInt(cursor.getColumnIndex("parent_size")));
      result.setName(cursor.getString(cursor.getColumnIndex("name")));
      result.setLength(cursor.getInt(cursor.getColumnIndex("length")));
      result.setWidth(cursor.getInt(cursor.getColumnIndex("width")));
      result.setHeight(cursor.getInt(cursor.getColumnIndex("height")));
      result.setDepth(cursor.getInt(cursor.getColumnIndex("depth")));
      result.setSlope(cursor.getInt(cursor.getColumnIndex("slope")));
      result.setSize(cursor.getInt(cursor.getColumnIndex("size")));
      result.setRail(cursor.getInt(cursor.getColumnIndex("rail")) != 0);
      // Sub type must come before third type: setSubType resets thirdType to 0 when the value
      // changes, which would wipe the stored third type if the order were swapped.
      result.setSubType(cursor.getInt(cursor.getColumnIndex("sub_type")));
      result.setThirdType(cursor.getInt(cursor.getColumnIndex("third_type")));
      result.setVisible(cursor.getInt(cursor.getColumnIndex("visible")) != 0);
      result.setComments(cursor.getString(cursor.getColumnIndex("comments")));
      result.setProjectId(cursor.getLong(cursor.getColumnIndex("project_id")));
      result.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
    }
    return result;
  }

  /**
   * Builds one template item per ordinary type 1 to 13, with no position, and keeps those whose
   * subclass reports them available; with excludeContainers true, container types are dropped as
   * well.
   */
  static public ArrayList<WorkItem> listAll(boolean excludeContainers) {
    ArrayList<WorkItem> result = new ArrayList<WorkItem>();
    for (int i = 1; i <= 13; i++) {
      WorkItem item = create(i, null);
      if (item.isAvailable()) {
        if ((excludeContainers == false) || (item.isContainer() == false)) {
          result.add(item);
        }
      }
    }
    return result;
  }
  
  /**
   * Null bitmaps are not cached, so a failed load is tried again on the next request.
   */
  private void cacheBitmap(int type, org.oscim.android.canvas.a bitmap) {
    if (bitmap != null) {
      if (bitmapCache == null) {
        bitmapCache = BitmapCache.create();
      }
      bitmapCache.add(new SiteEntry(type, bitmap));
    }
  }

  private String intToString(int value) {
    String result = "0";
    try {
      result = Integer.toString(value);
    } catch (Exception ex) {
    }
    return result;
  }

  abstract public int getTypeCode();

  /**
   * Writes every column through the caller's open handle and leaves closing it to the caller. A
   * new item takes its project from the current work and keeps the insert result as its id; a
   * stored item updates its row by _id. The photo is renamed before the values are collected so
   * the stored path matches the renamed file.
   */
  public long save(SQLiteDatabase db) {
    ContentValues vals = new ContentValues();

    if (id < 1) {
      projectId = Work.currentId();
    }
    photo = super.renameSignPhoto(projectId, photo, latitude, longitude);

    vals.put("parent_id", parentId);
    vals.put("parent_size", parentSize);
    vals.put("name", name);
    vals.put("item_type", itemType);
    vals.put("lat", latitude);
    vals.put("lon", longitude);
    vals.put("alt", altitude);
    vals.put("length", length);
    vals.put("width", width);
    vals.put("height", height);
    vals.put("depth", depth);
    vals.put("slope", slope);
    vals.put("size", size);
    vals.put("rail", rail ? 1 : 0);
    vals.put("sub_type", subType);
    vals.put("third_type", thirdType);
    vals.put("visible", visible ? 1 : 0);
    vals.put("comments", comments);
    vals.put("project_id", projectId);
    vals.put("photo", photo);
    if (id < 1) {
      id = db.insert("workitems", null, vals);
    } else {
      db.update("workitems", vals, "_id=" + id, null);
    }

    return id;
  }

  abstract public boolean hasSubType();
  
  /**
   * Built on first use from an empty collection and kept until setSubType clears it on a sub type
   * change, so the next call builds a fresh one.
   */
  public ListItemAdapter getSubTypeAdapter(Context context) {
    if (subTypeAdapter == null) {
      subTypeAdapter = new ListItemAdapter(context, ListItemAdapter.ListItemCollection.create());
    }
    return subTypeAdapter;
  }
  
  public int getThirdType() {
    return thirdType;
  }

  /**
   * Converts the RoundMap bitmap by decoding its byte array into a Drawable; returns null when no
   * bitmap could be loaded for the icon path.
   */
  public Drawable getImage() {
    Drawable image = null;
    org.oscim.android.canvas.a bitmapDrawable = getBitmap(ViewType.RoundMap);
    if (bitmapDrawable == null) {
      image = null;
    } else {
      byte[] imageData = bitmapDrawable.e();
      image = Drawable.createFromStream(new ByteArrayInputStream(imageData), "articleImage");
    }
    return image;
  }

  public int getKind() {
    return itemType;
  }

  public long getId() {
    return id;
  }

  public long getProjectId() {
    return projectId;
  }

  abstract public boolean isAvailable();

  /**
   * The cache is looked up by item type alone here, so whichever view type loads first for a type
   * is what later calls get back. Type 1 asked for RoundMap is loaded at Small instead.
   */
  public org.oscim.android.canvas.a getBitmap(ViewType type) {
    org.oscim.android.canvas.a originalBitmap = getCachedBitmap(itemType);
    if (originalBitmap == null) {
      if ((itemType == 1) && (type == ViewType.RoundMap)) {
        type = ViewType.Small;
      }
      originalBitmap = SvgBitmap.loadBitmapDrawable(getIconPath(), type);
      cacheBitmap(itemType, originalBitmap);
    }
    return originalBitmap;
  }
  
  private org.oscim.android.canvas.a getCachedBitmap(int type) {
    if (bitmapCache == null) {
      return null;
    } else {
      return bitmapCache.getBitmap(type);
    }
  }

  /**
   * Fixed order starting with width, then length, e.g. width 3, length 10 and the rest 0 gives
   * 3,10,0,0,0,0,0,0,0.
   */
  public String toCsv() {
    String format = intToString(width) + "," + intToString(length) + "," + intToString(height) + "," + intToString(depth) + "," + intToString(slope) + "," + intToString(size) + "," + intToString(subType) + "," + intToString(parentSize) + "," + intToString(thirdType);
    return format;
  }

  /**
   * Same template approach as listAll, for the special types 51 to 53 and without a container
   * filter.
   */
  public static ArrayList<WorkItem> listSpecialTypes() {
    ArrayList<WorkItem> list = new ArrayList<WorkItem>();
    for (int type = 51; type <= 53; type++) {
      WorkItem item = WorkItem.create(type, null);
      if (item.isAvailable()) {
        list.add(item);
      }
    }
    return list;
  }

  public int getSize() {
    return size;
  }

  public boolean isRail() {
    return rail;
  }

  public String getPhoto() {
    return photo;
  }

  abstract public boolean hasSize();

  public int getParentSize() {
    return parentSize;
  }

  public String getName() {
    return name;
  }

  public String getComments() {
    return comments;
  }

  abstract public boolean hasRail();

  public int getSubType() {
    return subType;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public double getAltitude() {
    return altitude;
  }

  public String getIconPath() {
    return iconPath;
  }

  public boolean isVisible() {
    return visible;
  }

  /**
   * Created on first use for the current id, so a call before the first save keys the list by -1.
   * loadChildren replaces it with a list read from a given database.
   */
  public WorkItemList getChildren() {
    if (children == null) {
      children = new WorkItemList(id);
    }
    return children;
  }

  /**
   * Returns a new point on each call; changing it does not move the item.
   */
  public TrackPoint getPoint() {
    TrackPoint center = new TrackPoint(latitude, longitude);
    center.setAltitude(altitude);
    return center;
  }

  abstract public boolean isContainer();

  abstract public boolean hasDepth();

  public int getDepth() {
    return depth;
  }

  public int getSlope() {
    return slope;
  }

  abstract public boolean hasWidth();

  public int getWidth() {
    return width;
  }

  abstract public boolean hasSlope();

  public int getHeight() {
    return height;
  }

  abstract public boolean hasHeight();

  public int getLength() {
    return length;
  }

  abstract public boolean hasLength();

  public void setLatitude(double lat) {
    latitude = lat;
  }

  public void setLength(int length) {
    this.length = length;
  }

  public void setLongitude(double lon) {
    longitude = lon;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public void setAltitude(double altitude) {
    this.altitude = altitude;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public void setProjectId(long projectId) {
    this.projectId = projectId;
  }

  public void setPhoto(String photo) {
    if (photo == null) {
      photo = "";
    }
    this.photo = photo;
  }

  public ListItemAdapter getTypeAdapter(Context ctx) {
    if (typeAdapter == null) {
      typeAdapter = new ListItemAdapter(ctx, ListItemAdapter.ListItemCollection.create());
    }
    return typeAdapter;
  }

  public void setRail(boolean rail) {
    this.rail = rail;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setComments(String comments) {
    this.comments = comments;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }

  /**
   * Gives a newly parented item a parent size of 1, e.g. parent 5 with size 0 becomes size 1; a
   * nonzero size is kept, and setting the parent back to 0 leaves the size unchanged.
   */
  public void setParentId(long parentId) {
    this.parentId = parentId;
    if ((this.parentId != 0) && (parentSize == 0)) {
      parentSize = 1;
    }
  }

  public void setSlope(int slope) {
    this.slope = slope;
  }

  public void setSize(int size) {
    this.size = size;
  }

  public void setParentSize(int size) {
    this.parentSize = size;
  }

  /**
   * Setting the same value changes nothing. A different value also drops the cached sub type
   * adapter and resets thirdType to 0, so a third type chosen under the previous sub type is not
   * carried over.
   */
  public void setSubType(int subType) {
    if (subType != this.subType) {
      this.subType = subType;
      this.subTypeAdapter = null;
      this.thirdType = 0;
    }
  }

  public void setThirdType(int thirdType) {
    this.thirdType = thirdType;
  }

  public void setId(long id) {
    this.id = id;
  }

  /**
   * Always builds a new list from the given database, replacing any earlier one.
   */
  public void loadChildren(SQLiteDatabase db) {
    children = new WorkItemList(id, db);
  }

  @Override
  public int getSignType() {
    return itemType;
  }

  /**
   * Returns a resource id rather than text; the editor uses it for the size label.
   */
  public int getDistanceLabel() {
    return R.string.label_meters;
  }

  public int getTypeLabel() {
    return R.string.label_type;
  }

  /**
   * Opens a handle, saves through save and closes it. With no handle nothing is written and the
   * current id, -1 for a new item, is returned.
   */
  public long saveNew() {
    SQLiteDatabase db = DatabaseManager.getExtraWritable();
    long result = id;
    if (db != null) {
      result = save(db);
      db.close();
    }
    return result;
  }
  
}
