/*
 * Describes the adventures table: its full column list for creating it fresh, and a series of
 * versioned migrations that bring older tables up to the same columns. Each migration pair adds
 * one column and then fills the existing rows with a default value, so older rows do not keep NULL
 * there. It also maps a locale to the name column to read.
 */
package sollerix.lib.database;

import sollerix.lib.Shared;
import sollerix.lib.db.base.TableBase;

import java.util.Locale;

public class AdventureTable extends TableBase {
    public AdventureTable() {
        super("adventures");

        // Version 3 adds both subregion columns. Each update follows its alter so the column
        // already exists when it is filled with empty strings.
        super.addMigration(3,"alter table adventures add column subregion_gr TEXT");
        super.addMigration(3,"update adventures set subregion_gr = \"\"");

        super.addMigration(3,"alter table adventures add column subregion_en TEXT");
        super.addMigration(3,"update adventures set subregion_en = \"\"");

        super.addMigration(8, "alter table adventures add column favorite NUMBER");
        super.addMigration(8,"update adventures set favorite = 0");

        super.addMigration(9, "alter table adventures add column children NUMBER");
        super.addMigration(9,"update adventures set children = 0");

        super.addMigration(9, "alter table adventures add column coast NUMBER");
        super.addMigration(9,"update adventures set coast = 0");

        super.addMigration(9, "alter table adventures add column swim NUMBER");
        super.addMigration(9,"update adventures set swim = 0");

        // From version 14 on, the backfill only touches rows that are still NULL, leaving any
        // value already set.
        super.addMigration(14, "alter table adventures add column app_type NUMBER");
        super.addMigration(14,"update adventures set app_type = 1 where app_type IS NULL");

        super.addMigration(17, "alter table adventures add column app_id NUMBER");
        super.addMigration(17,"update adventures set app_id = 0 where app_id IS NULL");
    }

    /**
     * Example: a locale with language "el" gives name_gr, and any other language, such as "fr",
     * gives name_en.
     */
    public static String nameColumnFor(Locale locale) {
        String result;
        if (locale.getLanguage().equals("el")) {
            result = "name_gr";
        } else {
            result = "name_en";
        }
        return  result;
    }

    public static String defaultNameColumn() {
        return nameColumnFor(Locale.getDefault());
    }

    public static void checkSetup()

    {
        if (!Shared.AppConfig.isSupportsRegion()) {

        }
    }

    /**
     * Lists every column the migrations add, so a table created fresh already matches one that
     * went through all of them.
     */
    @Override
    public String getCreateSql() {
        return super.getCreatePrefix()
                + "tn_id NUMBER, "
                + "type TEXT, "
                + "date NUMBER, "
                + "name_gr TEXT, "
                + "descr_gr TEXT, "
                + "name_en TEXT, "
                + "descr_en TEXT, "
                + "web_path TEXT, "
                + "author TEXT, "
                + "assistance NUMBER, "
                + "difficulty NUMBER, "
                + "scenic_value NUMBER, "
                + "length NUMBER, "
                + "ascent_time NUMBER, "
                + "descent_time NUMBER, "
                + "marker TEXT, "
                + "ascent NUMBER, "
                + "descent NUMBER, "
                + "maxelev NUMBER, "
                + "minelev NUMBER, "
                + "link_logo TEXT, "
                + "link_ref TEXT, "
                + "connections NUMBER, "
                + "elev_zones TEXT, "
                + "cat_length TEXT, "
                + "bbox TEXT, "
                + "center_lat NUMBER, "
                + "center_lon NUMBER, "
                + "visible NUMBER, "
                + "last_update NUMBER, "
                + "photo_update NUMBER, "
                + "subregion_gr TEXT, "
                + "subregion_en TEXT, "
                + "favorite NUMBER, "
                + "children NUMBER, "
                + "coast NUMBER, "
                + "swim NUMBER, "
                + "app_type NUMBER, "
                + "app_id NUMBER "
                + ");";
    }

}
