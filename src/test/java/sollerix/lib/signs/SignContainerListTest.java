/*
 * Walks one path through the sign features: it installs the adventures file and a closed track,
 * seeds the name suggestions, makes a complex sign in the editor, saves four more signs directly,
 * checks how the signs screen groups them, then exports two of the groups and reads the written
 * file. Every step works on the same app database and storage, so the order is needed. The
 * adventure must be loaded before the editor opens. All signs must be saved before the list screen
 * is built. The list rows must be populated before their checkboxes can be clicked.
 */
package sollerix.lib.signs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.lib.signs.ProjectsTest.click;
import static sollerix.lib.signs.ProjectsTest.dialog;
import static sollerix.lib.signs.ProjectsTest.idle;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.download.MapLoader;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.files.Storage;
import sollerix.lib.signs.autocomplete.AutoCompleteView;
import sollerix.lib.signs.autocomplete.SearchData;
import sollerix.lib.sites.SitesTest;
import sollerix.lib.tracking.TrackPoint;

/**
 * Name suggestions of the sign editor, signs grouped by adventure, by track and alone, and the
 * signpost file of the selected groups, in an app with complex signs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignContainerListTest.ComplexApp.class)
public class SignContainerListTest {

    /**
     * Test application that differs from the app it extends only in the build settings class it
     * hands out.
     */
    public static class ComplexApp extends sollerix.adventures.peloponnese_region.App {
        @Override
        public Class<?> getBuildConfigClass() {
            return ComplexConfig.class;
        }
    }

    /**
     * Fields the app reads as its build settings through getBuildConfigClass; SupportsSigns and
     * SignType "Complex" give the editor and the export complex signs.
     */
    public static final class ComplexConfig {
        public static final String ApplicationTag = "peloponnese_region_demo";
        public static final String ApplicationProvider = "sollerix";
        public static final String ApplicationType = "adventures";
        public static final boolean SupportsSigns = true;
        public static final String SignType = "Complex";
    }

    /**
     * Saves a complex sign straight to the database, without the editor, at a fixed point and
     * returns what save() gives. The grouping below shows how the ids are taken: adventure 1001
     * lands in the adventure group, track 3 in that track's group, and track -1 or 0 with no
     * adventure both land among the single signs.
     */
    static long sign(long adventure, long track, String name) {
        Sign sign = new Sign(Sign.Type.Complex, adventure, new TrackPoint(37.1, 22.4));
        sign.setTrackId(track);
        sign.setNameNat(name);
        return sign.save();
    }

    @Test
    public void signsAreGroupedAndTheSelectedGroupsExported() throws Exception {
        // The result is unused; the call sets up the app config before storage and the database
        // are touched.
        AppBase.getConfig();
        // the adventures file as the download leaves it, installed
        File adventures = Storage.getFile("adventures");
        // Files.copy fails when the target's directory does not exist, so it is created first.
        adventures.getParentFile().mkdirs();
        Files.copy(new File("stubs/sollerix/servers/data/adventures/peloponnese_region_demo.json").toPath(), adventures.toPath());
        // Fills the database from the file, which gives the adventure 1001 that the editor and the
        // export use.
        MapLoader.load(adventures);
        SQLiteDatabase main = DatabaseManager.getMainWritable();
        // Id 3 is the track the "on the walk" sign is put on below, and its name becomes that
        // group's title.
        main.execSQL("insert into tracks (_id, name, closed) values (3, 'Morning walk', 1)");
        main.close();

        // names typed before, kept in pairs for suggestions: a known native name takes a new English one
        SearchData.remember("Μυστράς", "Mystras");
        // Trace of the five pairs: the padded native name is trimmed into the same entry and its
        // English name replaced, so Mystras is gone. An empty native name is not listed, and the
        // duplicate Sparta is kept once. Mistras translates back to Μυστράς, while Sparta has no
        // native partner and gives null.
        SearchData.remember(" Μυστράς ", "Mistras");
        SearchData.remember("Μυστράς", "");
        SearchData.remember("", "Sparta");
        SearchData.remember("", "Sparta");
        assertEquals("[Μυστράς] [Mistras, Sparta] Μυστράς null", SearchData.getNames(SearchData.SearchType.Native) + " "
                + SearchData.getNames(SearchData.SearchType.English) + " " + SearchData.translate(SearchData.SearchType.English, "Mistras")
                + " " + SearchData.translate(SearchData.SearchType.English, "Sparta"));

        // a complex sign on the adventure, made in the editor, with a plate on its east side
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySign.class)
                .putExtra("args_adventure_id", 1001L).putExtra("args_sign_point_gps", new TrackPoint(37.1, 22.4));
        // Opened on adventure 1001 with a point, so the name starts as the adventure's name
        // followed by " - 1".
        ActivitySign editor = Robolectric.buildActivity(ActivitySign.class, intent).setup().get();
        AutoCompleteView name = (AutoCompleteView) editor.findViewById(R.id.txtName);
        assertEquals("Mystras castle path - 1", name.getText().toString());
        // a suggestion picked from the name's popup list fills the English name too
        name.setText("Μυ");
        // Lets the filtering of the typed prefix finish before the popup is shown.
        idle();
        name.showDropDown();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // The suggestion popup is its own window, so every root window is searched for the
        // ListView that shares the name field's adapter.
        for (String window : windows.getViewRootNames()) {
            ListView popup = ProjectsTest.find(windows.getRootView(window), ListView.class);
            if (popup != null && popup.getAdapter() == name.getAdapter()) {
                // Rows only exist after being laid out, and the click needs the first one.
                shadowOf(popup).populateItems();
                popup.performItemClick(popup.getChildAt(0), 0, 0);
            }
        }
        // Picking Μυστράς also fills the English field with the pair kept last, Mistras rather
        // than Mystras.
        assertEquals("Μυστράς Mistras", name.getText() + " " + ((EditText) editor.findViewById(R.id.txtNameEn)).getText());
        // The east side's dialog; the export writes it as SIDE_B with arrow 90.
        AlertDialog side = ProjectsTest.tapEast(editor.findViewById(R.id.signControl));
        ((EditText) side.findViewById(R.id.txtItemName)).setText("Κορυφή");
        click(side, AlertDialog.BUTTON_POSITIVE);
        idle();
        shadowOf(editor).clickMenuItem(R.id.actions_sign_save);
        // the point projected onto the adventure's route is offered against the real one
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());

        sign(1001, 0, "second on the path");
        sign(0, 3, "on the walk");
        sign(0, -1, "placed while tracking");
        sign(0, 0, "alone");

        ActivitySigns screen = Robolectric.buildActivity(ActivitySigns.class, new Intent()).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        // Lays out the list rows so getChildAt finds them.
        shadowOf(list).populateItems();
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row becomes its visible texts: the group title and its kind with the count.
            rows.add(SitesTest.texts(list.getChildAt(i), new ArrayList<String>()).toString());
        }
        assertEquals("[[Mystras castle path, Adventure signs (2)], [Morning walk, Track signs (1)], [Signs without a route, Single signs (2)]]",
                rows.toString());

        // the adventure's and the alone signs are exported, the track's are not
        list.getChildAt(0).findViewById(R.id.imgChecked).performClick();
        list.getChildAt(2).findViewById(R.id.imgChecked).performClick();
        shadowOf(screen).clickMenuItem(R.id.action_data_export);
        AlertDialog export = dialog();
        ((EditText) export.findViewById(R.id.txtName)).setText("signs");
        click(export, AlertDialog.BUTTON_POSITIVE);
        idle();
        // The file is named after the text typed into the export dialog, with .dbk, under TML in
        // the data directory.
        String tml = new String(Files.readAllBytes(new File(Storage.getDataDirectory(), "TML/signs.dbk").toPath()), "UTF-8");
        // (?s) lets . cross line breaks. The vertices are checked as longitude#latitude, 22 before
        // 37.
        assertTrue(tml, tml.matches("(?s).*<type>SIGNPOST</type>.*<ADVENTURE>\\s*<NAME>Mystras castle path</NAME>\\s*<ADVENTURE_ID>1001</ADVENTURE_ID>\\s*<VERTICES>\\s*22\\.\\d+#37\\.\\d+.*"));
        assertTrue(tml, tml.matches("(?s).*<SIGNPOST>.*<NAME>Μυστράς</NAME>\\s*<NAME_EN>Mistras</NAME_EN>.*<PROJECTED>1</PROJECTED>.*"
                + "<SIDE_B>\\s*<SIGNS>\\s*<SIGN>\\s*<ARROW>90</ARROW>\\s*<NAME>Κορυφή</NAME>.*</SIDE_B>\\s*</SIGNPOST>.*"));
        assertTrue(tml, tml.contains("<NAME>second on the path</NAME>") && tml.contains("<NAME>placed while tracking</NAME>") && tml.contains("<NAME>alone</NAME>"));
        // The unselected track group leaves out its sign and any POLYLINE element.
        assertFalse(tml, tml.contains("on the walk") || tml.contains("<POLYLINE>"));
    }
}
