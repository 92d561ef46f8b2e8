/*
 * SAX handler that collects track and route points from a GPX document into a list of RoutePoint.
 * startElement tracks nesting depth, counts segments and reads a point's lat and lon attributes.
 * endElement applies the buffered text of ele, name and time children to the open point, and
 * appends the point when trkpt or rtept closes. The shared text buffer is cleared at every start
 * and end tag, so each end tag sees only the text since the previous tag. Depth, text size and
 * point count are capped, and any violation aborts the parse with a SAXException.
 */
package app.route;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class GpxHandler extends DefaultHandler {
    public final ArrayList<RoutePoint> points = new ArrayList<>();
    public final StringBuilder text = new StringBuilder();
    public String pointName = "";
    public String trackName = "";
    public String pointTime = "";
    public double elevation;
    public int depth;
    public boolean rootIsGpx = false;
    public boolean inPoint = false;
    public int segmentIndex = -1;
    public double lat;
    public double lon;

    public GpxHandler() {
    }

    @Override // org.xml.sax.helpers.DefaultHandler
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Caps buffered text at 32768 chars. Because the buffer resets at every tag, this limits
        // one text run rather than the whole document.
        if (this.text.length() + length > 32768) {
            throw new SAXException("xml_text_limit");
        }
        this.text.append(ch, start, length);
    }

    @Override // org.xml.sax.helpers.DefaultHandler
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Falls back to qName when the parser is not namespace-aware and reports an empty
        // localName.
        localName = localName.isEmpty() ? qName : localName;
        String value = this.text.toString().trim();
        if (this.inPoint && "ele".equals(localName) && !value.isEmpty()) {
            try {
                this.elevation = Double.parseDouble(value);
            } catch (NumberFormatException exc) {
                throw new SAXException("elevation", exc);
            }
        }
        // A name outside a point sets trackName only while it is still empty, so the first such
        // name in the document wins and later ones are ignored.
        if ("name".equals(localName)) {
            if (this.inPoint) {
                this.pointName = value;
            } else if (this.trackName.isEmpty()) {
                this.trackName = value;
            }
        }
        if (this.inPoint && "time".equals(localName)) {
            this.pointTime = value;
        }
        if ("trkpt".equals(localName) || "rtept".equals(localName)) {
            try {
                // A point with no ele child keeps NaN elevation, and one with no name or time
                // keeps empty strings, because startElement resets all three. A RoutePoint
                // constructor rejection becomes a SAXException.
                this.points.add(new RoutePoint(this.lat, this.lon, this.elevation, this.segmentIndex, this.pointName, this.pointTime));
                this.inPoint = false;
            } catch (IllegalArgumentException exc2) {
                throw new SAXException(exc2);
            }
        }
        // Clearing here keeps text that follows a closed child from being merged with the child's
        // own text.
        this.text.setLength(0);
        this.depth--;
    }

    @Override // org.xml.sax.helpers.DefaultHandler
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        localName = localName.isEmpty() ? qName : localName;
        int i2 = this.depth + 1;
        this.depth = i2;
        // With a limit of 32, a document nested 33 elements deep fails at the 33rd start tag.
        if (i2 > 32) {
            throw new SAXException("xml_depth");
        }
        this.text.setLength(0);
        if (this.depth == 1) {
            this.rootIsGpx = "gpx".equals(localName);
        }
        // segmentIndex starts at -1, so the first trkseg or rte gets 0 and the second gets 1. Each
        // point takes the index of the segment open when it closes.
        if ("trkseg".equals(localName) || "rte".equals(localName)) {
            this.segmentIndex++;
        }
        if ("trkpt".equals(localName) || "rtept".equals(localName)) {
            // A point opened inside another point, or a 50001st point, aborts the parse, so 50000
            // is the most points accepted.
            if (this.inPoint || this.points.size() >= 50000) {
                throw new SAXException("point_limit");
            }
            try {
                // A missing attribute yields null, which parseDouble rejects. The broad catch
                // turns that, and any malformed number, into a SAXException.
                this.lat = Double.parseDouble(attributes.getValue("lat"));
                this.lon = Double.parseDouble(attributes.getValue("lon"));
            } catch (Exception exc) {
                throw new SAXException("coordinates", exc);
            }
            this.inPoint = true;
            this.elevation = Double.NaN;
            this.pointName = "";
            this.pointTime = "";
            // A point outside any trkseg or rte is placed in segment 0.
            if (this.segmentIndex < 0) {
                this.segmentIndex = 0;
            }
        }
    }
}
