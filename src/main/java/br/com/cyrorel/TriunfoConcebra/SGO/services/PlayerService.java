/*
 * Plays one audio file at a time through a single shared MediaPlayer and tells an optional
 * listener when playback starts or is stopped. The singleton keeps the context from its first
 * getInstance call, and mute only blocks new playback.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class PlayerService {

	private static PlayerService instance;

	private final Context ctx;
	private MediaPlayer player;
	private OnCustomListener listener;
	private boolean mute = false;

	private PlayerService(Context context){
		this.ctx = context;
	}

	public static PlayerService getInstance(Context ctx) {

		if (instance == null) {
			instance = new PlayerService(ctx);
		}

		return instance;
	}
	
	public void toggleMute() {
		mute = !mute;
	}
	
	public boolean isMute() {
		return mute;
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	/**
	 * Muted, it does nothing; otherwise it stops and releases any earlier player and starts a new
	 * one on the music stream.
	 */
	public void play(String path) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		if (!mute) {
			stop();
			// A player that finished on its own is not stopped above, so it is released here.
			if (player != null)
				player.release();
			player = MediaPlayer.create(ctx, Uri.parse(path));
			if (player == null)
				throw new IOException("Unable to play " + path);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.start();
			fireStartListener();
		}
	}

	public void stop() {
		// A player that has already finished fails this test, so no stop event fires for it.
		if ((player != null) && isPlaying()) {
			player.stop();
			player.release();
			player = null;
			fireStopListener();
		}
	}

	/**
	 * Reaches only the current player and is ignored before the first play; each play makes a new
	 * player, so set it again afterwards.
	 */
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener o) {
		if (player != null) {
			player.setOnCompletionListener(o);
		}
	}
	
	public void setOnCustomListener(OnCustomListener o) {
		this.listener = o;
	}
	
	
    public interface OnCustomListener {
        void onStart();
        void onStop();
    }
    
    private void fireStartListener() {
    	if (listener != null) {
    		listener.onStart();
    	}
    }
    
    private void fireStopListener() {
    	if (listener != null) {
    		listener.onStop();
    	}
    }
}
