package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.files.Storage;
import sollerix.lib.settings.backup.ArchiveDialog;
import sollerix.lib.settings.backup.FileListAdapter;
import sollerix.lib.settings.backup.FileNameDialog;
import sollerix.lib.settings.backup.RestoreDialog;
import sollerix.lib.settings.backup.RestoreSelectDialog;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.utils.DialogUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.Preference;
import android.view.View;

import java.io.File;
import java.io.FileFilter;

/**
 * Settings for database backup and restore.
 *
 */
public class PreferenceDatabase extends BasePreferenceFragment {

    /** List of zip files. */
    private File[] backupFiles;

    /** Restore option. Only active when one or more zip files exist. */
    private Preference restorePref;

    /** Archive option. */
    private Preference archivePref;

    /**
     * Restore required backup zip file.
     *
     * @param f
     *            file to be restored from
     */
    private void restoreFromFile(File f) {
        // If file exists, start Restore Wait dialog
        if (f.exists()) {
            final Activity activity = super.getActivity();

            RestoreDialog dialog = new RestoreDialog();
            // The map is refreshed whether or not the restore succeeded. Only a failure shows a
            // message.
            dialog.setParameters(f, new RestoreDialog.RestoreCallback() {

                @Override
                public void onResult(boolean result, String message) {
                    if (!result) {
                        showMessage(message);
                    }

                    // Refresh map
                    ActivityMap.refreshActivity();

                }
            });
            dialog.show(activity.getFragmentManager(), "RestoreWait");
        }
    }

    /**
     * Update restore state based on files found in the backup folder.
     *
     * @param files
     *            list of files
     */
    private void updateRestoreState(File[] files) {

        // May be null, because File.listFiles returns null when the folder is missing or cannot be
        // listed.
        backupFiles = files;

        // Enable restore option, when there are backup files
        if (backupFiles != null && backupFiles.length != 0) {
            // The option is only ever enabled here. With no files, it keeps its initial state from
            // the preferences XML.
            restorePref.setSummary(R.string.prefs_herrco_database_restore_desc);
            restorePref.setEnabled(true);
        }
    }

    /**
     * Show dialog with specified message.
     * 
     * @param message
     *            a message to show
     */
    private void showMessage(final String message) {
        final Activity activity = super.getActivity();

        final View title = DialogUtils.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher,
                super.getString(R.string.app_name));

