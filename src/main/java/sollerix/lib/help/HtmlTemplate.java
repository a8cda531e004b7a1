package sollerix.lib.help;

import sollerix.lib.utils.FileUtils;

import android.content.res.AssetManager;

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
            return new String(FileUtils.readBytes(assets.open(name)), "UTF-8");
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
