/*
 * Sets up the launcher screen with a toolbar drawer toggle, a drawer list and an about fragment in
 * the content frame. Each drawer tap closes the drawer and then goes through select. Home is
 * started for a result, so onActivityResult can end this activity when the main screen asks to
 * exit. The public static fields hold share settings and flags for the whole process, not for one
 * activity instance.
 */
package com.zalvolor.miai.materialdesign;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvolor.miai.R;

/**
 * Launcher: shows the about text, with a navigation drawer on the left leading to the main screen
 * (Home), help, account and about. Also holds the SMB share settings and config flags the main
 * screen reads and writes.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Only Home is launched with this code, and onActivityResult checks it before it reads
     * will_exit.
     */
    static final int HOME_REQUEST = 0x10;

    /**
     * The order must match select: positions 0 to 2 open Home, Help & Feedback and Account, and
     * position 3 (About) falls to the default branch.
     */
    static final String[] MENU = {"Home", "Help & Feedback", "Account", "About"};

    public static String SMBShareIP = "";
    public static String SMBSharePath = "";
    public static String SMBShareUsername = "";
    public static String SMBSharePassword = "";
    public static String SMBShareVideoIP = "";
    public static String SMBShareVideoPath = "";
    public static String SMBShareVideoUsername = "";
    public static String SMBShareVideoPassword = "";

    /**
     * When set, the bundled configs replace the files in MiAI at every start.
     */
    public static boolean useDefaultConfig = false;

    public static boolean haveAudioPlaylist = false;

    public static boolean haveVideoPlaylist = false;

    DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        // Matches the toggle icon to the drawer's current open or closed state.
        toggle.syncState();

        ListView menu = (ListView) findViewById(R.id.left_drawer);
        menu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, MENU));
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes first so it is not still open when the user comes back or the
                // about fragment is shown.
                drawer.closeDrawers();
                select(position);
            }
        });

        // Runs only on first creation, because after a recreation the fragment manager restores
        // the fragment already shown.
        if (savedInstanceState == null) {
            showAbout();
        }
    }

    void select(int position) {
        switch (position) {
            case 0:
                startActivityForResult(new Intent(this, RecyclerViewActivity.class), HOME_REQUEST);
                break;
            case 1:
                startActivity(new Intent(this, HelpAndFeedbackActivity.class));
                break;
            case 2:
                startActivity(new Intent(this, AccountActivity.class));
                break;
            default:
                showAbout();
        }
    }

    void showAbout() {
        Bundle args = new Bundle();
        args.putInt(AboutFragment.sARGUMENT_IMAGE_CODE, AboutFragment.sIMAGE_NEO);
        // Replacing keeps a single fragment in content_frame, even when About is chosen again and
        // again.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, AboutFragment.newInstance(args)).commit();
    }

    /**
     * The main screen sends "will_exit" as the string "true" when the app is to end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Data is null when the main screen finishes without a result intent, and comparing from
        // the literal handles a missing extra.
        if (requestCode == HOME_REQUEST && data != null && "true".equals(data.getStringExtra("will_exit"))) {
            finish();
        }
    }
}
