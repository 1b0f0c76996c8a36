/*
 * Robolectric tests that call SMBUtils against the Samba server started by Samba.start and
 * CalendarService against the calendar content provider. Before each test, start brings up Samba,
 * launches the app to its home screen, and calls readCalendar once with that screen.
 * CalendarService reports back through static fields such as errorMessage, eventList and
 * myCalendarID. Its add calls hand some events to the calendar app as intents, which the tests
 * count through host.external.
 */
package com.zalvolor.miai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.zalvolor.miai.calendar.service.CalendarEvent;
import com.zalvolor.miai.calendar.service.CalendarService;
import com.zalvolor.miai.host.CalendarStandIn;
import com.zalvolor.miai.host.Host;
import com.zalvolor.miai.host.Samba;
import com.zalvolor.miai.materialdesign.RecyclerViewActivity;
import com.zalvolor.miai.network.SMBUtils;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** SMBUtils' public calls over the Samba of stubs/smb; CalendarService's add and delete. */
@RunWith(RobolectricTestRunner.class)
public class SharesAndCalendarCallsTest {
    static final long HOUR = 3600000L;
    /**
     * The format gives month name, two-digit day, 12-hour hour, AM/PM and year, with no minutes.
     * Only times on the hour come back unchanged after formatting and parsing.
     */
    static final SimpleDateFormat DIRECT = new SimpleDateFormat("MMMM dd hh aa yyyy", Locale.US);
    Host host;
    RecyclerViewActivity screen;
    String smb;

    @Before
    public void start() throws Exception {
        smb = Samba.start();
        host = new Host();
        host.launch();
        screen = host.home();
        CalendarService.readCalendar(screen);
    }

    @Test
    public void pingSMBLogsInToTheShare() {
        // With the right user and password, pingSMB gives false for the music share.
        assertFalse(new SMBUtils().pingSMB(smb, "music", Samba.USER, Samba.PASSWORD));
    }

    @Test
    public void smbListFilesListsTheTopLevel() {
        // The listing finishes off the test thread, which is why the test waits on the static
        // error flag before reading filePathList.
        new SMBUtils().SMBListFiles(smb, "video", Samba.USER, Samba.PASSWORD);
        assertNotNull(host.waitFor(() -> !SMBUtils.gotSMBAccessError));
        assertEquals(new HashSet<String>(Arrays.asList("smb://" + smb + "/video/Garden/", "smb://" + smb + "/video/Kitchen/")),
                new HashSet<String>(SMBUtils.filePathList));
    }

    @Test
    public void getSMBFileCopiesAFileOfThePingedShare() throws Exception {
        SMBUtils smbUtils = new SMBUtils();
        // getSMBFile reads from the share set by this ping, so the file path that follows is
        // relative to video.
        smbUtils.pingSMB(smb, "video", Samba.USER, Samba.PASSWORD);
        String dir = screen.getCacheDir().getPath();
        File copy = smbUtils.getSMBFile("Kitchen/Bread Baking Basics.mp4", dir, "bread.mp4");
        // The copy must match byte for byte the file under stubs/smb/video, the folder this Samba
        // serves as the video share.
        assertArrayEquals(Files.readAllBytes(new File("stubs/smb/video/Kitchen/Bread Baking Basics.mp4").toPath()),
                Files.readAllBytes(copy.toPath()));
        // a file the share lacks: nothing, and why
        assertNull(smbUtils.getSMBFile("Kitchen/Pie.mp4", dir, "pie.mp4"));
        // A missing file yields null, and the reason is left in the static error flag and message.
        assertTrue(SMBUtils.gotSMBAccessError && SMBUtils.smbAccessError.contains("cannot find the file"));
    }

    @Test
    public void listDomainsFindsNoBrowserOnLoopback() {
        // no master browser answers its NetBIOS query: nmbd serves no loopback interface
        new SMBUtils().listDomains();
        // Each domain found would be logged under the tag "debug" with " - domain,". None may
        // appear.
        assertTrue(ShadowLog.getLogsForTag("debug").stream().noneMatch(item -> item.msg.contains(" - domain,")));
    }

