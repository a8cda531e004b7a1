/*
 * Holds the items of one sign, loaded in sort_pos order by loadForSign, and can split them into
 * new lists by direction.
 */
package sollerix.lib.signs;

import sollerix.lib.signs.Sign.Direction;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class SignItemList extends ArrayList<SignItem> {

	public SignItemList() {
		super();
	}

	/**
	 * Directions are compared with ==, and the result is a new list that shares the same SignItem
	 * objects.
	 */
	public SignItemList filterByDirection(Direction direction) {
		SignItemList res = new SignItemList();
		for (SignItem si : this) {
			if (si.getDirection() == direction) res.add(si);
		}
		return res;
	}
	
	public void loadForSign(SQLiteDatabase db, long signId) {
		// A null database or a sign id of 0 leaves the list unchanged; loaded items are appended
		// to any existing ones, not put in their place.
		if (db == null || signId == 0) return;
		
		Cursor c = db.rawQuery("select * from sign_items where sign_id = " + signId + " order by sort_pos", null);
		while (c.moveToNext()) {
			add(new SignItem(c));
		}
		c.close();

	}
	
}
