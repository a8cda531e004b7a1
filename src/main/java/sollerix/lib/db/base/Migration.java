/*
 * Holds one schema step: its SQL and the version that added it. TableBase.getMigrations keeps it
 * only above the old version.
 */
package sollerix.lib.db.base;

public class Migration {

    private final int version;
    private final String sql;

    public Migration(int version, String sql) {
        this.version = version;
        this.sql = sql;
    }

    public int getVersion() {
        return version;
    }

    public String getSql() {
        return sql;
    }
}
