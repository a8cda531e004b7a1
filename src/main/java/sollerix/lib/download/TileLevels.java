package sollerix.lib.download;

import sollerix.lib.gps.geo.GeoMath;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Queue of tiles to download, one TileLevel per zoom, walked in order by a cursor.
 */
public class TileLevels
  extends ArrayList<TileLevel>
{
  private final int minZoom = 10;
  private final int maxZoom = 18;
  private final int defaultZoom = 17;
  private final int tileRadius = 5;
  private int cursor = 0;
  private boolean complete;
  private int startLevel;
  private int endLevel;
  private int currentLevel;
  private int totalSize;
  private int loadedCount;
  private TileLevels.StartCommand startCommand;
  
  public TileLevels(GeoBounds paramGeoBounds, int paramInt, TileLevels.StartCommand paramStartCommand)
  {
    load(paramGeoBounds, paramInt, this.maxZoom, paramStartCommand);
  }
  
  public TileLevels(GeoBounds paramGeoBounds, int paramInt1, int paramInt2, TileLevels.StartCommand paramStartCommand)
  {
    load(paramGeoBounds, paramInt1, paramInt2, paramStartCommand);
  }
  
  /**
   * A start below zoom 10 is raised to 10. Levels are added upward while the total stays under the
   * cap: 1,000 for First, 15,000 normally, none for Full. With a cap of 1,000, levels of 300 and
   * 600 tiles fit (900), and a following 400 stops the loop (1,300). complete is set only if the
   * end level fit.
   */
  private void load(GeoBounds paramGeoBounds, int paramInt1, int paramInt2, TileLevels.StartCommand paramStartCommand)
  {
    super.clear();
    this.totalSize = 0;
    if (paramInt1 < this.minZoom) {
      paramInt1 = this.minZoom;
    }
    this.startLevel = paramInt1;
    this.startCommand = paramStartCommand;
    this.endLevel = paramInt2;
    this.currentLevel = this.startLevel;
    // upper bound for the number of tiles taken in one run
    int i = 15000;
    if (paramStartCommand == TileLevels.StartCommand.Full) {
      i = Integer.MAX_VALUE;
    } else if (paramStartCommand == TileLevels.StartCommand.First) {
      i = 1000;
    }
    int l = this.startLevel;
    while (l <= paramInt2)
    {
      TileLevel localTileLevel = new TileLevel(l, paramGeoBounds.getMinLatitude(), paramGeoBounds.getMinLongitude(), paramGeoBounds.getMaxLatitude(), paramGeoBounds.getMaxLongitude());
      int k = this.totalSize + localTileLevel.getTileCount();
      if (k >= i) {
        break;
      }
      super.add(localTileLevel);
      this.totalSize += localTileLevel.getTileCount();
      this.currentLevel = l;
      l += 1;
    }
    if (this.currentLevel == paramInt2) {
      this.complete = true;
    }
    findNextMissing();
  }
  
  private void recalcTotalSize()
  {
    this.totalSize = 0;
    Iterator localIterator = iterator();
    while (localIterator.hasNext())
    {
      TileLevel localTileLevel = (TileLevel)localIterator.next();
      this.totalSize += localTileLevel.getTileCount();
    }
  }
  
  /**
   * Marks an 11 by 11 square (radius 5) around points on every zoom above the current level up to
   * the end, creating missing levels. Afterwards the set counts as complete.
   */
  public void markAdventure(Adventure paramAdventure)
  {
    paramAdventure.setMarked(false);
    int l = this.currentLevel + 1;
    while (l <= this.endLevel)
    {
      TileLevel localTileLevel = null;
      Iterator<TileLevel> localIterator = iterator();
      while (localIterator.hasNext())
      {
        TileLevel localLevel = localIterator.next();
        if (localLevel.getLevel() == l)
        {
          localTileLevel = localLevel;
          break;
        }
      }
      boolean bool = localTileLevel == null;
      if (bool) {
        localTileLevel = new TileLevel(l);
      }
      int lastX = 0;
      int lastY = 0;
      for (AdventurePoint localAdventurePoint : paramAdventure.getPoints())
      {
        int k = (int)GeoMath.tileX(l, localAdventurePoint.getLongitude());
        int i = (int)GeoMath.tileY(l, localAdventurePoint.getLatitude());
        // a square of tiles is marked whenever the point moved to another tile
        if ((lastX != k) || (lastY != i))
        {
          for (int x = k - this.tileRadius; x <= k + this.tileRadius; x++) {
            for (int y = i - this.tileRadius; y <= i + this.tileRadius; y++) {
              localTileLevel.markTile(x, y);
            }
          }
          lastX = k;
          lastY = i;
        }
      }
      if (bool) {
        super.add(localTileLevel);
      }
      l += 1;
    }
    recalcTotalSize();
    this.complete = true;
  }
  
  /**
   * Same marking as markAdventure, using route points after prepare().
   */
  public void markRoute(Route paramRoute)
  {
    paramRoute.prepare();
    int l = this.currentLevel + 1;
    while (l <= this.endLevel)
    {
      TileLevel localTileLevel = null;
      Iterator<TileLevel> localIterator = iterator();
      while (localIterator.hasNext())
      {
        TileLevel localLevel = localIterator.next();
        if (localLevel.getLevel() == l)
        {
          localTileLevel = localLevel;
          break;
        }
      }
      boolean bool = localTileLevel == null;
      if (bool) {
        localTileLevel = new TileLevel(l);
      }
      int lastX = 0;
      int lastY = 0;
      for (TrackPoint localTrackPoint : paramRoute.getPoints())
      {
        int k = (int)GeoMath.tileX(l, localTrackPoint.getLongitude());
        int i = (int)GeoMath.tileY(l, localTrackPoint.getLatitude());
        // a square of tiles is marked whenever the point moved to another tile
        if ((lastX != k) || (lastY != i))
        {
          for (int x = k - this.tileRadius; x <= k + this.tileRadius; x++) {
            for (int y = i - this.tileRadius; y <= i + this.tileRadius; y++) {
              localTileLevel.markTile(x, y);
            }
          }
          lastX = k;
          lastY = i;
        }
      }
      if (bool) {
        super.add(localTileLevel);
      }
      l += 1;
    }
    recalcTotalSize();
    this.complete = true;
  }
  
  public boolean isComplete()
  {
    return this.complete;
  }
  
  // skips the tiles up to the saved download position
  public boolean findNextMissing()
  {
    this.cursor = 0;
    if (!DownloadStatus.isConfigured()) {
      return false;
    }
    int l = this.startLevel;
    int j = DownloadStatus.getMajor();
    if (l <= j)
    {
      while (true)
      {
        Tile localTile = nextTile();
        if (localTile == null)
        {
          if (l == this.currentLevel) {
            DownloadStatus.setEnabled(true);
          }
          return false;
        }
        else
        {
          l = localTile.getZoom();
          if ((localTile.getZoom() == j) && (localTile.getX() == DownloadStatus.getMinor()) && (localTile.getY() == DownloadStatus.getPatch())) {
            return true;
          }
        }
      }
    }
    return true;
  }
  
  /**
   * Moves to the next level when one is exhausted, and returns null after the last. A tile counts
   * as loaded when it is handed out, before it is fetched. The service's two workers share it.
   */
  public synchronized Tile nextTile()
  {
    if (this.cursor >= super.size()) {
      return null;
    }
    Tile localTile = ((TileLevel)super.get(this.cursor)).nextTile();
    if (localTile == null)
    {
      this.cursor += 1;
      return nextTile();
    }
    this.loadedCount += 1;
    return localTile;
  }
  
  public int getCurrentLevel()
  {
    return this.currentLevel;
  }
  
  public int getTotalSize()
  {
    return this.totalSize;
  }
  
  public int getLoadedCount()
  {
    return this.loadedCount;
  }
  
  /**
   * Integer division happens before the float conversion, so 7 of 30 tiles gives 23.
   */
  public int getPercent()
  {
    if (this.loadedCount == 0) {
      return 0;
    }
    float f = this.loadedCount * 100 / this.totalSize;
    int i = (int)f;
    if (i > f) {
      return i - 1;
    }
    return i;
  }
  
  public TileLevels.StartCommand getStartCommand()
  {
    return this.startCommand;
  }
  
  public static enum StartCommand
  {
    First(0),  Default(1),  Force(2),  Full(3);
    
    private int code;
    
    private StartCommand(int paramInt)
    {
      this.code = paramInt;
    }
    
    /**
     * Unknown codes fall back to First, which has the smallest tile cap.
     */
    public static StartCommand fromCode(int paramInt)
    {
      StartCommand[] arrayOfStartCommand = values();
      int j = arrayOfStartCommand.length;
      int i = 0;
      while (i < j)
      {
        StartCommand localStartCommand = arrayOfStartCommand[i];
        if (localStartCommand.code == paramInt) {
          return localStartCommand;
        }
        i += 1;
      }
      return First;
    }
  }
}
