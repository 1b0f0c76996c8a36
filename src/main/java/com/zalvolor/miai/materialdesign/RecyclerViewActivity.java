/*
 * Runs the main voice-assistant screen. It loads text assets and JSON config files, starts the
 * location, text-to-speech and text-interpretation services, drives speech recognition through
 * local broadcasts, and shows each response as a card in a RecyclerView. Most state lives in
 * public static fields, so services and other screens read and write it directly. The static UI
 * helpers need onCreate to have set mActivity and the views first. Start-up has two phases:
 * onCreate opens a permissions screen for a result, and its return in onActivityResult reads
 * resources, launches the speech services and starts recognition. Place searches, config editors
 * and the TTS check also come back through onActivityResult, matched by request code, and results
 * go out by broadcasting myContent.
 */
package com.zalvolor.miai.materialdesign;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.zalvolor.miai.R;
import com.zalvolor.miai.config.ConfigUtils;
import com.zalvolor.miai.config.EditConfigActivity;
import com.zalvolor.miai.config.EditShareConfigActivity;
import com.zalvolor.miai.location.GoogleRadarUtils;
import com.zalvolor.miai.location.places.PhotoTask;
import com.zalvolor.miai.location.service.BasicLocationService;
import com.zalvolor.miai.logic.TIIProxy;
import com.zalvolor.miai.media.VideoViewActivity;
import com.zalvolor.miai.network.SMBUtils;
import com.zalvolor.miai.permissions.PermissionsUtil;
import com.zalvolor.miai.pojo.MiAIDataItem;
import com.zalvolor.miai.pojo.MyPlace;
import com.zalvolor.miai.speech.GoogleSrListener;
import com.zalvolor.miai.speech.Speaker;
import com.zalvolor.miai.speech.TTSProxy;
import com.zalvolor.miai.utils.FileComparator;
import com.zalvolor.miai.utils.WebViewActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate also stores the instance in the static mActivity, so static methods called from
 * services can start activities and reach its views. Each new instance replaces that reference.
 */
public class RecyclerViewActivity extends AppCompatActivity  {
    static final String TAG = "RvActivity";

    /**
     * Request code matched in onActivityResult. A RESULT_OK reply stores its "url" extra in
     * myDataURL, and a cancelled reply shows a toast.
     */
    public static final int ASYNC_DOWNLOAD_MESSAGE = 144;

    /**
     * Request code for the place-type search started by initPlaceTypeSearch. When it returns, the
     * results are read from GoogleRadarUtils' static fields, not from the returned Intent.
     */
    public static final int GET_PLACE_TYPE_SEARCH_MESSAGE = 207;

    /**
     * Request code for the details search started by initPlaceDetailsSearch. On return,
     * onActivityResult reads GoogleRadarUtils.mTmpDetailsPlaceList and serviceError.
     */
    public static final int GET_PLACE_DETAILS_SEARCH_MESSAGE = 278;

    private static final String KEY_TEXT_VALUE = "textValue";

    /**
     * Passed to the Play Services error dialog as its request code. onActivityResult has no branch
     * for this value.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * A listener whose onItemClick does nothing.
     */
    private OnMyItemClickListener itemClickListener = new OnMyItemClickListener() {
        @Override
        public void onItemClick() {}
    };


    /**
     * Rewind flag, shared with the static updateUiFor... helpers, which reset it whenever the
     * screen changes state.
     */
    static boolean isCheckedToRewind = false;

    /**
     * Mirrors whether the location service runs. getLocalAddress only queries the geocoder while
     * this is true. The start and stop helpers set it at once, without waiting for the service.
     */
    public static boolean isLocationServiceRunning = false;

    /**
     * The service class that startMyLocService starts and that isMyLocationServiceRunning looks up
     * by name among running services.
     */
    Class<?> locServiceMonitor = BasicLocationService.class;

    /**
     * Kept so stopMyLocService can stop the same Intent. It stays null if this instance never
     * started the service.
     */
    Intent locServiceIntent = null;

    /**
     * Speaker toggle. It starts false to match the speaker_off1 icon that onCreate sets.
     */
    public boolean isCheckedToSpeak = false;

    /**
     * Set by checkTTS, so the speaker button does not relaunch the TTS check on every press.
     */
    public boolean haveCheckedTTS = false;

    /**
     * Starts true to match the ear_listening icon and the "Listening..." status that onCreate sets
     * before any recognition has begun.
     */
    static boolean isCheckedToListen = true;

    /**
     * Request codes for startActivityForResult. Each must differ from the others so
     * onActivityResult can tell the replies apart.
     */
    private final int CHECK_CODE = 0x1;

    private final int EDIT_CONFIG_CHECK_CODE = 0x3;

    private final int STREAMER_CHECK_CODE = 0x2;

    private final int PERMISSIONS_CHECK = 0x77;

    private final int EDIT_SHARE_CONFIG_CHECK_CODE = 0x78;

    /**
     * Filled from the "url" extra of a successful ASYNC_DOWNLOAD_MESSAGE result.
     */
    String myDataURL = "";

    /**
     * Raw CSV text of the stock-symbol asset, parsed by convertRawCSVDataToArrayLists in
     * updateAssets.
     */
    String stockSymbolsAssets = "";

    /**
     * Raw CSV text of the area-code asset, parsed into stateAreaCodes by
     * convertRawCSVPhoneACDataToArrayLists.
     */
    String usPhoneAreaCodeAssets = "";

    boolean haveClickedOnItem = false;

    /**
     * Status label, held statically so the static UI helpers can reach it. It is null until
     * onCreate runs, so those helpers must not be called earlier.
     */
    static TextView listening_status = null;

    /**
     * Word-count view, held statically like listening_status and set by updateUiForSpeaking.
     */
    static TextView wcount = null;

    /**
     * Intent of the started text-interpretation service, kept so onDestroy can stop it.
     * launchSpeakerTtsProxyService treats a non-null value as "already started" and does not
     * launch the service again.
     */
    public static Intent textInterpretationService = null;

    /**
     * Intent of the started TTS proxy service, kept for onDestroy. The button handlers treat null
     * as "not yet launched".
     */
    public static Intent speakerProxyIntentService = null;

    /**
     * Toolbar buttons held statically for the static UI updaters. Their images track the listen,
     * speak and rewind flags.
     */
    static ImageButton imageButton1_speaker = null;

    static ImageButton imageButton2_ear = null;

    static ImageButton imageButton3_config = null;

    static ImageButton imageButton4_help = null;

    static ImageButton imageButton_rewind = null;

    static ImageButton imageButton_text_input = null;

    /**
     * Created in onActivityResult once the TTS data check passes, so it stays null until then;
     * every use in this class checks for null first.
     */
    public static Speaker speaker = null;

    /**
     * Text handed to the speak broadcast. sendBroadcastToSpeakResults sends nothing while it is
     * empty.
     */
    static String myContent = "";

    public static String myLocation = "";

    /**
     * Last response text. The speaker and rewind buttons replay it, and AddNewCard replaces it
     * only for cards of type "response".
     */
    public static String myResponse = "";

    /**
     * Input text sent with the speak broadcast as data_input. A type search sets it from
     * GoogleRadarUtils.commandTypeReceived.
     */
    public static String myInput = "";

    /**
     * Address fields filled by assignValues from the geocoder. myState and myCountry are filled
     * only while still empty, and the others on every call.
     */
    public static String myAddress = "";

    public static String myCity = "";

    public static String myState = "";

    public static String myZip = "";

    public static String myCountry = "";

    /**
     * Rating text sent with the speak broadcast. It is cleared at the start of each place search
     * and set only when a details result has a positive rating.
     */
    public static String myRatings = "";

    /**
     * Locale.US keeps weekday and month names in English whatever the device locale.
     * getTodaysSchedule takes the weekday as the first word of myBasicDate.
     */
    static DateFormat myBasicDateFormat = new SimpleDateFormat("EEEE MMMM d, yyyy", Locale.US);

    /**
     * The "HH mm a" pattern pairs 24-hour digits with an AM/PM marker, so 14:05 formats as "14 05
     * PM".
     */
    static DateFormat myBasicTimeFormat = new SimpleDateFormat("HH mm a", Locale.US);

    static Date myDate = new Date();

    public static String myBasicDate = "";

    public static String myBasicTime = "";

    /**
     * Application context and the current activity, both set in onCreate. The static helpers below
     * start intents and broadcasts through them, so calling those helpers before onCreate throws.
     */
    public static Context mContext;

    public static Activity mActivity;

    /**
     * Current position as decimal strings from assignValues. They are empty until the first fix,
     * and getBasicPlaceResponse checks this before parsing them.
     */
    public static String myLocation_latitude = "";

    public static String myLocation_longitude = "";

    /**
     * Place type of the last search. initPlaceTypeSearch sets it, and it is reused in the spoken
     * messages and in the details search intent.
     */
    public static String myPlaceType = "";

    /**
     * Result lists copied from GoogleRadarUtils when a search returns. The first element of each
     * becomes my_found_place.
     */
    public static List<MyPlace> mTmpPlaceList = new ArrayList<MyPlace>();

    public static List<MyPlace> mTmpDetailsPlaceList = new ArrayList<MyPlace>();

    /**
     * Last place found. checkMakePhoneCallPermission, fetchPhoto1, AddNewCard and
     * getTodaysSchedule read it.
     */
    public static MyPlace my_found_place = null;

    /**
     * Parallel arrays built in updateAssets: index i of the symbol array and index i of the name
     * array come from the same CSV row. getCompanySymbol and checkForLongName rely on that
     * pairing.
     */
    public static String[] stock_symbol_array = new String[]{};
    public static String[] stock_name_array = new String[]{};

    /**
     * One JSON object per parsed stock row. convertRawCSVDataToArrayLists appends to it without
     * clearing it first.
     */
    public static JSONArray stockDetailJsonArray = new JSONArray();

    /**
     * Last index found by checkCompanyName; -1 means not found.
     */
    static int companyIdx = -1;

    /**
     * Last index found by getCompanySymbol; -1 means no name matched.
     */
    static int symbolIdx = -1;

    public static String jokeAssets = "";

    /**
     * Lines of the jokes asset, one joke per entry, indexed by the random picks in
     * makeSureIndxIsUnique.
     */
    public static String[] jokes_array = new String[]{};

    public static ArrayList<String> jokes_al = null;

    /**
     * Random source for joke picks, created in updateAssets.
     */
    public static Random randomJoke = null;

    /**
     * Starting index drawn in updateAssets.
     */
    public static int jokeIdx = 0;

    /**
     * Indices already picked, so makeSureIndxIsUnique can avoid repeats until the set is reset.
     */
    public static Set<Integer> generatedJokeIdx = new LinkedHashSet<Integer>();

    public static ArrayList<String> stock_symbols_al = null;

    /**
     * Maps each state name to its area codes, built from the area-code CSV by consecutive-row
     * grouping.
     */
    public static Map<String, ArrayList<Integer>> stateAreaCodes = new HashMap<String, ArrayList<Integer>>();

    /**
     * The tongue-twister, riddle and famous-quote fields follow the same layout as the joke
     * fields: the raw asset text, its lines as a list and an array, a Random, a starting index and
     * a set of indices already used.
     */
    public static String ttwistersAssets = "";

    public static ArrayList<String> ttwister_al = null;

    public static String[] ttwister_array = new String[]{};

    public static Random randomTtwister = null;

    public static int twisterIdx = 0;

    public static Set<Integer> generatedTtwisterIdx = new LinkedHashSet<Integer>();

    public static String riddleAssets = "";

    public static ArrayList<String> riddle_al = null;

    public static String[] riddle_array = new String[]{};

    public static Random randomRiddle = null;

    public static int riddleIdx = 0;

    public static Set<Integer> generatedRiddleIdx = new LinkedHashSet<Integer>();

    public static String famousQuotesAssets = "";

    public static ArrayList<String> famousQuotes_al = null;

    public static String[] famousQuotes_array = new String[]{};

    public static Random randomFamousQuotes = null;

    public static int famousQuotesIdx = 0;

