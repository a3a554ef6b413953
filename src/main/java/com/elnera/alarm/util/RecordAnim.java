/*
 * Background thread that polls the recorder's loudness every 200 ms while Constant.ANIM_PLAYING is
 * true. It posts a level to a handler that swaps the button's amplitude image. The handler binds
 * to the looper of the thread that constructs this object, so construct it on the UI thread.
 * Clearing ANIM_PLAYING ends the loop.
 */
package com.elnera.alarm.util;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageButton;

import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;

public class RecordAnim extends Thread {

	private MediaRecorder recorder;
	private ImageButton animView;

	public RecordAnim(MediaRecorder record, ImageButton view) {
		this.recorder = record;
		this.animView = view;
	}

	@Override
	public void run() {
		super.run();
		while (Constant.ANIM_PLAYING) {
			// 响度
			int x = recorder.getMaxAmplitude();

			// 按响度分档
			x = (10 * x) / 32768;
			// getMaxAmplitude tops out at 32767, so levels run from 0 to 9; for example, 16000
			// gives 160000 / 32768 = 4.
			handler.obtainMessage(0, x).sendToTarget();// 将消息发送到消息队列

			// 200ms刷新一次图标
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int x = (Integer) msg.obj;
			switch (x) {
			case 0:
				animView.setBackgroundResource(R.drawable.amp1);
				break;
			case 1:
				animView.setBackgroundResource(R.drawable.amp2);
				break;
			case 2:
				animView.setBackgroundResource(R.drawable.amp3);
				break;
			case 3:
				animView.setBackgroundResource(R.drawable.amp4);
				break;
			case 4:
				animView.setBackgroundResource(R.drawable.amp5);
				break;
			case 5:
				animView.setBackgroundResource(R.drawable.amp6);
				break;
			case 6:
				animView.setBackgroundResource(R.drawable.amp7);
				break;
			// Levels 7 and above leave the current image in place.
			default:
				break;
			}
		}
	};
}
