/*
 * Runs on its own thread to finish one request: it checks the URL in request.ac_2.j with l.a, and
 * when request.ac_2.i is set it calls n.a on that URL to get a string, hands it to d.a, writes it
 * with m_2.a under a per-message directory and stores the resulting path in request.ac_2.n. Each
 * outcome is reported through ServiceInterface.a with the message id: 996, 1014 or 1021 on the
 * failing branches, or the constructor's flag on success. Success then calls h.access$2100 with
 * the parent and request. Path pieces come from a string table built once in the static
 * initializer.
 */
package cn.jpush.android.a;

import android.content.Context;

import cn.jpush.android.service.ServiceInterface;

final class i extends Thread {

	final h parent;

	/**
	 * Supplies the URL (ac_2.j), the message id (c), the f() choice between two directory layouts,
	 * and the field (ac_2.n) that receives the stored path.
	 */
	final h request;

	final Context context;

	/**
	 * Status code reported through ServiceInterface.a on success, on both the plain branch and the
	 * stored-data branch.
	 */
	final int flag;

	i(h parent, h request, Context ctx, int flag) {
		this.parent = parent;
		this.request = request;
		this.context = ctx;
		this.flag = flag;
	}

	@Override
	public final void run() {
		String url = request.ac_2.j;
		String msgId = request.c;

		// When l.a rejects the URL, only code 996 is reported and nothing else runs.
		if(!l.a(url)) {
			ServiceInterface.a(request.c, 996, context);
		} else {
			if (request.ac_2.i) {
				String imgData = null;
				String imgUrl;
				boolean hasData = false;

				int count = 0;
				// At most four attempts (count 0 to 3). The loop stops at the first result for
				// which n.a returns false; for example, success on the second try leaves count at
				// 1.
				do {
					if (count >= 4)
						break;
					imgData = cn.jpush.android.c.n.a(url, 5, 5000L);

					if (!cn.jpush.android.c.n.a(imgData)) {
						hasData = true;
						break;
					}
					count++;
				} while (true);

				// After four failed attempts, both 1014 and 1021 are reported, the latter with a
				// value from c.a.b for the URL, and r.b() runs before returning.
				if (!hasData) {
					ServiceInterface.a(msgId, 1014, context);
					ServiceInterface.a(msgId, 1021, cn.jpush.android.c.a.b(context, url), context);
					cn.jpush.android.c.r.b();
					return;
				}

				imgUrl = url.substring(0, url.lastIndexOf("") + 1);

				// A false result from d.a ends the task with 1014 and nothing is written.
				if (!d.a(request.ac_2.k, context, imgUrl, msgId, request.f())) {
					cn.jpush.android.c.r.b();
					ServiceInterface.a(msgId, 1014, context);
					return;
				}

				String fileDir;
				// f() selects the layout: the directory from k.b plus msgId plus the second table
				// entry, or the directory from k.a plus msgId.
				if (request.f()) {
					fileDir = cn.jpush.android.c.k.b(context, msgId);
					fileDir = fileDir + msgId + strings[1];
				} else {
					fileDir = cn.jpush.android.c.k.a(context, msgId);
					fileDir = fileDir + msgId;
				}
				// The stored path is set, with the first table entry as its prefix, and the
				// success flag reported only after m_2.a succeeds; a failed write reports 1014
				// instead.
				if (cn.jpush.android.c.m_2.a(fileDir, imgData, context)) {
					request.ac_2.n = strings[0] + fileDir;
					ServiceInterface.a(msgId, flag, context);
					h.access$2100(parent, request, context);
				} else {
					ServiceInterface.a(msgId, 1014, context);
				}
			} else {
				// Without ac_2.i nothing is stored, so the success flag is reported and the parent
				// is called straight away.
				ServiceInterface.a(request.c, flag, context);
				h.access$2100(parent, request, context);
			}
		}
	}

	private static final String[] strings;

	// XOR-decodes the string table
	static {
		String[] encoded = new String[] { "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int key;
				// The key cycles through five values by character position, so position 5 reuses
				// the key of position 0.
				switch (j % 5) {
				case 0:
					key = 56;
					break;
				case 1:
					key = 96;
					break;
				case 2:
					key = 15;
					break;
				case 3:
					key = 3;
					break;
				default:
					key = 98;
					break;
				}
				chars[j] = (char) (key ^ chars[j]);
			}
			// intern() makes each decoded entry the canonical shared String instance.
			decoded[index] = (new String(chars)).intern();
		}
		strings = decoded;
	}
}
