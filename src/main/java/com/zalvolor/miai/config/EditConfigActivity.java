/*
 * Shows the "rss_feeds" and "podcasts" arrays of a JSON config as two lists and lets the user add,
 * edit or delete an entry through three text fields and a type checkbox. The config is taken from
 * RecyclerViewActivity.configJSON when set; otherwise a PermissionsUtil activity is started and
 * the config is loaded from a file through ConfigUtils when it returns. Tapping a row copies its
 * name, category and url into the fields and records them as originals, and text watchers compare
 * later typing against those originals to set change flags. Each button builds a replacement array
 * with a helper, puts it back into the config and leaves through updateConfigAndExit, which writes
 * the file and returns RESULT_OK, while cancel and back return RESULT_CANCELED.
 * TIIProxy.stopTemporarily is set in init and cleared by each of these exits.
 */
package com.zalvolor.miai.config;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvolor.miai.R;
import com.zalvolor.miai.logic.TIIProxy;
import com.zalvolor.miai.materialdesign.RecyclerViewActivity;
import com.zalvolor.miai.permissions.PermissionsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most helpers report failure through the shared haveConfigError flag rather than by exceptions,
 * so callers clear it first and test it after each helper call.
 */
public class EditConfigActivity extends AppCompatActivity {

    /**
     * One list for "rss_feeds" rows and one for "podcasts" rows; their item click listeners are
     * set in populateAdapterInitial.
     */
    ListView listViewFeeds;
    ListView listViewPodcasts;

    /**
     * Each adapter is backed by a list of maps whose keys "First", "Second" and "Third" hold an
     * entry's name, category and url, as built by populateAdapter.
     */
    MultiColumnListViewAdapter   feeds_adapter;
    private ArrayList<HashMap<String, String>> feeds_hashmap_list;
    MultiColumnListViewAdapter   podcasts_adapter;
    private ArrayList<HashMap<String, String>> podcasts_hashmap_list;

    /**
     * Checked means every button works on the "podcasts" array, unchecked means "rss_feeds"; row
     * clicks set it to match the tapped list.
     */
    CheckBox cb_config_type;
    EditText et_feed_name;
    EditText et_feed_category;
    EditText et_feed_url;
    Button   btn_config_add_new;
    Button   btn_config_apply_edits;
    Button   btn_config_del_entry;
    Button   btn_config_cancel_edits;
    TextView tv_rss_label;
    TextView tv_label_podcasts;

    /**
     * Request code for the PermissionsUtil activity result handled in onActivityResult.
     */
    private final int EDIT_CONFIG_PERMISSIONS_CHECK = 120;
    /**
     * Request code for the runtime storage permission request handled in
     * onRequestPermissionsResult.
     */
    private static final int CONFIG_REQUEST_WRITE_STORAGE = 115;

    /**
     * Holds the same object as RecyclerViewActivity.configJSON when that was set in onCreate, so
     * puts made here are seen through that field too.
     */
    JSONObject       config = null;
    /**
     * Scratch array written by populateAdapter and by the button handlers, which then put it back
     * into config.
     */
    JSONArray        adapter_config_array = null;
    Context          mContext = null;

    public final String TAG = "EditConfig";
    boolean haveClickedOnPodcast = false;
    /**
     * Set by addConfigEntry, updateConfigEntry, removeConfigEntry and
     * checkIfNamedFeedAlreadyExists; removeConfigEntry also clears it on success.
     */
    boolean haveConfigError = false;
    /**
     * Values of the last tapped row, against which the text watchers detect edits.
     */
    String orig_name = "";
    String orig_category = "";
    String orig_url = "";
    /**
     * Set by the text watchers once a field differs from its original; reset only by
     * clearDataInputFields, so editing a field back to its original value leaves the flag set.
     */
    boolean haveNewName = false;
    boolean haveNewCat = false;
    boolean haveNewUrl = false;
    String new_name;
    String new_category;
    String new_url;
    /**
     * Stays true until the url watcher first sees non-empty text that differs from orig_url, and
     * while true the name and category watchers set no flags.
     */
    boolean firstTimeThrough = true;
    /**
     * Decides in updateConfigAndExit whether the config file is written and "have_edits" is
     * returned.
     */
    boolean haveActuallyMadeChanges = false;

