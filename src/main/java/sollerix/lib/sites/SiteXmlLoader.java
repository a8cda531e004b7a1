/*
 * Builds a Regions collection from an XML file. load creates a loader whose constructor opens the
 * file, parses it with DOM and walks the root's children. REGION entries become Region objects
 * held in the shared regions field. POINT entries, given directly or inside GEOLOGY, become Site
 * objects attached to the region whose ID matches, so regions must appear before their points in
 * the document. Parse and I/O errors are printed rather than thrown, so a broken or missing file
 * yields a partly filled or empty collection.
 */
package sollerix.lib.sites;

import sollerix.lib.AppBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SiteXmlLoader {

    private ArrayList<String> names = new ArrayList<String>();

    private Regions regions = new Regions();

    /**
     * All parsing happens here, so a loader is fully populated once constructed. A file that does
     * not exist is skipped silently and leaves regions empty.
     */
    private SiteXmlLoader(File file) {
        if (file.exists()) {
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(file);
                readStream(fis);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed whether or not reading succeeded, and a failure to close is
                // only printed.
                if (fis != null)
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }

    }
    /**
     * Any value that is absent, empty or not a plain decimal integer becomes 0, e.g. "42" gives 42
     * while "4.2", " 42" or "99999999999" give 0.
     */
    private int parseIntOrZero(String s) {
        if (s == null || s.length() == 0)
            return 0;

        int result = 0;
        try {
            result = Integer.parseInt(s);
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    /**
     * Returns the Regions object even when nothing was read, never null.
     */
    public static Regions load(File file) {
        SiteXmlLoader loader = new SiteXmlLoader(file);
        return loader.getRegions();
    }
    @SuppressWarnings("null")
    private void parseDocument(Document doc) {
        Element root = doc.getDocumentElement();
        // Only a root element named exactly Document is accepted, and any other root leaves
        // regions empty.
        if (root == null || !root.getTagName().equals("Document"))
            return;

        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);

            // Non-element children such as whitespace and comments fall through the switch and are
            // ignored, as are elements with unknown names.
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    Element level1Elem = (Element) node;

                    if (level1Elem.getTagName().equals("REGIONS"))
                        parseRegions(level1Elem);
                    else
                    if (level1Elem.getTagName().equals("REGION"))
                        parseRegion(level1Elem);
                    else
                    if (level1Elem.getTagName().equals("GEOLOGY"))
                        parseGeology(level1Elem);
                    else
                    if (level1Elem.getTagName().equals("POINT"))
                        parsePoint(level1Elem);
            }
        }
    }

    /**
     * Each child is passed on as is, because parseRegion itself skips non-element children such as
     * whitespace.
     */
    private void parseRegions(Element e) {
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            parseRegion(node);
        }
    }

    private void parseRegion(Node node) {
        if (node.getNodeType() != Node.ELEMENT_NODE)
            return;

        // Every element child becomes a region even without any of the known subfields. A repeated
        // ID, GRNAME or ENNAME tag overwrites the earlier value.
        Region region = new Region();

        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node level2node = nodes.item(i);

            switch (level2node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    Element level2elem = (Element) level2node;

                    String s = level2elem.getTextContent();
                    // A lone dash marks an empty value and becomes the empty string, which the
                    // number parsers then read as 0.
                    if (s.equals("-")) s = "";

                    if (level2elem.getTagName().equals("ID"))
                        region.setDbId(parseLongOrZero(s));
                    else if (level2elem.getTagName().equals("GRNAME"))
                        region.setNameGr(s);
                    else if (level2elem.getTagName().equals("ENNAME"))
                        region.setNameEn(s);
                    break;
            }
        }

        // The region is added at once, so points read later in the document can find it through
        // regions.findById.
        regions.add(region);
    }
    /**
     * Uses the same rules as parseIntOrZero over the long range, e.g. "1234567890123" gives that
     * number while "-" (already turned into "") gives 0.
     */
    private long parseLongOrZero(String s) {
        if (s == null || s.length() == 0)
            return 0;

        long result = 0;
        try {
            result = Long.parseLong(s);
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    private void readStream(InputStream stream) {
        Document doc = null;
        try {
            doc = parse2(stream);

            // When parsing failed the method returns before refresh, so regions is never
            // refreshed. An exception while walking the document is only printed, and refresh
            // still runs.
            if (doc == null)
                return;

            parseDocument(doc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs once, after every region and point has been added.
        regions.refresh();
    }


    /**
     * Each point is wrapped in its own try, so one failing entry is printed and the rest of the
     * group is still read.
     */
    private void parseGeology(Element e) {
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            try {
                parsePoint(node);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    private void parsePoint(Node node) {
        if (node.getNodeType() != Node.ELEMENT_NODE)
            return;

        // Fields with no matching tag keep whatever values the default site was created with.
        Site site = AppBase.getInstance().createDefaultSite();

        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node level2node = nodes.item(i);

            switch (level2node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    Element level2elem = (Element) level2node;

                    String s = level2elem.getTextContent();
                    if (s.equals("-")) s = "";

                    // The schema is chosen by Site's static setting. The Normal layout reads
                    // location, name and extras from a few compact tags, while the other reads
                    // each field from its own tag with GR and EN variants.
                    if (Site.getXmlType() == Site.SiteXmlType.Normal) {
                        if (level2elem.getTagName().equals("POS2"))
                            site.parseLocation(s);
                        else if (level2elem.getTagName().equals("NAME"))
                            site.setName(s);
                        else if (level2elem.getTagName().equals("COMMENT"))
                            site.parseExtras(s);
                        else if (level2elem.getTagName().equals("POI_ID"))
                            site.setExtra(s);
                        else if (level2elem.getTagName().equals("TYPE_POI"))
                            site.setPoiType(s);
                    } else {
                        // Numeric tags go through the OrZero parsers, so a malformed ID, level,
                        // elevation or coordinate becomes 0 instead of aborting the point.
                        if (level2elem.getTagName().equals("ID"))
                            site.setDbId(parseLongOrZero(s));

                        else  if (level2elem.getTagName().equals("TYPE"))
                            site.setPoiType(s);

                        else
                        if (level2elem.getTagName().equals("GRNAME"))
                            site.setNameGr(s);
                        else if (level2elem.getTagName().equals("ENNAME"))
                            site.setNameEn(s);
                        else
                        if (level2elem.getTagName().equals("REGION_ID"))
                            site.setRegionId(Long.valueOf(parseLongOrZero(s)));
                        else
                        if (level2elem.getTagName().equals("GRSUBREGION"))
                            site.setRegionGr(s);
                        else if (level2elem.getTagName().equals("ENSUBREGION"))
                            site.setRegionEn(s);
                        else
                        if (level2elem.getTagName().equals("CENTER_X"))
                            site.setLatitude(parseDoubleOrZero(s));
                        else if (level2elem.getTagName().equals("CENTER_Y"))
                            site.setLongitude(parseDoubleOrZero(s));
                        else
                        if (level2elem.getTagName().equals("GRTITLE"))
                            site.setTitleGr(s);
                        else if (level2elem.getTagName().equals("ENTITLE"))
                            site.setTitleEn(s);
                        else
                        if (level2elem.getTagName().equals("GRDESCRIPTION"))
                            site.setDescGr(s);
                        else if (level2elem.getTagName().equals("ENDESCRIPTION"))
                            site.setDescEn(s);
                        else
                        if (level2elem.getTagName().equals("LEVEL"))
                            site.setLevel(parseIntOrZero(s));
                        else
                        if (level2elem.getTagName().equals("PHOTO"))
                            site.setPhotos(s);
                        else
                        if (level2elem.getTagName().equals("GRURL"))
                            site.setUrlGr(s);
                        else if (level2elem.getTagName().equals("ENURL"))
                            site.setUrlEn(s);
                        else if (level2elem.getTagName().equals("ENHTMLPAGE"))
                            site.setHtmlEn(s);
                        else if (level2elem.getTagName().equals("GRHTMLPAGE"))
                            site.setHtmlGr(s);
                        else
                        if (level2elem.getTagName().equals("ELEVATION"))
                            site.setElevation(parseIntOrZero(s));
                        else if (level2elem.getTagName().equals("ENPAGE_TITLE"))
                            site.setPageEn(s);
                        else if (level2elem.getTagName().equals("GRPAGE_TITLE"))
                            site.setPageGr(s);
                    }
                    break;
            }
        }


        // Points whose region ID matches no loaded region are dropped. An ID of 0, from a missing
        // or invalid REGION_ID or region=, is looked up like any other.
        Region region = regions.findById(site.getRegionId() == null ? 0 : site.getRegionId().longValue());
        // findById only sees regions added so far, so a point whose REGION comes later in the file
        // is dropped here.
        if (region != null) {
            region.getSites().add(site);
        }
    }
    /**
     * Double.parseDouble ignores surrounding whitespace, so " 23.7 " gives 23.7, while "23,7"
     * gives 0.
     */
    private double parseDoubleOrZero(String s) {
        if (s == null || s.length() == 0)
            return 0;

        double result = 0;
        try {
            result = Double.parseDouble(s);
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }


    public Regions getRegions() {
        return regions;
    }

    /**
     * Returns the parsed document, or null when the stream is null or the parser throws, so
     * callers must check for null.
     */
    protected Document parse2(InputStream stream) {
        Document doc = null;
        if (stream != null) {
            try {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                try {
                    // External general and parameter entities are switched off so the parser does
                    // not load content referenced from outside the file. A parser that rejects
                    // these features still goes on without them.
                    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                    // parser does not support these features
                }
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                doc = docBuilder.parse(stream);
                // == When parsing gave an error doc is left null ==
            } catch (Exception e) {
                e.printStackTrace();
            }
            // == Return doc, even when null, for caller to deal with errors ==
        }
        return doc;
    }
}
