/*
 * Holds one theme item: numeric id, type, path and two string resource ids, all set once in the
 * constructor. getKey joins type and id with an underscore, so type "POI" and id 12 give "POI_12",
 * the form ThemeList.findByKey compares against.
 */
package sollerix.lib.theme2;

public class ThemeEntry {

    private int id;
    private String type;
    private String path;
	private int nameResId;
	private int titleResId;

	public ThemeEntry(int id, String type, String path, int nameRedId, int titleResId) {
        this.id = id;
        this.type = type;
        this.path = path;
		this.nameResId = nameRedId;
		this.titleResId = titleResId;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

	public int getTitleRes() {
        return titleResId;
    }

    public String getKey() {
        return type + "_" + id;
    }

}
