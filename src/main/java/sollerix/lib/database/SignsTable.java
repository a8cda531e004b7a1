/*
 * Defines the signs table: position as lat and lng, height, two names, comment, icon, photo, and
 * flag columns such as visible, selected and projected.
 */
package sollerix.lib.database;

import sollerix.lib.db.base.TableBase;

public class SignsTable extends TableBase {

    public SignsTable() {
        super("signs");
    }

    @Override
    public String getCreateSql() {
        // Coordinates here are named lat and lng, while workitems uses lat and lon, so queries
        // cannot share column names between the two tables.
        return super.getCreatePrefix()
                + "track_id NUMBER, "
                + "created NUMBER, "
                + "adv_id NUMBER, "
                + "type NUMBER, "
                + "lat NUMBER, "
                + "lng NUMBER, "
                + "parent NUMBER, "
                + "direction NUMBER, "
                + "name_nat TEXT, "
                + "name_en TEXT, "
                + "comment TEXT, "
                + "icon NUMBER, "
                + "photo TEXT, "
                + "visible NUMBER, "
                + "selected NUMBER, "
                + "projected NUMBER, "
                + "height NUMBER, "
                + "project_id NUMBER, "
                + "where_to NUMBER "
                + ");";
    }

}
