/*
 * Mirrors the sign_paths table as a list ordered by path_number, then path_sub. It reloads from
 * the extra database when constructed and on each reload call.
 */
package sollerix.lib.signs;

import sollerix.lib.database.DatabaseManager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class SignPathList extends ArrayList<SignPath> {

    public SignPathList() {
        reload();
    }

    public void reload() {
        // Clearing comes first, so if the database cannot be opened (null) the list ends up empty
        // instead of keeping old rows.
        super.clear();

        SQLiteDatabase db = DatabaseManager.getExtraWritable();
        if (db == null) return;
        Cursor c = db.rawQuery("select * from sign_paths order by path_number, path_sub", null);
        // Column indexes are looked up once before the loop and reused for every row.
        int idxId = c.getColumnIndex("_id");
        int idxNo = c.getColumnIndex("path_number");
        int idxSub = c.getColumnIndex("path_sub");

        while (c.moveToNext()) {
            SignPath sp = new SignPath(c.getLong(idxId), c.getInt(idxNo), c.getString(idxSub));
            add(sp);
        }

        c.close();
        db.close();
    }

}
