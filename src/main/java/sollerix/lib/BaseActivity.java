/*
 * Base activity for the app's screens. It tracks itself as AppBase's current activity while
 * resumed, shows simple dialogs from any thread, hides the keyboard after a delay and finishes
 * with slide animations. On create it reads the "start_from_start" extra, runs the map's tracker
 * update and hides the hardware menu key flag. Subclasses decide through shouldHandleBack whether
 * back closes the screen.
 */
package sollerix.lib;

import sollerix.lib.activities.ActivityMap;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.utils.DialogUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

public abstract class BaseActivity extends FragmentActivity {

    private boolean startedFromStart;

    /**
     * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey field to false. Any
     * failure, such as the field being absent, is ignored.
     */
    private void disableMenuKey() {
        try {
            final ViewConfiguration config = ViewConfiguration.get(this);
            final Field field = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (field != null) {
                field.setAccessible(true);
                field.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // don't care
        }
    }

    protected void showMessage(final String msg) {
        // Off the main thread the method reposts itself to the UI thread and re-enters this branch
        // there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final View custom = DialogUtils.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));

            new AlertDialog.Builder(this)
                    .setMessage("\n" + msg + "\n")
                    .setPositiveButton(R.string.label_ok, null)
                    .setCustomTitle(custom)
                    .show();
        } else {
            super.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(msg);
                }
            });
        }
    }

    protected void showMessageRes(int id) {
        showMessage(getString(id));
    }

    protected abstract boolean shouldHandleBack();

    /**
     * Besides finishing, it plays the back animation and unregisters a hook listener. It always
     * returns true.
     */
    protected boolean finishActivity() {
        super.finish();
        super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
        if (this instanceof ActivityHooks.ActivityHookListener) {
            ActivityHooks.unregister((ActivityHooks.ActivityHookListener) this);
        }
        return (true);
    }

    protected boolean finishWithResult(int resultFlag) {
        super.setResult(resultFlag);
        return (finishActivity());
    }

    protected boolean finishWithResultIntent(int resultFlag, Intent intent) {
        super.setResult(resultFlag, intent);
        return (finishActivity());
    }

    protected void hideKeyboard() {
        hideKeyboardDelayed(10);
    }

    /**
     * The focused view is captured now; with no focus nothing happens. After the delay, the
     * keyboard is hidden only if the input method is still active for that view.
     */
    protected void hideKeyboardDelayed(int delay) {
        final View view = getCurrentFocus();

        if (view != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // The handler uses the calling thread's looper, so the work is moved to the UI
                    // thread here.
                    BaseActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (inputMethodManager.isActive(view)) {
                                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                        }
                    });
                }
            }, delay);
        }
    }

    @Override
    public void onBackPressed() {
        // A true result means the subclass consumed the back press; otherwise the activity is
        // finished before the default handling.
        if (!shouldHandleBack()) {
            finishActivity();
            super.onBackPressed();
        }
    }

    public boolean isStartedFromStart() {
        return startedFromStart;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = super.getIntent();

        if (intent != null) {
            // Defaults to false when the extra is absent.
            startedFromStart = intent.getBooleanExtra("start_from_start", false);
        }
        ActivityMap.runTrackerUpdate();
        disableMenuKey();
        super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so a newer activity that already registered is
        // kept.
        if (AppBase.getCurrentActivity() == this) {
            AppBase.setCurrentActivity(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Cleared unconditionally, so between screens no activity is current until the next
        // onResume.
        AppBase.setCurrentActivity(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppBase.setCurrentActivity(this);
    }

}
