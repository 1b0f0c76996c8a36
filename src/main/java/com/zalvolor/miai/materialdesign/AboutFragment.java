/*
 * Builds the About screen as a fragment whose layout holds two text views, one filled with a long
 * HTML description of the assistant and one with an email line from a string resource. Control
 * runs from onCreateView into init, which creates the image getter, parses both HTML strings into
 * styled text, and enables link tapping. The image getter turns each inline image tag into a
 * scaled drawable taken from the app's own drawable resources, so every image name in the markup
 * must match a drawable. The fragment keeps no state beyond the views and the getter created
 * during init.
 */
package com.zalvolor.miai.materialdesign;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvolor.miai.R;

/**
 * Fragment built through newInstance so that its arguments bundle is set before the fragment
 * manager attaches it.
 */
public class AboutFragment extends Fragment {
    public static final String sARGUMENT_IMAGE_CODE = "image";

    public static final int sIMAGE_NEO = 0;

    /**
     * Holds the long description; assigned in init and filled there with the parsed HTML.
     */
    TextView tv_about;
    /**
     * Holds the email line, parsed from the email_us string resource in init.
     */
    TextView tv_email;

    /**
     * Image resolver handed to Html.fromHtml; created in init before either fromHtml call that
     * needs it.
     */
    Html.ImageGetter getImages;

    /**
     * Factory that stores args with setArguments, so the platform can restore them when it
     * recreates the fragment through its no-argument constructor. A null args leaves the fragment
     * with no arguments.
     */
    public static AboutFragment newInstance(Bundle args) {
        AboutFragment f = new AboutFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; attaching it here as well would give the view a second parent.
        View v = inflater.inflate(R.layout.about_activity, container, false);
        // init needs the inflated view to find the two text views, so it must run after inflation
        // and before the view is returned.
        init(v);
        return v;
    }

