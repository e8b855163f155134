/*
 * Serializable event payload; start and end are epoch milliseconds converted from server seconds.
 */
package com.galvarex.cottonon.model;

import java.io.Serializable;

public class EventType implements Serializable {
    private static final long serialVersionUID = 1L;
	public long startDate, endDate;
	public String eventTitle;
	public String location;
	public String url;
	public String notes;
}
