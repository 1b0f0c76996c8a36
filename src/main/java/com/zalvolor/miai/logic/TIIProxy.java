package com.zalvolor.miai.logic;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalvolor.miai.location.GoogleRadarUtils;
import com.zalvolor.miai.materialdesign.RecyclerViewActivity;
import com.zalvolor.miai.media.MediaURLPlayer;
import com.zalvolor.miai.pojo.MyPlace;
import com.zalvolor.miai.speech.GoogleSrListener;
import com.zalvolor.miai.speech.Speaker;
import com.zalvolor.miai.speech.TTSProxy;
import com.zalvolor.miai.utils.InNumerals5Digits;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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

    public static boolean isPlayingPodcast = false;

    public static boolean isCallingSomeone = false;

    public static boolean isNavigating = false;

    public static MediaURLPlayer mplayer = null;

    /**
     * The article links of the last headlines, in the order of their " goto article." markers.
     */
    public static List<String> headlineUrls = new ArrayList<String>();

    static RecyclerViewActivity caller = null;

    public static void setCaller(RecyclerViewActivity activity) {
        caller = activity;
    }

    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("interpret_text_matches".equalsIgnoreCase(intent.getStringExtra("type")) && !stopTemporarily) {
                List<String> matches = TTSProxy.matches;
                String input = (matches != null && matches.size() > 0 && matches.get(0) != null) ? matches.get(0) : "";
                // Each command gets its own card and is spoken from its first sentence.
                RecyclerViewActivity.haveAddNewCard = false;
                Speaker.wordSplitPosition = 0;
                // Only "get details" makes a rating card; a new command means the user is back
                // from the dialer or the navigator.
                RecyclerViewActivity.isThisPlaceDetails = false;
                isCallingSomeone = false;
                isNavigating = false;
                new Interpretation().execute(input);
            }
        }
    };

    public TIIProxy() {
        this(TIIProxy.class.getName());
    }

    public TIIProxy(String name) {
        super(name);
        LocalBroadcastManager.getInstance(this).registerReceiver(bReceiver,
                new IntentFilter("message"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "TIIProxy-->onHandleIntent");
    }

    /**
     * Works out the reply in the background. An action that must touch the screen, other
     * activities or the player is kept in then and run on the main thread after the reply is
     * sent. An empty reply sends nothing (the action answers later itself).
     */
    class Interpretation extends AsyncTask<String, Void, String> {
        String input = "";
        Runnable then = null;

        @Override
        protected String doInBackground(String... strings) {
            input = strings[0].trim();
            try {
                return interpret(this, input.toLowerCase(Locale.US));
            } catch (Exception e) {
                Log.e(TAG, "interpret error: " + e.getMessage());
                return ". Sorry, something went wrong with: " + input + ". ";
            }
        }

        @Override
        protected void onPostExecute(String reply) {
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
    String interpret(Interpretation task, String cmd) {
        if (cmd.length() == 0) {
            return ". I did not get a command. Please say or type one of the commands from the help screen. ";
        }
        if (cmd.equals("hello")) {
            return ". Hello, I am MiAI, your assistant. What can I do for you? ";
        }
        if (cmd.equals("date")) {
            RecyclerViewActivity.updateTime();
            return ". Today is " + RecyclerViewActivity.myBasicDate + ". ";
        }
        if (cmd.equals("time")) {
            RecyclerViewActivity.updateTime();
            return ". The time is " + RecyclerViewActivity.myBasicTime + ". ";
        }
        if (cmd.startsWith("calculate")) {
            return calculate(cmd.substring("calculate".length()).trim());
        }
        if (cmd.equals("stop listening")) {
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
        // location and places (C8-C13)
        if (cmd.equals("where am i")) {
            return whereAmI();
        }
        if (cmd.startsWith("find an ") || cmd.startsWith("find a ")) {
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

        // encyclopedia (C14-C20)

        // feeds, weather, earthquakes, stock quotes, podcasts (C21-C27)

        // calendar and bible (C6, C7, C30)

        // media shares (C31, C32)

        // a feed by its name and category (C21)

        return ". Sorry, I do not know the command: " + cmd + ". Click on the help icon for the list of commands. ";
    }

    /**
     * One phrase of the kind, or REPEAT_PHRASE_MAX of them for the plural, none repeated.
     */
    String phrases(String kind, String[] phrases, boolean plural) {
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
            if (quote.toLowerCase(Locale.US).contains(term)) {
                sb.append(quote).append("\n");
            }
        }
        if (sb.length() == 0) {
            return ". I have no famous quotes about " + term + ". ";
        }
        return "Famous quotes about " + term + ":\n" + sb;
    }

    static final String[] OPERATORS = {"plus", "minus", "times", "divided by", "percent of"};

    /**
     * "n1 {operator} n2", each number in digits or in words.
     */
    String calculate(String expression) {
        for (String op : OPERATORS) {
            int at = (" " + expression + " ").indexOf(" " + op + " ");
            if (at < 0) {
                continue;
            }
            Double n1 = toNumber(expression.substring(0, Math.max(at - 1, 0)));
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
                if (n2 == 0) {
                    return ". I can not divide by zero. ";
                }
                result = n1 / n2;
            } else {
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
        text = text.trim().replace(",", "");
        if (text.length() == 0) {
            return null;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            int value = new InNumerals5Digits().inNumerals(text);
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
        if (RecyclerViewActivity.myLocation.length() == 0) {
            return ". I do not know where you are yet. Please check that location is turned on. ";
        }
        return RecyclerViewActivity.myLocation;
    }

    /**
     * Starts the search; the main screen speaks its outcome when GoogleRadarUtils returns.
     */
    String findPlace(final Interpretation task, final String type) {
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
        if (RecyclerViewActivity.currentPlacePosition + 1 >= RecyclerViewActivity.mTmpPlaceList.size()) {
            return ". There are no more places of type " + RecyclerViewActivity.myPlaceType
                    + " within 15 miles of your location. ";
        }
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
        if (!RecyclerViewActivity.foundPlaces || place.getPhone() == null || place.getPhone().length() == 0) {
            return ". First find a place and get its details, then I can call it. ";
        }
        isCallingSomeone = true;
        task.then = new Runnable() {
            public void run() {
                RecyclerViewActivity.makingCall = true;
                RecyclerViewActivity.checkMakePhoneCallPermission();
            }
        };
        return ". Calling " + place.getName() + " at " + place.getPhone() + ". ";
    }

    // ---- encyclopedia

    // ---- feeds, weather, earthquakes, stock quotes, podcasts

    // ---- calendar and bible

    // ---- media shares

    public void sendReply(String input, String response) {
        Intent intent = new Intent("message");
        intent.putExtra("type", "speech_recognition");
        intent.putExtra("data_input", input);
        intent.putExtra("data_response", response);
        intent.putExtra("ratings", "");
        intent.putExtra("connection_failed", "");
        intent.putExtra("repeat", "");
        intent.putExtra("terminate", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
