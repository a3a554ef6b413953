/*
 * Static helpers for a chat client. They turn bracketed face tokens and [e]...[/e] tags in message
 * text into inline image spans, build the JSON for an outgoing chat message, format voice lengths,
 * derive chat file names and report device and network details. convetAllFaceToStr runs the tag
 * pass first and then the face-token pass over its result. Both face maps are filled once in the
 * static block and shared. buildPattern reads them through getFaceMap and rebuilds its regex on
 * every call to convetLocalFaceToStr.
 */
package com.elnera.alarm.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.alibaba.fastjson.JSONObject;
import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.ChatMessageInfo;
import com.elnera.alarm.model.User;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class ExpressionUtil {

	public static int[] levelImgIds = { R.drawable.silver_diamond_icon, R.drawable.yellow_diamond_icon, R.drawable.purple_diamond_icon };

	// key是带[]的表情名，value是对应的图片资源
	private static Map<String, Integer> normalFaceMap = new LinkedHashMap<String, Integer>();
	/**
	 * Tokens found in this map get the larger second_face_width size. LinkedHashMap keeps
	 * insertion order, which sets the order of the alternatives in the built regex.
	 */
	private static Map<String, Integer> secondFaceMap = new LinkedHashMap<String, Integer>();
	static {
		// Every key starts with "[" and ends with its only "]", so no key is a prefix of another
		// and the regex alternation order cannot change which token matches.
		normalFaceMap.put("[白眼]", R.drawable.a1001);
		normalFaceMap.put("[卑鄙]", R.drawable.a1002);
		normalFaceMap.put("[鼻血]", R.drawable.a1003);
		normalFaceMap.put("[飞吻]", R.drawable.a1004);
		normalFaceMap.put("[愤怒]", R.drawable.a1005);
		normalFaceMap.put("[憨笑]", R.drawable.a1006);
		normalFaceMap.put("[惊讶]", R.drawable.a1007);
		normalFaceMap.put("[哭泣]", R.drawable.a1008);
		normalFaceMap.put("[流汗]", R.drawable.a1009);
		normalFaceMap.put("[买乖]", R.drawable.a1010);
		normalFaceMap.put("[卖萌]", R.drawable.a1011);
		normalFaceMap.put("[闷火]", R.drawable.a1012);
		normalFaceMap.put("[呕吐]", R.drawable.a1013);
		normalFaceMap.put("[衰]", R.drawable.a1014);
		normalFaceMap.put("[贪婪]", R.drawable.a1015);
		normalFaceMap.put("[无神]", R.drawable.a1016);
		normalFaceMap.put("[无语]", R.drawable.a1017);
		normalFaceMap.put("[喜爱]", R.drawable.a1018);
		normalFaceMap.put("[阴险]", R.drawable.a1019);
		normalFaceMap.put("[装酷]", R.drawable.a1020);
		normalFaceMap.put("[OK]", R.drawable.a1021);
		normalFaceMap.put("[爱心]", R.drawable.a1022);
		normalFaceMap.put("[傲慢]", R.drawable.a1023);
		normalFaceMap.put("[扮鬼脸]", R.drawable.a1024);
		normalFaceMap.put("[抱拳]", R.drawable.a1025);
		normalFaceMap.put("[凋谢]", R.drawable.a1026);
		normalFaceMap.put("[奋斗]", R.drawable.a1027);
		normalFaceMap.put("[惊悚]", R.drawable.a1028);
		normalFaceMap.put("[抠鼻]", R.drawable.a1029);
		normalFaceMap.put("[困]", R.drawable.a1030);
		normalFaceMap.put("[怜悯]", R.drawable.a1031);
		normalFaceMap.put("[玫瑰]", R.drawable.a1032);
		normalFaceMap.put("[强]", R.drawable.a1033);
		normalFaceMap.put("[拳头]", R.drawable.a1034);
		normalFaceMap.put("[胜利]", R.drawable.a1035);
		normalFaceMap.put("[叹气]", R.drawable.a1036);
		normalFaceMap.put("[偷笑]", R.drawable.a1037);
		normalFaceMap.put("[心碎]", R.drawable.a1038);
		normalFaceMap.put("[折磨]", R.drawable.a1039);
		normalFaceMap.put("[猪头]", R.drawable.a1040);

		secondFaceMap.put("[表情-美羊-冷酷]", R.drawable.b001);
		secondFaceMap.put("[表情-美羊-卖萌]", R.drawable.b002);
		secondFaceMap.put("[表情-美羊-哼哈]", R.drawable.b003);
		secondFaceMap.put("[表情-美羊-喜爱]", R.drawable.b004);
		secondFaceMap.put("[表情-美羊-嘲笑]", R.drawable.b005);
		secondFaceMap.put("[表情-美羊-恶心]", R.drawable.b006);
		secondFaceMap.put("[表情-美羊-惊秫]", R.drawable.b007);
		secondFaceMap.put("[表情-美羊-惊讶]", R.drawable.b008);
		secondFaceMap.put("[表情-美羊-想你了]", R.drawable.b009);
		secondFaceMap.put("[表情-美羊-暴汗]", R.drawable.b010);
		secondFaceMap.put("[表情-美羊-掉节操]", R.drawable.b011);
		secondFaceMap.put("[表情-美羊-无语]", R.drawable.b012);
		secondFaceMap.put("[表情-美羊-杀人]", R.drawable.b013);
		secondFaceMap.put("[表情-美羊-献花]", R.drawable.b014);
		secondFaceMap.put("[表情-美羊-疑问]", R.drawable.b015);
		secondFaceMap.put("[表情-美羊-鄙视]", R.drawable.b016);
	}

	/**
	 * Five values at fixed positions: IMEI, app version, device model, OS release and the provider
	 * code from getProvidersName.
	 */
	public static String[] getPhoneState() {
		String[] phoneState = { Utils.getImei(AlarmApplication.getInstance()), Utils.getVersionStr(), android.os.Build.MODEL,
				android.os.Build.VERSION.RELEASE, getProvidersName() };
		return phoneState;
	}

	/**
	 * 获取运营商信息（WiFi连接时返回"1"）
	 * 
	 * @return
	 */
	public static String getProvidersName() {
		// Stays "0" when Wi-Fi is not connected and the IMSI has none of the prefixes below, or
		// when the lookup throws.
		String ProvidersName = "0";
		// IMSI
		// 国际移动用户识别码（IMSI：International Mobile Subscriber Identification
		// Number）是区别移动用户的标志，
		// 储存在SIM卡中，可用于区别移动用户的有效信息。IMSI由MCC、MNC、MSIN组成，
		// 其中MCC为移动国家号码，由3位数字组成，
		// 唯一地识别移动客户所属的国家，我国为460；MNC为网络id，由2位数字组成，
		// 用于识别移动客户所归属的移动网络，中国移动为00，中国联通为01,中国电信为03；MSIN为移动客户识别码，采用等长11位数字构成。
		// 唯一地识别国内GSM移动通信网中移动客户。所以要区分是移动还是联通，只需取得SIM卡中的MNC字段即可
		TelephonyManager tm = (TelephonyManager) AlarmApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) AlarmApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is checked before the SIM, so a connected Wi-Fi returns "1" even when a SIM is
		// present.
		NetworkInfo.State state = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		// 如果是WiFi连接
		if (NetworkInfo.State.CONNECTED == state) {
			ProvidersName = "1";
			return ProvidersName;
		}

		try {
			// A null IMSI makes startsWith throw, and the catch below then leaves the result at
			// "0".
			String IMSI = tm.getSubscriberId();
			// 如果IMSI号存在，按如下转换
			if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
				ProvidersName = "2";
			} else if (IMSI.startsWith("46001")) {
				ProvidersName = "3";
			} else if (IMSI.startsWith("46003")) {
				ProvidersName = "4";
			}
			return ProvidersName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ProvidersName;
	}

	/**
	 * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results. For example, 3 dip at density
		// 1.5 gives 4.5 + 0.5 = 5.0, so the result is 5.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * voiceLength is in milliseconds and is truncated to whole seconds. For example, 125000 gives
	 * "2:5" and 3725000 gives "1:2:5" (3725 − 3600 − 2·60 = 5), with no zero padding.
	 */
	public static String countVoiceTime(int voiceLength) {
		int totalSecond = voiceLength / 1000;
		int min = totalSecond / 60;
		int hour = min / 60;
		String time;
		// Up to 70 seconds the result is the plain second count plus one. For example, 5400 ms
		// gives 5 and then "6".
		if (totalSecond <= 70) {
			time = (totalSecond + 1) + "";
		} else if (min > 0 && hour <= 0) {
			time = min + ":" + totalSecond % 60;
		} else if (hour > 0) {
			time = hour + ":" + min % 60 + ":" + (totalSecond - hour * 3600 - min % 60 * 60);
		} else {
			time = (totalSecond + 1) + "";
		}

		return time;
	}

	/**
	 * Needs a logged-in user, because the user's fields are read without a null check. The outer
	 * object is always the same; only "data" depends on msgType.
	 */
	public static String returnSendMsg(int keyID, int msgType, ChatMessageInfo msg, int isPay) {
		User user = AlarmApplication.getInstance().getLoginUser();
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("msgID", Constant.MSG_ID.ONLINE_MSG);
		jsonObj.put("toUserID", keyID);
		jsonObj.put("type", msgType);
		jsonObj.put("isPay", isPay);
		jsonObj.put("appID", Constant.APPID);
		JSONObject uJson = new JSONObject();
		uJson.put("uname", user.getUname());
		uJson.put("img", user.getImg());
		uJson.put("sex", user.getSex());
		uJson.put("userID", user.getUserID());
		jsonObj.put("fromUser", uJson);

		JSONObject dataJsonObject = new JSONObject();
		switch (msgType) {
		case 1:// TEXT
			dataJsonObject.put("msg", msg.getMsg());
			break;
		case 2:// image
			// Only the part after the last '/' is sent, so "/x/chat/a.jpg" becomes "a.jpg". A path
			// with no '/' gives lastIndexOf −1, and +1 keeps the whole string.
			dataJsonObject.put("img", msg.img.substring(msg.img.lastIndexOf("/") + 1));
			break;
		case 3:// voice
			dataJsonObject.put("voice", msg.voice.substring(msg.voice.lastIndexOf("/") + 1));
			dataJsonObject.put("length", msg.length);
			break;
		case 11:// gift
			// Expects msg text of the form "int@@int". For example, "3@@12" puts 3 under "msg" and
			// 12 under "giftID". Fewer parts or non-numeric parts throw.
			String[] strs = msg.getMsg().split("@@");
			dataJsonObject.put("giftID", Integer.valueOf(strs[1]));
			dataJsonObject.put("msg", Integer.valueOf(strs[0]));
			break;
		case 12:// video
			// Unlike image and voice, the video case sends the full img and video values
			// unchanged, plus a fixed caption.
			dataJsonObject.put("img", msg.img);
			dataJsonObject.put("video", msg.video);
			dataJsonObject.put("msg", "给您发送了一个视频~");
			break;
		// Other types send an empty "data" object.
		default:
			break;
		}
		jsonObj.put("data", dataJsonObject);
		return jsonObj.toJSONString();
	}

	public static String getVideoMsgContent(String imgFileName, String videoFileName) {
		// Uses the same "@@" separator that returnSendMsg splits gift text on.
		return "我给你发了一段专属秀@@" + imgFileName + "@@" + videoFileName;
	}

	public static String getGifgMsgContent(int giftId) {
		return "亲，我刚送了一份礼物给您，希望你喜欢哟！@@" + giftId;
	}

	public static String getChatImgName(String userid, String fileName) {

		// Drops the last four characters, which fits a dot plus a three-letter extension. For
		// example, ("u1", "abc.png") gives "u1/abc.jpg". Names shorter than four characters throw
		// StringIndexOutOfBoundsException.
		return userid + File.separator + fileName.substring(0, fileName.length() - 4) + ".jpg";
	}

	public static String getChatVideoName(String userid, String fileName) {

		return userid + File.separator + fileName.substring(0, fileName.length() - 4) + ".mp4";
	}

	/**
	 * 建立表情匹配正则
	 * 
	 * @return Pattern 表情匹配正则表达式
	 */
	private static Pattern buildPattern() {
		// Each token is quoted so that its brackets match literally. The tokens are joined with
		// '|' inside one capturing group.
		StringBuffer patternString = new StringBuffer();
		patternString.append('(');
		for (Map.Entry<String, Integer> entry : getFaceMap(0).entrySet()) {
			patternString.append(Pattern.quote(entry.getKey()));
			patternString.append('|');
		}
		for (Map.Entry<String, Integer> entry : getFaceMap(1).entrySet()) {
			patternString.append(Pattern.quote(entry.getKey()));
			patternString.append('|');
		}
		// Swaps the trailing '|' for ')', which gives the form "(\Q[白眼]\E|...|\Q[表情-美羊-鄙视]\E)".
		patternString.replace(patternString.length() - 1, patternString.length(), ")");
		return Pattern.compile(patternString.toString());
	}

	/**
	 * 将文本中的表情符号转换为表情图片 (整体)
	 * 
	 * @param text
	 *            文本
	 * @return SpannableString 转换后的文本
	 */
	public static SpannableString convetAllFaceToStr(Context context, CharSequence text) {
		// A null text, or any exception, yields an empty SpannableString. That includes the
		// failure when the tag pass returns null and the second pass then wraps it.
		try {
			if (text != null) {
				SpannableString ss = convetIOSFaceToStr(context, text.toString());
				// SpannableString copies spans from a Spanned source, so the images set by the tag
				// pass survive into the second pass's result.
				return convetLocalFaceToStr(context, ss);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new SpannableString("");
	}

	/**
	 * 将文本中以[]包含的字符串转换为表情图片 (本地表情图)
	 * 
	 * @param mContext
	 *            上下文
	 * @param text
	 *            文本
	 * @return SpannableString 转换后的文本
	 */
	public static SpannableString convetLocalFaceToStr(Context mContext, CharSequence text) {
		SpannableString builder = new SpannableString(text);
		// The face-token pass matches against the text it is given, so its span offsets line up
		// with the copied builder.
		Matcher m = buildPattern().matcher(text);
		while (m.find()) {
			int resId = 0;
			int widthDimen = 0;
			// The map that holds the token decides the size. The same dimension is used for width
			// and height, so every face is drawn square.
			if (getFaceMap(0).containsKey(m.group())) {
				resId = getFaceMap(0).get(m.group());
				widthDimen = R.dimen.normal_face_width;
			} else if (getFaceMap(1).containsKey(m.group())) {
				resId = getFaceMap(1).get(m.group());
				widthDimen = R.dimen.second_face_width;
			}
			if (resId != 0) {
				int h = (int) mContext.getResources().getDimension(widthDimen);
				Drawable drawable = mContext.getResources().getDrawable(resId);
				drawable.setBounds(0, 0, h, h);
				ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
				// The span covers the whole token, so the text stays in the string but is drawn as
				// the image, aligned to the line bottom.
				builder.setSpan(imageSpan, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}

	/********************* ios表情 ********************/
	/**
	 * 将文本中以[e][/e]之间包含的字符串转换为表情图片 (IOS表情)
	 * */
	public static SpannableString convetIOSFaceToStr(Context mContext, String content) {

		try {
			// The reluctant group keeps "[e]a[/e][e]b[/e]" as two matches instead of one long one.
			String regex = "\\[e\\](.*?)\\[/e\\]";
			Pattern pattern = Pattern.compile(regex);
			Resources resources = mContext.getResources();
			// The regex runs on EmojiParser's output, not on the raw content. Span offsets
			// therefore refer to this converted string, and it is also the text that gets
			// returned.
			String unicode = EmojiParser.getInstance(mContext).parseEmoji(content);
			Matcher matcher = pattern.matcher(unicode);
			// One size is read once and used for every tag image.
			int h = (int) mContext.getResources().getDimension(R.dimen.text_face_width);
			SpannableString string = new SpannableString(unicode);
			while (matcher.find()) {
				String emo = matcher.group();
				try {
					// The text between the tags names the drawable, e.g. "[e]abc[/e]" ->
					// "emoji_abc", looked up in the app's own package. An id of 0 leaves the
					// text unchanged.
					int id = resources.getIdentifier("emoji_" + emo.substring(emo.indexOf("]") + 1, emo.lastIndexOf("[")), "drawable", mContext.getPackageName());
					if (id != 0) {
						Drawable drawable = resources.getDrawable(id);
						drawable.setBounds(0, 0, h, h);
						ImageSpan span = new ImageSpan(drawable);
						string.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} catch (Exception e) {
					// A failure here returns early with the spans set so far, and any later tags
					// stay as plain text.
					return string;
				}

			}
			return string;

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when the setup before the loop throws; callers then get null.
		return null;
	}

	/**
	 * Index 0 gives the standard faces and 1 the second set. Any other index gets a new empty map.
	 * The first two are the shared static maps, so any change a caller makes to them affects
	 * matching everywhere.
	 */
	public static Map<String, Integer> getFaceMap(int index) {

		if (index == 0) {
			return normalFaceMap;
		} else if (index == 1) {
			return secondFaceMap;
		}

		return new LinkedHashMap<String, Integer>();
	}

}
