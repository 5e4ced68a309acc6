/*
 * Holds one streetlight's map position, pole and light identifiers, owning organisation, incident
 * id and status. SLORequest fills it from asset data and raises the status to incident when a
 * matching incident exists.
 */
package com.caltavik.android.core.tabs.model;

import com.google.android.gms.maps.model.LatLng;

public class Streetlight {

    /**
     * Status codes pair with the TITLE_ strings below in order; TITLE_INCIDENT has the same text
     * as SLORequest.SLO_MSG_INCIDENT, which the map info window compares snippets against.
     */
    public final static int STATUS_WORKING = 1;
    public final static int STATUS_INCIDENT = 2;
    public final static int STATUS_USER_INCIDENT = 3;
    public final static String TITLE_WORKING = "There are no known outages for this light.";
    public final static String TITLE_INCIDENT = "We are aware of a problem with this light.";
    public final static String TITLE_USER_INCIDENT = "We have been notified of a problem with this light.";

    /**
     * One of the STATUS_ codes; the int default of 0 matches none of them until it is set.
     */
    private int status;
    private LatLng coordinate;
    private String poleNumber;
    private String lightId;
    private String incidentId;
    private int orgId;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public LatLng getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(LatLng coordinate) {
        this.coordinate = coordinate;
    }

    public String getPoleNumber() {
        return poleNumber;
    }

    public void setPoleNumber(String poleNumber) {
        this.poleNumber = poleNumber;
    }

    public String getLightId() {
        return lightId;
    }

    public void setLightId(String lightId) {
        this.lightId = lightId;
    }

    public String getIncidentId() { return incidentId; }

    public void setIncidentId(String incidentId) { this.incidentId = incidentId; }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }
}
