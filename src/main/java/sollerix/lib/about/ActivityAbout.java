package sollerix.lib.about;

import sollerix.lib.AppBase;
import sollerix.lib.AppInfo;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * The about screen: icon, app name and version.
 */
public class ActivityAbout extends BaseActivity {

    @Override
    protected boolean shouldHandleBack() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.menu_about);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        AppInfo info = AppBase.getConfig();
        ((TextView) findViewById(R.id.txtAboutName)).setText(info.getAppName());
        ((TextView) findViewById(R.id.txtAboutVersion)).setText(getString(R.string.label_about_version,
                String.valueOf(info.getVersionName()), info.getVersionCode()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return finishActivity();
        }
        return super.onOptionsItemSelected(item);
    }
}
