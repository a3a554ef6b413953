/*
 * Records microphone audio as AMR narrowband to a file and enforces a length limit. start checks
 * external storage, creates the parent folder, configures and starts the MediaRecorder, then
 * launches a polling thread. That thread and stop share the result flag that keeps the thread
 * looping, and both update voiceLength. When the limit passes, the thread posts a message with
 * what set to 13 to the handler, so the owner can call stop.
 */
package com.elnera.alarm.util;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {

    final MediaRecorder recorder = new MediaRecorder();
    public final String path;

    private Handler handler;
    /**
     * Limit in milliseconds: 59 seconds. The thread checks once a second with a strict
     * greater-than, so the message goes out on the first check after 59 s have passed, about 60 s
     * in.
     */
    private int MAX_RECORD_TIME = 59*1000;
    private boolean result = true;
    //记录开始录音时间
    private long startTime=0;
    private long voiceLength = 0;

    public AudioRecorder(String path,Handler handler) {
        this.path = sanitizePath(path);
        this.handler = handler;
    }

    /**
     * Resolves the given name inside the directory returned by FileUtil.getImageCachePath, so the
     * recording lives there whatever folder the caller expected.
     */
    private String sanitizePath(String path) {
        if (!path.contains(".")) {
            path += "" ;
        }
        return FileUtil.getImageCachePath().getAbsolutePath() + File.separator + path;
    }

    public void start() throws IOException {
        String state = android.os.Environment.getExternalStorageState();
        if(!state.equals(android.os.Environment.MEDIA_MOUNTED))  {
            throw new IOException("SD Card is not mounted,It is  " + state
                    + ".");
        }

        File directory = new File(path).getParentFile();
        if(!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Path to file could not be created");
        }

        //开始录制
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // MediaRecorder needs the source, then the format, then the encoder and output file, all
        // before prepare, and prepare before start; calling these out of order makes it throw
        // IllegalStateException.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(path);//音频输出路径
        recorder.prepare();
        recorder.start();
        voiceLength = 0;
        startTime = System.currentTimeMillis();
        startProgress();
    }

    public void stop(){
        result = false;
        try {
            recorder.stop();
            recorder.release();
            voiceLength = System.currentTimeMillis()-startTime;
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
        }
    }

    public long getVoiceLength(){
        return voiceLength;
    }

    // 开始线程
    public void startProgress() {
        Thread recordThread = new Thread() {
            @Override
            public void run() {
                // 判断还在录音的时候
                while (result) {
                    voiceLength = System.currentTimeMillis()-startTime;
                    if(voiceLength>MAX_RECORD_TIME){
                        result = false;
                        Message message = new Message();
                        message.what = 13;
                        if (handler != null){
                            handler.sendMessage(message);
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        };
        recordThread.start();
    }

    public MediaRecorder getRecorder() {
        return recorder;
    }

}
