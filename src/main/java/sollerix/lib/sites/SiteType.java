package sollerix.lib.sites;

import android.graphics.drawable.Drawable;

/**
 * A site category tile: the sub type of its sites, the title resource (0 when there is none) and
 * the button icon. The name is filled in later from the title resource.
 */
public class SiteType {

    private int subType;
    private int resId;
    private Drawable icon;
    private String name = "";

    public SiteType(int subType, int resId, Drawable icon) {
        this.subType = subType;
        this.resId = resId;
        this.icon = icon;
    }

    public int getSubType() {
        return subType;
    }

    public int getId() {
        return subType;
    }

    public int getResId() {
        return resId;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * Never null, so entries can be sorted by name before a name is set.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

}
