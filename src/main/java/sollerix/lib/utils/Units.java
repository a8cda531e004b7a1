package sollerix.lib.utils;

import android.graphics.Color;

import java.util.Locale;

public class Units {
    // Garmin display colours (gpxx:DisplayColor) that Color.parseColor does not know
    private static final String[][] NAMED = {
            {"darkred", "#8b0000"}, {"darkgreen", "#006400"}, {"darkyellow", "#b5b500"},
            {"darkblue", "#00008b"}, {"darkmagenta", "#8b008b"}, {"darkcyan", "#008b8b"},
            {"lightgray", "#d3d3d3"}, {"transparent", "#00000000"}};

    /**
     * A colour given as "#RRGGBB", "#AARRGGBB", "RRGGBB" or by name (also the Garmin names such as
     * "DarkRed"); anything else, null included, gives the default.
     */
    public static int parseColor(String value, int defaultColor) {
        if (value == null) {
            return defaultColor;
        }
        String text = value.trim();
        for (String[] named : NAMED) {
            if (named[0].equals(text.toLowerCase(Locale.ENGLISH))) {
                text = named[1];
            }
        }
        if (text.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
            text = "#" + text;
        }
        try {
            return Color.parseColor(text);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }
}