    public static Set<Integer> generatedfamousQuotesIdx = new LinkedHashSet<Integer>();

    public static int REPEAT_PHRASE_MAX = 5;

    public static Integer currentPlacePosition = 0;
    public static String baseDir = "";
    public static boolean haveDataError = false;

    /**
     * Message of the last write or read failure, set together with haveDataError.
     */
    public static String myError = "";

    /**
     * Id of the last place reported by getBasicPlaceResponse.
     */
    public static String myPlaceID = "";

    /**
     * Coordinates of that place. initPlaceDetailsSearch reads them, so they must be non-null
     * before a details search.
     */
    public static LatLng myPlaceLatLng = null;

    /**
     * Main config read from baseDir. It is null when the file does not exist, and an empty object
     * when the file fails to parse.
     */
    public static JSONObject configJSON = null;

    /**
     * Share config read from the app's private files folder. updateShareConfig is fed from it
     * after the share editor returns with edits.
     */
    public static JSONObject share_configJSON = null;


    /**
     * Whether the last type search produced a place to report.
     */
    public static boolean foundPlaces = false;

    /**
     * Whether the last details search produced a place.
     */
    public static boolean foundPlaceDetails = false;

    /**
     * Set in onCreate to at most two fraction digits, so 3.14159 formats as "3.14" in distances
     * and ratings.
     */
    public static DecimalFormat dfNiceDecimalNumber = new DecimalFormat();

    /**
     * The call is placed only while this is true. checkMakePhoneCallPermission clears it after
     * dialling, so one request places one call.
     */
    public static boolean makingCall = false;

    /**
     * Gate for AddNewCard. updateRVList sets it true, and AddNewCard then adds nothing until it is
     * cleared again, as getSMBConfig does before posting a notice.
     */
    public static boolean haveAddNewCard = false;

    /**
     * When true, AddNewCard treats ratingStars as a place rating and may attach star images from
     * my_found_place.
     */
    public static boolean isThisPlaceDetails = false;

    /**
     * HTML fragments that fillInCommands joins into the help text. Each ends with a line break, so
     * the rendered help puts one command per line under section headings.
     */
    public static final String[] commands_list_array = {
            "<h3>Basic.</h3>\n\n " +
                    " <b>hello</b> - Says hi to mIAi!<br/>\n \n ",
            "\n<b>date</b> - Gets Today's date.<br/>\n \n ",
            "\n<b>time</b> - Gets the current Time.<br/>\n \n ",
            "\n<b>calendar</b> - Displays your weekly calendar event list.<br/>\n \n ",
            "\n<b>calculate n1 [plus|minus|times|divided by|percent of] n2</b> - " +
                    "Calculates the value returned by applying the operator {+|-|*|/|% of} to the numbers: n1, n2.<br/>\n \n ",
            "\n<b>stop listening</b> - Informs mIAi that you do not want it to " +
                    "listen for your voice commands. Note: To re-enable click the ear icon.<br/>\n \n ",
            "\n<b>exit</b> - Will exit the application.<br/>\n \n ",

            "\n<br/>\n \n " +
                    "<h3>Location and Places Navigation.</h3>\n\n \n " +
                    "<b>Where am I</b> - Gets your location.<br/>\n \n ",
            "\n<b>find a(n) {place_type}</b> - " +
                    "mIAi will find the closest location of this type of place and provides some " +
                    "basic information on it. Note: Use the 'Place Types' keywords from the list provided.<br/>\n \n ",
            "\n<b>next place</b> - returns the basic information on the " +
                    "next place of that type returned.<br/>\n \n ",
            "\n<b>goto place</b> - Launches the Navigator for the last place you just found.<br/>\n \n ",
            "\n<b>get details</b> - Gets the details for the last place you just found.<br/>\n \n ",
            "\n<b>call place</b> - Launches the Phone Dialer for the last place details you just found.<br/>\n \n ",

            "\n<br/>\n \n " +
                    "<h3>Knowledge Retrieval.</h3>\n \n",
            "\n<b>search for {keywords}</b> - mIAi will do a search for your " +
                    "keywords and return a result list.<br/>\n \n ",
            "\n<b>page next</b> - mIAi will get the list returned in the " +
                    "next page of search results.<br/>\n \n ",
            "\n<b>result details {number}</b> - mIAi will launch a Web Browser " +
                    "with the contents of the numbered item from the result list.<br/>\n\n",
            "\n<b>definition of {word}</b> - mIAi will " +
                    "search for a dictionary definition of the word.<br/>\n \n ",
            "\n<b>who {is|was} {name}</b> - mIAi will search for information " +
                    "on the name of person.<br/>\n \n ",
            "\n<b>what is {term}</b> - mIAi will search for information on the term you entered.<br/>\n \n ",
            "\n<b>news</b> - Gets the default news feed (ie. the one with the name 'news', and category of 'news' in the configuration).<br/>\n \n ",
            "\n<b>weather</b> - Gets the current local weather.<br/>\n \n ",
            "\n<b>forecast</b> - Gets the local 5-day weather forecast.<br/>\n \n ",
            "\n<b>sports</b> - Gets the default Sports feed (ie. the one with the name 'sports', and category of 'sports' in the configuration).<br/>\n\n ",
            "\n<b>trending</b> - Gets whats trending in search.<br/>\n\n",

            "\n<br/>\n \n " +
                    "<h3>Prose and Text.</h3>\n\n \n " +
                    "<b>Tongue Twister(s)</b> - My AI will recite one or many tongue twisters for you.<br/>\n \n ",
            "\n<b>joke(s)</b> - mIAi will tell you a joke, or several jokes.<br/>\n \n " ,
            "\n<b>riddle(s)</b> - mIAi will give you one or several riddles to solve.<br/>\n \n ",
            "\n<b>famous quote(s)</b> - mIAi will give you one or several famous quotes.<br/>\n \n ",
            "\n<b>quote topic {term}</b> - mIAi will give you several famous quotes matching the term, be it a topic or person, if it has any.<br/>\n \n "
    };

    public static String niceChart1 = "https://stockcharts.com/h-sc/ui?s=";
    public static String niceChart2 = "&p=D&b=5&g=0&id=p16859334384";

    /**
     * More HTML help fragments in the same format, listing further commands with worked examples.
     */
    public static final String[] undocumented_commands_list_array = {
            "\n\n<br/>\n \n <h3>Undocumented Commands</h3>\n \n",
            "\n<b>Create Event month_name day_number hour_number {am|pm} title</b> - " +
                    "Creates the titled event for the month name, day, and hour numbers provided.<br/>\n \n ",
            "\n<b>Stock Quote {company name|ticker}</b> - Gets the current stock quote for the company or ticker provided.<br/>\n \n",
            "\n<b>This Day In History</b> - Gets this day in history text.<br/>\n \n",
            "\n<b>Get Picture of {name}</b> - Gets WikiMedia pictures of the named item.<br/>\n \n",
            "\n<b>Get Earthquakes</b> - Gets the latest Earthquake from USGS.<br/>\n \n",
            "\n<br/><b>Podcast and RSS Feeds</b><br/><b>{name} {category}</b> - Gets the feed you provided with that 'name' and 'category' you defined in the configuration.<br/>\n \n ",
            "\n<b>Podcast {name}</b> - Gets the Podcast Directory play list for the 'name' you defined in the configuration.<br/>\n \n ",
            "\n<b>Recite {number}</b> - Plays the Podcast from the directory you just received using the number given as the index.<br/>\n \n ",
            "\n<b>identify podcast {keywords}</b> - Generic search for podcasts containing keywords.<br/>\n \n",
            "\n<br/><b>KJV Bible Support</b><br/><b>Bible read {book} chapter {x} verse {y}</b> - Reads the KJV Bible book, chapter, and verse using the parameters provided.<br/>\n",
            "\n<b>Bible search term1 {and|or} term2</b> - Searches the KJV Bible for verses using the search terms provided.<br/>\n",
            "&nbsp;&nbsp;i.e. <b>Bible read John chapter 3 verse 16</b><br/>\n",
            "&nbsp;&nbsp;i.e. <b>Bible search turtle and swallow</b><br/>\n",
            "\n<b>what is my ip</b> - Uses Wikipedia to get your external ip address.<br/>\n \n",
            "\n\n<br/>\n\n<h3>SMB Media Server Shares Commands:</h3>\n\n",
            "\n&nbsp;&nbsp;<b>Note:</b> Access SMB Media Shares config long-click gear icon in main page.<br/>\n",
            "\n<b>music {keywords}</b> - searches SMB music share for audio containing the keywords returns streamed audio playlist<br/>\n",
            "\n<b>video {keywords}</b> - searches SMB video share for video containing the keywords returns streamed video playlist<br/>\n",
            "&nbsp;&nbsp;i.e. <b>music john lennon imagine</b><br/>\n\n",
            "\n<b>index music <recreate></b>  - creates or recreates the audio file list for quick keyword searching<br/>\n",
            "\n<b>index video <recreate></b>  - creates or recreates the video file list for quick keyword searching<br/>\n"
        };




    /**
     * Text from the input dialogs. It is reset to empty when a dialog opens and when Cancel is
     * pressed.
     */
    public static String m_DynText = "";
    public static boolean inTxtInput = false;
    /**
     * Suggestions for the text-input dialog's autocomplete. Entries that end in a space expect an
     * argument typed after them, as in "find a " followed by a place type.
     */
    private final static String[] LIMITED_COMMANDS = {
            "calendar",
            "calculate ",
            "call place",
            "date",
            "definition of ",
            "exit",
            "famous quote" ,
            "famous quotes",
            "find a " ,
            "find an ",
            "forecast" ,
            "get details" ,
            "goto place" ,
            "hello",
            "joke" ,
            "jokes" ,
            "next place",
            "news" ,
            "page next" ,
            "quote topic ",
            "result details ",
            "riddle",
            "riddles",
            "search for " ,
            "sports",
            "stop listening" ,
            "time",
            "tongue twister",
            "tongue twisters" ,
            "trending",
            "weather",
            "what is ",
            "where am I" ,
            "who is " ,
            "who was "
    };

    /**
     * Fuller list of command prefixes. It holds every entry of LIMITED_COMMANDS plus the extra
     * commands, in the same spacing convention.
     */
    private final static String[] COMMANDS = {
                "add event ",
                "bible read ",
                "bible search ",
                "calendar",
                "calculate ",
                "call place",
                "date",
                "definition of ",
                "exit",
                "famous quote" ,
                "famous quotes",
                "find a " ,
                "find an ",
                "forecast" ,
                "get details" ,
                "get earthquakes" ,
                "get picture of ",
                "goto place" ,
                "hello",
                "index music",
                "index video",
                "identify podcast ",
                "joke" ,
                "jokes" ,
                "music ",
                "next place",
                "news" ,
                "page next" ,
                "podcast ",
                "quote topic ",
                "recite ",
                "result details ",
                "riddle",
                "riddles",
                "search for " ,
                "sports",
                "stock quote ",
                "stop listening" ,
                "time",
                "tongue twister",
                "tongue twisters" ,
                "trending",
                "video ",
                "weather",
                "what is ",
                "what is my ip",
                "where am I" ,
                "who is " ,
                "who was "
    };

    /**
     * Bitmap of the last fetched place photo, set by fetchPhoto and fetchPhoto1.
     */
    public static Bitmap myPlacePhoto = null;

    static double distanceMiles = 0.0;
    static double distanceKM = 0.0;

    /**
     * Feet-to-miles factor: 5280 ft × 0.000189394 ≈ 1.0 mile.
     */
    static final double toMiles = 0.000189394;

    /**
     * Scratch list that getDistanceBetweenPoints replaces on each call.
     */
    static List<LatLng> myPoints = new ArrayList<LatLng>();

    /**
     * Created lazily by getLocalAddress with the device's default locale, then reused for every
     * lookup.
     */
    static Geocoder geocoder = null;

    /**
     * Results of the last geocoder lookup. Only the first address is read.
     */
    static List<Address> addresses = null;

    /**
     * Source of card ids. Each new card takes the current value as its id string, then the counter
     * increments, so ids run 0, 1, 2 in order of insertion.
     */
    static int commandCounter = 0;

