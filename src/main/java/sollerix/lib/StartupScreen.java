/*
 * Service that shows a startup overlay window along the bottom of the screen, with shortcuts to
 * help, adventures and points of interest. The window manager, layout parameters and overlay view
 * are static, so repeated start commands share one overlay. onStartCommand inflates the layout
 * only when no overlay exists, rebinds the click listeners each time, and adds the view only once.
 * Each shortcut and the OK button call dismiss, which stops the service, saves the checkbox as the
 * show-at-startup preference and removes the overlay. onDestroy removes the overlay too.
 */
package sollerix.lib;

import sollerix.lib.activities.ActivityMap;
import sollerix.lib.settings.Preferences;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public class StartupScreen extends Service {
	private CheckBox startupCheckBox;
	
	/**
	 * Static, so a second start command reuses the overlay already shown instead of adding a
	 * duplicate window.
	 */
	private static LinearLayout overlayView;
	private static WindowManager windowManager;
	private static WindowManager.LayoutParams layoutParams;
	private static boolean running;
	
	private void openInfo() {
		ActivityMap mapActivity = ActivityMap.getInstance();
		// With no map activity the shortcut does nothing, but the overlay is still dismissed.
		if (mapActivity != null)
			mapActivity.openHelp();
		dismiss();
	}
	
	private void openActivities() {
		ActivityMap mapActivity = ActivityMap.getInstance();
		if (mapActivity != null)
			mapActivity.openAdventures();
		dismiss();
	}

	private void openPois() {
		ActivityMap mapActivity = ActivityMap.getInstance();
		if (mapActivity != null)
			mapActivity.openPois();
		dismiss();
	}

	private void ensureWindowManager() {
        if (windowManager == null) {
        	windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
	}
	
	private void ensureLayoutParams() {
        if (layoutParams == null) {
            // TYPE_PHONE draws the overlay above other windows. FLAG_NOT_FOCUSABLE keeps it from
            // taking key focus, so key input still goes to the window beneath.
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, 
            	WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);            	
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.windowAnimations = R.style.NotificationFadeDialogAnimation;
        }
	}
	
	/**
	 * dismiss reads the checkbox before removeOverlay clears the view. startupCheckBox is set only
	 * in onStartCommand, so dismiss depends on a start command having run first.
	 */
	private void dismiss() {
		super.stopSelf();
		Preferences.getInstance().setShowStartUp(startupCheckBox.isChecked());
        removeOverlay();
    }
	
	private void removeOverlay() {
        if (overlayView != null) {
        	// overlayView is set only in onStartCommand, after ensureWindowManager, so
        	// windowManager is already present here.
        	windowManager.removeView(overlayView);
        }
        
        // Clearing the parameters makes the next start build them afresh.
        layoutParams = null;
        overlayView = null;
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		removeOverlay();
		running = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		running = true;
		
		ensureWindowManager();
        ensureLayoutParams();        	        
        boolean addOverlay = false;
        
        if (overlayView == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            overlayView = (LinearLayout)inflater.inflate(R.layout.help_main, null);
            
            addOverlay = true;
        }
               
        startupCheckBox = (CheckBox)overlayView.findViewById(R.id.chkStartup);
        // The checkbox is reset to checked on every start, so pressing OK without unticking it
        // keeps the startup screen enabled.
        startupCheckBox.setChecked(true);
        
        Button buttonOk = (Button)overlayView.findViewById(R.id.btnOk);
	    buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}	    	
	    });
		
		LinearLayout frameInfo = (LinearLayout)overlayView.findViewById(R.id.frameInfo);
		frameInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openInfo();
			}	    	
	    });
		
		LinearLayout frameActivities = (LinearLayout)overlayView.findViewById(R.id.frameActivities);
		frameActivities.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openActivities();
			}	    	
	    });

        LinearLayout framePois = (LinearLayout)overlayView.findViewById(R.id.framePois);
        framePois.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPois();
            }
        });

		// The view is added only when it was just inflated; an overlay that already exists is only
		// rebound.
		if (addOverlay) {
			windowManager.addView(overlayView, layoutParams);
		}
		
		// START_NOT_STICKY keeps the system from recreating the service after it is killed, so the
		// overlay does not reappear by itself.
		return START_NOT_STICKY;
	}	
}
