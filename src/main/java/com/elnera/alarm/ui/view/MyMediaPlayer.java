/*
 * Plays a voice file through one shared player and switches the audio mode when the proximity
 * sensor changes. The class extends MediaPlayer, but its playback runs on a wrapped MediaPlayer,
 * and the overridden methods and voice methods forward to that inner player. startVoice registers
 * for proximity events and starts playback, and stopVoice unregisters and stops. onSensorChanged
 * restarts the stored file from the start in the new audio mode.
 */
package com.elnera.alarm.ui.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.elnera.alarm.model.AlarmApplication;

import java.io.File;
import java.io.FileInputStream;

public class MyMediaPlayer extends MediaPlayer implements SensorEventListener{
	private static MyMediaPlayer myMediaPlayer;
	private boolean hasCompletionListener = false;
	private OnCompletionListener completionListener;
	private MediaPlayer mediaPlayer;
	private AudioManager audiomanager;
	private String voiceFilePath;
	private SensorManager mSenserManager;
	
	/**
	 * Private, so instances come only from getInstence.
	 */
	private MyMediaPlayer() {
		mediaPlayer = new MediaPlayer();
		audiomanager = (AudioManager) AlarmApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
	}
	
	public static MyMediaPlayer getInstence(){
		if(myMediaPlayer == null)
			myMediaPlayer = new MyMediaPlayer();
		return myMediaPlayer;
	}
	
	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		this.completionListener = listener;
		// The listener is stored and also forwarded to the inner player, which is the one that
		// actually completes.
		mediaPlayer.setOnCompletionListener(listener);
		hasCompletionListener = true;
	}
	
	public void removeOnCompletionListener(){
		this.completionListener = null;
		mediaPlayer.setOnCompletionListener(null);
		hasCompletionListener = false;
	}
	
	public boolean hasOnCompletionListener(){
		return hasCompletionListener;
	}
	
	public OnCompletionListener getCurrentCompletionListener(){
		return completionListener;
	}
	
	public void startVoice(String voice){
		try {
			// Registers the proximity listener on every call, including the restarts from
			// onSensorChanged.
			mSenserManager = (SensorManager) AlarmApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
	        mSenserManager.registerListener(this, mSenserManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
	                SensorManager.SENSOR_DELAY_NORMAL);
			this.voiceFilePath = voice;
			File file = new File(voice);
			FileInputStream fis = new FileInputStream(file);
			// reset clears any earlier source so a new one can be set. prepare is synchronous and
			// blocks until the file is ready.
			mediaPlayer.reset();  
			mediaPlayer.setDataSource(fis.getFD());
			mediaPlayer.prepare();  
			mediaPlayer.start();
			if(fis != null)
				fis.close();
		} catch (Exception e) {
			// Any failure, such as a missing file, is only logged, and playback does not start.
			Log.e(MyMediaPlayer.class.getName(), e.getMessage());
		}
	}
	
	public void pauseVoice(){
		if(mediaPlayer != null)
			mediaPlayer.pause();
	}
	
	public void stopVoice(){
		if(mSenserManager != null)
			mSenserManager.unregisterListener(this);
		if(mediaPlayer != null)
			mediaPlayer.stop();
	}
	
	@Override
	public boolean isPlaying() {
		return mediaPlayer == null ? false : mediaPlayer.isPlaying();
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {}

	// switch between speaker and earpiece depending on the proximity reading, then restart playback
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_PROXIMITY){
			float distance = event.values[0];
			// The proximity value is in centimetres. A reading of 8.0 picks normal mode, while 0.0
			// or 12.0 picks in-call mode. Either path restarts playback only when something is
			// already playing.
			if( distance >= 5.0 && distance <= 10.0){
				if(mediaPlayer != null && mediaPlayer.isPlaying()){
					audiomanager.setMode(AudioManager.MODE_NORMAL);
					mediaPlayer.stop();
					startVoice(voiceFilePath);
				}
			}else{
				if(mediaPlayer != null && mediaPlayer.isPlaying()){
					audiomanager.setMode(AudioManager.MODE_IN_CALL);
					mediaPlayer.stop();
					startVoice(voiceFilePath);
				}
			}
		}
	}
}
