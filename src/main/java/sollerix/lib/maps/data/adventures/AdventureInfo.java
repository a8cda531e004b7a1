/*
 * A record whose fields load fills from one JSON object under the JsonField keys. It holds a key,
 * a position, and a title and description in two language variants, which getTitle and
 * getDescription pass to resolve.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.base.JsonField;
import sollerix.lib.db.base.RecordBase;

import org.json.JSONObject;

/**
 * A hint or photo placed along an adventure. The key names its image file.
 */
public class AdventureInfo extends RecordBase {
    @JsonField(name = "key")
    private String key;
    @JsonField(name = "lat")
    private double latitude;
    @JsonField(name = "lon")
    private double longitude;
    @JsonField(name = "title_gr")
    private String titleGr;
    @JsonField(name = "title_en")
    private String titleEn;
    @JsonField(name = "descr_gr")
    private String descriptionGr;
    @JsonField(name = "descr_en")
    private String descriptionEn;

    /**
     * Package-private: only code in this package builds these from JSON.
     */
    AdventureInfo(JSONObject json) {
        load(json);
    }

    @Override
    public void onLoaded() {
    }

    public String getKey() {
        return key;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTitle() {
        return resolve(titleGr, titleEn);
    }

    public String getDescription() {
        return resolve(descriptionGr, descriptionEn);
    }
}
