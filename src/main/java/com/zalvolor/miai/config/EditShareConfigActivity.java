/*
 * Lets the user edit two shares, audio and video, each with host, path, user name and password,
 * and save them as JSON. On create it broadcasts a stop to speech recognition, sets
 * TIIProxy.stopTemporarily and asks for the write-storage permission. Once the permission is
 * granted, setShareConfig fills the fields from the static RecyclerViewActivity.share_configJSON.
 * Save builds a new JSONObject from the fields, writes it through ConfigUtils, replaces the static
 * copy and finishes with RESULT_OK; cancel finishes with RESULT_CANCELED and writes nothing.
 */
package com.zalvolor.miai.config;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvolor.miai.R;
import com.zalvolor.miai.logic.TIIProxy;
import com.zalvolor.miai.materialdesign.RecyclerViewActivity;

import org.json.JSONObject;

public class EditShareConfigActivity extends AppCompatActivity {

    public static final String TAG = "EditShareConfig";

    /**
     * Request code whose only role is to match the case in onRequestPermissionsResult.
     */
    private static final int CONFIG_REQUEST_WRITE_STORAGE = 115;

    EditText et_audio_host, et_audio_path, et_audio_un, et_audio_pw;
    EditText et_video_host, et_video_path, et_video_un, et_video_pw;
    Button btn_share_save;
    Button btn_share_cancel;

    /**
     * Stays empty until setShareConfig runs, which happens only once the storage permission is
     * granted; ConfigUtils builds its file paths from this value.
     */
    String baseDir = "";
    /**
     * Set true only by the save button; updateJsonConfigAfterEdits writes nothing while it is
     * false.
     */
    boolean haveActuallyMadeChanges = false;

    ConfigUtils cutils = null;
    /**
     * Built from the edit fields on save; it stays null when both host fields are empty.
     */
    JSONObject myShareConfig = null;
    Context mContext = null;
    /**
     * Points at the static configuration and is only read, to fill the fields.
     */
    JSONObject share_config = null;

    /**
     *******  Lifecycle methods/utility methods
     */

    private void init() {
        setUpToolbar();
        // Stays true while this screen is open; save, cancel and onDestroy each set it back to
        // false.
        TIIProxy.stopTemporarily = true;
    }

    // Leaving by back or up ends the temporary stop too, as save and cancel do
    @Override
    protected void onDestroy() {
        super.onDestroy();
        TIIProxy.stopTemporarily = false;
    }

