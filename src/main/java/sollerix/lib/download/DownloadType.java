package sollerix.lib.download;

import java.io.Serializable;

/**
 * One download job for DownloadDialog: what is fetched, from url into filePath, with the title the
 * dialog shows.
 */
public class DownloadType implements Serializable {
    public enum Type {
        Adventures
    }

    public Type type;
    public String title;
    public String filePath;
    public long size;
    public String language;
    public String url;

    public DownloadType(Type type, String title, String filePath, long size, String language) {
        this.type = type;
        this.title = title;
        this.filePath = filePath;
        this.size = size;
        this.language = language;
    }
}
