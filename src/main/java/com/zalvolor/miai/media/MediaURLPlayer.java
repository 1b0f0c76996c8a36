/*
 * Plays audio through one shared MediaPlayer from four kinds of source: a URL prepared on a
 * background task, a list of raw resource ids advanced by a Timer, a file under external storage,
 * or a raw resource looked up by name. URL playback rests on two flags: initialStage means the
 * next getMedia must set the data source and prepare through Player, and playPause records whether
 * the last getMedia call started or paused playback, so repeated calls toggle. When a URL
 * finishes, the completion listener resets the player and moves to the next entry of the static
 * mediaPlaylist, then sends a local broadcast after the last entry. MediaStore audio playlists can
 * also be queried, created or replaced by name.
 */
package com.zalvolor.miai.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalvolor.miai.materialdesign.RecyclerViewActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MediaURLPlayer {
	static final String TAG = "MediaURLPlayer";

	/**
	 * Static, so every instance shares it; the constructor and both playlist methods overwrite it.
	 */
	public static String mediaStreamURL = "";
	private MediaPlayer mediaPlayer;
	/**
	 * Keys are positions from 0 upward and are read through playListPosition; a missing key gives
	 * null.
	 */
	public static HashMap<Integer, String> mediaPlaylist = new HashMap<>();
	Context mContext = null;
	ArrayList<Integer> mPlaylist = null;
	int playListPosition = 0;
	Timer timer = null;
	/**
	 * True after getMedia has started or requested playback, so the next getMedia call pauses
	 * instead.
	 */
	private boolean playPause = false;
	/**
	 * Stays true until Player's onPostExecute starts a prepared source.
	 */
	private boolean initialStage = true;
	boolean isAudioStream = true;

	public MediaURLPlayer(Context context, String path) {
		mContext = context;
		mediaStreamURL = path;

		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		// With an empty path the player stays idle with no data source, and nothing plays until a
		// playlist method or getMedia is called.
		if (mediaStreamURL.length() > 0) {
			this.isAudioStream = decideWhichStreamType(mediaStreamURL);
			getMedia();
		}
	}

	public void playFromPlayList(ArrayList<Integer> playlist, Context context) {
		mContext = context;
		this.mPlaylist = playlist;
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = MediaPlayer.create(this.mContext, mPlaylist.get(0));
		mediaPlayer.start();
		// playNext schedules on this timer and reads mPlaylist, so this method must run before
		// playNext.
		timer = new Timer();
	}

	public void playNext() {
		// Fires 100 ms after the current track's length, e.g. a 3000 ms track switches at 3100 ms.
		// It moves on again while entries remain.
		timer.schedule(new TimerTask() {
			public void run() {
				mediaPlayer.release();
				mediaPlayer = MediaPlayer.create(MediaURLPlayer.this.mContext,
						mPlaylist.get(++playListPosition));
				mediaPlayer.start();
				if (mPlaylist.size() > (playListPosition + 1)) {
					playNext();
				}
			}
		}, mediaPlayer.getDuration() + 100);
	}

	public static void setMediaPlaylist(HashMap<Integer, String> playlist) {
		mediaPlaylist = playlist;
	}

	public void playStreamFromHttpUrlPlayList(HashMap<Integer, String> playlist) {
		try {
			setMediaPlaylist(playlist);
			playListPosition = 0;
			mediaStreamURL = playlist.get(playListPosition);
			isAudioStream = decideWhichStreamType(mediaStreamURL);
			// the new list's first entry, in place of what plays or pauses now
			mediaPlayer.reset();
			initialStage = true;
			playPause = false;
			getMedia();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean decideWhichStreamType(String streamURL) {
		if (streamURL.toLowerCase().contains(".mp3")
				|| streamURL.toLowerCase().contains(".flac")
				|| streamURL.toLowerCase().contains(".aac")
				|| streamURL.toLowerCase().contains(".wav")) {
			return true;
		} else
			return false;
	}

	public void playVideoStream() {
		// Hands the current static URL to the video activity, with fixed strings as the other two
		// arguments.
		RecyclerViewActivity.startVideoViewActivity(mediaStreamURL, "smb", "video stream");
	}

	/**
	 * Takes the same steps as playStreamFromHttpUrlPlayList.
	 */
	public void playMediaFromHttpUrlPlaylist(
			HashMap<Integer, String> playlist) {
		try {
			setMediaPlaylist(playlist);
			playListPosition = 0;
			mediaStreamURL = playlist.get(playListPosition);
			isAudioStream = decideWhichStreamType(mediaStreamURL);
			// the new list's first entry, in place of what plays or pauses now
			mediaPlayer.reset();
			initialStage = true;
			playPause = false;
			getMedia();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playMediaFile(String folderName, String mediaFilePath) {

		try {
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			// The path is the storage root, then "/", the folder, "/" and the file, so folder
			// "Music" and file "a.mp3" give "<root>/Music/a.mp3"; if create returns null, start
			// throws and the catch below logs it.
			mediaPlayer = MediaPlayer.create(
					mContext,
					Uri.parse(Environment.getExternalStorageDirectory()
							.getPath()
							+ "/"
							+ folderName
							+ "/"
							+ mediaFilePath));
			// create returns a prepared player
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void playRawResource(String name) {
		// The name is looked up among the raw resources of the app's own package.
		int rid = this.mContext.getResources().getIdentifier(name, "raw",
				this.mContext.getPackageName());
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = MediaPlayer.create(mContext, rid);

		try {
			// create returns a prepared player
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void checkForPlaylists(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { MediaStore.Audio.Playlists._ID,
				MediaStore.Audio.Playlists.NAME };
		// No selection is given, so every playlist row is requested.
		Cursor cursor = contentResolver.query(uri, projection, null, null, null);
		if (cursor == null) {
			// no playlist or any reason
			Log.e(TAG, "Found no playlists.");
		} else {
			Log.e(TAG, "Found playlists.");
			cursor.close();
		}
	}

	private void createPlayList(String playlistName) {
		ContentResolver contentResolver = mContext.getContentResolver();
		Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, playlistName);
		contentResolver.insert(uri, values);
	}

	/**
	 * Finds the first playlist whose name matches case-insensitively, deletes it and inserts a
	 * fresh row under the name; an id of 0 means no match was found. The method returns true on
	 * every path that completes.
	 */
	public boolean addPlaylist(String name) {
		long id = 0;
		Uri playListUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursorPlayList = resolver.query(playListUri, new String[] { "*" },
				null, null, null);
		if (cursorPlayList.moveToFirst()) {
			// The loop ends at the first matching name or at the last row.
			while (true) {
				String pName = cursorPlayList.getString(cursorPlayList
						.getColumnIndex(MediaStore.Audio.Playlists.NAME));
				if (pName.equalsIgnoreCase(name)) {
					id = cursorPlayList.getLong(cursorPlayList
							.getColumnIndex(MediaStore.Audio.Playlists._ID));
					break;
				}
				if (!cursorPlayList.moveToNext()) {
					break;
				}
			}
		}
		cursorPlayList.close();
		if (id != 0) {
			resolver.delete(ContentUris.withAppendedId(playListUri, id), null,
					null);
		}
		ContentValues values = new ContentValues(2);
		values.put(MediaStore.Audio.Playlists.NAME, name);
		values.put(MediaStore.Audio.Playlists.DATE_MODIFIED,
				System.currentTimeMillis());
		resolver.insert(playListUri, values);
		return true;
	}

	public void pauseMedia() {
		// Acts only while playPause is true and then clears it, so the next getMedia resumes
		// playback rather than pausing.
		if (playPause) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			playPause = false;
		}
	}

	public void destroy() {
		// A second call does nothing, because mediaPlayer is set to null below.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			if (timer != null) {
				timer.cancel();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void getMedia() {

		// There are three cases: after a reset, Player prepares the URL in the background;
		// otherwise, if the player is not playing, it is started again; and when playPause is
		// already true, the player is paused.
		if (!playPause) {
			if (this.initialStage) {
				// playPause is set true below at once, although sound starts only later, in
				// onPostExecute.
				new Player().execute(mediaStreamURL);
			} else {
				if (!mediaPlayer.isPlaying()) {
					try {
						mediaPlayer.prepare();
						mediaPlayer.seekTo(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mediaPlayer.start();
				}
			}
			playPause = true;
		} else {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			playPause = false;
		}
	}

	/**
	 * doInBackground sets the source and completion listener and prepares off the main thread, and
	 * onPostExecute then starts the prepared player.
	 */
	class Player extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... strings) {
			Boolean prepared;
			try {
				mediaPlayer.setDataSource(strings[0]);
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Resetting initialStage makes the next getMedia set the data source again
						// on the reset player.
						initialStage = true;
						playPause = false;
						mediaPlayer.stop();
						mediaPlayer.reset();
						playListPosition++;
						// play the next playlist entry, or send a broadcast to
						// resume listening for user input.
						if (mediaPlaylist.size() > 1) {
							// With three entries, the third track's end makes playListPosition 3,
							// which is above 2, so the broadcast is sent.
							if (playListPosition > (mediaPlaylist.size() - 1))
								sendBroadcastMessageType(
										"google_sr_start_recognizing", "");
							else {
								mediaStreamURL = mediaPlaylist
										.get(playListPosition);
								isAudioStream = decideWhichStreamType(mediaStreamURL);
								getMedia();
							}
						} else {
							sendBroadcastMessageType(
									"google_sr_start_recognizing", "");
						}
					}
				});
				mediaPlayer.prepare(); // might take long! (for buffering, etc)
				prepared = true;
			} catch (IOException e) {
				prepared = false;
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				Log.e("IllegarArgument", TAG + " " + e.getMessage());
				prepared = false;
				e.printStackTrace();
			} catch (SecurityException e) {
				Log.e("SecurityException", TAG + " " + e.getMessage());
				prepared = false;
				e.printStackTrace();
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException", TAG + " " + e.getMessage());
				prepared = false;
				e.printStackTrace();
			}
			return prepared;
		}

		public void sendBroadcastMessageType(String messageType,
				String messageText) {
			// The intent is local to the app under action "message"; its "type" extra carries
			// messageType, and the "terminate" extra is always empty.
			Intent intent = new Intent("message");
			// Add data to pass between
			intent.putExtra("type", messageType);
			intent.putExtra("connection_failed", messageText);
			intent.putExtra("terminate", "");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			// When preparing fails, initialStage stays true and nothing starts.
			if (aBoolean) {
				mediaPlayer.start();
				initialStage = false;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

	}
}
