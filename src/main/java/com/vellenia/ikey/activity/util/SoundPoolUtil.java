package com.vellenia.ikey.activity.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * 音效加载与播放
 */
public class SoundPoolUtil {
	private Context context;
	private static SoundPoolUtil mSoundPoolUtil;
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	/** 加载中的样本ID -> {音效ID, 循环次数} **/
	private HashMap<Integer, int[]> loadingMap;
	/** 音效ID -> 最近一次播放的流ID **/
	private HashMap<Integer, Integer> streamMap;
	int streamVolume;

	private SoundPoolUtil(Context context) {
		super();
		this.context = context;
		initSounds();
	}

	/**
	 * Singleton; the first Context wins and later calls ignore their argument.
	 */
	public static SoundPoolUtil getSoundPool(Context context) {
		if (mSoundPoolUtil == null)
			mSoundPoolUtil = new SoundPoolUtil(context);
		return mSoundPoolUtil;
	}

	public void initSounds() {

		// Allows up to 100 streams playing at once; the volume is read once here and is not
		// refreshed on later volume changes.
		soundPool = new SoundPool(100, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new HashMap<Integer, Integer>();
		loadingMap = new HashMap<Integer, int[]>();
		streamMap = new HashMap<Integer, Integer>();

		AudioManager mgr = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

	}

	/**
	 * Sound ID is the key of soundPoolMap; each sample plays as soon as it has loaded without
	 * error, with the sound ID and loop count of the call that loaded it, even though each call
	 * replaces the previous listener.
	 */
	public void loadSfx(final int raw, final int ID, final int number) {
		soundPoolMap.put(ID, soundPool.load(context, raw, ID));
		loadingMap.put(soundPoolMap.get(ID), new int[] { ID, number });
		/**监听是否加载结束**/
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				int[] sfx = loadingMap.remove(sampleId);
				if (status == 0 && sfx != null) {
					streamMap.put(sfx[0], soundPool.play(sampleId, streamVolume, streamVolume, 1, sfx[1], 1.0f));
				}

			}
		});
	}

	// sound为音效的ID，uLoop为循环播放的次数
	public void play(int sound, int uLoop) {
		// Loop count follows SoundPool rules: 0 plays once and -1 loops forever. Throws
		// NullPointerException if the ID was never loaded.
		streamMap.put(sound, soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1,
				uLoop, 1.0f));
	}
	
	  /**停止**/
	public void stop(){
		// Only the stream last played under ID 1 is stopped.
		if(streamMap.get(1)!=null){
			soundPool.stop(streamMap.get(1));
		}
	}

}
