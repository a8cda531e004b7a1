/*
 * Builds an in-memory GPX model from an already parsed W3C DOM tree. parse looks at the root
 * element's tag and hands it to the matching handler. parseGpx creates a fresh GpxDocument in the
 * data field and walks metadata, waypoints, routes and tracks. Container handlers for waypoints,
 * routes, route points, tracks, segments and track points append a new model object first and then
 * visit their child elements. Most field handlers pick the owner from the parent element's tag
 * name and write to the most recently appended object of that kind. Callers construct the parser
 * with a Document, call parse, then read the result with getData.
 */
package sollerix.lib.exchange.gpx;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sollerix.lib.exchange.ExchangeDocument;

/**
 * One instance wraps one DOM Document, and all handlers share the data field as their write
 * target. parseGpx replaces data with a new GpxDocument, so calling parse again on a gpx root
 * rebuilds the model from scratch instead of adding to it.
 */
class GpxParser {
    /**
     * DOM tree given at construction; parse reads only its document element and reaches the rest
     * through child lists.
     */
    private Document document;
    /**
     * Model being filled in; it stays null until parseGpx assigns it. Every handler that stores a
     * value writes through it, so data must be non-null before any of them runs.
     */
    private GpxDocument data;

    /**
     * Only stores the reference; nothing is read or parsed until parse is called.
     */
    GpxParser(Document document) {
        this.document = document;
    }

    /**
     * Reads the element's text and stores it as a BigDecimal on the point that owns it: the last
     * waypoint for wpt, the last point of the last route for rtept, or the last point of the last
     * segment of the last track for trkpt. Any other parent is ignored. Text "1.4" becomes
     * BigDecimal 1.4, while empty text makes the BigDecimal constructor throw
     * NumberFormatException, which is not caught here and leaves parse.
     */
    private void parseHdop(Element element) {
        // getNodeName returns the parent's qualified tag, prefix included, so a parent written as
        // "gpx:wpt" matches none of the branches below and the value is dropped.
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        // This works only because parseWaypoint appended the waypoint before visiting its
        // children, so lastWaypoint is the wpt that encloses this element.
        if ("wpt".equals(parentNodeName)) {
            data.lastWaypoint().setHdop(new BigDecimal(value));
        } else if ("rtept".equals(parentNodeName)) {
            data.lastRoute().lastPoint().setHdop(new BigDecimal(value));
        } else if ("trkpt".equals(parentNodeName)) {
            // Three chained lookups, each returning the newest item, which parseTrack,
            // parseTrackSegment and parseTrackPoint appended in that order before reaching this
            // element.
            data.lastTrack().lastSegment().lastPoint().setHdop(new BigDecimal(value));
        }
    }

    /**
     * Same parent-based owner choice and BigDecimal conversion as parseHdop, applied to the
     * vertical dilution field.
     */
    private void parseVdop(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        if ("wpt".equals(parentNodeName)) {
            data.lastWaypoint().setVdop(new BigDecimal(value));
        } else if ("rtept".equals(parentNodeName)) {
            data.lastRoute().lastPoint().setVdop(new BigDecimal(value));
        } else if ("trkpt".equals(parentNodeName)) {
            data.lastTrack().lastSegment().lastPoint().setVdop(new BigDecimal(value));
        }
    }

    /**
     * Same parent-based owner choice and BigDecimal conversion as parseHdop, applied to the
     * position dilution field.
     */
    private void parsePdop(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        if ("wpt".equals(parentNodeName)) {
            data.lastWaypoint().setPdop(new BigDecimal(value));
        } else if ("rtept".equals(parentNodeName)) {
            data.lastRoute().lastPoint().setPdop(new BigDecimal(value));
        } else if ("trkpt".equals(parentNodeName)) {
            data.lastTrack().lastSegment().lastPoint().setPdop(new BigDecimal(value));
        }
    }

    /**
     * Same owner choice as parseHdop. The age is converted with BigDecimal, so fractional text
     * such as "2.5" is accepted and kept exactly.
     */
    private void parseAgeOfDgpsData(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        if ("wpt".equals(parentNodeName)) {
            data.lastWaypoint().setAgeOfDgpsData(new BigDecimal(value));
        } else if ("rtept".equals(parentNodeName)) {
            data.lastRoute().lastPoint().setAgeOfDgpsData(new BigDecimal(value));
        } else if ("trkpt".equals(parentNodeName)) {
            data.lastTrack().lastSegment().lastPoint().setAgeOfDgpsData(new BigDecimal(value));
        }
    }

    /**
     * Same owner choice as parseHdop, but the id is stored as the raw text without numeric
     * conversion, so empty or non-numeric text never throws here.
     */
    private void parseDgpsId(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        if ("wpt".equals(parentNodeName)) {
            data.lastWaypoint().setDgpsId(value);
        } else if ("rtept".equals(parentNodeName)) {
            data.lastRoute().lastPoint().setDgpsId(value);
        } else if ("trkpt".equals(parentNodeName)) {
            data.lastTrack().lastSegment().lastPoint().setDgpsId(value);
        }
    }

