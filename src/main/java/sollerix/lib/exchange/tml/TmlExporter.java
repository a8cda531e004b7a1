/*
 * Serializes adventures, tracks, signs and work projects into a TML XML document through an
 * Android XmlSerializer, then for some formats turns that document into the requested target file.
 * exportSignpost and exportDatabook drive the work: openTml opens the stream (kept in output) and
 * writes the header, the write* methods append elements, and closeDocument closes the root
 * elements and the stream. For DBZ the XML goes to a .dbk sibling while photo paths collect in
 * savedPhotos, then addPhotoOnce passes them to DuplicateFilter.zip. For DBX the .dbk is
 * XOR-encoded into the target by encryptFile. Errors are collected in a text log instead of being
 * thrown, and progress goes to an optional ExportListener.
 */
package sollerix.lib.exchange.tml;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.init.AppInitializer;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.SignItem;
import sollerix.lib.signs.SignList;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.WorkList;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.utils.DuplicateFilter;

import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.Random;

import org.xmlpull.v1.XmlSerializer;

public class TmlExporter {

	/**
	 * Optional progress receiver; every report method checks it for null first.
	 */
	private ExportListener listener;
	/**
	 * Accumulated error text, one newline-terminated entry per appendLog call, read back through
	 * getLog.
	 */
	private String log = "";
	/**
	 * Created only for non-detailed exports; its presence switches formatPosition and
	 * formatTrackPoint from WGS84 degrees to grid easting and northing.
	 */
	private CoordinateConverter projector;
	private final int COORD_SCALE = 1000000;
	private Shared.ExchangeFile format;
	/**
	 * Non-null only during a DBZ export; holds distinct absolute paths of existing photo files
	 * plus the temporary .dbk, later handed to DuplicateFilter.zip.
	 */
	private ArrayList<String> savedPhotos;
	/**
	 * Always the opposite of detailed; selects the spatialref block written by openTml.
	 */
	private boolean projected;
	/**
	 * Shared by formatDate and formatTime, which each reset its time before reading fields.
	 */
	private Calendar calendar;
	/**
	 * Element name used for each sign, fixed at construction from the configured sign type.
	 */
	private String rootTag;
	/**
	 * When true, each track vertex gets a satellite, DOP, fix-type and provider suffix.
	 */
	private boolean detailed;
	/**
	 * Stream opened by openTml; closeOutput closes it and clears the field.
	 */
	private FileOutputStream output;
	
	/**
	 * Defaults to detailed output, which writes WGS84 degrees.
	 */
	public TmlExporter(Shared.ExchangeFile format) {
		this(format, true);
	}
	
	/**
	 * detailed=true writes EPSG:4326 degrees with per-point satellite data; false writes projected
	 * EPSG:2100 coordinates without that data.
	 */
	public TmlExporter(Shared.ExchangeFile format, boolean detailed) {
		this.format = format;
		this.projected = !detailed;
		if (projected) {
			projector = new CoordinateConverter();
		}
		this.detailed = detailed;
		calendar = Calendar.getInstance();
		rootTag = Shared.AppConfig.getSignType() == Sign.Type.Simple ? "WORK" : "SIGNPOST";
	}
	
	/**
	 * Multiplies by ten, truncates toward zero and left-pads to three digits: 4.56 gives 45 and
	 * then "045", while 123.4 gives "1234" unchanged.
	 */
	private String padTenths(double value) {
		String result = Integer.toString((int)(value * 10.0f));
		while (result.length() < 3) {
			result = "0" + result;
		}
		return result;
	}

	/**
	 * Returns day/month/year, or an empty string for 0; the year keeps all its digits because
	 * twoDigits only pads.
	 */
	private String formatDate(long time) {
		if (time == 0) return "";
		calendar.setTime(new Date(time));
		String day = twoDigits(calendar.get(Calendar.DAY_OF_MONTH));
		String month = twoDigits(calendar.get(Calendar.MONTH) + 1);
		String year = twoDigits(calendar.get(Calendar.YEAR));
		return day + "/" + month + "/" + year;
	}

