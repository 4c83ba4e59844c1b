/*
 * Downloads a KML document from a URL and turns each LineString in it into a Google Maps polyline.
 * parseXML streams the document through a SAX reader into the private handler. The handler's
 * startElement, characters and endElement callbacks collect element text into buffers, and at each
 * LineString close they convert the collected coordinates into a PolylineOptions added to the
 * shared KML result. Parse and network errors are logged, and whatever the handler had built
 * before the failure is returned.
 */
package com.dalrilio.viz.maps;

import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class KMLParser {

    private final static String LOG_TAG = KMLParser.class.getSimpleName();

    public KMLParser() {
    }

    public KML parseXML(String address) {
        // Created outside the try so that its partly built result is still returned when parsing
        // fails midway.
        KMLHandler kmlHandler = new KMLHandler();
        try {

            //Create an instance of the SAX Parser
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The handler matches on localName, which only a namespace-aware parser fills in
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // Never resolve external entities
            xr.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });

            // Create the proper object and feed it the KML file via a inputstream object
            URL url = new URL(address);
            // Opening the stream reads from the network, so this call blocks the calling thread
            // until the download and parse finish.
            InputSource is = new InputSource(url.openStream());

            // Create a KML Object via a handler
            xr.setContentHandler(kmlHandler);

            // PROCESS!
            xr.parse(is);

        } catch (ParserConfigurationException e) {
            Log.e(LOG_TAG, "Parser Configuration Error creating XMLReader", e);
        } catch (SAXException e) {
            Log.e(LOG_TAG, "SAX Error creating XMLReader", e);
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Bad URL Error creating XMLReader", e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "I/O Error creating XMLReader", e);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // These come from parseCoords when a tuple is not numeric or has no latitude; parsing
            // stops there, and polylines added before that point are kept.
            Log.e(LOG_TAG, "Bad coordinate tuple in KML", e);
        }

        // polylineOptions is still null here if no LineString element was closed.
        return kmlHandler.kml;
    }

    /* **********************************
     * KML XML File Handler
     */
    private class KMLHandler extends DefaultHandler {

        private static final String KML_PLACEMARK = "Placemark";
        private static final String KML_NAME = "name";
        private static final String KML_COLOR = "color";
        private static final String KML_COORDINATES = "coordinates";
        private static final String KML_LINE_STRING = "LineString";

        private static final String REGEX_WHITESPACE = "\\s+";
        private static final String REGEX_COMMA = ",";

        // Settings
        private boolean in_name = false;
        /**
         * characters checks these flags in the order name, coordinates, color, so text goes only
         * to the first one that is set.
         */
        private boolean in_coordinates = false;
        private boolean in_color = false;

        // KML Elements
        public KML kml = new KML();
        /**
         * Each buffer is replaced at its element's start tag, so it holds only the text of the
         * latest element of that name.
         */
        private StringBuilder name;
        private StringBuilder coordinates;
        private StringBuilder color;

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // SAX may deliver one element's text over several calls, so text is appended rather
            // than assigned.
            if (in_name) {
                for (int i = 0; i < length; i++) name.append(ch[start + i]);
            } else if (in_coordinates) {
                for (int i = 0; i < length; i++) coordinates.append(ch[start + i]);
            } else if (in_color) {
                for (int i = 0; i < length; i++) color.append(ch[start + i]);
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            if (localName.equals(KML_NAME)) {
                in_name = false;
            } else if (localName.equals(KML_COLOR)) {
                in_color = false;
            } else if (localName.equals(KML_COORDINATES)) {
                in_coordinates = false;
            } else if (localName.equals(KML_LINE_STRING)) {

                // The list is created only when the first LineString closes.
                if (kml.polylineOptions == null) {
                    kml.polylineOptions = new ArrayList<PolylineOptions>();
                }

                // Every polyline gets the same fixed style of width 5, red and geodesic, whatever
                // color the KML gives.
                PolylineOptions polyLine = new PolylineOptions().width(5).color(Color.RED).geodesic(true);
                // Reads the coordinates buffer, which holds the text of the most recently opened
                // coordinates element.
                parseCoords(polyLine);
                kml.polylineOptions.add(polyLine);
            }
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            if (localName.equals(KML_NAME)) {
                in_name = true;
                this.name = new StringBuilder();
            } else if (localName.equals(KML_COLOR)) {
                in_color = true;
                this.color = new StringBuilder();
            } else if (localName.equals(KML_COORDINATES)) {
                in_coordinates = true;
                this.coordinates = new StringBuilder();
            }
        }

        private void parseCoords(PolylineOptions polyLine) {
            // Tuples are separated by any whitespace, on one line or several. The empty string a
            // leading separator gives is skipped below.
            String[] latlngs = coordinates.toString().split(REGEX_WHITESPACE);
            Log.d(LOG_TAG, "ADDING LatLngs: " + coordinates);

            for (String latlng : latlngs) {
                latlng = latlng.trim();
                if (!"".equals(latlng)) {
                    // For example, "-122.08,37.42,0" gives c = [-122.08, 37.42, 0]: longitude
                    // first, then latitude, and any altitude in c[2] is ignored.
                    String[] c = latlng.split(REGEX_COMMA);
                    Log.d(LOG_TAG, "ADDING LatLng: " + Arrays.toString(c));
                    double longitude = Double.parseDouble(c[0]);
                    double latitude = Double.parseDouble(c[1]);
                    // LatLng takes latitude first, the reverse of the KML tuple order.
                    LatLng ll = new LatLng(latitude, longitude);
                    polyLine.add(ll);
                }
            }
        }
    }
}
