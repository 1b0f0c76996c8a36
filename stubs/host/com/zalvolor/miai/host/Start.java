package com.zalvolor.miai.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.text.format.DateUtils;
import android.view.View;

import com.zalvolor.miai.R;
import com.zalvolor.miai.logic.TIIProxy;
import com.zalvolor.miai.materialdesign.RecyclerViewActivity;
import com.zalvolor.miai.media.MediaURLPlayer;
import com.zalvolor.miai.pojo.MiAIDataItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (README): starts the stand-ins, points the app's config at them, launches
 * MainActivity, taps Home, types each command of -Dmiai.commands="hello;date" (or of the file
 * -Dmiai.commandsFile, one a line), prints every new card as "> request" / "< reply" and every
 * intent for another app, and saves screenshots of the main and help screens to target/.
 * -Dmiai.location=lat,lon and -Dmiai.address="street, city, state, zip" set the device position
 * and what the Geocoder answers for it. -Dmiai.events="+1 09:00 dentist;2026-12-24 allday holiday"
 * puts events in the device's calendar (day: yyyy-MM-dd, or +N or -N days from today; time: HH:mm, an
 * hour long, or allday). -Dmiai.shares starts Samba over stubs/smb and sets its music and video
 * shares in the share editor. A screen of the app a command opens and a file the player starts are
 * printed too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        String[] at = System.getProperty("miai.location", "40.758,-73.9855").split(",");
        String[] address = (System.getProperty("miai.address", "1560 Broadway, New York, New York, 10036") + ",,,").split(",");
        Host host = new Host().at(Double.parseDouble(at[0].trim()), Double.parseDouble(at[1].trim()),
                address[0].trim(), address[1].trim(), address[2].trim(), address[3].trim()).config(server);
        for (String event : System.getProperty("miai.events", "").split(";")) {
            String[] e = event.trim().split(" +", 3);
            if (e.length == 3) {
                String day = e[0].matches("[+-]\\d+") ? new SimpleDateFormat("yyyy-MM-dd").format(
                        new Date(System.currentTimeMillis() + Long.parseLong(e[0]) * DateUtils.DAY_IN_MILLIS)) : e[0];
                boolean allDay = e[1].equals("allday");
                SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                if (allDay) {
                    time.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                long begin = time.parse(day + " " + (allDay ? "00:00" : e[1])).getTime();
                host.event(e[2], begin, begin + (allDay ? DateUtils.DAY_IN_MILLIS : DateUtils.HOUR_IN_MILLIS), allDay);
                System.out.println("  [calendar] " + day + " " + e[1] + " " + e[2]);
            }
        }
        host.launch();
        host.home();

        List<String> commands = new ArrayList<String>();
        if (System.getProperty("miai.commandsFile") != null) {
            commands.addAll(Files.readAllLines(new File(System.getProperty("miai.commandsFile")).toPath(), StandardCharsets.UTF_8));
        } else {
            commands.addAll(Arrays.asList(System.getProperty("miai.commands", "hello").split(";")));
        }
        int shown = host.cards().size();
        int intents = 0;
        // media shares: -Dmiai.shares starts Samba (stubs/smb) and sets its music and video shares
        // in the share editor
        if (System.getProperty("miai.shares") != null) {
            String smb = Samba.start();
            host.shares(smb, "music", "video", Samba.USER, Samba.PASSWORD);
            System.out.println("  [share editor] music and video on " + smb + ", user " + Samba.USER + ", password " + Samba.PASSWORD);
        }
        RecyclerViewActivity main = (RecyclerViewActivity) host.top(RecyclerViewActivity.class);
        main.findViewById(R.id.imageButton4_help).performClick();
        host.settle();
        // the help text as a whole: the content of its scroll view, below the toolbar
        screenshot((View) host.top().findViewById(R.id.commands_list).getParent(), "target/help_screen.png");
        host.top().finish();
        host.settle();
        screenshot(main.getWindow().getDecorView(), "target/main_screen.png");
        String played = "";
        List<android.app.Activity> screens = new ArrayList<android.app.Activity>(host.stack);
        for (String command : commands) {
            if (command.trim().length() == 0) {
                continue;
            }
            if (host.top(RecyclerViewActivity.class) == null) {
                System.out.println("(the main screen is closed: " + command.trim() + " not typed)");
                continue;
            }
            if (host.type(command.trim()) == null) {
                System.out.println("> " + command.trim() + "\n  (no card)");
            }
            List<MiAIDataItem> cards = host.cards();
            for (; shown < cards.size(); shown++) {
                System.out.println("> " + cards.get(shown).request + "\n< " + cards.get(shown).response.trim());
            }
            for (; intents < host.external.size(); intents++) {
                Intent intent = host.external.get(intents);
                System.out.println("  [intent " + intent.getAction() + "] " + intent.getDataString() + " " + intent.getExtras());
            }
            for (android.app.Activity screen : host.stack) {
                if (!screens.contains(screen)) {
                    screens.add(screen);
                    System.out.println("  [screen " + screen.getClass().getSimpleName() + "] " + screen.getIntent().getExtras());
                }
            }
            if (host.top(RecyclerViewActivity.class) != null) {
                main.getWindow().getDecorView().invalidate();
                screenshot(main.getWindow().getDecorView(), "target/main_screen.png");
            }
            if (TIIProxy.mplayer != null && !MediaURLPlayer.mediaStreamURL.equals(played)) {
                played = MediaURLPlayer.mediaStreamURL;
                Boolean playing = host.waitFor(new Callable<Boolean>() {
                    public Boolean call() {
                        return ((MediaPlayer) ReflectionHelpers.getField(TIIProxy.mplayer, "mediaPlayer")).isPlaying();
                    }
                });
                System.out.println("  [player] " + (playing != null ? "playing " : "not playing ") + played);
            }
        }
        System.out.println("  [screenshots] target/help_screen.png target/main_screen.png");
        server.stop();
    }

    static void screenshot(View view, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(android.graphics.Color.WHITE);
        view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
