/*
 * Wraps a Sign as a map marker titled with its national name, with an empty second text and the
 * sign's coordinates, and keeps the Sign for listeners.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.providers.MapMarkerItem;
import sollerix.lib.signs.Sign;

public class SignItem extends MapMarkerItem {

    private Sign sign;

    public SignItem(Sign sign) {
        super(sign.getNameNat(), "",new org.oscim.core.c(sign.getPoint().getLatitude(), sign.getPoint().getLongitude()));
        this.sign = sign;
    }
    @Override
    public org.oscim.core.c a() {
        return super.a();
    }

    public Sign getSign() {
        return this.sign;
    }
}
