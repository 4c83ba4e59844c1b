/*
 * Writes KML documents to a temporary folder, passes their file URL to KMLParser.parseXML, and
 * checks the polyline options it builds from LineString coordinates. parse wraps each body in a
 * kml Document. KML gives each point as longitude,latitude[,altitude], so each LatLng comes out in
 * the reverse order.
 */
package com.dalrilio.viz.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KMLParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private KML parse(String body) throws Exception {
        // A new file per call inside the rule's folder, which is removed after each test.
        File file = folder.newFile();
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + body + "</Document></kml>";
        Files.write(file.toPath(), kml.getBytes(StandardCharsets.UTF_8));
        return new KMLParser().parseXML(file.toURI().toURL().toString());
    }

    private static void assertPoint(double lat, double lng, LatLng point) {
        assertEquals(lat, point.latitude, 1e-9);
        assertEquals(lng, point.longitude, 1e-9);
    }

    @Test
    public void twoLineStringsGiveTwoPolylinesWithLatLngSwapped() throws Exception {
        // Each LineString placemark yields its own polyline; the second has a single tuple with no
        // altitude.
        KML kml = parse("<Placemark><name>One</name><LineString><coordinates>\n"
                + "-122.08,37.42,0\n-122.09,37.43,0\n</coordinates></LineString></Placemark>"
                + "<Placemark><name>Two</name><LineString><coordinates>10.5,-20.25</coordinates></LineString></Placemark>");

        assertEquals(2, kml.polylineOptions.size());
        PolylineOptions first = kml.polylineOptions.get(0);
        assertEquals(2, first.getPoints().size());
        assertPoint(37.42, -122.08, first.getPoints().get(0));
        assertPoint(37.43, -122.09, first.getPoints().get(1));
        // Each polyline carries the fixed style width 5, red, geodesic.
        assertEquals(5f, first.getWidth(), 0f);
        assertEquals(Color.RED, first.getColor());
        assertTrue(first.isGeodesic());
        List<LatLng> second = kml.polylineOptions.get(1).getPoints();
        assertEquals(1, second.size());
        assertPoint(-20.25, 10.5, second.get(0));
    }

    @Test
    public void coordinatesSkipBlankLinesAndSpacesAndIgnoreAltitude() throws Exception {
        // CRLF line ends, blank and whitespace-only lines, leading spaces and a tab are all
        // skipped, and the altitude 100 is dropped.
        KML kml = parse("<Placemark><LineString><coordinates>\r\n   \r\n  1.5,2.5,100  \r\n\t3,4\r\n</coordinates></LineString></Placemark>");

        List<LatLng> points = kml.polylineOptions.get(0).getPoints();
        assertEquals(2, points.size());
        assertPoint(2.5, 1.5, points.get(0));
        assertPoint(4, 3, points.get(1));
    }

    @Test
    public void tuplesOnOneLineAreAllReadAndABadTupleEndsTheParse() throws Exception {
        // Tuples on one line may be separated by a space or a tab. In the second placemark, "9"
        // has no latitude, and no second polyline is added.
        KML kml = parse("<Placemark><LineString><coordinates>1,2,0 3,4,0\t5,6</coordinates></LineString></Placemark>"
                + "<Placemark><LineString><coordinates>7,8 9</coordinates></LineString></Placemark>");
        assertEquals(1, kml.polylineOptions.size());
        List<LatLng> points = kml.polylineOptions.get(0).getPoints();
        assertEquals(3, points.size());
        assertPoint(4, 3, points.get(1));
        assertPoint(6, 5, points.get(2));
    }

    @Test
    public void missingFileOrNoLineStringGivesEmptyKml() throws Exception {
        // A missing file gives a KML whose polylineOptions is null rather than an empty list, and
        // so does a file with no LineString.
        KML missing = new KMLParser().parseXML(new File(folder.getRoot(), "none.kml").toURI().toURL().toString());
        assertNull(missing.polylineOptions);
        assertNull(parse("<Placemark><name>Point only</name></Placemark>").polylineOptions);
    }
}