	/**
	 * All vertices go into one text node, joined by a comma, CRLF and three tabs; the last one is
	 * followed by CRLF and two tabs so the closing tag stays aligned. With no points the text is
	 * just the leading break.
	 */
	private void writeAdventure(Adventure adventure, XmlSerializer serial)
	throws IOException {
		serial.startTag(null, "ADVENTURE");
		writeElement(serial, "NAME", adventure.getDisplayName(true));
		writeElement(serial, "ADVENTURE_ID", Long.toString(adventure.getId()));
		serial.startTag(null, "VERTICES");
		StringBuilder buffer = new StringBuilder();
		buffer.append("\r\n\t\t\t");
		int count = 0;
		int total = adventure.getPoints().size();
		for (AdventurePoint p : adventure.getPoints()) {
			String pointText = formatPosition(p);
			buffer.append(pointText);
			count++;
			if (count < total) {
				buffer.append(",\r\n\t\t\t");
			} else {
				buffer.append("\r\n\t\t");
			}
		}
		serial.text(buffer.toString());
		serial.endTag(null, "VERTICES");
		serial.endTag(null, "ADVENTURE");
	}

	/**
	 * A non-null work adds project id and name. Complex sign types write one SIDE_x element per
	 * sub-sign, and other types write one flat SIGNS list that has fixed placeholder fields.
	 */
	private void writeSign(Sign sign, XmlSerializer serial, Work work)
	throws IOException {
		serial.startTag(null,  rootTag);
		if (work != null) {
			writeElement(serial, "PROJECT_ID", Long.toString(work.getId()));
			writeElement(serial, "PROJECT_NAME", work.getName());
		}
		writeElement(serial, "TYPE", Integer.toString(sign.getSignType()));
		writeElement(serial, "POS2", formatPosition(new AdventurePoint(sign.getPoint())));
		writeElement(serial, "NAME", sign.getNameNat());
		writeElement(serial, "NAME_EN", sign.getNameEn());
		writeElement(serial, "COMMENT", sign.getComment());
		writeElement(serial, "HEIGHT", Integer.toString(sign.getHeight()));
		writeElement(serial, "WHERE", Integer.toString(sign.getWhereTo()));
		writeElement(serial, "PICON", "0");
		writeElement(serial, "ICON", "0");
		writeSpecs(serial);
		String photo = "";
		String photoPath = sign.getPhoto();
		// Only the file's base name goes into the XML; the full path is recorded so the photo can
		// be bundled with the document.
		if (photoPath != null && photoPath.length() > 0) {
			File photoFile = new File(photoPath);
			photo = photoFile.getName();
			recordPhoto(photoFile);
		}
		writeElement(serial, "PHOTO", photo);
		writeElement(serial, "PROJECTED", sign.isProjected() ? "1" : "0");
		writeElement(serial, "ADVENTURE_ID", Long.toString(sign.getAdvId()));
		writeElement(serial, "TRACK_ID", Long.toString(sign.getTrackId()));
		/// Sides and signs
		if (Shared.AppConfig.getSignType() == Sign.Type.Complex) {
			// A sub-sign's direction picks the side letter; any direction other than Dec_90,
			// Dec_180 or Dec_270 falls to A, so two sub-signs with the same direction produce two
			// elements with the same name.
			SignList subSigns = sign.getSubSigns();
			for (Sign subSign : subSigns) {
				String groupName = "A";
				if (subSign.getDirection() == Sign.Direction.Dec_90) {
					groupName = "B";
				} else if (subSign.getDirection() == Sign.Direction.Dec_180) {
					groupName = "C";
				} else if (subSign.getDirection() == Sign.Direction.Dec_270) {
					groupName = "D";
				}
				serial.startTag(null, "SIDE_" + groupName);
				serial.startTag(null, "SIGNS");
				for (SignItem item : subSign.getItems()) {
					serial.startTag(null, "SIGN");
					writeElement(serial, "ARROW", Integer.toString(item.getDirection().getDegrees()));
					writeElement(serial, "NAME", item.getNameNat());
					writeElement(serial, "NAME_EN", item.getNameEn());
					writeElement(serial, "COMMENT", item.getComment());
					writeElement(serial, "ICON", Integer.toString(item.getIconIndex()));
					writeElement(serial, "PATHS", item.getPaths());
					writeElement(serial, "SORT", Integer.toString(item.getSortPos()));
					serial.endTag(null, "SIGN");
				}
				serial.endTag(null, "SIGNS");
				serial.endTag(null, "SIDE_" + groupName);
			}
		} else {
			// Simple signs carry constant DIST, ELEV, PICON, TIME, DIFF and AEST values that are
			// not taken from the item.
			serial.startTag(null, "SIGNS");
			for (SignItem item : sign.getItems()) {
				serial.startTag(null, "SIGN");
				writeElement(serial, "ARROW", Integer.toString(item.getDirection().getDegrees()));
				writeElement(serial, "NAME", item.getNameNat());
				writeElement(serial, "NAME_EN", item.getNameEn());
				writeElement(serial, "COMMENT", item.getComment());
				writeElement(serial, "ICON", Integer.toString(item.getIconIndex()));
				writeElement(serial, "PATHS", item.getPaths());
				writeElement(serial, "SORT", Integer.toString(item.getSortPos()));
				writeElement(serial, "DIST", "");
				writeElement(serial, "ELEV", "");
				writeElement(serial, "PICON", "0");
				writeElement(serial, "TIME", "0");
				writeElement(serial, "DIFF", "1");
				writeElement(serial, "AEST", "3");
				serial.endTag(null, "SIGN");
			}
			serial.endTag(null, "SIGNS");
		}
		serial.endTag(null, rootTag);
	}

