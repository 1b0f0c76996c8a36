package com.zalvolor.miai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.CalendarContract;

import com.zalvolor.miai.host.Host;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarBibleTest {
    static final long HOUR = 3600000L, DAY = 24 * HOUR;
    Host host;

    @Before
    public void start() {
        host = new Host().at(40.758, -73.9855, "1560 Broadway", "New York", "New York", "10036");
        host.launch();
        assertNotNull(host.home());
    }

    @Test
    public void calendarTellsTheComingWeek() {
        assertTrue(host.type("calendar").contains("no events"));
        Calendar dentist = Calendar.getInstance(Locale.US);
        dentist.add(Calendar.DAY_OF_YEAR, 2);
        dentist.set(Calendar.HOUR_OF_DAY, 9);
        dentist.set(Calendar.MINUTE, 30);
        Calendar holiday = new GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"), Locale.US);
        holiday.setTimeInMillis(System.currentTimeMillis() / DAY * DAY + 3 * DAY);
        long now = System.currentTimeMillis();
        host.event("Dentist", dentist.getTimeInMillis(), dentist.getTimeInMillis() + HOUR, false)
                .event("Holiday", holiday.getTimeInMillis(), holiday.getTimeInMillis() + DAY, true)
                .event("Last meeting", now - 3 * DAY, now - 3 * DAY + HOUR, false)
                .event("Far trip", now + 10 * DAY, now + 10 * DAY + HOUR, false);
        String reply = host.type("calendar");
        assertTrue(reply, reply.contains(String.format(Locale.US, "%tA %<tB %<te at 9:30 AM: Dentist.", dentist)));
        assertTrue(reply, reply.contains(String.format(Locale.US, "%tA %<tB %<te, all day: Holiday.", holiday)));
        assertFalse(reply, reply.contains("Last meeting") || reply.contains("Far trip"));
    }

    @Test
    public void addEventHandsItToTheCalendarApp() {
        String reply = host.type("add event december 31st 11 pm party");
        assertTrue(reply, reply.contains("party"));
        Intent insert = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("party", insert.getStringExtra(CalendarContract.Events.TITLE));
        long begin = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), Calendar.DECEMBER, 31, 23, 0).getTimeInMillis();
        assertEquals(begin, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(begin + HOUR, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void pastDateAndMissingWordsAreSaid() {
        int intents = host.external.size();
        assertTrue(host.type("create event january 1 12 am old").contains("Only future events can be added"));
        assertTrue(host.type("add event december 24").contains("hour, am or pm, title"));
        assertTrue(host.type("add event smarch 40 10 am party").contains("Please say the month, day, hour, am or pm and title"));
        assertEquals(intents, host.external.size());
        assertNotNull(host.type("hello"));
    }

    @Test
    public void bibleReadsVerseAndChapter() {
        String reply = host.type("bible read john chapter 3 verse 16");
        assertTrue(reply, reply.contains("John 3:16") && reply.contains("For God so loved the world"));
        reply = host.type("bible read 1st john chapter 4 verse 8");
        assertTrue(reply, reply.contains("1 John 4:8") && reply.contains("for God is love"));
        reply = host.type("bible read psalms chapter 23");
        assertTrue(reply, reply.contains("The LORD is my shepherd") && reply.contains("dwell in the house of the LORD for ever"));
    }

    @Test
    public void chapterPastTheBooksEnd() {
        assertTrue(host.type("bible read john chapter 22 verse 1").contains("Could not do Bible search"));
        // a chapter or verse keyword without its number
        assertTrue(host.type("bible read john chapter").contains("There is no such chapter"));
        assertTrue(host.type("bible read 1st john chapter 4 verse").contains("There is no such verse"));
    }

    @Test
    public void searchWithAnd() {
        String reply = host.type("bible search turtle and swallow");
        assertTrue(reply, reply.contains("Verses with turtle and swallow: 1") && reply.contains("Jeremiah 8:7"));
    }

    @Test
    public void searchWithOrAndOneWord() {
        String reply = host.type("bible search turtle or swallow");
        int verses = count(reply);
        assertTrue(reply, reply.contains("Verses with turtle or swallow: " + verses) && verses > 1);
        for (String verse : reply.split("<p>")) {
            assertTrue(verse, !verse.startsWith("<b>") || verse.toLowerCase(Locale.US).matches("(?s).*(turtle|swallow).*"));
        }
        assertTrue(reply, reply.contains("Jeremiah 8:7") && reply.contains("Song 2:12") && reply.contains("Psalms 84:3"));
        // "cormorant" holds "or" but is one word
        reply = host.type("bible search cormorant");
        assertTrue(reply, reply.contains("Verses with cormorant: 4"));
    }

    static int count(String reply) {
        Matcher m = Pattern.compile("<p><b>").matcher(reply);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }
}
