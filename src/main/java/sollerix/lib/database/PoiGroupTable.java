package sollerix.lib.database;

import sollerix.lib.database.base.TableDefinition;

public class PoiGroupTable extends TableDefinition {
    public PoiGroupTable() {
        super("poi_group");

        // The table first appears at schema version 11; older databases get it created through
        // this step.
        super.addUpgrade(11, this.getCreateStatement());
    }

    @Override
    public String getCreateStatement() {
        return super.getCreatePrefix()
                + "group_key TEXT, "
                + "name_gr TEXT, "
                + "name_en TEXT, "
                + "name_fr TEXT, "
                + "icon TEXT "
                + ");";
    }
}
