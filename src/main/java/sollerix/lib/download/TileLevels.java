/*
 * Plans which map tiles a download takes, as a list of per-zoom TileLevel entries over a boundary,
 * and hands them out one at a time. load adds whole zoom levels from the start zoom upward until a
 * tile limit set by the start command would be reached, then findNextMissing skips to the position
 * saved in DownloadStatus. markAdventure and markRoute add squares of tiles along points for the
 * zooms above the loaded ones. nextTile is synchronized and shared by the download service's
 * worker threads, which also read the counts for progress.
 */
package sollerix.lib.download;

import sollerix.lib.gps.geo.GeoMath;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;
import java.util.Iterator;

public class TileLevels
  extends ArrayList<TileLevel>
{
  /**
   * Start zooms below this are raised to it.
   */
  private final int minZoom = 10;
  private final int maxZoom = 18;
  private final int defaultZoom = 17;
  /**
   * Half width of the marked square: 5 gives 11 by 11, so 121 tiles around each point.
   */
  private final int tileRadius = 5;
  /**
   * Index of the level now handing out tiles; nextTile advances it and findNextMissing resets it.
   */
  private int cursor = 0;
  private boolean complete;
  private int startLevel;
  private int endLevel;
  /**
   * Last zoom fully added by load; it stays at the start zoom when even that level is over the
   * limit.
   */
  private int currentLevel;
  private int totalSize;
  /**
   * Tiles handed out by nextTile, including those skipped by findNextMissing.
   */
  private int loadedCount;
  private TileLevels.StartCommand startCommand;
  
  public TileLevels(GeoBounds bounds, int fromZoom, TileLevels.StartCommand command)
  {
    load(bounds, fromZoom, this.maxZoom, command);
  }
  
  public TileLevels(GeoBounds bounds, int fromZoom, int toZoom, TileLevels.StartCommand command)
  {
    load(bounds, fromZoom, toZoom, command);
  }
  
  private void load(GeoBounds bounds, int fromZoom, int toZoom, TileLevels.StartCommand command)
  {
    super.clear();
    this.totalSize = 0;
    if (fromZoom < this.minZoom) {
      fromZoom = this.minZoom;
    }
    this.startLevel = fromZoom;
    this.startCommand = command;
    this.endLevel = toZoom;
    this.currentLevel = this.startLevel;
    // upper bound for the number of tiles taken in one run
    int maxTiles = 15000;
    // Full has no limit, First allows 1000 tiles and the other commands 15000.
    if (command == TileLevels.StartCommand.Full) {
      maxTiles = Integer.MAX_VALUE;
    } else if (command == TileLevels.StartCommand.First) {
      maxTiles = 1000;
    }
    int zoom = this.startLevel;
    while (zoom <= toZoom)
    {
      TileLevel level = new TileLevel(zoom, bounds.getMinLatitude(), bounds.getMinLongitude(), bounds.getMaxLatitude(), bounds.getMaxLongitude());
      int total = this.totalSize + level.getTileCount();
      // A level that would bring the total to the limit is left out, together with all higher
      // ones. Example with First: levels of 200 and 800 tiles sum to 1000, so only the first is
      // added and currentLevel stays at its zoom.
      if (total >= maxTiles) {
        break;
      }
      super.add(level);
      this.totalSize += level.getTileCount();
      this.currentLevel = zoom;
      zoom += 1;
    }
    // Complete when the end zoom itself was added, or when the start zoom already equals it.
    if (this.currentLevel == toZoom) {
      this.complete = true;
    }
    // Called last so the cursor is placed after the saved position in the finished list.
    findNextMissing();
  }
  
  private void recalcTotalSize()
  {
    this.totalSize = 0;
    Iterator<TileLevel> iterator = iterator();
    while (iterator.hasNext())
    {
      TileLevel level = iterator.next();
      this.totalSize += level.getTileCount();
    }
  }
  
  public void markAdventure(Adventure adventure)
  {
    adventure.setMarked(false);
    // Only zooms above the loaded ones are touched; an existing level for a zoom is reused, and
    // otherwise a new one is added after marking.
    int zoom = this.currentLevel + 1;
    while (zoom <= this.endLevel)
    {
      TileLevel level = null;
      Iterator<TileLevel> iterator = iterator();
      while (iterator.hasNext())
      {
        TileLevel candidate = iterator.next();
        if (candidate.getLevel() == zoom)
        {
          level = candidate;
          break;
        }
      }
      boolean created = level == null;
      if (created) {
        level = new TileLevel(zoom);
      }
      int lastX = 0;
      int lastY = 0;
      for (AdventurePoint point : adventure.getPoints())
      {
        int centerX = (int)GeoMath.tileX(zoom, point.getLongitude());
        int centerY = (int)GeoMath.tileY(zoom, point.getLatitude());
        // a square of tiles is marked whenever the point moved to another tile
        if ((lastX != centerX) || (lastY != centerY))
        {
          for (int x = centerX - this.tileRadius; x <= centerX + this.tileRadius; x++) {
            for (int y = centerY - this.tileRadius; y <= centerY + this.tileRadius; y++) {
              level.markTile(x, y);
            }
          }
          lastX = centerX;
          lastY = centerY;
        }
      }
      if (created) {
        super.add(level);
      }
      zoom += 1;
    }
    // Totals are recomputed over all levels, and the set counts as complete, so the service's
    // nextLevel ends the run instead of loading further zooms.
    recalcTotalSize();
    this.complete = true;
  }
  
  /**
   * Marks tiles the same way as markAdventure, using the route's track points; route.prepare()
   * runs before the points are read.
   */
  public void markRoute(Route route)
  {
    route.prepare();
    int zoom = this.currentLevel + 1;
    while (zoom <= this.endLevel)
    {
      TileLevel level = null;
      Iterator<TileLevel> iterator = iterator();
      while (iterator.hasNext())
      {
        TileLevel candidate = iterator.next();
        if (candidate.getLevel() == zoom)
        {
          level = candidate;
          break;
        }
      }
      boolean created = level == null;
      if (created) {
        level = new TileLevel(zoom);
      }
      int lastX = 0;
      int lastY = 0;
      for (TrackPoint point : route.getPoints())
      {
        int centerX = (int)GeoMath.tileX(zoom, point.getLongitude());
        int centerY = (int)GeoMath.tileY(zoom, point.getLatitude());
        // a square of tiles is marked whenever the point moved to another tile
        if ((lastX != centerX) || (lastY != centerY))
        {
          for (int x = centerX - this.tileRadius; x <= centerX + this.tileRadius; x++) {
            for (int y = centerY - this.tileRadius; y <= centerY + this.tileRadius; y++) {
              level.markTile(x, y);
            }
          }
          lastX = centerX;
          lastY = centerY;
        }
      }
      if (created) {
        super.add(level);
      }
      zoom += 1;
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
    // Without a saved position the cursor stays at the start and false is returned.
    if (!DownloadStatus.isConfigured()) {
      return false;
    }
    int zoom = this.startLevel;
    int savedZoom = DownloadStatus.getMajor();
    // A saved zoom below the start zoom lies outside this list, so nothing is skipped.
    if (zoom <= savedZoom)
    {
      while (true)
      {
        Tile tile = nextTile();
        if (tile == null)
        {
          // Running out means the saved tile was not found; if the last zoom seen is the last
          // loaded one, DownloadStatus is marked enabled.
          if (zoom == this.currentLevel) {
            DownloadStatus.setEnabled(true);
          }
          return false;
        }
        else
        {
          zoom = tile.getZoom();
          if ((tile.getZoom() == savedZoom) && (tile.getX() == DownloadStatus.getMinor()) && (tile.getY() == DownloadStatus.getPatch())) {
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
    Tile tile = super.get(this.cursor).nextTile();
    if (tile == null)
    {
      // The recursion skips one empty level per call until it finds a tile or reaches the end of
      // the list.
      this.cursor += 1;
      return nextTile();
    }
    this.loadedCount += 1;
    return tile;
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
  
  public int getPercent()
  {
    if (this.loadedCount == 0) {
      return 0;
    }
    // Integer division happens before the float conversion: 37 loaded of 120 give 3700 / 120 = 30.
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
    
    private StartCommand(int code)
    {
      this.code = code;
    }
    
    /**
     * Unknown codes fall back to First, which is also what the service's missing-extra default 0
     * yields.
     */
    public static StartCommand fromCode(int code)
    {
      StartCommand[] commands = values();
      int count = commands.length;
      int i = 0;
      while (i < count)
      {
        StartCommand command = commands[i];
        if (command.code == code) {
          return command;
        }
        i += 1;
      }
      return First;
    }
  }
}
