/*
 * Runs the signs feature end to end in an app whose build constants turn signs on, and provides
 * static helpers that other tests reuse. startMap prepares servers, permissions, the GPS provider
 * and the tracking service, opens the map and sends a first fix. fix, dialog, click, next and
 * tapEast drive the UI, each ending with idle. The test checks rows in the extra database and the
 * exported file at each step, and the static gps and time fields are shared by startMap and fix,
 * so startMap must run before fix.
 */
package sollerix.lib.signs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.MapMenusTest;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.files.Storage;
import sollerix.lib.signs.data.ProjectPagerAdapter;
import sollerix.lib.signs.work.ActivityWorkItem;
import sollerix.lib.tracking.TrackingService;
import sollerix.testing.TestEnv;

/**
 * A project with a sign, a sign item and work items, made from the map of an app with simple
 * signs, edited with photos, listed, shown, exported and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProjectsTest.SignsApp.class)
public class ProjectsTest {

    /** This app with the library's signs on, through its own BuildConfig as an app of the library does. */
    public static class SignsApp extends sollerix.adventures.peloponnese_region.App {
        @Override
        public Class<?> getBuildConfigClass() {
            // SignsConfig takes the place of the app's own build constants here.
            return SignsConfig.class;
        }
    }

    /**
     * Build constants read in place of the app's own; with SupportsSigns true and SignType Simple,
     * the map is expected to offer the project items.
     */
    public static final class SignsConfig {
        public static final String ApplicationTag = "peloponnese_region_demo";
        public static final String ApplicationProvider = "sollerix";
        public static final String ApplicationType = "adventures";
        public static final boolean SupportsSigns = true;
        public static final String SignType = "Simple";
    }

    /**
     * Set by startMap; fix uses it, so fix only works after startMap.
     */
    static LocationManager gps;
    /**
     * Each fix adds 10 seconds before using it, so successive fixes carry increasing times.
     */
    static long time = 1700000000000L;

    /** The map with GPS on, the tracking service bound and started, and a first fix. */
    public static ActivityMap startMap() {
        TestEnv.servers();
        Application app = RuntimeEnvironment.getApplication();
        // Permissions and the GPS feature are set up before the map is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        TrackingService service = TestEnv.bindTrackingService();
        gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class, new Intent(app, ActivityMap.class)).setup().get();
        idle();
        // The service start the map requested is taken from the started services and delivered by
        // hand, since Robolectric does not run it itself.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The first fix, later exported as the work item's position 22.43000000#37.07000000#100.0.
        fix(37.07, 22.43);
        return map;
    }

    public static void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(100);
        location.setAccuracy(5);
        // The shared clock is advanced first; elapsed realtime is the same millisecond value times
        // 1,000,000, so both clocks agree.
        location.setTime(time += 10000);
        location.setElapsedRealtimeNanos(time * 1000000);
        shadowOf(gps).simulateLocation(location);
        idle();
    }

    /** Lets background tasks finish and their results reach the main thread. */
    public static void idle() {
        // Twenty rounds, each running main-thread tasks due in the next 100 ms and then sleeping
        // 25 ms so background threads progress; about 2.5 s of real time in all, or less if
        // interrupted.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Depth first, the view itself before its children; returns the first match, or null if none.
     */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The condition checks the type before the bounds, so leaf views end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The project dialog of the map's menu, its "new project" and the name. */
    public static void newProject(ActivityMap map, String name) {
        // The project dialog's positive button asks for a new project, whose name dialog follows.
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_project));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog create = dialog();
        // The first EditText in the name dialog receives the name.
        find(create.getWindow().getDecorView(), EditText.class).setText(name);
        click(create, AlertDialog.BUTTON_POSITIVE);
    }

    /** The next screen started by anyone, of the given class or action (earlier ones are skipped). */
    public static Intent next(Object type) {
        // A class is matched by component class name; a string is matched by action for intents
        // without a component.
        String name = type instanceof Class ? ((Class<?>) type).getName() : (String) type;
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !name.equals(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName()));
        assertNotNull(name, intent);
        return intent;
    }

    /** Taps the east side of a sign post control; its dialog opens. */
    public static AlertDialog tapEast(View control) {
        // At 86% of the width and half the height, so the tap lands on the east side; down and up
        // at one point make a tap.
        float x = control.getWidth() * 0.86f, y = control.getHeight() / 2f;
        control.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        return dialog();
    }

    static File picture() throws Exception {
        File file = File.createTempFile("picture", ".png");
        FileOutputStream out = new FileOutputStream(file);
        // An 8×8 PNG, used both as the camera's output and as the gallery's pick.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    static Cursor query(String sql) {
        // Reads from the extra database and leaves the cursor on its first row; no row fails with
        // the query as message.
        Cursor cursor = DatabaseManager.getExtraReadable().rawQuery(sql, null);
        assertTrue(sql, cursor.moveToFirst());
        return cursor;
    }

    @Test
    public void workWithSignAndItemsIsMadeEditedListedExportedAndDeleted() throws Exception {
        ActivityMap map = startMap();
        // an app with signs offers the project items in the map's menu
        assertTrue(MapMenusTest.offered(map).contains("action_projects, action_select_project"));
        newProject(map, "Ridge works");
        assertEquals("Ridge works", Work.getCurrent().getName());

        // a sign from the map's point menu, with one plate pointing east
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_point));
        // Item 1 of the point dialog leads to ActivitySign, found through next.
        shadowOf(dialog()).clickOnItem(1);
        ActivitySign sign = Robolectric.buildActivity(ActivitySign.class, next(ActivitySign.class)).setup().get();
        ((EditText) sign.findViewById(R.id.txtName)).setText("Ridge fork");
        // The east plate is stored as direction 2 and exported as arrow 90.
        AlertDialog plate = tapEast(sign.findViewById(R.id.signControl));
        ((EditText) plate.findViewById(R.id.txtItemName)).setText("Μυστράς");
        ((EditText) plate.findViewById(R.id.txtItemNameEn)).setText("Mystras");
        click(plate, AlertDialog.BUTTON_POSITIVE);
        shadowOf(sign).clickMenuItem(R.id.actions_sign_save);
        // Saving finishes the sign screen.
        assertTrue(sign.isFinishing());
        Cursor row = query("select s._id, s.project_id, i.direction, i.name_nat, i.name_en from signs s join sign_items i on i.sign_id = s._id");
        long signId = row.getLong(0);
        // One string checks the project, the direction and both plate names together.
        assertEquals(Work.getCurrent().getId() + " 2 Μυστράς Mystras", row.getLong(1) + " " + row.getInt(2) + " " + row.getString(3) + " " + row.getString(4));

        // a work item from the point menu, its photo from the camera
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_point));
        shadowOf(dialog()).clickOnItem(2);
        // The work item screen is started for a result from the map, and is built from that
        // intent.
        ShadowActivity.IntentForResult forMap = shadowOf(map).getNextStartedActivityForResult();
        ActivityWorkItem work = Robolectric.buildActivity(ActivityWorkItem.class, forMap.intent).setup().get();
        ((EditText) work.findViewById(R.id.txtName)).setText("Blaze");
        work.findViewById(R.id.imgPhoto).performClick();
        // Item 0 of the photo dialog starts the camera capture checked next.
        shadowOf(dialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(work).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is copied to the EXTRA_OUTPUT path before the OK result is delivered, which
        // the saved photo file relies on.
        Files.copy(picture().toPath(), new File(output.getPath()).toPath());
        shadowOf(work).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(work).clickMenuItem(R.id.actions_work_save);
        idle();
        // The saved item's id comes back in the screen's result intent.
        long workId = shadowOf(work).getResultIntent().getLongExtra("id", 0);
        row = query("select name, project_id, photo from workitems where _id = " + workId);
        assertEquals("Blaze " + Work.getCurrent().getId(), row.getString(0) + " " + row.getLong(1));
        assertTrue(new File(row.getString(2)).isFile());

        // a trail mark on a rock, from the map's float menu action
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_workitem_sign));
        // Item 3 of the dialog adds a workitems row of item_type 1 besides the work item, with
        // sub_type 3.
        shadowOf(dialog()).clickOnItem(3);
        assertEquals(3, query("select sub_type from workitems where item_type = 1 and _id <> " + workId).getInt(0));

        // the projects screen lists the work; its project screen lists the sign, opened for a photo
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_projects));
        ActivityProjects projects = Robolectric.buildActivity(ActivityProjects.class, next(ActivityProjects.class)).setup().get();
        idle();
        ListView list = (ListView) projects.findViewById(R.id.list);
        // populateItems lays out the rows so getChildAt returns them.
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        ActivityProject project = Robolectric.buildActivity(ActivityProject.class, next(ActivityProject.class)).setup().get();
        idle();
        ViewPager pager = (ViewPager) project.findViewById(R.id.pager);
        // The signs list lives in the fragment of the pager's current page.
        ListView signs = (ListView) ((Fragment) ((ProjectPagerAdapter) pager.getAdapter()).getPage(pager.getCurrentItem())).getView().findViewById(R.id.list);
        shadowOf(signs).populateItems();
        assertEquals(signId, signs.getItemIdAtPosition(0));
        signs.performItemClick(signs.getChildAt(0), 0, 0);
        sign = Robolectric.buildActivity(ActivitySign.class, next(ActivitySign.class)).setup().get();
        sign.findViewById(R.id.signControl).performClick();
        // Item 1 of the sign control's dialog starts the gallery pick answered next with the
        // picture's file Uri.
        shadowOf(dialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(sign).getNextStartedActivityForResult();
        shadowOf(sign).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        shadowOf(sign).clickMenuItem(R.id.actions_sign_save);
        // The saved sign now points at a photo file that exists.
        String photo = query("select photo from signs where _id = " + signId).getString(0);
        assertTrue(photo, new File(photo).isFile());

        // select and hide the work, export it and share the file
        list.getChildAt(0).findViewById(R.id.imgChecked).performClick();
        // With the work selected by the check icon, the view icon hides its signs and work items.
        list.getChildAt(0).findViewById(R.id.imgView).performClick();
        assertEquals(0, query("select count(*) from signs where visible = 1").getInt(0));
        assertEquals(0, query("select count(*) from workitems where visible = 1").getInt(0));
        // Show all makes every sign visible again before the export.
        shadowOf(projects).clickMenuItem(R.id.action_show_all);
        assertEquals(0, query("select count(*) from signs where visible = 0").getInt(0));
        shadowOf(projects).clickMenuItem(R.id.action_data_export);
        // Confirming the export writes the file under TML, named after the project with the dbk
        // extension.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        idle();
        File file = new File(Storage.getDataDirectory(), "TML/Ridge works.dbk");
        String tml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // (?s) lets . match line breaks; the pattern requires, in order, the sign's name, photo
        // and east arrow with plate name, then a work item of type 1 at the first fix's position.
        assertTrue(tml, tml.matches("(?s).*<WORK>.*<NAME>Ridge fork</NAME>.*<PHOTO>" + new File(photo).getName() + "</PHOTO>.*<SIGN>\\s*<ARROW>90</ARROW>"
                + "\\s*<NAME>Μυστράς</NAME>.*<WORK>\\s*<TYPE>1</TYPE>\\s*<POS2>22.43000000#37.07000000#100.0#0#0</POS2>\\s*<NAME>Blaze</NAME>.*"));
        // The next dialog's positive button shares the file.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The share goes through a chooser wrapping ACTION_SEND with the exported file as its
        // stream.
        Intent send = next(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // delete the selected work with all its children
        shadowOf(projects).clickMenuItem(R.id.action_delete_data);
        // Confirming deletes the project with its signs and work items; the three counts add up to
        // zero.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, query("select (select count(*) from works) + (select count(*) from signs) + (select count(*) from workitems)").getInt(0));
        // The list is laid out again and must now be empty.
        shadowOf(list).populateItems();
        assertEquals(0, list.getAdapter().getCount());
    }
}
