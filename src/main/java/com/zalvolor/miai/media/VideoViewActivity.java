package com.zalvolor.miai.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalvolor.miai.R;

/**
 * Plays the "url" extra under the "title" extra. With "use_playlist" set to "true" it plays
 * MediaURLPlayer.mediaPlaylist instead, entry 0 first, each next one when the last completes.
 */
public class VideoViewActivity extends AppCompatActivity {
    VideoView videoView;
    int playListPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_view_activity);
        ((TextView) findViewById(R.id.video_title)).setText(getIntent().getStringExtra("title"));
        videoView = findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));

        if ("true".equals(getIntent().getStringExtra("use_playlist"))) {
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playListPosition++;
                    if (playListPosition < MediaURLPlayer.mediaPlaylist.size()) {
                        play(MediaURLPlayer.mediaPlaylist.get(playListPosition));
                    }
                }
            });
            play(MediaURLPlayer.mediaPlaylist.get(0));
        } else {
            play(getIntent().getStringExtra("url"));
        }
    }

    void play(String url) {
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }
}
