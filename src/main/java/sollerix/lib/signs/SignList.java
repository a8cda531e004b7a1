package sollerix.lib.signs;

import sollerix.lib.database.DatabaseManager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Rows of the "signs" table.
 */
public class SignList extends ArrayList<Sign> {

	public SignList() {
		super();
	}

	public static SignList create() {
		return new SignList();
	}

	/**
	 * Every top-level sign of every project. Sub-signs stand at their parent's point and are left
	 * out. Empty when there is no signs database.
	 */
	public static SignList getAll() {
		SignList result = new SignList();
		SQLiteDatabase db = DatabaseManager.getExtraWritable();
		if (db != null) {
			Cursor c = db.rawQuery("select * from signs where parent = 0", null);
			while (c.moveToNext()) {
				result.add(new Sign(c));
			}
			c.close();
			db.close();
		}
		return result;
	}

	public void addSign(Sign sign) {
		add(sign);
	}

	public boolean containsDirection(Sign.Direction direction) {
		for (Sign s : this) {
			if (s.getDirection() == direction) return true;
		}
		return false;
	}

	/**
	 * Adds the sub-signs of parentId, each with its own items. The caller owns db.
	 */
	public void loadForParent(SQLiteDatabase db, long parentId) {
		if (db == null || parentId == 0) return;

		Cursor c = db.rawQuery("select * from signs where parent = ?", new String[]{Long.toString(parentId)});
		while (c.moveToNext()) {
			Sign s = new Sign(c);
			s.loadChildren(db);
			add(s);
		}
		c.close();
	}

	/**
	 * The sign facing that angle, or null.
	 */
	public Sign findByDegrees(int degrees) {
		Sign.Direction direction = Sign.Direction.fromDegrees(degrees);
		for (Sign s : this) {
			if (s.getDirection() == direction) return s;
		}
		return null;
	}

}
