/*
 * Drives the launcher, drawer screens, card screen, text input dialog, speech recognizer and
 * speaker through a Host at Times Square with no web server. The launcher MainActivity is kept
 * from setup so a later test can tell a new instance from it. Speech results and errors are fed in
 * through Robolectric's shadow of GoogleSrListener.mGoogleSr, and spoken text is read from the
 * last TextToSpeech shadow. Card and listening state are read from static fields of
 * RecyclerViewActivity, TTSProxy and GoogleSrListener, which the tests also set directly.
 */
package com.zalvolor.miai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvolor.miai.host.Host;
import com.zalvolor.miai.location.service.BasicLocationService;
import com.zalvolor.miai.logic.TIIProxy;
import com.zalvolor.miai.materialdesign.AccountActivity;
import com.zalvolor.miai.materialdesign.HelpAndFeedbackActivity;
import com.zalvolor.miai.materialdesign.MainActivity;
import com.zalvolor.miai.materialdesign.RecyclerViewActivity;
import com.zalvolor.miai.speech.GoogleSrListener;
import com.zalvolor.miai.speech.Speaker;
import com.zalvolor.miai.speech.TTSProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    Host host;
    /**
     * The first MainActivity; upArrowsLeadToTheStart checks that going up yields a different
     * instance.
     */
    MainActivity main;

    @Before
    public void start() {
        host = new Host().at(40.758, -73.9855, "1560 Broadway", "New York", "New York", "10036");
        main = host.launch();
    }

    @Test
    public void launcherShowsAboutAndDrawerLeadsToEachScreen() {
        assertTrue(((TextView) main.findViewById(R.id.tv_about)).getText().toString().contains("Intelligent Assistant"));
        ListView menu = main.findViewById(R.id.left_drawer);
        // Drawer positions used below: 1 opens help and 2 opens account.
        assertEquals(4, menu.getAdapter().getCount());
        menu.performItemClick(null, 1, 1);
        host.settle();
        HelpAndFeedbackActivity help = (HelpAndFeedbackActivity) host.top();
        assertTrue(((TextView) help.findViewById(R.id.commands_list)).getText().toString().contains("calculate n1"));
        assertTrue(((TextView) help.findViewById(R.id.place_types_list)).getText().toString().contains("restaurant"));
        assertTrue(((TextView) help.findViewById(R.id.email_link)).getText().length() > 0);
        // Finishing and settling brings the launcher back on top, so the second drawer click
        // starts from it.
        help.finish();
        host.settle();
        menu.performItemClick(null, 2, 2);
        host.settle();
        AccountActivity account = (AccountActivity) host.top();
        assertTrue(((TextView) account.findViewById(R.id.tv_apps)).getText().toString().contains("See more apps"));
        assertTrue(((TextView) account.findViewById(R.id.tv_account)).getText().length() > 0);
    }

    @Test
    public void homeStartsServicesRecognizerAndSpeaker() {
        RecyclerViewActivity screen = host.home();
        assertNotNull(screen);
        ArrayList<Class<?>> started = new ArrayList<Class<?>>();
        // host.services holds the services started so far, collected here by class.
        for (android.app.Service service : host.services) {
            started.add(service.getClass());
        }
        assertTrue(started.containsAll(Arrays.asList(TTSProxy.class, TIIProxy.class)));
        // Bit test on the display options: the up arrow must be on, whatever other flags are set.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imageButton3_config).getVisibility());
        assertTrue(GoogleSrListener.isListening);
        // the location service reported the device position, and TTSProxy stopped it then
        assertTrue(!started.contains(BasicLocationService.class));
        assertEquals("40.758", RecyclerViewActivity.myLocation_latitude);
        assertEquals("-73.9855", RecyclerViewActivity.myLocation_longitude);

        // Back on the card screen asks for confirmation instead of closing at once.
        screen.onBackPressed();
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to quit?",
                ((TextView) quit.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void emptyTextInputSendsNothingAndCancelResumesListening() {
        host.home();
        host.click(R.id.imageButton_text_input);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The input field offers 35 suggestions through its adapter.
        assertEquals(35, ((android.widget.AutoCompleteTextView) dialog.findViewById(R.id.enterId)).getAdapter().getCount());
        // Cleared first, so a null afterwards shows that OK on an empty field passed nothing on.
        TTSProxy.matches = null;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertNull(TTSProxy.matches);
        assertEquals(0, host.cards().size());

        host.click(R.id.imageButton_text_input);
        // A second click builds a new dialog rather than reshowing the first, and listening stays
        // paused while it is open.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!GoogleSrListener.isListening);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        host.settle();
        assertTrue(GoogleSrListener.isListening);

        // the plain text dialog: an empty OK closes it, and the text icon opens dialogs again
        RecyclerViewActivity.inTxtInput = true;
        ((RecyclerViewActivity) host.top()).dynTextInput();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(RecyclerViewActivity.inTxtInput);
    }

    @Test
    public void cardRendersHtmlAndLongPressCopiesTheReply() {
        host.home();
        String reply = host.type("quote topic life");
        RecyclerView rv = host.top().findViewById(R.id.rv);
        // A RecyclerView binds no view holders before layout; measuring and laying it out in a
        // 1000 by 3000 area makes position 0 available.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        // Position 0 is the first card, the one for the command typed above.
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(0);
        assertEquals("quote topic life", ((TextView) holder.itemView.findViewById(R.id.tv_request_cmd)).getText().toString());
        // The long press puts the whole reply text on the clipboard, which the assertion compares
        // with the typed reply.
        holder.itemView.findViewById(R.id.cv).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(reply, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void recognizedSpeechIsInterpretedAndTenMissesStopListening() {
        host.home();
        host.type("hello");
        // Ten ERROR_NO_MATCH errors in a row make the assistant add a card saying it stops
        // listening, so the list grows from 1 card to 2.
        for (int i = 0; i < 10; i++) {
            shadowOf(GoogleSrListener.mGoogleSr).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        }
        host.waitFor(() -> host.cards().size() == 2);
        assertTrue(host.cards().get(1).response.contains("I am going to stop listening now"));
        assertEquals("To wake me up again, click on the ear icon in the app",
                shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertTrue(!GoogleSrListener.isListening);
        assertEquals("Not Listening...", ((TextView) host.top().findViewById(R.id.listening_status)).getText().toString());
        // The ear icon turns listening back on.
        host.click(R.id.imageButton2_ear);
        assertEquals("Listening...", ((TextView) host.top().findViewById(R.id.listening_status)).getText().toString());

        Bundle results = new Bundle();
        // a partial result may come with an empty list
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>());
        shadowOf(GoogleSrListener.mGoogleSr).triggerOnPartialResults(results);
        // The same Bundle is reused; this put replaces the empty list with a final result of
        // hello.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("hello")));
        shadowOf(GoogleSrListener.mGoogleSr).triggerOnResults(results);
        // The recognized hello becomes the third card, after the first hello and the stop message.
        host.waitFor(() -> host.cards().size() == 3);
        assertTrue(host.cards().get(2).response.contains("Hello"));
    }

    @Test
    public void speakerSpeaksRepliesAndRewindRepeatsTheLast() {
        host.home();
        host.type("hello");
        android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        // sentence by sentence
        assertEquals(Arrays.asList("Hello, I am MiAI, your assistant", "What can I do for you?"), shadowOf(tts).getSpokenTextList());
        // Rewind speaks the last reply's two sentences again, so the spoken list grows from 2 to
        // 4.
        host.click(R.id.imageButton_rewind);
        assertEquals(4, shadowOf(tts).getSpokenTextList().size());
        assertEquals("What can I do for you?", shadowOf(tts).getLastSpokenText());
        // the speaker: on goes on where speaking stopped (here all was said), off pauses
        host.click(R.id.imageButton1_speaker);
        assertEquals(4, shadowOf(tts).getSpokenTextList().size());
        // The second click turns the speaker off, stopping speech and updating the status line.
        host.click(R.id.imageButton1_speaker);
        assertTrue(shadowOf(tts).isStopped());
        assertEquals("MiAI has stopped Speaking.", ((TextView) host.top().findViewById(R.id.listening_status)).getText().toString());

        // nothing to say: dots and newlines only, or no context to speak with
        RecyclerViewActivity.speaker.speakSentences(". .\n.", 0, 1);
        new Speaker(null).speakSentences("Hello. There", 0, 1);
        assertEquals(4, shadowOf(tts).getSpokenTextList().size());
    }

    /**
     * Counts local broadcast receivers registered for the message action by reading
     * LocalBroadcastManager's private mActions map; it expects at least one, since get returns
     * null for an action with none.
     */
    int messageReceivers() {
        HashMap<String, ArrayList<?>> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(host.app), "mActions");
        return actions.get("message").size();
    }

    @Test
    public void upArrowsLeadToTheStart() {
        // the system may create the speaking service before the app has used its broadcasts
        Robolectric.buildService(TTSProxy.class).create();
        host.home();
        int receivers = messageReceivers();
        host.type("hello");
        // Going up leaves a single activity, a new MainActivity rather than the one from setup.
        host.up();
        assertEquals(1, host.stack.size());
        assertTrue(host.top() instanceof MainActivity && host.top() != main);
        host.home();
        assertEquals(0, host.cards().size());
        // the new screen's services and recognizer take over the receivers of the old ones
        assertEquals(receivers, messageReceivers());
        host.click(R.id.imageButton4_help);
        // The up arrow on the help screen also leads back to one MainActivity.
        host.up();
        assertEquals(1, host.stack.size());
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void commandsWorkAgainAfterTheHelpScreen() {
        host.home();
        host.click(R.id.imageButton4_help);
        host.top().finish();
        host.settle();
        // A reply that is not null shows the card screen still answers commands after help is
        // closed.
        assertNotNull(host.type("hello"));
    }
}