    /**
     * Appends an empty GpxRoute before walking its children, so the name, desc, number and rtept
     * handlers, which all write through data.lastRoute(), reach this route and not the one before
     * it. Children are handled in document order, and tags not listed below are skipped.
     */
    private void parseRoute(Element element) {
        // Must happen before the loop: without it the child handlers would write into the previous
        // route.
        data.getRoutes().add(new GpxRoute());
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Only element children are handled. Whitespace text, comments and other node types
            // fall through the switch and are skipped.
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    Element e = (Element) node;
                    if (e.getTagName().equals("name")) {
                        parseName(e);
                    } else if (e.getTagName().equals("desc")) {
                        parseDesc(e);
                    } else if (e.getTagName().equals("link")) {
                        parseLink(e);
                    } else if (e.getTagName().equals("type")) {
                        parseType(e);
                    } else if (e.getTagName().equals("extensions")) {
                        parseExtensions(e);
                    } else if (e.getTagName().equals("cmt")) {
                        parseComment(e);
                    } else if (e.getTagName().equals("src")) {
                        parseSource(e);
                    } else if (e.getTagName().equals("number")) {
                        parseNumber(e);
                    } else if (e.getTagName().equals("rtept")) {
                        parseRoutePoint(e);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Parses the text as a BigInteger for the last route or the last track, chosen by the parent
     * tag. "3" gives 3; "3.0", a sign-free blank or empty text makes the constructor throw
     * NumberFormatException.
     */
    private void parseNumber(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        if ("rte".equals(parentNodeName)) {
            data.lastRoute().setNumber(new BigInteger(value));
        } else if ("trk".equals(parentNodeName)) {
            data.lastTrack().setNumber(new BigInteger(value));
        }
    }

    /**
     * Appends a new GpxWaypoint to the last route, fills lat and lon from the attributes, then
     * fills the other fields from child elements. Their handlers see parent name rtept and find
     * this point through lastRoute().lastPoint().
     */
    private void parseRoutePoint(Element element) {
        // Appending first is what makes lastPoint() return this point for the attribute loop and
        // for every child handler below.
        data.lastRoute().getPoints().add(new GpxWaypoint());
        // Attributes other than lat and lon are ignored. A missing attribute leaves that
        // coordinate as the GpxWaypoint constructor left it. lat="47.5" becomes BigDecimal 47.5,
        // while a non-numeric value throws NumberFormatException.
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            if (attr.getName().equals("lon")) {
                data.lastRoute().lastPoint().setLon(new BigDecimal(attr.getValue()));
            } else if (attr.getName().equals("lat")) {
                data.lastRoute().lastPoint().setLat(new BigDecimal(attr.getValue()));
            }
        }
        // Same child dispatch as parseWaypoint and parseTrackPoint; only the owner lookup inside
        // each field handler differs, driven by the rtept parent name.
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    Element e = (Element) node;
                    if (e.getTagName().equals("name")) {
                        parseName(e);
                    } else if (e.getTagName().equals("desc")) {
                        parseDesc(e);
                    } else if (e.getTagName().equals("link")) {
                        parseLink(e);
                    } else if (e.getTagName().equals("type")) {
                        parseType(e);
                    } else if (e.getTagName().equals("time")) {
                        parseTime(e);
                    } else if (e.getTagName().equals("extensions")) {
                        parseExtensions(e);
                    } else if (e.getTagName().equals("ele")) {
                        parseEle(e);
                    } else if (e.getTagName().equals("magvar")) {
                        parseMagvar(e);
                    } else if (e.getTagName().equals("geoidheight")) {
                        parseGeoidHeight(e);
                    } else if (e.getTagName().equals("cmt")) {
                        parseComment(e);
                    } else if (e.getTagName().equals("src")) {
                        parseSource(e);
                    } else if (e.getTagName().equals("sym")) {
                        parseSym(e);
                    } else if (e.getTagName().equals("fix")) {
                        parseFix(e);
                    } else if (e.getTagName().equals("sat")) {
                        parseSat(e);
                    } else if (e.getTagName().equals("hdop")) {
                        parseHdop(e);
                    } else if (e.getTagName().equals("vdop")) {
                        parseVdop(e);
                    } else if (e.getTagName().equals("pdop")) {
                        parsePdop(e);
                    } else if (e.getTagName().equals("ageofdgpsdata")) {
                        parseAgeOfDgpsData(e);
                    } else if (e.getTagName().equals("dgpsid")) {
                        parseDgpsId(e);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Appends an empty GpxTrack, then routes its children. trkseg children go to
     * parseTrackSegment, which appends segments to this track. The other fields see parent name
     * trk and write through data.lastTrack().
     */
    private void parseTrack(Element element) {
        // Appended before the loop so that lastTrack() refers to this track for every child
        // handler, including the nested segment and point handlers.
        data.getTracks().add(new GpxTrack());
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    Element e = (Element) node;
                    if (e.getTagName().equals("name")) {
                        parseName(e);
                    } else if (e.getTagName().equals("desc")) {
                        parseDesc(e);
                    } else if (e.getTagName().equals("link")) {
                        parseLink(e);
                    } else if (e.getTagName().equals("type")) {
                        parseType(e);
                    } else if (e.getTagName().equals("extensions")) {
                        parseExtensions(e);
                    } else if (e.getTagName().equals("cmt")) {
                        parseComment(e);
                    } else if (e.getTagName().equals("src")) {
                        parseSource(e);
                    } else if (e.getTagName().equals("number")) {
                        parseNumber(e);
                    } else if (e.getTagName().equals("trkseg")) {
                        parseTrackSegment(e);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Appends a segment to the most recently appended track, then visits trkpt and extensions
     * children. Track points land in this segment because parseTrackPoint appends through
     * lastTrack().lastSegment().
     */
    private void parseTrackSegment(Element element) {
        // Needs lastTrack() to return a track; under a trk, parseTrack has already appended it.
        data.lastTrack().getSegments().add(new GpxTrackSegment());
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    Element e = (Element) node;
                    if (e.getTagName().equals("extensions")) {
                        parseExtensions(e);
                    } else if (e.getTagName().equals("trkpt")) {
                        parseTrackPoint(e);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Appends a new GpxWaypoint to the last segment of the last track, reads lat and lon, then
     * dispatches children. The field handlers see parent name trkpt and resolve this point through
     * lastTrack().lastSegment().lastPoint().
     */
    private void parseTrackPoint(Element element) {
        data.lastTrack().lastSegment().getPoints().add(new GpxWaypoint());
        // Only lat and lon are read. For <trkpt lat="1.5" lon="2.25"> the point gets BigDecimal
        // 1.5 and 2.25. Attribute order does not matter because each name is checked on its own.
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            if (attr.getName().equals("lon")) {
                data.lastTrack().lastSegment().lastPoint().setLon(new BigDecimal(attr.getValue()));
            } else if (attr.getName().equals("lat")) {
                data.lastTrack().lastSegment().lastPoint().setLat(new BigDecimal(attr.getValue()));
            }
        }
        // Same child list as parseWaypoint and parseRoutePoint, so a field supported on one point
        // kind is supported on all three.
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    Element e = (Element) node;
                    if (e.getTagName().equals("name")) {
                        parseName(e);
                    } else if (e.getTagName().equals("desc")) {
                        parseDesc(e);
                    } else if (e.getTagName().equals("link")) {
                        parseLink(e);
                    } else if (e.getTagName().equals("type")) {
                        parseType(e);
                    } else if (e.getTagName().equals("time")) {
                        parseTime(e);
                    } else if (e.getTagName().equals("extensions")) {
                        parseExtensions(e);
                    } else if (e.getTagName().equals("ele")) {
                        parseEle(e);
                    } else if (e.getTagName().equals("magvar")) {
                        parseMagvar(e);
                    } else if (e.getTagName().equals("geoidheight")) {
                        parseGeoidHeight(e);
                    } else if (e.getTagName().equals("cmt")) {
                        parseComment(e);
                    } else if (e.getTagName().equals("src")) {
                        parseSource(e);
                    } else if (e.getTagName().equals("sym")) {
                        parseSym(e);
                    } else if (e.getTagName().equals("fix")) {
                        parseFix(e);
                    } else if (e.getTagName().equals("sat")) {
                        parseSat(e);
                    } else if (e.getTagName().equals("hdop")) {
                        parseHdop(e);
                    } else if (e.getTagName().equals("vdop")) {
                        parseVdop(e);
                    } else if (e.getTagName().equals("pdop")) {
                        parsePdop(e);
                    } else if (e.getTagName().equals("ageofdgpsdata")) {
                        parseAgeOfDgpsData(e);
                    } else if (e.getTagName().equals("dgpsid")) {
                        parseDgpsId(e);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Walks an extensions element under trk looking for a display colour. Recursing on
     * gpxx:TrackExtension lets the same loop find gpxx:DisplayColor one level deeper. For example,
     * <extensions><gpxx:TrackExtension><gpxx:DisplayColor>Blue</gpxx:DisplayColor></gpxx:TrackExtension></extensions>
     * sets the last track's colour to "Blue".
     */
    private void parseTrackExtension(Element element) {
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    Element e = (Element) node;
                    // Tags are compared as qualified names with the literal gpxx prefix, so the
                    // same elements under another prefix are not recognised.
                    if (e.getTagName().equals("gpxx:TrackExtension")) {
                        parseTrackExtension(e);
                    } else if (e.getTagName().equals("gpxx:DisplayColor")) {
                        // readText returns the first child node's value unchanged, so any
                        // whitespace around the colour name stays part of the stored value.
                        data.lastTrack().setDisplayColor(readText(e));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Starts a fresh model, copies the creator and version attributes, then dispatches each
     * top-level child. Waypoints, routes and tracks are appended as they appear, so their list
     * positions follow document order.
     */
    private void parseGpx(Element element) {
        // Assigned before any child is visited: every handler called from the loop below writes
        // into this object.
        data = new GpxDocument();
        // Creator and version are stored as raw strings; other root attributes, such as namespace
        // declarations, are ignored.
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            if (attr.getName().equals("creator")) {
                data.setCreator(attr.getValue());
            } else if (attr.getName().equals("version")) {
                data.setVersion(attr.getValue());
            }
        }
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Text and other non-element nodes between top-level elements are skipped because only
            // ELEMENT_NODE has a case.
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    Element e = (Element) node;
                    if (e.getTagName().equals("metadata")) {
                        parseMetadata(e);
                    } else if (e.getTagName().equals("extensions")) {
                        parseExtensions(e);
                    } else if (e.getTagName().equals("wpt")) {
                        parseWaypoint(e);
                    } else if (e.getTagName().equals("rte")) {
                        parseRoute(e);
                    } else if (e.getTagName().equals("trk")) {
                        parseTrack(e);
                    }
                    break;
                }
            }
        }
    }

    private void parseMetadata(Element element) {
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    Element e = (Element) node;
                    if (e.getTagName().equals("name")) {
                        parseName(e);
                    } else if (e.getTagName().equals("desc")) {
                        parseDesc(e);
                    } else if (e.getTagName().equals("author")) {
                        parseAuthor(e);
                    } else if (e.getTagName().equals("link")) {
                        parseLink(e);
                    } else if (e.getTagName().equals("copyright")) {
                        parseCopyright(e);
                    } else if (e.getTagName().equals("time")) {
                        parseTime(e);
                    } else if (e.getTagName().equals("keywords")) {
                        parseKeywords(e);
                    } else if (e.getTagName().equals("bounds")) {
                        parseBounds(e);
                    } else if (e.getTagName().equals("extensions")) {
                        parseExtensions(e);
                    }
                    break;
                }
            }
        }
    }

    // Value of the element's first child node, or "" when there is none.
    private String readText(Element element) {
        // Returned when the element has no children: item(0) then yields null, and the
        // NullPointerException from calling getNodeValue on it is swallowed below.
        String result = "";
        try {
            // Only the first child is read, so text split across several child nodes keeps only
            // its first piece. If the first child is an element, DOM reports a null node value,
            // and that null is returned rather than "".
            result = element.getChildNodes().item(0).getNodeValue();
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    /**
     * Chooses the owner from the parent tag. An author name goes to the metadata's author, the
     * only author the model has. A name inside link or any other parent is ignored.
     */
    private void parseName(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        if ("metadata".equals(parentNodeName)) {
            data.getMetadata().setName(value);
        } else if ("author".equals(parentNodeName)) {
            // parseAuthor is the only caller that gives parseName an author parent, and
            // parseAuthor writes only into data.getMetadata().
            data.getMetadata().getAuthor().setName(value);
        } else if ("wpt".equals(parentNodeName)) {
            data.lastWaypoint().setName(value);
        } else if ("rte".equals(parentNodeName)) {
            data.lastRoute().setName(value);
        } else if ("rtept".equals(parentNodeName)) {
            data.lastRoute().lastPoint().setName(value);
        } else if ("trk".equals(parentNodeName)) {
            data.lastTrack().setName(value);
        } else if ("trkpt".equals(parentNodeName)) {
            data.lastTrack().lastSegment().lastPoint().setName(value);
        }
    }

    /**
     * Same owner choice as parseName, except that no author branch exists and the write is skipped
     * when the text is null or empty.
     */
    private void parseDesc(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        // TextUtils.isEmpty covers both null and "", so an empty <desc/> leaves any earlier
        // description in place instead of overwriting it.
        if (!TextUtils.isEmpty(value)) {
            if ("metadata".equals(parentNodeName)) {
                data.getMetadata().setDesc(value);
            } else if ("wpt".equals(parentNodeName)) {
                data.lastWaypoint().setDesc(value);
            } else if ("rte".equals(parentNodeName)) {
                data.lastRoute().setDesc(value);
            } else if ("rtept".equals(parentNodeName)) {
                data.lastRoute().lastPoint().setDesc(value);
            } else if ("trk".equals(parentNodeName)) {
                data.lastTrack().setDesc(value);
            } else if ("trkpt".equals(parentNodeName)) {
                data.lastTrack().lastSegment().lastPoint().setDesc(value);
            }
        }
    }

    /**
     * Visits name, email and link children. Each sees parent name author, which parseName and
     * parseLink map to data.getMetadata().getAuthor().
     */
    private void parseAuthor(Element element) {
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    Element e = (Element) node;
                    if (e.getTagName().equals("name")) {
                        parseName(e);
                    } else if (e.getTagName().equals("email")) {
                        parseEmail(e);
                    } else if (e.getTagName().equals("link")) {
                        parseLink(e);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reads the id and domain attributes into the metadata author's email; the element's text
     * content is not read. The element's parent is not checked, so an email anywhere is taken as
     * the author's.
     */
    private void parseEmail(Element element) {
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            if (attr.getName().equals("domain")) {
                data.getMetadata().getAuthor().getEmail().setDomain(attr.getValue());
            } else if (attr.getName().equals("id")) {
                data.getMetadata().getAuthor().getEmail().setId(attr.getValue());
            }
        }
    }

    /**
     * Stores href on the link of the owner named by the parent tag, then handles text and type
     * children. Those children resolve the same owner by looking one level higher, past the link
     * element.
     */
    private void parseLink(Element element) {
        // The parent tag is read once and reused for every href attribute in the loop.
        String parentNodeName = element.getParentNode().getNodeName();
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            if (attr.getName().equals("href")) {
                if ("metadata".equals(parentNodeName)) {
                    data.getMetadata().getLink().setHref(attr.getValue());
                } else if ("author".equals(parentNodeName)) {
                    data.getMetadata().getAuthor().getLink().setHref(attr.getValue());
                } else if ("wpt".equals(parentNodeName)) {
                    data.lastWaypoint().getLink().setHref(attr.getValue());
                } else if ("rte".equals(parentNodeName)) {
                    data.lastRoute().getLink().setHref(attr.getValue());
                } else if ("rtept".equals(parentNodeName)) {
                    data.lastRoute().lastPoint().getLink().setHref(attr.getValue());
                } else if ("trk".equals(parentNodeName)) {
                    data.lastTrack().getLink().setHref(attr.getValue());
                } else if ("trkpt".equals(parentNodeName)) {
                    data.lastTrack().lastSegment().lastPoint().getLink().setHref(attr.getValue());
                }
            }
        }
        // Child elements are handled after the attributes, but they write other link fields, so
        // the order between href and text or type does not affect the result.
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    Element e = (Element) node;
                    if (e.getTagName().equals("text")) {
                        parseLinkText(e);
                    } else if (e.getTagName().equals("type")) {
                        parseType(e);
                    }
                    break;
                }
            }
        }
    }

    // The owner of a link's text is the link's parent, two levels up.
    private void parseLinkText(Element element) {
        String parentNodeName = element.getParentNode().getParentNode().getNodeName();
        String value = readText(element);
        // For <wpt><link><text>Map</text></link></wpt> the grandparent is wpt, so "Map" becomes
        // the last waypoint's link text.
        if ("metadata".equals(parentNodeName)) {
            data.getMetadata().getLink().setText(value);
        } else if ("author".equals(parentNodeName)) {
            data.getMetadata().getAuthor().getLink().setText(value);
        } else if ("wpt".equals(parentNodeName)) {
            data.lastWaypoint().getLink().setText(value);
        } else if ("rte".equals(parentNodeName)) {
            data.lastRoute().getLink().setText(value);
        } else if ("rtept".equals(parentNodeName)) {
            data.lastRoute().lastPoint().getLink().setText(value);
        } else if ("trk".equals(parentNodeName)) {
            data.lastTrack().getLink().setText(value);
        } else if ("trkpt".equals(parentNodeName)) {
            data.lastTrack().lastSegment().lastPoint().getLink().setText(value);
        }
    }

    /**
     * Writes the link type of the owner chosen by the parent name, or by the link's parent name
     * when the type sits inside a link. Only the parents listed below are written; any other
     * parent is ignored.
     */
    private void parseType(Element element) {
        Node parent = element.getParentNode();
        // For <rte><type>hike</type></rte> the parent is already rte. For
        // <rte><link><type>x</type></link></rte> the step up from link also reaches rte. Both
        // forms write the last route's link type.
        if ("link".equals(parent.getNodeName())) {
            parent = parent.getParentNode();
        }
        String parentNodeName = parent.getNodeName();
        String value = readText(element);
        if ("metadata".equals(parentNodeName)) {
            data.getMetadata().getLink().setType(value);
        } else if ("author".equals(parentNodeName)) {
            data.getMetadata().getAuthor().getLink().setType(value);
        } else if ("wpt".equals(parentNodeName)) {
            data.lastWaypoint().getLink().setType(value);
        } else if ("rte".equals(parentNodeName)) {
            data.lastRoute().getLink().setType(value);
        } else if ("rtept".equals(parentNodeName)) {
            data.lastRoute().lastPoint().getLink().setType(value);
        } else if ("trk".equals(parentNodeName)) {
            data.lastTrack().getLink().setType(value);
        } else if ("trkpt".equals(parentNodeName)) {
            data.lastTrack().lastSegment().lastPoint().getLink().setType(value);
        }
    }

    private void parseCopyright(Element element) {
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            if (attr.getName().equals("author")) {
                data.getMetadata().getCopyright().setAuthor(attr.getValue());
            }
        }
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    Element e = (Element) node;
                    if (e.getTagName().equals("year")) {
                        parseYear(e);
                    } else if (e.getTagName().equals("license")) {
                        parseLicense(e);
                    }
                    break;
                }
            }
        }
    }

    private void parseYear(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        if ("copyright".equals(parentNodeName)) {
            data.getMetadata().getCopyright().setYear(value);
        }
    }

    private void parseLicense(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        if ("copyright".equals(parentNodeName)) {
            data.getMetadata().getCopyright().setLicense(value);
        }
    }

    /**
     * Time is kept as the raw text without date parsing, so any format passes through unchanged.
     * Routes and tracks have no time branch.
     */
    private void parseTime(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        if ("metadata".equals(parentNodeName)) {
            data.getMetadata().setTime(value);
        } else if ("wpt".equals(parentNodeName)) {
            data.lastWaypoint().setTime(value);
        } else if ("rtept".equals(parentNodeName)) {
            data.lastRoute().lastPoint().setTime(value);
        } else if ("trkpt".equals(parentNodeName)) {
            data.lastTrack().lastSegment().lastPoint().setTime(value);
        }
    }

    /**
     * Keywords are stored as one string; no splitting on commas or spaces is done.
     */
    private void parseKeywords(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        if ("metadata".equals(parentNodeName)) {
            data.getMetadata().setKeywords(value);
        }
    }

    /**
     * Each of the four attributes is parsed independently into the metadata bounds. An absent one
     * leaves that edge unset, and a non-numeric one throws NumberFormatException from BigDecimal.
     */
    private void parseBounds(Element element) {
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            if (attr.getName().equals("maxlon")) {
                data.getMetadata().getBounds().setMaxLon(new BigDecimal(attr.getValue()));
            } else if (attr.getName().equals("maxlat")) {
                data.getMetadata().getBounds().setMaxLat(new BigDecimal(attr.getValue()));
            } else if (attr.getName().equals("minlon")) {
                data.getMetadata().getBounds().setMinLon(new BigDecimal(attr.getValue()));
            } else if (attr.getName().equals("minlat")) {
                data.getMetadata().getBounds().setMinLat(new BigDecimal(attr.getValue()));
            }
        }
    }

    /**
     * For most owners, stores the extensions element's first child value as a string. Under trk it
     * walks the child elements for a display colour instead of storing text.
     */
    private void parseExtensions(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        // Because only the first child is read, an extensions block that begins with whitespace
        // before its child elements stores that whitespace, and one that begins directly with an
        // element stores null.
        String value = readText(element);
        if ("gpx".equals(parentNodeName)) {
            data.setExtensions(value);
        } else if ("metadata".equals(parentNodeName)) {
            data.getMetadata().setExtensions(value);
        } else if ("wpt".equals(parentNodeName)) {
            data.lastWaypoint().setExtensions(value);
        } else if ("rte".equals(parentNodeName)) {
            data.lastRoute().setExtensions(value);
        } else if ("rtept".equals(parentNodeName)) {
            data.lastRoute().lastPoint().setExtensions(value);
        } else if ("trk".equals(parentNodeName)) {
            // Track extensions are not stored as text; parseTrackExtension reads their child
            // elements. It receives this same extensions element, which is why that method also
            // recurses on gpxx:TrackExtension.
            parseTrackExtension(element);
        } else if ("trkseg".equals(parentNodeName)) {
            data.lastTrack().lastSegment().setExtensions(value);
        } else if ("trkpt".equals(parentNodeName)) {
            data.lastTrack().lastSegment().lastPoint().setExtensions(value);
        }
    }

    /**
     * Appends a new GpxWaypoint to the document's waypoint list, reads lat and lon, then
     * dispatches children. The field handlers see parent name wpt and resolve this point with
     * data.lastWaypoint().
     */
    private void parseWaypoint(Element element) {
        // Appended before the attributes are read, because the attribute loop and all child
        // handlers write through lastWaypoint().
        data.getWaypoints().add(new GpxWaypoint());
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            // lon="-3.75" becomes BigDecimal -3.75. The value is kept exactly as written, with no
            // range check on latitude or longitude.
            if (attr.getName().equals("lon")) {
                data.lastWaypoint().setLon(new BigDecimal(attr.getValue()));
            } else if (attr.getName().equals("lat")) {
                data.lastWaypoint().setLat(new BigDecimal(attr.getValue()));
            }
        }
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    Element e = (Element) node;
                    if (e.getTagName().equals("name")) {
                        parseName(e);
                    } else if (e.getTagName().equals("cmt")) {
                        parseComment(e);
                    } else if (e.getTagName().equals("desc")) {
                        parseDesc(e);
                    } else if (e.getTagName().equals("link")) {
                        parseLink(e);
                    } else if (e.getTagName().equals("type")) {
                        parseType(e);
                    } else if (e.getTagName().equals("time")) {
                        parseTime(e);
                    } else if (e.getTagName().equals("extensions")) {
                        parseExtensions(e);
                    } else if (e.getTagName().equals("ele")) {
                        parseEle(e);
                    } else if (e.getTagName().equals("magvar")) {
                        parseMagvar(e);
                    } else if (e.getTagName().equals("geoidheight")) {
                        parseGeoidHeight(e);
                    } else if (e.getTagName().equals("cmt")) {
                        parseComment(e);
                    } else if (e.getTagName().equals("src")) {
                        parseSource(e);
                    } else if (e.getTagName().equals("sym")) {
                        parseSym(e);
                    } else if (e.getTagName().equals("fix")) {
                        parseFix(e);
                    } else if (e.getTagName().equals("sat")) {
                        parseSat(e);
                    } else if (e.getTagName().equals("hdop")) {
                        parseHdop(e);
                    } else if (e.getTagName().equals("vdop")) {
                        parseVdop(e);
                    } else if (e.getTagName().equals("pdop")) {
                        parsePdop(e);
                    } else if (e.getTagName().equals("ageofdgpsdata")) {
                        parseAgeOfDgpsData(e);
                    } else if (e.getTagName().equals("dgpsid")) {
                        parseDgpsId(e);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Converts the elevation text to BigDecimal for the enclosing point. "123.4" gives 123.4, and
     * a value written with exponent, such as "1E2", is also accepted by the BigDecimal
     * constructor.
     */
    private void parseEle(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        if ("wpt".equals(parentNodeName)) {
            data.lastWaypoint().setEle(new BigDecimal(value));
        } else if ("rtept".equals(parentNodeName)) {
            data.lastRoute().lastPoint().setEle(new BigDecimal(value));
        } else if ("trkpt".equals(parentNodeName)) {
            data.lastTrack().lastSegment().lastPoint().setEle(new BigDecimal(value));
        }
    }

    /**
     * Same owner choice and BigDecimal conversion as parseEle, for magnetic variation; no range
     * check is applied to the value.
     */
    private void parseMagvar(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        if ("wpt".equals(parentNodeName)) {
            data.lastWaypoint().setMagvar(new BigDecimal(value));
        } else if ("rtept".equals(parentNodeName)) {
            data.lastRoute().lastPoint().setMagvar(new BigDecimal(value));
        } else if ("trkpt".equals(parentNodeName)) {
            data.lastTrack().lastSegment().lastPoint().setMagvar(new BigDecimal(value));
        }
    }

    /**
     * Same owner choice and BigDecimal conversion as parseEle, for geoid height.
     */
    private void parseGeoidHeight(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        if ("wpt".equals(parentNodeName)) {
            data.lastWaypoint().setGeoidHeight(new BigDecimal(value));
        } else if ("rtept".equals(parentNodeName)) {
            data.lastRoute().lastPoint().setGeoidHeight(new BigDecimal(value));
        } else if ("trkpt".equals(parentNodeName)) {
            data.lastTrack().lastSegment().lastPoint().setGeoidHeight(new BigDecimal(value));
        }
    }

    /**
     * Stores the comment text for waypoints, routes, route points, tracks and track points. Unlike
     * parseDesc, empty or null text is written as is.
     */
    private void parseComment(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        if ("wpt".equals(parentNodeName)) {
            data.lastWaypoint().setComment(value);
        } else if ("rte".equals(parentNodeName)) {
            data.lastRoute().setComment(value);
        } else if ("rtept".equals(parentNodeName)) {
            data.lastRoute().lastPoint().setComment(value);
        } else if ("trk".equals(parentNodeName)) {
            data.lastTrack().setComment(value);
        } else if ("trkpt".equals(parentNodeName)) {
            data.lastTrack().lastSegment().lastPoint().setComment(value);
        }
    }

    /**
     * Same owner choice as parseComment, storing the source text unchanged.
     */
    private void parseSource(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        if ("wpt".equals(parentNodeName)) {
            data.lastWaypoint().setSource(value);
        } else if ("rte".equals(parentNodeName)) {
            data.lastRoute().setSource(value);
        } else if ("rtept".equals(parentNodeName)) {
            data.lastRoute().lastPoint().setSource(value);
        } else if ("trk".equals(parentNodeName)) {
            data.lastTrack().setSource(value);
        } else if ("trkpt".equals(parentNodeName)) {
            data.lastTrack().lastSegment().lastPoint().setSource(value);
        }
    }

    /**
     * Stores the symbol name as raw text for the three point kinds; routes and tracks have no
     * symbol branch.
     */
    private void parseSym(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        if ("wpt".equals(parentNodeName)) {
            data.lastWaypoint().setSym(value);
        } else if ("rtept".equals(parentNodeName)) {
            data.lastRoute().lastPoint().setSym(value);
        } else if ("trkpt".equals(parentNodeName)) {
            data.lastTrack().lastSegment().lastPoint().setSym(value);
        }
    }

    /**
     * Stores the fix value as raw text, so any value is accepted without checking it against a
     * list.
     */
    private void parseFix(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        if ("wpt".equals(parentNodeName)) {
            data.lastWaypoint().setFix(value);
        } else if ("rtept".equals(parentNodeName)) {
            data.lastRoute().lastPoint().setFix(value);
        } else if ("trkpt".equals(parentNodeName)) {
            data.lastTrack().lastSegment().lastPoint().setFix(value);
        }
    }

    /**
     * Parses the satellite count as a BigInteger. "8" gives 8, while "8.0" or empty text throws
     * NumberFormatException.
     */
    private void parseSat(Element element) {
        String parentNodeName = element.getParentNode().getNodeName();
        String value = readText(element);
        if ("wpt".equals(parentNodeName)) {
            data.lastWaypoint().setSat(new BigInteger(value));
        } else if ("rtept".equals(parentNodeName)) {
            data.lastRoute().lastPoint().setSat(new BigInteger(value));
        } else if ("trkpt".equals(parentNodeName)) {
            data.lastTrack().lastSegment().lastPoint().setSat(new BigInteger(value));
        }
    }

    /**
     * Returns the model built by the latest parseGpx call, typed as ExchangeDocument. It is null
     * if parse has not built one, because data starts out null.
     */
    ExchangeDocument
    getData() {
        return this.data;
    }

    /**
     * Dispatches on the root element's tag to the handler for that element. Only a gpx root goes
     * through parseGpx and so creates the model that getData returns. A document without a root
     * element leaves the parser unchanged.
     */
    void parse() {
        // getDocumentElement gives the single top-level element of the DOM. Its tag is compared as
        // a qualified name, so a prefixed root such as "gpx:gpx" matches no branch and nothing is
        // parsed.
        Element root = this.document.getDocumentElement();
        if (root != null) {
            // The gpx branch comes first and covers the usual case. The branches after it route
            // single GPX elements to their handlers, which expect data to be set already.
            if (root.getTagName().equals("gpx")) {
                parseGpx(root);
            } else if (root.getTagName().equals("metadata")) {
                parseMetadata(root);
            } else if (root.getTagName().equals("name")) {
                parseName(root);
            } else if (root.getTagName().equals("cmt")) {
                parseComment(root);
            } else if (root.getTagName().equals("desc")) {
                parseDesc(root);
            } else if (root.getTagName().equals("author")) {
                parseAuthor(root);
            } else if (root.getTagName().equals("email")) {
                parseEmail(root);
            } else if (root.getTagName().equals("link")) {
                parseLink(root);
            } else if (root.getTagName().equals("text")) {
                parseLinkText(root);
            } else if (root.getTagName().equals("type")) {
                parseType(root);
            } else if (root.getTagName().equals("copyright")) {
                parseCopyright(root);
            } else if (root.getTagName().equals("year")) {
                parseYear(root);
            } else if (root.getTagName().equals("license")) {
                parseLicense(root);
            } else if (root.getTagName().equals("time")) {
                parseTime(root);
            } else if (root.getTagName().equals("keywords")) {
                parseKeywords(root);
            } else if (root.getTagName().equals("bounds")) {
                parseBounds(root);
            } else if (root.getTagName().equals("extensions")) {
                parseExtensions(root);
            } else if (root.getTagName().equals("wpt")) {
                parseWaypoint(root);
            } else if (root.getTagName().equals("ele")) {
                parseEle(root);
            } else if (root.getTagName().equals("magvar")) {
                parseMagvar(root);
            } else if (root.getTagName().equals("geoidheight")) {
                parseGeoidHeight(root);
            } else if (root.getTagName().equals("cmt")) {
                parseComment(root);
            } else if (root.getTagName().equals("src")) {
                parseSource(root);
            } else if (root.getTagName().equals("sym")) {
                parseSym(root);
            } else if (root.getTagName().equals("fix")) {
                parseFix(root);
            } else if (root.getTagName().equals("sat")) {
                parseSat(root);
            } else if (root.getTagName().equals("hdop")) {
                parseHdop(root);
            } else if (root.getTagName().equals("vdop")) {
                parseVdop(root);
            } else if (root.getTagName().equals("pdop")) {
                parsePdop(root);
            } else if (root.getTagName().equals("ageofdgpsdata")) {
                parseAgeOfDgpsData(root);
            } else if (root.getTagName().equals("dgpsid")) {
                parseDgpsId(root);
            } else if (root.getTagName().equals("rte")) {
                parseRoute(root);
            } else if (root.getTagName().equals("number")) {
                parseNumber(root);
            } else if (root.getTagName().equals("rtept")) {
                parseRoutePoint(root);
            } else if (root.getTagName().equals("trk")) {
                parseTrack(root);
            } else if (root.getTagName().equals("trkseg")) {
                parseTrackSegment(root);
            } else if (root.getTagName().equals("trkpt")) {
                parseTrackPoint(root);
            }
        }
    }
}
