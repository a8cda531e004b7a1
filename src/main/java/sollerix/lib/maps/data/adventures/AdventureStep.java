package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.base.JsonField;
import sollerix.lib.db.base.RecordBase;

import org.json.JSONObject;

/**
 * A route instruction that applies from one point of the adventure on.
 */
public class AdventureStep extends RecordBase {
    @JsonField(name = "index")
    private int index;
    @JsonField(name = "text_gr")
    private String textGr;
    @JsonField(name = "text_en")
    private String textEn;
    @JsonField(name = "track_type")
    private int trackType;
    private boolean last;

    AdventureStep(JSONObject json) {
        load(json);
    }

    /**
     * The same step for the route run backwards from pointCount points.
     */
    AdventureStep reversed(int pointCount) {
        AdventureStep step = (AdventureStep) copyTo(new AdventureStep(null));
        step.index = pointCount - 1 - index;
        return step;
    }

    @Override
    public void onLoaded() {
    }

    void setLast(boolean last) {
        this.last = last;
    }

    public int getIndex() {
        return index;
    }

    public String getText() {
        return resolve(textGr, textEn);
    }

    public int getTrackType() {
        return trackType;
    }

    public boolean isLast() {
        return last;
    }
}
