/*
 * Shows a non-cancelable progress dialog that runs a fixed chain of background downloads and
 * reports the outcome to the hosting activity. onCreateDialog starts FileDownloadTask on the
 * download type's URL. Each task's onPostExecute either ends the dialog with an error message or
 * starts the next stage: RegionDataTask, then ManualTask, then SiteDataTask, then finishDownload.
 * Each task holds a partial wake lock from onPreExecute until its result or cancellation, and
 * reports through setProgress and setDescriptionResId, which drive the dialog's shared progress
 * bar and text. The Cancel button stops any task still referenced and dismisses the dialog.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivitySites;
import sollerix.lib.control.AppController;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.PoiList;
import sollerix.lib.files.Storage;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;
import sollerix.lib.sites.Region;
import sollerix.lib.sites.Regions;
import sollerix.lib.sites.Site;
import sollerix.lib.sites.SiteXmlLoader;
import sollerix.lib.utils.DialogUtils;
import sollerix.lib.utils.FileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class DownloadDialog extends DialogFragment {
    /**
     * Matched against the default locale's language in getServerLanguages; an entry longer than
     * two characters is cut to two before the comparison.
     */
    private static final String[] SUPPORTED_LANGUAGES = {"en", "el", "fr"};

    private Activity activity;
    private DownloadListener listener;
    private View contentView;
    private ProgressBar progressBar;
    private TextView descriptionView;
    private DownloadType downloadType;
    /**
     * When true, the region, manual and site tasks each return null at once, so the chain still
     * runs through to finishDownload without network work.
     */
    private boolean skipDownload;
    /**
     * A non-null fileTask means the first download was already started; onCreateDialog checks it
     * so a retained instance that builds its dialog again does not start a second download.
     */
    private FileDownloadTask fileTask;
    /**
     * The later stage fields are set by the start methods so that cancelDownloads can reach
     * whichever stage is running.
     */
    private RegionDataTask regionTask;
    private ManualTask manualTask;
    private SiteDataTask siteTask;

    /**
     * Must be called before the dialog is shown, because onCreateDialog reads this value's title
     * and url without a null check.
     */
    public void setDownloadType(DownloadType downloadType) {
        this.downloadType = downloadType;
    }

    /**
     * Any negative value, including the -2 and -3 markers from SiteDataTask, turns the bar
     * indeterminate; other values are percentages against the maximum of 100 set in
     * onCreateDialog. Only valid once onCreateDialog has assigned progressBar.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            progressBar.setIndeterminate(true);
        } else {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
        }
    }

    /**
     * Takes a string resource id; like setProgress, it needs the view created in onCreateDialog.
     */
    public void setDescriptionResId(int descriptionResId) {
        descriptionView.setText(descriptionResId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across recreation, so the running download reports to this instance; a restored
        // process starts the download again.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            // Restores the type so that onCreateDialog still has a title and url after the
            // fragment is recreated from saved state.
            downloadType = (DownloadType) savedInstanceState.getSerializable("downloadType");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back.
        outState.putSerializable("downloadType", downloadType);
    }

    @Override
    public void onDestroyView() {
        // The kept dialog is only hidden here; its dismiss message would remove this fragment.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement DownloadListener leaves listener null, and every
            // use of listener below checks for null first.
            listener = (DownloadListener) activity;
        } catch (ClassCastException e) {
            // the listener is optional
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This activity is handed to each task, which uses it for strings and for the power
        // service.
        activity = super.getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        contentView = inflater.inflate(R.layout.dialog_download, null);
        descriptionView = (TextView) contentView.findViewById(R.id.txtDescription);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
        // A maximum of 100 lets every task publish plain percentages.
        progressBar.setMax(100);

        View titleView = DialogUtils.createTitleView(inflater, downloadType.title);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(contentView);
        // Back presses and outside touches are turned off below, so this button is how the user
        // stops the chain early.
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelDownloads();
            }
        });
        builder.setCustomTitle(titleView);
        builder.setTitle(null);

        AlertDialog alertDialog = builder.create();
        // The dialog itself ignores back and outside touches, so only Cancel, an error or the end
        // of the chain closes it.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        if (fileTask == null) {
            fileTask = new FileDownloadTask(activity, downloadType);
            // doInBackground casts its parameters back to String[], which works because this array
            // is created as a String[].
            fileTask.execute(new String[]{downloadType.url});
        }

        return alertDialog;
    }

    /**
     * Shared error path of all four tasks: the listener receives the message before the dialog is
     * dismissed, and disableMenuKey is not called on this path.
     */
    private void dismissWithMessage(String msg) {
        if (listener != null) {
            listener.onDownloadError(msg);
        }

        super.dismiss();
    }

    /**
     * Returns two codes, with "en" first in both branches. Example: a default language of "fr"
     * matches a supported entry and gives {"en", "fr"}; "de" matches none, falls back to "en" and
     * gives {"en", "el"}, the same result as "en" or "el".
     */
    public static String[] getServerLanguages() {
        Locale locale = Locale.getDefault();
        String localeString = locale.getLanguage();
        // Lowercased with the locale's own rules so the comparison with the lowercase entries
        // below is exact.
        localeString = localeString.toLowerCase(locale);
        String localeLang = "";

        // The loop does not break, so a later match would win, but the entries are distinct and at
        // most one can equal the locale's language.
        for (String lang : SUPPORTED_LANGUAGES) {
            if (lang.length() > 2) {
                lang = lang.substring(0, 2);
            }
            if (lang.equals(localeString)) {
                localeLang = lang;
            }
        }

        if (localeLang.length() == 0) {
            localeLang = "en"; // default language
        }

        if (localeLang.equals("en")) {
            return new String[]{"en", "el"};
        } else {
            return new String[]{"en", localeLang};
        }
    }

    /**
     * Cancels and clears each task reference that is still set, then dismisses the dialog and
     * tells the listener; cancelled tasks release their wake locks in onCancelled instead of
     * moving to the next stage.
     */
    private void cancelDownloads() {
        if (fileTask != null) {
            fileTask.cancelDownload();
            fileTask = null;
        }
        if (regionTask != null) {
            regionTask.cancelDownload();
            regionTask = null;
        }
        if (manualTask != null) {
            manualTask.cancelDownload();
            manualTask = null;
        }
        if (siteTask != null) {
            siteTask.cancelDownload();
            siteTask = null;
        }
        super.dismiss();
        notifyDismissed();
    }

    /**
     * Called only after a user cancel, not after an error or a finished chain.
     */
    private void notifyDismissed() {
        if (listener != null) {
            listener.disableMenuKey();
        }
    }

    /**
     * Used by the per-language loops to close the streams left from the previous language before
     * opening the next connection; a close failure is ignored so the loop can continue.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ex) { /* do nothing */ }
        }
    }

    /**
     * Each start method runs on the UI thread from the previous task's handleResult and shows an
     * indeterminate bar with a waiting text until the new task publishes its first value.
     */
    private void startRegionTask(DownloadType downloadType) {
        progressBar.setIndeterminate(true);
        descriptionView.setText(R.string.label_wait_server_info);
        regionTask = new RegionDataTask(activity, downloadType);
        regionTask.execute(new Void[0]);
    }

    private void startManualTask(DownloadType downloadType) {
        progressBar.setIndeterminate(true);
        descriptionView.setText(R.string.label_wait_server_help);
        manualTask = new ManualTask(activity, downloadType);
        manualTask.execute(new Void[0]);
    }

    private void startSiteTask(DownloadType downloadType) {
        progressBar.setIndeterminate(true);
        descriptionView.setText(R.string.label_wait_server_site);
        siteTask = new SiteDataTask(activity, downloadType);
        siteTask.execute(new String[0]);
    }

    /**
     * Success end of the chain: the listener learns which type finished, the dialog closes, and
     * then PoiList.loadAll runs.
     */
    private void finishDownload(DownloadType downloadType) {
        if (listener != null) {
            listener.onDownloadChosen(downloadType);
        }
        super.dismiss();
        PoiList.loadAll();
    }

    /**
     * Raw AsyncTask: its parameter is a one-element String[] holding the URL, its progress values
     * are Integer percentages, and its result is a String error message, with null meaning
     * success.
     */
    private class FileDownloadTask extends AsyncTask {

        private Activity activity;
        /**
         * Kept in a field so cancelDownload, called on the UI thread, can disconnect the
         * connection that doInBackground is reading from.
         */
        private HttpURLConnection httpConn = null;
        private PowerManager.WakeLock wakeLock;
        private int connectTimeout;
        private int readTimeout;
        private DownloadType downloadType;
        private String httpErrMsg;

        public FileDownloadTask(Activity activity, DownloadType downloadType) {
            super();
            this.activity = activity;
            this.downloadType = downloadType;
            // The message prefix is read here, on the UI thread, because doInBackground needs it
            // off that thread.
            httpErrMsg = activity.getString(R.string.msg_http_error);
            Preferences settings = Preferences.getInstance();
            connectTimeout = settings.getConnectionTimeOut();
            readTimeout = settings.getScriptTimeOut();
        }

        /**
         * Returns null when the file was written or the task was cancelled, and a message
         * otherwise. Example: a 404 reply returns the msg_http_error text followed by " 404 " and
         * the server's reason phrase, and no file is touched.
         */
        protected String downloadFile(String url) {
            String filePath = downloadType.filePath;
            InputStream is = null;
            OutputStream os = null;
            int responseCode;

            try {
                URL downloadUrl = new URL(url);

                httpConn = WebClient.openConnection(downloadUrl, connectTimeout, readTimeout, WebClient.ActionType.None);
                httpConn.connect();
                responseCode = httpConn.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return httpErrMsg + " " + responseCode + " " + httpConn.getResponseMessage();
                }

                // getContentLength gives -1 when the server sends no length, in which case no
                // percentages are published and the bar stays indeterminate.
                int fileLengthRaw = httpConn.getContentLength();
                FileUtils.prepareFile(new File(filePath));

                File outputFile = new File(filePath);
                // Any earlier file at the target path is removed before the new body is written.
                if (outputFile.exists()) {
                    outputFile.delete();
                }

                is = httpConn.getInputStream();
                os = new FileOutputStream(filePath);

                byte data[] = new byte[2048];
                long total = 0;
                int count;

                // Reads in 2048-byte chunks and checks for cancellation before each write.
                // Example: a 10240-byte body publishes 20, 40, 60, 80 and 100.
                while ((count = is.read(data)) != -1) {
                    if (isCancelled()) {
                        is.close();
                        // On a cancelled task AsyncTask calls onCancelled instead of
                        // onPostExecute, so this null never reaches handleResult as a success.
                        return null;
                    }
                    total += count;
                    if (fileLengthRaw > 0) { // only if total length is known
                        // total is a long, so total * 100 stays within range for large files
                        // before the division.
                        publishProgress(new Integer[]{(int) (total * 100 / fileLengthRaw)});
                    }
                    os.write(data, 0, count);
                }

                return null;
            } catch (Exception ex) {
                // Any failure, including a disconnect caused by cancelDownload, becomes the task's
                // error message.
                return ex.getMessage();
            } finally {
                // Runs on every exit, including the early returns above, so the streams are closed
                // and the connection dropped in each case.
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ex) { /* do nothing */ }

                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
        }

        /**
         * Disconnecting first makes a read blocked in doInBackground fail at once instead of
         * waiting for the read timeout; cancel(true) then also interrupts the worker thread.
         */
        public void cancelDownload() {
            if (httpConn != null) {
                try {
                    httpConn.disconnect();
                } catch (Exception ex) {
                }
            }
            super.cancel(true);
        }

        /**
         * Runs on the UI thread after doInBackground; the wake lock taken in onPreExecute is
         * released before either the error path or the next stage starts.
         */
        protected void handleResult(String result) {
            wakeLock.release();
            wakeLock = null;

            if (result != null) {
                dismissWithMessage(result);
            } else {
                startRegionTask(downloadType);
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches handleResult, so its wake lock has to be released
            // here instead.
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }

        protected void handleProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            // Only the first published value is used; each call publishes one.
            setProgress(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; the tag is the task's
            // class name.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.downloadFile(((String[]) params)[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleResult((String) result);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            this.handleProgress((Integer[]) progress);
        }
    }

    /**
     * Fetches one info file per server language, saves the part before the first "-----" marker in
     * the data directory, and passes each entry listed after the marker to the controller along
     * with the server path.
     */
    private class RegionDataTask extends AsyncTask {

        private Activity activity;
        private HttpURLConnection httpConn = null;
        private DownloadType downloadType;
        private PowerManager.WakeLock wakeLock;
        private int connectTimeout;
        private int readTimeout;

        public RegionDataTask(Activity activity, DownloadType downloadType) {
            super();
            this.activity = activity;
            this.downloadType = downloadType;
            Preferences settings = Preferences.getInstance();
            connectTimeout = settings.getConnectionTimeOut();
            readTimeout = settings.getScriptTimeOut();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            int responseCode;
            byte data[];

            if (skipDownload) {
                return null;
            }

            String filePrefix = AppBase.getAppId();
            // The file name prefix and the server folder both come from the same application id.
            String serverPath = "https://203.0.113.10/topoguide_apps/" + AppBase.getAppId() + "/";

            AppController controller = AppBase.getInstance().getController();
            // Cleared before any addDownload call of this run.
            controller.clear();

            String sizeString = activity.getString(R.string.info_size);
            int infoVersion = Shared.AppConfig.getInfoVersion();
            String[] languages = getServerLanguages();

            InputStream is = null;
            OutputStream os = null;
            ByteArrayOutputStream baos = null;

            try {
                for (String language : languages) {
                    // Example: prefix "app", info version 3, size string "L" and language "en"
                    // give "app_3_L_en.dat".
                    String fileName = filePrefix + "_" + infoVersion + "_" + sizeString + "_" + language + ".dat";

                    try {
                        String fileUrl = serverPath + fileName;

                        // Releases the previous language's streams and connection before the next
                        // attempt reuses the same fields.
                        closeQuietly(is);
                        closeQuietly(os);
                        if (httpConn != null) {
                            httpConn.disconnect();
                        }

                        URL downloadUrl = new URL(fileUrl);
                        httpConn = WebClient.openConnection(downloadUrl, connectTimeout, readTimeout, WebClient.ActionType.None);
                        httpConn.connect();
                        responseCode = httpConn.getResponseCode();

                        // A missing language file is skipped without a message, so the task can
                        // succeed with nothing saved.
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            continue;
                        }

                        int fileLength = httpConn.getContentLength();

                        // A zero length is treated like an unknown one, which also keeps the
                        // percentage below from dividing by zero.
                        if (fileLength == 0) {
                            fileLength = -1;
                        }

                        baos = new ByteArrayOutputStream();

                        is = httpConn.getInputStream();

                        data = new byte[2048];
                        int total = 0;
                        int count;

                        while ((count = is.read(data)) != -1) {
                            if (isCancelled()) {
                                is.close();
                                return null;
                            }
                            total += count;
                            if (fileLength > 0) { // only if total length is known
                                // total is an int, but 100L makes the multiplication run in long
                                // arithmetic.
                                publishProgress(new Integer[]{(int) (total * 100L / fileLength)});
                            }

                            baos.write(data, 0, count);
                        }

                        data = baos.toByteArray();
                        int dataLength = data.length;
                        int splitIdx = -1;

                        // the data part ends at the first "-----", the rest lists files to fetch
                        for (int i = 0, ilen = dataLength - 4; i < ilen; i++) {
                            if (data[i] == '-'
                                && data[i + 1] == '-'
                                && data[i + 2] == '-'
                                && data[i + 3] == '-'
                                && data[i + 4] == '-') {
                                splitIdx = i;
                                break;
                            }
                        }

                        // The saved name leaves out the info version, so each new version
                        // overwrites the same file. Example: "app_L_en.dat".
                        String siteDataFileName = filePrefix + "_" + sizeString + "_" + language + ".dat";
                        File outputFile = new File(Storage.getDataDirectory() + File.separator + siteDataFileName);
                        FileUtils.prepareFile(outputFile);

                        if (outputFile.exists()) {
                            outputFile.delete();
                        }

                        try {
                            os = new FileOutputStream(outputFile);
                            // Writes everything before the marker, or the whole body when there is
                            // no marker. Example: "ABC-----x-----y" gives splitIdx 3 and a file
                            // holding "ABC".
                            os.write(data, 0, splitIdx < 0 ? dataLength : splitIdx);
                        } catch (Exception e) {
                            // A failed write ends the whole task with that message, unlike the
                            // other per-language failures, which are only logged.
                            return e.getMessage();
                        }

                        if (splitIdx >= 0) {
                            // Decodes the bytes after the marker as UTF-8; in the example above
                            // the text "x-----y" splits into "x" and "y", and each is queued with
                            // serverPath.
                            String text = new String(data, splitIdx + 5, dataLength - splitIdx - 5, "UTF-8");
                            String[] parts = text.split("-----");

                            for (String part : parts) {
                                controller.addDownload(part, serverPath);
                            }
                        }
                    } catch (Exception e) {
                        // Other failures for one language are logged and the loop moves on to the
                        // next language.
                        e.printStackTrace();
                    }

                    // Reached after each language that was not skipped with continue, so a
                    // finished language shows a full bar before the next one starts.
                    publishProgress(new Integer[]{100});
                }

                return null;
            } catch (Exception e) {
                return e.getMessage();
            } finally {
                try {
                    if (baos != null) {
                        baos.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ex) { /* do nothing */ }

                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleResult((String) result);
        }

        public void cancelDownload() {
            if (httpConn != null) {
                try {
                    httpConn.disconnect();
                } catch (Exception ex) {
                }
            }
            super.cancel(true);
        }

        /**
         * Success moves on to the manual stage; an error dismisses the dialog with the message.
         */
        protected void handleResult(String result) {
            wakeLock.release();
            wakeLock = null;

            if (result != null) {
                dismissWithMessage(result);
            } else {
                startManualTask(downloadType);
            }
        }

        @Override
        protected void onCancelled() {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }

        protected void handleProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            setProgress(progress[0]);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            this.handleProgress((Integer[]) progress);
        }
    }

    /**
     * Downloads the user manual for each server language into the download path, skipping any
     * language that fails.
     */
    private class ManualTask extends AsyncTask {

        private Activity activity;
        private HttpURLConnection httpConn = null;
        private PowerManager.WakeLock wakeLock;
        private int connectTimeout;
        private int readTimeout;
        private DownloadType downloadType;

        public ManualTask(Activity activity, DownloadType downloadType) {
            super();
            this.activity = activity;
            this.downloadType = downloadType;
            Preferences settings = Preferences.getInstance();
            connectTimeout = settings.getConnectionTimeOut();
            readTimeout = settings.getScriptTimeOut();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            if (skipDownload) {
                return null;
            }

            int responseCode;
            String[] languages = getServerLanguages();

            InputStream is = null;
            OutputStream os = null;

            try {
                int position = 0;

                // Download manuals
                for (String language : languages) {
                    // Example: language "fr" gives "user_manual_fr.dat".
                    String csvName = "user_manual" + "_" + language + ".dat";

                    try {
                        String urlString = "https://203.0.113.10/topoguide_apps/user_manual/" + csvName;

                        closeQuietly(is);
                        closeQuietly(os);
                        if (httpConn != null) {
                            httpConn.disconnect();
                        }

                        URL url = new URL(urlString);
                        httpConn = WebClient.openConnection(url, connectTimeout, readTimeout, WebClient.ActionType.None);
                        httpConn.connect();
                        responseCode = httpConn.getResponseCode();

                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            continue;
                        }

                        // Unlike the region files, manuals go to the download path rather than the
                        // data directory.
                        File outputFile = new File(Storage.getDownloadPath() + File.separator + csvName);
                        FileUtils.prepareFile(outputFile);

                        if (outputFile.exists()) {
                            outputFile.delete();
                        }

                        is = httpConn.getInputStream();
                        os = new FileOutputStream(outputFile);

                        byte data[] = new byte[2048];
                        int count;

                        while ((count = is.read(data)) != -1) {
                            if (isCancelled()) {
                                is.close();
                                return null;
                            }
                            os.write(data, 0, count);
                        }
                    } catch (Exception e) { /* a failed manual is skipped */ }

                    // A non-200 reply continues past this line, so position counts only the
                    // languages that got 200 or failed inside the try. Example: with two languages
                    // both fetched, the values are 50 and then 100.
                    publishProgress(new Integer[]{(++position) * 100 / languages.length});
                }
            } catch (Exception e) {
                return e.getMessage();
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ex) { /* do nothing */ }

                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }

            // Reached after the loop completes, including when every language was skipped.
            return null;
        }

        public void cancelDownload() {
            if (httpConn != null) {
                try {
                    httpConn.disconnect();
                } catch (Exception ex) {
                }
            }
            super.cancel(true);
        }

        protected void handleResult(String result) {
            wakeLock.release();
            wakeLock = null;

            if (result != null) {
                dismissWithMessage(result);
            } else {
                // Success moves on to the site stage, the last one before finishDownload.
                startSiteTask(downloadType);
            }
        }

        @Override
        protected void onCancelled() {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }

        protected void handleProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleResult((String) result);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            this.handleProgress((Integer[]) progress);
        }
    }

    /**
     * For Sites-type apps only, downloads the site list XML, parses it into regions, replaces the
     * regions and sites tables, queues every site photo for download and reloads ActivitySites.
     */
    private class SiteDataTask extends AsyncTask {

        private Activity activity;
        private HttpURLConnection httpConn = null;
        private DownloadType downloadType;
        private PowerManager.WakeLock wakeLock;
        private int connectTimeout;
        private int readTimeout;

        public SiteDataTask(Activity activity, DownloadType downloadType) {
            super();
            this.activity = activity;
            this.downloadType = downloadType;
            Preferences settings = Preferences.getInstance();
            connectTimeout = settings.getConnectionTimeOut();
            readTimeout = settings.getScriptTimeOut();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            int responseCode;

            if (skipDownload) {
                return null;
            }

            // Download data of site list
            if (Shared.AppConfig.getAppType() != Shared.AppType.Sites) {
                return null;
            }

            InputStream is = null;
            OutputStream os = null;

            try {
                String appPath = AppBase.getInstance().getStoragePath();

                // A null or empty storage path also ends the stage with success and no download.
                if (appPath == null) {
                    return null;
                } else if (appPath.length() == 0) {
                    return null;
                }

                String appTag = Shared.AppConfig.getAppTag();
                String fileName = appTag + ".xml";
                // For a storage path P and tag T, the list is fetched from P + "T/T.xml" and
                // photos from P + "T/img/".
                String url = appPath + appTag + "/";

                int position = 0;

                File outputFile = new File(Storage.getDownloadPath() + File.separator + fileName);
                FileUtils.prepareFile(outputFile);

                if (outputFile.exists()) {
                    outputFile.delete();
                }

                try {
                    URL u = new URL(url + fileName);
                    httpConn = WebClient.openConnection(u, connectTimeout, readTimeout, WebClient.ActionType.None);
                    httpConn.connect();
                    responseCode = httpConn.getResponseCode();

                    // A non-200 reply ends the stage with success and leaves the database as it
                    // was.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        return null;
                    }

                    int regionDownloadLenRaw = httpConn.getContentLength();

                    if (regionDownloadLenRaw == 0) {
                        regionDownloadLenRaw = -1;
                    }

                    is = httpConn.getInputStream();

                    os = new FileOutputStream(outputFile);

                    byte data[] = new byte[2048];
                    int total = 0;
                    int count;

                    while ((count = is.read(data)) != -1) {
                        if (isCancelled()) {
                            is.close();
                            return null;
                        }

                        os.write(data, 0, count);

                        total += count;

                        if (regionDownloadLenRaw > 0) { // only if total length is known
                            publishProgress(new Integer[]{(int) (total * 100L / regionDownloadLenRaw)});
                        }
                    }
                } catch (Exception e) { /* whatever was saved is still read below */ }

                // -2 switches the text to reading in handleProgress and makes the bar
                // indeterminate while the XML is parsed.
                publishProgress(new Integer[]{-2});

                final Regions regions = SiteXmlLoader.load(outputFile);

                // The XML file is deleted once it has been parsed; only the in-memory Regions are
                // used after this point.
                if (outputFile.exists()) {
                    outputFile.delete();
                }

                // -3 switches the text to saving before the database work starts.
                publishProgress(new Integer[]{-3});

                int totalRegions = regions.size();

                // An empty region list returns before the database is opened, so the existing
                // regions and sites are kept.
                if (totalRegions == 0) {
                    return null;
                }

                AppController controller = AppBase.getInstance().getController();
                String serverImagePath = url + "img/";
                SQLiteDatabase db = DatabaseManager.getSitesWritable();

                try {
                    // The deletes and inserts commit together; an exception before
                    // setTransactionSuccessful rolls everything back, keeps the old rows, and its
                    // message goes to dismissWithMessage.
                    db.beginTransaction();
                    try {
                        db.execSQL("delete from regions");
                        db.execSQL("delete from sites");

                        for (Region region : regions) {
                            region.save(db);
                            for (Site site : region.getSites()) {
                                String[] photos = site.getPhotos();
                                // Each photo name of each site is queued against the image folder
                                // on the same server.
                                for (String pName : photos) {
                                    controller.addDownload(pName, serverImagePath);
                                }
                            }
                            // One step per saved region. Example: four regions publish 25, 50, 75
                            // and 100.
                            publishProgress(new Integer[]{++position * 100 / totalRegions});
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } finally {
                    // Closed only after endTransaction, on success and failure alike.
                    db.close();
                }

                // Runs only after the new rows are committed.
                ActivitySites.reload();

                return null;
            } catch (Exception e) {
                return e.getMessage();
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ex) { /* do nothing */ }

                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
        }

        public void cancelDownload() {
            if (httpConn != null) {
                try {
                    httpConn.disconnect();
                } catch (Exception ex) {
                }
            }
            super.cancel(true);
        }

        protected void handleResult(String result) {
            wakeLock.release();
            wakeLock = null;

            if (result != null) {
                dismissWithMessage(result);
            } else {
                // Success of this last stage ends the chain through finishDownload.
                finishDownload(downloadType);
            }
        }

        @Override
        protected void onCancelled() {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }

        /**
         * Maps the -2 and -3 markers to their texts; every value, markers included, is then passed
         * to setProgress.
         */
        protected void handleProgress(Integer... progress) {
            int value = progress[0];

            if (value == -2) {
                setDescriptionResId(R.string.label_wait_read_site);
            } else if (value == -3) {
                setDescriptionResId(R.string.label_wait_save_site);
            }

            setProgress(value);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleResult((String) result);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            this.handleProgress((Integer[]) progress);
        }
    }

    /**
     * Optional callbacks for the hosting activity: onDownloadChosen after the whole chain
     * succeeds, onDownloadError with a message when any stage fails, and disableMenuKey after the
     * user cancels.
     */
    public interface DownloadListener {
        void onDownloadChosen(DownloadType downloadType);

        void onDownloadError(String err);

        void disableMenuKey();
    }
}
