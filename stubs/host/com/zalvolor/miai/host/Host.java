package com.zalvolor.miai.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.CalendarContract;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zalvolor.miai.R;
import com.zalvolor.miai.location.GoogleRadarUtils;
import com.zalvolor.miai.logic.TIIProxy;
import com.zalvolor.miai.materialdesign.MainActivity;
import com.zalvolor.miai.materialdesign.RVAdapter;
import com.zalvolor.miai.materialdesign.RecyclerViewActivity;
import com.zalvolor.miai.network.SMBUtils;
import com.zalvolor.miai.pojo.MiAIDataItem;
import com.zalvolor.miai.pojo.MyPlace;
import com.zalvolor.miai.speech.GoogleSrListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host harness: plays the part of Android and of the user that Robolectric leaves out.
 * It creates the services the app starts, runs the activities started for a result and hands
 * their results back, answers the TTS data check as a device with voice data, taps Allow on every
 * permission request, sets the device position and the Geocoder's answer, lets media play, and
 * waits for background work. Intents for other apps (browser, dialer, navigator, calendar) are
 * kept in {@link #external}. Used by the tests and by the start.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();

    /** Live activities, the top one last. */
    public final List<Activity> stack = new ArrayList<Activity>();

    final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();

    /** For each live activity, the activity that started it for a result and the request. */
    final List<Object[]> callers = new ArrayList<Object[]>();

    public final List<Service> services = new ArrayList<Service>();

    final List<ServiceController<? extends Service>> serviceControllers = new ArrayList<ServiceController<? extends Service>>();

    /** The device position, which the device reports again once the app is up. */
    Location position;

    /** Intents the app sent to other apps. */
    public final List<Intent> external = new ArrayList<Intent>();

    /**
     * A new app process: the app's and the support library's static state from an earlier run in
     * this JVM is dropped, as a fresh process would have it.
     */
    public Host() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        RecyclerViewActivity.textInterpretationService = null;
        RecyclerViewActivity.speakerProxyIntentService = null;
        RecyclerViewActivity.speaker = null;
        RecyclerViewActivity.haveAddNewCard = false;
        RecyclerViewActivity.configJSON = null;
        RecyclerViewActivity.share_configJSON = null;
        RecyclerViewActivity.myLocation_latitude = "";
        RecyclerViewActivity.myLocation_longitude = "";
        RecyclerViewActivity.myBasicDate = "";
        RecyclerViewActivity.inTxtInput = false;
        GoogleSrListener.mGoogleSr = null;
        GoogleSrListener.weAreRecognizing = true;
        TIIProxy.stopTemporarily = false;
        TIIProxy.isPlayingPodcast = false;
        TIIProxy.isCallingSomeone = false;
        TIIProxy.isNavigating = false;
        TIIProxy.mplayer = null;
        com.zalvolor.miai.media.MediaURLPlayer.setMediaPlaylist(new java.util.HashMap<Integer, String>());
        MainActivity.haveAudioPlaylist = false;
        MainActivity.haveVideoPlaylist = false;
        // places
        GoogleRadarUtils.mTmpPlaceList = null;
        GoogleRadarUtils.mTmpDetailsPlaceList = null;
        GoogleRadarUtils.serviceError = "";
        RecyclerViewActivity.myLocation = "";
        RecyclerViewActivity.mTmpPlaceList = new ArrayList<MyPlace>();
        RecyclerViewActivity.my_found_place = null;
        RecyclerViewActivity.foundPlaces = false;
        RecyclerViewActivity.currentPlacePosition = 0;
        RecyclerViewActivity.isThisPlaceDetails = false;
        RecyclerViewActivity.makingCall = false;
        RecyclerViewActivity.myRatings = "";
        RecyclerViewActivity.myState = "";
        RecyclerViewActivity.myCountry = "";

        // encyclopedia
        TIIProxy.searchTerms = "";
        TIIProxy.searchTitles.clear();
        TIIProxy.searchNextOffset = -1;

        // feeds, weather, stock quotes, podcasts
        TIIProxy.headlineUrls = new ArrayList<String>();
        TIIProxy.episodes = new ArrayList<String[]>();
        TIIProxy.podcast = null;

        // calendar and bible
        Robolectric.setupContentProvider(CalendarStandIn.class, "com.android.calendar");

        // media shares
        MainActivity.SMBShareIP = MainActivity.SMBSharePath = MainActivity.SMBShareUsername = MainActivity.SMBSharePassword = "";
        MainActivity.SMBShareVideoIP = MainActivity.SMBShareVideoPath = MainActivity.SMBShareVideoUsername = MainActivity.SMBShareVideoPassword = "";
        SMBUtils.fileAudioPathList = new ArrayList<String>();
        SMBUtils.fileVideoPathList = new ArrayList<String>();
        ReflectionHelpers.setStaticField(SMBUtils.class, "cutils", null);
        ReflectionHelpers.setStaticField(TIIProxy.class, "indexing", null);

        // public calls: the media provider's playlists (MediaURLPlayer)
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
    }

    /**
     * The device stands at lat, lon; the Geocoder names that spot with address.
     */
    public Host at(double lat, double lon, String address, String city, String state, String zip) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Address a = new Address(Locale.US);
        a.setAddressLine(0, address);
        a.setLocality(city);
        a.setAdminArea(state);
        a.setPostalCode(zip);
        a.setCountryName("United States");
        a.setLatitude(lat);
        a.setLongitude(lon);
        List<Address> found = new ArrayList<Address>();
        found.add(a);
        android.location.Geocoder geocoder = new android.location.Geocoder(app);
        shadowOf(geocoder).setFromLocation(found);
        // the shadow answers per instance: it is the one the app keeps
        ReflectionHelpers.setStaticField(RecyclerViewActivity.class, "geocoder", geocoder);
        position = location;
        return this;
    }

    /** The app's config files in MiAI point at the stand-in server. */
    public Host config(StandInServer server) throws java.io.IOException {
        server.writeConfig(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "MiAI"));
        return this;
    }

    /** Starts the launcher, as tapping the app's icon does. */
    public MainActivity launch() {
        return launch(MainActivity.class, new Intent(app, MainActivity.class), null, 0);
    }

    /** MainActivity's drawer entry Home, then the main screen's start-up. */
    public RecyclerViewActivity home() {
        MainActivity main = (MainActivity) stack.get(0);
        android.widget.ListView menu = main.findViewById(R.id.left_drawer);
        menu.performItemClick(null, 0, 0);
        settle();
        RecyclerViewActivity screen = waitFor(new Callable<RecyclerViewActivity>() {
            public RecyclerViewActivity call() {
                return RecyclerViewActivity.speaker != null && GoogleSrListener.mGoogleSr != null
                        ? (RecyclerViewActivity) top(RecyclerViewActivity.class) : null;
            }
        });
        // the TTS engine with US English voice data comes up
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // the device's next location fix
        if (position != null) {
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            position.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(position);
        }
        settle();
        return screen;
    }

    <T extends Activity> T launch(Class<T> cls, Intent intent, Activity caller, int requestCode) {
        ActivityController<? extends Activity> below = controllers.isEmpty() ? null : controllers.get(controllers.size() - 1);
        if (below != null) {
            below.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        controllers.add(controller);
        stack.add(controller.get());
        callers.add(new Object[]{caller, intent, requestCode});
        controller.setup();
        if (below != null) {
            below.stop();
        }
        return controller.get();
    }

    public Activity top(Class<? extends Activity> cls) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (cls.isInstance(stack.get(i))) {
                return stack.get(i);
            }
        }
        return null;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Runs the main looper and everything it sets going until nothing more happens.
     */
    public void settle() {
        boolean busy = true;
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
                busy = true;
            }
            while ((service = shadowOf(app).getNextStoppedService()) != null) {
                stopService(service);
                busy = true;
            }
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                startActivity(started);
                busy = true;
            }
            for (Activity activity : new ArrayList<Activity>(stack)) {
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request != null) {
                    allow(activity, request);
                    busy = true;
                }
                if (activity.isFinishing()) {
                    finished(activity);
                    busy = true;
                }
            }
        }
    }

    /**
     * Settles, and keeps waiting for background tasks until the condition gives a value.
     */
    public <T> T waitFor(Callable<T> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                settle();
                T value = condition.call();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                if (System.currentTimeMillis() > end) {
                    return null;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void startService(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            for (ServiceController<? extends Service> running : serviceControllers) {
                if (cls.isInstance(running.get())) {
                    running.get().onStartCommand(intent, 0, 2);
                    return;
                }
            }
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent);
            serviceControllers.add(controller);
            // onStartCommand straight, without the controller's idling, so that a stop asked for
            // in the same turn comes before what the command set going, as on a device
            services.add(controller.create().get());
            controller.get().onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The system destroys a service the app stops. */
    void stopService(Intent intent) {
        for (int i = 0; i < serviceControllers.size(); i++) {
            if (serviceControllers.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
                services.remove(serviceControllers.get(i).get());
                serviceControllers.remove(i).destroy();
                return;
            }
        }
    }

    void startActivity(Intent intent) {
        Activity caller = top();
        ShadowActivity.IntentForResult forResult = shadowOf(caller).peekNextStartedActivityForResult();
        int requestCode = -1;
        if (forResult != null && forResult.intent.filterEquals(intent)) {
            shadowOf(caller).getNextStartedActivityForResult();
            requestCode = forResult.requestCode;
        }
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            return; // the permission dialog: answered in allow()
        }
        if (TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(intent.getAction())) {
            shadowOf(caller).receiveResult(intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
            return;
        }
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
            // CLEAR_TOP, standard launch mode: the running screen of that class and all above it finish
            for (int i = stack.size() - 1; i >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; i--) {
                if (stack.get(i).getClass().getName().equals(intent.getComponent().getClassName())) {
                    for (Activity above : stack.subList(i, stack.size())) {
                        above.finish();
                    }
                    break;
                }
            }
            try {
                launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent, caller, requestCode);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            return;
        }
        external.add(intent);
    }

    /** Taps Allow on every permission asked for. */
    void allow(Activity activity, ShadowActivity.PermissionsRequest request) {
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = PackageManager.PERMISSION_GRANTED;
        }
        ReflectionHelpers.setField(shadowOf(activity), "lastRequestedPermission", null);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The system tears a finished activity down and hands its result to its caller. */
    void finished(Activity activity) {
        int at = stack.indexOf(activity);
        ActivityController<? extends Activity> controller = controllers.remove(at);
        Object[] caller = callers.remove(at);
        stack.remove(at);
        boolean wasTop = at == stack.size();
        if (wasTop) {
            controller.pause().stop().destroy();
        } else {
            controller.destroy(); // paused and stopped when the one above it came
        }
        if (caller[0] != null && (Integer) caller[2] >= 0 && stack.contains(caller[0])) {
            // the result as it stands once the activity is gone (RecyclerViewActivity sets its
            // exit result while it is destroyed)
            shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
        }
        if (wasTop && !controllers.isEmpty() && !stack.get(stack.size() - 1).isFinishing()) {
            controllers.get(controllers.size() - 1).restart().resume();
        }
    }

    /** Every permission the app asks for is granted before it asks. */
    public Host granted() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        return this;
    }

    /** The cards on the main screen. */
    public List<MiAIDataItem> cards() {
        List<MiAIDataItem> cards = ReflectionHelpers.getStaticField(RVAdapter.class, "dataItems");
        return cards == null ? new ArrayList<MiAIDataItem>() : cards;
    }

    /**
     * Types a command as a user does: the text-input icon, the dialog's field, OK. Returns the
     * replies of the new cards, joined by newlines, or null when no card came.
     */
    public String type(String command) {
        final int before = cards().size();
        RecyclerViewActivity screen = (RecyclerViewActivity) top(RecyclerViewActivity.class);
        while (top() != screen) {
            top().finish(); // back to the main screen, as the user does
            settle();
        }
        screen.findViewById(R.id.imageButton_text_input).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.enterId)).setText(command);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Boolean came = waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cards().size() > before;
            }
        });
        if (came == null) {
            return null;
        }
        settle();
        StringBuilder sb = new StringBuilder();
        for (MiAIDataItem card : cards().subList(before, cards().size())) {
            sb.append(sb.length() > 0 ? "\n" : "").append(card.response);
        }
        return sb.toString();
    }

    /** An event in the device's calendar (calendar 1), as the calendar app saves it. */
    public Host event(String title, long begin, long end, boolean allDay) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, 1);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, begin);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        return this;
    }

    /** Taps the up arrow in the top activity's toolbar. */
    public void up() {
        ViewGroup toolbar = top().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle();
    }

    /** Clicks a view of the top activity. */
    public void click(int id) {
        View view = top().findViewById(id);
        view.performClick();
        settle();
    }

    /**
     * The share editor (gear long-click): the music and the video share on host, filled in and
     * saved.
     */
    public void shares(String host, String musicPath, String videoPath, String user, String password) {
        top(RecyclerViewActivity.class).findViewById(R.id.imageButton3_config).performLongClick();
        settle();
        int[] fields = {R.id.et_audio_host, R.id.et_audio_path, R.id.et_audio_un, R.id.et_audio_pw,
                R.id.et_video_host, R.id.et_video_path, R.id.et_video_un, R.id.et_video_pw};
        String[] values = {host, musicPath, user, password, host, videoPath, user, password};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) top().findViewById(fields[i])).setText(values[i]);
        }
        click(R.id.btn_share_save);
    }
}
