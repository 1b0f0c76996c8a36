/*
 * Shows an account screen with a toolbar that has an up arrow, a tappable contact line parsed from
 * the email_us string resource, and a fixed HTML line with a store link. onCreate sets the layout
 * first and then calls init, which does all view lookup and text setup through setUpToolbar.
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

public class AccountActivity extends AppCompatActivity {
    TextView tv_apps;
    TextView tv_account;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before init, because every findViewById in setUpToolbar looks in this layout.
        setContentView(R.layout.account_activity);
        init();
    }

    private void init() {

        setUpToolbar();

    }

    private void setUpToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Guards against a null action bar, for example if setSupportActionBar did not take
        // effect.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tv_account = (TextView) findViewById(R.id.tv_account);
        tv_apps = (TextView) findViewById(R.id.tv_apps);
        // The flagged fromHtml overload exists only from API 24; older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv_account.setText(Html.fromHtml(getString(R.string.email_us),Html.FROM_HTML_MODE_COMPACT));
        } else {
            tv_account.setText(Html.fromHtml(getString(R.string.email_us)));
        }
        // Without a LinkMovementMethod, the link spans from fromHtml would not respond to taps.
        tv_account.setMovementMethod(LinkMovementMethod.getInstance());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv_apps.setText(Html.fromHtml("<i>See more apps</i> at <a href='https://play.google.com/store/search?q=exampledev'>exampledev</a><br/>",Html.FROM_HTML_MODE_COMPACT));
        } else {
            tv_apps.setText(Html.fromHtml("<i>See more apps</i> at <a href='https://play.google.com/store/search?q=exampledev'>exampledev</a><br/>"));
        }
        tv_apps.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
