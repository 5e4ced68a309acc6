/*
 * Feeds hand-built XML through OutageParser, which reads KML placemarks, and SummaryParser, which
 * reads a tree of areas. The KML tests show three things: styles attach to placemarks by their
 * order of appearance, coordinates become E6 points, and a malformed or closed document makes
 * parse return null. The summary tests show three things: only leaf areas go into the summaries
 * list, areas with children are kept in a separate list, and an error element under root is
 * reported in the result rather than turning the result into null.
 */
package com.caltavik.android.core.tabs.service.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.caltavik.android.core.tabs.model.Outage;
import com.caltavik.android.core.tabs.model.Summary;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

@RunWith(ProjectTestRunner.class)
public class ParsersTest {

    private static Vector<Outage> kml(String document) {
        // Wraps the given content in a kml root with the KML 2.2 namespace.
        return new OutageParser(new ByteArrayInputStream(("<kml xmlns=\"http://www.opengis.net/kml/2.2\">"
                + document + "</kml>").getBytes(StandardCharsets.UTF_8))).parse();
    }

    private static String placemark(String name, String coordinates) {
        // The CDATA description holds HTML, and the parser strips its tags: "<b>Customers
        // affected:</b> <5" comes out as "Customers affected: < 5".
        return "<Placemark><name>" + name + "</name><description><![CDATA[<b>Customers affected:</b> <5]]>"
                + "</description><styleUrl>#s1</styleUrl><Point><coordinates>" + coordinates
                + "</coordinates></Point></Placemark>";
    }

    private static String style(String href) {
        return "<Style><IconStyle><Icon><href>" + href + "</href></Icon></IconStyle></Style>";
    }

    @Test
    public void theNthStylePairsWithTheNthPlacemark() {
        // Order: style early.png, placemarks A and B, styles a.png and b.png, then a MultiGeometry
        // placemark. Styles are numbered 0 to 2, and placemarks are numbered 0 to 2 in the same
        // way.
        Vector<Outage> outages = kml("<Document><name>Outages</name>" + style("early.png")
                + placemark("A", "-79.45,43.91,0") + placemark("B", "-79.2,43.7") + style("a.png") + style("b.png")
                + "<Placemark><MultiGeometry><Point><coordinates>1,2</coordinates></Point>"
                + "<Point><coordinates>-79.6,44.05</coordinates></Point></MultiGeometry></Placemark></Document>");
        assertEquals(3, outages.size());
        // Style 0 arrives before placemark 0 exists, so it is lost, yet it still uses up number 0.
        assertNull("a style ahead of any placemark still takes its turn", outages.get(0).getImageURL());
        // Style 1 arrives after placemark B, which is number 1, so B gets a.png.
        assertEquals("a.png", outages.get(1).getImageURL());
        // Style 2 arrives before placemark 2 is read, so that placemark gets no image.
        assertNull("its placemark came after it", outages.get(2).getImageURL());
        // KML gives longitude first, then latitude; the altitude is ignored. So 43.91 becomes
        // 43910000.
        assertEquals(43910000, outages.get(0).getGeoPoint().getLatitudeE6());
        assertEquals(-79450000, outages.get(0).getGeoPoint().getLongitudeE6());
        assertEquals("Customers affected: < 5", outages.get(0).getDescription());
        // Of the points 1,2 and -79.6,44.05, only the last is kept.
        assertEquals("a MultiGeometry gives its last point", 44050000, outages.get(2).getGeoPoint().getLatitudeE6());
    }

    @Test
    public void aClosedOrMalformedKmlDocumentGivesNothing() {
        // An open element of 0 makes the whole document null, not an empty list.
        assertNull(kml("<Document>" + placemark("A", "-79.45,43.91") + "<open>0</open></Document>"));
        // A coordinate with a single number is malformed, and the document gives null.
        assertNull(kml("<Document>" + placemark("A", "-79.45") + "</Document>"));
        // A null stream also gives null rather than throwing.
        assertNull(new OutageParser(null).parse());
    }

    private static SummaryParserTransport summary(String root) {
        return new SummaryParser(new ByteArrayInputStream(root.getBytes(StandardCharsets.UTF_8))).parse();
    }

    private static String area(String name, String out, String children) {
        // children is placed inside the area element, so areas can be nested.
        return "<area><utility>Example Utility</utility><state>ON</state><area_name>" + name + "</area_name><custs_out>"
                + out + "</custs_out><total_custs>900</total_custs><etr>Dec 17</etr>" + children + "</area>";
    }

    @Test
    public void summaryLeafAreasAreListedAndTheirParentsKeptApart() {
        // North (80 out) holds Maple (75) and Lake (<5). South (12) has a COMPANY element but no
        // child areas.
        SummaryParserTransport transport = summary("<root><total_customers>1885</total_customers><total_outages>6"
                + "</total_outages><date_generated>Dec 17, 9:00 AM</date_generated><curr_custs_aff><areas>"
                + area("North", "80", "<areas>" + area("Maple", "75", "") + area("Lake", "&lt;5", "") + "</areas>")
                + area("South", "12", "<COMPANY>Example Utility Co</COMPANY>") + "</areas></curr_custs_aff></root>");
        assertEquals("1885", transport.getTotalCustomers());
        assertEquals("6", transport.getTotalOutages());
        assertEquals("Dec 17, 9:00 AM", transport.getDateGenerated());
        Vector<Summary> leaves = transport.getSummaries();
        // Maple, Lake and South are leaves, so there are three summaries. North has children, so
        // it is not among them.
        assertEquals(3, leaves.size());
        assertEquals("Maple", leaves.get(0).getAreaName());
        // The escaped &lt;5 is kept as the text "<5", not turned into a number.
        assertEquals("<5", leaves.get(1).getCustomersOut());
        assertEquals("South", leaves.get(2).getAreaName());
        // South's COMPANY child does not make it a parent; only nested areas do.
        assertEquals(1, transport.getSuperSummaries().size());
        assertEquals("North", transport.getSuperSummaries().get(0).getAreaName());
        assertNull(transport.getError());
    }

    @Test
    public void summaryErrorsAndOtherRootsAreReported() {
        // An error element under root still gives a result, with the error filled in.
        assertEquals("Data Unavailable", summary("<root><error>Data Unavailable</error></root>").getError());
        // With error as the root element there is no result at all.
        assertNull(summary("<error>Data Unavailable</error>"));
    }
}