    /**
     * Rounds down to a whole minute by integer division. For example, 10:00:37.512 tomorrow
     * becomes 10:00:00.000, so the times the calendar round trips compare exactly.
     */
    static long tomorrow(int hour, int minute) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 1);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        return day.getTimeInMillis() / 60000 * 60000;
    }

    static ArrayList<String> events(RecyclerViewActivity screen) {
        // Rereads the calendar into eventList, then renders each event as "title begin-end" in
        // epoch milliseconds, which makes comparing lists simple.
        CalendarService.readCalendar(screen, 2, 0);
        ArrayList<String> events = new ArrayList<>();
        for (CalendarEvent event : CalendarService.eventList) {
            events.add(event.getTitle() + " " + event.getBegin().getTime() + "-" + event.getEnd().getTime());
        }
        return events;
    }

    @Test
    public void directAddEventPutsAnHourIntoTheCalendar() {
        long begin = tomorrow(10, 0);
        CalendarService.directAddEvent("Dentist", "Yearly checkup", DIRECT.format(begin));
        // directAddEvent takes only a start, and the stored event must end one hour later.
        assertEquals(Arrays.asList("Dentist " + begin + "-" + (begin + HOUR)), events(screen));
    }

    @Test
    public void unreadableDatesAddNothing() {
        long begin = tomorrow(10, 0);
        CalendarService.directAddEvent("Dentist", "", DIRECT.format(begin));
        int intents = host.external.size();
        CalendarService.directAddEvent("Lunch", "", "tomorrow noon");
        assertTrue(CalendarService.errorMessage.contains("Can not convert start date"));
        CalendarService.addMyEvent("smarch", "40", "10", "am", "Party");
        assertTrue(CalendarService.errorMessage.contains("Can not convert start date"));
        CalendarService.addEvent("tomorrow noon", "tomorrow one", "Review", "", "");
        assertTrue(CalendarService.errorMessage.contains("Can not convert start date"));
        // The start here is readable in addEvent's format but the end "noon" is not, so the error
        // moves on to the end date.
        CalendarService.addEvent(new SimpleDateFormat("MMMM dd, yyyy hh mm aa", Locale.US).format(begin), "noon", "Review", "", "");
        assertTrue(CalendarService.errorMessage.contains("Can not convert end date"));
        host.settle();
        assertEquals(intents, host.external.size());
        assertEquals(Arrays.asList("Dentist " + begin + "-" + (begin + HOUR)), events(screen));
    }

    /** The device's calendar provider, keeping the cursors it hands out; or a device with no calendar. */
    public static class Provider extends CalendarStandIn {
        /**
         * Every cursor this provider hands out is kept, so the test can check that the service
         * closed each one.
         */
        final ArrayList<Cursor> cursors = new ArrayList<>();
        boolean noCalendar;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = noCalendar && uri.getPath().equals("/calendars") ? new MatrixCursor(projection)
                    : super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void cursorsAreClosedAndAMissingCalendarIsSaid() {
        // Registers this provider under the calendar authority, so CalendarService queries go to
        // it.
        Provider provider = Robolectric.setupContentProvider(Provider.class, "com.android.calendar");
        long begin = tomorrow(18, 0);
        host.event("Gym", begin, begin + HOUR, false);
        CalendarService.readCalendar(screen);
        new CalendarService().DeleteEvent(1);
        // Reading the calendar and deleting event 1 together take exactly three queries, and every
        // one of their cursors must be closed afterwards.
        assertEquals(3, provider.cursors.size());
        for (Cursor cursor : provider.cursors) {
            assertTrue(cursor.isClosed());
        }
        provider.noCalendar = true;
        // Clearing the cached calendar id makes readCalendar look again, and this time it finds no
        // calendar.
        CalendarService.myCalendarID = null;
        CalendarService.readCalendar(screen);
        CalendarService.directAddEvent("Dentist", "", DIRECT.format(tomorrow(10, 0)));
        assertTrue(CalendarService.errorMessage.contains("no calendar"));
        // Zero events shows two things: Gym, the first event in this provider and so id 1, was
        // deleted, and the refused add inserted nothing.
        assertEquals(0, screen.getContentResolver().query(Events.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void addEventHandsTheEventToTheCalendarApp() {
        SimpleDateFormat format = new SimpleDateFormat("MMMM dd, yyyy hh mm aa", Locale.US);
        long begin = tomorrow(10, 30), end = tomorrow(11, 45);
        // addEvent does not insert. It hands an ACTION_INSERT intent to the calendar app, which
        // host.external records.
        CalendarService.addEvent(format.format(begin), format.format(end), "Review", "Room 4", "Plans");
        host.settle();
        Intent insert = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Review Room 4 Plans", insert.getStringExtra(Events.TITLE) + " "
                + insert.getStringExtra(Events.EVENT_LOCATION) + " " + insert.getStringExtra(Events.DESCRIPTION));
        // The begin and end extras must equal the parsed times to the millisecond, which holds
        // because tomorrow drops seconds.
        assertEquals(begin, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(end, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void deleteEventByIDDeletesThatEventOnly() {
        long begin = tomorrow(18, 0);
        host.event("Gym", begin, begin + HOUR, false).event("Choir", begin + 2 * HOUR, begin + 3 * HOUR, false);
        Cursor gym = screen.getContentResolver().query(Events.CONTENT_URI, null, "title=Gym", null, null);
        gym.moveToFirst();
        // deleteEventByID returns the number of rows deleted, here exactly one.
        assertEquals(1, new CalendarService().deleteEventByID(gym.getInt(0)));
        assertEquals(Arrays.asList("Choir " + (begin + 2 * HOUR) + "-" + (begin + 3 * HOUR)), events(screen));
    }

    @Test
    public void onlyFutureEventsAndOnlyWithWritePermission() {
        int intents = host.external.size();
        CalendarService.directAddEvent("Old", "", "January 01 10 AM 2000");
        // Past dates are refused both by directAddEvent and by addEvent, and neither sends an
        // intent.
        assertTrue(CalendarService.errorMessage.contains("Only future events"));
        CalendarService.addEvent("January 01, 2000 10 00 AM", "January 01, 2000 11 00 AM", "Old", "", "");
        assertTrue(CalendarService.errorMessage.contains("Only future events"));
        host.settle();
        assertEquals(intents, host.external.size());

        // With write permission denied, the add is refused with a message and the provider stays
        // empty.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        CalendarService.directAddEvent("Dentist", "", DIRECT.format(tomorrow(10, 0)));
        assertTrue(CalendarService.errorMessage.contains("allow Calendar write permission"));
        assertEquals(0, screen.getContentResolver().query(Events.CONTENT_URI, null, null, null, null).getCount());
    }
}