	/**
	 * Writes one level of children under WORKS, and omits WORKS when there are none; only the
	 * parent's photo is recorded.
	 */
	private void writeWork(WorkItem workItem, XmlSerializer serial, Work work)
			throws IOException {
		serial.startTag(null, "WORK");
		writeElement(serial, "TYPE", Integer.toString(workItem.getSignType()));
		writeElement(serial, "POS2", formatPosition(new AdventurePoint(workItem.getPoint())));
		writeElement(serial, "NAME", workItem.getName());
		writeElement(serial, "COMMENT", workItem.getComments());
		writeElement(serial, "SPECS", workItem.toCsv());
		String photo = "";
		String photoPath = workItem.getPhoto();
		if (photoPath != null && photoPath.length() > 0) {
			File photoFile = new File(photoPath);
			photo = photoFile.getName();
			recordPhoto(photoFile);
		}
		writeElement(serial, "PHOTO", photo);
		WorkItemList children = workItem.getChildren();
		if (children.size() > 0) {
			serial.startTag(null, "WORKS");
			for (WorkItem item : children) {
				serial.startTag(null, "ITEM");
				writeElement(serial, "TYPE", Integer.toString(item.getSignType()));
				writeElement(serial, "NAME", item.getName());
				writeElement(serial, "COMMENT", item.getComments());
				writeElement(serial, "SPECS", item.toCsv());
				serial.endTag(null, "ITEM");
			}
			serial.endTag(null, "WORKS");
		}
		serial.endTag(null, "WORK");
	}
	
	/**
	 * For each work type 1 to 7, scans every track and records the first and last point of each
	 * run of consecutive points having that type. Points at identical coordinates merge into one
	 * group. Example: with type 2 on P2 and P3 only, P2 is added when the run starts and P3
	 * (previousPoint) when P4 ends it. A one-point run adds the same point twice, and the group
	 * absorbs the duplicate.
	 */
	private void writeTrackWorkPoints(TrackList trackList, XmlSerializer serial, Work work) throws IOException {
		PointGroupList foundPoints = new PointGroupList();
		for (Track track : trackList) {
			TrackPoint previousPoint = null;
			for (int t = 1; t < 8; t++) {
				boolean capture = false;
				TrackPoint trackPoint = null;
				for (TrackPoint point : track.getPoints()) {
					if (point.hasWorkType(t)) {
						if (!capture) {
							foundPoints.addPoint(point, t);
							capture = true;
						}
					} else {
						if (capture) {
							foundPoints.addPoint(previousPoint, t);
							capture = false;
						}
					}
					trackPoint = point;
					previousPoint = trackPoint;
				}
				// A run that lasts to the track's final point is closed at that point.
				if (capture) foundPoints.addPoint(trackPoint, t);
			}
		}
		for (PointGroup pg : foundPoints) {
			writeWorkPoint(serial, pg, work);
		}
	}
	
	/**
	 * The symbol is constant, and the image value is written as stored without being added to
	 * savedPhotos.
	 */
	private void writeWaypoint(Waypoint waypoint, XmlSerializer serial, Work work) throws IOException {
		serial.startTag(null, "POINT");
		writeElement(serial, "NAME", waypoint.getName());
		writeElement(serial, "COMMENTS", waypoint.getComment());
		writeElement(serial, "POS2", formatPosition(new AdventurePoint(waypoint.toTrackPoint())));
		writeElement(serial, "SYMBOL", "255#15#125"); 
		writeElement(serial, "PHOTO", waypoint.getImage());
		writeElement(serial, "DATE", formatDate(waypoint.getTime()));
		serial.endTag(null, "POINT");
	}

	/**
	 * Acts only in DBZ mode and only for files that exist; a linear scan on the absolute path
	 * keeps each entry unique.
	 */
	private void recordPhoto(File photoFile) {
		if (savedPhotos != null && photoFile.exists()) {
			boolean present = false;
			String path = photoFile.getAbsolutePath();
			for (String photoPath : savedPhotos) {
				if (photoPath.equals(path)) {
					present = true;
					break;
				}
			}
			if (!present) savedPhotos.add(path);
		}
	}

