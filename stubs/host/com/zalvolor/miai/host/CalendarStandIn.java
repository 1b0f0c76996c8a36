package com.zalvolor.miai.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for the device's calendar provider (authority com.android.calendar), which these
 * machines lack. One calendar (id 1); events kept in memory: calendars and events are queried,
 * events inserted and deleted by id, and instances/when/{begin}/{end} gives the events that
 * overlap that window, ordered by their start, with begin and end columns. A selection
 * "column=value" keeps the rows whose column holds that value.
 */
public class CalendarStandIn extends ContentProvider {
    static final String[] EVENT_COLUMNS = {"_id", "calendar_id", "title", "description", "dtstart", "dtend", "allDay", "eventTimezone"};

    final List<ContentValues> calendars = new ArrayList<ContentValues>();
    final List<ContentValues> events = new ArrayList<ContentValues>();
    long nextId = 1;

    @Override
    public boolean onCreate() {
        ContentValues calendar = new ContentValues();
        calendar.put("_id", 1);
        calendar.put("calendar_displayName", "Personal");
        calendar.put("visible", 1);
        calendars.add(calendar);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("calendars")) {
            return rows(calendars, projection, selection);
        }
        if (path.get(0).equals("events")) {
            return rows(events, projection, selection);
        }
        // Each event gives exactly one instance from its dtstart and dtend. Recurring events are
        // not expanded, as the Android calendar provider's instances query does.
        long begin = Long.parseLong(path.get(2));
        long end = Long.parseLong(path.get(3));
        List<ContentValues> instances = new ArrayList<ContentValues>();
        for (ContentValues event : events) {
            if (event.getAsLong("dtstart") <= end && event.getAsLong("dtend") >= begin) {
                ContentValues instance = new ContentValues(event);
                instance.put("begin", event.getAsLong("dtstart"));
                instance.put("end", event.getAsLong("dtend"));
                instance.put("event_id", event.getAsLong("_id"));
                instances.add(instance);
            }
        }
        Collections.sort(instances, new Comparator<ContentValues>() {
            public int compare(ContentValues a, ContentValues b) {
                return a.getAsLong("begin").compareTo(b.getAsLong("begin"));
            }
        });
        return rows(instances, projection, selection);
    }

    Cursor rows(List<ContentValues> table, String[] projection, String selection) {
        // The selection is matched as a single column=value pair by string equality, not as the
        // SQL WHERE clause the Android provider takes.
        String[] where = selection == null ? null : selection.split("=");
        String[] columns = projection == null ? EVENT_COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : table) {
            if (where == null || String.valueOf(row.get(where[0].trim())).equals(where[1].trim())) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row.get(columns[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues event = new ContentValues(values);
        event.put("_id", nextId);
        if (!event.containsKey("allDay")) {
            event.put("allDay", 0);
        }
        events.add(event);
        return ContentUris.withAppendedId(uri, nextId++);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        int deleted = 0;
        for (ContentValues event : new ArrayList<ContentValues>(events)) {
            if (event.getAsLong("_id") == id) {
                events.remove(event);
                deleted++;
            }
        }
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and returns 0, where the Android provider updates the matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