    /**
     * Directory "MiAI" under external storage, used by ConfigUtils for reading and writing the
     * config file.
     */
    String baseDir = "";
    ConfigUtils cutils = null;

    /**
     * Called last in onCreate; stopTemporarily stays true until one of the exit paths sets it back
     * to false.
     */
    private void init(){
        setUpToolbar();
        TIIProxy.stopTemporarily = true;
    }

    private void setUpToolbar() {
        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        if ( getSupportActionBar() != null ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        }
    }

    /**
     * Sends a local broadcast with action "message", so only receivers registered in this app's
     * LocalBroadcastManager get it; "terminate" is always sent empty.
     */
    public void sendBroadcastMessageType(String type, String connectionFailed){
        Intent intent = new Intent("message");
        intent.putExtra("type", type);
        intent.putExtra("connection_failed", connectionFailed);
        intent.putExtra("terminate", "");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multicol_listview);

        // Sent before the config is loaded, so receivers get it each time this activity is
        // created.
        sendBroadcastMessageType( "google_sr_stop_recognizing", "" );

        baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "MiAI";

        config = RecyclerViewActivity.configJSON;
        mContext = this;
        cb_config_type = (CheckBox)findViewById( R.id.cb_config_type );
        listViewFeeds = (ListView)findViewById( R.id.listView_feeds );
        listViewPodcasts = (ListView)findViewById( R.id.listView_podcasts );
        tv_rss_label = (TextView)findViewById( R.id.tv_rss_label );
        tv_label_podcasts = (TextView)findViewById( R.id.tv_label_podcasts );

        // With a config already in memory the lists are filled now; otherwise filling waits for
        // onActivityResult after PermissionsUtil returns.
        if (config != null){
            if (cutils == null){
                cutils = new ConfigUtils( baseDir, false, mContext );
            }
            // The row click listeners set here use the text fields assigned further down; this
            // works because clicks can only arrive after onCreate has returned.
            populateAdapterInitial();
        } else {
            startActivityForResult(new Intent(this, PermissionsUtil.class), EDIT_CONFIG_PERMISSIONS_CHECK);
        }

