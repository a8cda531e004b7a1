/*
 * Runs as an Android foreground service that fetches raster map tiles for a geographic boundary,
 * either tile by tile through TileLevels or, for the ZipTiles format, as one archive through
 * MapDownloader followed by extraction. onStartCommand checks the app configuration, the
 * connection and the saved DownloadStatus, picks the boundary, registers the stop receiver and
 * sets the static running flag before calling startDownload. Tile levels are built on a background
 * thread and handed to handleLevels on the main looper, which may ask for confirmation and then
 * starts two worker chains. Each chain repeats processNext, fetchTile and scheduleTile on fresh
 * threads until no tiles remain. A handler refreshes the notification each second, and stopWork or
 * release end the run by clearing running, which the chains and the updater check.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.DebugConfig;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.map.MapCatalog;
import sollerix.lib.maps.map.source.TileSource;
import sollerix.lib.maps.providers.MapTileWriter;
import sollerix.lib.maps.providers.TileDataCallback;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.ConfirmDialog;
import sollerix.lib.utils.ResourceUtils;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

public abstract class TileDownloadService
  extends Service
{
  /**
   * Static so isRunning can report a run without a service instance; volatile because worker
   * threads and the main thread both read and write it.
   */
  private static volatile boolean running = false;
  private int notificationId;
  /**
   * Broadcast action built from notificationId in onStartCommand; the receiver filter and the
   * notification's stop PendingIntent both use it, so they match each other.
   */
  private String stopAction;
  /**
   * Zoom level that stopWork saves for a first download and onStartCommand reads back; a value
   * above 0 changes the start command and can end handleLevels early.
   */
  private int resumeLevel;
  private GeoBounds boundary;
  private Shared.MapFormat mapFormat;
  private ProgressState progress;
  /**
   * Tile count above which handleLevels asks before a non-first additional download.
   */
  private final int manyTilesThreshold = 500;
  private final int retryLimit = 2;
  private Preferences preferences;
  /**
   * Counts ended chain steps for the current level; processNext acts when it reaches 2, matching
   * the two workers started by startWorkers.
   */
  private int failCount = 0;
  private TileSource mapLayer;
  /**
   * Cleared before silent stops so stopWork shows no closing dialog.
   */
  private boolean showMessages = true;
  /**
   * Triggered by the stop action on the notification; the download is marked as stopped in
   * preferences before stopWork runs.
   */
  protected BroadcastReceiver stopReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      Preferences.getInstance().setDownloadStopped(true);
      TileDownloadService.this.stopWork();
    }
  };
  private Bitmap icon;
  private TileLevels levels;
  private NumberFormat numberFormat;
  private TileDataCallback tileSource;
  private MapTileWriter tileStore;
  private Handler handler = new Handler();
  /**
   * Reposts itself every second while updateProgress returns true, that is until running is
   * cleared; release also removes it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (TileDownloadService.this.updateProgress()) {
        TileDownloadService.this.handler.postDelayed(this, 1000L);
      }
    }
  };
  private NotificationCompat.Builder notificationBuilder;
  
  /**
   * Chooses how TileLevels sizes the run: a resumed run (resumeLevel above 0) without
   * first-download configuration is Default, a null intent is First, and otherwise the
   * start_command extra is decoded, where a missing extra gives code 0 and so First.
   */
  private TileLevels.StartCommand getStartCommand(Intent intent)
  {
    if ((!Shared.AppConfig.isMapFirstDownload()) && (this.resumeLevel > 0)) {
      return TileLevels.StartCommand.Default;
    }
    if (intent == null) {
      return TileLevels.StartCommand.First;
    }
    return TileLevels.StartCommand.fromCode(intent.getIntExtra("start_command", 0));
  }
  
  /**
   * max is the progress maximum, current the current value and messageId the message
   * string id. update marks a periodic update. A maximum of 0 means initial state: the
   * service goes to the foreground with argument-free text.
   */
  @SuppressLint({"InlinedApi", "NewApi"})
  private void showNotification(int max, int current, int messageId, boolean update)
  {
    // Only the call from onStartCommand's startDownload drops an older foreground notification;
    // periodic updates and later levels keep it.
    if ((max == 0) && (!update)) {
      stopForeground(true);
    }
    // release recycles and clears the icon, so it is decoded again here when needed.
    loadIcon();
    // Android 8 and later show a notification only in a channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ((NotificationManager)super.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("download", super.getString(R.string.menu_map_download), NotificationManager.IMPORTANCE_LOW));
    }
    this.notificationBuilder = new NotificationCompat.Builder(this, "download");
    this.notificationBuilder.setLargeIcon(this.icon);
    this.notificationBuilder.setSmallIcon(R.drawable.ic_notify_download);
    this.notificationBuilder.setContentTitle(super.getString(R.string.service_download_map_tiles_header, new Object[] { this.mapLayer.getName() }));
    // Initial text takes no arguments, ZipTiles shows current and max (a percent out of 100), and
    // tile downloads show loaded and total tile counts from levels, formatted with the shared
    // numberFormat.
    if (max == 0) {
      this.notificationBuilder.setContentText(super.getString(messageId));
    } else if (this.mapFormat == Shared.MapFormat.ZipTiles) {
      this.notificationBuilder.setContentText(super.getString(messageId, new Object[] { Integer.valueOf(current), Integer.valueOf(max) }));
    } else {
      this.notificationBuilder.setContentText(super.getString(messageId, new Object[] { this.numberFormat.format(this.levels.getLoadedCount()), this.numberFormat.format(this.levels.getTotalSize()) }));
    }
    this.notificationBuilder.setContentIntent(createContentIntent());
    this.notificationBuilder.setColor(ResourceUtils.getColor(this, R.color.appthemelight_material_primary_dark));
    this.notificationBuilder.addAction(R.drawable.ic_notify_action_stop, super.getString(R.string.action_map_stop_download), createStopIntent());
    this.notificationBuilder.setWhen(0L);
    this.notificationBuilder.setShowWhen(false);
    // With a zero maximum, startForeground is called with this notification; otherwise the same id
    // is renotified with a determinate bar.
    if (max == 0)
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        this.notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
      }
      super.startForeground(this.notificationId, this.notificationBuilder.build());
      this.notificationBuilder.setProgress(0, 0, true);
    }
    else
    {
      this.notificationBuilder.setProgress(max, current, false);
      ((NotificationManager)super.getSystemService(Context.NOTIFICATION_SERVICE)).notify(this.notificationId, this.notificationBuilder.build());
    }
  }
  
  private void postLevels(final TileLevels levels)
  {
    // Posting to the main looper keeps handleLevels, its dialogs and the progress handler on the
    // main thread, while the levels themselves are built on a background thread.
    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        TileDownloadService.this.handleLevels(levels);
      }
    });
  }
  
  /**
   * update is false only for the call from onStartCommand and true when nextLevel starts a further
   * zoom. A null bounds builds no levels, so handleLevels is not reached for that run.
   */
  private void startDownload(final GeoBounds bounds, final int startLevel, final TileLevels.StartCommand startCommand, boolean update)
  {
    showNotification(0, 0, R.string.service_download_map_tiles_init, update);
    if (this.mapFormat == Shared.MapFormat.ZipTiles)
    {
      startZipDownload();
      return;
    }
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        if (bounds != null)
        {
          TileLevels tileLevels = new TileLevels(bounds, startLevel, startCommand);
          TileDownloadService.this.postLevels(tileLevels);
        }
      }
    }).start();
  }
  
  public static boolean isRunning()
  {
    return running;
  }
  
  /**
   * Returns false once running is cleared, which ends the chain. A non-null tile was stored, so
   * its position is saved in DownloadStatus for TileLevels.findNextMissing to resume after it; a
   * null tile from a failed fetch continues the chain without saving.
   */
  private boolean scheduleTile(final Tile tile)
  {
    if (!running) {
      return false;
    }
    if (tile != null) {
      DownloadStatus.save(tile.getZoom(), tile.getX(), tile.getY());
    }
    // Each step runs on a new thread, so a long chain does not grow the stack.
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        TileDownloadService.this.processNext();
      }
    }).start();
    return true;
  }
  
  private void loadIcon()
  {
    if (this.icon == null) {
      this.icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
    }
  }
  
  /**
   * Runs on the main looper. In order: a stopped run is ignored, null levels or a resumed run
   * without additional download end silently, an already enabled DownloadStatus only stops the
   * service, and a large non-first additional download asks first.
   */
  private void handleLevels(TileLevels levels)
  {
    if (!running) {
      return;
    }
    if (levels == null)
    {
      this.showMessages = false;
      stopWork();
      return;
    }
    this.levels = levels;
    if ((!Shared.AppConfig.isMapAdditionalDownload()) && (this.resumeLevel > 0))
    {
      this.showMessages = false;
      stopWork();
      return;
    }
    if (DownloadStatus.isEnabled())
    {
      // stopSelf without release; onDestroy then calls release.
      super.stopSelf();
      return;
    }
    int tileCount = levels.getTotalSize();
    if ((Shared.AppConfig.isMapAdditionalDownload()) && (levels.getStartCommand() != TileLevels.StartCommand.First) && (tileCount > this.manyTilesThreshold))
    {
      ConfirmDialog dialog = new ConfirmDialog();
      if (!dialog.canShow())
      {
        stopWork();
        return;
      }
      // estimated download size at about 25 KB per tile
      float size = tileCount * 25;
      String unit = " KB";
      // Example: 3000 tiles give 75000 KB, above 1024, so 73.24 MB; 50000 tiles give 1250000 KB
      // and reach 1.19 GB after two divisions.
      if (size > 1024.0F)
      {
        size /= 1024.0F;
        unit = " MB";
      }
      if (size > 1024.0F)
      {
        size /= 1024.0F;
        unit = " GB";
      }
      // The shared numberFormat is switched to two decimals for the size and back to none, since
      // showNotification formats tile counts with it.
      this.numberFormat.setMaximumFractionDigits(2);
      this.numberFormat.setMinimumFractionDigits(2);
      String sizeText = this.numberFormat.format(size) + unit;
      this.numberFormat.setMaximumFractionDigits(0);
      this.numberFormat.setMinimumFractionDigits(0);
      String message = super.getString(R.string.msg_many_tiles, new Object[] { this.numberFormat.format(tileCount), sizeText });
      dialog.setMessage(message);
      dialog.setButtons(R.string.label_yes, R.string.label_no);
      dialog.setListener(new ConfirmDialog.DialogListener()
      {
        @Override
        public void onPositive()
        {
          // Yes clears the refusal marker and starts the workers for these levels.
          TileDownloadService.this.preferences.setDontDownloadMap(0);
          TileDownloadService.this.startWorkers();
        }
        
        @Override
        public void onNegative()
        {
          // No records the hash of the first database; onStartCommand compares it and stops later
          // runs at once unless region download is configured.
          Preferences prefs = Preferences.getInstance();
          prefs.setDownloadStopped(true);
          prefs.setDontDownloadMap(Shared.AppConfig.getDatabaseFirst().hashCode());
          TileDownloadService.this.stopWork();
        }
        
        @Override
        public void onNeutral()
        {
          // Neutral stops this run but clears the refusal marker, so later runs are not blocked.
          TileDownloadService.this.preferences.setDontDownloadMap(0);
          Preferences.getInstance().setDownloadStopped(true);
          TileDownloadService.this.stopWork();
        }
      });
      dialog.show();
      return;
    }
    startWorkers();
  }
  
  private void fetchTile(Tile tile)
  {
    if (tile == null)
    {
      scheduleTile(null);
      return;
    }
    // The request uses a copy with the zoom narrowed to a byte; the original tile keeps the
    // position for storing and saving.
    Tile requestTile = new Tile(tile.getX(), tile.getY(), (byte) tile.getZoom());
    byte[] data = null;
    // up to five attempts; shorter responses are not taken as a valid tile
    int attempt = 0;
    while (attempt < 5)
    {
      try
      {
        // A thrown IOException skips the length check and only uses up an attempt.
        this.tileSource.request(requestTile, false);
        data = this.tileSource.getData();
        this.tileSource.setBusy(true);
        if ((data != null) && (data.length >= 512)) {
          break;
        }
      }
      catch (IOException ignored) {}
      attempt += 1;
    }
    // After five failed attempts the tile is skipped, and the chain moves on without saving the
    // position.
    if ((data == null) || (data.length < 512))
    {
      scheduleTile(null);
      return;
    }
    // The store receives the layer's maximum native zoom along with the tile position.
    this.tileStore.store(data, this.mapLayer.getMaxNativeZoom(), tile.getZoom(), tile.getX(), tile.getY());
    scheduleTile(tile);
  }
  
  /**
   * Levels are cleared before the next zoom download is started. Workers then end their chains
   * until the new levels arrive and start fresh workers.
   */
  private boolean nextLevel(boolean paramBoolean)
  {
    // Without additional download, or once the levels reached their end zoom, the run ends here.
    if ((!Shared.AppConfig.isMapAdditionalDownload()) || (this.levels.isComplete()))
    {
      stopWork();
      return true;
    }
    // Continues one zoom above the last level taken; for example, after levels 10 to 14 the next
    // run starts at 15 with Default, which allows up to 15000 tiles.
    int i = this.levels.getCurrentLevel() + 1;
    this.levels = null;
    startDownload(this.boundary, i, TileLevels.StartCommand.Default, true);
    return true;
  }
  
  /**
   * One step of a worker chain. Missing levels or no connection count toward the limit, and two
   * such counts stop the run. An empty tile supply counts too, and the second count, normally
   * reached once both chains ran out, moves on to the next level.
   */
  private boolean processNext()
  {
    if (!running) {
      return false;
    }
    if ((this.levels == null) || (!this.preferences.isConnected()))
    {
      if (incrementFailCount() >= 2) {
        return stopWork();
      }
      return false;
    }
    Tile tile = this.levels.nextTile();
    if (tile == null)
    {
      if (incrementFailCount() >= 2)
      {
        // Marking DownloadStatus enabled makes later onStartCommand and handleLevels calls stop
        // the service; a First run marks it only when its levels reached the end zoom.
        if ((this.levels.getStartCommand() != TileLevels.StartCommand.First) || (this.levels.isComplete())) {
          DownloadStatus.setEnabled(true);
        }
        return nextLevel(true);
      }
      return false;
    }
    fetchTile(tile);
    return true;
  }
  
  /**
   * Synchronized because both worker chains call it from their own threads.
   */
  private synchronized int incrementFailCount()
  {
    this.failCount += 1;
    return this.failCount;
  }
  
  private void startWorkers()
  {
    // Each level's two chains start with a fresh failure count.
    this.failCount = 0;
    this.handler.postDelayed(this.progressUpdater, 0L);
    int i = 0;
    // The two chains share one TileLevels and draw tiles from its synchronized nextTile.
    while (i < 2)
    {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          TileDownloadService.this.processNext();
        }
      }).start();
      i += 1;
    }
  }
  
  /**
   * Returns true so processNext and nextLevel can return its result. For a First run the reached
   * zoom is saved and read back as resumeLevel on the next start.
   */
  private boolean stopWork()
  {
    if ((this.levels != null) && (this.levels.getStartCommand() == TileLevels.StartCommand.First)) {
      Preferences.getInstance().setMapFirstDownload(this.levels.getCurrentLevel());
    }
    if (this.showMessages)
    {
      ConfirmDialog localConfirmDialog = new ConfirmDialog();
      localConfirmDialog.setMessage(super.getString(R.string.msg_download_tiles_genegral));
      localConfirmDialog.setSingleButton(R.string.label_ok);
      localConfirmDialog.show();
    }
    release();
    super.stopSelf();
    return true;
  }
  
  /**
   * Can run twice, from stopWork and then from onDestroy; failures are swallowed, since
   * unregistering a receiver that is no longer registered throws IllegalArgumentException.
   */
  private void release()
  {
    running = false;
    MapDownloader.cancel();
    this.handler.removeCallbacks(this.progressUpdater);
    try
    {
      super.stopForeground(true);
    }
    catch (Exception ignored) {}
    if (this.icon != null)
    {
      if (!this.icon.isRecycled()) {
        this.icon.recycle();
      }
      this.icon = null;
    }
    try
    {
      super.unregisterReceiver(this.stopReceiver);
    }
    catch (Exception ignored) {}
  }
  
  private PendingIntent createContentIntent()
  {
    // Android 12 and later require the mutability flag.
    return PendingIntent.getActivity(this, 0, new Intent(this, ActivityMap.class), PendingIntent.FLAG_IMMUTABLE);
  }
  
  private PendingIntent createStopIntent()
  {
    // The package limits the broadcast to this app, and the action matches the filter registered
    // in onStartCommand.
    return PendingIntent.getBroadcast(this, 0, new Intent(this.stopAction).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
  
  /**
   * Returning false once running is cleared stops the one-second updater.
   */
  private boolean updateProgress()
  {
    if (!running) {
      return false;
    }
    if (this.mapFormat == Shared.MapFormat.ZipTiles)
    {
      if ((this.progress != null) && (this.progress.total != 0L))
      {
        // Integer percent: done 250 of total 1000 gives 25, and the modulo strips any fraction.
        double d = this.progress.done * 100L / this.progress.total;
        showNotification(100, (int)(d - d % 1.0D), this.progress.messageId, true);
      }
      else
      {
        showNotification(0, 0, R.string.service_download_map_tiles_init, true);
      }
    }
    else
    {
      // Exceptions are caught here and true is still returned, so the updater keeps running.
      try
      {
        if (this.levels == null) {
          showNotification(0, 0, R.string.service_download_map_tiles_init, true);
        } else {
          showNotification(100, this.levels.getPercent(), R.string.service_download_map_tiles, true);
        }
      }
      catch (Exception ignored) {}
    }
    return true;
  }
  
  /**
   * Downloads the whole map as one archive; a successful download goes on to startZipExtract, and
   * a failed one releases and stops.
   */
  private void startZipDownload()
  {
    this.handler.postDelayed(this.progressUpdater, 0L);
    new MapDownloader(this.mapLayer).download(new MapDownloader.DownloadListener()
    {
      @Override
      public void onStarted()
      {
        TileDownloadService.running = true;
      }
      
      @Override
      public void onProgress(long total, long done)
      {
        // ProgressState is created on the first report with the download message and is nulled in
        // onFinished, so extraction creates its own with the extract message.
        if (TileDownloadService.this.progress == null) {
          TileDownloadService.this.progress = new ProgressState(R.string.service_download_map_percent);
        }
        TileDownloadService.this.progress.total = total;
        TileDownloadService.this.progress.done = done;
      }
      
      @Override
      public void onFinished(boolean success)
      {
        TileDownloadService.this.progress = null;
        if (success)
        {
          TileDownloadService.this.startZipExtract();
          return;
        }
        TileDownloadService.running = false;
        TileDownloadService.this.release();
        TileDownloadService.this.stopSelf();
      }
    });
  }
  
  private void startZipExtract()
  {
    // Reports extraction progress through the same listener shape; success marks DownloadStatus
    // enabled so later starts stop early.
    new MapDownloader(this.mapLayer).checkExisting(new MapDownloader.DownloadListener()
    {
      @Override
      public void onStarted()
      {
        TileDownloadService.running = true;
      }
      
      @Override
      public void onProgress(long total, long done)
      {
        if (TileDownloadService.this.progress == null) {
          TileDownloadService.this.progress = new ProgressState(R.string.service_extract_map_percent);
        }
        TileDownloadService.this.progress.total = total;
        TileDownloadService.this.progress.done = done;
      }
      
      @Override
      public void onFinished(boolean success)
      {
        if (success) {
          DownloadStatus.setEnabled(true);
        }
        TileDownloadService.this.progress = null;
        TileDownloadService.running = false;
        TileDownloadService.this.release();
        TileDownloadService.this.stopSelf();
      }
    });
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
  
  /**
   * Releases when the service ends without going through stopWork, for example after stopSelf in
   * handleLevels or the zip listeners.
   */
  @Override
  public void onDestroy()
  {
    release();
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Each failed check below stops the service and returns 0 before the receiver is registered or
    // running is set.
    if ((Shared.AppConfig.getAppType() == Shared.AppType.Sites) && (!Shared.AppConfig.isMapOverrideRegionDownload()))
    {
      super.stopSelf();
      return 0;
    }
    Thread.setDefaultUncaughtExceptionHandler(AppBase.getInstance().getLogger());
    if (DebugConfig.isTileComplete())
    {
      super.stopSelf();
      return 0;
    }
    this.resumeLevel = Preferences.getInstance().getMapFirstDownload();
    this.preferences = Preferences.getInstance();
    // A refusal recorded by the many-tiles dialog matches this hash and blocks the run unless
    // region download is configured.
    if ((!Shared.AppConfig.isMapRegionDownload()) && (this.preferences.getDontDownloadMap() == Shared.AppConfig.getDatabaseFirst().hashCode()))
    {
      super.stopSelf();
      return 0;
    }
    this.mapLayer = MapCatalog.getInstance().getTileSource(Preferences.getActiveTileSource());
    if (this.mapLayer.getMapType() != Shared.MapType.Raster)
    {
      super.stopSelf();
      return 0;
    }
    this.mapFormat = AppBase.getConfig().getMapFormat();
    // Saved status is loaded before isEnabled is read here and before TileLevels resumes from it.
    DownloadStatus.load();
    if (DownloadStatus.isEnabled())
    {
      super.stopSelf();
      return 0;
    }
    if (!this.preferences.isConnected())
    {
      super.stopSelf();
      return 0;
    }
    // The stop action is derived from this id, so it is unique to it.
    this.notificationId = (Shared.AppConfig.getUniqueId() + Shared.ThirdRequestCode);
    this.stopAction = ("stopDownload" + this.notificationId);
    // A route or the visible map area hands in its own boundary.
    if ((Shared.AppConfig.isMapRegionDownload()) || ((intent != null) && (intent.hasExtra("args_boundary"))))
    {
      String boundaryText = intent.getStringExtra("args_boundary");
      if ((boundaryText != null) && (boundaryText.length() > 0)) {
        this.boundary = GeoBounds.fromString(boundaryText);
      }
    }
    else
    {
      this.boundary = Preferences.getInstance().getAdventureBoundary();
      if ((this.boundary == null) || (!this.boundary.isValid()))
      {
        super.stopSelf();
        return 0;
      }
      // The stored boundary must be valid; the download uses its padded copy.
      this.boundary = this.boundary.copyPadded();
    }
    loadIcon();
    this.numberFormat = NumberFormat.getInstance(Locale.getDefault());
    this.numberFormat.setMinimumFractionDigits(0);
    this.numberFormat.setMaximumFractionDigits(0);
    // ZipTiles runs never use the tile source or store, so these are created only for tile
    // downloads.
    if (this.mapFormat != Shared.MapFormat.ZipTiles)
    {
      this.tileSource = new TileDataCallback(this.mapLayer);
      this.tileStore = new MapTileWriter();
    }
    // Android 13 and later require the export flag; the stop action comes from this app only.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      super.registerReceiver(this.stopReceiver, new IntentFilter(this.stopAction), Context.RECEIVER_NOT_EXPORTED);
    } else {
      super.registerReceiver(this.stopReceiver, new IntentFilter(this.stopAction));
    }
    // Set before startDownload because the posted levels, the workers and the updater all check
    // it.
    running = true;
    startDownload(this.boundary, this.resumeLevel, getStartCommand(intent), false);
    // The system does not restart the service after killing it.
    return START_NOT_STICKY;
  }
  
  /**
   * Holds the latest archive progress from MapDownloader; messageId picks the download or extract
   * text for showNotification.
   */
  private class ProgressState
  {
    long total;
    long done;
    int messageId;
    
    ProgressState(int messageId)
    {
      this.messageId = messageId;
    }
  }
}
