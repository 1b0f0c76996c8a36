package com.zalvolor.miai.media;

import android.media.MediaPlayer;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plays .mp3 files found directly in the external storage root through one shared MediaPlayer.
 */
public class SongsManager {
	public static String TAG = "SongsManager";
	int songIndex = 0;
	// SDCard Path
	String MEDIA_PATH = Environment.getExternalStorageDirectory().getPath();
	private ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();
	MediaPlayer mp = new MediaPlayer();

	// Constructor
	public SongsManager() {
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// the next song once this one ends
				if (++songIndex < songsList.size()) {
					playSong(songIndex);
				}
			}
		});
		/**
		 * Function to read all mp3 files from sdcard and store the details in
		 * ArrayList
		 */
		this.songsList = getPlayList();
		// The first song plays now; each one that ends starts the next (onCompletion above).
		if (songsList.size() > 0) {
			playSong(songIndex);
		}
	}

	public ArrayList<HashMap<String, String>> getPlayList() {
		// a new list on each call, so a second call does not list each song twice
		ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();
		File home = new File(MEDIA_PATH);

		// Only the top folder is listed; subfolders are not searched. A root that can not be read
		// lists as null.
		File[] files = home.listFiles(new FileExtensionFilter());
		if (files != null && files.length > 0) {
			for (File file : files) {
				HashMap<String, String> song = new HashMap<String, String>();
				// Drops the four-character extension: "song.mp3" becomes "song".
				song.put("songTitle", file.getName().substring(0, (file.getName().length() - 4)));
				song.put("songPath", file.getPath());

				// Adding each song to SongList
				songsList.add(song);
			}
		}
		// return songs list array
		return songsList;
	}

	/**
	 * Class to filter files which are having .mp3 extension
	 */
	class FileExtensionFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			// Only these two spellings pass; ".Mp3" is skipped.
			return (name.endsWith(".mp3") || name.endsWith(".MP3"));
		}
	}

	public void playSong(int pos) {
		// Play song
		try {
			// setDataSource is only allowed on an idle player, hence the reset first.
			mp.reset();
			mp.setDataSource(songsList.get(pos).get("songPath"));
			mp.prepare();
			mp.start();
			String songTitle = songsList.get(pos).get("songTitle");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