        btn_config_add_new = (Button)findViewById( R.id.btn_config_add_new );
        btn_config_add_new.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                haveConfigError = false;
                try {
                    // getText only guards against null here; empty fields are rejected inside
                    // addConfigEntry through haveConfigError.
                    if (et_feed_name.getText() != null && et_feed_category.getText() != null && et_feed_url.getText() != null) {
                        // addConfigEntry appends to the array object held by config, so the put
                        // below stores that same array under its key again.
                        adapter_config_array = addConfigEntry();
                        if (!haveConfigError) {
                            if (cb_config_type.isChecked()) {
                                config.put( "podcasts", adapter_config_array );
                                haveActuallyMadeChanges = true;

                                refreshConfigAdapter("podcasts");
                            } else {
                                config.put( "rss_feeds", adapter_config_array );
                                haveActuallyMadeChanges = true;

                                refreshConfigAdapter("rss_feeds");
                            }
                            // Clearing the fields also resets the three change flags.
                            clearDataInputFields();
                        }
                        else {
                            Toast.makeText( getApplicationContext(),
                                    "Not added. You need to set values for required parameters: *unique* name, category, and url." ,
                                    Toast.LENGTH_LONG ).show();
                        }
                    } else {
                        Toast.makeText( getApplicationContext(),
                                "Not added. You need to have a *unique* name, category, and url parameters." ,
                                Toast.LENGTH_LONG ).show();
                    }

                    // A successful add always leaves the activity with changes marked, so the file
                    // is written and the caller gets "have_edits".
                    if (!haveConfigError){
                        haveActuallyMadeChanges = true; //exiting with new entries added
                        updateConfigAndExit();
                    }

                } catch (Exception ex){
                    ex.printStackTrace();
                }

            }
        } );

        btn_config_apply_edits = (Button)findViewById( R.id.btn_config_apply_edits );
        btn_config_apply_edits.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                haveConfigError = false;
                try {

                    //a name not yet in the list means a new entry is to be added
                    if (cb_config_type.isChecked()){
                        // This recomputed value replaces what the name watcher set, so a name
                        // counts as new only if no entry in the chosen array has it, ignoring
                        // case, and an empty name sets haveConfigError.
                        haveNewName = !checkIfNamedFeedAlreadyExists( et_feed_name.getText().toString(), "podcasts" );
                    } else {
                        haveNewName = !checkIfNamedFeedAlreadyExists( et_feed_name.getText().toString(), "rss_feeds" );
                    }


                    //Call addConfigEntry(). Expecting haveNewName true, add an entry, and no error.
                    if (haveNewName && !haveConfigError){
                        //CB check and addConfigEntry() know if type check is podcast or rss...
                        Toast.makeText( getApplicationContext(),
                                "Applying edits and Adding new entry.." ,
                                Toast.LENGTH_LONG ).show();

                        //does the checking, and sets adapter_config array, sets error....
                        adapter_config_array = addConfigEntry();

                    } else if ((haveNewUrl || haveNewCat) && !haveConfigError){
                        //update currently selected feed entry with current edits. *don't want new entry added*

                        Toast.makeText( getApplicationContext(),
                                "Applying edits and Updating existing entry.." ,
                                Toast.LENGTH_LONG ).show();
                        if (cb_config_type.isChecked()){
                            adapter_config_array = updateConfigEntry( "podcasts", et_feed_name.getText().toString(), et_feed_category.getText().toString(),
                                    et_feed_url.getText().toString());
                        } else {
                            adapter_config_array = updateConfigEntry( "rss_feeds", et_feed_name.getText().toString(), et_feed_category.getText().toString(),
                                    et_feed_url.getText().toString());
                        }
                    }

                    // Any flagged change puts the rebuilt array back under the array chosen by the
                    // checkbox before the config is written.
                    if (haveNewUrl || haveNewCat || haveNewName){
                        if (!haveConfigError){
                            if (cb_config_type.isChecked()){
                                config.put( "podcasts", adapter_config_array );
                            } else {
                                config.put( "rss_feeds", adapter_config_array );
                            }
                            haveActuallyMadeChanges = true; //new add or edited changes
                            updateConfigAndExit();
                        }
                        else {
                            Toast.makeText( getApplicationContext(),
                                    "Not added. You need to set required parameters: name, category, and url." ,
                                    Toast.LENGTH_LONG ).show();
                        }
                    }

                    // Reached even when no flag is set; then haveActuallyMadeChanges is false and
                    // updateConfigAndExit returns an empty MESSAGE without writing the file.
                    if (!haveConfigError){
                        haveActuallyMadeChanges = haveNewUrl || haveNewCat || haveNewName;
                        updateConfigAndExit();
                    }

                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        } );

        btn_config_cancel_edits = (Button)findViewById( R.id.btn_config_cancel_edits );
        btn_config_cancel_edits.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns RESULT_CANCELED with an empty MESSAGE; arrays already put into config
                // are not reverted here.
                haveActuallyMadeChanges = false;
                Intent intent = new Intent();
                intent.putExtra("MESSAGE", "");
                setResult( RESULT_CANCELED, intent);
                TIIProxy.stopTemporarily = false;
                finish();
            }
        } );

        btn_config_del_entry = (Button) findViewById(R.id.btn_config_del_entry);
        btn_config_del_entry.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three fields must be non-empty because removeConfigEntry only drops entries
                // matching all of them.
                if (et_feed_name.getText().toString().length() > 0 && et_feed_category.getText().toString().length() > 0
                        && et_feed_url.getText().toString().length() > 0) {
                    try {

                        if (cb_config_type.isChecked()){
                            adapter_config_array = removeConfigEntry( "podcasts", et_feed_name.getText().toString(),
                                    et_feed_category.getText().toString(),  et_feed_url.getText().toString());

                            if (!haveConfigError){
                                config.put("podcasts", adapter_config_array);
                                refreshConfigAdapter( "podcasts" );
                            }
                        } else {
                            adapter_config_array = removeConfigEntry( "rss_feeds", et_feed_name.getText().toString(),
                                    et_feed_category.getText().toString(),  et_feed_url.getText().toString());

                            if (!haveConfigError) {
                                config.put("rss_feeds", adapter_config_array);
                                refreshConfigAdapter( "rss_feeds" );
                            }
                        }

                        // haveConfigError here is the value left by removeConfigEntry, which sets
                        // it on both success and no-match.
                        if (!haveConfigError) {

                            clearDataInputFields();
                            haveActuallyMadeChanges = true; //exiting with deleted entry
                            updateConfigAndExit();
                        }

                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                } else {
                    Toast.makeText( getApplicationContext(),
                            "Not deleted. Entry is too ambiguous. You need to have name, category, and url parameters." ,
                            Toast.LENGTH_LONG ).show();
                }
            }
        } );

        et_feed_name = (EditText)findViewById( R.id.et_feed_name);
        et_feed_name.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Only non-empty text is considered, so clearing a field, as clearDataInputFields
                // does, never sets a flag.
                if (s.length() > 0){
                    if (et_feed_name.getText() != null && et_feed_name.getText().toString().length() > 0 &&
                            !orig_name.equals(et_feed_name.getText().toString() )){
                        //indicates edit has occurred, but not on first time through text watcher affecting init values
                        if (!firstTimeThrough){
                            // new_name is recorded, but the apply handler reads the fields
                            // directly rather than these new_ values.
                            haveNewName = true;
                            new_name = et_feed_name.getText().toString();
                        }
                    }

                }
            }
        });

        et_feed_category = (EditText)findViewById( R.id.et_feed_category);
        et_feed_category.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Same rule as the name watcher: it only acts on non-empty text that differs from
                // orig_category once firstTimeThrough is false.
                if (s.length() > 0){
                    if (et_feed_category.getText() != null &&
                            et_feed_category.getText().toString().length() > 0 && !orig_category.equals(et_feed_category.getText().toString() )){
                        //indicates edit has occurred, but not on first time through text watcher affecting init values
                        if (!firstTimeThrough){
                            haveNewCat = true;
                            new_category = et_feed_category.getText().toString();
                        }
                    }

                }
            }
        });

        et_feed_url = (EditText)findViewById( R.id.et_feed_url);
        et_feed_url.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() > 0){
                    // The url watcher is the only one that clears firstTimeThrough.
                    if (et_feed_url.getText() != null && et_feed_url.getText().toString().length() > 0 &&
                            !orig_url.equals(et_feed_url.getText().toString() )){
                        //indicates edit has occurred, but not on first time through text watcher affecting init values
                        if (!firstTimeThrough){
                            haveNewUrl = true;
                            new_url = et_feed_url.getText().toString();
                        } else {
                            // On the first row tap orig_url is still "" while the url text is set,
                            // so that text differs and this branch runs; the name and category
                            // setText calls of that tap come earlier and so set no flags.
                            firstTimeThrough = false;
                        }
                    }

                }
            }
        });
        init();
    }

    /**
     * Runs whatever result code PermissionsUtil returns; if the config is still null afterwards,
     * populateAdapterInitial does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_CONFIG_PERMISSIONS_CHECK) {
            try {
                //load the config if needed
                dealWithConfig();

                //here is where the list adapter is refreshed with new values
                populateAdapterInitial();
                // Rebuilds both adapters again after populateAdapterInitial, which also sets the
                // count labels.
                refreshConfigAdapter("podcasts");
                refreshConfigAdapter("rss_feeds");

            } catch (Exception ex){
                ex.printStackTrace();
                Log.e(TAG, "onActivityResult on check for TTS got Error: " + ex.getMessage());
            }
        }
    }

    /**
     * Only loads when no config is held yet, creating a ConfigUtils rooted at baseDir that later
     * file writes use.
     */
    public void dealWithConfig() {
        if (config == null){
            //get config here
            cutils = new ConfigUtils(baseDir, false, mContext);
            getJsonResources();

        }
    }

    /**
     * Does nothing while config is null, so no lists or row click listeners exist until a config
     * has been loaded.
     */
    public void populateAdapterInitial(){
        if (config != null){
            feeds_hashmap_list = populateAdapter(config, "rss_feeds");

            feeds_adapter = new MultiColumnListViewAdapter(getApplicationContext(), this, feeds_hashmap_list);
            listViewFeeds.setAdapter(feeds_adapter);
            tv_rss_label.setText("RSS Data feeds (" + feeds_adapter.getCount() + ")");

            listViewFeeds.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The listener reads the feeds_adapter field at click time, so after
                    // refreshConfigAdapter swaps in a new adapter it uses the new rows.
                    HashMap selected_item = (HashMap)feeds_adapter.getItem( position );

                    haveClickedOnPodcast = false;
                    // Unchecking the box makes the buttons work on "rss_feeds" for the tapped row.
                    cb_config_type.setChecked( false );
                    et_feed_name.setText( (CharSequence)selected_item.get( "First" ) );
                    et_feed_category.setText( (CharSequence)selected_item.get( "Second" ) );
                    et_feed_url.setText( (CharSequence)selected_item.get( "Third" ) );
                    // orig_* are assigned only after the three setText calls, so the watchers
                    // fired by those calls compare the text with the previously tapped row's
                    // originals.
                    orig_name = et_feed_name.getText().toString();
                    orig_category = et_feed_category.getText().toString();
                    orig_url = et_feed_url.getText().toString();
                    feeds_adapter.notifyDataSetChanged();
                }
            } );

            podcasts_hashmap_list = populateAdapter(config, "podcasts");

            podcasts_adapter = new MultiColumnListViewAdapter(getApplicationContext(), this, podcasts_hashmap_list);
            listViewPodcasts.setAdapter(podcasts_adapter);
            // Label shows the row count, for example "Podcasts (3)" for three entries.
            tv_label_podcasts.setText("Podcasts (" + podcasts_adapter.getCount() + ")");

            listViewPodcasts.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    HashMap selected_item = (HashMap)podcasts_adapter.getItem( position );

                    haveClickedOnPodcast = true;
                    // Checking the box makes the buttons work on "podcasts" for the tapped row.
                    cb_config_type.setChecked( true );
                    et_feed_name.setText( (CharSequence)selected_item.get( "First" ) );
                    et_feed_category.setText( (CharSequence)selected_item.get( "Second" ) );
                    et_feed_url.setText( (CharSequence)selected_item.get( "Third" ) );
                    orig_name = et_feed_name.getText().toString();
                    orig_category = et_feed_category.getText().toString();
                    orig_url = et_feed_url.getText().toString();
                    podcasts_adapter.notifyDataSetChanged();
                }
            } );

        }
    }

    /**
     * Asks only when WRITE_EXTERNAL_STORAGE is not granted; the answer arrives in
     * onRequestPermissionsResult with CONFIG_REQUEST_WRITE_STORAGE.
     */
    public void askStoragePermission(){
        if (ContextCompat.checkSelfPermission( this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions( this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    CONFIG_REQUEST_WRITE_STORAGE );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONFIG_REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // On a grant this runs the same load-and-fill steps as onActivityResult.
                    dealWithConfig();
                    //here is where the list adapter is refreshed with new values
                    populateAdapterInitial();
                    refreshConfigAdapter("podcasts");
                    refreshConfigAdapter("rss_feeds");

                } else {
                    // An empty result array, as on a cancelled request, is handled as a denial and
                    // leads to this message.
                    Toast.makeText( getApplicationContext(),
                            "You need to grant the read/write external storage permission in order to use a configuration file." ,
                            Toast.LENGTH_LONG ).show();
                }
                return;
            }
        }
    }

    /**
     * Makes sure baseDir exists before ConfigUtils reads and writes its resource file, then takes
     * the config from "miai_resources.json".
     */
    public void getJsonResources(){
        File newdir = new File(baseDir);
        newdir.mkdirs();

        cutils.readAndWriteResourcefile();
        config = cutils.checkForJsonConfigFile("miai_resources.json");

    }


    /**
     * Same exit as the cancel button plus a toast; arrays already put into config are not reverted
     * here.
     */
    @Override
    public void onBackPressed(){

        haveActuallyMadeChanges = false;
        Intent intent = new Intent();

        Toast.makeText( getApplicationContext(),
                "Backing out any changes and exiting.." ,
                Toast.LENGTH_LONG ).show();

        intent.putExtra("MESSAGE", "");

        setResult( RESULT_CANCELED, intent);
        TIIProxy.stopTemporarily = false;
        finish();

    }

    /**
     * Compares name, category and url ignoring case, and returns false if the array or a key is
     * missing, since the exception is swallowed.
     */
    public boolean entryAlreadyExists(String name, String category, String url, String current_array){

        boolean entry_exists = false;

        try {

            JSONArray config_array = config.getJSONArray(current_array);
            JSONObject obj = null;

            for ( int i = 0; i < config_array.length(); i++ ) {
                obj = config_array.getJSONObject( i );
                if (obj.getString( "name" ).equalsIgnoreCase( name ) && obj.getString( "category" ).equalsIgnoreCase(category) &&
                        obj.getString( "url" ).equalsIgnoreCase(url)) {
                    entry_exists = true;
                    break;
                }
            }

        } catch (Exception ex){
            ex.printStackTrace();
        }

        return  entry_exists;

    }

    /**
     * Always finishes with RESULT_OK; MESSAGE is "have_edits" only when haveActuallyMadeChanges is
     * true, and only then is the file written.
     */
    public void updateConfigAndExit(){
        String message = "";
        Intent intent = new Intent();

        if (RecyclerViewActivity.configJSON != null){
            if (haveActuallyMadeChanges){
                updateJsonConfigAfterEdits(config.toString());
                // When RecyclerViewActivity held a config it is pointed at this one; when it held
                // none it stays null and only the file carries the edits.
                RecyclerViewActivity.configJSON = config;
                message = "have_edits";
                intent.putExtra("MESSAGE", message);
            } else {
                intent.putExtra("MESSAGE", "");
            }

        } else {
            if (haveActuallyMadeChanges){
                updateJsonConfigAfterEdits(config.toString());
                message = "have_edits";
                intent.putExtra("MESSAGE", message);
            } else {
                intent.putExtra("MESSAGE", "");
            }
        }

        setResult( RESULT_OK, intent);
        TIIProxy.stopTemporarily = false;
        finish();

    }

    /**
     * Needs cutils, which is created in onCreate when a config exists or in dealWithConfig
     * otherwise.
     */
    public void updateJsonConfigAfterEdits(String new_config_info){
        cutils.writeJobs( "miai_resources", new_config_info, "json" );
    }

    /**
     * Returns a new array holding every entry in its original order; entries whose name matches
     * ignoring case get the given url and category.
     */
    public JSONArray updateConfigEntry(String config_obj_name, String name, String category, String url){
        JSONArray config_array_update = new JSONArray();

        try {

            JSONArray config_array = config.getJSONArray(config_obj_name);
            JSONObject obj = null;

            for ( int i = 0; i < config_array.length(); i++ ) {
                obj = config_array.getJSONObject( i );
                if (obj.getString( "name" ).equalsIgnoreCase( name )) {
                    // The matched object is changed in place, so the array still held by config
                    // sees the change even before the caller puts the new array.
                    obj.put( "url", url );
                    obj.put( "category", category );
                    config_array_update.put( obj );
                }
                else {
                    config_array_update.put( obj );
                }
            }

        } catch (Exception ex){
            // On an exception the array holds only the entries copied so far and haveConfigError
            // is set.
            ex.printStackTrace();
            haveConfigError = true;
        }
        return config_array_update;
    }

    /**
     * Returns the live array from config with the new entry appended, or unchanged with
     * haveConfigError set when the name is empty, already present ignoring case, or any field is
     * empty.
     */
    public JSONArray addConfigEntry(){

        JSONArray config_array = new JSONArray();
        boolean matching_name = false;

        try {
            boolean add_to_podcasts = cb_config_type.isChecked();
            JSONObject obj = null;

            if (add_to_podcasts){
                config_array = config.getJSONArray( "podcasts" );
            } else {
                config_array = config.getJSONArray( "rss_feeds" );
            }

            //Make sure name is set to something
            if (et_feed_name.getText().toString().length() > 0) {
                if (add_to_podcasts) {
                    matching_name = checkIfNamedFeedAlreadyExists( et_feed_name.getText().toString(), "podcasts" );
                } else {
                    matching_name = checkIfNamedFeedAlreadyExists( et_feed_name.getText().toString(), "rss_feeds" );
                }
            } else {
                haveConfigError = true;
            }

            if (!matching_name) { //check for all three params set..
                if (et_feed_name.getText().toString().length() > 0 && et_feed_category.getText().toString().length() > 0
                        && et_feed_url.getText().toString().length() > 0) {
                    obj = new JSONObject();
                    obj.put( "name", et_feed_name.getText().toString() );
                    obj.put( "category", et_feed_category.getText().toString() );
                    obj.put( "url", et_feed_url.getText().toString() );
                    config_array.put(obj);
                } else {
                    haveConfigError = true;
                }
            } else {
                haveConfigError = true;
            }

        } catch (Exception ex){
            ex.printStackTrace();
            haveConfigError = true;
        }

        return config_array;
    }

    /**
     * Matches names ignoring case; a null or empty name sets haveConfigError and returns false,
     * and a missing array key also returns false because the exception is swallowed.
     */
    public boolean checkIfNamedFeedAlreadyExists(String name, String config_obj_name){

        boolean feed_name_already_exists = false;

        if (name != null) { //make sure name is set to something
            if (name.length() > 0) {
                try {

                    JSONObject obj = null;
                    JSONArray config_array = config.getJSONArray( config_obj_name );
                    if ( config_array != null ) {
                        for ( int i = 0; i < config_array.length(); i++ ) {
                            obj = config_array.getJSONObject( i );

                            if (obj.getString( "name" ).equalsIgnoreCase( name )) {
                                feed_name_already_exists = true;
                                break;
                            }
                        }
                    }

                } catch ( Exception ex ) {
                    ex.printStackTrace();
                }
            }
            else {
                haveConfigError = true;
            }
        } else {
            haveConfigError = true;
        }

        return feed_name_already_exists;
    }

    /**
     * Keeps every entry unless its name matches ignoring case and both category and url match
     * exactly, so duplicates of the same entry are all removed.
     */
    public JSONArray removeConfigEntry(String current_array, String name, String category, String url){

        JSONArray config_array_update = new JSONArray();

        try {

            JSONArray config_array = config.getJSONArray(current_array);
            JSONObject obj = null;

            int array_size = config_array.length();
            for ( int i = 0; i < array_size; i++ ) {
                obj = config_array.getJSONObject( i );
                if (!obj.getString( "name" ).equalsIgnoreCase( name ) || !obj.getString( "category" ).equals(category)
                        || !obj.getString( "url" ).equals(url)) {
                    //Doesn't match the array entry being removed
                    config_array_update.put( obj );
                }
            }

            // An unchanged length means no entry matched, which is reported as an error with a
            // toast.
            if (config_array_update.length() == array_size){
                //indicates no match on an attempted delete.....
                haveConfigError = true;
                Toast.makeText( getApplicationContext(),
                        "Entry is ambiguous. You need to have the same name, category, and url parameters as the original version. Will try adding a new entry." ,
                        Toast.LENGTH_LONG ).show();
            } else {
                haveConfigError = false;
            }

        } catch (Exception ex){
            ex.printStackTrace();
            haveConfigError = true;
        }

        return config_array_update;

    }

    /**
     * The empty setText calls fire the watchers, but their length check ignores empty text, so the
     * flags are only reset by the lines below.
     */
    public void clearDataInputFields(){
        cb_config_type.setChecked( false );
        et_feed_name.setText( "" );
        et_feed_category.setText( "" );
        et_feed_url.setText( "" );
        haveNewName = false;
        haveNewCat = false;
        haveNewUrl = false;
    }

    /**
     * Builds a new adapter from the current config instead of changing the old one; keys other
     * than "rss_feeds" and "podcasts" do nothing.
     */
    public void refreshConfigAdapter(String config_obj){
        //here is where the list adapter is refreshed with new values
        if (config_obj.equals( "rss_feeds" )){
            feeds_hashmap_list = populateAdapter(config, config_obj);

            feeds_adapter = new MultiColumnListViewAdapter(getApplicationContext(), this, feeds_hashmap_list);
            listViewFeeds.setAdapter(feeds_adapter);
            tv_rss_label.setText("RSS Data feeds (" + feeds_adapter.getCount() + ")");
            feeds_adapter.notifyDataSetChanged();
        } else if (config_obj.equals( "podcasts" )){
            podcasts_hashmap_list = populateAdapter(config, config_obj);

            podcasts_adapter = new MultiColumnListViewAdapter(getApplicationContext(), this, podcasts_hashmap_list);
            listViewPodcasts.setAdapter(podcasts_adapter);
            tv_label_podcasts.setText("Podcasts (" + podcasts_adapter.getCount() + ")");
            podcasts_adapter.notifyDataSetChanged();
        }
    }

    /**
     * Also leaves adapter_config_array pointing at the array it read.
     */
    public ArrayList<HashMap<String, String>> populateAdapter(JSONObject config, String obj_title){
        ArrayList<HashMap<String, String>> hashmap_list = new ArrayList<>();
        try {
            adapter_config_array = config.getJSONArray( obj_title );

            if ( adapter_config_array != null && adapter_config_array.length() > 0 ) {

                for ( int i = 0; i < adapter_config_array.length(); i++ ) {
                    //get resource from each section
                    JSONObject obj = adapter_config_array.getJSONObject( i );

                    HashMap<String, String> hash_value = new HashMap<String, String>();
                    hash_value.put( "First", obj.getString( "name" ) );
                    hash_value.put( "Second", obj.getString( "category" ) );
                    hash_value.put( "Third", obj.getString( "url" ) );
                    hashmap_list.add( hash_value );
                }

            }

        } catch (Exception ex){
            // Rows built before the failure are still returned; for example a missing "url" in the
            // third entry returns the first two rows.
            ex.printStackTrace();
            Log.e(TAG, "EditConfig->got Error with hash list [" + obj_title + "]: " + ex.getMessage());
        }
        return hashmap_list;
    }

}
