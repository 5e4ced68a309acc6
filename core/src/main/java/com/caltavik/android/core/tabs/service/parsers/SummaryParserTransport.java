/*
 * Holds the results of one SummaryParser run as raw strings and Summary lists, with no conversion
 * or validation of the values.
 */
package com.caltavik.android.core.tabs.service.parsers;

import com.caltavik.android.core.tabs.model.Summary;

import java.util.Vector;

  public class SummaryParserTransport {
    
    private String error;
    private String totalCustomers;
    private String totalOutages;
    private String dateGenerated;
    /**
     * Leaf area summaries; null when the report had no curr_custs_aff areas element.
     */
    private Vector<Summary> summaries;
    /**
     * Starts as an empty Vector so SummaryParser can add parent areas directly through this public
     * field; the getter returns this same Vector, and the setter replaces it.
     */
    public Vector<Summary> superSummaries = new Vector<Summary>();

    public Vector<Summary> getSuperSummaries() {
      return superSummaries;
    }

    public void setSuperSummaries(Vector<Summary> superSummaries) {
      this.superSummaries = superSummaries;
    }

    public void setError(final String error) {
      this.error = error;
    }
    
    public String getError() {
      return error;
    }
    
    public void setTotalCustomers(final String totalCustomers) {
      this.totalCustomers = totalCustomers;
    }
    
    public String getTotalCustomers() {
      return totalCustomers;
    }
    
    public void setTotalOutages(final String totalOutages) {
      this.totalOutages = totalOutages;
    }
    
    public String getTotalOutages() {
      return totalOutages;
    }
    
    public String getDateGenerated() {
      return dateGenerated;
    }
    
    public void setDateGenerated(final String dateGenerated) {
      this.dateGenerated = dateGenerated;
    }
    
    public void setSummaries(final Vector<Summary> summaries) {
      this.summaries = summaries;
    }
    
    public Vector<Summary> getSummaries() {
      return summaries;
    }
    
  }
