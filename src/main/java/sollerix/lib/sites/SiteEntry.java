package sollerix.lib.sites;

/**
 * One bitmap of the BitmapCache, kept under the type it was drawn for.
 */
public class SiteEntry {

    private int type;
    private org.oscim.android.canvas.a bitmap;

    public SiteEntry(int type, org.oscim.android.canvas.a bitmap) {
        this.type = type;
        this.bitmap = bitmap;
    }

    public int getType() {
        return type;
    }

    public org.oscim.android.canvas.a getBitmap() {
        return bitmap;
    }

}
