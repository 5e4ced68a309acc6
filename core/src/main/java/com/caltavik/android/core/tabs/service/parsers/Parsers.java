package com.caltavik.android.core.tabs.service.parsers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Static methods for XML parsing
 * 
 */
class Parsers {
  
  private static final String UTF8_ENCODING = "UTF-8";
  
  /**
   * Constructs the parser.
   * 
   * @param inputStream for XML to be parsed
   * @return the parser
   * @throws XmlPullParserException
   * @throws UnsupportedEncodingException
   */
  public static final XmlPullParser getParser(final InputStream inputStream) 
    throws XmlPullParserException, UnsupportedEncodingException {
    
    // Turns a null stream into a parse exception, so callers end up in their catch block and
    // return null.
    if (inputStream == null) {
      throw new XmlPullParserException("Unable to parse input stream, no data.");
    }
    
    final XmlPullParserFactory xmlPullParserFactory = 
      XmlPullParserFactory.newInstance();
    
    final XmlPullParser parser = xmlPullParserFactory.newPullParser();
    
    // The reader decodes as UTF-8 whatever encoding the XML declaration names.
    parser.setInput(new InputStreamReader(inputStream, UTF8_ENCODING));
    // With namespaces on, getName returns the local name, so prefixed tags still match the tag
    // constants.
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
    
    return parser;
    
  }      

  /**
   * Skip to next <code>XmlPullParser.END_TAG</code> with matching tag name.
   * 
   * @param parser to be used for skipping
   * @throws XmlPullParserException
   * @throws IOException
   */
  public static final void skipSubTree(final XmlPullParser parser) 
    throws XmlPullParserException, IOException {
   
    final String tag = parser.getName();
    
    parser.next();
    
    while (parser.getEventType() != XmlPullParser.END_TAG ||
    !parser.getName().equals(tag)) {
      
      parser.next();
      
    }
    
  }

}
