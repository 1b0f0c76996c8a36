/*
 * Turns one recognized command into a reply. A local "message" broadcast of type
 * interpret_text_matches makes the receiver take the first of TTSProxy.matches, reset the
 * per-command flags and start an Interpretation task. On the worker thread, interpret tests the
 * lower-cased text against each command in turn and hands it to one helper. A helper may call web
 * services or read the config JSON, the calendar, the bible helper or SMB shares. Work that must
 * touch the screen or a player is left as a Runnable, which runs on the main thread after the
 * reply is broadcast as speech_recognition.
 */
package com.zalvolor.miai.logic;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.zalvolor.miai.bible.BibleUtils;
import com.zalvolor.miai.calendar.service.CalendarEvent;
import com.zalvolor.miai.calendar.service.CalendarService;
import com.zalvolor.miai.location.GoogleRadarUtils;
import com.zalvolor.miai.materialdesign.MainActivity;
import com.zalvolor.miai.materialdesign.RecyclerViewActivity;
import com.zalvolor.miai.media.MediaURLPlayer;
import com.zalvolor.miai.network.SMBUtils;
import com.zalvolor.miai.network.SocketUtils;
import com.zalvolor.miai.pojo.MyPlace;
import com.zalvolor.miai.speech.GoogleSrListener;
import com.zalvolor.miai.speech.Speaker;
import com.zalvolor.miai.speech.TTSProxy;
import com.zalvolor.miai.utils.InNumerals5Digits;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The interpreter. Its receiver takes "interpret_text_matches" messages, interprets the best of
 * TTSProxy.matches off the main thread, and answers with a "speech_recognition" message, which
 * TTSProxy speaks and shows as a card. Like TTSProxy, the receiver is live as soon as an instance
 * exists.
 */
public class TIIProxy extends IntentService {
    static final String TAG = "TIIProxy";

    /**
     * Set while a config screen is open: input is ignored until it is cleared.
     */
    public static boolean stopTemporarily = false;

    /**
     * Only recite sets this: true for an audio episode, false for a video one.
     */
    public static boolean isPlayingPodcast = false;

    /**
     * callPlace sets this when it starts a call. The receiver clears it, together with
     * isNavigating, at the next command.
     */
    public static boolean isCallingSomeone = false;

    public static boolean isNavigating = false;

    /**
     * At most one player is held here, because playAudio destroys the current one before it
     * creates the next.
     */
    public static MediaURLPlayer mplayer = null;

    /**
     * The article links of the last headlines, in the order of their " goto article." markers.
     */
    public static List<String> headlineUrls = new ArrayList<String>();

    /**
     * The episodes of the last "podcast {name}" ({title, link, enclosure url, enclosure type}),
     * and that podcast's config entry, for "recite {n}".
     */
    public static List<String[]> episodes = new ArrayList<String[]>();

    /**
     * Config entry of the podcast whose list is in episodes. recite reads its name and category
     * for the video view.
     */
    public static JSONObject podcast = null;

    /**
     * The activity passed to CalendarService.readCalendar. It stays null until setCaller is
     * called.
     */
    static RecyclerViewActivity caller = null;

    public static void setCaller(RecyclerViewActivity activity) {
        caller = activity;
    }

