/*
 * Builds the list of sign containers from the top-level rows (parent = 0) of the signs table in
 * the extra database. A row is filed under its adventure when adv_id > 0, otherwise under its
 * track when track_id > 0, otherwise it keeps its default type; Alone rows share one entry. A
 * repeated adventure or track only raises the count of its existing entry. Adventure and track
 * labels are read from the main database, and containers left empty are removed at the end.
 */
package sollerix.lib.signs;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.database.AdventureTable;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.signs.SignContainer.ContainerType;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class SignContainerList extends ArrayList<SignContainer> {

	/**
	 * One container per ContainerType is created first, so findContainer can locate each type
	 * while rows are read.
	 */
	public SignContainerList() {
		for (ContainerType ct : SignContainer.ContainerType.values()) {
			super.add(new SignContainer(ct));
		}

		SQLiteDatabase extraDb = DatabaseManager.getExtraWritable();
		// Without the extra database every container is still empty, so removeEmpty leaves the
		// list empty.
		if (extraDb == null) {
			removeEmpty();
			return;
		}
		SQLiteDatabase mainDb = DatabaseManager.getMainWritable();
		
		String adventureName = AdventureTable.defaultNameColumn();

		ArrayList<Long> advIds = new ArrayList<Long>();
		ArrayList<Long> trkIds = new ArrayList<Long>();
		
		SignEntry res;
		boolean checkFlag;
		
		Cursor c = extraDb.rawQuery("select * from signs where parent = 0", null);
		while (c.moveToNext()) {
			res = new SignEntry();

			checkFlag = false;
			
			// adv_id is checked before track_id, so a row carrying both is counted only under its
			// adventure.
			long adv = c.getLong(c.getColumnIndex("adv_id"));
			if (adv > 0) {
				
				// advIds holds the adventure ids that already have an entry; a second row with adv
				// 7 increments that entry's count and skips the rest of the loop.
				for (long l : advIds) {
					if (l == adv) {
						checkFlag = true;
						break;
					}
				}
				
				if (checkFlag) {

					findContainer(ContainerType.Adventure).findEntry(adv).incrementCount();
					continue;
					
				} else {
					advIds.add(adv);

					res.setRefId(adv);
					res.setVisible(c.getInt(c.getColumnIndex("visible")) != 0);
					res.setSelected(c.getInt(c.getColumnIndex("selected")) != 0);
					res.setType(ContainerType.Adventure);
					res.setText(queryName(mainDb, "adventures", adventureName, "tn_id", adv));
				}
				
			} else {
				
				long trk = c.getLong(c.getColumnIndex("track_id"));
				if (trk > 0) {

					for (long l : trkIds) {
						if (l == trk) {
							checkFlag = true;
							break;
						}
					}

					if (checkFlag) {

						findContainer(ContainerType.Track).findEntry(trk).incrementCount();
						continue;

					} else {
						trkIds.add(trk);
						
						res.setRefId(trk);
						res.setVisible(c.getInt(c.getColumnIndex("visible")) != 0);
						res.setSelected(c.getInt(c.getColumnIndex("selected")) != 0);
						res.setType(ContainerType.Track);
						res.setText(queryName(mainDb, "tracks", "name", "_id", trk));
					}
					
				}
			}
			
			SignContainer sc = findContainer(res.getType());
			
			// signs without adventure or track share a single entry
			if (res.getType() == ContainerType.Alone) {
				// The first Alone row creates the shared entry with a fixed label, and each later
				// one only raises its count.
				if (sc.size() == 0) {
					
					res.setVisible(true);
					res.setSelected(false);
					res.setText(AppBase.getAppContext().getString(R.string.signs_type_alone_text));
					sc.addEntry(res);
					
				} else {
					
					SignEntry first = findContainer(ContainerType.Alone).getEntry(0);
					first.incrementCount();
					
				}
			} else {
				
				sc.addEntry(res);
				
			}
			
		}
		c.close();
		
		extraDb.close();
		mainDb.close();
		
		removeEmpty();
		
	}

	/**
	 * Returns the first column of the first matching row, or "" when no row matches.
	 */
	private String queryName(SQLiteDatabase db, String table, String field, String keyField, long key) {
		String res = "";
		Cursor c = db.rawQuery("select " + field + " from " + table + " where " + keyField + " = " + key, null);
		if (c.moveToFirst()) res = c.getString(0);
		c.close();
		return res;
	}
	
	/**
	 * The scan restarts after each removal, because removing during a for-each would break the
	 * iteration.
	 */
	private void removeEmpty() {
		boolean checkFlag = true;
		while (checkFlag) {
			checkFlag = false;
			for (SignContainer sc : this) {
				if (sc.size() == 0) {
					super.remove(sc);
					checkFlag = true;
					break;
				}
			}
		}
	}

	public SignContainerList getContainers() {
		return this;
	}

	/**
	 * Returns null when that type's container was removed as empty.
	 */
	public SignContainer findContainer(ContainerType type) {
		for (SignContainer sc : this) {
			if (type == sc.getType()) return sc; 
		}
		return null;
	}

	
}