    /**
     * Scans the running services for one whose class name equals serviceClass's name, and syncs
     * isLocationServiceRunning with the answer. A service that has stopped on its own is noticed
     * here.
     */
    public boolean isMyLocationServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                isLocationServiceRunning = true;
                    return true;
            }
        }

        isLocationServiceRunning = false;
        return false;
    }

    /**
     * Marks the service as running right after startService, before the system has created it, so
     * getLocalAddress can start using the geocoder at once.
     */
    private void startMyLocService(){
        locServiceIntent = new Intent(this, locServiceMonitor);
        startService(locServiceIntent);
        isLocationServiceRunning = true;
    }

    /**
     * Clears the flag even when no Intent was kept, so getLocalAddress stops querying the geocoder
     * either way.
     */
    private void stopMyLocService(){
        if(locServiceIntent != null){
            stopService(locServiceIntent);
        }
        isLocationServiceRunning = false;
    }

    /**
     * Sent as connection_failed in every speak broadcast from sendBroadcastToSpeakResults.
     */
    static String conFailed = "";

    private void init() {
        setUpToolbar();
    }

    /**
     * Installs the layout's Toolbar as the action bar and shows the up arrow. getSupportActionBar
     * is checked because it returns null when no bar is set.
     */
    private void setUpToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    /**
     * Restarts recognition on return when a recognizer exists but is idle. The UI is reset to
     * listening whenever a recognizer exists. Back on this screen no other screen holds the input,
     * so the temporary stop set for help or a config screen ends.
     */
    @Override
    public void onResume() {
        super.onResume();
        TIIProxy.stopTemporarily = false;
        if(GoogleSrListener.mGoogleSr != null) {
            if (GoogleSrListener.isListening == false) {
                sendBroadcastMessageType("google_sr_start_recognizing", "");
            }
            updateUiForListening();
        }
    }

    /**
     * Banner ad view and its request, both built in onCreate.
     */
    private AdView mAdView;
    private AdRequest mAdRequest;

    /**
     * Tears down in order: the location service, the two proxy services, the speaker, the
     * recognizer (cancel, stop, destroy, then null) and the media player. finishIntent then
     * reports will_exit. The speaker and recognizer references are cleared, so a later instance
     * creates fresh ones.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        stopMyLocService();
        if(textInterpretationService != null){
            stopService(textInterpretationService);
        }
        if(speakerProxyIntentService != null){
            stopService(speakerProxyIntentService);
        }
        if(speaker != null){
            speaker.destroy();
            speaker = null;
        }
        if(GoogleSrListener.mGoogleSr!=null) {
            GoogleSrListener.mGoogleSr.cancel();
            GoogleSrListener.mGoogleSr.stopListening();
            GoogleSrListener.mGoogleSr.destroy();
            GoogleSrListener.mGoogleSr = null;
        }
        if(TIIProxy.mplayer != null){
            TIIProxy.mplayer.destroy();
        }
        finishIntent();
    }

    /**
     * Returns RESULT_OK with a will_exit extra of "true" to the activity that started this one,
     * then finishes through cleanFinish.
     */
    public void finishIntent(){
        Intent mIntent = new Intent();
        mIntent.putExtra("will_exit", "true");
        setResult(RESULT_OK, mIntent);
        cleanFinish();
    }



    /**
     * Back asks for confirmation instead of finishing at once.
     */
    @Override
    public void onBackPressed() {
        questionQuit(this);
    }

    /**
     * Non-cancelable list dialog. Item 0 finishes the activity, which leads to onDestroy's
     * teardown; item 1 only dismisses the dialog.
     */
    private void questionQuit(final Context con) {
        final CharSequence[] items = {"Yes, Quit now",
                "No, cancel and go back."};
        AlertDialog.Builder builder = new AlertDialog.Builder(con);
        builder.setCancelable(false);

        builder.setTitle("Are you sure you want to quit?").
                setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        if (item == 0) {
                            finish();
                        }
                    }
                }).show();
        builder.create();
    }


    /**
     * Sets TIIProxy's caller before startService, so the activity is in place when the service
     * begins. The Intent is kept in the static field for onDestroy and for the null check in
     * launchSpeakerTtsProxyService.
     */
    public void launchTextInterpretationProxyService() {
        textInterpretationService = new Intent(this, TIIProxy.class);
                TIIProxy.setCaller(this);
        startService(textInterpretationService);
    }

    /**
     * Returns the instance stored in onCreate, or null before any onCreate.
     */
    public static Activity getTopLevelActivity(){
        return mActivity;
    }

    /**
     * Runs the TTS data check first; its result creates speaker in onActivityResult. Then it
     * starts the TTS proxy, and the text-interpretation proxy if that has not been started yet.
     */
    public void launchSpeakerTtsProxyService(){
        checkTTS();
        speakerProxyIntentService = new Intent(this, TTSProxy.class);
        startService(speakerProxyIntentService);
        if(textInterpretationService == null){
            launchTextInterpretationProxyService();
        }
    }

    /**
     * Single-method callback for item clicks.
     */
    public interface OnMyItemClickListener
    {
        void onItemClick();
    }

    /**
     * Order matters. The contexts and mActivity are set before anything static uses them, and the
     * assets load before the permissions screen starts. The rest of start-up runs when that screen
     * returns to onActivityResult with PERMISSIONS_CHECK.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recyclerview_activity_free);

        mContext = getApplicationContext();

        RecyclerViewActivity.mActivity = RecyclerViewActivity.this;

        updateAssets();

        Intent intent = new Intent( this, PermissionsUtil.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        // FLAG_ACTIVITY_CLEAR_TOP reuses a PermissionsUtil instance already on the stack instead
        // of stacking another one.
        startActivityForResult( intent, PERMISSIONS_CHECK );

        // cleanFinish only schedules finishing, so the rest of onCreate still runs after this
        // block.
        if(!isGooglePlayServicesAvailable()){
            Toast.makeText(getApplicationContext(), "Google Play Services is outdated.." +
                    " Please update in order for MiAI to work correctly!", Toast.LENGTH_LONG).show();
            // The store app link is tried first. If no app handles market: URIs,
            // ActivityNotFoundException falls back to the store web page.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + "com.google.android.gms")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.gms")));
            }
            cleanFinish();
        }

        dfNiceDecimalNumber.setMaximumFractionDigits(2);

        // The date and time strings and the volume are set before the UI is built.
        updateTime();
        setVolume();

        rv = (RecyclerView)findViewById(R.id.rv);

        // A plain vertical list. setHasFixedSize tells RecyclerView that item changes do not
        // resize the view itself.
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);
        initializeData();
        initializeAdapter();

        listening_status = (TextView)findViewById(R.id.listening_status);

        wcount = (TextView)findViewById(R.id.textView_verseCount);
        // The word count starts at 0 and updateUiForSpeaking updates it.
        wcount.setText("0");

        imageButton4_help = (ImageButton)findViewById(R.id.imageButton4_help);
        // Help stops listening and speech before opening the help screen. Passing true restores
        // the listening look, and onResume restarts recognition when the user comes back.
        imageButton4_help.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doActionThatRequiresListeningToStop(true);
                Intent intent = new Intent(getApplicationContext(), HelpAndFeedbackActivity.class);
                startActivity(intent);
            }
        });

        imageButton3_config = (ImageButton)findViewById(R.id.imageButton3_config);
        // A tap stops recognition and opens the feed and podcast config for a result.
        // EDIT_CONFIG_CHECK_CODE returns through onActivityResult, which restores listening.
        imageButton3_config.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendBroadcastMessageType("google_sr_stop_recognizing", "");
                Intent editConfigIntent = new Intent (getApplicationContext(), EditConfigActivity.class);
                        editConfigIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivityForResult(editConfigIntent, EDIT_CONFIG_CHECK_CODE);
            }
        });
        // Click edits the feeds and podcasts, long-click the media shares.
        imageButton3_config.setVisibility(View.VISIBLE);

        imageButton_text_input = (ImageButton)findViewById(R.id.imageButton_text_input);
        imageButton_text_input.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // inTxtInput prevents a second input dialog from opening while one is showing. The
                // dialog's Cancel and OK clear it.
                if(inTxtInput == false) {
                    inTxtInput = true;
                    Toast.makeText(getApplicationContext(), "Stop Listening.. Using Text input..", Toast.LENGTH_LONG).show();
                    sendBroadcastMessageType("google_sr_stop_recognizing", "");
                    showAcCommandsInputDialog();
                }
            }
        });


        // A long press stops recognition and opens the share config editor. Returning true
        // consumes the press, so the tap listener does not also run.
        imageButton3_config.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                sendBroadcastMessageType("google_sr_stop_recognizing", "");
                Intent editShareConfigIntent = new Intent (getApplicationContext(), EditShareConfigActivity.class);
                mActivity.startActivityForResult(editShareConfigIntent, EDIT_SHARE_CONFIG_CHECK_CODE);

                return true;
            }
        });

        imageButton_rewind = (ImageButton)findViewById(R.id.imageButton_rewind);
        // Rewind toggle. Turning it on launches the TTS proxy if needed, resets
        // Speaker.wordSplitPosition to 0 and replays a non-empty myResponse. Turning it off only
        // changes the flag and the icon.
        imageButton_rewind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(isCheckedToRewind == false){
                    isCheckedToRewind = true;
                    imageButton_rewind.setImageResource(R.drawable.rew_on);
                    if(speakerProxyIntentService == null){
                        launchSpeakerTtsProxyService();
                    }
                    if(myResponse != null && myResponse.length() > 0){
                        Speaker.wordSplitPosition = 0;
                        TTSProxy.speakText(myResponse);
                    }
                }else{
                    isCheckedToRewind = false;
                    imageButton_rewind.setImageResource(R.drawable.rew);
                }
            }
        });

        imageButton1_speaker = (ImageButton)findViewById(R.id.imageButton1_speaker);
        // Speaker toggle. Turning it on launches the TTS proxy once, clears rewind and speaks a
        // non-empty myResponse. Turning it off blocks and pauses the speaker and shows the stopped
        // status. The off branch also launches the proxy if it was never started.
        imageButton1_speaker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(isCheckedToSpeak == false){
                    isCheckedToSpeak = true;
                    if(!haveCheckedTTS){
                        if(speakerProxyIntentService == null){
                            launchSpeakerTtsProxyService();
                        }
                        haveCheckedTTS = true;
                    }
                    isCheckedToRewind = false;
                    imageButton_rewind.setImageResource(R.drawable.rew);
                    if(myResponse != null && myResponse.length() > 0){
                        TTSProxy.speakText(myResponse);
                    }

                }else{
                    isCheckedToSpeak = false;
                    imageButton1_speaker.setImageResource(R.drawable.speaker_off1);
                    if(speakerProxyIntentService == null){
                        launchSpeakerTtsProxyService();
                    }
                    if(speaker != null){
                        speaker.allow(false);
                        speaker.pause(0);
                        listening_status.setText("MiAI has stopped Speaking.");
                    }
                }
            }
        });
        imageButton1_speaker.setImageResource(R.drawable.speaker_off1);

        imageButton2_ear = (ImageButton)findViewById(R.id.imageButton2_ear);
        // Ear toggle. Turning listening on restarts recognition only if a recognizer exists, and
        // silences the speaker so listening and speaking do not run together. Turning it off stops
        // recognition.
        imageButton2_ear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isCheckedToListen == false) {
                    isCheckedToListen = true;
                    imageButton2_ear.setImageResource(R.drawable.ear_listening);
                    listening_status.setText("Listening...");
                    if (GoogleSrListener.mGoogleSr != null) {
                        sendBroadcastMessageType("google_sr_start_recognizing", "");
                    }
                    if (speakerProxyIntentService == null) {
                        launchSpeakerTtsProxyService();
                    }
                    Speaker.speakerIsSpeaking = false;
                    imageButton1_speaker.setImageResource(R.drawable.speaker_off1);
                    if (speaker != null) {
                        speaker.allow(false);
                        speaker.pause(0);
                    }
                } else {
                    isCheckedToListen = false;
                    imageButton2_ear.setImageResource(R.drawable.ear_plain1);
                    listening_status.setText("Not Listening...");
                    sendBroadcastMessageType("google_sr_stop_recognizing", "");
                }
            }
        });

        // The initial look matches isCheckedToListen starting as true.
        imageButton2_ear.setImageResource(R.drawable.ear_listening);
        listening_status.setText("Listening...");

        init();


        // Ad set-up is wrapped so that a missing ads class at run time (NoClassDefFoundError) only
        // logs, and the rest of the screen keeps working.
        try {
            MobileAds.initialize(getApplicationContext(), getString(R.string.banner_ad_unit_id));

            mAdView = (AdView) findViewById(R.id.adView2);

            mAdRequest = new AdRequest.Builder()
                    .build();

            mAdView.loadAd(mAdRequest);
                   // Shows the banner only after an ad loads and hides it on failure, so no empty
                   // ad space stays on screen. The other callbacks only call super.
                   mAdView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mAdView.setVisibility(View.VISIBLE);
                    mAdView.bringToFront();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    mAdView.setVisibility(View.GONE);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }
            });

        }catch(NoClassDefFoundError r){
            Log.e(TAG,"gor error in loadAd: "+r.getMessage());
        }
    }


    /**
     * Stops recognition, then shows a non-cancelable dialog with an autocomplete field. OK hides
     * the keyboard; for non-empty text it puts the text as the only match into TTSProxy.matches
     * and asks for interpretation by broadcast. An empty OK does nothing more, so recognition
     * stays stopped. Cancel restarts recognition when a recognizer exists. Both buttons clear
     * inTxtInput.
     */
    protected void showAcCommandsInputDialog() {

        m_DynText = "";

        sendBroadcastMessageType("google_sr_stop_recognizing", "");

        // A fresh list for each dialog, so each OK passes exactly one match.
        final List<String> myMatches = new ArrayList<String>();

        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.commands_ac_layout, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(textEntryView);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_dropdown_item_1line, LIMITED_COMMANDS);

        final AutoCompleteTextView textView = (AutoCompleteTextView)
                textEntryView.findViewById(R.id.enterId);
        textView.setAdapter(adapter);

        alert.setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager inputManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);

                        m_DynText = textView.getText().toString();
                        inTxtInput = false;
                        if(m_DynText.length() > 0) {
                            myMatches.add(m_DynText);
                            TTSProxy.matches = myMatches;
                            Log.i(TAG,"got command text: "+m_DynText+" interpreting matches..");
                            sendBroadcastMessageType("interpret_text_matches", "");
                        }
                    }
                });
        alert.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                m_DynText = "";
                inTxtInput = false;
                if(GoogleSrListener.mGoogleSr != null) {
                    sendBroadcastMessageType("google_sr_start_recognizing", "");
                }
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Same flow as showAcCommandsInputDialog, with a plain text field and no suggestions. It
     * clears inTxtInput on OK and on Cancel but does not set it itself.
     */
    public void dynTextInput() {
        m_DynText = "";

        sendBroadcastMessageType("google_sr_stop_recognizing", "");

        final List<String> myMatches = new ArrayList<String>();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Text Input");

        final EditText input = new EditText(this);

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_DynText = input.getText().toString();
                inTxtInput = false;
                if(m_DynText.length() > 0) {
                    myMatches.add(m_DynText);
                    TTSProxy.matches = myMatches;
                    Log.i(TAG,"got text: "+m_DynText+" interpreting matches..");
                    sendBroadcastMessageType("interpret_text_matches", "");
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                m_DynText = "";
                inTxtInput = false;
                if(GoogleSrListener.mGoogleSr != null) {
                    sendBroadcastMessageType("google_sr_start_recognizing", "");
                }
            }
        });

        builder.show();
    }


    /**
     * Loads and parses every text asset. The stock CSV must be parsed before stock_name_array is
     * built, because convertRawCSVDataToArrayLists fills fullCompanyNames as a side effect.
     * Random.nextInt needs a positive bound, so each text asset must hold at least one line or
     * this throws.
     */
    public void updateAssets(){
        stockSymbolsAssets = readAssetsData("stock_symbols_sorted.csv");
        stock_symbols_al = convertRawCSVDataToArrayLists(stockSymbolsAssets);//this assigns the names as well
        stock_symbol_array  = convertArrayList(stock_symbols_al);
        stock_name_array  = convertArrayList(fullCompanyNames);

        usPhoneAreaCodeAssets = readAssetsData("acodes_by_state.csv");
        stateAreaCodes = convertRawCSVPhoneACDataToArrayLists(usPhoneAreaCodeAssets);

        jokeAssets = readAssetsData("jokes.txt");
        jokes_al = convertRawTextIntoArrayList(jokeAssets);
        jokes_array  = convertArrayList(jokes_al);
        randomJoke = new Random();
        jokeIdx = randomJoke.nextInt(jokes_array.length);

        ttwistersAssets = readAssetsData("tonguetwisters.txt");
        ttwister_al = convertRawTextIntoArrayList(ttwistersAssets);
        ttwister_array  = convertArrayList(ttwister_al);
        randomTtwister = new Random();
        twisterIdx = randomTtwister.nextInt(ttwister_array.length);

        riddleAssets = readAssetsData("riddles.txt");
        riddle_al = convertRawTextIntoArrayList(riddleAssets);
        riddle_array  = convertArrayList(riddle_al);
        randomRiddle = new Random();
        riddleIdx = randomTtwister.nextInt(riddle_array.length);

        famousQuotesAssets = readAssetsData("famous_quotes.txt");
        famousQuotes_al = convertRawTextIntoArrayList(famousQuotesAssets);
        famousQuotes_array  = convertArrayList(famousQuotes_al);
        randomFamousQuotes = new Random();
        famousQuotesIdx = randomFamousQuotes.nextInt(famousQuotes_array.length);
    }

    /**
     * Resources are read first, so the config and share lists are loaded before the permission
     * requests. Location updates start right away when that permission is already held.
     */
    public void doPermissionItems(){
        getJsonResources();
        PermissionsUtil.checkAccessLocationPermission();
        getLocationUpdates();
        PermissionsUtil.checkWritePermission();
        PermissionsUtil.recordAudioRequest();
    }

    /**
     * Without coarse location permission, it requests it with code 0x6F and starts nothing now;
     * the result handler here reacts only to the phone-call code. With the permission, the service
     * starts unless it is already running.
     */
    public void getLocationUpdates(){
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 0x6F);
        }else {
            if (!isMyLocationServiceRunning(BasicLocationService.class)) {
                startMyLocService();
            }
        }
    }



    /**
     * Sets the music stream to index 12 with flags 0, so no volume panel appears.
     */
    public void setVolume(){
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);

    }

    /**
     * The date and the time strings are refreshed on every call.
     */
    public static void updateTime(){
        myDate = new Date();
        myBasicDate = myBasicDateFormat.format(myDate);
        myBasicTime = myBasicTimeFormat.format(myDate);
    }

    /**
     * Returns true only for SUCCESS. A resolvable problem also shows a toast and Play Services'
     * error dialog; an unresolvable one is only logged.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(status)) {
                Log.e(TAG, "UserResolvableError->Google Play Services not available: " + GooglePlayServicesUtil.getErrorString(status));
                Toast.makeText(getApplicationContext(), "No uptodate Google Play Services available.. App will quit.", Toast.LENGTH_LONG).show();
                apiAvailability.getErrorDialog(this, status, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e(TAG, "No UserResolvableError->Google Play Services not available: " + GooglePlayServicesUtil.getErrorString(status));
            }
            return false;
        }
        return true;
    }



    /**
     * Silences speech, stops recognition and sets TIIProxy.stopTemporarily, which onResume clears.
     * With setTo true, the ear icon and status return to the listening look right after
     * updateUiForNotListening, while recognition itself stays stopped.
     */
    public void doActionThatRequiresListeningToStop(boolean setTo){
        RecyclerViewActivity.updateUiForNotListening();
        Speaker.speakerIsSpeaking = false;
        TTSProxy.isSpeaking = false;
        TIIProxy.stopTemporarily = true;
        imageButton1_speaker.setImageResource(R.drawable.speaker_off1);
        if(speaker != null){
            speaker.allow(false);
            speaker.pause(0);
        }
        sendBroadcastMessageType("google_sr_stop_recognizing", "");

        if(setTo){
            imageButton2_ear.setImageResource(R.drawable.ear_listening);
            listening_status.setText("Listening...");
        }
    }

    /**
     * Needs mActivity from onCreate. On Lollipop and later, finishAndRemoveTask also drops the
     * task from recents; older versions only finish.
     */
    public static void cleanFinish(){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mActivity.finishAndRemoveTask();
            } else {
                mActivity.finish();
            }
    }

    public static void endApp() {
            cleanFinish();
            return;
        }

        /**
         * These static UI updaters need the views from onCreate and must run on the main thread.
         * Speaking clears the listen and rewind flags and shows the spoken word count.
         */
        public static void updateUiForSpeaking(int wordCount){
            listening_status.setText("MiAI is Speaking..");
            isCheckedToRewind = false;
            isCheckedToListen = false;

            imageButton_rewind.setImageResource(R.drawable.rew_on);
            imageButton1_speaker.setImageResource(R.drawable.speaker_on1);
            imageButton2_ear.setImageResource(R.drawable.ear_plain1);

            wcount.setText(Integer.toString(wordCount));
        }

        /**
         * Changes only the status text; the flags and icons stay as they are.
         */
        public static void updateUiForThinking(){
            listening_status.setText("Thinking..");
        }

        /**
         * Sets the flags and icons for listening. It does not start recognition itself.
         */
        public static void updateUiForListening(){
            isCheckedToListen = true;
            isCheckedToRewind = false;
            imageButton1_speaker.setImageResource(R.drawable.speaker_off1);
            imageButton2_ear.setImageResource(R.drawable.ear_listening);
            imageButton_rewind.setImageResource(R.drawable.rew_on);
            listening_status.setText("Listening...");
        }

        /**
         * Sets the flags and icons for not listening. Stopping recognition is left to the caller.
         */
        public static void updateUiForNotListening(){
            isCheckedToListen = false;
            isCheckedToRewind = false;
            imageButton2_ear.setImageResource(R.drawable.ear_plain1);
            imageButton1_speaker.setImageResource(R.drawable.speaker_off1);
            imageButton_rewind.setImageResource(R.drawable.rew_on);
            listening_status.setText("Not Listening...");
        }


    /**
     * Only acts when a place has been found. Without the phone permission it only asks for it,
     * and the call goes out once the permission is granted. makingCall is cleared after dialling,
     * so one request places one call.
     */
    public static void checkMakePhoneCallPermission(){
        if(my_found_place != null) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CALL_PHONE},
                        0x72);
            }
            else if (makingCall == true) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + my_found_place.getPhone()));
                mActivity.startActivity(callIntent);
                makingCall = false;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The length check covers a cancelled request, which delivers empty arrays. Only a granted
        // 0x72 phone-call result is acted on, by retrying the call, and makingCall must still be
        // true for it to dial.
        if (requestCode == 0x72 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkMakePhoneCallPermission();
        }
    }

    /**
     * Static card list and view. refreshAdapter rebuilds the adapter over this same list, so cards
     * persist across rebuilds.
     */
    private static List<MiAIDataItem> miai_dataitems;
    private static RecyclerView rv;

    private void initializeData(){
        miai_dataitems = new ArrayList<>();
    }

    private void initializeAdapter(){
        rvItemAdapter = new RVAdapter(miai_dataitems);
        rv.setAdapter(rvItemAdapter);
    }

    public static void launchDefaultBrowser(String urlData){
        Intent myBrowserIntent = new Intent(Intent.ACTION_VIEW);
        myBrowserIntent.setData(Uri.parse(urlData));
        mActivity.startActivity(myBrowserIntent);
    }

    public static void bringUpHTMLFromURL(String urlData){
        Intent mIntent = new Intent(mActivity, WebViewActivity.class);
        mIntent.putExtra("url_data", urlData);
        mIntent.putExtra("useUrl", "true");
        mActivity.startActivity(mIntent);
    }

    public static void  bringUpImageViewThumbs(String urlData){
        Intent mIntent = new Intent(mActivity, WebViewActivity.class);
        mIntent.putExtra("url_data", urlData);
        mIntent.putExtra("useUrl", "false");
        mActivity.startActivity(mIntent);
    }

    public static void startVideoViewPlaylistActivity(String urlData, String name, String category){
        Intent mIntent = new Intent(mActivity, VideoViewActivity.class);
        mIntent.putExtra("url", urlData);
        mIntent.putExtra("title", name+" podcast: "+category);
        mIntent.putExtra("use_playlist", "true");
        mActivity.startActivity(mIntent);
    }

    public static void startVideoViewActivity(String urlData, String name, String category){
        Intent mIntent = new Intent(mActivity, VideoViewActivity.class);
        mIntent.putExtra("url", urlData);
        mIntent.putExtra("title", name+" podcast: "+category);
        mActivity.startActivity(mIntent);
    }


    /**
     * Removes the card at RVAdapter.clickPosition. That position must lie inside the list, which
     * holds when it came from a click on the current adapter.
     */
    private void removeCardItem(){
        final int position = RVAdapter.clickPosition;
        if(miai_dataitems.size() > 0){
            miai_dataitems.remove(position);
            refreshAdapter();
        }
    }


    static RVAdapter rvItemAdapter;

    /**
     * Builds a new adapter over the same list and sets it, which rebinds every card.
     */
    public static void refreshAdapter(){
        rvItemAdapter = new RVAdapter(miai_dataitems);
        rv.setAdapter(rvItemAdapter);
        rvItemAdapter.notifyDataSetChanged();
    }


    /**
     * Sends a local, in-process broadcast with action "message". Receivers tell requests apart by
     * the type extra, such as google_sr_start_recognizing or interpret_text_matches.
     */
    public void sendBroadcastMessageType(String type, String conFailed){
        Intent intent = new Intent("message");
        intent.putExtra("type", type);
        intent.putExtra("connection_failed", conFailed);
        intent.putExtra("terminate", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }



    /**
     * An empty id does nothing. Otherwise fetchPhoto stores the photo in myPlacePhoto.
     */
    public static void getPlacePhotoForId(String placeId, String type, String inputReq, String ratingStars){
        if(placeId.length() > 0){

           fetchPhoto(placeId, type, inputReq, ratingStars);
        }
    }


    /**
     * Asks BasicLocationService for a 450×450 photo, then reads its bitmap into myPlacePhoto. No
     * card is added here.
     */
    public static void fetchPhoto(final  String placeId, final String type, final String inputReq, final String ratingStars) {
                BasicLocationService.getPlacePhotoFromId(placeId,450,450);
                myPlacePhoto = BasicLocationService.getPlacePhotoBitmapData();
    }

    /**
     * Loads a 400×400 photo asynchronously. onPostExecute adds one card in each of its four
     * outcomes, with the bitmap only when it exists and has non-zero row bytes, then refreshes the
     * list. Every branch computes star images, so ratingStars must parse as a float and
     * my_found_place must be set. An empty or null address adds nothing.
     */
    public static void fetchPhoto1(final String meta_data_address, GoogleApiClient apiclient, final String type, final String inputReq, final String ratingStars)
    {
        if(meta_data_address != null && meta_data_address.length() > 0)
        {
            new PhotoTask(apiclient, 400, 400) {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected void onPostExecute(AttributedPhoto attributedPhoto) {
                    if (attributedPhoto != null) {
                        if(attributedPhoto.bitmap != null) {
                            if(attributedPhoto.bitmap.getRowBytes() > 0) {
                                myPlacePhoto = attributedPhoto.bitmap;


                                miai_dataitems.add(new MiAIDataItem("" + commandCounter++, inputReq, type,
                                        myResponse, R.drawable.marvin_android3,
                                        my_found_place.getRatingsStars(Float.parseFloat(ratingStars)), myPlacePhoto));

                            }else {
                                miai_dataitems.add(new MiAIDataItem("" + commandCounter++, inputReq, type,
                                        myResponse, R.drawable.marvin_android3,
                                        my_found_place.getRatingsStars(Float.parseFloat(ratingStars)), null));
                            }
                        }else {
                            miai_dataitems.add(new MiAIDataItem("" + commandCounter++, inputReq, type,
                                    myResponse, R.drawable.marvin_android3,
                                    my_found_place.getRatingsStars(Float.parseFloat(ratingStars)), null));
                        }
                    }else {
                        miai_dataitems.add(new MiAIDataItem("" + commandCounter++, inputReq, type,
                                myResponse, R.drawable.marvin_android3,
                                my_found_place.getRatingsStars(Float.parseFloat(ratingStars)), null));
                    }
                    updateRVList();
                }
            }.execute(meta_data_address);
        }
    }

    /**
     * Adds one or more cards for a response unless haveAddNewCard blocks it; updateRVList sets
     * that flag again afterwards. For type "response" the object must be a String and becomes
     * myResponse. Other types reuse the previous myResponse.
     */
    public static void AddNewCard(String type, String inputReq, Object response, String ratingStars){
        if(!haveAddNewCard) {
            if(type.equalsIgnoreCase("response")) {
                myResponse = (String) response;
            }


            // Place details with a non-empty rating get star images from my_found_place. With an
            // empty rating, the card has no stars.
            if(ratingStars != null && isThisPlaceDetails){
                if(ratingStars.length() > 0) {
                    miai_dataitems.add(new MiAIDataItem("" + commandCounter++, inputReq, type,
                            myResponse, R.drawable.marvin_android3,
                            my_found_place.getRatingsStars(Float.parseFloat(ratingStars)), null));
                }else{
                    miai_dataitems.add(new MiAIDataItem(""+commandCounter++, inputReq, type, myResponse,
                            R.drawable.marvin_android3,  null, null));
                }
            }else{
                // A response containing ". goto article." markers is split into one linked card
                // per article, paired with TIIProxy.headlineUrls by index. For "A. goto article.B.
                // goto article.", the first card uses "A" with url 0 and the second uses "B" with
                // url 1. headlineUrls therefore needs at least as many entries as there are
                // segments.
                if(myResponse.contains(". goto article.")){
                    String[] responses = myResponse.split(". goto article.");
                    int place = myResponse.indexOf(". goto article.");
                    if(responses.length > 0){
                        if(TIIProxy.headlineUrls.size() > 0) {
                            String articleHtml = " . " + myResponse.substring(0, place) + " . <a href='" + TIIProxy.headlineUrls.get(0) + "'> goto article</a> . <br/>";
                            miai_dataitems.add(new MiAIDataItem("" + commandCounter++, inputReq, type, articleHtml,
                                    R.drawable.marvin_android3, null, null, TIIProxy.headlineUrls.get(0)));
                            for (int i = 1; i < responses.length; i++) {
                                articleHtml = " . " + responses[i].replaceAll("'", "").replaceAll("\"", "") + " . <a href='" + TIIProxy.headlineUrls.get(i) + "'> goto article</a> . <br/>";
                                miai_dataitems.add(new MiAIDataItem("" + commandCounter++, inputReq, type, articleHtml,
                                        R.drawable.marvin_android3, null, null, TIIProxy.headlineUrls.get(i)));
                            }
                        }else{
                            miai_dataitems.add(new MiAIDataItem("" + commandCounter++, inputReq, type, myResponse,
                                    R.drawable.marvin_android3, null, null));
                        }
                    }else{
                        miai_dataitems.add(new MiAIDataItem("" + commandCounter++, inputReq, type, myResponse,
                                R.drawable.marvin_android3, null, null));
                    }
                }else{
                    miai_dataitems.add(new MiAIDataItem("" + commandCounter++, inputReq, type, myResponse,
                            R.drawable.marvin_android3, null, null));
                }
            }
            updateRVList();
        }
    }

    /**
     * Scrolls to the end, sets haveAddNewCard to mark the update, and rebuilds the adapter so the
     * new cards show.
     */
    public static void updateRVList(){
        rv.smoothScrollToPosition(rv.getAdapter().getItemCount());
        rvItemAdapter.notifyDataSetChanged();
        haveAddNewCard = true;
        refreshAdapter();
    }


    /**
     * Starts the engine's data check. CHECK_VOICE_DATA_PASS in onActivityResult creates speaker;
     * any other result sends the user to install the TTS app. A failure to start the check is only
     * logged.
     */
    private void checkTTS() {
        haveCheckedTTS = true;

        try {
            Intent check = new Intent();
            check.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            startActivityForResult(check, CHECK_CODE);
        }catch(Exception e){
            Log.e(TAG, "checking for TTS got Error: "+ e.getMessage());
        }
    }

    /**
     * With address empty, latitude "1.5", longitude "2.5" and name "Cafe", the URI is
     * google.navigation:q=1.5,2.5 (Cafe). When address and either coordinate are empty, no intent
     * starts. NEW_TASK allows starting from a context that is not an activity.
     */
    public static void launchNavigatorIntent(String placeName, String address, String latitude, String longitude){
        Intent navIntent = null;
        // navigate by address when known, otherwise by coordinates
        if(!address.equals("")){
            navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + address));
        }else if(!latitude.equals("") && !longitude.equals("")){
            navIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q=" + latitude + "," + longitude + " (" + placeName + ")"));
        }
        if(navIntent != null){
            navIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(navIntent);
        }
    }

    /**
     * Sends nothing while myContent is empty. Otherwise it posts the input, content, ratings and
     * conFailed as a speech_recognition broadcast.
     */
    private static void sendBroadcastToSpeakResults(){
        if(myContent.length() > 0) {
            Intent intent = new Intent("message");
            intent.putExtra("data_input", "" + myInput);
            intent.putExtra("data_response", "" + myContent);
            intent.putExtra("type", "speech_recognition");
            intent.putExtra("ratings", myRatings);
            intent.putExtra("connection_failed", conFailed);
            intent.putExtra("repeat", "");
            intent.putExtra("terminate", "");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * Starts GoogleRadarUtils for a details lookup around myPlaceLatLng, which an earlier type
     * search must have set or this throws. The reply arrives as GET_PLACE_DETAILS_SEARCH_MESSAGE.
     */
    public static void initPlaceDetailsSearch(String placeID, int position){
        Intent intent = new Intent(mContext, GoogleRadarUtils.class);
        myRatings = "";

        intent.putExtra("type", myPlaceType);
        intent.putExtra("lat", ""+myPlaceLatLng.latitude);
        intent.putExtra("lon", ""+myPlaceLatLng.longitude);
        intent.putExtra("id", placeID);
        intent.putExtra("position", ""+position);
        intent.putExtra("details", "true");

        mActivity.startActivityForResult(intent, GET_PLACE_DETAILS_SEARCH_MESSAGE);
    }

    /**
     * Records the type, clears myRatings and starts the search from the current coordinates. The
     * reply comes back in onActivityResult, which reads GoogleRadarUtils' static lists.
     */
    public static void initPlaceTypeSearch(String placeType, int position){
        Intent intent = new Intent(mContext, GoogleRadarUtils.class);
        myPlaceType = placeType;
        myRatings = "";

        intent.putExtra("type", placeType);
        intent.putExtra("lat", myLocation_latitude);
        intent.putExtra("lon", myLocation_longitude);
        intent.putExtra("position", ""+position);
        intent.putExtra("details", "");

        mActivity.startActivityForResult(intent, GET_PLACE_TYPE_SEARCH_MESSAGE);
    }

    /**
     * Opens the location settings. NEW_TASK is needed because the intent is started from the
     * application context.
     */
    public static void bringUpLocationIntentToEnableGPS(){
        final Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        mContext.startActivity( intent );

    }

    /**
     * Each request code has its own block inside one try, so any exception is logged and ends the
     * handling of that reply without crashing the screen.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        try {
            if (requestCode == PERMISSIONS_CHECK) {
                // baseDir is set before doPermissionItems, because config reading and writing
                // build their paths from it. The speech services start next, and recognition
                // begins only if a recognizer was created.
                baseDir = Environment.getExternalStorageDirectory().getAbsolutePath()+
                        File.separator+"MiAI";
                doPermissionItems();
                launchSpeakerTtsProxyService();

                new GoogleSrListener();
                GoogleSrListener.startGoogleSr(this);
                if(GoogleSrListener.mGoogleSr != null){
                    sendBroadcastMessageType("google_sr_start_recognizing", "");
                }
            }

            if (requestCode == CHECK_CODE) {
                if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    // success, create the TTS instance

                    speaker = new Speaker(this);

                } else {
                    Toast.makeText(getApplicationContext(), "No Google Text-to-Speech (TTS) language support found." +
                            " Going to playstore to get install.", Toast.LENGTH_LONG).show();
                    launchPlayStoreFetchOfApp("com.google.android.tts");
                }
            }

            if(requestCode == STREAMER_CHECK_CODE) {
                // A null data Intent throws here and is caught by the outer handler.
                data.getStringExtra("MESSAGE");
                imageButton1_speaker.setImageResource(R.drawable.speaker_off1);
                listening_status.setText("MiAI has stopped speaking.");
            }

            if (requestCode == GET_PLACE_DETAILS_SEARCH_MESSAGE) {
                // A non-empty service error is spoken instead of the details.
                if(GoogleRadarUtils.serviceError.length() > 0){
                    myContent = GoogleRadarUtils.serviceError;
                        Speaker.wordSplitPosition = 0;
                    }else {
                    foundPlaceDetails = false;

                    mTmpDetailsPlaceList = GoogleRadarUtils.mTmpDetailsPlaceList;

                    if (mTmpDetailsPlaceList != null) {
                        foundPlaceDetails = true;
                        // A non-null list must hold at least one place.
                        my_found_place = mTmpDetailsPlaceList.get(0);
                        double ratings = 0.0;
                        try{
                            ratings = my_found_place.getRating();
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                        // The rating text is kept only when it is above zero, and it is spoken
                        // with at most two decimals.
                        if(ratings > 0.0) {
                            my_found_place.setRating((float) ratings);
                            myRatings = ""+ratings;
                        }

                        String hours = "";
                        try {
                            hours = my_found_place.getOpenNow();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String phone = "";
                        try {
                            phone = my_found_place.getPhone();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A place with a phone, rating 4.25 and an open-now value of "true" yields
                        // its name, address and phone, then "a user rating of 4.25 stars out of
                        // 5", today's hours and "currently open".
                        if (phone.length() > 0) {
                            myContent = ". Here are the details for " + my_found_place.getName() + ". " +
                                    "They are located at " + my_found_place.getAddress() + ", " +
                                    " and their phone number is " + phone + ", ";
                        } else {
                            myContent = ". Here are the details for " + my_found_place.getName() + ". " +
                                    "They are located at " + my_found_place.getAddress() + ", ";
                        }

                        if(ratings > 0.0){
                            myContent += " and have a user rating of "+dfNiceDecimalNumber.format(ratings)+" stars out of 5; ";
                        }

                        myContent += getTodaysSchedule();

                        if (hours.length() > 0) {
                            myContent += " and they are currently " +
                                    (hours.equalsIgnoreCase("true") ? " open. " : " closed. ");
                        }

                        Speaker.wordSplitPosition = 0;

                    } else {
                        myContent = " . First find a place to get its details. ";
                    }
                }

                sendBroadcastToSpeakResults();
            }


            // RESULT_OK clears the temporary stop. Listening is restored only when no stop
            // remains.
            if (requestCode == EDIT_CONFIG_CHECK_CODE) {
                if (resultCode == RESULT_OK) {
                    TIIProxy.stopTemporarily = false;
                }

                if(!TIIProxy.stopTemporarily) {
                    updateUiForListening();
                    TTSProxy.isSpeaking = false;
                }
            }


            // On RESULT_OK with SHARE_MESSAGE "have_edits", the share settings are re-read from
            // share_configJSON and their file lists reloaded. message stays empty if reading the
            // extra throws.
            if (requestCode == EDIT_SHARE_CONFIG_CHECK_CODE) {
                String message = "";

                if (resultCode == RESULT_OK) {
                    try {
                        message = data.getStringExtra("SHARE_MESSAGE");
                    } catch (Exception e) {
                    }
                    if (message.equals("have_edits")) {
                        if (share_configJSON != null) {
                            updateShareConfig(share_configJSON);
                        }
                    }
                    TIIProxy.stopTemporarily = false;
                }
                if(!TIIProxy.stopTemporarily) {
                    updateUiForListening();
                    TTSProxy.isSpeaking = false;
                }
            }

            if (requestCode == ASYNC_DOWNLOAD_MESSAGE) {
                if (resultCode == RESULT_OK) {
                    myDataURL = data.getStringExtra("url");
                }
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(getApplicationContext(), "Open Async Download cancelled.", Toast.LENGTH_LONG).show();
                }
            }

            // A null list speaks the service error. An empty list speaks a not-found message, and a
            // non-empty one reports its first place.
            if (requestCode == GET_PLACE_TYPE_SEARCH_MESSAGE) {

                mTmpPlaceList = GoogleRadarUtils.mTmpPlaceList;
                foundPlaces = false;
                if (mTmpPlaceList != null) {

                    myInput = GoogleRadarUtils.commandTypeReceived;

                    GoogleRadarUtils.wasItKeywordSearch();

                    Speaker.wordSplitPosition = 0;
                    if (mTmpPlaceList.size() > 0) {
                        my_found_place = mTmpPlaceList.get(0);
                           getBasicPlaceResponse(my_found_place);
                 }else{
                            foundPlaces = false;
                           myContent = ". I found nothing of type " + myPlaceType + " from within 15 miles your location. ";
                           sendBroadcastToSpeakResults();
                    }

                } else {
                    myInput = GoogleRadarUtils.commandTypeReceived;
                    myContent = GoogleRadarUtils.serviceError;
                    sendBroadcastToSpeakResults();
                }
            }

        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG, "onActivityResult on check for TTS got Error: "+ e.getMessage());
        }
    }


    /**
     * Tries the store app first, then the web page if no app handles market: URIs.
     */
    public void launchPlayStoreFetchOfApp(String appPackageName){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }

    }

    /**
     * Returns json[section][key] as a string. A missing section or key makes getJSONObject or
     * getString throw JSONException, which is caught, so the result is "".
     */
    public static String getJSONValue(String key, String section, JSONObject json){
        String result= "";
        try {
            result = json.getJSONObject(section).getString(key);
        }catch(Exception e){
            e.printStackTrace();
        }

        if(result != null && result.length() > 0){
            return result;
        }else{
            return "";
        }
    }

    /**
     * Copies host, path, username and password for audio_share and video_share into MainActivity's
     * static fields, with missing values becoming "". Then it reloads both file lists.
     */
    public void updateShareConfig(JSONObject json){
        if(json != null){
            MainActivity.SMBShareIP = getJSONValue("host", "audio_share", json);
            MainActivity.SMBSharePath = getJSONValue("path", "audio_share", json);
            MainActivity.SMBShareUsername = getJSONValue("username", "audio_share", json);
            MainActivity.SMBSharePassword = getJSONValue("password", "audio_share", json);

            MainActivity.SMBShareVideoIP = getJSONValue("host", "video_share", json);
            MainActivity.SMBShareVideoPath = getJSONValue("path", "video_share", json);
            MainActivity.SMBShareVideoUsername = getJSONValue("username", "video_share", json);
            MainActivity.SMBShareVideoPassword = getJSONValue("password", "video_share", json);

           setInternalShareDefaults();

        }
    }


    /**
     * The value returned is in miles: feet from
     * computeDistanceFromPoints times toMiles. For example, 364,800 ft × 0.000189394 ≈ 69.1 miles.
     * Both myPoints and distanceMiles are static and are overwritten on every call.
     */
    public static double getDistanceBetweenPoints(LatLng point1, LatLng point2){
        myPoints = new ArrayList<LatLng>();
        myPoints.add(point1);
        myPoints.add(point2);
        distanceMiles = computeDistanceFromPoints(myPoints,true);
        distanceMiles *= toMiles;
        return distanceMiles;
    }

    /**
     * Haversine sum over consecutive points, using an earth radius of 6371 km. Fewer than two
     * points give 0. One degree of latitude is about 111.19 km, which the inFeet branch turns into
     * about 364,800 ft.
     */
    public static double computeDistanceFromPoints(List<LatLng> points, boolean inFeet) {
        double distance = 0;
        if(points.size() >= 2){
            for (int x = 0; x < points.size() - 1; x++) {
                LatLng p1 = points.get(x);
                LatLng p2 = points.get(x+1);

                double distanceradlon = deg2rad(p2.longitude - p1.longitude);
                double distanceradlat = deg2rad(p2.latitude - p1.latitude);

                double sinHalfDLatSquared = Math.pow(Math.sin(distanceradlat/2), 2);
                double sinHalfDLonSquared = Math.pow(Math.sin(distanceradlon/2), 2);
                double a = sinHalfDLatSquared + Math.cos(deg2rad(p1.latitude))
                        * Math.cos(deg2rad(p2.latitude)) * sinHalfDLonSquared;
                double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
                double EARTH_RADIUS_KM = 6371;
                distance += EARTH_RADIUS_KM * c;
            }
        }

        if (inFeet) {
            return distance * 3280.84;
        }

        return (float) (distance * 1609);
    }


    /**
     * Takes the weekday, the first word of myBasicDate (such as "Monday"), and scans periods keyed
     * "0", "1", ... for the first entry that contains it. If none matches, the last entry read is
     * used. Returns "" when there is no place or no periods.
     */
    public String getTodaysSchedule(){
        String result = "";
        String today = "";
        if(my_found_place != null){
            Map<String, String> openHours = my_found_place.getPeriods();
            if(openHours != null && openHours.size() > 0){
                if(myBasicDate.length() > 0){
                    int x = myBasicDate.indexOf(" ");
                    today = myBasicDate.substring(0,x);
                    for(int i = 0; i < openHours.size(); i ++){
                        result = openHours.get(""+i);
                        if(result.contains(today)){
                            break;
                        }
                    }
                }
                return " Their hours of operation for "+result+". ";
            }
        }
        return "";
    }

    /**
     * Needs a location fix: with an empty latitude it only clears foundPlaces and says nothing.
     * Otherwise it records the place's id and coordinates for a later details search, and speaks
     * its name, its distance in miles with two decimals, and its address.
     */
    public static void getBasicPlaceResponse(MyPlace thePlace){
        if(myLocation_latitude.length() > 0){
        LatLng startPoint = new LatLng(Double.parseDouble(myLocation_latitude),Double.parseDouble(myLocation_longitude));

        double distanceInMiles = getDistanceBetweenPoints(startPoint,thePlace.getLatLng());
        myPlaceID = thePlace.getId();

        myPlaceLatLng = thePlace.getLatLng();


          myContent = ". I found a "+myPlaceType+" named " + thePlace.getName() +" approximately "+dfNiceDecimalNumber.format(distanceInMiles)+" miles away " +
                  " located at " + thePlace.getAddress() + ". ";
            foundPlaces = true;
            sendBroadcastToSpeakResults();
        }else{
            foundPlaces = false;
        }
    }

    public void getJsonResources(){

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0x70);
        }else {
            // The folder must exist before readAndWriteResourcefile writes into it.
            File dirs = new File(baseDir);
                        dirs.mkdirs();

            readAndWriteResourcefile();
            configJSON = checkForJsonConfigFile("miai_resources.json");
            // the share config holds passwords: the share editor keeps it in the app's private folder
            share_configJSON = new ConfigUtils(mContext.getFilesDir().getAbsolutePath(), false, mContext)
                    .checkForJsonConfigFile("miai_share_resources.json");
            if(share_configJSON != null){
                try {
                    JSONObject audio = share_configJSON.optJSONObject("audio_share");
                    if(audio != null && audio.getString("host").length() > 0){
                        MainActivity.SMBShareIP = audio.getString("host");
                        MainActivity.SMBSharePath = audio.getString("path");
                        MainActivity.SMBShareUsername = audio.getString("username");
                        MainActivity.SMBSharePassword = audio.getString("password");
                        // The list file name is derived from host and path, with dots and slashes
                        // turned into underscores. For example, host "a.b" with path "/m/x" gives
                        // "a_b__m_x.json". An empty host or a missing audio share skips that
                        // share. A missing key throws, which also skips the video share.
                        getSMBConfig(MainActivity.SMBShareIP.replaceAll("\\.", "_")+"_"+MainActivity.SMBSharePath.replaceAll("/", "_")+".json", "audio");
                    }
                    JSONObject video = share_configJSON.getJSONObject("video_share");
                    if(video.getString("host").length() > 0){
                        MainActivity.SMBShareVideoIP = video.getString("host");
                        MainActivity.SMBShareVideoPath = video.getString("path");
                        MainActivity.SMBShareVideoUsername = video.getString("username");
                        MainActivity.SMBShareVideoPassword = video.getString("password");

                        getSMBConfig(MainActivity.SMBShareVideoIP.replaceAll("\\.", "_")+"_"+MainActivity.SMBShareVideoPath.replaceAll("/", "_")+".json", "video");
                    }
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds each list file name from host and path, as getJsonResources does, and loads both
     * lists. An empty host and path still give the name "_.json", which brings a not-found notice
     * if no such file exists.
     */
    public void setInternalShareDefaults(){
        getSMBConfig(MainActivity.SMBShareIP.replaceAll("\\.", "_")+"_"+MainActivity.SMBSharePath.replaceAll("/", "_")+".json", "audio");
        getSMBConfig(MainActivity.SMBShareVideoIP.replaceAll("\\.", "_")+"_"+MainActivity.SMBShareVideoPath.replaceAll("/", "_")+".json", "video");
    }

    /**
     * Reads baseDir/filename as a JSON array of paths. A missing file shows a toast, sets
     * myContent to a notice, clears haveAddNewCard and broadcasts it. An empty array, which an
     * unparseable file also yields, changes nothing. Otherwise type "audio" replaces the audio
     * list and any other type replaces the video list, and that playlist is marked available.
     */
    public static void getSMBConfig(String filename, String type){
        ArrayList<String> tempList = new ArrayList<String>();
        JSONArray files = checkForJsonFileShareList(filename);
        if(files != null){
            if(files.length() > 0) {
                try {
                    for (int x = 0; x < files.length(); x++) {
                        tempList.add(files.getString(x));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                if(type.equalsIgnoreCase("audio")) {
                    SMBUtils.fileAudioPathList = tempList;
                    MainActivity.haveAudioPlaylist = true;
                }
                else {
                    SMBUtils.fileVideoPathList = tempList;
                    MainActivity.haveVideoPlaylist = true;
                }
            }
        }else{
            Toast.makeText(mContext, "Can not find "+type+" share list config. Check path: "+filename, Toast.LENGTH_LONG).show();
            myContent = ". Can not find "+type+" share list config. Check path: "+filename+". ";
            haveAddNewCard = false; // a new notice: its own card, spoken
            sendBroadcastToSpeakResults();
        }
    }

    public static boolean checkIfFileExists(String path){
        File f = new File(path);
        return f.exists();
    }


    /**
     * Writes jsonStr as UTF-8 to baseDir/filename.extension, replacing any file already there.
     * File errors only show a toast; other exceptions also set myError and haveDataError.
     */
    public void writeJobs(String filename, String jsonStr, String extension){
        FileOutputStream fos = null;
        try {
            String myFile = baseDir + File.separator + filename + "." + extension;
            byte[] data = jsonStr.getBytes("UTF-8");
            fos = new FileOutputStream(myFile);
            fos.write(data);
        } catch (FileNotFoundException e) {
            System.out.println("FileNotFoundException : " + e);
            Toast.makeText(getApplicationContext(), "FileNotFoundException : " + e, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            System.out.println("IOException : " + e);
            Toast.makeText(getApplicationContext(), "IOException : " + e, Toast.LENGTH_LONG).show();
        }catch (Exception e) {
            System.out.println("Exception while trying to save/write data: " + e);
            Toast.makeText(getApplicationContext(), "Exception while trying to save/write data: " + e, Toast.LENGTH_LONG).show();
            myError = e.getMessage();
            haveDataError = true;
        }finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * With isItToReadOnly false, or when filePath does not exist yet, the raw resource is always
     * written. Otherwise the resource is written to a "_tmp" file and compared with the existing
     * file, and the existing file is kept, so local edits survive a restart. Any exception is
     * printed and the method returns quietly.
     */
    public void writeResourceFile(String filePath, String filename, String extension, int rawResource, boolean isItToReadOnly){
        try {
            File f1 = new File(filePath);
            // write directly unless an existing file should only be replaced when its content differs
            if (!isItToReadOnly || !f1.exists()) {
                InputStream resource = getResources().openRawResource(rawResource);
                int size = resource.available();
                byte[] b = new byte[size];
                resource.read(b);
                resource.close();
                String data = new String(b);
                writeJobs(filename, data, extension);
            }else {

                InputStream resource = this.getResources().openRawResource(rawResource);
                int size = resource.available();
                byte[] b = new byte[size];
                resource.read(b);
                resource.close();
                String data = new String(b);
                writeJobs(filename+"_tmp", data, extension);
                // This path must match the name writeJobs built from filename + "_tmp" and the
                // extension.
                File f2 = new File(baseDir + File.separator + filename + "_tmp." + extension);
                if (f2.exists()) {
                    FileComparator fc = new FileComparator();
                    int result = fc.compare(f1, f2);
                    if (result == 0) {
                        Log.i(TAG, "files contents same.. ignoring.");
                    } else {
                        Log.i(TAG, "files contents different.. keeping local edits.");
                    }

                    f2.delete();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites baseDir/miai_resources.json with the edited text.
     */
    public void updateJsonConfigAfterEdits(String jsonStr){
        Toast.makeText(getApplicationContext(), "Updating config changes after edits..", Toast.LENGTH_LONG).show();
        writeJobs("miai_resources", jsonStr, "json");
    }

    /**
     * With MainActivity.useDefaultConfig, both bundled configs overwrite the files in baseDir.
     * Otherwise existing files are kept and only missing ones are written.
     */
    public void readAndWriteResourcefile(){
        String myFile = baseDir+File.separator+"miai_resources.json";

        if(MainActivity.useDefaultConfig){
            writeResourceFile(baseDir+File.separator+"miai_resources.json", "miai_resources", "json", R.raw.miai_resources, false);
            writeResourceFile(baseDir+File.separator+"miai_share_resources.json", "miai_share_resources", "json", R.raw.miai_share_resources, false);

        }else {

            writeResourceFile(baseDir+File.separator+"miai_resources.json", "miai_resources", "json", R.raw.miai_resources, true);
            writeResourceFile(baseDir+File.separator+"miai_share_resources.json", "miai_share_resources", "json", R.raw.miai_share_resources, true);
        }
    }


    /**
     * Returns null when the file is missing. A file that fails to parse gives the empty array from
     * getJsonArrayFromResource instead.
     */
    public static JSONArray checkForJsonFileShareList(String filename){
        JSONArray json = null;
        String myFile = baseDir+File.separator+filename;
        File f1 = new File(myFile);
        if (f1 != null && f1.exists()) {
            json = getJsonArrayFromResource(myFile);
        }

        return json;
    }

    /**
     * Same lookup for a JSON object: null when the file is missing, an empty object when it fails
     * to parse.
     */
    public JSONObject checkForJsonConfigFile(String filename){
        JSONObject json = null;
        String myFile = baseDir+File.separator+filename;
        File f1 = new File(myFile);
        if (f1 != null && f1.exists()) {
            json = getJsonObjectFromResource(myFile);
        }

        return json;
    }



    /**
     * Reads line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n". On
     * OutOfMemoryError it keeps what was read so far and sets the error flag and message.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;


        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            haveDataError = true;
            myError = e.getMessage();
        }

        reader.close();

        return sb.toString();
    }

    /**
     * The empty array assigned first is what callers get when reading or parsing fails.
     */
    public static JSONArray getJsonArrayFromResource(String file){
        JSONArray jsonResponse = null;

        try {
            jsonResponse = new JSONArray();
            File jsonFile = new File(file);
            FileInputStream fis = new FileInputStream(jsonFile);
            String jsonString = convertStreamToString(fis);
            fis.close();

            jsonResponse = new JSONArray(jsonString);
        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG, "getJsonFromResource error: "+e.getMessage());
        }

        return jsonResponse;
    }


    /**
     * Returns an empty object when reading or parsing fails, and null is never returned.
     */
    public JSONObject getJsonObjectFromResource(String file){
        JSONObject jsonResponse = null;

        try {
            jsonResponse = new JSONObject();
            File jsonFile = new File(file);
            FileInputStream fis = new FileInputStream(jsonFile);
            String jsonString = convertStreamToString(fis);
            fis.close();

            jsonResponse = new JSONObject(jsonString);
        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG, "getJsonFromResource error: "+e.getMessage());
        }

        return jsonResponse;
    }




    /**
     * Joins the help fragments and renders them as HTML. On Nougat and later, the compact mode
     * flag is passed.
     */
    public  void fillInCommands(TextView tv) {
        StringBuffer sb = new StringBuffer();
        for(int i=0; i< commands_list_array.length; i++)
        {
            sb.append(commands_list_array[i]+"\n");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv.setText(Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_COMPACT));
        } else {

            tv.setText(Html.fromHtml(sb.toString()));
        }
    }


    /**
     * Case-insensitive substring search where the first name containing the text wins. So "app"
     * matches the first name that contains "app", not necessarily an exact name. Returns -1 when
     * no name contains it.
     */
    public static int getSymbolIndex(String companyName, String[] companyNames){
        int result = -1;

        for(int i = 0; i < companyNames.length; i ++){
            if(companyNames[i].toLowerCase().indexOf(companyName.toLowerCase()) != -1){
                return i;
            }
        }

        return result;
    }

    public static String tickerForCompanyName(String companyName){
        return getCompanySymbol(companyName);
    }

    /**
     * Falls back to the input itself when no name matches, so a ticker typed directly passes
     * through unchanged.
     */
    public static String getCompanySymbol(String companyName){
        String result = "";

        symbolIdx = getSymbolIndex(companyName, stock_name_array);
        if(symbolIdx != -1){
            result = stock_symbol_array[symbolIdx];
        }else{
            result = companyName;
        }

        return result;
    }


    /**
     * Uses the text inside brackets when present, so "Name [ABC]" is checked as "ABC". A symbol
     * match returns the original input, a full-name match returns that row's symbol, and anything
     * else returns the extracted text.
     */
    public String checkForLongName(String companyStock){
        String result = "";
        String tempStock = "";

        if(companyStock.indexOf("[") != -1) {
            tempStock =  companyStock.substring(companyStock.indexOf("[")+1, companyStock.indexOf("]"));
        }else{
            tempStock = companyStock;
        }

            for (int i = 0; i < stock_symbol_array.length; i++) {
                if (tempStock.equalsIgnoreCase(stock_symbol_array[i])) {
                    return companyStock;
                } else if (tempStock.equalsIgnoreCase(stock_name_array[i])) {
                    return stock_symbol_array[i];
                }
            }
            result = tempStock;


        return result;
    }

    /**
     * Stores the case-insensitive position of symbol in stock_symbols_al in companyIdx, or -1.
     */
    public void checkCompanyName(String symbol){
        companyIdx = getCompanyIndex(symbol, stock_symbols_al);
    }


    /**
     * Case-insensitive exact match; returns -1 when the symbol is absent.
     */
    public int getCompanyIndex(String symbol, ArrayList<String> symbols){
        int result = -1;
        for(int i = 0; i < symbols.size(); i ++){
            if(symbols.get(i).equalsIgnoreCase(symbol)){
                return i;
            }
        }
        return result;
    }

    /**
     * One list entry per line, empty lines included. Empty text gives an empty list.
     */
    public ArrayList<String> convertRawTextIntoArrayList(String text){
        ArrayList<String> result = null;
        StringReader reader = null;
        BufferedReader br = null;
        try {

            String line;
            reader = new StringReader(text);
            br = new BufferedReader(reader);
            result = new ArrayList<String>();

            while ((line = br.readLine()) != null) {
                result.add(line);
            }

        } catch (Exception e) {
            Log.e(TAG, "convertRawTextIntoArrayList got error: " + e.getMessage());
        }finally{
            if(br != null)
                try {
                    br.close();
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return result;
    }

    /**
     * Case-insensitive match of state against the map keys. Returns null when no key matches.
     */
    public static ArrayList<Integer> findPhoneAreaCodesForState(String state){
        ArrayList<Integer> result = null;

        Set<String> keys = stateAreaCodes.keySet();
        for (String key : keys) {
            result = stateAreaCodes.get(key);
                if(state.equalsIgnoreCase(key)){
                    return result;
                }
        }

        return null;
    }

     /**
      * Compares the code as text, so "07" does not match 7. HashMap order is unspecified, so if a
      * code were listed under two states, either could be returned. Returns "" when no state has
      * the code.
      */
     public static String findStateForPhoneAreaCode(String areacode){
        String result = "";
        ArrayList<Integer> acodes = new ArrayList<Integer>();
        Set<String> keys = stateAreaCodes.keySet();
        for (String key : keys) {
             acodes = stateAreaCodes.get(key);
             for(int i = 0; i < acodes.size(); i ++){
                 String tmp_acode = acodes.get(i)+"";
                 if(areacode.equalsIgnoreCase(tmp_acode)){
                    return key;
                 }
             }
         }

         return result;
    }


     /**
      * Each line is "code,state". Consecutive rows of the same state share one list: "1,A", "2,A",
      * "3,B" gives A→[1,2] and B→[3]. A state that reappears after another starts a new list,
      * which replaces the earlier one. A non-numeric code or a short row throws and ends parsing,
      * keeping the rows read so far.
      */
     public Map<String, ArrayList<Integer>> convertRawCSVPhoneACDataToArrayLists(String text){
        Map<String, ArrayList<Integer>> result = new HashMap<>();
        BufferedReader br = null;
        String tempState = "";
        Integer acodeNew = 0;
        ArrayList<Integer> acodes = new ArrayList<>();
        try {

            String line;
            StringReader reader = new StringReader(text);
            br = new BufferedReader(reader);

            while ((line = br.readLine()) != null) {
                // use comma as separator
                String[] rowData = line.split(",");
                String state = rowData[1];
                String acode = rowData[0];
                acodeNew = new Integer(acode);

                if(!tempState.equalsIgnoreCase(state)){
                    acodes = new ArrayList<Integer>();
                }
                acodes.add(acodeNew);

                result.put(state, acodes);

                tempState = state;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(br != null)
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return result;
    }


    ArrayList<String> fullCompanyNames = null;
    ArrayList<String> fullCompanyIndustries = null;
    ArrayList<String> fullCompanySectors = null;
    /**
     * Uses column 0 for the symbol, 1 for the name with quotes removed, 3 for market cap, 4 for
     * IPO year, 5 for sector and 6 for industry. It returns the symbol list, while names,
     * industries and sectors fill the instance lists in the same row order. A row with fewer than
     * seven columns throws, which ends the loop and keeps the earlier rows.
     */
    public ArrayList<String> convertRawCSVDataToArrayLists(String text){
        ArrayList<String> result = null;
        BufferedReader br = null;
        try {

            String line;
            StringReader reader = new StringReader(text);
            br = new BufferedReader(reader);
            result = new ArrayList<String>();
            fullCompanyNames  = new ArrayList<String>();
            fullCompanyIndustries  = new ArrayList<String>();
            fullCompanySectors  = new ArrayList<String>();

            while ((line = br.readLine()) != null) {
                // use comma as separator
                String[] stockRow = line.split(",");
                String name = stockRow[1].replaceAll("\"", "");
                result.add(stockRow[0]);
                fullCompanyNames.add(name);
                fullCompanyIndustries.add(stockRow[6]);
                fullCompanySectors.add(stockRow[5]);

                // Each row also becomes a JSON object appended to the static stockDetailJsonArray.
                // A failure there is logged and skips only that object.
                try{
                    // Creating Object of JSONObject
                    JSONObject jo = new JSONObject();

                    // Putting key & value pair in JSONObject
                    jo.put("stock", stockRow[0]);
                    jo.put("sector", stockRow[5]);
                    jo.put("industry", stockRow[6]);
                    jo.put("mkt_cap", stockRow[3]);
                    jo.put("ipo_year", stockRow[4]);
                    jo.put("name", name);
                    stockDetailJsonArray.put(jo);

                }catch(Exception e){
                    Log.e(TAG, "convertRawCSVDataToArrayLists got error: " + e.getMessage());
                }
            }

            int stockL = stockDetailJsonArray.length();

        } catch (Exception e) {
            Log.e(TAG, " convertRawCSVDataToArrayLists got error: " + e.getMessage());
        }finally{
            if(br != null)
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return result;
    }


    /**
     * Copies the list into a String array of the same size and order.
     */
    public String[] convertArrayList(ArrayList<String> array){
        return array.toArray(new String[array.size()]);
    }

    /**
     * If the asset cannot be opened, the error is logged and readTextFile receives null.
     */
    public String readAssetsData(String fileName){
        AssetManager am = this.getAssets();
        InputStream is  = null;

        try {
            is = am.open(fileName);
        } catch (IOException e) {
            Log.e(TAG, "readStyleSheet: "+e.getMessage());
        }

        return readTextFile(is);
    }

    /**
     * Copies the stream in 1024-byte chunks, then decodes the bytes with the platform default
     * charset.
     */
    private String readTextFile(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "readTextFile got error "+e.getMessage());
        }
        return outputStream.toString();
    }

    /**
     * Each getLocAddressPart call runs its own geocoder lookup, so one call here makes up to five
     * lookups. State and country are looked up only while empty, so they keep their first values.
     */
    public static void assignValues(double latitude, double longitude){
        myLocation_latitude    = ""+latitude;
        myLocation_longitude   = ""+longitude;

        myAddress =   getLocAddressPart(0, latitude, longitude);
        myCity    =   getLocAddressPart(1, latitude, longitude);
        if(myState.length() == 0) {
            myState = getLocAddressPart(2, latitude, longitude);
        }
        if(myCountry.length() == 0) {
            myCountry = getLocAddressPart(3, latitude, longitude);
        }
        myZip     =   getLocAddressPart(4, latitude, longitude);
    }

    /**
     * Refreshes the address fields, then joins them with single spaces. An empty part leaves a
     * double space.
     */
    public static String findMyLocationFromLatLng(double latitude, double longitude){
        String result ="";

        assignValues( latitude,  longitude);

        try{
            result =   "You are located at "+myAddress+" "+myCity+" "+myState+" "+myZip+" "+myCountry;
        }catch(Exception e){
            e.printStackTrace();
        }


        return result;
    }

    public static String getLocAddressPart(int part, double latitude, double longitude){
        return getLocalAddress(latitude, longitude, part);
    }


    /**
     * Geocodes the first address for the point and returns one part: 0 the address line, 1 the
     * locality, 2 the admin area, 3 the country, 4 the postal code, 5 the feature name. The locals
     * shadow the static fields of the same names. Returns "" when the service flag is off, when
     * the lookup fails before that part is read, or for any other part number.
     */
    public static String getLocalAddress(double latitude, double longitude, int part){
        String result = "";
        String myAddress = "";
        String myCity = "";
        String myState = "";
        String myfeatureName = "";
        String myZip = "";
        String myCountry = "";


        if(geocoder == null){
            geocoder = new Geocoder(mContext, Locale.getDefault());
        }

        if(isLocationServiceRunning) {
            try {
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                myAddress = addresses.get(0).getAddressLine(0);
                myCity = addresses.get(0).getLocality();
                myState = addresses.get(0).getAdminArea();
                myCountry = addresses.get(0).getCountryName();
                myZip = addresses.get(0).getPostalCode();
                myfeatureName = addresses.get(0).getFeatureName();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "getLocalAddressPart error: " + e.getMessage());
            }

            switch (part) {
                case 0:
                    result = myAddress;
                    break;
                case 1:
                    result = myCity;
                    break;
                case 2:
                    result = myState;
                    break;
                case 3:
                    result = myCountry;
                    break;
                case 4:
                    result = myZip;
                    break;
                case 5:
                    result = myfeatureName;
                    break;
            }
        }else{
            Log.e(TAG, "RvActivity-->getLocalAddress()-->the location service is not running ..");
        }
        return result;
    }




    /**
     * Picks a random index for the kind and records it. The used set is cleared once it holds the
     * array length minus 25 entries for jokes, or minus 10 for the others; with 100 jokes, that is
     * after 75 picks. A repeated pick gets one more draw, then a recursive call. An unknown kind
     * returns 0.
     */
    public static int makeSureIndxIsUnique(String kind){
        int tmpIdx = 0;

        if(kind.equals("joke")) {
            tmpIdx = randomJoke.nextInt(jokes_array.length);
            if(generatedJokeIdx.size() == jokes_array.length - 25){
                generatedJokeIdx = new LinkedHashSet<Integer>();
            }
            if(!generatedJokeIdx.contains(tmpIdx)){
                generatedJokeIdx.add(tmpIdx);
            }else {
                tmpIdx = randomJoke.nextInt(jokes_array.length);

                if(!generatedJokeIdx.contains(tmpIdx)){
                    generatedJokeIdx.add(tmpIdx);
                }else{
                    tmpIdx = makeSureIndxIsUnique("joke");
                }
            }
        }else if(kind.equals("twister")){
            tmpIdx = randomTtwister.nextInt(ttwister_array.length);
            if(generatedTtwisterIdx.size() == ttwister_array.length - 10){
                generatedTtwisterIdx = new LinkedHashSet<Integer>();
            }
            if(!generatedTtwisterIdx.contains(tmpIdx)){
                generatedTtwisterIdx.add(tmpIdx);
            }else {
                tmpIdx = randomTtwister.nextInt(ttwister_array.length);
                if(!generatedTtwisterIdx.contains(tmpIdx)){
                    generatedTtwisterIdx.add(tmpIdx);
                }else{
                    tmpIdx = makeSureIndxIsUnique("twister");
                }
            }
        }else if(kind.equals("famous_quotes")){
            tmpIdx = randomFamousQuotes.nextInt(famousQuotes_array.length);
            if(generatedfamousQuotesIdx.size() == famousQuotes_array.length - 10){
                generatedfamousQuotesIdx = new LinkedHashSet<Integer>();
            }
            if(!generatedfamousQuotesIdx.contains(tmpIdx)){
                generatedfamousQuotesIdx.add(tmpIdx);
            }else {
                tmpIdx = randomFamousQuotes.nextInt(famousQuotes_array.length);
                if(!generatedfamousQuotesIdx.contains(tmpIdx)){
                    generatedfamousQuotesIdx.add(tmpIdx);
                }else{
                    tmpIdx = makeSureIndxIsUnique("famous_quotes");
                }
            }
        }else if(kind.equals("riddle")){
            tmpIdx = randomRiddle.nextInt(riddle_array.length);
            if(generatedRiddleIdx.size() == riddle_array.length - 10){
                generatedRiddleIdx = new LinkedHashSet<Integer>();
            }
            if(!generatedRiddleIdx.contains(tmpIdx)){
                generatedRiddleIdx.add(tmpIdx);
            }else {
                tmpIdx = randomRiddle.nextInt(riddle_array.length);
                if(!generatedRiddleIdx.contains(tmpIdx)){
                    generatedRiddleIdx.add(tmpIdx);
                }else{
                    tmpIdx = makeSureIndxIsUnique("riddle");
                }
            }
        }

        return tmpIdx;
    }


    /**
     * 180 degrees gives π.
     */
    public static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /**
     * π gives 180 degrees.
     */
    private static double rad2deg(double rad){
        return rad * 180.0 / Math.PI;
    }





}
