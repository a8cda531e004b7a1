/*
 * Holds one image's title, description and file name, fixed at construction and returned unchanged
 * by the getters, null included.
 */
package sollerix.lib.maps.data.adventures.details.media;

/**
 * One image of an adventure's details, with its caption.
 */
public class AdventureContent {
    private final String title;
    private final String description;
    private final String filename;

    public AdventureContent(String title, String description, String filename) {
        this.title = title;
        this.description = description;
        this.filename = filename;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getFilename() {
        return filename;
    }
}