        // Show modal dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The blank lines pad the message vertically under the custom title.
        builder.setMessage("\n" + message + "\n");
        // A null listener makes OK only dismiss the dialog.
        builder.setPositiveButton(R.string.label_ok, null);
        builder.setCustomTitle(title);
        builder.show();
    }

    /**
     * Archive database to selected file. A progress dialog is launched.
     * 
     * @param f
     *            a filename
     */
    private void backupToFile(File f) {
        // ArchiveDialog shows progress and does the archiving. Only a failure produces a message
        // here; success stays silent.
        ArchiveDialog dialog = new ArchiveDialog();
        dialog.setParameters(f, new ArchiveDialog.ArchiveCallback() {

            @Override
            public void onResult(boolean result, String message) {
                if (!result) {
                    showMessage(message);
                }
            }
        });
        dialog.show(super.getFragmentManager(), "Backup");
    }

    /**
     * Launch optimization process.
     */
    private void optimizeDatabase() {
        // Refuse optimization while tracking is active
        if (Tracker.hasActiveTracker()) {
            final Activity activity = super.getActivity();

            final View title = DialogUtils.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher,
                    getString(R.string.app_name));

            // Show modal dialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // This message is specific to optimization. Restore and archive share
            // msg_wait_db_tracking_restore.
            builder.setMessage("\n" + getString(R.string.msg_wait_db_tracking) + "\n");
            builder.setPositiveButton(R.string.label_ok, null);
            builder.setCustomTitle(title);
            builder.show();
        } else {
            // OptimizeDatabaseDialog performs the work itself; nothing here waits for it.
            final OptimizeDatabaseDialog dialog = new OptimizeDatabaseDialog();
            dialog.show(super.getActivity().getFragmentManager(), "OptimizeDb");
        }
    }

    /**
     * Start restore dialog. If a file is selected, data restore is started.
     */
    private void restoreDatabase() {
        final Activity activity = super.getActivity();

        // Refuse database modification while tracking is active
        if (Tracker.hasActiveTracker()) {
            final View title = DialogUtils.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher,
                    getString(R.string.app_name));

            // Show modal dialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("\n" + getString(R.string.msg_wait_db_tracking_restore) + "\n");
            builder.setPositiveButton(R.string.label_ok, null);
            builder.setCustomTitle(title);
            builder.show();
        } else {
            // Show dialog allowing to choose zip file(s)
            final RestoreSelectDialog dialog = new RestoreSelectDialog();
            // The adapter and the listener both read backupFiles, so the index passed to
            // onSelected refers to the same array the list shows.
            dialog.setParameters(new FileListAdapter(activity, backupFiles), new RestoreSelectDialog.RestoreSelectListener() {

                @Override
                public void onSelected(int index) {
                    // A file deleted since the scan is skipped by the exists check in
                    // restoreFromFile, without any message.
                    restoreFromFile(backupFiles[index]);
                }

            });
            dialog.show(activity.getFragmentManager(), "Restore");
        }
    }

    /**
     * Show archive dialog.
     */
    private void archiveDatabase() {
        // Refuse database modification while tracking is active
        if (Tracker.hasActiveTracker()) {
            final Activity activity = super.getActivity();

            final View title = DialogUtils.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher,
                    getString(R.string.app_name));

            // Show modal dialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Archiving uses the same wording as restore when it is refused during tracking.
            builder.setMessage("\n" + getString(R.string.msg_wait_db_tracking_restore) + "\n");
            builder.setPositiveButton(R.string.label_ok, null);
            builder.setCustomTitle(title);
            builder.show();
        } else {
            final FileNameDialog dialog = new FileNameDialog();
            dialog.setCallback(new FileNameDialog.FileNameCallback() {

                @Override
                public void onFileChosen(File f) {
                    // The chosen file is passed on unchanged; the progress dialog decides what
                    // happens to it.
                    backupToFile(f);
                }

            });
            dialog.show(super.getFragmentManager(), "BackupName");
        }
    }

    @Override
    protected int getPreferencesResource() {
        return R.xml.preferences_database;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
        // Nothing to do here.
    }

    @Override
    protected void setupPreferences() {

        // Optimization
        super.findPreference("db_optimize").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                optimizeDatabase();
                return true;
            }

        });

        // Archive
        archivePref = super.findPreference("pref_herrco_database_archive");
        archivePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                archiveDatabase();
                return true;
            }

        });

        // Restore
        restorePref = super.findPreference("pref_herrco_database_restore");
        restorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                restoreDatabase();
                return true;
            }
        });

        // Load zip files async
        final ZipFileLoader loader = new ZipFileLoader(this);
        // Listing runs off the UI thread. The restore option stays in its initial state until
        // onPostExecute delivers the result.
        loader.execute();
    }

    /**
     * Asynchronous task to collect zip files.
     */
    private class ZipFileLoader extends AsyncTask<Void, Void, File[]> {

        private PreferenceDatabase owner;

        ZipFileLoader(PreferenceDatabase owner) {
            this.owner = owner;
        }

        @Override
        protected void onPostExecute(File[] result) {

            // onPostExecute runs on the UI thread, so the preferences can be updated here
            // directly.
            applyFiles(result);

        }

        /**
         * Update owner with collected files.
         * 
         * @param files
         *            valid zip files
         */
        protected void applyFiles(File[] files) {
            owner.updateRestoreState(files);
        }

        @Override
        protected File[] doInBackground(Void... nothings) {
            // The task takes no input; the varargs are passed through unused.
            return findZipFiles(nothings);
        }

        /**
         * Get all zip files from the backup folder.
         * 
         * @param nothings
         *            empty
         * 
         * @return valid files
         */
        protected File[] findZipFiles(Void... nothings) {
            // Filter for zip files
            final FileFilter filter = new FileFilter() {

                @Override
                public boolean accept(File f) {
                    String path = f.getName();
                    int i = path.lastIndexOf(".");

                    // Invalid name
                    if (i < 0) {
                        return false;
                    }

                    // Check for extension
                    return path.substring(i).equals(".zip");
                }
            };

            // Filter for zip files
            final FileFilter filter2 = new FileFilter() {

                @Override
                public boolean accept(File f) {
                    String path = f.getName();
                    // lastIndexOf finds the final dot, so "a.b.zip" yields ".zip" and
                    // "data.zip.bak" yields ".bak". The comparison is case-sensitive, so
                    // "BACKUP.ZIP" is rejected.
                    int i = path.lastIndexOf(".");

                    // Invalid name
                    if (i < 0) {
                        // A name without any dot has no extension and is rejected.
                        return false;
                    }

                    // Check for extension
                    return path.substring(i).equals(".zip");
                }
            };

            // If the backup folder does not exist, listFiles returns null, and updateRestoreState
            // accepts null.
            final File folder = new File(Storage.getBackupDirectory());
            // Only direct children are listed; subfolders are not searched, and listFiles
            // guarantees no order.
            return folder.listFiles(filter2);
        }
    }
}
