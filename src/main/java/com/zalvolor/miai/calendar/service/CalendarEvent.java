/*
 * Holds one calendar event's title, start, end and all-day flag, all fixed at construction. The
 * natural order compares start times, so sorting a list of these puts the earliest start first.
 */
package com.zalvolor.miai.calendar.service;

import java.util.Date;

/**
 * One event instance read from the calendar provider. Events sort by their start.
 */
public class CalendarEvent implements Comparable<CalendarEvent> {
    private String title;
    private Date begin, end;
    private boolean allDay;

    public CalendarEvent(String title, Date begin, Date end, boolean allDay) {
        this.title = title;
        this.begin = begin;
        this.end = end;
        this.allDay = allDay;
    }

    public String getTitle() {
        return title;
    }

    public Date getBegin() {
        return begin;
    }

    public Date getEnd() {
        return end;
    }

    public boolean isAllDay() {
        return allDay;
    }

    @Override
    public int compareTo(CalendarEvent other) {
        // Two events with the same start compare as equal. A null start on either side throws a
        // NullPointerException.
        return getBegin().compareTo(other.begin);
    }
}