    /**
     * Looks up the text views, builds the image getter, and sets both texts. Both ids must exist
     * in the about_activity layout, or findViewById returns null and the first setText throws.
     */
    private void init(View v) {
        tv_about = (TextView) v.findViewById(R.id.tv_about);
        tv_email = (TextView) v.findViewById(R.id.tv_email);

        // Resolves <img src='...'> names to drawable resources, shown at reduced size
        getImages = new Html.ImageGetter() {
            // Called once by Html.fromHtml for each img tag, with the tag's src value as source,
            // for example rew_small. The name is looked up as a drawable in this app's package.
            // getIdentifier returns 0 when no drawable matches, and getDrawable(0) then throws
            // Resources.NotFoundException. getResources and getActivity need the fragment
            // attached; that holds here because fromHtml calls this synchronously from
            // onCreateView.
            public Drawable getDrawable(String source) {
                int id=getResources().getIdentifier("@drawable/"+source, "drawable", getActivity().getPackageName());
                Drawable d = getResources().getDrawable(id);
                int zoom = 2;
                // Halves each intrinsic dimension with integer division, then takes 5 off. A 100
                // by 80 drawable gets bounds 45 by 35, and a width of 101 also gives 101/2-5 = 45.
                // An intrinsic size below 10 gives a bound of zero or less.
                d.setBounds(0, 0, d.getIntrinsicWidth()/zoom-5, d.getIntrinsicHeight()/zoom-5);
                return d;
            }
        };
        // On API 24 and above, and on older versions, the same markup goes through the
        // three-argument fromHtml overload. That overload takes no mode flag; it takes the image
        // getter and a tag handler, here null, so tags fromHtml does not know are dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The parsed Spanned carries bold and italic spans, link spans for each anchor, and an
            // image span for each img tag, whose drawable comes from getImages. Plain newlines in
            // the string count only as whitespace; visible breaks come from the br and p tags.
            tv_about.setText(Html.fromHtml("<p><b>mIAi</b> is an simple Intelligent Assistant program that allows you to do many things via voice (using Continuous speech recognition) " +
                    " that you would otherwise need to do by hand with your mobile device. To begin using <b>mIAi</b> click on the <b>Home</b> button from the Main menu. " +
                    " The basic personal assistance <b>mIAi</b> provides: <b>Location and Places Searching</b>, <b>Word/Person/Term Dictionary</b> lookups, basic numerical <b>calculations</b>, simple <b>web search</b>, and gets basic <b>news, weather, and sports</b> information." +
                    " <br/><p> Basically, when you hear the beep you tell <b>mIAi</b> what you want to do and it will speak the answers back to you, and/or perform the " +
                    " basic operations without you touching, or even looking at your mobile device. That's right, in most cases it will work with the screen off and in the background " +
                    " with very little human intervention. Regardless, <b>mIAi</b> will show you its response in an information card on the screen. Long pressing the card " +
                    " will copy its contents to the clipboard. You can also type in the basic commands you want to ask it from the (<i>Text input icon</i> <img src='txt_input_small'>)." +
                    "</p> <br/>" +
                    "<p>Note, when <b>mIAi</b> is talking it is not listening to you, and you will need to waite for the beep in order to give it input commands again. " +
                    " If you miss the beep or it doesn't understand what you said just wait a second or two for the next beep and immediately speak.. It may take a bit getting " +
                    " used to. You can click on the (<i>ear icon</i> <img src='ear_plain1_small'>) when it is talking to make it stop talking, and go back to listening mode. " +
                    " If you want to have it repeat what it said there is a repeat (<i>loop icon</i> <img src='rew_small'>) in the app you can use to hear " +
                    " the last message. And if you click on the (<i>speaker icon</i> <img src='speaker_off1'>) when it is talking it will pause at the " +
                    " line it last spoke, clicking on the (<i>speaker icon</i> <img src='speaker_on1'>) again will cause it to continue on speaking where it left off.</p> " +
                    " <br/><p><b>mIAi</b> also has a sense of humor, it knows some jokes, tongue twisters, " +
                    " riddles, and famous quotes, etc. And don't worry if you are getting tired of talking to <b>mIAi</b>, you can always just type in commands, and/or just give it the <b>'stop listening'</b> " +
                    " command. If you don't talk to <b>mIAi</b> for a while it will stop listening by itself after 10 or so unanswered beeps. However, once it stops listening, you will need to interact with it in order to wake it up again via touching the (<i>ear icon</i> " +
                    " <img src='ear_plain1_small'>) in the app. Note, some commands may take a few seconds to process on slower devices so be patient. " +
                    " If it somehow gets stuck and/or non responsive, click on the (<i>ear icon</i> <img src='ear_listening_small'>) to reset the listener to the desired state.</p> " +
                    " <br/><p>As far as overall Navigation goes, there is a difference between using your device's back button and the Navigation Menu 'back arrow' in <b>mIAi</b>. " +
                    " For example, say you are in the main app and you click on the (<i>help icon</i> <img src='help_small'>). When in help, hitting your device's back button will " +
                    " keep the response card list context where <b>mIAi</b> last left you. However, if you used the Menu Navigation back arrow (on the top left of the app) it will " +
                    " take you to the start of the application clearing any previous response card content and starting over. Anyway, you may want to just do this to clear out the response card list. " +
                    "</p> <br/><p><i>Hint:</i> From the top level Navigation menu use the <b>Home</b> menu entry to launch <b>mIAi</b>. The Navigation Menu can always be accessed from the left side of the app. And if this is the first time you launched <b>mIAi</b> please allow the needed permissions in order to proceed. Please access the <b>mIAi</b> Main screen using the <b>Home</b> menu entry to begin.</p>" +
                    "<b>Accreditations:</b>\n<br/>Google\n<br/>Open Weather Map\n<br/>Wikipedia\n<br/>Sporting News\n<br/>CNN\n<br/>\n<p/>" +
                    "The app uses these sources found in<br/> ( MiAI/miai_resources.json ):\n<br/>\n<br/><b>news:</b> <a href=\"http://rss.cnn.com/rss/cnn_topstories.rss\">http://rss.cnn.com/rss/cnn_topstories.rss</a>\n<br/>" +
                    "--> contact <a href=\"https://cnnpressroom.blogs.cnn.com/press-contacts/\">https://cnnpressroom.blogs.cnn.com/press-contacts" +
                    "</a>\n<br/><br/>\n<br/>" +
                    "<b>sports:</b> <a href=\"http://www.sportingnews.com/us/rss\">http://www.sportingnews.com/us/rss</a>\n<br/>" +
                    "--> contact <a href=\"http://www.sportingnews.com/us/customer-service/contact\">http://www.sportingnews.com/us/customer-service/contact" +
                    "</a>\n<br/><br/>\n<br/>" +
                    "<b>trending:</b> <a href=\"https://trends.google.com/trends/hottrends/atom/hourly\">https://trends.google.com/trends/hottrends/atom/hourly</a>\n<br/>" +
                    "--> contact <a href=\"https://about.google/intl/en-US/contact-google/\">https://about.google/intl/en-US/contact-google</a>\n<br/><br/>\n<br/>" +
                    "<b>weather:</b> <a href=\"https://openweathermap.org/\">https://openweathermap.org" +
                    "</a> \n<br/>--> contact <a href=\"https://openweathermap.force.com/s/contactsupport\">https://openweathermap.force.com/s/contactsupport" +
                    "</a>\n<br/><br/>\n<br/><b>definitions:</b> <a href=\"https://en.wikipedia.org/wiki/Main_Page\">https://en.wikipedia.org/wiki/Main_Page" +
                    "</a> \n<br/>--> contact <a href=\"https://en.wikipedia.org/wiki/Wikipedia:Contact_us\">https://en.wikipedia.org/wiki/Wikipedia:Contact_us</a>" +
                    "\n<br/>\n<br/>\n<b>Note:</b> For Trending, News and Sports article links are provided in the mIAi information display via the 'goto article' link." +
                    "", getImages, null)
            );
        } else {
            // Branch for versions below API 24. It passes the same markup to the same getter, so
            // any change to the text must be made in both branches to keep them matching.
            tv_about.setText(Html.fromHtml("<p><b>mIAi</b> is an simple Intelligent Assistant program that allows you to do many things via voice (using Continuous speech recognition) " +
                    " that you would otherwise need to do by hand with your mobile device. To begin using <b>mIAi</b> click on the <b>Home</b> button from the Main menu. " +
                    " The basic personal assistance <b>mIAi</b> provides: <b>Location and Places Searching</b>, <b>Word/Person/Term Dictionary</b> lookups, basic numerical <b>calculations</b>, simple <b>web search</b>, and gets basic <b>news, weather, and sports</b> information." +
                    " <br/><p> Basically, when you hear the beep you tell <b>mIAi</b> what you want to do and it will speak the answers back to you, and/or perform the " +
                    " basic operations without you touching, or even looking at your mobile device. That's right, in most cases it will work with the screen off and in the background " +
                    " with very little human intervention. Regardless, <b>mIAi</b> will show you its response in an information card on the screen. Long pressing the card " +
                    " will copy its contents to the clipboard. You can also type in the basic commands you want to ask it from the (<i>Text input icon</i> <img src='txt_input_small'>)." +
                    "</p> <br/>" +
                    "<p>Note, when <b>mIAi</b> is talking it is not listening to you, and you will need to waite for the beep in order to give it input commands again. " +
                    " If you miss the beep or it doesn't understand what you said just wait a second or two for the next beep and immediately speak.. It may take a bit getting " +
                    " used to. You can click on the (<i>ear icon</i> <img src='ear_plain1_small'>) when it is talking to make it stop talking, and go back to listening mode. " +
                    " If you want to have it repeat what it said there is a repeat (<i>loop icon</i> <img src='rew_small'>) in the app you can use to hear " +
                    " the last message. And if you click on the (<i>speaker icon</i> <img src='speaker_off1'>) when it is talking it will pause at the " +
                    " line it last spoke, clicking on the (<i>speaker icon</i> <img src='speaker_on1'>) again will cause it to continue on speaking where it left off.</p> " +
                    " <br/><p><b>mIAi</b> also has a sense of humor, it knows some jokes, tongue twisters, " +
                    " riddles, and famous quotes, etc. And don't worry if you are getting tired of talking to <b>mIAi</b>, you can always just type in commands, and/or just give it the <b>'stop listening'</b> " +
                    " command. If you don't talk to <b>mIAi</b> for a while it will stop listening by itself after 10 or so unanswered beeps. However, once it stops listening, you will need to interact with it in order to wake it up again via touching the (<i>ear icon</i> " +
                    " <img src='ear_plain1_small'>) in the app. Note, some commands may take a few seconds to process on slower devices so be patient. " +
                    " If it somehow gets stuck and/or non responsive, click on the (<i>ear icon</i> <img src='ear_listening_small'>) to reset the listener to the desired state.</p> " +
                    " <br/><p>As far as overall Navigation goes, there is a difference between using your device's back button and the Navigation Menu 'back arrow' in <b>mIAi</b>. " +
                    " For example, say you are in the main app and you click on the (<i>help icon</i> <img src='help_small'>). When in help, hitting your device's back button will " +
                    " keep the response card list context where <b>mIAi</b> last left you. However, if you used the Menu Navigation back arrow (on the top left of the app) it will " +
                    " take you to the start of the application clearing any previous response card content and starting over. Anyway, you may want to just do this to clear out the response card list. " +
                    "</p> <br/><p><i>Hint:</i> From the top level Navigation menu use the <b>Home</b> menu entry to launch <b>mIAi</b>. The Navigation Menu can always be accessed from the left side of the app. And if this is the first time you launched <b>mIAi</b> please allow the needed permissions in order to proceed. Please access the <b>mIAi</b> Main screen using the <b>Home</b> menu entry to begin.</p>" +
                    "<b>Accreditations:</b>\n<br/>Google\n<br/>Open Weather Map\n<br/>Wikipedia\n<br/>Sporting News\n<br/>CNN\n<br/>\n<p/>" +
                    "The app uses these sources found in<br/> ( MiAI/miai_resources.json ):\n<br/>\n<br/><b>news:</b> <a href=\"http://rss.cnn.com/rss/cnn_topstories.rss\">http://rss.cnn.com/rss/cnn_topstories.rss</a>\n<br/>" +
                    "--> contact <a href=\"https://cnnpressroom.blogs.cnn.com/press-contacts/\">https://cnnpressroom.blogs.cnn.com/press-contacts" +
                    "</a>\n<br/><br/>\n<br/>" +
                    "<b>sports:</b> <a href=\"http://www.sportingnews.com/us/rss\">http://www.sportingnews.com/us/rss</a>\n<br/>" +
                    "--> contact <a href=\"http://www.sportingnews.com/us/customer-service/contact\">http://www.sportingnews.com/us/customer-service/contact" +
                    "</a>\n<br/><br/>\n<br/>" +
                    "<b>trending:</b> <a href=\"https://trends.google.com/trends/hottrends/atom/hourly\">https://trends.google.com/trends/hottrends/atom/hourly</a>\n<br/>" +
                    "--> contact <a href=\"https://about.google/intl/en-US/contact-google/\">https://about.google/intl/en-US/contact-google</a>\n<br/><br/>\n<br/>" +
                    "<b>weather:</b> <a href=\"https://openweathermap.org/\">https://openweathermap.org" +
                    "</a> \n<br/>--> contact <a href=\"https://openweathermap.force.com/s/contactsupport\">https://openweathermap.force.com/s/contactsupport" +
                    "</a>\n<br/><br/>\n<br/><b>definitions:</b> <a href=\"https://en.wikipedia.org/wiki/Main_Page\">https://en.wikipedia.org/wiki/Main_Page" +
                    "</a> \n<br/>--> contact <a href=\"https://en.wikipedia.org/wiki/Wikipedia:Contact_us\">https://en.wikipedia.org/wiki/Wikipedia:Contact_us</a>" +
                    "\n<br/>\n<br/>\n<b>Note:</b> For Trending, News and Sports article links are provided in the mIAi information display via the 'goto article' link." +
                    "", getImages, null)
            );

        }
        // Without a LinkMovementMethod the anchor spans are drawn but do not respond to taps; this
        // makes the links open when touched.
        tv_about.setMovementMethod(LinkMovementMethod.getInstance());

        // The two-argument fromHtml with a mode flag exists only from API 24, so older devices
        // fall back to the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_COMPACT separates block elements with a single newline instead of a
            // blank line.
            tv_email.setText(Html.fromHtml(getString(R.string.email_us),Html.FROM_HTML_MODE_COMPACT));
        } else {
            tv_email.setText(Html.fromHtml(getString(R.string.email_us)));
        }
        // Makes any link in the email_us markup tappable, in the same way as for tv_about.
        tv_email.setMovementMethod(LinkMovementMethod.getInstance());

    }
}
