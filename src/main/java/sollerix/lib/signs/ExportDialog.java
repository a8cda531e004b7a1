/*
 * Lets the user name an export file, then loads the selected adventures, tracks and signs and
 * writes them with TmlExporter into a "TML" folder under the data directory. setSource must be
 * called before OK is pressed. OK leads to confirmExport, then startLoading and LoadTask.
 * LoadTask's result goes to onLoadFinished, which starts ExportTask, and ExportTask ends in
 * onExportFinished, which calls the callback and dismisses. Both tasks write their data and status
 * text into fields of this dialog from background threads. For both tasks, a published progress of
 * 0 shows the current status label on an indeterminate bar, and any other value is drawn against a
 * maximum kept in the task.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.files.Storage;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.exchange.tml.TmlExporter;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogUtils;
import sollerix.lib.utils.FileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ExportDialog extends android.support.v4.app.DialogFragment {

    /**
     * onFinished receives the exporter's result and the path string built by ExportTask: the
     * export file's absolute path on success, or the exporter log on failure. onCancelled runs
     * when Cancel is pressed. Neither runs unless a callback was passed to setSource.
     */
    interface ExportCallback {
        void onFinished(boolean result, String path);
        void onCancelled();
    }

    private Activity activity;
    private EditText nameInput;
    private LinearLayout controlsFrame;
    private LinearLayout waitFrame;
    private ProgressBar progressBar;
    private TextView statusLabel;
    private ExportCallback callback;
    private SignContainerList source;
    private AdventureList adventures;
    private TrackList tracks;
    private SignList signs;
    /**
     * Chosen in confirmExport before loading starts, read by ExportTask's constructor, and passed
     * to the media scan after a successful export.
     */
    private File exportFile;
    private Shared.ExchangeFile exchangeFormat;
    /**
     * Written from background threads through setStatusLabel and shown only when a progress of 0
     * reaches updateProgress, so the label must be set before 0 is published.
     */
    private String loadingLabel;

    private void confirmExport() {
        // With no source there is nothing to export, so the dialog closes without calling the
        // callback.
        if (this.source == null) {
            super.dismiss();
            return;
        }
        boolean valid = true;
        // The keyboard is hidden before the controls frame is swapped for the wait frame, so it
        // does not stay over the progress view.
        View view = super.getDialog().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm.isActive(view)) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        String name = this.nameInput.getText().toString().trim();
        // A blank name falls back to the hint: the timestamp plus the format extension set in
        // onCreateDialog.
        if (name.length() == 0) {
            name = this.nameInput.getHint().toString();
        }
        if (name.length() == 0) {
            valid = false;
        }
        if (valid) {
            String fileName = this.exchangeFormat.toSafeFileName(name);
            File path = new File(Storage.getDataDirectory(), "TML");
            // mkdirs also creates missing parent folders of the TML folder.
            if (!path.exists()) {
                path.mkdirs();
                path.mkdir();
            }
            File f;
            f = new File(path, this.exchangeFormat.toSafeFileName(fileName));
            // An earlier file with the same name is deleted, so the new export replaces it.
            if (f.exists()) {
                f.delete();
            }
            this.exportFile = f;
            this.startLoading();
        }
    }

    /**
     * Runs on background threads and only stores the text; it becomes visible on the next
     * updateProgress call with a maximum of 0.
     */
    private void setStatusLabel(int stringId) {
        this.loadingLabel = super.getString(stringId);
    }

    /**
     * Called at the end of LoadTask's background work; ExportTask reads these three fields only
     * after onLoadFinished has started it.
     */
    private void setData(AdventureList advs, TrackList tracks, SignList signs) {
        this.adventures = advs;
        this.tracks = tracks;
        this.signs = signs;
    }

    /**
     * A successful export is passed to FileUtils.scanFile before the callback runs and the dialog
     * closes.
     */
    private void onExportFinished(boolean result, String logFile) {
        if (result) {
            FileUtils.scanFile(this.exportFile);
        }
        if (this.callback != null) {
            this.callback.onFinished(result, logFile);
        }
        super.dismiss();
    }

    private void onCancel() {
        if (this.callback != null) {
            this.callback.onCancelled();
        }
        super.dismiss();
    }

    /**
     * Runs on the UI thread after LoadTask, so ExportTask starts only once setData has stored the
     * loaded lists. A false result closes the dialog without calling the callback.
     */
    private void onLoadFinished(boolean result) {
        if (!result) {
            super.dismiss();
            return;
        }
        this.statusLabel.setText(R.string.label_exporting_signs);
        ExportTask task = new ExportTask(this);
        task.execute();
    }

    /**
     * A maximum of 0 means a status change: the bar turns indeterminate and the stored label is
     * shown. Otherwise the bar is determinate, e.g. (25, 10) shows 10 of 25, and the label text is
     * left unchanged.
     */
    private void updateProgress(int maxValue, int value) {
        if (maxValue == 0) {
            this.progressBar.setIndeterminate(true);
            this.statusLabel.setText(this.loadingLabel);
        } else {
            this.progressBar.setIndeterminate(false);
            this.progressBar.setMax(maxValue);
            this.progressBar.setProgress(value);
        }
    }

    /**
     * The source list goes to LoadTask as its single parameter and is read there as params[0].
     */
    private void startLoading() {
        this.waitFrame.setVisibility(View.VISIBLE);
        this.controlsFrame.setVisibility(View.INVISIBLE);
        LoadTask task = new LoadTask(this);
        task.execute(source);
    }

    @Override
    public Dialog onCreateDialog(Bundle saved) {
        this.activity = super.getActivity();
        // The format is fixed here and is then used for the file name, the extension in the hint
        // and the TmlExporter.
        this.exchangeFormat = Shared.ExchangeFile.DBK;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View frame = inflater.inflate(R.layout.dialog_signs_export, null);
        this.nameInput = (EditText)frame.findViewById(R.id.txtName);
        this.controlsFrame = (LinearLayout) frame.findViewById(R.id.frameControls);
        this.waitFrame = (LinearLayout) frame.findViewById(R.id.frameWait);
        this.progressBar = (ProgressBar) frame.findViewById(R.id.progressBar);
        this.statusLabel = (TextView) frame.findViewById(R.id.lblStatus);
        this.waitFrame.setVisibility(View.GONE);
        DateTime dt = new DateTime();
        // The pattern has only digits and underscores; a fixed English locale keeps the digits the
        // same on every device.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.ENGLISH);
        String fileName = sdf.format(dt.getMillis());
        this.nameInput.setHint(fileName + this.exchangeFormat.getExtension());
        builder.setView(frame);
        // The builder still needs a listener to create the OK button. onStart replaces its click
        // handler, so OK runs confirmExport and the dialog is not dismissed straight away.
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int id) {
                // intentionally empty
            }
        });
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int id) {
                onCancel();
            }
        });
        // Returning true for the release of the back key consumes it, so Back does not close the
        // dialog.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent ev) {
                return keyCode == KeyEvent.KEYCODE_BACK &&  ev.getAction() == KeyEvent.ACTION_UP;
            }
        });
        // Cancelling is turned off on both the builder and the dialog, and touching outside does
        // nothing. Only Cancel, an empty source or a finished task closes the dialog.
        builder.setCancelable(false);
        View title = DialogUtils.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.action_data_exporting));
        builder.setCustomTitle(title);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Only the references are stored; the tasks read source and call callback later, so both must
     * stay valid until the dialog closes.
     */
    public void setSource(SignContainerList source, ExportCallback callback) {
        this.source = source;
        this.callback = callback;
    }

    @Override
    public void onDismiss(final DialogInterface dlgf) {
        super.onDismiss(dlgf);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog can be null for a fragment shown without a dialog. The buttons exist only once
        // the dialog is shown, which is why the OK handler is attached here and not in
        // onCreateDialog.
        AlertDialog d = (AlertDialog)super.getDialog();
        if (d != null) {
            final Button positive = d.getButton(AlertDialog.BUTTON_POSITIVE);
            final Button negative = d.getButton(AlertDialog.BUTTON_NEGATIVE);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons are disabled before the work starts, so a second export or a
                    // cancel cannot start while tasks are running.
                    positive.setEnabled(false);
                    negative.setEnabled(false);
                    confirmExport();
                }
            });
        }
    }

    /**
     * Runs TmlExporter off the UI thread and receives its listener calls there; those calls are
     * turned into progress updates on the UI thread.
     */
    private class ExportTask extends AsyncTask<Void, Integer, Boolean> implements TmlExporter.ExportListener {

        private ExportDialog dialog;
        private int progress;
        private String path;

        ExportTask(ExportDialog dialog) {
            this.dialog = dialog;
            // The path is read on the UI thread when the task is built, before exportFile could
            // change.
            this.path = dialog.exportFile.getAbsolutePath();
        }

        protected Boolean exportSigns(Void... params) {
            TmlExporter exporter = new TmlExporter(this.dialog.exchangeFormat);
            exporter.setListener(this);
            boolean result = exporter.exportSignpost(
                    this.dialog.exportFile,
                    this.dialog.adventures,
                    this.dialog.tracks,
                    this.dialog.signs
            );
            // On failure the path is replaced by the exporter's log, and that log is what the
            // callback receives.
            if (!result) {
                this.path = exporter.getLog();
            }
            return result;
        }

        protected void reportResult(Boolean result) {
            this.dialog.onExportFinished(result, this.path);
        }

        protected void reportProgress(Integer... values) {
            // A value of 0 passes maximum 0 to updateProgress, which shows the status label. Any
            // other value uses the maximum stored by onProgress as the bar's maximum.
            this.dialog.updateProgress(values[0] == 0 ? 0 : this.progress, values[0]);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return this.exportSigns(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            this.reportResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            this.reportProgress(values);
        }

        /**
         * A published 0 turns the update into a status change (see reportProgress).
         */
        @Override
        public void onStatus(int resource) {
            this.dialog.setStatusLabel(resource);
            super.publishProgress(0);
        }

        @Override
        public void onProgress(int max, int value) {
            // The maximum is stored before the value is published. For example, onProgress(50, 20)
            // shows 20 of 50, while onProgress(50, 0) shows the status label instead.
            this.progress = max;
            super.publishProgress(value);
        }

        @Override
        public void onFailure() {
            // A failure is shown as the ready label on an indeterminate bar; the false result
            // itself reaches onExportFinished through onPostExecute.
            this.dialog.setStatusLabel(R.string.label_exporting_ready);
            super.publishProgress(0);
        }

    }

    /**
     * Builds the adventure, track and sign lists for the export in the background and passes them
     * to the dialog with setData.
     */
    private class LoadTask extends AsyncTask<SignContainerList, Integer, Boolean> {

        private ExportDialog dialog;
        /**
         * The maximum for the current loading phase; reportLoadProgress uses it for every value
         * except 0.
         */
        private int progressMax;

        LoadTask(ExportDialog dialog) {
            this.dialog = dialog;
        }

        protected Boolean loadSigns(SignContainerList... params) {
            this.dialog.setStatusLabel(R.string.label_loading);
            super.publishProgress(0);
            SignContainerList containers = params[0];
            AdventureList advs = AdventureList.create();
            TrackList tracks = TrackList.loadAll();
            SignList signs = SignList.create();
            SQLiteDatabase dbMain = DatabaseManager.getMainWritable();
            SQLiteDatabase dbExtra = DatabaseManager.getExtraWritable();
            // Every entry is counted, selected or not, because the loop below publishes one step
            // per entry.
            int entryCount = 0;
            for (SignContainer container : containers.getContainers()) {
                entryCount += container.getEntries().size();
            }
            this.progressMax = entryCount;
            int i = 0;
            boolean hasAlone = false;
            for (SignContainer container : containers.getContainers()) {
                for (SignEntry entry : container.getEntries()) {
                    // Only selected entries are loaded. Selected Alone entries just set hasAlone,
                    // because their signs are read later in one query.
                    if (entry.isSelected()) {
                        SignContainer.ContainerType type = container.getType();
                        if (type == SignContainer.ContainerType.Adventure) {
                            Adventure adv = new Adventure(dbMain, entry.getRefId());
                            adv.setModified(false);
                            advs.add(adv);
                        } else if (type == SignContainer.ContainerType.Track) {
                            Track track = loadTrack(dbMain, entry.getRefId());
                            if (track != null) {
                                tracks.add(track);
                            }
                        } else {
                            hasAlone = true;
                        }
                    }
                    i++;
                    super.publishProgress(i);
                }
            }
            this.dialog.setStatusLabel(R.string.label_loading_adventures);
            // The label and the maximum are set before 0 is published, so each phase first shows
            // its status and then counts from 1.
            this.progressMax = advs.size();
            super.publishProgress(0);
            i = 0;
            for (Adventure adv : advs) {
                // Only top-level signs (parent 0) are read here; their sub-signs and items come
                // from loadChildren in the last pass.
                Cursor cursor = dbExtra.rawQuery(
                        "select * from signs " +
                                "where adv_id = " + adv.getId() + " and parent = 0",
                        null
                );
                while (cursor.moveToNext()) {
                    signs.addSign(new Sign(cursor));
                }
                cursor.close();
                i++;
                super.publishProgress(i);
            }
            this.dialog.setStatusLabel(R.string.label_loading_tracks);
            this.progressMax = tracks.size();
            super.publishProgress(0);
            i = 0;
            for (Track track : tracks) {
                Cursor cursor = dbExtra.rawQuery(
                        "select * from signs " +
                                "where track_id = " + track.getId() + " and parent = 0",
                        null
                );
                while (cursor.moveToNext()) {
                    signs.addSign(new Sign(cursor));
                }
                cursor.close();
                i++;
                super.publishProgress(i);
            }
            this.dialog.setStatusLabel(R.string.label_loading_signs);
            // The standalone query runs only if at least one Alone entry was selected.
            if (hasAlone) {
                super.publishProgress(0);
                // Counted as a single step: the max is the row count and progress jumps to 1 once
                // all rows are read. Signs placed while tracking keep track_id -1 and belong here.
                Cursor cursor = dbExtra.rawQuery(
                        "select * from signs " +
                                "where adv_id = 0 and track_id <= 0 and parent = 0",
                        null
                );
                this.progressMax = cursor.getCount();
                while (cursor.moveToNext()) {
                    signs.addSign(new Sign(cursor));
                }
                cursor.close();
                super.publishProgress(1);
            }
            // The last pass counts every collected sign and loads each sign's children with the
            // shared extra database.
            this.progressMax = signs.size();
            super.publishProgress(0);
            i = 0;
            for (Sign s : signs) {
                s.loadChildren(dbExtra);
                // A sign whose track was not selected still brings that track into the export. Ids
                // of 0 or below, such as -1, load no track.
                if (s.getTrackId() > 0 && !tracks.containsTrack(s.getTrackId())) {
                    Track t = loadTrack(dbMain, s.getTrackId());
                    if (t != null) {
                        tracks.add(t);
                    }
                }
                i++;
                super.publishProgress(i);
            }
            // Both databases are closed before the lists are handed over; the export itself does
            // not use them.
            dbMain.close();
            dbExtra.close();
            this.dialog.setData(advs, tracks, signs);
            return true;
        }

        /**
         * The stored track row with its points, so the export has its name, colour and date. Null
         * when no row has that id.
         */
        private Track loadTrack(SQLiteDatabase db, long trackId) {
            Track track = null;
            Cursor cursor = db.rawQuery("select * from tracks where _id = ?", new String[]{Long.toString(trackId)});
            if (cursor.moveToFirst()) {
                track = new Track(cursor);
                track.loadPoints(db);
            }
            cursor.close();
            return track;
        }

        protected void reportLoadResult(Boolean result) {
            this.dialog.onLoadFinished(result);
        }

        protected void reportLoadProgress(Integer... values) {
            // Same rule as ExportTask: 0 shows the status label, and any other value is drawn
            // against the current phase maximum.
            this.dialog.updateProgress(values[0] == 0 ? 0 : this.progressMax, values[0]);
        }

        @Override
        protected Boolean doInBackground(SignContainerList... params) {
            return this.loadSigns(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            this.reportLoadResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            this.reportLoadProgress(values);
        }

    }

}
