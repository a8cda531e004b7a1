package sollerix.lib.database;

import sollerix.lib.database.base.TableDefinition;

public class HtmlPoisTable extends TableDefinition {
    public HtmlPoisTable() {
        super("htmlpois");

        // The table first appears at version 5, so older databases get it through this create
        // step.
        super.addUpgrade(5, this.getCreateStatement());
        super.addUpgrade(12,"alter table htmlpois add column poi_id TEXT");
        super.addUpgrade(12, "update htmlpois set poi_id = '' where poi_id IS NULL");
    }

    @Override
    public String getCreateStatement() {
        return super.getCreatePrefix()
                + "app_id TEXT, "
                + "name_local TEXT, "
                + "name_en TEXT, "
                + "lat NUMBER, "
                + "lon NUMBER, "
                + "poi_id TEXT "
                + ");";
    }

}
