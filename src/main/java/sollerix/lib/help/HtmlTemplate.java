package sollerix.lib.help;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * HTML pages made from an asset shell and a body. The body goes where the shell has "<!--body-->",
 * else just before "</body>", else after the shell.
 */
public class HtmlTemplate {
    private static final String MARK = "<!--body-->";

    /**
     * The asset's text, or "" when it cannot be read.
     */
    public static String loadTemplate(AssetManager assets, String name) {
        try {
            InputStream is = assets.open(name);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            } finally {
                is.close();
            }
        } catch (Exception e) {
            return "";
        }
    }

    public static String fill(String template, String body) {
        int position = template.indexOf(MARK);
        if (position >= 0) {
            return template.substring(0, position) + body + template.substring(position + MARK.length());
        }
        position = template.toLowerCase().lastIndexOf("</body>");
        if (position >= 0) {
            return template.substring(0, position) + body + template.substring(position);
        }
        return template + body;
    }
}
