/*
 * Reads an XML summary report into a SummaryParserTransport. Top-level counts, the error text and
 * the generation date are copied as strings. The nested area tree under curr_custs_aff/areas is
 * flattened into a list of leaf Summary objects. parse() creates the transport and stores it in a
 * field before descending, because parseAffectedArea adds parent areas to that field's
 * superSummaries list. Any exception yields null.
 */
package com.caltavik.android.core.tabs.service.parsers;

import android.util.Log;

import com.caltavik.android.core.tabs.Settings;
import com.caltavik.android.core.tabs.model.Summary;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Custom parser for summary reports.
 * 
 */
public class SummaryParser {
    
  private final String ROOT_TAG = "root";
  private final String ERROR_TAG = "error";
  private final String TOTAL_CUSTOMERS_TAG = "total_customers";
  private final String TOTAL_OUTAGES_TAG = "total_outages";
  private final String DATE_GENERATED_TAG = "date_generated";
  private final String CURR_CUSTOMERS_AFFECTED_TAG = "curr_custs_aff";
  private final String AREAS_TAG = "areas";
  private final String COMPANY_TAG = "COMPANY";

  private final String AREA_TAG = "area";

  private final String UTILITY_TAG = "utility";
  private final String STATE_TAG = "state";
  private final String AREA_NAME_TAG = "area_name";
  private final String CUSTOMERS_OUT_TAG = "custs_out";
  private final String TOTAL_CUSTOMERS_IN_AREA_TAG = "total_custs";
  private final String ETR_TAG = "etr";

  private final InputStream inputStream;
  
  /**
   * Set by the private parse(parser) on each call and read by parseAffectedArea, so the area
   * methods work only after it is assigned; the local variable in the public parse() shadows it.
   */
  private SummaryParserTransport summaryParserTransport = null;
  
  public SummaryParser(final InputStream inputStream) {
    
    this.inputStream = inputStream;
    
  }
  
  /**
   * Returns null on a null stream or any parsing error. A root with none of the known tags yields
   * a transport whose fields are all null except the empty superSummaries list.
   */
  public SummaryParserTransport parse() {
    
    SummaryParserTransport summaryParserTransport = null;
    
    try {
      
      final XmlPullParser parser = Parsers.getParser(inputStream);
      
      parser.nextTag(); // Required for parsing to begin recursively to end
      
      summaryParserTransport = parse(parser);
      
    } catch (final Exception ex) {
      if (!Settings.isProduction) {
        Log.e(this.getClass().getSimpleName(), "Parsing Exception", ex);
      }
    }

    return summaryParserTransport;
    
  }

  /**
   * Requires the root element to be named root; when a tag repeats, its later value overwrites the
   * earlier one.
   */
  private SummaryParserTransport parse(final XmlPullParser parser) 
      throws XmlPullParserException, IOException {
    
    parser.require(XmlPullParser.START_TAG, null, ROOT_TAG);
    
    summaryParserTransport = new SummaryParserTransport();
    
    while (parser.nextTag() == XmlPullParser.START_TAG) {
      
      final String tag = parser.getName();
      
      if (ERROR_TAG.equals(tag)) {
        
        summaryParserTransport.setError(parser.nextText());
        
      } else if (TOTAL_CUSTOMERS_TAG.equals(tag)) {
        
        final String totalCustomers = parser.nextText();
        summaryParserTransport.setTotalCustomers(totalCustomers);
        
      } else if (TOTAL_OUTAGES_TAG.equals(tag)) {
        
        final String totalOutages = parser.nextText();
        summaryParserTransport.setTotalOutages(totalOutages);
         
      } else if (DATE_GENERATED_TAG.equals(tag)) {
        
        final String dateGenerated = parser.nextText();
        summaryParserTransport.setDateGenerated(dateGenerated);
      
      } else if (CURR_CUSTOMERS_AFFECTED_TAG.equals(tag)) {
        
        final Vector<Summary> summaries = parseCurrentCustomersAffected(parser);
        summaryParserTransport.setSummaries(summaries);
      
      } else {
        
        Parsers.skipSubTree(parser);
        
      }
    }
    
    // Throws if the loop stopped on an end tag other than root's.
    parser.require(XmlPullParser.END_TAG, null, ROOT_TAG); 
    
    return summaryParserTransport;
    
  }
  
