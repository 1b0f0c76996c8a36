/*
 * Reads and adds device calendar events through Android's calendar content provider, keeping
 * shared results and settings in static fields. readCalendar needs to run first: it stores the
 * Context, the ContentResolver, the calendar id set and the first calendar id, and the add methods
 * rely on mContext and myCalendarID. Reading gathers event instances from every calendar in a time
 * window around now, keeps only the first event for each title, and sorts the combined list.
 * Adding either inserts a row directly or opens a calendar app's insert screen through an intent,
 * and problems are reported through errorMessage instead of exceptions. The instance methods
 * delete events by id.
 */
package com.zalvolor.miai.calendar.service;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.zalvolor.miai.materialdesign.RecyclerViewActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class CalendarService {
    /**
     * Replaced by each readCalendar call and holds events from all calendars merged into one list,
     * sorted by CalendarEvent's own ordering.
     */
    public static List<CalendarEvent> eventList;
    /**
     * Set only by readCalendar, so the add methods throw a NullPointerException if they are called
     * before it when they reach mContext.
     */
    static Context mContext;
    public static ContentResolver contentResolver;
    /**
     * Assigned only while null, so it keeps the first id seen by the first readCalendar call
     * across later calls; HashSet iteration order decides which calendar that is.
     */
    public static Integer myCalendarID;
    public static HashSet<String> calendarIds;
    static final String TAG = "CalendarService";
    /**
     * Scratch values overwritten by every add method, so one call's parsed dates do not survive
     * the next call.
     */
    static SimpleDateFormat sdf;
    static Calendar cal = new GregorianCalendar();
    static Calendar cal2 = new GregorianCalendar();
    static Date date1, date2;
    /**
     * Cleared at the start of each read or add call and set when a date fails to parse, the start
     * is in the past, no calendar id is known, or write permission is missing.
     */
    public static String errorMessage = "";

    // Reads events from one day before to one day after now
    public static void readCalendar(Context context) {
        // With 1 day and 0 hours, the window runs from 24 hours before now to 24 hours after now.
        readCalendar(context, 1, 0);
    }

    /**
     * Both ends of the window move by numberOfDays days plus hoursAhead hours; for example, 2 days
     * and 3 hours gives now minus 51 hours to now plus 51 hours.
     */
    public static void readCalendar(Context context, int numberOfDays,
                                    int hoursAhead) {
        contentResolver = context.getContentResolver();
        mContext = context;
        errorMessage = "";
        // The projection order matters: getCalendarIds reads the id, name and visible columns by
        // position 0, 1 and 2.
        Cursor cursor = contentResolver.query(
                Uri.parse("content://com.android.calendar/calendars"),
                (new String[] { "_id", "calendar_displayName",
                        "visible" }), null, null, null);
        // A null cursor makes getCount throw inside getCalendarIds, where it is caught, so the
        // result is then an empty set and no events are read.
        calendarIds = getCalendarIds(cursor);
        if (cursor != null) {
            cursor.close();
        }
        HashMap<String, List<CalendarEvent>> eventMap = new HashMap<String, List<CalendarEvent>>();
        eventList = new ArrayList<CalendarEvent>();
        for (String id: calendarIds) {
            if (myCalendarID == null) {
                myCalendarID = Integer.parseInt(id);
            }
            Uri.Builder builder = Uri.parse(
                    "content://com.android.calendar/instances/when")
                    .buildUpon();
            // Now is taken again for each calendar, so the windows of different calendars can
            // differ by a few milliseconds.
            long now = (new Date()).getTime();
            // The long casts keep the millisecond products from overflowing int for large day or
            // hour counts.
            long daysMillis = ((long) numberOfDays) * 24 * 60 * 60 * 1000;
            long hoursAheadMillis = ((long) hoursAhead )* 60 * 60 * 1000;
            // The instances endpoint takes the window start and end in milliseconds as path
            // segments and returns one row per occurrence, so recurring events appear once per
            // repeat.
            ContentUris.appendId(builder, now - daysMillis - hoursAheadMillis);
            ContentUris.appendId(builder, now + daysMillis + hoursAheadMillis);

            // The selection limits rows to this calendar, and the ordering returns occurrences by
            // start day and then start minute.
            Cursor eventCursor = contentResolver
                    .query(builder
                                    .build(),
                            new String[] { "title", "begin", "end", "allDay" },
                            "calendar_id=" + id, null,
                            "startDay ASC, startMinute ASC");
            if (eventCursor != null) {
                if (eventCursor.getCount() > 0) {
                    // The first row is loaded before the loop because the loop advances with
                    // moveToNext before each read.
                    eventCursor.moveToFirst();
                    CalendarEvent calEvent = loadEvent(eventCursor);
                    // Deduplication is by title, ignoring case, across all calendars, so only the
                    // earliest occurrence of a recurring event in this calendar is kept.
                    if (!checkIfEventIsThere(eventList, calEvent.getTitle())) {
                        eventList.add(calEvent);
                    }

                    while (eventCursor.moveToNext()) {
                        calEvent = loadEvent(eventCursor);
                        if (!checkIfEventIsThere(eventList, calEvent.getTitle())) {
                            eventList.add(calEvent);
                        }
                    }
                    // The shared list is sorted again after each calendar that returned rows.
                    Collections.sort(eventList);
                    eventMap.put(id, eventList);
                }
                eventCursor.close();
            }
        }
    }

    public static void directAddEvent(String eventTitle, String description, String thedate) {
        ContentResolver cr = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        // The pattern expects a full month name, a day, a 12-hour hour, an AM/PM marker and a
        // four-digit year, with no minutes, so direct inserts start on the hour.
        sdf = new SimpleDateFormat("MMMM dd hh aa yyyy");
        errorMessage = "";
        // On a parse failure nothing is added, and errorMessage says why.
        try {
            date1 = sdf.parse(thedate);
            cal = Calendar.getInstance();
            cal.setTime(date1);
        } catch (Exception e) {
            errorMessage = " . Can not convert start date.";
            e.printStackTrace();
            return;
        }
        long startMillis = cal.getTimeInMillis();
        // one hour after the start
        long endMillis = cal.getTimeInMillis() + DateUtils.HOUR_IN_MILLIS;

        // A result of zero or less means the parsed start is now or later.
        boolean futureDate = new Date().compareTo(date1) <= 0;
        if (!futureDate) {
            errorMessage = " . Only future events can be added to your Calendar. ";
            Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
        } else {
            values.put( CalendarContract.Events.DTSTART, startMillis);
            values.put(CalendarContract.Events.DTEND, endMillis);
            values.put(CalendarContract.Events.TITLE, eventTitle);
            values.put(CalendarContract.Events.DESCRIPTION, description);
            // Without a calendar id found by readCalendar there is no calendar to insert into.
            if (myCalendarID != null) {
                values.put(CalendarContract.Events.CALENDAR_ID, myCalendarID);
            } else {
                errorMessage = " . There is no calendar on this device to add the event to. ";
                return;
            }
            // The calendar provider needs a time zone on inserted events, so the device default is
            // used.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            // Write permission is checked at run time, and without it nothing is inserted and the
            // user sees a toast.
            if (ContextCompat.checkSelfPermission( mContext, android.Manifest.permission.WRITE_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED) {
                Uri eventsUri = cr.insert( CalendarContract.Events.CONTENT_URI, values);
                // get the event ID that is the last element in the Uri
                long eventID = Long.parseLong(eventsUri.getLastPathSegment());
            } else {
                errorMessage = "Please allow Calendar write permission " +
                        "so events can be added to your Calendar.";
                Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The year is always the current one; for example, a month earlier in the year parses to a
     * past date and is rejected as not in the future.
     */
    public static void addMyEvent(String month, String day, String time, String ampm, String eventDesc) {

        sdf = new SimpleDateFormat("MMMM dd hh aa yyyy");
        cal = Calendar.getInstance();
        // The AM/PM part is lowercased before it is appended to the string to be parsed.
        String startDate = month + " " + day + " " + time + " " + ampm.toLowerCase() + " " + cal.get(Calendar.YEAR);
        errorMessage = "";
        try {
            date1 = sdf.parse(startDate);
            cal = Calendar.getInstance();
            cal.setTime(date1);
        } catch (Exception e) {
            errorMessage = " . Can not convert start date.";
            e.printStackTrace();
            return;
        }

        // Presently only a 1 hr default duration is used

        Intent intent = new Intent(Intent.ACTION_INSERT);
        // This MIME type opens a calendar app's event editor, where the user confirms the event,
        // instead of writing to the provider.
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra(Events.TITLE, eventDesc);

        boolean isFutureDate = new Date().compareTo(date1) <= 0;
        if (!isFutureDate) {
            errorMessage = ". Only future events can be added to your Calendar.";
            Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
        } else {
            intent.putExtra(Events.ALL_DAY, false);
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal.getTimeInMillis());
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cal.getTimeInMillis() + DateUtils.HOUR_IN_MILLIS);
            // The description gets a fixed prefix, while the title is eventDesc unchanged.
            intent.putExtra(Events.DESCRIPTION, "My Event " + eventDesc);
            mContext.startActivity(intent);
        }
    }

    /**
     * Both dates use a pattern of full month name, day, comma, year, hour, minute and AM/PM; only
     * the start is checked against now, and the end is passed on as parsed.
     */
    public static void addEvent(String startDate, String endDate,
                                String eventTitle, String location, String desc) {

        sdf = new SimpleDateFormat("MMMM dd, yyyy hh mm aa");
        errorMessage = "";

        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra(Events.TITLE, eventTitle);
        // location and desc must be non-null, and empty strings leave the matching extra unset.
        if (location.length() > 0) {
            intent.putExtra(Events.EVENT_LOCATION, location);
        }
        if (desc.length() > 0) {
            intent.putExtra(Events.DESCRIPTION, desc);
        }

        // Parsing happens after the intent is built, so a failure discards the intent without
        // starting anything.
        try {
            date1 = sdf.parse(startDate);
            cal = Calendar.getInstance();
            cal.setTime(date1);
        } catch (Exception e) {
            errorMessage = " . Can not convert start date.";
            e.printStackTrace();
            return;
        }

        try {
            date2 = sdf.parse(endDate);
            cal2 = Calendar.getInstance();
            cal2.setTime(date2);
        } catch (Exception e) {
            errorMessage = " . Can not convert end date.";
            e.printStackTrace();
            return;
        }
        boolean isFutureDate = new Date().compareTo(date1) <= 0;
        if (!isFutureDate) {
            errorMessage = " . Only future events can be added to your Calendar. ";
            Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
        } else {
            intent.putExtra(Events.ALL_DAY, false);
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal.getTimeInMillis());
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cal2.getTimeInMillis());
            mContext.startActivity(intent);
        }
    }

    /**
     * Linear scan that returns false for an empty list; a null title throws when equalsIgnoreCase
     * is called on it.
     */
    public static boolean checkIfEventIsThere(List<CalendarEvent> eventList,
                                              String title) {
        boolean found = false;
        for (int i = 0; i < eventList.size(); i++) {
            if (title.equalsIgnoreCase(eventList.get(i).getTitle())) {
                found = true;
                break;
            }
        }
        return found;
    }

    private static CalendarEvent loadEvent(Cursor eventCursor) {
        String eventName = eventCursor.getString(0);
        long startDate = eventCursor.getLong(1);
        long endDate = eventCursor.getLong(2);
        // allDay is read as a string, and any value other than "0" counts as an all-day event.
        boolean allday = !eventCursor.getString(3).equals("0");
        return new CalendarEvent(eventName, new Date(
                startDate), new Date(endDate), allday);
    }

    /**
     * Every calendar row's id is added whatever its visible value, and ids stay strings so they
     * can be joined into selection text.
     */
    private static HashSet<String> getCalendarIds(Cursor cursor) {
        HashSet<String> calendarIds = new HashSet<String>();
        try {
            // A new cursor sits before its first row, so moveToNext alone visits every row.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String _id = cursor.getString(0);
                    String displayName = cursor.getString(1);
                    Boolean selected = !cursor.getString(2).equals("0");
                    calendarIds.add(_id);
                }
            }
        } catch (AssertionError ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return calendarIds;
    }


    /**
     * Deletes each event of one calendar with its own delete call, using the legacy authority and
     * selection column on Eclair MR1 and older platforms.
     */
    private void deleteAllEventsFromCalendar(int id) {
        Uri eventUri;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
            eventUri = Uri.parse("content://calendar/events");
        } else {
            eventUri = Uri.parse("content://com.android.calendar/events");
        }

        ContentResolver resolver = mContext.getContentResolver();

        Cursor event_cursor;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
            event_cursor = resolver.query(eventUri, new String[]{"_id"},
                    "Calendars._id=" + id, null, null);
        } else {
            event_cursor = resolver.query(eventUri, new String[]{"_id"},
                    "calendar_id" + "=" + id, null, null);
        }

        while (event_cursor.moveToNext()) {
            long eventID = event_cursor.getLong(event_cursor.getColumnIndex("_id"));
            Uri uri = ContentUris.withAppendedId(eventUri, eventID);
            resolver.delete(uri, null, null);
        }

        event_cursor.close();
    }

    /**
     * Returns the number of deleted rows, which is 0 when no event has that id, and shows the
     * toast whatever that count is.
     */
    public int deleteEventByID(int eventID) {

        ContentResolver cr = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
        int rows = mContext.getContentResolver().delete(deleteUri, null, null);
        Log.i(TAG, "Rows deleted: " + rows);

        Toast.makeText(mContext, "Event deleted", Toast.LENGTH_LONG).show();

        return rows;
    }

    /**
     * Issues the same delete for the given id once for each row that the unfiltered events query
     * returns, so an empty table means no delete is issued.
     */
    public void DeleteEvent(int id) {
        Uri eventUri = Uri.parse("content://com.android.calendar/events");
        Cursor cursor = mContext.getContentResolver().query(eventUri, null, null,
                null, null);
        while (cursor.moveToNext()) {
            Uri deleteUri = ContentUris.withAppendedId(eventUri, id);
            mContext.getContentResolver().delete(deleteUri, null, null);
        }
        cursor.close();
    }

    /**
     * Returns 0 without deleting when RecyclerViewActivity.mActivity is null, and otherwise
     * deletes through the base Uri found by getMyCalendarUriBase.
     */
    private int DeleteCalendarEntry(int entryID) {
        int iNumRowsDeleted = 0;
        Uri EVENTS_URI = null;
        if (RecyclerViewActivity.mActivity != null) {
            EVENTS_URI = Uri.parse(getMyCalendarUriBase(RecyclerViewActivity.mActivity) + "events");
            Uri eventUri = ContentUris.withAppendedId(EVENTS_URI, entryID);
            iNumRowsDeleted = mContext.getContentResolver()
                    .delete(eventUri, null, null);
        }
        return iNumRowsDeleted;
    }

    /**
     * Tries the legacy calendar authority first and then the current one, swallowing query
     * exceptions, and returns null when neither yields a cursor; the trailing slash lets callers
     * append a table name such as events.
     */
    private String getMyCalendarUriBase(Activity act) {
        String calendarUriBase = null;
        Uri calendars = Uri.parse("content://calendar/calendars");
        Cursor managedCursor = null;
        try {
            managedCursor = act.managedQuery(calendars, null,
                    null, null, null);
        } catch (Exception e) {
        }
        if (managedCursor != null) {
            calendarUriBase = "content://calendar/";
        } else {
            calendars = Uri.parse("content://com.android.calendar/calendars");
            try {
                managedCursor = act.managedQuery(calendars,
                        null, null, null, null);
            } catch (Exception e) {
            }
            if (managedCursor != null) {
                calendarUriBase = "content://com.android.calendar/";
            }
        }
        return calendarUriBase;
    }
}