    private void setUpToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show menu icon
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.config_shares);

        mContext = this;

        // Stop speech to text now
        sendBroadcastMessageType("google_sr_stop_recognizing", "");

        et_audio_host = findViewById(R.id.et_audio_host);
        et_audio_path = findViewById(R.id.et_audio_path);
        et_audio_un = findViewById(R.id.et_audio_un);
        et_audio_pw = findViewById(R.id.et_audio_pw);

        et_video_host = findViewById(R.id.et_video_host);
        et_video_path = findViewById(R.id.et_video_path);
        et_video_un = findViewById(R.id.et_video_un);
        et_video_pw = findViewById(R.id.et_video_pw);

        // Set buttons and listeners
        btn_share_save = findViewById(R.id.btn_share_save);
        btn_share_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                haveActuallyMadeChanges = true;
                updateConfigAndExit();
            }
        });

        btn_share_cancel = findViewById(R.id.btn_share_cancel);
        btn_share_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                haveActuallyMadeChanges = false;
                Intent intent = new Intent();
                // Cancel returns an empty MESSAGE extra with RESULT_CANCELED, so the caller can
                // tell no edits were saved.
                intent.putExtra("MESSAGE", "");
                setResult(RESULT_CANCELED, intent);
                TIIProxy.stopTemporarily = false;
                finish();
            }
        });

        // Set up storage and config parameters
        askStoragePermission();

        // Set up rest of activity
        init();

    }
    /**
         *******  Sending message methods
         */
    public void sendBroadcastMessageType(String messagetype, String failMsg) {
        // Sent only through the local broadcast manager under the action "message"; the type extra
        // carries the command, such as google_sr_stop_recognizing from onCreate, and the other two
        // extras go out as given or empty.
        Intent intent = new Intent("message");

        // You can also include some extra data.
        intent.putExtra("type", messagetype);
        intent.putExtra("connection_failed", failMsg);
        intent.putExtra("terminate", "");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    public void updateConfigAndExit() {
    	populateShareConfigJSONObject();

    	// When neither host field was filled nothing is written, yet the result below still
    	// carries have_edits.
    	if(myShareConfig != null) {

	    	// get instance of ConfigUtils
	    	if(cutils == null)
	    		cutils = new ConfigUtils(baseDir, false, mContext);
	
	    	// Save the new data to the miai_share_resources.json config file
	    	updateJsonConfigAfterEdits(myShareConfig.toString());
    	}
    	Intent intent = new Intent();
		intent.putExtra("SHARE_MESSAGE", "have_edits");
		setResult(RESULT_OK, intent);
		TIIProxy.stopTemporarily = false;
        finish(); 
    }
    
    /**
	 * Save the updated JSON configuration file
	 * @param jsonArrStr
	 */
	public void updateJsonConfigAfterEdits(String jsonArrStr) {
		
		// Reached from save with this flag set, so writeJobs joins baseDir, the name and the
		// extension into <files folder>/miai_share_resources.json.
		if(haveActuallyMadeChanges) {
			// Save the new configuration file out
			cutils.writeJobs("miai_share_resources", jsonArrStr, "json");
			// Replacing the static copy means the next opening of this screen shows the saved
			// values, since setShareConfig reads that copy rather than the file.
			RecyclerViewActivity.share_configJSON = myShareConfig;
		}
	}

    /**
     * An entry is added only when its host field is non-empty; path, user name and password are
     * copied as typed, even if blank. For example, a filled audio host and an empty video host
     * give {"audio_share":{...}} with no video_share key. Each share has its own try block, so a
     * failure in one still lets the other be added.
     */
    public void populateShareConfigJSONObject() {
    	
	    	try {
	    		// Populate the server configuration JSON object
	    		if(et_audio_host.getText() != null && et_audio_host.getText().length() > 0) {
	    			// A fresh object on each save, so keys from the loaded configuration are not
	    			// carried over.
	    			myShareConfig = new JSONObject();
	    			
	    			JSONObject one = new JSONObject();
	    			one.put("host", et_audio_host.getText().toString());
	    			one.put("path", et_audio_path.getText().toString());
	    			one.put("username", et_audio_un.getText().toString());
	    			one.put("password", et_audio_pw.getText().toString());
	    			
	    			myShareConfig.put("audio_share", one);
	    		}
	    	}
	    	catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    	try {
	    		// Populate the server configuration JSON object
	    		if(et_video_host.getText() != null && et_video_host.getText().length() > 0) {
	    			// Reuses the object made by the audio block, or makes one when the audio host
	    			// was empty.
	    			if(myShareConfig == null)
	    				myShareConfig = new JSONObject();
	    			
	    			JSONObject one = new JSONObject();
	    			one.put("host", et_video_host.getText().toString());
	    			one.put("path", et_video_path.getText().toString());
	    			one.put("username", et_video_un.getText().toString());
	    			one.put("password", et_video_pw.getText().toString());
	    			
	    			myShareConfig.put("video_share", one);
	    		}
	    	}
	    	catch(Exception e) {
	    		e.printStackTrace();
	    	}
    }
    
    public void askStoragePermission() {
    	// If the permission is already held the fields load at once; otherwise loading waits for
    	// onRequestPermissionsResult.
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=  PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CONFIG_REQUEST_WRITE_STORAGE);
		}
		else { // permission has been granted
			setShareConfig();
		}
    }

    // Load the current share configuration into the edit fields, if there is one
    public void setShareConfig() {
		
		// The share configuration holds passwords, so it lives in the app's private folder, not in
		// the MiAI folder on shared external storage
		baseDir = getFilesDir().getAbsolutePath();
		
		// Get the share information from the configuration
		share_config = RecyclerViewActivity.share_configJSON;
		
		// With no loaded configuration the fields stay empty.
		if(share_config != null) {
    		if(cutils == null)
    			cutils = new ConfigUtils(baseDir, false, mContext); // not using internal config
    		
    		// Read the share configuration details into the appropriate fields
    		populateFromConfig();
		}


	}
    
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case CONFIG_REQUEST_WRITE_STORAGE: {
			// If request is canceled, the result array is empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// Fields load only on a grant; on denial they stay empty and baseDir stays "".
				setShareConfig();

			} else {
				Toast.makeText(getApplicationContext(), "You need to grant the read/write external storage permission in order to use a shares configuration file.", Toast.LENGTH_LONG).show();
			}
			return;
		}
		}
	}
    
    /**
     * =========== GENERAL UTILITY METHODS (READING FROM CONFIG): ================
     */

    public void populateFromConfig() {
    	try {
			// optJSONObject returns null for a missing audio_share, so the audio fields stay blank
			// without an exception.
			JSONObject audio_share = share_config.optJSONObject("audio_share");
			String ahost = audio_share == null ? "" : audio_share.getString("host");
			// A blank stored host skips the entry, in line with the save rule that needs a host.
			if(ahost.length() > 0) {
				String apath = audio_share.getString("path");
				String aun = audio_share.getString("username");
				String apw = audio_share.getString("password");
				setUIEditText(ahost,apath,aun,apw,"audio");	
			}

			// getJSONObject throws when video_share is missing; the catch below then leaves the
			// video fields empty while any audio fields already set remain.
			JSONObject video_share = share_config.getJSONObject("video_share");
			String vhost = video_share.getString("host");
			if(vhost.length() > 0) {
				String vpath = video_share.getString("path");
				String vun = video_share.getString("username");
				String vpw = video_share.getString("password");
				setUIEditText(vhost,vpath,vun,vpw,"video");	
			}
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public void setUIEditText(String hostname, String apath,String aun,String apw,String sharetype) {
    	
    	// Any share type other than audio, compared without case, fills the video fields.
    	if(sharetype.equalsIgnoreCase("audio")) {
	        et_audio_host.setText(hostname);
	        et_audio_path.setText(apath);
	        et_audio_un.setText(aun);
	        et_audio_pw.setText(apw);
    	}
    	else {
    		et_video_host.setText(hostname);
	        et_video_path.setText(apath);
	        et_video_un.setText(aun);
	        et_video_pw.setText(apw);
    	}
    }
}