	/**
	 * The name lists the group's work types, such as "2+5", and the position is the shared point.
	 */
	private void writeWorkPoint(XmlSerializer serial, PointGroup pg, Work work) throws IOException {
		serial.startTag(null, "WORKPOINT");
		if (pg != null) {
			writeElement(serial, "NAME", pg.toString());
			AdventurePoint p = new AdventurePoint(pg.point);
			String pointText = formatPosition(p);
			writeElement(serial, "POS2", pointText);
		}
		serial.endTag(null, "WORKPOINT");
	}

	/**
	 * Repacks the colour as blue*65536 + green*256 + red: pure red gives 255 and pure blue gives
	 * 16711680; alpha is dropped.
	 */
	private String encodeColor(int color) {
		int blue = Color.blue(color);
		int green = Color.green(color);
		int red = Color.red(color);
		return Integer.toString((blue * 65536) + (green * 256) + red);
	}

	/**
	 * Returns HHmmss in 24-hour form, or "000000" when time is 0.
	 */
	private String formatTime(long time) {
		if (time == 0) return "000000";
		calendar.setTimeInMillis(time);
		String hour = twoDigits(calendar.get(Calendar.HOUR_OF_DAY));
		String minute = twoDigits(calendar.get(Calendar.MINUTE));
		String second = twoDigits(calendar.get(Calendar.SECOND));
		return hour + minute + second;
	}

	/**
	 * Sends every collected path and the target path to DuplicateFilter.zip; a false result logs
	 * the filter's last error and becomes the export result.
	 */
	private boolean addPhotoOnce(String photoPath) {
		DuplicateFilter filter = new DuplicateFilter();
		boolean registered = filter.zip(savedPhotos.toArray(new String[0]), photoPath);
		if (!registered) appendLog(filter.getLastError());
		return registered;
	}

