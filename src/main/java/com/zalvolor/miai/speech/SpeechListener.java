/*
 * Receives speech recognizer callbacks and, on final results, matches the recognized phrases
 * against four fixed commands to pick a reply. processCommand compares every candidate phrase with
 * every command by edit distance, getResponse builds the reply, and a Handler post stores it in
 * responseText. Apart from onResults, the callbacks only log; the exit command sets killCommanded,
 * which onResults then only logs.
 */
package com.zalvolor.miai.speech;

import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class SpeechListener implements RecognitionListener
{				

	private static final String TAG = SpeechListener.class.getName();

	private static final String[] VALID_COMMANDS =
		{
			"Best Website for Android", "what day is it", "who are you", "exit"
		};

	private static final int VALID_COMMANDS_SIZE = VALID_COMMANDS.length;
	/**
	 * A Handler built with no arguments binds to the Looper of the constructing thread, so this
	 * listener must be created on a thread that has one.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set by the exit command and never reset.
	 */
	boolean killCommanded = false;
	
	String responseText = "";

	@Override
	public void onBeginningOfSpeech()
	{
		Log.d(TAG, "speach begining");

	}

	@Override
	public void onBufferReceived(byte[] buffer)
	{
		Log.d(TAG, "buffer recieved ");

	}

	@Override
	public void onEndOfSpeech()
	{
		Log.d(TAG, "speach done");

	}

	/**
	 * Only client and permission errors are logged; every other error code is ignored.
	 */
	@Override
	public void onError(int error)
	{
		// This happens if something goes wrong whilst trying to listen
		if (error == SpeechRecognizer.ERROR_CLIENT || error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
		{

			Log.d(TAG, "client error");
	
		}

	}

	@Override
	public void onEvent(int eventType, Bundle params)
	{
		Log.d(TAG, "onEvent");

	}

	@Override
	public void onPartialResults(Bundle partialResults)
	{
		Log.d(TAG, "partial results");

	}

	@Override
	public void onReadyForSpeech(Bundle params)
	{
		Log.d(TAG, "on ready for speech");

	}

	@Override
	public void onResults(Bundle results)
	{
				Log.d(TAG, "on results");

	
					 if (results != null)
					 {
				
				        // The recognizer's candidate transcriptions; with none, nothing is
				        // processed.
				        ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
						if (data != null)
						{
							Log.d(TAG, "results are " + data.toString());
							processCommand(data);

							
							if (!killCommanded)
							{
								// just keep listening
								Log.i(TAG, "listening..");
								
							} 
							else
							{
								Log.i(TAG, "can exit..");

							
							}
							
				
				}
			}
		

	}

	@Override
	public void onRmsChanged(float rmsdB)
	{
		Log.d(TAG, "rms changed");

	}
	

	/**
	 * A later match overwrites an earlier one, so the last matching command in array order wins.
	 * The limit is the command length divided by 3 in integer division: "exit" gives 1, so only an
	 * exact, case-sensitive match counts, while "what day is it" (14 characters) accepts a
	 * distance of up to 3.
	 */
	private void processCommand(ArrayList<String> voiceResults)
	{
	
			int voiceResultsSize = voiceResults.size();
			String response = "I'm sorry, Dave. I'm afraid I can't do that.";
			for (int j = 0; j < VALID_COMMANDS_SIZE; j++)
			{
				for (int i = 0; i < voiceResultsSize; i++)
				{
					// accept results that are close enough to a known command
					if (StringUtils.getLevenshteinDistance(voiceResults.get(i), VALID_COMMANDS[j]) < (VALID_COMMANDS[j].length() / 3))
					{
						response = getResponse(j);
					}
				}
			}

		
			final String finalResponse = response;
			// responseText is set later on the handler's thread, not by the time this method
			// returns.
			mHandler.post(new Runnable() {
				@Override
				public void run()
				{
					  responseText = finalResponse;
				}
			});
		
	}

	
	/**
	 * The date reply is day/month/four-digit year with a leading space. The exit case falls
	 * through, so it returns the default refusal after setting the flag.
	 */
	private String getResponse(int commandId)
	{
		String response;
		Calendar now = Calendar.getInstance();
		switch (commandId)
		{
			case 0:
			{
				response = "MADEINANDROID.NET";
				break;
			}
			case 1:
			{
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
				response = " Today is " + sdf.format(now.getTime());
				break;
			}

			case 2:
			{
				response = "Answering Machine";
				break;
			}
			case 3:
			{
				killCommanded = true;
			}
			// falls through
			default:
			{
				response = "I'm sorry, Not Possible for me";
			}
		}
		
		return response;
	}

}
