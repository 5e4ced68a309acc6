/*
 * Reads a KML outage feed from an input stream into a Vector of Outage objects. parse() places the
 * parser on the root kml element, then one private method per element level takes over. Each
 * method requires its own start tag, loops over child start tags, skips unknown children with
 * Parsers.skipSubTree and requires its own end tag. Placemarks become Outage objects in document
 * order, and Style elements are later matched to them by position. Any exception is caught at the
 * top and yields null.
 */
package com.caltavik.android.core.tabs.service.parsers;

import android.text.Html;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.caltavik.android.core.tabs.Settings;
import com.caltavik.android.core.tabs.model.Outage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OutageParser {
  
  // Emap KML Keys
  private final String KML_TAG = "kml";
  private final String DOCUMENT_TAG = "Document";
  private final String OPEN_TAG = "open";
  private final String PLACEMARK_TAG = "Placemark";
  private final String NAME_TAG = "name";
  private final String DESCRIPTION_TAG = "description";
  private final String STYLE_URL_TAG = "styleUrl";
  private final String MULTI_GEOMETRY_TAG = "MultiGeometry";
  private final String POINT_TAG = "Point";
  private final String COORDINATES_TAG = "coordinates";
  private final String STYLE_TAG = "Style";
  private final String ICON_STYLE_TAG = "IconStyle";
  private final String ICON_TAG = "Icon";
  private final String HREF_TAG = "href";
  
  // InputStream
  private final InputStream inputStream;
  
  /**
   * Stores the stream for a later parse() call; nothing in this class closes it, so the caller
   * keeps ownership of the stream.
   */
  public OutageParser(final InputStream inputStream) {
    this.inputStream = inputStream;
  }
     
  /**
   * Returns null when the stream is null (Parsers.getParser throws), when the XML is malformed or
   * nested differently than expected, or when there is no Document element; a Document with no
   * Placemark gives an empty list.
   */
  public Vector<Outage> parse() {
    
    Vector<Outage> outages = null;
    
    try {
      
      final XmlPullParser parser = Parsers.getParser(this.inputStream);
      
      // nextTag skips the XML declaration and whitespace and stops on the first start tag, which
      // the private parse then requires to be kml.
      parser.nextTag(); // Required for parsing to begin recursively
      
      outages = parse(parser);
      
    } catch (final Exception ex) {
      if (!Settings.isProduction) {
        Log.e(this.getClass().getSimpleName(), "Parsing Exception", ex);
      }
    }

    return outages;
    
  }
  
  /**
   * If several Document elements appear, the last one's list is returned; null is returned when
   * there is none.
   */
  private Vector<Outage> parse(final XmlPullParser parser) 
    throws XmlPullParserException, IOException {
    
    Vector<Outage> outages = null;
    
    parser.require(XmlPullParser.START_TAG, null, KML_TAG);
    
    while (parser.nextTag() == XmlPullParser.START_TAG) {
      
      final String tag = parser.getName();
      
      // Does current tag match search criteria?
      if (DOCUMENT_TAG.equals(tag)) {
        
        outages = parseDocument(parser);
        
      } else {
        
        Parsers.skipSubTree(parser);
        
      }
    }
    
    // The loop exits on the first END_TAG, and this check throws if that tag is not the closing
    // kml tag.
    parser.require(XmlPullParser.END_TAG, null, KML_TAG); 
    
    return outages;
    
  }

  private Vector<Outage> parseDocument(final XmlPullParser parser) 
    throws XmlPullParserException, IOException {
    
    // Counts Style elements seen so far, so the nth Style is paired with the outage at index n; it
    // also increments when a Style is skipped.
    int styleCounter = 0;
    
    parser.require(XmlPullParser.START_TAG, null, DOCUMENT_TAG);
    
    Vector<Outage> outages = new Vector<Outage>();
    
    while (parser.nextTag() == XmlPullParser.START_TAG) {
      
      final String tag = parser.getName();
      
      if (OPEN_TAG.equals(tag)) {
        
        // An open value of "0" returns null at once, discarding outages already collected; the
        // parser is left on the open end tag, not the Document end tag.
        if (parser.nextText().equals("0")) {
          return null;
        }
         
      } else if (PLACEMARK_TAG.equals(tag)) {
        
        final Outage outage = parseOutage(parser); 
        outages.addElement(outage);
          
      } else if (STYLE_TAG.equals(tag)) {
        
        // Example: two Placemarks followed by two Styles update outages[0] and then outages[1]; a
        // Style before any Placemark sees counter 0 and an empty list, is skipped, and the next
        // Style maps to index 1.
        parseStyle(parser, outages, styleCounter);
        
        styleCounter++;
        
      } else {
        
        Parsers.skipSubTree(parser);
        
      }
    }
    
    parser.require(XmlPullParser.END_TAG, null, DOCUMENT_TAG);
    
    return outages;
    
  }


  /**
   * Fields whose tags are absent are never set; if both Point and MultiGeometry appear, the later
   * one's point wins.
   */
  private Outage parseOutage(final XmlPullParser parser) 
    throws XmlPullParserException, IOException {
    
    parser.require(XmlPullParser.START_TAG, null, PLACEMARK_TAG);
    
    final Outage outage = new Outage();
    
    while (parser.nextTag() == XmlPullParser.START_TAG) {
      
      final String tag = parser.getName();
      
      // Does current tag match search criteria?
      if (NAME_TAG.equals(tag)) {
        
        outage.setName(parser.nextText());
         
      } else if (DESCRIPTION_TAG.equals(tag)) {
        
        // A "<" directly followed by digits gets a space inserted, so "<5" becomes "< 5" before
        // Html.fromHtml turns the description's HTML into plain text.
        final String description = parser.nextText()
            .replaceAll("<(?=[0-9]+)","< ");
        
        outage.setDescription(Html.fromHtml(description).toString());
        
      } else if (STYLE_URL_TAG.equals(tag)) {
        
        String styleUrl = parser.nextText();
        
        // When the value contains '#', exactly one leading character is dropped, so "#outage" is
        // stored as "outage"; other values are stored unchanged.
        if (styleUrl.indexOf('#') > -1) {
          styleUrl = styleUrl.substring(1);
        }
        
        outage.setStyleUrl(styleUrl);
        
      } else if (POINT_TAG.equals(tag)) {
        
        outage.setGeoPoint(parsePoint(parser));
      
      } else if (MULTI_GEOMETRY_TAG.equals(tag)) {
        
        outage.setGeoPoint(parseMultiGeometryPoint(parser));
        
      } else {

        Parsers.skipSubTree(parser);

      }
    }
    
    parser.require(XmlPullParser.END_TAG, null, PLACEMARK_TAG);
    
    return outage;
    
  }
  
  /**
   * Keeps the last Point found inside the MultiGeometry and skips other children; returns null
   * when there is no Point.
   */
  private GeoPoint parseMultiGeometryPoint(final XmlPullParser parser)
    throws XmlPullParserException, IOException {
    
    GeoPoint geoPoint = null;
    
    parser.require(XmlPullParser.START_TAG, null, MULTI_GEOMETRY_TAG);
    
    while (parser.nextTag() == XmlPullParser.START_TAG) {
      
      final String tag = parser.getName();

      // Does current tag match search criteria?
      if (POINT_TAG.equals(tag)) {
        
        geoPoint = parsePoint(parser);
      
      } else {
        
        Parsers.skipSubTree(parser);
        
      }
    }
    
    parser.require(XmlPullParser.END_TAG, null, MULTI_GEOMETRY_TAG); 
    
    return geoPoint;
    
  }
  
  private GeoPoint parsePoint(final XmlPullParser parser) 
    throws XmlPullParserException, IOException {

    GeoPoint geoPoint = null;

    parser.require(XmlPullParser.START_TAG, null, POINT_TAG);
    
    while (parser.nextTag() == XmlPullParser.START_TAG) {
      
      final String tag = parser.getName();

      // Does current tag match search criteria?
      if (COORDINATES_TAG.equals(tag)) {

        final String coordsString = parser.nextText();
        // KML writes longitude,latitude[,altitude], so index 1 is latitude and index 0 is
        // longitude; fewer than two parts or a non-numeric part throws, which parse() turns into a
        // null result.
        final String coords[] = coordsString.split(",");

        // GeoPoint takes integer microdegrees: "-87.5,41.25" gives latitude 41250000 and longitude
        // -87500000, and the int cast drops any fractional microdegree.
        double latitude = Double.parseDouble(coords[1]) * 1e6;
        double longitude = Double.parseDouble(coords[0]) * 1e6;
      
        geoPoint = new GeoPoint((int) latitude, (int) longitude);

      } else {
        
        Parsers.skipSubTree(parser);
        
      }
    }
    
    parser.require(XmlPullParser.END_TAG, null, POINT_TAG); 
    
    return geoPoint;
    
  }
  
  /**
   * Updates the outage at index counter in place, so the list built in parseDocument sees the icon
   * URL without anything being returned.
   */
  private void parseStyle(final XmlPullParser parser, final Vector<Outage> outages, int counter) 
      throws XmlPullParserException, IOException {
    
    parser.require(XmlPullParser.START_TAG, null, STYLE_TAG);
    
    // A style without a matching placemark is skipped
    final Outage outage = counter < outages.size() ? outages.get(counter) : null;
    
    // skipSubTree consumes the whole Style and leaves the parser on its end tag, the same place
    // the normal path ends, so the caller's loop carries on.
    if (outage == null) {
      
      Parsers.skipSubTree(parser);
      
      return;
      
    }
    
    while (parser.nextTag() == XmlPullParser.START_TAG) {
      
      final String tag = parser.getName();
      
      // Does current tag match search criteria?
      if (ICON_STYLE_TAG.equals(tag)) {
        
        parseIconStyle(parser, outage);
      
      } else {
        
        Parsers.skipSubTree(parser);
        
      }
    }
    
    parser.require(XmlPullParser.END_TAG, null, STYLE_TAG); 
    
  }
  
  private void parseIconStyle(final XmlPullParser parser, final Outage outage)
    throws XmlPullParserException, IOException {
    
    parser.require(XmlPullParser.START_TAG, null, ICON_STYLE_TAG);
    
    while (parser.nextTag() == XmlPullParser.START_TAG) {
      
      final String tag = parser.getName();

      // Does current tag match search criteria?
      if (ICON_TAG.equals(tag)) {
        
        parseIcon(parser, outage);
      
      } else {
        
        Parsers.skipSubTree(parser);
        
      }
    }
    
    parser.require(XmlPullParser.END_TAG, null, ICON_STYLE_TAG); 
    
    return;
    
  }
  
  /**
   * Stores the href text as the outage's image URL; if there are several href children, the last
   * one wins.
   */
  private void parseIcon(final XmlPullParser parser, final Outage outage) 
      throws XmlPullParserException, IOException {
    
    parser.require(XmlPullParser.START_TAG, null, ICON_TAG);
    
    while (parser.nextTag() == XmlPullParser.START_TAG) {
      
      final String tag = parser.getName();
      
      // Does current tag match search criteria?
      if (HREF_TAG.equals(tag)) {
        
        final String imageURL = parser.nextText();
        outage.setImageURL(imageURL);
      
      } else {
        
        Parsers.skipSubTree(parser);
        
      }
    }
    
    parser.require(XmlPullParser.END_TAG, null, ICON_TAG); 
    
  }
  
}
