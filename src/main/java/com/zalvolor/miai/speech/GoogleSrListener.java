/*
 * Wraps Android's SpeechRecognizer in static state so the app can start, restart, bounce and stop
 * a listening session, and turns recognition callbacks into log lines and local broadcasts on the
 * "message" action. startGoogleSr creates a recognizer bound to the object stored by the
 * constructor, so that object must exist first. It also registers bReceiver, which turns a
 * finished result into the "google_tts_input_ready" step. onError counts failures in noMatchCount
 * and rebuilds or bounces the recognizer for some error kinds. The shared flags isListening and
 * weAreRecognizing decide whether a restart happens.
 */
package com.zalvolor.miai.speech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalvolor.miai.logic.TIIProxy;
import com.zalvolor.miai.materialdesign.RecyclerViewActivity;

import java.util.Date;
import java.util.List;

public class GoogleSrListener implements RecognitionListener {

    public static final String TAG = "GoogleSrListener";

    /**
     * The one shared recognizer. startGoogleSr and recognizeSpeechDirectly replace it, and only
     * stopVoiceRecognition sets it back to null.
     */
    public static SpeechRecognizer mGoogleSr;
    /**
     * Set true by every start path and false by stopListening, stopVoiceRecognition and
     * stopListener. onError reads it to decide whether to rebuild after client, busy, timeout and
     * no-match errors.
     */
    public static boolean isListening = false;
    /**
     * Cleared when listening is stopped or the stop notice is sent. reStartListening, and customSR
     * with resetCounter true, set it again. A speech timeout restarts the recognizer only while it
     * is true.
     */
    public static boolean weAreRecognizing = true;
	public static Intent listening_intent;
	/**
	 * Counts errors of every kind since the last reset, not only no-match errors. It is checked
	 * against 10 only on speech timeout and no match, and cleared by a final result, by restarts
	 * that reset it and by the stop paths.
	 */
	public static int noMatchCount = 0;
    /**
     * Overwritten by both partial and final callbacks, so getResults may return partial
     * hypotheses.
     */
    public static List<String> resultList;
    public static List<String> unstableMatches;

	static Context mContext;
    /**
     * The last partial text passed to showMessage, kept so that a repeated partial callback is
     * skipped.
     */
    static String lastPartialText = "";
	
	/**
	 * Holds the most recently constructed listener; startGoogleSr attaches this object to the
	 * recognizer it creates.
	 */
	public static GoogleSrListener instance;

	public static GoogleSrListener getInstance() {
		return instance;
	}

	public GoogleSrListener() {
		showMessage("GoogleSrListener() constructor");
		instance = this;
	}
	
	/**
	 * Only stores the context. customSR and the broadcast helpers use mContext, so a context must
	 * be set before they run.
	 */
	public static void initGoogleSr(Context ctx) {
		mContext = ctx;
        showMessage("initGoogleSr");
	}
	
	public static List<String> getResults() {
		showMessage("getResults");
		return resultList;
	}
	
	/**
	 * Start listening for Google Speech-To-Text input
	 */
	public static void startGoogleSr(Context ctx) {
		mContext = ctx;
        
		// The old recognizer is destroyed before the new one is created, so only one recognizer is
		// bound to this listener.
		if (mGoogleSr != null) {
			mGoogleSr.destroy();
		}
		mGoogleSr = SpeechRecognizer.createSpeechRecognizer(mContext);
        mGoogleSr.setRecognitionListener(instance);
		listening_intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// Passing true clears noMatchCount and sets weAreRecognizing for the new session.
		listening_intent = GoogleSrListener.customSR(listening_intent, true);
        mGoogleSr.startListening(listening_intent);
		isListening = true;
		showMessage("-->start listening");

        // The receiver listens on the same "message" action this class sends on, so it also
        // handles this class's own broadcasts. It is registered once, however often this runs.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(bReceiver);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(bReceiver, new IntentFilter("message"));
	}
    
	/**
	 * Reuses the last intent on the existing recognizer, and does nothing before startGoogleSr has
	 * run or after stopVoiceRecognition.
	 */
	public static void reStartListening () {
		if (mGoogleSr != null && listening_intent != null) {
			mGoogleSr.startListening(listening_intent);
			isListening = true;
            weAreRecognizing = true;
			showMessage("-->restart listening");
			noMatchCount = 0;
		}
	}
	
