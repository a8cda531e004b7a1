/*
 * Walks the app's start-up in Robolectric and records every screen reached. start sets up TestEnv,
 * opens the launcher activity and then the activity it starts, waits for the help file, then
 * clicks each start-screen tile and menu item in turn. Each click goes through follow, which
 * catches failures so one broken screen does not end the run; show opens the started activity,
 * runs the overlay services it started, then destroys it so the next click comes from the start
 * screen again.
 */
package sollerix.adventures.peloponnese_region;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import sollerix.lib.R;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.testing.TestEnv;

/**
 * The program's start, as Android runs it: the launcher screen from the manifest's MAIN/LAUNCHER
 * filter, the screen it opens, and each screen the start screen opens. Prints each screen's
 * visible text and saves a picture of it under target/screens/<name>.png.
 * Run: mvn -B test -Dtest=StartProgram
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    /**
     * Relative to the working directory the tests run in.
     */
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        TestEnv.servers();
        TestEnv.bindTrackingService();
        SCREENS.mkdirs();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // The launcher is found from the manifest as the system would find it, so the test needs
        // no activity class name.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(context, launcher.activityInfo.name);
        Activity main = open("launcher", launch).get();

        Activity start = open("start", shadowOf(main).getNextStartedActivity()).get();
        // the start screen fetches the adventures list at first start (with the manual and guide)
        for (int i = 0; i < 20 && !ActivityAppInfo.getHelpFile(start, false).exists(); i++) {
            idle(1);
        }
        idle(2);
        overlays("start");

        // Names and view ids are paired by index, so both arrays must keep the same order and
        // length.
        String[] tiles = {"favourites", "data", "near_me", "settings", "help", "sponsor"};
        int[] tileIds = {R.id.imgFavorites, R.id.imgData, R.id.imgNearMe, R.id.imgSettings, R.id.imgAppInfo, R.id.imgSponsor};
        for (int i = 0; i < tiles.length; i++) {
            follow(tiles[i], start, tileIds[i]);
        }
        String[] items = {"adventures", "pois", "map", "app_info"};
        // These ids are looked up as views on the start screen; an id with no view there makes
        // findViewById return null, and follow then prints the NullPointerException as a failure.
        int[] itemIds = {R.id.action_adventures, R.id.action_pois, R.id.action_maps, R.id.action_app_info};
        for (int i = 0; i < items.length; i++) {
            follow(items[i], start, itemIds[i]);
        }
    }

    private static void follow(String name, Activity from, int viewId) {
        try {
            show(name, from, viewId);
        } catch (Throwable e) {
            System.out.println("== " + name + ": fails: " + e);
            e.printStackTrace(System.out);
        }
    }

    private static void show(String name, Activity from, int viewId) throws Exception {
        from.findViewById(viewId).performClick();
        idle(1);
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            System.out.println("== " + name + ": " + (next == null ? "opens nothing" : "hands on " + next));
            return;
        }
        ActivityController<? extends Activity> screen = open(name, next);
        overlays(name);
        // back to the start screen
        screen.pause().stop().destroy();
    }

    /** Runs the overlay services a screen started (startup help, splash) and shows their windows. */
    private static void overlays(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent service;
        // Drains the application's queue of started services, so each is printed once; only
        // startup and splash screens are actually created.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            String type = service.getComponent().getClassName();
            System.out.println("  starts " + type);
            if (type.endsWith("StartupScreen") || type.endsWith("SplashScreen")) {
                Robolectric.buildService(Class.forName(type).asSubclass(Service.class), service).create().startCommand(0, 1);
                List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
                // The overlay is taken to be the newest view added to the window manager.
                View overlay = views.get(views.size() - 1);
                System.out.println("== " + name + "_overlay: " + type.substring(type.lastIndexOf('.') + 1));
                print(overlay);
                save(name + "_overlay", overlay);
            }
        }
    }

    private static ActivityController<? extends Activity> open(String name, Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, post-create, resume and visible, so its
        // views exist before idle and screen read them.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle(1);
        screen(name, controller.get());
        return controller;
    }

    private static void idle(int seconds) {
        // Each step advances the paused main looper by 100 ms and then sleeps 20 ms of real time
        // for other threads; idle(2) is 20 steps, 2 s of looper time and about 0.4 s of wall time.
        // An interrupt ends the wait early.
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void screen(String name, Activity activity) throws Exception {
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished)" : ""));
        View decor = activity.getWindow().getDecorView();
        print(decor);
        save(name, decor);
    }

    private static void print(View view) {
        // Hidden views and everything under them are skipped, so the printout lists only text a
        // user would see.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            // Robolectric's WebView draws nothing: its page is printed as text
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            String html = page == null ? "" : page.data;
            // Tags become spaces and runs of whitespace one space, so "<p>Hi</p><b>you</b>" prints
            // as "Hi you".
            System.out.println("  [web] " + html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(String name, View view) throws Exception {
        // A view that was never laid out is measured to the screen width exactly and at most the
        // screen height before drawing.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            int w = view.getResources().getDisplayMetrics().widthPixels;
            int h = view.getResources().getDisplayMetrics().heightPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Bitmap.createBitmap refuses zero sizes, hence the floor of one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"));
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
