package com.nordano.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.SmileyPopsActivity;

/**
 * Plays the short sounds (SoundPool) and the looping music (MediaPlayer). One instance, made by
 * the first init.
 */
public class SoundManager {

	private static SoundManager instance;

	private Context context;
	private Handler handler;
	private SoundPool soundPool;
	private Map<Integer, Integer> soundIds; // raw id -> sound id
	private final int randomMusicId = new Random().nextBoolean() ? R.raw.music_polka : R.raw.music_jazz;

	private MediaPlayer mediaPlayer;
	private int currentTrack; // raw id held by mediaPlayer

	/**
	 * Makes the instance on the first call. Every call releases what the instance holds and loads
	 * the sounds into a new pool, so callers that keep the instance play through the new pool.
	 * The handler gets MESSAGE_RESTART_SOUND_MANAGER when the music player fails.
	 */
	public static synchronized void init(Context context, Handler handler) {
		release();
		if (instance == null)
			instance = new SoundManager();
		SoundPool pool = new SoundPool.Builder().setMaxStreams(4).build();
		Map<Integer, Integer> ids = new HashMap<Integer, Integer>();
		for (int rawId : new int[] { R.raw.hit_button, R.raw.select, R.raw.levelup, R.raw.pop })
			ids.put(rawId, pool.load(context, rawId, 1));
		synchronized (instance) {
			instance.context = context;
			instance.handler = handler;
			instance.soundIds = ids;
			instance.soundPool = pool;
		}
	}

	/**
	 * @return the instance, or null before init
	 */
	public static synchronized SoundManager getInstance() {
		return instance;
	}

	/**
	 * Releases the pool and the music player. The instance stays for the next init.
	 */
	public static synchronized void release() {
		if (instance == null)
			return;
		synchronized (instance) {
			instance.soundPool.release();
			if (instance.mediaPlayer != null)
				instance.mediaPlayer.release();
			instance.mediaPlayer = null;
			instance.currentTrack = 0;
		}
	}

	public synchronized void playShortSound(int rawId) {
		if (!Settings.soundOn)
			return;
		Integer soundId = soundIds.get(rawId);
		if (soundId == null) {
			soundId = soundPool.load(context, rawId, 1);
			soundIds.put(rawId, soundId);
		}
		soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
	}

	public synchronized void playLoopingSound(int rawId) {
		if (!Settings.musicOn)
			return;
		try {
			if (mediaPlayer != null && currentTrack == rawId) {
				if (!mediaPlayer.isPlaying())
					mediaPlayer.start();
				return;
			}
			if (mediaPlayer != null)
				mediaPlayer.release();
			currentTrack = rawId;
			mediaPlayer = MediaPlayer.create(context, rawId);
			if (mediaPlayer == null)
				return;
			mediaPlayer.setLooping(true);
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					handler.sendEmptyMessage(SmileyPopsActivity.MESSAGE_RESTART_SOUND_MANAGER);
					return true;
				}
			});
			mediaPlayer.start();
		} catch (IllegalStateException e) {}
	}

	public synchronized void pauseLoopingSounds() {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying())
				mediaPlayer.pause();
		} catch (IllegalStateException e) {}
	}

	public synchronized void stopAllPlayingSounds() {
		try {
			if (mediaPlayer != null)
				mediaPlayer.stop();
		} catch (IllegalStateException e) {}
		currentTrack = 0; // a stopped player can't start again: the next play makes a new one
		soundPool.autoPause();
	}

	/**
	 * Music for Settings.currentMusic; MUSIC_RANDOM keeps the pick made at init.
	 */
	public int getMusicId() {
		switch (Settings.currentMusic) {
			case Settings.MUSIC_JAZZZ:
				return R.raw.music_jazz;
			case Settings.MUSIC_RANDOM:
				return randomMusicId;
			default:
				return R.raw.music_polka;
		}
	}
}