	public static void stopListening() {
		if (mGoogleSr != null) {
			mGoogleSr.stopListening();
			isListening = false;
			showMessage("-->stop listening");
			weAreRecognizing = false;
		}
	}
	
	/**
	 * Cancels the current request but leaves all flags and the counter unchanged.
	 */
	public static void cancelRecognizing() {
		if (mGoogleSr != null) {
			showMessage("-->cancel request");
			mGoogleSr.cancel();
		}
	}

	@Override
	public void onBeginningOfSpeech() {
		Log.v(TAG, ">>> onBeginningOfSpeech");
		showMessage("recognizing");
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
		Log.v(TAG, ">>> onEndOfSpeech");
		showMessage("waiting result");
	}

    /**
     * This method gets called if server cannot be reached or if there was a client side error or an error at the server which 
     * could not handle the request.
     */
	@Override
	public void onError(int error) {
		
		Log.v(TAG, ">>> onError : " + error);
		
		// True once Speaker.wordSplitPosition has reached the last sentence index; with 4
		// sentences, a position of 3 or more counts as done. Only the busy-error branch and
		// logging use it.
		boolean isDoneSpeaking = false;

        if (Speaker.wordSplitPosition >= Speaker.totalNumberOfSentencesToSpeak-1)
        	isDoneSpeaking = true;

        if (TIIProxy.isPlayingPodcast || TIIProxy.isCallingSomeone || TIIProxy.isNavigating || weAreRecognizing == false) {
        	
        } else {
        }
        
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                Log.e(TAG, "ERROR_AUDIO");   
                noMatchCount++;
                break;

            case SpeechRecognizer.ERROR_CLIENT:
                Log.e(TAG, "ERROR_CLIENT isDoneSpeaking/isListening/Recognizing: " + isDoneSpeaking + " " + isListening + " " + weAreRecognizing);    
                noMatchCount++;
                
                // Rebuilds the recognizer only while listening, and passes true so the error count
                // starts again from zero.
                if (isListening) {
                	mGoogleSr.cancel();
                	mGoogleSr.destroy();
                    recognizeSpeechDirectly(true);
                }
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                Log.e(TAG, "ERROR_INSUFFICIENT_PERMISSIONS");    
                noMatchCount++;
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                Log.e(TAG, "ERROR_NETWORK");    
                noMatchCount++;
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                Log.e(TAG, "ERROR_NETWORK_TIMEOUT");
        		noMatchCount++;
                break;
            // The limit check runs before the restart. If this timeout brings the count to 10, the
            // count is reset, the stop notice is sent and stopListening clears both flags, so the
            // restart block below is skipped. Otherwise the recognizer is rebuilt with false, so
            // the count keeps growing.
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            	mGoogleSr.cancel();
            	noMatchCount++;
                if (noMatchCount >= 10) {
        			noMatchCount = 0;
                	sendBroadcastStopListeningType();
                	stopListening();
                    RecyclerViewActivity.updateUiForNotListening();
                }
                
                if (isListening && weAreRecognizing) {
                	mGoogleSr.cancel();
                	mGoogleSr.stopListening();
                	mGoogleSr.destroy();
                    recognizeSpeechDirectly(false);
                }
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                Log.e(TAG, "ERROR_RECOGNIZER_BUSY isDoneSpeaking/isListening/Recognizing: " + isDoneSpeaking + " " + isListening + " " + weAreRecognizing);    
            	noMatchCount++;                
                
                // A busy recognizer is rebuilt with a reset count when speech output is done or
                // listening is active.
                if (isDoneSpeaking || isListening) {
                	mGoogleSr.cancel();
                	mGoogleSr.destroy();
                    recognizeSpeechDirectly(true);
                }
                break;
            case SpeechRecognizer.ERROR_SERVER:
                Log.e(TAG, "ERROR_SERVER");    
                noMatchCount++;
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                // Restarts the same recognizer with a fresh intent and keeps the count. If the
                // count then reaches 10, stopListening immediately stops that restarted session.
                if (isListening) {
                	mGoogleSr.cancel();
                	bounceListener(mContext, false);
                }
                noMatchCount++;

                if (noMatchCount >= 10) {
                	noMatchCount = 0;
                	sendBroadcastStopListeningType();
                	stopListening();
                    RecyclerViewActivity.updateUiForNotListening();
                }
                break;
            // Unknown error codes only add to the count; nothing is restarted.
            default:    
                noMatchCount++;
                Log.e(TAG, "GoogleSrListener-->ERROR_UNKOWN: " + error);
                break;
        }
        
	}

    /**
     * This callback is invoked when partial recognition results are available. This is called only if EXTRA_PARTIAL_RESULTS
     * was set for the intent. The partial results are in the usual format of a bundle with an ArrayList key 
     * RESULTS_RECOGNITION. Note that this is called zero or more times before onResults(Bundle) is called, and some of its
     * calls may be empty.
     */
	@Override
	public void onPartialResults(Bundle results) {
		
        // Both lists are replaced on each call, and the unstable-text list is read only as a
        // fallback when there is no stable hypothesis.
        resultList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        unstableMatches = results.getStringArrayList("android.speech.extra.UNSTABLE_TEXT");
        Log.v(TAG, ">>> onPartialResults: " + (resultList != null ? resultList.size() : 0));

        if (resultList != null && resultList.size() > 0) {
        	String partialOutput = resultList.get(0);
        
        	// avoid repeats
        	if (partialOutput.equals(lastPartialText)) {
        		return;
        	}
        	
        	lastPartialText = partialOutput;
        	Log.v(TAG, "partial: " + partialOutput);
        	showMessage(partialOutput);
        } else if (unstableMatches != null && unstableMatches.size() > 0) {
        	String partialOutput = unstableMatches.get(0);

        	if (partialOutput.equals(lastPartialText)) {
        		return;
        	}
        	
        	lastPartialText = partialOutput;
        	Log.v(TAG, "unstable partial: " + partialOutput);
        	showMessage(partialOutput);        	
        }
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		Log.v(TAG, ">>> onReadyForSpeech");
		showMessage("ready");
	}

    /**
     * This callback gets invoked when recognition was successful and also passes in the recognized string. 
     */
	@Override
	public void onResults(Bundle results) {
		
        // A null list returns without broadcasting, so noMatchCount keeps its value.
        resultList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        
        if (resultList == null) {
        	return;
        }

        Log.v(TAG, "GoogleSrListener>>> onResults: " + resultList.size());
        
        String result = resultList.get(0);
        Log.v(TAG, "result: " + result);

        showMessage(result);
		// bReceiver in this class also receives this broadcast; it switches the UI to thinking and
		// sends "google_tts_input_ready". The error count is cleared because a result arrived.
		sendBroadcastMessageType("google_sr_finished_recognizing", "");
        noMatchCount = 0;
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onEvent(int eventType, Bundle bundle) {
		Log.v(TAG, ">>> onEvent type = " + eventType);
		
		
	}
	
	public static void showMessage(String text) {
        Log.i(TAG, "GoogleSrListener " + text);
	}
	
	/**
	 * Builds a "message" intent that carries the type, with mesg in "connection_failed". It needs
	 * mContext to be set.
	 */
	public static void sendBroadcastMessageType(String type, String mesg) {

        Intent intent = new Intent("message");
        intent.putExtra("type", type);
        intent.putExtra("connection_failed", mesg);
        intent.putExtra("terminate", "");
 
        Log.i(TAG, "GoogleSrListener-->sendBroadcastMessageType [" + type + "] hasError: [" + mesg + "] time: " + new Date());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		
	}
	
	/**
	 * The stop notice carries the input and reply text to show. It also clears weAreRecognizing so
	 * that later timeouts do not restart listening.
	 */
	public static void sendBroadcastStopListeningType() {

        Intent intent = new Intent("message");
        intent.putExtra("type", "speech_recognition");
        intent.putExtra("data_input", "Reached timeout for listening..");
        intent.putExtra("data_response", ". Are you still there? I am going to stop listening now. To wake me up again, click on the ear icon in the app.");
        intent.putExtra("connection_failed", "");
        intent.putExtra("terminate", "");
        
        Log.i(TAG, "GoogleSrListener-->sendBroadcastStopListeningType time: " + new Date());
        
        weAreRecognizing = false;
        // The notice is a new reply: it gets its own card and is spoken.
        RecyclerViewActivity.haveAddNewCard = false;
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		
	}
	
	/**
	 * Dispatches on the "type" extra. Other types, including the "google_tts_input_ready" this
	 * receiver sends itself, fall through and do nothing. An intent without a type makes
	 * equalsIgnoreCase throw, and the catch prints the stack trace.
	 */
	private static BroadcastReceiver bReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	try {
                String type = intent.getStringExtra("type");
	            Log.i(TAG, "GoogleSrListener->onReceive()->received service type: " + type);
	            
	            if (type.equalsIgnoreCase("google_sr_finished_recognizing")) {
	            	RecyclerViewActivity.updateUiForThinking();
	            	sendBroadcastMessageType("google_tts_input_ready", "");
	            	
	            } else if(type.equalsIgnoreCase("google_sr_start_recognizing")) {
	            	TIIProxy.isPlayingPodcast = false; // listening again: a podcast kept quiet for is over
	            	// Passing true clears the error count and sets weAreRecognizing, so the new
	            	// session starts fresh.
	            	bounceListener(mContext, true);
	            	
	            } else if(type.equalsIgnoreCase("google_sr_stop_recognizing")) {
	            	stopListening();
                }
	            else if(type.equalsIgnoreCase("got_error")) {
	            	return;
                }
	            
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    }
	    
	};
    

	/**
	 * Builds a new recognizer only if one already exists, and callers destroy the old one first.
	 * isListening is set true even when nothing was started.
	 */
	public void recognizeSpeechDirectly(boolean resetCounter) {
		if (mGoogleSr != null) {
			mGoogleSr = SpeechRecognizer.createSpeechRecognizer(mContext);
            mGoogleSr.setRecognitionListener(this);
			listening_intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			listening_intent = GoogleSrListener.customSR(listening_intent, resetCounter);
            mGoogleSr.startListening(listening_intent);
		}

		isListening = true;
	}

    /**
     * Setup the intent with custom values for the speech recognizer.
     */
	public static Intent customSR(Intent intent, boolean resetCounter) {
		// Free-form model with up to 5 hypotheses, 8500 ms of silence to end input, 5500 ms for
		// possibly complete input and at least 600 ms of speech. The package name comes from
		// mContext, so a context must already be set.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 8500);
		intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 5500);
		intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 600);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mContext.getPackageName());
        if (resetCounter) {
        	noMatchCount = 0;
        	weAreRecognizing = true;
        }

		return intent;
	}
	
	/**
	 * The only full teardown: once the recognizer is null, reStartListening and
	 * recognizeSpeechDirectly do nothing until startGoogleSr runs again.
	 */
	public void stopVoiceRecognition() {
    	if (mGoogleSr != null) {
    		mGoogleSr.destroy();
    		mGoogleSr = null;
		
    		isListening = false;
    		weAreRecognizing = false;
    		noMatchCount = 0;
    	}
	}
	
	/**
	 * Cancels and then stops the recognizer but keeps it for reuse. The flags and counter are
	 * reset whether or not a recognizer exists.
	 */
	public static void stopListener(Context ctx) {

        if (mGoogleSr != null) {
        	mGoogleSr.cancel();
        	mGoogleSr.stopListening();
        	
        }
		isListening = false;
		weAreRecognizing = false;
		noMatchCount = 0;
	}
	
	/**
	 * Restarts the existing recognizer with a freshly built intent; reset decides whether
	 * noMatchCount is cleared and weAreRecognizing is set. isListening becomes true even if there
	 * is no recognizer.
	 */
	public static void bounceListener(Context ctx, boolean reset) {

		listening_intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		listening_intent = GoogleSrListener.customSR(listening_intent, reset);
        if (mGoogleSr != null) {
            mGoogleSr.startListening(listening_intent);
        }
		isListening = true;
	}

}
