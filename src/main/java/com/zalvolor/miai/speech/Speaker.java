/*
 * Wraps an Android TextToSpeech engine that speaks text one sentence at a time and reports its
 * progress by local broadcast. The constructor creates the engine with this object as its init
 * listener. onInit later sets the US locale, the speech rate, the ready flag and the split
 * pattern, and speakSentences queues nothing until that callback has set ready. speakSentences
 * strips HTML, splits the text, queues each sentence followed by a pause, and stores the sentence
 * count in a static field. The inner progress listener counts finished utterances in the static
 * wordSplitPosition and broadcasts started_speaking and finished_speaking, which TTSProxy
 * receives.
 */
package com.zalvolor.miai.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.zalvolor.miai.utils.DetectHtml;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.jsoup.Jsoup;

public class Speaker implements TextToSpeech.OnInitListener {
	public static final String TAG = "Speaker_tts";
	/**
	 * Static and shared by every instance: it holds the last error message from engine init or
	 * from reading a file.
	 */
	public static String errorString = "";
	/**
	 * Set true by speakSentences and set false by the progress listener once the finished count
	 * reaches the total; TTSProxy reads it before restarting recognition.
	 */
	public static boolean speakerIsSpeaking = false;
	/**
	 * True only after a successful init with US English available; it gates every speak and pause
	 * call in speakSentences.
	 */
	private boolean ready = false;
	private boolean allowed = false;
	public boolean utteranceSupport = false;
	/**
	 * Before onInit runs this splits on runs of digits; onInit replaces it.
	 */
	String splitPattern = "\\d+";
	Context mContext = null;
	/**
	 * Read only in onInit, so it takes effect only if it is set before the engine finishes
	 * initializing.
	 */
	public boolean useKJV = false;
	/**
	 * Set to the number of non-blank sentences by speakSentences and reset to 0 by onInit; the
	 * progress listener compares the finished count against it.
	 */
	public static int totalNumberOfSentencesToSpeak = 0;
	String theLastSentence = "", thisSentence = "";

	/**
	 * Counts finished utterances since its last reset; TTSProxy resets it to 0 and passes it back
	 * to speakSentences as the start position.
	 */
	public static int wordSplitPosition = 0;

	private TextToSpeech tts = null;

