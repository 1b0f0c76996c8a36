/*
 * Runs as an IntentService whose work is done by a local broadcast receiver on the "message"
 * action, not in onHandleIntent. The receiver dispatches on the "type" extra: recognition and
 * error results are spoken through the shared Speaker held by RecyclerViewActivity, "tts" status
 * messages from Speaker decide whether to restart or stop recognition, and location requests start
 * a location service, resolve a place name and record the date and time. State lives in static
 * fields shared with RecyclerViewActivity, Speaker and GoogleSrListener.
 */
package com.zalvolor.miai.speech;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalvolor.miai.location.service.BasicLocationService;
import com.zalvolor.miai.logic.TIIProxy;
import com.zalvolor.miai.materialdesign.RecyclerViewActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TTSProxy extends IntentService {
	static final String TAG = "TTSProxy";
	/**
	 * When true, the first recognized phrase is spoken back instead of being sent for
	 * interpretation.
	 */
	public static boolean justRepeatInput = false; 
	public static String myInput = "", myRatings = "", myResponse = "",
			myBasicDate = "", myBasicTime = "";
	/**
	 * Copy of Speaker's finished count, taken on each speakText call.
	 */
	public static int wordSplitPosition = 0;
	static Date myDate = new Date();
	public static boolean isSpeaking = false;
    /**
     * Full weekday, full month name, day and four-digit year.
     */
    static DateFormat myBasicDateFormat = new SimpleDateFormat(
            "EEEE MMMM d, yyyy", Locale.US); 
    /**
     * Hour in 24-hour form, then minutes and an AM/PM marker: at 14:05 it gives "14 05 PM".
     */
    static DateFormat myBasicTimeFormat = new SimpleDateFormat(
            "HH mm a", Locale.US);
    /**
     * When true, a resumed response (start position above 0) adds no new card.
     */
    static boolean isCheckedToRewind = false;
    static boolean isCheckedToListen = true;
    static boolean locationServiceRunning = false;
    /**
     * The latest recognition candidates, published before the interpret_text_matches broadcast.
     */
    public static List<String> matches = null;
    
    Class<?> locServiceMonitor = BasicLocationService.class;
    Intent locServiceIntent = null;

	// -----------------
	// -----------------
	// -----------------
	// broadcast receiver intent filter
	private BroadcastReceiver bReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ratings are cleared for every message; a missing type or status extra throws
			// NullPointerException, which the outer catch prints.
			myRatings = "";
			try {
				String type = intent.getStringExtra("type");
				if (type.equalsIgnoreCase("got_error")) {
					myInput = intent.getStringExtra("data_input");
					myResponse = intent.getStringExtra("data_response");
					// Resetting the count first makes speakText start at the first sentence and
					// add a card.
					Speaker.wordSplitPosition = 0;
					speakText(myResponse);
				} else if (type.equalsIgnoreCase("google_tts_input_ready")) {
					RecyclerViewActivity.updateUiForThinking();
				} else if (type.equalsIgnoreCase("speech_recognition")) {
					myInput = intent.getStringExtra("data_input");
					myResponse = intent.getStringExtra("data_response");
					if (intent.getStringExtra("ratings") != null) {
						if (intent.getStringExtra("ratings").length() > 0) {
							myRatings = intent.getStringExtra("ratings");

						} else {
							myRatings = "";
						}
					} else {
						myRatings = "";
					}

					// While a new card is pending, the response is stored but not spoken.
					if (!RecyclerViewActivity.haveAddNewCard) {
						Speaker.wordSplitPosition = 0;
						speakText(myResponse);
					}
				} else if (type.equalsIgnoreCase("google_sr_finished_recognizing")) {
					  // An empty result list throws here, and the outer catch handles it.
					  myInput = GoogleSrListener.resultList.get(0);
					  if (justRepeatInput) {
						  myResponse = myInput;
						  Speaker.wordSplitPosition = 0;
						  speakText(myResponse);
						  } else {
					  interpretTextInput(GoogleSrListener.resultList);
					  }
					 
				 } else if (type.equalsIgnoreCase("tts")) {
					String status = intent.getStringExtra("status");
					if (status.equalsIgnoreCase("started_speaking")) {
						RecyclerViewActivity.updateUiForSpeaking(Speaker.wordSplitPosition);
						isSpeaking = true;

					} else if (status.equalsIgnoreCase("finished_speaking")) {
						// check to see if we should start listening again...
						isSpeaking = false;
						boolean continueListening = false;
						// Speaker's onDone sends finished_speaking once the last sentence is done,
						// so this holds then.
						if (Speaker.wordSplitPosition >= (Speaker
								.totalNumberOfSentencesToSpeak - 1)) {
							continueListening = true;
						}

						// Recognition restarts only if it is still wanted and none of the three
						// activities is running; otherwise stop is broadcast and the UI is
						// updated.
						if (GoogleSrListener.weAreRecognizing) {
							// stay quiet while a podcast, call or navigation is active

							if (TIIProxy.isPlayingPodcast) {

							} else if (TIIProxy.isCallingSomeone) {

							} else if (TIIProxy.isNavigating) {

							} else if (!Speaker.speakerIsSpeaking
									&& continueListening) {
								sendBroadcastMessageType("google_sr_start_recognizing", "");
								RecyclerViewActivity.updateUiForListening();
								isCheckedToListen = true;
							}
						} else {
							sendBroadcastMessageType("google_sr_stop_recognizing", "");
							RecyclerViewActivity.updateUiForNotListening();
							isCheckedToListen = false;
						}

					}
				} else if (type.equalsIgnoreCase("location_request")) {

					// The location service is started only once until stopMyLocService clears the
					// flag.
					if (!locationServiceRunning) {
						startMyLocService();
					}

					RecyclerViewActivity.myLocation_latitude = intent
							.getStringExtra("lat");
					RecyclerViewActivity.myLocation_longitude = intent
							.getStringExtra("lon");

					// A missing lon extra throws NullPointerException here; an empty one skips the
					// lookup and keeps the previous location.
					if (RecyclerViewActivity.myLocation_longitude.length() > 0) {
						try {
							RecyclerViewActivity.myLocation = RecyclerViewActivity
									.findMyLocationFromLatLng(
											Double.parseDouble(RecyclerViewActivity.myLocation_latitude),
											Double.parseDouble(RecyclerViewActivity.myLocation_longitude));
							if (RecyclerViewActivity.myLocation.length() > 0) {
								// Surrounding dots make the place name a separate sentence when
								// Speaker splits the text on dots.
								RecyclerViewActivity.myLocation = ". " + RecyclerViewActivity.myLocation + ". ";
								stopMyLocService();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					myDate = new Date();
					// The date and the time are refreshed on every request.
					myBasicDate = myBasicDateFormat.format(myDate);

					myBasicTime = myBasicTimeFormat.format(myDate);
					// The location becomes the response but is not spoken here.
					myResponse = RecyclerViewActivity.myLocation;

					myInput = "where am i";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	public void startMyLocService() {
		locServiceIntent = new Intent(this, locServiceMonitor);
		startService(locServiceIntent);
		locationServiceRunning = true;
	}

	public void stopMyLocService() {
		if (locServiceIntent != null) {
			stopService(locServiceIntent);
		}
		locationServiceRunning = false;
	}

	/**
	 * This service's own receiver also gets these messages, but the two types sent here match no
	 * branch in it, so it ignores them.
	 */
	public void sendBroadcastMessageType(String type, String message) {
		Intent intent = new Intent("message");
		intent.putExtra("type", type);

		intent.putExtra("connection_failed", message);

		intent.putExtra("terminate", "");

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	  /**
	   * matches is set before the broadcast so a receiver of interpret_text_matches can read it.
	   */
	  public void interpretTextInput(List<String> result) {
		  matches = result;
		  sendBroadcastMessageType("interpret_text_matches", "");
	  }

	// -----------------
	// -----------------
	// -----------------

	public TTSProxy() {
		this(TTSProxy.class.getName());
	}

	public TTSProxy(String name) {
		super(name);
	}

	// The receiver of the latest instance: it outlives the instance, and a new one replaces it
	static BroadcastReceiver registeredReceiver = null;

	/**
	 * The receiver is registered once the context is attached, before onHandleIntent runs. An
	 * earlier instance's receiver is unregistered, so each message is handled once.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		if (registeredReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(registeredReceiver);
		}
		registeredReceiver = bReceiver;
		LocalBroadcastManager.getInstance(this).registerReceiver(bReceiver,
				new IntentFilter("message"));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "TTSProxy-->onHandleIntent");
	}

	/**
	 * Blank responses are ignored, and a null response throws inside the try and is logged. A card
	 * is added for a fresh start, or for a resumed one when rewind is off. A speakFlag of 1 lets
	 * speech proceed even without utterance callbacks.
	 */
	public static void speakText(String response) {
		try {
			if (RecyclerViewActivity.speaker != null) {
				if (!response.trim().equals("")) {
					RecyclerViewActivity.speaker.allow(true);
					wordSplitPosition = RecyclerViewActivity.speaker
							.getNumberOfSentencesSpoken();
					if (wordSplitPosition == 0) {
						RecyclerViewActivity.AddNewCard("response",
								myInput, response, myRatings);
					} else {
						if (!isCheckedToRewind) {
							RecyclerViewActivity.AddNewCard("response",
									myInput, response, myRatings);
						}

					}

					isSpeaking = true;
					RecyclerViewActivity.updateUiForSpeaking(wordSplitPosition);
					RecyclerViewActivity.speaker.speakSentences(response,
							wordSplitPosition, 1);
				}
			}
		} catch (Exception e) {
			Log.e(TAG,
					"got error in speakText: "
							+ e.getMessage());
		}
	}

}
