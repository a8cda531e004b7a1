/*
 * Maps one row of the sign_items table to an object. readCursor fills the fields from a query row,
 * and save writes them back, inserting when rowId is 0 and updating otherwise. persist wraps save
 * by opening and closing the extra database around it. Items belong to a sign through signId, are
 * ordered by sortPos and store their Direction by its numeric id.
 */
package sollerix.lib.signs;

import sollerix.lib.database.DatabaseManager;
import sollerix.lib.signs.Sign.Direction;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SignItem {

    private long rowId;
    private long signId;
    private String nameNat = "";
    private String nameEn = "";
    private String comment = "";
    private int iconIndex;
    private String paths = "";
    /**
     * Left null by the no-argument constructor; save calls direction.getId(), so a direction must
     * be set before saving.
     */
    private Direction direction;
    private boolean visibleFlag;

    private int sortPos;

    public SignItem() {
        super();
    }

    public SignItem(Direction direction) {
        super();
        this.direction = direction;
    }

    /**
     * When the cursor is null, readCursor returns early and every field keeps its default.
     */
    public SignItem(Cursor c) {
        readCursor(c);
    }

    /**
     * Opens the extra database itself and closes it after saving; the returned row id is the new
     * one after a first insert.
     */
    public long persist() {
        SQLiteDatabase db = DatabaseManager.getExtraWritable();
        save(db);
        db.close();

        return rowId;
    }

    public long save(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("sign_id", signId);
        cv.put("direction", direction.getId());
        cv.put("name_nat", nameNat);
        cv.put("name_en", nameEn);
        cv.put("comment", comment);
        cv.put("icon", iconIndex);
        cv.put("paths", paths);
        cv.put("sort_pos", sortPos);

        // A rowId of 0 marks an unsaved item; the id returned by insert (-1 if the insert fails)
        // is kept, so later saves update that row.
        if (rowId == 0) {
            rowId = db.insert("sign_items", null, cv);
        } else {
            db.update("sign_items", cv, "_id=" + rowId, null);
        }

        return rowId;

    }

    /**
     * Columns are read by name, so the cursor must come from a query that returns the sign_items
     * columns, such as select *, and must already be positioned on a row.
     */
    public void readCursor(Cursor c) {
        if (c == null) {
            return;
        }

        rowId = c.getLong(c.getColumnIndex("_id"));
        signId = c.getLong(c.getColumnIndex("sign_id"));
        direction = Direction.fromId(c.getInt(c.getColumnIndex("direction")));
        nameNat = c.getString(c.getColumnIndex("name_nat"));
        nameEn = c.getString(c.getColumnIndex("name_en"));
        comment = c.getString(c.getColumnIndex("comment"));
        iconIndex = c.getInt(c.getColumnIndex("icon"));
        paths = c.getString(c.getColumnIndex("paths"));

        sortPos = c.getInt(c.getColumnIndex("sort_pos"));
    }

    public void setNameNat(String nameNat) {
        this.nameNat = nameNat;
    }

    public void setVisible(boolean value) {
        this.visibleFlag = value;
    }

    public void setIconIndex(int iconIndex) {
        this.iconIndex = iconIndex;
    }

    public void setSignId(long signId) {
        this.signId = signId;
    }

    public Direction getDirection() {
        return direction;
    }


    public void setSortPos(int sp) {
        this.sortPos = sp;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public long getRowId() {
        return rowId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getIconIndex() {
        return iconIndex;
    }

    public void setPaths(String pathBlob) {
        this.paths = pathBlob;
    }

    public String getNameNat() {
        return nameNat;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getComment() {
        return comment;
    }

    public String getPaths() {
        return paths;
    }

    public int getSortPos() {
        return sortPos;
    }

}