	/**
	 * tts is always null on entry, so only the context is checked; with a null context no engine
	 * is created and nothing can be spoken.
	 */
	public Speaker(Context context) {
		if (tts == null && context != null) {
			tts = new TextToSpeech(context, this);
			mContext = context;
		}
		// ---------------------------------------------
		// Utterance progress callbacks are only available from
		// API level 14 on
		// ---------------------------------------------
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (tts != null) {
				tts.setOnUtteranceProgressListener(new ttsUtteranceProgressListener());
			}
			utteranceSupport = true;
		} else {
			utteranceSupport = false;
			Toast toast = Toast.makeText(context, "Text to Speach Utterance is not supported in this version of Android. Upgrade to Android ICE Cream Sandwich (Android v4.03) or above.", Toast.LENGTH_LONG);
			toast.show();
		}
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {

			// ---------------------------------------------
			// Setting speak language
			// ---------------------------------------------
			int languageAvailable = tts.setLanguage(Locale.US);
			if (languageAvailable == TextToSpeech.LANG_MISSING_DATA
					|| languageAvailable == TextToSpeech.LANG_NOT_SUPPORTED) {
				errorString = "Language is not supported: " + status;
				Log.e(TAG, errorString);
				ready = false;
			}
			// ---------------------------------------------
			// Set preferred speech rate
			// ---------------------------------------------
			tts.setSpeechRate(1.05f);
			// --------------------------------------------
			// ready only with the language set
			ready = languageAvailable != TextToSpeech.LANG_MISSING_DATA
					&& languageAvailable != TextToSpeech.LANG_NOT_SUPPORTED;
		} else {
			ready = false;
			errorString = "Error Initialization status: " + status;
			Log.e(TAG, errorString);
		}
		// The pattern is chosen whatever the init status. The other pattern splits on newlines and
		// on any dot that does not sit between two digits, so "Pay 3.50 now. Thanks" gives "Pay
		// 3.50 now" and " Thanks".
		if (useKJV) {
			splitPattern = "\\d+";
		} else {
			splitPattern = "\n|\\.(?!\\d)|(?<!\\d)\\.";
		}
		totalNumberOfSentencesToSpeak = 0;

	}

	/**
	 * Sends on the "message" action with type "tts", which TTSProxy's receiver handles; without a
	 * context nothing is sent.
	 */
	private void sendBroadcastResults(String value) {
		Intent intent = new Intent("message");
		intent.putExtra("status", value);
		intent.putExtra("connection_failed", "");
		intent.putExtra("type", "tts");
		if (mContext != null) {
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	}

	public boolean isAllowed() {
		return allowed;
	}

	public void allow(boolean b) {
		allowed = b;
	}

	public void speak(String text) {
		speakSpeech(text);
	}

	/**
	 * Drops only entries that are exactly "" or a single space, keeping the order; an entry of two
	 * spaces or a tab is kept.
	 */
	public static String[] removeBlankArrayEntries(String[] params) {

		ArrayList<String> filtered = new ArrayList<String>();

		for (int i = 0; i < params.length; i++) {
			if (!(params[i].equals("")) && !(params[i].equals(" "))) {
				filtered.add(params[i]);
			}
		}
		return filtered.toArray(new String[0]);
	}

	/**
	 * Scans from the end and returns the trimmed last entry that is not "" or " "; it returns ""
	 * for an empty array or an all-blank one.
	 */
	public String getLastSentence(String[] s) {
		int i = s.length - 1;
		String lastSentence = "";
		while (i >= 0) {
			if (!(s[i].equals("")) && !(s[i].equals(" "))) {
				lastSentence = s[i].trim();
				break;
			}
			i--;
		}
		return lastSentence;
	}

	/**
	 * Speaks the text from sentencePosition onward; speakFlag matters only when utterance
	 * callbacks are unsupported, and then it must be positive. Empty text returns at once and
	 * leaves allowed unchanged.
	 */
	public void speakSentences(String fullText, int sentencePosition,
			int speakFlag) {
		HashMap<String, String> utteranceParams = new HashMap<String, String>();
		utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "done");

		if (!fullText.equals("")) {
			if (DetectHtml.isHtml(fullText)) {
				org.jsoup.nodes.Document doc = Jsoup.parse(fullText);
				fullText = doc.text();
			}

			// With the dot pattern, "Hi. How are you." splits into "Hi" and " How are you",
			// because trailing empty strings are dropped by split.
			String[] sentences = fullText.split(splitPattern);
			sentences = removeBlankArrayEntries(sentences);
			// Text of dots and newlines only, or HTML with no visible text, has nothing to say
			if (sentences.length == 0) {
				return;
			}

			boolean mayContinueToSpeak = false;
			if (!utteranceSupport) {
				mayContinueToSpeak = sentencePosition < sentences.length && speakFlag > 0;
			} else {
				mayContinueToSpeak = sentencePosition < sentences.length;
			}
			speakerIsSpeaking = true;
			// The total counts every sentence, even when speaking resumes from a later position.
			totalNumberOfSentencesToSpeak = sentences.length;

			theLastSentence = sentences[sentences.length - 1];
			// After blank removal the last entry is never empty, so charAt(0) cannot fail; only
			// one leading space is removed.
			if (theLastSentence.charAt(0) == ' ') {
				theLastSentence = theLastSentence.substring(1,
						theLastSentence.length());
			}
			while (mayContinueToSpeak
					&& (sentencePosition < sentences.length)) {
				String text = sentences[sentencePosition].trim();
				// Only a start at position 0 flushes what the engine is already saying; a resumed
				// start appends to the queue. Every sentence shares the utterance id "done".
				if (sentencePosition == 0) {
					if ((text.length() > 0) && (!text.equals(""))) {
						try {
							if (ready) {
								tts.speak(text, TextToSpeech.QUEUE_FLUSH, utteranceParams);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						thisSentence = text;
					}
				} else {
					if ((text.length() > 0) && (!text.equals(""))) {
						try {
							if (ready) {
								tts.speak(text, TextToSpeech.QUEUE_ADD, utteranceParams);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						thisSentence = text;
					}
				}
				try {
					if (ready) {
						// The pause has no utterance id, so it
						// produces no progress callbacks and is not counted in onDone.
						tts.playSilence(450, TextToSpeech.QUEUE_ADD, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				sentencePosition++;
			}
			// Cleared after each non-empty call, so a caller must call allow(true) again before
			// the next one.
			allowed = false;
		}
	}

	/**
	 * Returns the shared count of finished utterances, not a count kept per instance.
	 */
	public int getNumberOfSentencesSpoken() {
		return wordSplitPosition;
	}

	public void setNumberOfSentencesSpoken(int val) {
		wordSplitPosition = val;
	}

	/**
	 * Unlike speakSentences, this neither checks ready nor drops blank segments, and it leaves the
	 * total and speakerIsSpeaking untouched; pauses are 750 ms. With no engine the tts calls throw
	 * NullPointerException.
	 */
	public void speakSpeech(String text) {

		// ---------------------------------------------
		// Define map to store parameters of the event
		// ---------------------------------------------
		HashMap<String, String> utteranceParams = new HashMap<String, String>();
		utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "done");
		// ---------------------------------------------
		// Speak each sentence, separated by a pause
		// ---------------------------------------------
		String[] sentences = text.split(splitPattern);

		for (int i = 0; i < sentences.length; i++) {
			if (i == 0) {
				tts.speak(sentences[i].trim(),
						TextToSpeech.QUEUE_FLUSH, utteranceParams);
			} else {
				tts.speak(sentences[i].trim(),
						TextToSpeech.QUEUE_ADD, utteranceParams);
			}
			tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
		}

	}

	/**
	 * Prints each segment with its index to standard output; if splitting throws, for example on
	 * null text, it logs and returns null.
	 */
	public String[] splitIntoSentences(String text) {
		String[] sentences = null;
		try {
			sentences = text.split(splitPattern);
			for (int i = 0; i < sentences.length; i++) {
				System.out.print(i + " [" + sentences[i] + "] ");
			}
			System.out.println();
		} catch (Exception e) {
			Log.e(TAG, "error trying to create sentences: " + e.getMessage());
		}
		return sentences;
	}

	// ------------------------------------------------------
	// Reads a file that holds a word on every line, where a
	// line with a single dot separates paragraphs.
	// ------------------------------------------------------
	public void breakIntoWordsToSpeak(String fileName) {
		// Each line only prints a message; no text is queued for speech, and a read error sets
		// errorString.
		try {
			BufferedReader in = new BufferedReader(new FileReader(fileName));
			String str;

			while ((str = in.readLine()) != null) {
				if (str.contentEquals(".")) {
					System.out
							.println("What you want to do with a paragraph seperator");
					continue;
				}
				System.out
						.println("What you want to do with a paragraph line");

			}
			in.close();
		} catch (IOException e) {
			errorString = "Can not read " + fileName + ": " + e.getMessage();
			Log.e(TAG, errorString);
		}
	}

	/**
	 * The duration argument is not used; stop ends the current utterance and discards everything
	 * queued.
	 */
	public void pause(int duration) {
		if (tts != null) {
			tts.stop();
		}
	}

	/**
	 * Free up tts resources
	 */
	public void destroy() {
		if (tts != null) {
			tts.shutdown();
		}
	}

	/**
	 * Shut down the tts engine
	 */
	public void onStop() {
		// Has the same effect as destroy; after either call the engine cannot speak again,
		// although tts is not cleared.
		if (tts != null) {
			tts.shutdown();
		}
	}

	public class ttsUtteranceProgressListener extends UtteranceProgressListener {

		@Override
		public void onDone(String utteranceId) {
			// Each utterance that completes raises the shared counter, which speakSentences and
			// TTSProxy use as the resume position.
			wordSplitPosition++;

			// Fires once the last sentence is done: with a total of 4, after the 4th.
			if (wordSplitPosition >= totalNumberOfSentencesToSpeak) {
				speakerIsSpeaking = false;
				sendBroadcastResults("finished_speaking");
			}

		}

		@Override
		public void onError(String utteranceId) {
		}

		@Override
		public void onStart(String utteranceId) {
			// Runs once per sentence, so TTSProxy gets started_speaking once for each utterance.
			sendBroadcastResults("started_speaking");
		}

	}

} // End of Speaker class
