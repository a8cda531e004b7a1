/*
 * Feeds hand-written sites XML to SiteXmlLoader and compares the regions and sites it returns.
 * Each region is flattened to "dbId name[site@lat,lng/subType, ...]". The cases cover points that
 * come before or without a region, a root element that is not Document, a cut-off file, and the
 * custom format chosen through Site.setXmlType.
 */
package sollerix.lib.sites;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import sollerix.lib.AppBase;

/**
 * The sites XML as SiteXmlLoader reads it: points join regions read before them, in both formats,
 * and bad input leaves what could be read.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteXmlLoaderTest {

    /**
     * Writes the XML to a temporary file because the loader reads from a file.
     */
    static String load(String xml) throws Exception {
        File file = File.createTempFile("sites", ".xml");
        FileOutputStream out = new FileOutputStream(file);
        out.write(xml.getBytes("UTF-8"));
        out.close();
        ArrayList<String> result = new ArrayList<String>();
        for (Region region : SiteXmlLoader.load(file)) {
            ArrayList<String> sites = new ArrayList<String>();
            for (Site site : region.getSites()) {
                sites.add(site.getName() + "@" + site.getLatitude() + "," + site.getLongitude() + "/" + site.getSubType());
            }
            result.add(region.getDbId() + " " + region.getName() + sites);
        }
        return result.toString();
    }

    @Test
    public void pointsJoinTheirRegionsAndBadInputLeavesWhatWasRead() throws Exception {
        AppBase.getConfig();
        // A default-format point: POS2 holds longitude#latitude#altitude, NAME holds the native
        // and English names split by $, and COMMENT carries region=id.
        String point = "<POINT><POS2>22.37#37.07#560</POS2><NAME>%s</NAME><COMMENT>%s</COMMENT><TYPE_POI>poi_3</TYPE_POI></POINT>";
        // Trace: "Early" comes before its region is read and "No region" has no region, so both
        // are dropped, as is region 9, which is never defined. The sites keep the English part of
        // their names, poi_3 gives sub type 3, and region 2 stays in the result with no sites.
        assertEquals("[1 Laconia[Mystras@37.07,22.37/3, Museum@37.07,22.37/3], 2 []]", load("<Document>"
                + String.format(point, "Early$Early", "region=1")
                + "<REGIONS><REGION><ID>1</ID><GRNAME>Λακωνία</GRNAME><ENNAME>Laconia</ENNAME></REGION></REGIONS>"
                + String.format(point, "Μυστράς$Mystras", "region=1#town=Σπάρτη$Sparta")
                + String.format(point, "No region$No region", "town=Sparta")
                + String.format(point, "Μουσείο$Museum", "region=1")
                + "<REGION><ID>2</ID><GRNAME>-</GRNAME><ENNAME>-</ENNAME></REGION>"
                + String.format(point, "Elsewhere$Elsewhere", "region=9")
                + "</Document>"));
        // A kml root gives nothing, even with a region inside.
        assertEquals("[]", load("<kml><REGION><ID>1</ID></REGION></kml>"));
        // The file breaks off inside a POINT and the result is empty, with no trace of the region
        // read before the break.
        assertEquals("[]", load("<Document><REGION><ID>1</ID><ENNAME>Laconia</ENNAME></REGION><POINT>"));

        // The type is set statically, so it stays in force for any load after this one.
        Site.setXmlType("custom");
        // In the custom format CENTER_Y is the latitude and CENTER_X the longitude, view_2 gives
        // sub type 2, and REGION_ID links the point to region 4.
        assertEquals("[4 Arcadia[Tripoli@37.51,22.37/2]]", load("<Document><REGION><ID>4</ID><ENNAME>Arcadia</ENNAME></REGION>"
                + "<POINT><ID>13</ID><TYPE>view_2</TYPE><ENNAME>Tripoli</ENNAME><REGION_ID>4</REGION_ID>"
                + "<CENTER_X>22.37</CENTER_X><CENTER_Y>37.51</CENTER_Y><PHOTO>a.jpg#b.jpg</PHOTO></POINT></Document>"));
    }
}