  /**
   * Returns null when curr_custs_aff has no areas child; with several, the last one's list is
   * kept.
   */
  private Vector<Summary> parseCurrentCustomersAffected(final XmlPullParser parser) 
  throws XmlPullParserException, IOException {
  
    Vector<Summary> summaries = null;
  
    parser.require(XmlPullParser.START_TAG, null, CURR_CUSTOMERS_AFFECTED_TAG);
    
    while (parser.nextTag() == XmlPullParser.START_TAG) {
      
      final String tag = parser.getName();
      
      if (AREAS_TAG.equals(tag)) {

        summaries = parseAffectedAreas(parser);
      
      } else {
        
        Parsers.skipSubTree(parser);
        
      }
    }
    
    parser.require(XmlPullParser.END_TAG, null, CURR_CUSTOMERS_AFFECTED_TAG); 
    
    return summaries;
    
  }
  
  /**
   * Joins the summaries of each area child in order; an areas element with no area children
   * returns an empty list.
   */
  private Vector<Summary> parseAffectedAreas(final XmlPullParser parser) 
    throws XmlPullParserException, IOException {
    
    Vector<Summary> summaries = null;
    
    parser.require(XmlPullParser.START_TAG, null, AREAS_TAG);
    
    summaries = new Vector<Summary>();
    
    while (parser.nextTag() == XmlPullParser.START_TAG) {
      
      final String tag = parser.getName();
      
      if (AREA_TAG.equals(tag)) {

        summaries.addAll(parseAffectedArea(parser));
      
      } else {
        
        Parsers.skipSubTree(parser);
        
      }
    }
    
    parser.require(XmlPullParser.END_TAG, null, AREAS_TAG); 
    
    return summaries;
    
  }
  
  /**
   * Reads one area's fields into a single Summary and recurses through any nested areas element,
   * so areas may nest to any depth.
   */
  private Vector<Summary> parseAffectedArea(final XmlPullParser parser) 
    throws XmlPullParserException, IOException {
    
    Vector<Summary> summaries = null;
    
    parser.require(XmlPullParser.START_TAG, null, AREA_TAG);
  
    summaries = new Vector<Summary>();
    
    Summary summary = new Summary();
    
    while (parser.nextTag() == XmlPullParser.START_TAG) {
      
      final String tag = parser.getName();
      
      if (COMPANY_TAG.equals(tag)) {

          // The company tag is not read, only skipped
          Parsers.skipSubTree(parser);
      
      } else if (UTILITY_TAG.equals(tag)) {

        summary.setUtility(parser.nextText());
      
      } else if (STATE_TAG.equals(tag)) {

        summary.setState(parser.nextText());
        
      } else if (AREA_NAME_TAG.equals(tag)) {

        summary.setAreaName(parser.nextText());
  
      } else if (CUSTOMERS_OUT_TAG.equals(tag)) {

        summary.setCustomersOut(parser.nextText());

      } else if (TOTAL_CUSTOMERS_IN_AREA_TAG.equals(tag)) {

        summary.setTotalCustomers(parser.nextText());
        
      } else if (ETR_TAG.equals(tag)) {

        summary.setEstimatedRestoration(parser.nextText());
  
      } else if (AREAS_TAG.equals(tag)) {

        summaries.addAll(parseAffectedAreas(parser));
  
      } else {
      
        Parsers.skipSubTree(parser);
      }
    }
    
    // A non-empty list means nested leaf areas were found, so this area counts as a parent and
    // goes to the shared superSummaries instead of the result. Example: area A holding areas with
    // leaves B and C returns [B, C] and adds A to superSummaries; a leaf, or an area whose nested
    // areas is empty, returns [itself].
    if (summaries.size() == 0) {
      summaries.add(summary);
    } else if (summary != null) {
      summaryParserTransport.superSummaries.add(summary);
    }
    
    parser.require(XmlPullParser.END_TAG, null, AREA_TAG); 
    
    return summaries;
    
  }

}
