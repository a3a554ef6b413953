// Stand-in for the camera recorder library's com.qd.recorder.FFmpegRecorderActivity (not to be had;
// there is no camera here). "录制" writes six solid-colour frames as JPEG covers and a 3 s video of
// them (Motion-JPEG in an .mp4 file) into the app's image cache folder. Type 4 (chat, web page) returns
// them at once; other types go on to VideoPublishUi, as the callers that only start this screen
// expect. Either way a finished recording returns RESULT_OK with "videoUrl", "videoImgs" (first = cover).
package com.qd.recorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.elnera.alarm.ui.activity.VideoPublishUi;
import com.elnera.alarm.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FFmpegRecorderActivity extends Activity implements View.OnClickListener {

	private static final int FRAMES = 6;
	private static final int FRAME_MS = 500;
	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button record = new Button(this);
		record.setText("录制");
		record.setOnClickListener(this);
		setContentView(record);
	}

	@Override
	public void onClick(View v) {
		ArrayList<String> imgs = new ArrayList<String>();
		List<byte[]> frames = new ArrayList<byte[]>();
		String videoPath = new File(FileUtil.getImageCachePath(), "rec_" + UUID.randomUUID() + ".mp4").getAbsolutePath();
		try {
			for (int i = 0; i < FRAMES; i++) {
				Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
				new Canvas(bitmap).drawColor(Color.HSVToColor(new float[] { i * 360f / FRAMES, 0.6f, 0.9f }));
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
				bitmap.recycle();
				String imgPath = Util.createImagePath(this);
				FileOutputStream out = new FileOutputStream(imgPath);
				jpeg.writeTo(out);
				out.close();
				imgs.add(imgPath);
				frames.add(jpeg.toByteArray());
			}
			writeMp4(new File(videoPath), frames);
		} catch (IOException e) {
			e.printStackTrace();
			finish();
			return;
		}
		Intent result = new Intent();
		result.putExtra("videoUrl", videoPath);
		result.putStringArrayListExtra("videoImgs", imgs);
		if (getIntent().getIntExtra("type", 1) != 4) {
			Intent publish = new Intent(this, VideoPublishUi.class);
			publish.putExtras(result);
			publish.putExtra("type", getIntent().getIntExtra("type", 1));
			publish.putExtra("recordID", getIntent().getLongExtra("recordID", 0));
			publish.putExtra("videoLength", FRAMES * FRAME_MS / 1000);
			startActivity(publish);
		}
		setResult(RESULT_OK, result);
		finish();
	}

	/** An MP4 file (ISO BMFF) with one Motion-JPEG video track holding the frames in order. */
	private static void writeMp4(File file, List<byte[]> frames) throws IOException {
		int n = frames.size();
		int duration = n * FRAME_MS;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		Object[] sizes = new Object[n];
		for (int i = 0; i < n; i++) {
			data.write(frames.get(i));
			sizes[i] = frames.get(i).length;
		}
		Object[] matrix = { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 };
		byte[] ftyp = box("ftyp", "isom", 0x200, "isommp41");
		byte[] moov = box("moov",
				box("mvhd", 0, 0, 0, 1000, duration, 0x10000, (short) 0x100, new byte[10], matrix, new byte[24], 2),
				box("trak",
						box("tkhd", 3, 0, 0, 1, 0, duration, new byte[8], 0, 0, matrix, WIDTH << 16, HEIGHT << 16),
						box("mdia",
								box("mdhd", 0, 0, 0, 1000, duration, (short) 0x55c4, (short) 0),
								box("hdlr", 0, 0, "vide", new byte[13]),
								box("minf",
										box("vmhd", 1, 0, 0),
										box("dinf", box("dref", 0, 1, box("url ", 1))),
										box("stbl",
												box("stsd", 0, 1, box("jpeg", new byte[6], (short) 1, new byte[16], (short) WIDTH, (short) HEIGHT,
														0x480000, 0x480000, 0, (short) 1, new byte[32], (short) 24, (short) -1)),
												box("stts", 0, 1, n, FRAME_MS),
												box("stsc", 0, 1, 1, n, 1),
												box("stsz", 0, 0, n, sizes),
												box("stco", 0, 1, ftyp.length + 8))))));
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.write(ftyp);
		out.writeInt(8 + data.size());
		out.writeBytes("mdat");
		data.writeTo(out);
		out.write(moov);
		out.close();
	}

	/** A box: its size, its type, then the parts (ints, shorts, ASCII text, bytes, nested arrays). */
	private static byte[] box(String type, Object... parts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		out.writeBytes(type);
		put(out, parts);
		byte[] b = bytes.toByteArray();
		b[0] = (byte) (b.length >>> 24);
		b[1] = (byte) (b.length >>> 16);
		b[2] = (byte) (b.length >>> 8);
		b[3] = (byte) b.length;
		return b;
	}

	private static void put(DataOutputStream out, Object[] parts) throws IOException {
		for (Object p : parts) {
			if (p instanceof Integer) {
				out.writeInt((Integer) p);
			} else if (p instanceof Short) {
				out.writeShort((Short) p);
			} else if (p instanceof String) {
				out.writeBytes((String) p);
			} else if (p instanceof byte[]) {
				out.write((byte[]) p);
			} else {
				put(out, (Object[]) p);
			}
		}
	}
}
