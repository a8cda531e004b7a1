// Stand-in for the VTM map library (org.oscim): ThemeLoader (obfuscated name). Reads the theme's XML root element.
package org.oscim.theme;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class g {
    private static final Pattern ROOT = Pattern.compile("<rendertheme\\b[^>]*>", Pattern.DOTALL);
    private static final Pattern BACKGROUND = Pattern.compile("map-background\\s*=\\s*\"#([0-9a-fA-F]{6,8})\"");

    private g() {
    }

    /** Loads the theme; throws IllegalArgumentException when the file can't be read or isn't a render theme. */
    public static b a(f file) {
        InputStream in = file.e();
        if (in == null)
            throw new IllegalArgumentException("theme file not found");
        String xml;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            xml = out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException("theme file not readable", e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        Matcher root = ROOT.matcher(xml);
        if (!root.find())
            throw new IllegalArgumentException("not a render theme");
        int background = 0xffffffff;
        Matcher m = BACKGROUND.matcher(root.group());
        if (m.find()) {
            long v = Long.parseLong(m.group(1), 16);
            background = (int) (m.group(1).length() == 6 ? 0xff000000L | v : v);
        }
        return new b(background);
    }
}
