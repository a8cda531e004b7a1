/*
 * Sets up vector maps as a map source. Static settings read from the app's map filter decide
 * whether vector maps are on and which path was given. createLayers scans the configured map
 * directory for ".map" files and turns each one that passes the source check into a
 * VectorMapLayer. Static helpers find the ".adc" and ".ads" files that sit beside a map file.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapSource;
import sollerix.lib.maps.map.source.TileSourceList;
import sollerix.lib.settings.Preferences;

import android.content.Context;

import java.io.File;

public class VectorMapSource extends MapSource {
    private String label;
    /**
     * Only loadSettings sets this. It starts false and loadSettings never sets it back to false,
     * so a later call cannot turn vector maps off.
     */
    private static boolean vectorEnabled;
    private static String vectorPath;
    /**
     * Read once when the class is initialised, so getMapDirectory does not see later preference
     * changes.
     */
    static String mapDirectory = Preferences.getVectorMapPath();

    public VectorMapSource(Context context) {
        this.label = context.getString(R.string.label_vector);
    }

    @Override
    public String getName() {
        return this.label;
    }

    public static String getMapDirectory() {
        return mapDirectory;
    }

    public static boolean isVectorEnabled() {
        return vectorEnabled;
    }

    public static String getVectorPath() {
        return vectorPath;
    }

    /**
     * Enables vector maps when the filter matches "vector", or when it holds an entry such as
     * "vector:maps/a". The text after that seven-character prefix ("maps/a") becomes vectorPath,
     * and only the first such entry counts.
     */
    public static void loadSettings() {
        if(Shared.AppConfig.matchesMapFilter("vector")) {
            vectorEnabled = true;
        }
        String path = null;
        for(String s : Shared.AppConfig.getMapFilter()) {
            if(s.startsWith("vector:")) {
                path = s.substring(7);
                break;
            }
        }
        if(path != null) {
            vectorEnabled = true;
            vectorPath = path;
        }
    }

    @Override
    protected TileSourceList createLayers() {
        TileSourceList provider = new TileSourceList();
        File directory = new File(getMapDirectory());
        // The block runs when the path is missing or is a directory, so a plain file at that path
        // gives an empty list. A missing directory is created first and is listed only if creation
        // worked.
        if(!directory.exists() || directory.isDirectory()) {
            if(!directory.exists()) {
                directory.mkdirs();
                directory.mkdir();
            }
            // listFiles can return null on an I/O error, so the null check guards the loop.
            File[] files = directory.exists() ? directory.listFiles() : null;
            if(files != null) {
                for(File file : files) {
                    collectMapFile(provider, file);
                }
            }
        }
        return provider;
    }

    /**
     * Only existing regular files ending in ".map" become layers. Every other file adds nothing.
     */
    private void collectMapFile(TileSourceList provider, File file) {
        if(file.exists() && !file.isDirectory()) {
            if(file.getName().endsWith(".map")) {
                addMapLayer(provider, file);
            } else if(!file.getName().endsWith(".adm") && file.getName().endsWith(".adc")) {
            }
        }
    }

    private void addMapLayer(TileSourceList provider, File file) {
        org.oscim.tiling.source.mapfile.e tileSource = new org.oscim.tiling.source.mapfile.e();
        tileSource.b(file.getAbsolutePath());
        // A layer is added only when this check passes, and t() runs afterwards whether or not a
        // layer was added.
        if(tileSource.s().b()) {
            VectorMapLayer layer = new VectorMapLayer(AppBase.getAppContext(), file.getName(), file.getAbsolutePath(), tileSource.v(), tileSource.u());
            provider.add(layer);
        }
        tileSource.t();
    }

    /**
     * Drops the last four characters and appends ".adc", so "a.map" and "a.adm" both give "a.adc".
     * Returns null for a null path, for any other suffix, or when that file does not exist.
     */
    public static File getAdcFile(String path) {
        File file = null;
        if(path != null && (path.endsWith(".map") || path.endsWith(".adm"))) {
            file = new File(path.substring(0, path.length() - ".map".length()) + ".adc");
            if(!file.exists()) {
                file = null;
            }
        }
        return file;
    }

    /**
     * Works like getAdcFile but accepts only ".map" paths: "a.map" gives "a.ads" if that file
     * exists, otherwise null.
     */
    public static File getAdsFile(String path) {
        File file = null;
        if(path != null && path.endsWith(".map")) {
            file = new File(path.substring(0, path.length() - ".map".length()) + ".ads");
            if(!file.exists()) {
                file = null;
            }
        }
        return file;
    }
}