	/**
	 * Can be called repeatedly; close errors are ignored and the field is cleared so a later call
	 * does nothing.
	 */
	private void closeOutput() {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
			}
			output = null;
		}
	}

	/**
	 * Pads only single-digit numbers: 7 gives "07", while 2023 stays "2023".
	 */
	private String twoDigits(int number) {
		String result = Integer.toString(number);
		if (result.length() < 2) result = "0" + result;
		return result;
	}
	
	/**
	 * Any exception is ignored so the sign's remaining elements are still attempted.
	 */
	private void writeSpecs(XmlSerializer serial) {
		try {
			writeElement(serial, "SPECS", WorkItem.defaultCsv());
		} catch (Exception e) {
		}
	}

	public String getLog() {
		return log;
	}

	/// Converts to either projected or WGS84 (common) coordinates
	protected String formatPosition(AdventurePoint p) {
		// Builds five '#'-separated fields: easting and northing with two decimals, or longitude
		// and latitude with eight, then altitude with one decimal and two zeros. Locale.ENGLISH
		// keeps '.' as the decimal mark. Example: lon 23.7, lat 37.9, alt 100 gives
		// "23.70000000#37.90000000#100.0#0#0".
		Formatter formatter = new Formatter();
		double longitude = p.getLongitude();
		double latitude = p.getLatitude();
		if (projector != null) {
			CoordinateConverter.Cartesian grid = projector.wgs84ToGrid(latitude, longitude);
			double northing = grid.y;
			double easting = grid.x;
			formatter.format(Locale.ENGLISH,
					"%.2f#%.2f#%.1f#0#0", easting, northing, p.getAltitude());
		} else {
			formatter.format(Locale.ENGLISH,
					"%.8f#%.8f#%.1f#0#0", longitude, latitude, p.getAltitude());
		}
		String result = formatter.toString();
		formatter.close();
		return result;
	}

	/**
	 * Uses the same layout as formatPosition, but the fourth field is the precision from padTenths
	 * and the fifth is the HHmmss time.
	 */
	protected String formatTrackPoint(TrackPoint point, TrackPoint previousPoint) {
		Formatter formatter = new Formatter();
		double longitude = point.getLongitude();
		double latitude = point.getLatitude();
		double elevation = point.getAltitude();
		String position = padTenths(point.getPrecision());
		String time = formatTime(point.getTime());
		if (projector != null) {
			CoordinateConverter.Cartesian grid = projector.wgs84ToGrid(latitude, longitude);
			double northing = grid.y;
			double easting = grid.x;
			formatter.format(Locale.ENGLISH,
					"%.2f#%.2f#%.1f#%s#%s", easting, northing, elevation, position, time);
		} else {
			/// Exporting WGS84
			if (previousPoint == null) {
				formatter.format(Locale.ENGLISH,
						"%.8f#%.8f#%.1f#%s#%s", longitude, latitude, elevation, position, time);
			} else {
				formatter.format(Locale.ENGLISH,
						"%.8f#%.8f#%.1f#%s#%s", longitude, latitude, elevation, position, time);
			
			}
		}
		String result = formatter.toString();
		formatter.close();
		// The detailed suffix adds a sixth '#' field whose satellite counts, HDOP, VDOP, PDOP, fix
		// type and provider are joined by '$'.
		if (detailed) {
			result = result + 
					"#" + 
			point.getSatellites() + "$" + point.getSatellitesUsed() + "$" + point.getHdop() + "$" + point.getVdop() + "$" + point.getPdop() + "$" +
			point.getFixType() + "$" +			point.getProvider();
		}
		return result;
	}

	/**
	 * Stores the stream in output so closeDocument or closeOutput can close it. The tml and
	 * Document elements are left open for the caller's content. On failure it closes the stream,
	 * logs the error and returns null.
	 */
	protected XmlSerializer openTml(File file, String type, String description) {
		try {
			FileOutputStream dest = new FileOutputStream(file);
			output = dest;
			XmlSerializer serial = Xml.newSerializer();
			serial.setOutput(dest, "UTF-8");
			serial.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serial.startDocument("UTF-8", true);
			serial.startTag(null, "tml");
			serial.attribute(null, "xmlns", "http://toponavigator.com/tml/1.0");
			serial.startTag(null, "Document");
			writeElement(serial, "type", type);
			// Subclass hook; its elements land between type and deviceName.
			writeExtraHeader(serial);
			writeElement(serial, "deviceName", (Build.MANUFACTURER + " " + Build.MODEL).trim());
			writeElement(serial, "deviceSerial", AppInitializer.getDeviceSerial());
			writeElement(serial, "androidVersion", Build.VERSION.RELEASE);
			writeElement(serial, "name", file.getName());
			writeElement(serial, "description", description);
			// Projected output declares a multiplier of 10; WGS84 output has no multiplier
			// element.
			if (projected) {
				writeElement(serial, "spatialref", "EPSG:2100");
				writeElement(serial, "coordinates", "ABS");
				writeElement(serial, "multiplier", "10");
			} else {
				writeElement(serial, "spatialref", "EPSG:4326");
				writeElement(serial, "coordinates", "ABS");
			}
			writeElement(serial, "linearunits", "Meters");
			return serial;
		} catch (Exception e) {
			closeOutput();
			appendLog("Error while saving file\n" + e.getMessage());
		}
		return null;
	}

	protected void reportStatus(int resourceId) {
		if (listener != null) listener.onStatus(resourceId);
	}

	protected void reportProgress(int total, int count) {
		if (listener != null) listener.onProgress(total, count);
	}

	public void setListener(ExportListener listener) {
		this.listener = listener;
	}

	protected void writePolyline(Track track,
			XmlSerializer serial, Work work) throws IOException {
		// Plain polylines always simplify the track before writing.
		writePolylineWithFinish(track, serial, work, true);
	}
	
	protected void writePolylineWithFinish(Track track,
			XmlSerializer serial, Work work, boolean simplify) throws IOException {
		// Simplification runs before any track field is read, so length, bounds and vertices
		// reflect its result.
		if (simplify) track.simplifyPoints(true);
		serial.startTag(null, "POLYLINE");
		writeElement(serial, "NAME", track.getName());
		writeElement(serial, "TRACK_ID", Long.toString(track.getId()));
		writeElement(serial, "VISIBLE", "1");
		// The track colour in BGR form and the track width fill two slots of an otherwise constant
		// symbol string.
		String symbol = String.format(
				"0#0#0#255#%s#0#%s#255#0#0#0#255",
				encodeColor(track.getColor()),
				track.getWidth());
		writeElement(serial, "SYMBOL", symbol);
		writeElement(serial, "DATE", formatDate(track.getTime2()));
		// US locale and no grouping give exactly one decimal: 1234.56 becomes "1234.6".
		NumberFormat decimalFormatter = NumberFormat.getInstance(Locale.US);
		decimalFormatter.setGroupingUsed(false);
		decimalFormatter.setMaximumFractionDigits(1);
		decimalFormatter.setMinimumFractionDigits(1);
		writeElement(serial, "LENGTH", decimalFormatter.format(track.getDistance()));
		// Extents and centroid use six decimals and stay in degrees even for projected exports;
		// the centroid is the midpoint of the bounds.
		decimalFormatter.setMaximumFractionDigits(6);
		decimalFormatter.setMinimumFractionDigits(6);
		GeoBounds bounds = track.getBounds();
		
		writeElement(serial, "EXTLEFT", decimalFormatter.format(bounds.getMinLongitude()));
		writeElement(serial, "EXTRIGHT", decimalFormatter.format(bounds.getMaxLongitude()));
		writeElement(serial, "EXTTOP", decimalFormatter.format(bounds.getMaxLatitude()));
		writeElement(serial, "EXTBOTTOM", decimalFormatter.format(bounds.getMinLatitude()));
		writeElement(serial, "CENTROID", decimalFormatter.format((bounds.getMinLongitude() + bounds.getMaxLongitude()) / 2)
				+ "#" + decimalFormatter.format((bounds.getMinLatitude() + bounds.getMaxLatitude()) / 2));

		writeElement(serial, "PARAMS", "32$2$1$3$No_marks$1$0$1$1,,,16711680,0,5$0$");	
		
		serial.startTag(null, "VERTICES");
		StringBuilder buffer = new StringBuilder();
		// Vertices use the same separator scheme as writeAdventure, so the closing tag lines up
		// after the last point.
		buffer.append("\r\n\t\t\t");
		int count = 0;
		int total = track.getPoints().size();
		TrackPoint previousPoint = null;
		for (TrackPoint point : track.getPoints()) {
			String pointText = formatTrackPoint(point, previousPoint);
			if (pointText != null) {
				previousPoint = point;
				buffer.append(pointText);
				count++;
				if (count < total) {
					buffer.append(",\r\n\t\t\t");
				} else {
					buffer.append("\r\n\t\t");
				}
			}
		}
		serial.text(buffer.toString());
		serial.endTag(null, "VERTICES");
		serial.endTag(null, "POLYLINE");
	}

	/**
	 * Null or empty entries are ignored; others get a trailing newline.
	 */
	protected void appendLog(String logEntry) {
		if (!TextUtils.isEmpty(logEntry)) {
			if (logEntry.length() > 0) logEntry += "\n";
			log += logEntry;
		}
	}

	/**
	 * Closes Document and tml, flushes, ends the document and closes the stream. Errors are logged
	 * rather than rethrown, so the caller's result does not reflect them.
	 */
	protected void closeDocument(XmlSerializer serial) {
		try {
			serial.endTag(null, "Document");
			serial.endTag(null, "tml");
			serial.flush();
			serial.endDocument();
			closeOutput();
		} catch (Exception e) {
			closeOutput();
			appendLog("Error while saving file\n" + e.getMessage());
		}		
	}

	/**
	 * Null becomes empty and the value is trimmed, so absent values still produce an empty
	 * element.
	 */
	protected void writeElement(XmlSerializer serial, String element, String value)
			throws IOException {
		if (value == null) value = "";
		value = value.trim();
		serial.startTag(null, element);
		serial.text(value);
		serial.endTag(null, element);
	}

	/**
	 * Writes adventures, then tracks, then signs, resetting the progress counter for each section.
	 * For DBZ the XML is written to a .dbk sibling and passed on by addPhotoOnce, then the
	 * temporary file is deleted. Returns false only when addPhotoOnce fails or an exception is
	 * caught.
	 */
	public boolean exportSignpost(File file,
			AdventureList adventures, TrackList trackList, SignList signList) {
		boolean result = true;
		reportStatus(R.string.label_exporting);
		boolean temping = false;
		String targetPath = file.getAbsolutePath();
		if (format == Shared.ExchangeFile.DBZ) {
			/// Use .dbk as temp file
			file = new File(Shared.ExchangeFile.DBK.toFileName(targetPath));
			savedPhotos = new ArrayList<String>();
			temping = true;
		}
		// A stale file is removed; otherwise the parent directories are created.
		if (file.exists()) {
			file.delete();
		} else {
			file.getParentFile().mkdirs();
		}

		try {
			XmlSerializer serial = openTml(file, "SIGNPOST", "Toponavigator7 SIGNPOST file");
			/// Adventures
			reportStatus(R.string.label_exporting_adventures);
			int count = 0;
			int total = adventures.size();
			for (Adventure adventure : adventures) {
				writeAdventure(adventure, serial);
				count++;
				reportProgress(total, count);
			}
			/// Tracks
			reportStatus(R.string.label_exporting_tracks);
			count = 0;
			total = trackList.size();
			for (Track track : trackList) {
				writePolyline(track, serial, null);
				count++;
				reportProgress(total, count);
			}
			/// Signs
			reportStatus(R.string.label_exporting_signs);
			count = 0;
			total = signList.size();
			for (Sign sign : signList) {
				writeSign(sign, serial, null);
				count++;
				reportProgress(total, count);
			}
			closeDocument(serial);
			if (temping) {
				reportStatus(R.string.label_exporting_save);
				// The temporary document itself joins savedPhotos so it is passed along with the
				// photos.
				recordPhoto(file);
				result = addPhotoOnce(targetPath);
				if (file.exists()) {
					file.delete();
				}
			}
		} catch (Exception e) {
			result = false;
			closeOutput();
			appendLog("Error while saving file\n" + e.getMessage());
			notifyFailure();
		}
		return result;
	}

	/**
	 * Every export first writes a .dbk. DBZ passes it and its photos to addPhotoOnce, DBX
	 * XOR-encodes it into the target, and other formats keep the file as written and return true.
	 * Each work becomes a PROJECT holding extents, polylines, signs, work items, waypoints and
	 * work points, in that order.
	 */
	public boolean exportDatabook(File file, WorkList works) {
		reportStatus(R.string.label_exporting);
		boolean result = false;
		boolean temping = false;
		boolean encrypting = false;
		String targetName = file.getAbsolutePath();
		/// It all starts by exporting to DBK 
		if (format == Shared.ExchangeFile.DBZ) {
			/// Use .dbk as temp file
			file = new File(Shared.ExchangeFile.DBK.toFileName(targetName));
			temping = true;
			savedPhotos = new ArrayList<String>();
		}
		if (format == Shared.ExchangeFile.DBX) {
			file = new File(Shared.ExchangeFile.DBK.toFileName(targetName));
			encrypting = true;
		}
		if (file.exists()) {
			file.delete();
		} else {
			file.getParentFile().mkdirs();
		}

		try {
			XmlSerializer serial = openTml(file, "DATABOOK", "Toponavigator7 SIGNPOST file");
			reportStatus(R.string.label_exporting_works);
			int count = 0;
			int totalWorks = works.size();
			for (Work work : works) {
				// When no bounds come back, the total length and the four extent elements are
				// omitted.
				GeoBounds bounds = GeoBounds.unionWithMapContent(null, work);

				serial.startTag(null, "PROJECT");
				writeElement(serial, "ID", Long.toString(work.getId()));
				writeElement(serial, "NAME", work.getName());
				writeElement(serial, "COMMENTS", work.getComments());
				if (bounds != null) {
					NumberFormat decimalFormatter = NumberFormat.getInstance(Locale.US);
					decimalFormatter.setGroupingUsed(false);
					decimalFormatter.setMaximumFractionDigits(1);
					decimalFormatter.setMinimumFractionDigits(1);
					writeElement(serial, "totallength", decimalFormatter.format(work.getTracks().totalDistance()));
					decimalFormatter.setMaximumFractionDigits(6);
					decimalFormatter.setMinimumFractionDigits(6);					
					writeElement(serial, "extentleft", decimalFormatter.format(bounds.getMinLongitude()));
					writeElement(serial, "extentright", decimalFormatter.format(bounds.getMaxLongitude()));
					writeElement(serial, "extenttop", decimalFormatter.format(bounds.getMaxLatitude()));
					writeElement(serial, "extentbottom", decimalFormatter.format(bounds.getMinLatitude()));
				}
				TrackList tracks = work.getTracks();
				for (Track track : tracks) {
					writePolyline(track, serial, work);
				}
				SignList signs = work.getSigns();
				for (Sign sign : signs) {
					writeSign(sign, serial, work);
				}
				WorkItemList workItems = work.getWorkItems();
				for (WorkItem workItem : workItems) {
					writeWork(workItem, serial, work);
					// Reports inside the item and waypoint loops repeat the same count; count
					// advances once per finished project.
					reportProgress(totalWorks, count);
				}
				for (Waypoint waypoint : work.getWayPoints()) {
					writeWaypoint(waypoint, serial, work);
					reportProgress(totalWorks, count);
				}
				writeTrackWorkPoints(work.getTracks(), serial, work);
				serial.endTag(null, "PROJECT");
					count++;
				reportProgress(totalWorks, count);
			}
			closeDocument(serial);
			if (temping) {
				reportStatus(R.string.label_exporting_save);
				recordPhoto(file);
				result = addPhotoOnce(targetName);
				if (file.exists()) {
					file.delete();
				}
			}
			if (encrypting) {
				reportStatus(R.string.label_exporting_save);
				File source = file;
				File target = new File(targetName);
				boolean encrypted = encryptFile(target, source);
				result = encrypted;
				if (source.exists()) {
					source.delete();
				}
			}
			// Formats without a post-processing step succeed once the document has been written.
			if (!temping && !encrypting) result = true;
		} catch (Exception e) {
			closeOutput();
			appendLog("Error while saving file\n" + e.getMessage());
			notifyFailure();
		}
		return result;
	}

	/**
	 * Writes the target's uppercased extension as a header, a version byte of 1 and four random
	 * key bytes, then every source byte XORed with the key in rotation. Returns false if the
	 * source is missing or an IOException occurs.
	 */
	protected boolean encryptFile(File dest, File src) {
		File target = dest;
		File source = src;

		if (!source.exists()) {
			return false;
		}

		if (target.exists()) {
			target.delete();
		} else {
			target.getParentFile().mkdirs();
		}

		String fileName = target.getName();
		int dotPosition = fileName.lastIndexOf(".");
		String format = "---";
		// Requiring dotPosition > 0 means a name such as ".dbx" gets "---" as its header.
		if (dotPosition > 0) {
			format = fileName.substring(dotPosition + 1).toUpperCase(Locale.getDefault());
		}

		FileInputStream in = null;
		FileOutputStream out = null;

		try {

			in = new FileInputStream(source);
			out = new FileOutputStream(target);

 // Header
			byte b[] = format.getBytes();
			out.write(b, 0, b.length);
 // Algorithm version
			b = new byte[] { 0x01 };
			out.write(b, 0, b.length);
 // Encryption key
			byte[] key = new byte[0x04];
			(new Random()).nextBytes(key);
			out.write(key, 0, key.length);

			byte[] buffer = new byte[0x1000];
			int read;
			int position = 0;
			int bufferPosition = 0;
			// Reads until the source's length is consumed; end of stream before that point raises
			// an IOException, which returns false.
			while (position < source.length()) {
				read = in.read(buffer);
				if (read == -1) {
					throw new IOException("Something went horribly wrong");
				}
				b = new byte[read];
				for (int i = 0; i < b.length; i++) {
					b[i] = (byte)(buffer[i] ^ key[bufferPosition]);
					// bufferPosition persists across chunks, so key alignment continues: after a
					// 6-byte chunk the next one starts at key[2].
					if (++bufferPosition > (0x04 - 1)) {
						bufferPosition = 0;
					}
				}
				out.write(b, 0, b.length);
				position += read;
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	protected void notifyFailure() {
		if (listener != null) {
			listener.onFailure();
		}
	}

	/**
	 * Intentionally empty hook for subclasses to add header elements.
	 */
	protected void writeExtraHeader(XmlSerializer serial) {
	}

	/**
	 * Receives status string resources, per-section progress and a failure signal from the export
	 * methods.
	 */
	static public interface ExportListener {
		public void onStatus(int resourceId);
		public void onProgress(int total, int count);
		public void onFailure();
	}

	/**
	 * Merges points only on exact latitude and longitude equality and adds the work type to the
	 * existing group; null points are skipped.
	 */
	private class PointGroupList extends ArrayList<PointGroup> {
		synchronized void addPoint(TrackPoint point, int index) {
			if (point == null)
				return;
			boolean found = false;
			for (PointGroup pg : this) {
				if (pg.point.getLatitude() == point.getLatitude()
						&& pg.point.getLongitude() == point.getLongitude()) {
					found = true;
					pg.addIndex(index);
					break;
				}
			}
			if (found == false) {
				PointGroup pg = new PointGroup(point, index);
				super.add(pg);
			}
		}
	}

	/**
	 * One shared point with its distinct work types, kept in first-seen order.
	 */
	private class PointGroup {
		TrackPoint point;
		ArrayList<Integer> indices = new ArrayList<>();

		PointGroup(TrackPoint tp, int index) {
			point = tp;
			indices.add(index);
		}

		void addIndex(int index) {
			boolean found = false;
			for (int i : indices) {
				if (i == index) {
					found = true;
					break;
				}
			}
			if (!found) { /// Index is not a duplicate, add it
				indices.add(index);
			}
		}

		@Override
		public String toString() {
			String result = "";
			for (int i : indices) {
				if (result.length() > 0) result += "+";
				result += i;
			}
			return result;
		}
	}
}
