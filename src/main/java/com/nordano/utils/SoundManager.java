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
 * init.
 */
public class SoundManager {

	private static SoundManager instance;

	private final Context context;
	private final Handler handler;
	private final SoundPool soundPool;
	private final Map<Integer, Integer> soundIds = new HashMap<Integer, Integer>(); // raw id -> sound id
	private final int randomMusicId;

	private MediaPlayer mediaPlayer;
	private int currentTrack; // raw id held by mediaPlayer

	private SoundManager(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		soundPool = new SoundPool.Builder().setMaxStreams(4).build();
		for (int rawId : new int[] { R.raw.hit_button, R.raw.select, R.raw.levelup, R.raw.pop })
			soundIds.put(rawId, soundPool.load(context, rawId, 1));
		randomMusicId = new Random().nextBoolean() ? R.raw.music_polka : R.raw.music_jazz;
	}

	/**
	 * Makes a new instance, releasing the old one first. The handler gets
	 * MESSAGE_RESTART_SOUND_MANAGER when the music player fails.
	 */
	public static synchronized void init(Context context, Handler handler) {
		release();
		instance = new SoundManager(context, handler);
	}

	/**
	 * @return the instance, or null before init
	 */
	public static synchronized SoundManager getInstance() {
		return instance;
	}

	public static synchronized void release() {
		if (instance == null)
			return;
		instance.soundPool.release();
		if (instance.mediaPlayer != null)
			instance.mediaPlayer.release();
		instance = null;
	}

	public void playShortSound(int rawId) {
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
