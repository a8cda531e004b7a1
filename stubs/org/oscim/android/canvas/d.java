// Stand-in for the VTM map library (org.oscim): AndroidSvgBitmap (obfuscated name). The SVG is not rendered:
// it becomes a bitmap of the file's size (width/height or viewBox), scaled as VTM scales SVG symbols, showing one
// solid circle in the file's first fill colour.
package org.oscim.android.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class d {
    private static final Pattern SVG_TAG = Pattern.compile("<svg\\b[^>]*>", Pattern.DOTALL);
    private static final Pattern FILL = Pattern.compile("fill\\s*[=:]\\s*\"?\\s*#([0-9a-fA-F]{6}|[0-9a-fA-F]{3})\\b");

    private d() {
    }

    /**
     * Bitmap for the SVG read from the stream. Without width and height (0) the size keeps the file's aspect
     * ratio with an area of defaultSize times scaleFactor squared; one given side keeps the ratio; percent scales
     * the result.
     */
    public static Bitmap a(InputStream inputStream, float scaleFactor, float defaultSize, int width, int height,
                           int percent) throws IOException {
        String svg = read(inputStream);
        Matcher tag = SVG_TAG.matcher(svg);
        if (!tag.find())
            throw new IOException("no svg element");
        String root = tag.group();
        float picWidth = length(root, "width");
        float picHeight = length(root, "height");
        if (picWidth <= 0 || picHeight <= 0) {
            Matcher box = Pattern.compile("viewBox\\s*=\\s*\"\\s*[-\\d.]+[\\s,]+[-\\d.]+[\\s,]+([\\d.]+)[\\s,]+([\\d.]+)").matcher(root);
            if (!box.find())
                throw new IOException("svg without size");
            picWidth = Float.parseFloat(box.group(1));
            picHeight = Float.parseFloat(box.group(2));
        }

        double scale = scaleFactor / Math.sqrt((picWidth * picHeight) / defaultSize);
        float w = (float) (picWidth * scale);
        float h = (float) (picHeight * scale);
        float ratio = picWidth / picHeight;
        if (width != 0 && height != 0) {
            w = width;
            h = height;
        } else if (width != 0) {
            w = width;
            h = width / ratio;
        } else if (height != 0) {
            h = height;
            w = height * ratio;
        }
        if (percent != 100) {
            w *= percent / 100f;
            h *= percent / 100f;
        }

        int bw = Math.max(1, Math.round(w));
        int bh = Math.max(1, Math.round(h));
        Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(fillColor(svg));
        new Canvas(bitmap).drawCircle(bw / 2f, bh / 2f, Math.min(bw, bh) / 2f, paint);
        return bitmap;
    }

    private static float length(String tag, String name) {
        Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*\"\\s*([\\d.]+)").matcher(tag);
        return m.find() ? Float.parseFloat(m.group(1)) : 0;
    }

    private static int fillColor(String svg) {
        Matcher m = FILL.matcher(svg);
        if (m.find()) {
            String hex = m.group(1);
            if (hex.length() == 3)
                hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
            return 0xff000000 | Integer.parseInt(hex, 16);
        }
        return 0xff555555;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