    /**
     * Acts only on messages whose type extra is interpret_text_matches, and on none while
     * stopTemporarily is set. Other messages on the same action fall through, including the
     * speech_recognition replies that sendReply broadcasts.
     */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("interpret_text_matches".equalsIgnoreCase(intent.getStringExtra("type")) && !stopTemporarily) {
                List<String> matches = TTSProxy.matches;
                // A null or empty match list, or a null first match, becomes the empty command,
                // which interpret answers with a prompt.
                String input = (matches != null && matches.size() > 0 && matches.get(0) != null) ? matches.get(0) : "";
                // Each command gets its own card and is spoken from its first sentence.
                RecyclerViewActivity.haveAddNewCard = false;
                Speaker.wordSplitPosition = 0;
                // Only "get details" makes a rating card; a new command means the user is back
                // from the dialer or the navigator.
                RecyclerViewActivity.isThisPlaceDetails = false;
                isCallingSomeone = false;
                isNavigating = false;
                // A new task is made for each command, because an AsyncTask instance can be
                // executed only once.
                new Interpretation().execute(input);
            }
        }
    };

    public TIIProxy() {
        // The no-argument constructor lets the platform create the service. The name only labels
        // the IntentService's worker thread.
        this(TIIProxy.class.getName());
    }

    public TIIProxy(String name) {
        super(name);
    }

    /**
     * The receiver is registered once the context is attached, as the constructor has none yet.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // This is the same action that sendReply broadcasts on, which is why the receiver filters
        // on the type extra.
        LocalBroadcastManager.getInstance(this).registerReceiver(bReceiver,
                new IntentFilter("message"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents delivered to the service are only logged. All commands arrive through the
        // receiver instead.
        Log.i(TAG, "TIIProxy-->onHandleIntent");
    }

    /**
     * Works out the reply in the background. An action that must touch the screen, other
     * activities or the player is kept in then and run on the main thread after the reply is
     * sent. An empty reply sends nothing (the action answers later itself).
     */
    class Interpretation extends AsyncTask<String, Void, String> {
        /**
         * The command as spoken, trimmed but not lower-cased. It becomes the request shown on the
         * reply card and the command of a place search.
         */
        String input = "";
        /**
         * A helper sets this on the worker thread, and onPostExecute runs it on the main thread
         * after any reply has been sent. It stays null for commands that answer in words only.
         */
        Runnable then = null;

        @Override
        protected String doInBackground(String... strings) {
            input = strings[0].trim();
            try {
                // Commands match in US-locale lower case, so spoken capitals and locale-specific
                // case rules do not change which command is chosen.
                return interpret(this, input.toLowerCase(Locale.US));
            } catch (Exception e) {
                Log.e(TAG, "interpret error: " + e.getMessage());
                // Every exception from a helper ends here as an apology card, including the
                // RuntimeException that encyclopedia wraps around its failures.
                return ". Sorry, something went wrong with: " + input + ". ";
            }
        }

        @Override
        protected void onPostExecute(String reply) {
            // An empty reply means the answer comes later, either from the Runnable or from the
            // activity that it starts.
            if (reply.length() > 0) {
                sendReply(input, reply);
            }
            if (then != null) {
                then.run();
            }
        }
    }

    /**
     * The reply for one command, in lower case. Longer commands that begin like shorter ones are
     * tested first.
     */
    String interpret(Interpretation task, String cmd) throws Exception {
        // The receiver passes "" when there was no usable match, which lands here.
        if (cmd.length() == 0) {
            return ". I did not get a command. Please say or type one of the commands from the help screen. ";
        }
        if (cmd.equals("hello")) {
            return ". Hello, I am MiAI, your assistant. What can I do for you? ";
        }
        if (cmd.equals("date")) {
            // updateTime refreshes the static date and time strings read on the next line.
            RecyclerViewActivity.updateTime();
            return ". Today is " + RecyclerViewActivity.myBasicDate + ". ";
        }
        if (cmd.equals("time")) {
            RecyclerViewActivity.updateTime();
            return ". The time is " + RecyclerViewActivity.myBasicTime + ". ";
        }
        if (cmd.startsWith("calculate")) {
            // Because this is a prefix test, "calculate" alone reaches calculate with an empty
            // expression and gets its usage reply.
            return calculate(cmd.substring("calculate".length()).trim());
        }
        if (cmd.equals("stop listening")) {
            // The recognizer and the UI are changed on the main thread, after the reply has been
            // broadcast.
            task.then = new Runnable() {
                public void run() {
                    GoogleSrListener.stopListening();
                    RecyclerViewActivity.updateUiForNotListening();
                }
            };
            return ". OK, I will stop listening now. To wake me up again, click on the ear icon in the app. ";
        }
        if (cmd.equals("exit")) {
            task.then = new Runnable() {
                public void run() {
                    RecyclerViewActivity.endApp();
                }
            };
            return ". Goodbye. ";
        }
        if (cmd.equals("joke") || cmd.equals("jokes")) {
            // The trailing s chooses the plural. For example, "jokes" returns REPEAT_PHRASE_MAX
            // jokes, one per line, while "joke" returns one.
            return phrases("joke", RecyclerViewActivity.jokes_array, cmd.endsWith("s"));
        }
        if (cmd.equals("tongue twister") || cmd.equals("tongue twisters")) {
            return phrases("twister", RecyclerViewActivity.ttwister_array, cmd.endsWith("s"));
        }
        if (cmd.equals("riddle") || cmd.equals("riddles")) {
            return phrases("riddle", RecyclerViewActivity.riddle_array, cmd.endsWith("s"));
        }
        if (cmd.equals("famous quote") || cmd.equals("famous quotes")) {
            return phrases("famous_quotes", RecyclerViewActivity.famousQuotes_array, cmd.endsWith("s"));
        }
        if (cmd.startsWith("quote topic")) {
            return quoteTopic(cmd.substring("quote topic".length()).trim());
        }
        // location and places
        if (cmd.equals("where am i")) {
            return whereAmI();
        }
        if (cmd.startsWith("find an ") || cmd.startsWith("find a ")) {
            // 8 and 7 are the lengths of the two prefixes. For example, "find an atm" leaves
            // "atm", and "find a gas station" leaves "gas station".
            return findPlace(task, cmd.substring(cmd.startsWith("find an ") ? 8 : 7).trim());
        }
        if (cmd.equals("next place")) {
            return nextPlace(task);
        }
        if (cmd.equals("goto place")) {
            return gotoPlace(task);
        }
        if (cmd.equals("get details")) {
            return getDetails(task);
        }
        if (cmd.equals("call place")) {
            return callPlace(task);
        }

        // encyclopedia
        if (cmd.startsWith("search for ")) {
            // A new search clears the stored titles, so result numbers restart at 1.
            searchTerms = cmd.substring("search for ".length()).trim();
            searchTitles.clear();
            return searchPage(0);
        }
        if (cmd.equals("page next")) {
            if (searchTerms.length() == 0) {
                return ". Please search for something first, as in: search for rivers. ";
            }
            // searchNextOffset is -1 both before any page is read and after a page that reports no
            // continuation.
            if (searchNextOffset < 0) {
                return ". There are no more results for " + searchTerms + ". ";
            }
            return searchPage(searchNextOffset);
        }
        if (cmd.startsWith("result details")) {
            return resultDetails(task, cmd.substring("result details".length()).trim());
        }
        if (cmd.startsWith("definition of ")) {
            return intro(cmd.substring("definition of ".length()).trim());
        }
        if (cmd.startsWith("who is ") || cmd.startsWith("who was ")) {
            return intro(cmd.substring(cmd.startsWith("who is ") ? "who is ".length() : "who was ".length()).trim());
        }
        // This test must come before the "what is " prefix below, or that prefix would send this
        // command to intro.
        if (cmd.equals("what is my ip")) {
            JSONObject user = encyclopedia("/w/api.php?action=query&meta=userinfo&format=json").optJSONObject("query").optJSONObject("userinfo");
            return ". Your IP address is " + user.optString("name") + ". ";
        }
        if (cmd.startsWith("what is ")) {
            return intro(cmd.substring("what is ".length()).trim());
        }
        if (cmd.equals("this day in history")) {
            return thisDayInHistory();
        }
        if (cmd.startsWith("get picture of ")) {
            return pictures(task, cmd.substring("get picture of ".length()).trim());
        }

        // feeds, weather, earthquakes, stock quotes, podcasts
        if (cmd.equals("news") || cmd.equals("sports") || cmd.equals("trending")) {
            // The command serves as both name and category. For example, "news" needs an rss_feeds
            // entry named news in the category news.
            JSONObject feed = configEntry("rss_feeds", cmd, cmd);
            if (feed == null) {
                return ". There is no feed with the name " + cmd + " and the category " + cmd + " in the configuration. ";
            }
            return headlines(feed);
        }
        if (cmd.equals("weather")) {
            return weather();
        }
        if (cmd.equals("forecast")) {
            return forecast();
        }
        if (cmd.equals("get earthquakes")) {
            return earthquakes();
        }
        if (cmd.startsWith("stock quote")) {
            return stockQuote(cmd.substring("stock quote".length()).trim());
        }
        if (cmd.startsWith("identify podcast")) {
            return identifyPodcast(cmd.substring("identify podcast".length()).trim());
        }
        if (cmd.startsWith("podcast")) {
            return podcastEpisodes(cmd.substring("podcast".length()).trim());
        }
        if (cmd.startsWith("recite")) {
            return recite(task, cmd.substring("recite".length()).trim());
        }

        // calendar and bible
        if (cmd.equals("calendar")) {
            return calendar();
        }
        if (cmd.startsWith("add event") || cmd.startsWith("create event")) {
            // Takes the words after the first "event". For example, "add event december 24 10 am
            // party" leaves "december 24 10 am party".
            return addEvent(task, cmd.substring(cmd.indexOf("event") + "event".length()).trim());
        }
        if (cmd.startsWith("bible read ") || cmd.startsWith("bible search ")) {
            // The bible helper is made on first use and kept for later bible commands.
            if (bible == null) {
                bible = new BibleUtils(this);
            }
            // the card renders the html; the speaker reads its text, which is BibleUtils.textContent
            bible.figureOutQuery(cmd);
            return BibleUtils.htmlContent;
        }

        // media shares
        if (cmd.startsWith("index music") || cmd.startsWith("index video")) {
            // The word recreate anywhere in the command forces a new listing even when an index
            // exists.
            return indexShare(cmd.startsWith("index music"), cmd.contains("recreate"));
        }
        if (cmd.equals("music") || cmd.startsWith("music ") || cmd.equals("video") || cmd.startsWith("video ")) {
            // "music" and "video" both have five letters, so one substring serves both. For
            // example, "video summer beach" leaves "summer beach".
            return playFromShare(task, cmd.startsWith("music"), cmd.substring("music".length()).trim());
        }

        // a feed by its name and category
        for (String feeds : new String[]{"rss_feeds", "podcasts"}) {
            // Reached only when no other command matched. The whole command must equal an entry's
            // name, a space and its category, compared in lower case; for example, the entry named
            // Tech in the category Daily answers "tech daily". Podcast entries match too, and are
            // read as headlines.
            JSONArray entries = RecyclerViewActivity.configJSON.optJSONArray(feeds);
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject feed = entries.getJSONObject(i);
                if (cmd.equals((feed.optString("name") + " " + feed.optString("category")).toLowerCase(Locale.US))) {
                    return headlines(feed);
                }
            }
        }

        return ". Sorry, I do not know the command: " + cmd + ". Click on the help icon for the list of commands. ";
    }

    /**
     * One phrase of the kind, or REPEAT_PHRASE_MAX of them for the plural, none repeated.
     */
    String phrases(String kind, String[] phrases, boolean plural) {
        // The plural makes REPEAT_PHRASE_MAX picks. makeSureIndxIsUnique chooses each index for
        // the kind, and each phrase ends with a newline.
        int count = plural ? RecyclerViewActivity.REPEAT_PHRASE_MAX : 1;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(phrases[RecyclerViewActivity.makeSureIndxIsUnique(kind)]).append("\n");
        }
        return sb.toString();
    }

    String quoteTopic(String term) {
        if (term.length() == 0) {
            return ". Please say a topic after quote topic. ";
        }
        StringBuilder sb = new StringBuilder();
        for (String quote : RecyclerViewActivity.famousQuotes_array) {
            // term arrives lower-cased from interpret, so lower-casing each quote makes the match
            // ignore case. Every quote that contains the term is listed.
            if (quote.toLowerCase(Locale.US).contains(term)) {
                sb.append(quote).append("\n");
            }
        }
        if (sb.length() == 0) {
            return ". I have no famous quotes about " + term + ". ";
        }
        return "Famous quotes about " + term + ":\n" + sb;
    }

    /**
     * These are tried in this order, and only the first one present in the expression is used, so
     * one expression holds one operator.
     */
    static final String[] OPERATORS = {"plus", "minus", "times", "divided by", "percent of"};

    /**
     * "n1 {operator} n2", each number in digits or in words.
     */
    String calculate(String expression) {
        for (String op : OPERATORS) {
            // Padding with spaces lets the operator match at either end of the expression, and
            // stops "plus" from matching inside a longer word. at is an index into the padded
            // string.
            int at = (" " + expression + " ").indexOf(" " + op + " ");
            if (at < 0) {
                continue;
            }
            // Example: "5 plus 3" pads to " 5 plus 3 " with at = 2. n1 is expression[0, 1) = "5",
            // the text before the space that comes before the operator.
            Double n1 = toNumber(expression.substring(0, Math.max(at - 1, 0)));
            // n2 starts at at + 4 = 6, which gives " 3". The Math.min keeps an operator at the
            // very end from indexing past the expression; that case yields an empty n2, hence
            // null.
            Double n2 = toNumber(expression.substring(Math.min(at + op.length(), expression.length())));
            if (n1 == null || n2 == null) {
                return ". I need two numbers to calculate, as in: calculate 5 " + op + " 3. ";
            }
            double result;
            if (op.equals("plus")) {
                result = n1 + n2;
            } else if (op.equals("minus")) {
                result = n1 - n2;
            } else if (op.equals("times")) {
                result = n1 * n2;
            } else if (op.equals("divided by")) {
                // n2 == 0 unboxes the Double, so both 0 and -0.0 are refused.
                if (n2 == 0) {
                    return ". I can not divide by zero. ";
                }
                result = n1 / n2;
            } else {
                // percent of: "20 percent of 50" gives 20 / 100 * 50 = 10.
                result = n1 / 100 * n2;
            }
            return ". " + RecyclerViewActivity.dfNiceDecimalNumber.format(n1) + " " + op + " "
                    + RecyclerViewActivity.dfNiceDecimalNumber.format(n2) + " is "
                    + RecyclerViewActivity.dfNiceDecimalNumber.format(result) + ". ";
        }
        return ". Please say calculate, a number, one of plus, minus, times, divided by or percent of, and another number. ";
    }

    /**
     * Digits, or number words up to 99,999; null when the text is no number.
     */
    static Double toNumber(String text) {
        // Commas are removed first, so "1,250" parses as 1250.
        text = text.trim().replace(",", "");
        if (text.length() == 0) {
            return null;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            // Text that is not in digits is read as number words. For example, "twelve" gives
            // 12.0.
            int value = new InNumerals5Digits().inNumerals(text);
            // A word result of 0 is accepted only for "zero". Any other text that yields 0 counts
            // as no number.
            if (value == 0 && !text.equals("zero")) {
                return null;
            }
            return (double) value;
        }
    }

    // ---- location and places

    static final String FIND_FIRST = ". First find a place, as in: find a restaurant. ";

    /**
     * The address the Geocoder gave for the last location_request.
     */
    String whereAmI() {
        // An empty myLocation means that no address has arrived yet.
        if (RecyclerViewActivity.myLocation.length() == 0) {
            return ". I do not know where you are yet. Please check that location is turned on. ";
        }
        return RecyclerViewActivity.myLocation;
    }

    /**
     * Starts the search; the main screen speaks its outcome when GoogleRadarUtils returns.
     */
    String findPlace(final Interpretation task, final String type) {
        // Nothing is spoken now. The search starts on the main thread, and commandTypeReceived
        // keeps the spoken command for the card that follows the result.
        task.then = new Runnable() {
            public void run() {
                GoogleRadarUtils.commandTypeReceived = task.input;
                RecyclerViewActivity.currentPlacePosition = 0;
                RecyclerViewActivity.initPlaceTypeSearch(type, 0);
            }
        };
        return "";
    }

    String nextPlace(final Interpretation task) {
        if (!RecyclerViewActivity.foundPlaces) {
            return FIND_FIRST;
        }
        // Example: with 3 places and position 2 (the third place), 2 + 1 >= 3, so there is no next
        // place.
        if (RecyclerViewActivity.currentPlacePosition + 1 >= RecyclerViewActivity.mTmpPlaceList.size()) {
            return ". There are no more places of type " + RecyclerViewActivity.myPlaceType
                    + " within 15 miles of your location. ";
        }
        // The position moves here on the worker thread, and the Runnable shows the place captured
        // at the new position.
        RecyclerViewActivity.currentPlacePosition++;
        final MyPlace place = RecyclerViewActivity.mTmpPlaceList.get(RecyclerViewActivity.currentPlacePosition);
        task.then = new Runnable() {
            public void run() {
                RecyclerViewActivity.myInput = task.input;
                RecyclerViewActivity.my_found_place = place;
                RecyclerViewActivity.getBasicPlaceResponse(place);
            }
        };
        return "";
    }

    String gotoPlace(Interpretation task) {
        if (!RecyclerViewActivity.foundPlaces) {
            return FIND_FIRST;
        }
        final MyPlace place = RecyclerViewActivity.my_found_place;
        // Set before the navigator starts, and left set until the receiver clears it at the next
        // command.
        isNavigating = true;
        task.then = new Runnable() {
            public void run() {
                RecyclerViewActivity.launchNavigatorIntent(place.getName(), place.getAddress(),
                        "" + place.getLat(), "" + place.getLon());
            }
        };
        return ". Starting the navigator to " + place.getName() + ". ";
    }

    /**
     * The main screen speaks the details when GoogleRadarUtils returns.
     */
    String getDetails(final Interpretation task) {
        if (!RecyclerViewActivity.foundPlaces) {
            return " . First find a place to get its details. ";
        }
        task.then = new Runnable() {
            public void run() {
                RecyclerViewActivity.myInput = task.input;
                RecyclerViewActivity.isThisPlaceDetails = true;
                // Details are asked for the stored place id and the current position in the found
                // list.
                RecyclerViewActivity.initPlaceDetailsSearch(RecyclerViewActivity.myPlaceID,
                        RecyclerViewActivity.currentPlacePosition);
            }
        };
        return "";
    }

    /**
     * The phone number comes with the details of the place.
     */
    String callPlace(Interpretation task) {
        MyPlace place = RecyclerViewActivity.my_found_place;
        // Because of the || order, place is dereferenced only after foundPlaces is true. An
        // unfound place and a place without a phone number both get the same prompt.
        if (!RecyclerViewActivity.foundPlaces || place.getPhone() == null || place.getPhone().length() == 0) {
            return ". First find a place and get its details, then I can call it. ";
        }
        isCallingSomeone = true;
        task.then = new Runnable() {
            public void run() {
                // The call itself waits on the phone-call permission check that runs on the main
                // thread.
                RecyclerViewActivity.makingCall = true;
                RecyclerViewActivity.checkMakePhoneCallPermission();
            }
        };
        return ". Calling " + place.getName() + " at " + place.getPhone() + ". ";
    }

    // ---- encyclopedia

    static final int SEARCH_PAGE_SIZE = 5;

    /**
     * The last search: its words, the titles of its results shown so far (result n is
     * searchTitles.get(n - 1)) and the offset of its next page (-1 when there is none).
     */
    public static String searchTerms = "";

    public static List<String> searchTitles = new ArrayList<String>();

    /**
     * -1 both before the first search and after the last page.
     */
    public static int searchNextOffset = -1;

    static String encyclopediaUrl() {
        return service("url", "encyclopedia");
    }

    /**
     * The encyclopedia's JSON answer for path (the API's path and query after its base URL).
     */
    static JSONObject encyclopedia(String path) {
        try {
            return getJSON(encyclopediaUrl() + path);
        } catch (Exception e) {
            // Checked exceptions become unchecked so that callers without a throws clause can use
            // this. doInBackground turns them into the apology reply.
            throw new RuntimeException(e);
        }
    }

    /**
     * One page of the last search's results, numbered on from the pages before it.
     */
    String searchPage(int offset) {
        // The stored terms are URI-encoded, and offset selects the page of SEARCH_PAGE_SIZE
        // results.
        JSONObject answer = encyclopedia("/w/api.php?action=query&list=search&format=json&srlimit=" + SEARCH_PAGE_SIZE
                + "&sroffset=" + offset + "&srsearch=" + Uri.encode(searchTerms));
        JSONArray search = answer.optJSONObject("query").optJSONArray("search");
        // Only an answer that carries "continue" has more pages. Its sroffset becomes the start of
        // the next page, and otherwise -1 ends paging.
        searchNextOffset = answer.has("continue") ? answer.optJSONObject("continue").optInt("sroffset", -1) : -1;
        if (search.length() == 0) {
            return ". I found nothing for " + searchTerms + ". ";
        }
        StringBuilder sb = new StringBuilder("Results for " + searchTerms + ":\n");
        for (int i = 0; i < search.length(); i++) {
            String title = search.optJSONObject(i).optString("title");
            // Titles build up across pages, so numbering continues. After a first page of five,
            // the second page starts at 6.
            searchTitles.add(title);
            sb.append(searchTitles.size()).append(". ").append(title).append(": ")
                    .append(Jsoup.parse(search.optJSONObject(i).optString("snippet")).text()).append("\n");
        }
        sb.append(searchNextOffset < 0 ? "Say result details and a number to open one. "
                : "Say result details and a number to open one, or page next for more. ");
        return sb.toString();
    }

    String resultDetails(Interpretation task, String number) {
        if (searchTitles.isEmpty()) {
            return ". Please search for something first, as in: search for rivers. ";
        }
        Double n = toNumber(number);
        // Example: with 7 titles, "result details three" gives n = 3 and list index 2, while 0 or
        // 8 get this range prompt.
        if (n == null || n < 1 || n > searchTitles.size()) {
            return ". There is no result " + number + ". Please say result details and a number from 1 to " + searchTitles.size() + ". ";
        }
        // intValue truncates a fraction, so 2.5 would open result 2.
        String title = searchTitles.get(n.intValue() - 1);
        // Article addresses use underscores for spaces, and the title is then URI-encoded.
        final String url = encyclopediaUrl() + "/wiki/" + Uri.encode(title.replace(' ', '_'));
        task.then = new Runnable() {
            public void run() {
                RecyclerViewActivity.launchDefaultBrowser(url);
            }
        };
        return ". Opening result " + n.intValue() + ", " + title + ", in the browser. ";
    }

    /**
     * The plain intro of the article about term.
     */
    String intro(String term) {
        // exintro and explaintext ask for the lead section as plain text, and redirects=1 follows
        // a redirecting title to its article.
        JSONObject pages = encyclopedia("/w/api.php?action=query&prop=extracts&exintro&explaintext&redirects=1&format=json&titles="
                + Uri.encode(term)).optJSONObject("query").optJSONObject("pages");
        // Only the first key of pages is read, because one title was asked for. A missing article
        // still appears there, marked "missing".
        JSONObject page = pages.optJSONObject(pages.keys().next());
        if (page.has("missing") || page.optString("extract").length() == 0) {
            return ". I found nothing about " + term + ". ";
        }
        return ". " + page.optString("extract") + " ";
    }

    String thisDayInHistory() {
        Date today = new Date();
        String day = new SimpleDateFormat("MMMM d", Locale.US).format(today);
        // The events feed takes a two-digit month and day, while the spoken day uses the month's
        // name.
        JSONArray events = encyclopedia("/api/rest_v1/feed/onthisday/events/" + new SimpleDateFormat("MM/dd", Locale.US).format(today))
                .optJSONArray("events");
        if (events.length() == 0) {
            return ". I found no events for this day, " + day + ". ";
        }
        StringBuilder sb = new StringBuilder("On this day, " + day + ":\n");
        // At most five events are read out, in the order the feed gives them.
        for (int i = 0; i < Math.min(events.length(), 5); i++) {
            sb.append("In ").append(events.optJSONObject(i).optInt("year")).append(": ")
                    .append(events.optJSONObject(i).optString("text")).append("\n");
        }
        return sb.toString();
    }

    /**
     * Thumbnails of the media files whose names match name, shown in the web view.
     */
    String pictures(Interpretation task, String name) {
        // Asks for up to 10 matching files, each with its full URL and a thumbnail URL 160 pixels
        // wide.
        JSONObject query = encyclopedia("/w/api.php?action=query&generator=search&gsrnamespace=6&gsrlimit=10&prop=imageinfo"
                + "&iiprop=url&iiurlwidth=160&format=json&gsrsearch=" + Uri.encode(name)).optJSONObject("query");
        // A search with no hits comes back without a query object, which is answered as no
        // pictures.
        if (query == null) {
            return ". I found no pictures of " + name + ". ";
        }
        JSONObject pages = query.optJSONObject("pages");
        // The name goes into the page's markup, so it is HTML-escaped.
        final StringBuilder html = new StringBuilder("<html><body><h3>Pictures of " + TextUtils.htmlEncode(name) + "</h3>\n");
        for (Iterator<String> ids = pages.keys(); ids.hasNext(); ) {
            JSONObject info = pages.optJSONObject(ids.next()).optJSONArray("imageinfo").optJSONObject(0);
            html.append("<a href='").append(info.optString("url")).append("'><img src='").append(info.optString("thumburl"))
                    .append("'/></a>\n");
        }
        html.append("</body></html>");
        task.then = new Runnable() {
            public void run() {
                RecyclerViewActivity.bringUpImageViewThumbs(html.toString());
            }
        };
        // pages.length() counts the pages returned, which is the number of links built above.
        return ". Here are " + pages.length() + " pictures of " + name + ". ";
    }

    // ---- feeds, weather, earthquakes, stock quotes, podcasts

    /**
     * The entry of the config array with that name (and category, unless null), or null.
     */
    static JSONObject configEntry(String array, String name, String category) throws Exception {
        // Names and categories compare without regard to case. The first match wins, so any later
        // duplicate is never returned.
        JSONArray entries = RecyclerViewActivity.configJSON.optJSONArray(array);
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (entry.optString("name").equalsIgnoreCase(name)
                    && (category == null || entry.optString("category").equalsIgnoreCase(category))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The items of an RSS or Atom feed as {title, link, enclosure url, enclosure type}, or null
     * when the feed can not be read.
     */
    static List<String[]> feedItems(String feedUrl) {
        try {
            InputStream is = SocketUtils.getIS(new URL(feedUrl));
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser take the encoding from the XML itself.
            parser.setInput(is, null);
            List<String[]> items = new ArrayList<String[]>();
            String[] item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // getName is null for text events. tag is dereferenced only in branches that first
                // check for START_TAG or END_TAG.
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG && (tag.equals("item") || tag.equals("entry"))) {
                    // The item is added as soon as it opens, so an item with no fields still
                    // counts, with four empty strings.
                    item = new String[]{"", "", "", ""};
                    items.add(item);
                } else if (event == XmlPullParser.END_TAG && (tag.equals("item") || tag.equals("entry"))) {
                    // Clearing item keeps the channel's own title and link, which lie outside any
                    // item, from filling an item.
                    item = null;
                } else if (event == XmlPullParser.START_TAG && item != null) {
                    if (tag.equals("title")) {
                        // nextText reads the element's text and moves the parser to its end tag.
                        item[0] = parser.nextText().trim();
                    } else if (tag.equals("link") && item[1].length() == 0) {
                        // Atom gives the link in href, RSS as the element's text
                        String href = parser.getAttributeValue(null, "href");
                        // Only the first link of an item is kept, because later ones fail the
                        // item[1] empty test.
                        item[1] = href != null ? href : parser.nextText().trim();
                    } else if (tag.equals("enclosure")) {
                        // With no url attribute this stays null, while the concatenation on the
                        // next line makes a missing type the text "null".
                        item[2] = parser.getAttributeValue(null, "url");
                        item[3] = "" + parser.getAttributeValue(null, "type");
                    }
                }
            }
            is.close();
            return items;
        } catch (Exception e) {
            Log.e(TAG, "feed " + feedUrl + ": " + e.getMessage());
            // Returning null rather than an empty list marks a failed read, so callers can say
            // that the feed could not be loaded.
            return null;
        }
    }

    /**
     * The feed's headlines, each followed by ". goto article." with its link in headlineUrls, so
     * that AddNewCard makes one card a headline.
     */
    String headlines(JSONObject feed) throws Exception {
        List<String[]> items = feedItems(feed.getString("url"));
        if (items == null) {
            return ". I could not load the feed " + feed.getString("name") + ". ";
        }
        if (items.size() == 0) {
            return ". The feed " + feed.getString("name") + " has no headlines. ";
        }
        List<String> urls = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (String[] item : items) {
            // Example: items A and B give "A. goto article. B. goto article. ", with their links
            // at indexes 0 and 1 of urls.
            sb.append(item[0]).append(". goto article. ");
            urls.add(item[1]);
        }
        // The list is replaced, not added to, so its indexes match the reply just built.
        headlineUrls = urls;
        return sb.toString();
    }

    /**
     * The field ("url" or "key") of the named web service in the config's "services".
     */
    static String service(String field, String name) {
        return RecyclerViewActivity.getJSONValue(field, name, RecyclerViewActivity.configJSON.optJSONObject("services"));
    }

    /**
     * The JSON answer of a web service.
     */
    static JSONObject getJSON(String url) throws Exception {
        // The whole response is read into a string before parsing.
        return new JSONObject(RecyclerViewActivity.convertStreamToString(SocketUtils.getIS(new URL(url))));
    }

    static final String LOCATE_FIRST = ". I do not know where you are yet. Please try again in a moment. ";

    /**
     * The weather service's request for the device position, as url?lat=..&lon=..&appid=..
     */
    static String weatherRequest(String path) {
        // The request asks for imperial units, which weather and forecast speak as degrees and
        // miles per hour.
        return service("url", "weather") + path
                + "?lat=" + RecyclerViewActivity.myLocation_latitude + "&lon=" + RecyclerViewActivity.myLocation_longitude
                + "&appid=" + service("key", "weather") + "&units=imperial";
    }

    String weather() throws Exception {
        // An empty latitude means that no position fix has arrived yet.
        if (RecyclerViewActivity.myLocation_latitude.length() == 0) {
            return LOCATE_FIRST;
        }
        JSONObject current = getJSON(weatherRequest("/weather"));
        JSONObject main = current.getJSONObject("main");
        // Only the first weather condition is described. The temperature and the wind speed are
        // rounded to whole numbers.
        return ". The weather at " + current.getString("name") + " is "
                + current.getJSONArray("weather").getJSONObject(0).getString("description")
                + ", " + Math.round(main.getDouble("temp")) + " degrees, humidity " + main.getInt("humidity")
                + " percent, wind " + Math.round(current.getJSONObject("wind").getDouble("speed")) + " miles per hour. ";
    }

    /**
     * The 3-hourly forecast summed up a day: the lowest and highest temperature and the sky at
     * noon (or of the day's first hours).
     */
    String forecast() throws Exception {
        if (RecyclerViewActivity.myLocation_latitude.length() == 0) {
            return LOCATE_FIRST;
        }
        JSONObject forecast = getJSON(weatherRequest("/forecast"));
        JSONArray list = forecast.getJSONArray("list");
        Map<String, double[]> lowHigh = new LinkedHashMap<String, double[]>();
        Map<String, String> sky = new LinkedHashMap<String, String>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject hours = list.getJSONObject(i);
            // The first 10 characters of dt_txt are the date part, yyyy-MM-dd, which serves as the
            // day key.
            String day = hours.getString("dt_txt").substring(0, 10);
            JSONObject main = hours.getJSONObject("main");
            double[] lh = lowHigh.get(day);
            if (lh == null) {
                // A day's first slot seeds the low and high, and the next two lines widen them for
                // every slot. The LinkedHashMap keeps the days in the order they arrive.
                lh = new double[]{main.getDouble("temp_min"), main.getDouble("temp_max")};
                lowHigh.put(day, lh);
            }
            lh[0] = Math.min(lh[0], main.getDouble("temp_min"));
            lh[1] = Math.max(lh[1], main.getDouble("temp_max"));
            // The first slot's sky is kept, then overwritten by the noon slot if one comes. A day
            // whose data start after noon keeps the sky of its first slot.
            if (!sky.containsKey(day) || hours.getString("dt_txt").endsWith("12:00:00")) {
                sky.put(day, hours.getJSONArray("weather").getJSONObject(0).getString("description"));
            }
        }
        StringBuilder sb = new StringBuilder(". The 5-day forecast for " + forecast.getJSONObject("city").getString("name") + ":\n");
        int days = 0;
        for (String day : lowHigh.keySet()) {
            // The post-increment tests the old count, so days 0 to 4 are printed and the sixth day
            // stops the loop.
            if (days++ == 5) {
                break;
            }
            // The day key is parsed back into a date only to name its weekday.
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day);
            sb.append(new SimpleDateFormat("EEEE", Locale.US).format(date)).append(", ").append(sky.get(day))
                    .append(", low ").append(Math.round(lowHigh.get(day)[0]))
                    .append(", high ").append(Math.round(lowHigh.get(day)[1])).append(" degrees.\n");
        }
        return sb.toString();
    }

    String earthquakes() throws Exception {
        JSONArray features = getJSON(service("url", "earthquakes")).getJSONArray("features");
        JSONObject latest = null;
        for (int i = 0; i < features.length(); i++) {
            JSONObject quake = features.getJSONObject(i).getJSONObject("properties");
            // The largest time wins, so the order of the feed does not matter. With an empty feed,
            // latest stays null.
            if (latest == null || quake.getLong("time") > latest.getLong("time")) {
                latest = quake;
            }
        }
        if (latest == null) {
            return ". There are no earthquakes in the feed. ";
        }
        // get keeps the magnitude as the feed gives it. The time is in milliseconds since the
        // epoch and is shown in the device's zone.
        return ". The latest earthquake: magnitude " + latest.get("mag") + ", " + latest.getString("place") + ", on "
                + new SimpleDateFormat("EEEE, MMMM d 'at' h:mm a", Locale.US).format(new Date(latest.getLong("time"))) + ". ";
    }

    /**
     * The quote service's GLOBAL_QUOTE for the company's ticker, with a chart link.
     */
    String stockQuote(String company) throws Exception {
        if (company.length() == 0) {
            return ". Please say a company name or ticker after stock quote. ";
        }
        // The symbol is upper-cased before the request and is also used in the reply and the chart
        // link.
        String symbol = RecyclerViewActivity.getCompanySymbol(company).toUpperCase(Locale.US);
        JSONObject quote = getJSON(service("url", "stock_quotes")
                + "/query?function=GLOBAL_QUOTE&symbol=" + URLEncoder.encode(symbol, "UTF-8")
                + "&apikey=" + service("key", "stock_quotes")).optJSONObject("Global Quote");
        // An absent quote object and an empty one both count as no quote.
        if (quote == null || quote.length() == 0) {
            return ". I found no stock quote for " + company + ". ";
        }
        String chart = RecyclerViewActivity.niceChart1 + symbol + RecyclerViewActivity.niceChart2;
        // The keys carry the service's numbered prefixes, such as "05. price". The price and the
        // change are reformatted, while the percentage is kept as text.
        return ". " + symbol + " is at " + RecyclerViewActivity.dfNiceDecimalNumber.format(Double.parseDouble(quote.getString("05. price")))
                + ", a change of " + RecyclerViewActivity.dfNiceDecimalNumber.format(Double.parseDouble(quote.getString("09. change")))
                + " (" + quote.getString("10. change percent") + ") on " + quote.getString("07. latest trading day")
                + ". <br/><a href='" + chart + "'>" + symbol + " chart</a> ";
    }

    /**
     * The numbered episodes of the config's podcast of that name, kept for "recite {n}".
     */
    String podcastEpisodes(String name) throws Exception {
        // The podcast is matched by name only; the null category skips the category test.
        JSONObject entry = configEntry("podcasts", name, null);
        if (entry == null) {
            return ". There is no podcast with the name " + name + " in the configuration. ";
        }
        List<String[]> items = feedItems(entry.getString("url"));
        if (items == null) {
            return ". I could not load the podcast " + name + ". ";
        }
        List<String[]> found = new ArrayList<String[]>();
        StringBuilder sb = new StringBuilder("Episodes of " + name + ":\n");
        for (String[] item : items) {
            // Only items with an enclosure URL count as episodes. Numbering counts kept items
            // only, so skipped items leave no gaps.
            if (item[2] != null && item[2].length() > 0) {
                found.add(item);
                sb.append(found.size()).append(". ").append(item[0]).append(".\n");
            }
        }
        // Both are replaced together, so recite's numbers refer to this list and this entry.
        episodes = found;
        podcast = entry;
        return sb.append("Say recite and a number to play one. ").toString();
    }

    /**
     * Plays episode n of the last podcast list: audio through mplayer, with the recognizer quiet
     * until the player's completion broadcast starts it again; video in the video view.
     */
    String recite(Interpretation task, String number) throws Exception {
        // Accepts "3" as well as "three".
        Double n = toNumber(number);
        if (episodes.size() == 0) {
            return ". Please say podcast and a name first, then recite and an episode number. ";
        }
        if (n == null || n < 1 || n > episodes.size()) {
            return ". There is no episode " + number + ". Please say a number from 1 to " + episodes.size() + ". ";
        }
        final String[] episode = episodes.get(n.intValue() - 1);
        final String name = podcast.getString("name");
        final String category = podcast.optString("category");
        // The enclosure type decides. A type beginning with "video" goes to the video view;
        // anything else, including the text "null", plays as audio.
        final boolean video = episode[3].startsWith("video");
        isPlayingPodcast = !video;
        task.then = new Runnable() {
            public void run() {
                if (video) {
                    RecyclerViewActivity.startVideoViewActivity(episode[2], name, category);
                } else {
                    // a playlist of this episode alone, so its end is the end of playing
                    HashMap<Integer, String> playlist = new HashMap<Integer, String>();
                    playlist.put(0, episode[2]);
                    playAudio(playlist);
                }
            }
        };
        return ". Playing episode " + n.intValue() + ": " + episode[0] + ". ";
    }

    /**
     * Plays the playlist in a new player, in place of the one playing.
     */
    void playAudio(HashMap<Integer, String> playlist) {
        if (mplayer != null) {
            // The current player is destroyed first, so two players never play at once.
            mplayer.destroy();
        }
        mplayer = new MediaURLPlayer(this, "");
        mplayer.playMediaFromHttpUrlPlaylist(playlist);
    }

    /**
     * Podcasts matching the keywords, with their feed URLs, from the podcast directory search.
     */
    String identifyPodcast(String keywords) throws Exception {
        JSONArray results = getJSON(service("url", "podcast_directory")
                + "/search?media=podcast&term=" + URLEncoder.encode(keywords, "UTF-8")).getJSONArray("results");
        if (results.length() == 0) {
            return ". I found no podcasts for " + keywords + ". ";
        }
        StringBuilder sb = new StringBuilder("Podcasts for " + keywords + ":\n");
        // Every result is listed. A result without feedUrl shows an empty feed.
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            sb.append(i + 1).append(". ").append(result.getString("collectionName"))
                    .append(", feed: ").append(result.optString("feedUrl")).append("\n");
        }
        return sb.toString();
    }

    // ---- calendar and bible

    BibleUtils bible = null;

    /**
     * The events of the coming week that are not over yet, with their day and time; an all-day
     * event starts at midnight UTC, as the calendar provider keeps it.
     */
    String calendar() {
        // readCalendar fills CalendarService.eventList, which the loop below reads.
        CalendarService.readCalendar(caller, 7, 0);
        SimpleDateFormat at = new SimpleDateFormat("EEEE MMMM d 'at' h:mm a", Locale.US);
        SimpleDateFormat day = new SimpleDateFormat("EEEE MMMM d', all day'", Locale.US);
        // All-day starts are formatted in UTC so that midnight UTC keeps its own date. In a local
        // zone west of UTC it would show as the day before.
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date();
        StringBuilder sb = new StringBuilder();
        for (CalendarEvent event : CalendarService.eventList) {
            // An event whose end has passed is left out, while one still in progress is listed.
            if (event.getEnd().after(now)) {
                sb.append(event.isAllDay() ? day.format(event.getBegin()) : at.format(event.getBegin()))
                        .append(": ").append(event.getTitle()).append(".\n");
            }
        }
        if (sb.length() == 0) {
            return ". You have no events in your calendar for the coming week. ";
        }
        return "Your events for the coming week:\n" + sb;
    }

    /**
     * "{month} {day} {hour} {am|pm} {title}": the calendar app gets the event to confirm, or the
     * user hears why not.
     */
    String addEvent(final Interpretation task, String words) {
        // The split makes at most five parts, so the title keeps its spaces. For example,
        // "december 24 10 am office party" gives the title "office party".
        final String[] w = words.length() == 0 ? new String[0] : words.split(" +", 5);
        String[] parts = {"month", "day", "hour", "am or pm", "title"};
        // Only the missing parts are named. For example, three words give "Please say the am or
        // pm, title of the event".
        if (w.length < parts.length) {
            return ". Please say the " + TextUtils.join(", ", Arrays.copyOfRange(parts, w.length, parts.length))
                    + " of the event, as in: add event december 24 10 am party. ";
        }
        // a recognizer writes days as "20th"; addMyEvent gets only a date it can read
        w[1] = w[1].replaceAll("^(\\d+)(st|nd|rd|th)$", "$1");
        // Parsing only checks the words, because the result is discarded. The parse is not
        // lenient, so a day such as february 30 fails. The current year makes february 29 pass
        // only in a leap year, and month names follow the default locale.
        SimpleDateFormat readable = new SimpleDateFormat("MMMM dd hh aa yyyy");
        readable.setLenient(false);
        try {
            readable.parse(w[0] + " " + w[1] + " " + w[2] + " " + w[3] + " " + Calendar.getInstance().get(Calendar.YEAR));
        } catch (ParseException e) {
            return ". Please say the month, day, hour, am or pm and title of the event, as in: add event december 24 10 am party. ";
        }
        CalendarService.readCalendar(caller);
        task.then = new Runnable() {
            public void run() {
                // This runs on the main thread and sends the reply itself, because interpret
                // returned "". Any text in CalendarService.errorMessage after the add is spoken
                // instead of the confirmation.
                CalendarService.addMyEvent(w[0], w[1], w[2], w[3], w[4]);
                sendReply(task.input, CalendarService.errorMessage.length() > 0 ? CalendarService.errorMessage
                        : ". Adding " + w[4] + " on " + w[0] + " " + w[1] + " at " + w[2] + " " + w[3] + " to your calendar. ");
            }
        };
        return "";
    }

    // ---- media shares

    /**
     * The running share listing. A new listing or a search waits for it, as listings share
     * SMBUtils' static state.
     */
    static Thread indexing = null;

    /**
     * Blocks the calling worker thread until the running listing ends. An interrupt only logs and
     * returns early.
     */
    static void waitForIndexing() {
        try {
            if (indexing != null) {
                indexing.join();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "waitForIndexing: " + e.getMessage());
        }
    }

    /**
     * Host, path, user name and password of the music or the video share.
     */
    static String[] share(boolean audio) {
        if (audio) {
            return new String[]{MainActivity.SMBShareIP, MainActivity.SMBSharePath,
                    MainActivity.SMBShareUsername, MainActivity.SMBSharePassword};
        }
        return new String[]{MainActivity.SMBShareVideoIP, MainActivity.SMBShareVideoPath,
                MainActivity.SMBShareVideoUsername, MainActivity.SMBShareVideoPassword};
    }

    /**
     * The share's URL, which begins each path of a list made from it.
     */
    static String url(String[] share) {
        return "smb://" + share[0] + "/" + share[1] + "/";
    }

    /**
     * The reply when the share can not be reached, with SMBUtils' reason.
     */
    static String unreachable(String kind, String[] share) {
        return ". I can not reach the " + kind + " share " + share[1] + " on " + share[0] + ": " + SMBUtils.smbAccessError + " ";
    }

    /**
     * Lists every file of the share in the background; the list is saved when the listing ends.
     * A list made from another share is no index of this one.
     */
    String indexShare(boolean audio, boolean recreate) {
        String kind = audio ? "music" : "video";
        String[] share = share(audio);
        // An empty host means that no share has been set.
        if (share[0].length() == 0) {
            return ". No " + kind + " share is set. Long-click the gear icon to set its host, path, user name and password. ";
        }
        // Waiting first means the list read next is not still being filled.
        waitForIndexing();
        ArrayList<String> list = audio ? SMBUtils.fileAudioPathList : SMBUtils.fileVideoPathList;
        // A list counts as this share's index when its first path begins with the share's URL.
        // recreate skips this check.
        if (list.size() > 0 && list.get(0).startsWith(url(share)) && !recreate) {
            return ". The " + kind + " share is indexed already, with " + list.size() + " files. To index it again, say: index " + kind + " recreate. ";
        }
        // A true answer from pingSMB is treated as the share being unreachable, with the reason in
        // smbAccessError.
        if (new SMBUtils().pingSMB(share[0], share[1], share[2], share[3])) {
            return unreachable(kind, share);
        }
        // The returned thread is kept so that later listings and searches can join it.
        indexing = SMBUtils.getFilesFromAllDirs(share[0], share[1], share[2], share[3], audio);
        return ". I am indexing the " + kind + " share " + share[1] + " on " + share[0] + ". Then say " + kind + " and some words of a title. ";
    }

    /**
     * The indexed files whose path within the share holds every keyword, copied from the share and
     * played in order: music by the player, video by the video view's playlist.
     */
    String playFromShare(Interpretation task, final boolean audio, final String keywords) {
        String kind = audio ? "music" : "video";
        if (keywords.length() == 0) {
            return ". Please say " + kind + " and some words of a title. ";
        }
        waitForIndexing();
        ArrayList<String> list = audio ? SMBUtils.fileAudioPathList : SMBUtils.fileVideoPathList;
        String[] share = share(audio);
        String url = url(share);
        // The same first-path test as in indexShare: a list made from another share counts as no
        // list.
        if (list.size() == 0 || !list.get(0).startsWith(url)) {
            return ". There is no " + kind + " list yet. Say: index " + kind + ". ";
        }
        ArrayList<String> found = new ArrayList<String>();
        // keywords arrive lower-cased and are split on runs of whitespace.
        String[] words = keywords.split("\\s+");
        for (String path : list) {
            // Only the part after the share's URL is matched, so host and share names never count
            // as title words. For example, "video summer beach" needs both summer and beach in the
            // path.
            String within = path.substring(url.length()).toLowerCase(Locale.US);
            boolean all = true;
            for (String word : words) {
                all = all && within.contains(word);
            }
            if (all) {
                found.add(path);
            }
        }
        if (found.size() == 0) {
            return ". I found no " + kind + " with " + keywords + ". ";
        }
        SMBUtils smb = new SMBUtils();
        // Reachability is tested again right before copying.
        if (smb.pingSMB(share[0], share[1], share[2], share[3])) {
            return unreachable(kind, share);
        }
        final HashMap<Integer, String> playlist = new HashMap<Integer, String>();
        StringBuilder sb = new StringBuilder();
        for (String path : found) {
            String name = path.substring(url.length());
            // Files are copied into the cache directory, named with their playlist index and file
            // name, such as 0_song.mp3. Equal names from different folders therefore do not
            // collide.
            File copy = smb.getSMBFile(name, getCacheDir().getPath(), playlist.size() + "_" + path.substring(path.lastIndexOf('/') + 1));
            if (copy == null) {
                // One failed copy abandons the whole playlist, and the files already copied are
                // not played.
                return ". I could not copy " + name + " from the " + kind + " share: " + SMBUtils.smbAccessError + " ";
            }
            // Keys run 0, 1, 2 and so on in the order of found, which is the order of the index.
            playlist.put(playlist.size(), copy.getPath());
            sb.append(playlist.size()).append(". ").append(name).append("\n");
        }
        task.then = new Runnable() {
            public void run() {
                if (audio) {
                    playAudio(playlist);
                } else {
                    // The video view gets the whole playlist through MediaURLPlayer and starts at
                    // entry 0.
                    MediaURLPlayer.setMediaPlaylist(playlist);
                    RecyclerViewActivity.startVideoViewPlaylistActivity(playlist.get(0), "smb", keywords);
                }
            }
        };
        return "Playing the " + kind + " with " + keywords + ":\n" + sb;
    }

    public void sendReply(String input, String response) {
        Intent intent = new Intent("message");
        // The type speech_recognition makes this class's own receiver ignore the message, even
        // though it listens on the same action.
        intent.putExtra("type", "speech_recognition");
        intent.putExtra("data_input", input);
        intent.putExtra("data_response", response);
        // The other four extras are sent as empty strings.
        intent.putExtra("ratings", "");
        intent.putExtra("connection_failed", "");
        intent.putExtra("repeat", "");
        intent.putExtra("terminate", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
