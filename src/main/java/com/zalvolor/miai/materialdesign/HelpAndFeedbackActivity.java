/*
 * Shows a help screen listing place types, the assistant's commands, and a contact link, then sets
 * up the toolbar with an up arrow. onCreate fills each text view right after looking it up, so
 * fillInCommands depends on commands_list having been assigned first. The command text comes from
 * the static commands_list_array of RecyclerViewActivity, and the place types come from
 * GoogleRadarUtils.listPlaceTypes.
 */
package com.zalvolor.miai.materialdesign;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.zalvolor.miai.R;
import com.zalvolor.miai.location.GoogleRadarUtils;

public class HelpAndFeedbackActivity extends  AppCompatActivity {
    TextView  commands_list;
    TextView  email_link;
    TextView place_types_list;
    TextView types_desc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_and_feddback_activity);
        types_desc = (TextView) findViewById(R.id.types_desc);
        place_types_list = (TextView) findViewById(R.id.place_types_list);
        types_desc.setText("Place Types used in 'Find a[n] <place_type>'");
        // Whatever listPlaceTypes returns is set as plain text, without HTML parsing.
        place_types_list.setText(GoogleRadarUtils.listPlaceTypes());
        commands_list = (TextView) findViewById(R.id.commands_list);
        // Must follow the lookup of commands_list on the line above, because fillInCommands writes
        // into that field.
        fillInCommands();
        TextView tv = (TextView) findViewById(R.id.email_link);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv.setText(Html.fromHtml(getString(R.string.email_us),Html.FROM_HTML_MODE_COMPACT));
        } else {
            tv.setText(Html.fromHtml(getString(R.string.email_us)));
        }
        // Makes the email link tappable; without it the link span would not react to touch.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        init();
    }

    private void init() {

        setUpToolbar();

    }

    private void setUpToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Joins every entry of commands_list_array with a newline after each, then parses the result
     * as HTML. For entries a and b this gives "a\nb\n". HTML parsing treats those newlines as
     * whitespace, so line breaks show only where entries carry their own markup. An empty array
     * gives empty text.
     */
    public void fillInCommands() {
        int i;

        StringBuffer sb = new StringBuffer();

        for(i = 0; i < RecyclerViewActivity.commands_list_array.length; i++) {
            sb.append(RecyclerViewActivity.commands_list_array[i]+"\n");
        }
        // The flagged fromHtml overload exists only from API 24.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            commands_list.setText(Html.fromHtml(sb.toString(),Html.FROM_HTML_MODE_COMPACT));
        } else {
            commands_list.setText(Html.fromHtml(sb.toString()));
        }
    }

}
