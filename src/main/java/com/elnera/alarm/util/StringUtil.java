/*
 * Holds small string helpers plus form checks on EditText fields. Each field check reads and trims
 * the text and picks the first rule that fails. It hands the message to showError, which marks the
 * field and returns the same text, so a null return means the input passed.
 */
package com.elnera.alarm.util;

import android.widget.EditText;

import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.ChatMessageInfo;
import com.elnera.alarm.model.SystemNoticeMessageInfo;

import org.apache.commons.codec.binary.StringUtils;

import java.util.regex.Pattern;

/**
 * 字符串工具类。校验方法返回错误提示，输入合法时返回 null。
 */
public class StringUtil {

	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean isEmptyString(String str) {
		return str == null || str.length() == 0;
	}

	public static byte[] getBytesUtf8(String str) {
		return StringUtils.getBytesUtf8(str);
	}

	public static String newStringUtf8(byte[] bytes) {
		return StringUtils.newStringUtf8(bytes);
	}

	/**
	 * 按登录用户区分的缓存文件名，如 "key_12"
	 */
	public static String getCacheKeyByLoginUserID(String key) {
		// Reads the userid saved in settings, so with no saved id the key ends in "_0".
		return key + "_" + AlarmApplication.getInstance().getSettings().getInt("userid", 0);
	}

	public static boolean isHttpUrl(String url) {
		if (url == null) {
			return false;
		}
		String lower = url.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public static String removeAllSpace(String str) {
		return str == null ? null : str.replaceAll("\\s", "");
	}

	/**
	 * 未读数角标，超过99显示 "99+"
	 */
	public static String getShowNumStr(int num) {
		// 99 stays "99" and 100 becomes "99+"; zero and negative numbers pass through as plain
		// numbers.
		return num > 99 ? "99+" : String.valueOf(num);
	}

	public static String isValidateEmail(String email) {
		if (isEmptyString(email)) {
			return "请输入邮箱";
		}
		if (!EMAIL_PATTERN.matcher(email).matches()) {
			return "邮箱格式不正确";
		}
		return null;
	}

	public static String isValidateEmail(EditText editText) {
		return showError(editText, isValidateEmail(editText.getText().toString().trim()));
	}

	/**
	 * 密码：6~30位，不能有空格
	 */
	public static String isValidatePwd(EditText editText) {
		String pwd = editText.getText().toString().trim();
		String error = null;
		if (isEmptyString(pwd)) {
			error = "请输入密码";
		} else if (pwd.length() < 6 || pwd.length() > 30) {
			error = "密码长度必须介于6~30位";
		} else if (pwd.contains(" ")) {
			error = "密码不允许有空格";
		}
		return showError(editText, error);
	}

	public static String isValidateUname(EditText editText) {
		String error = isEmptyString(editText.getText().toString().trim()) ? "请输入昵称" : null;
		return showError(editText, error);
	}

	// 校验失败时在输入框上提示
	private static String showError(EditText editText, String error) {
		if (error != null) {
			editText.setError(error);
			editText.requestFocus();
		}
		return error;
	}

	/**
	 * 会话列表里显示的最后一条聊天消息
	 */
	public static String getLastMsgStrByChatMessageInfo(ChatMessageInfo msg) {
		switch (msg.getMsgType()) {
		case 2:
			return "[图片]";
		case 3:
			return "[语音]";
		case 11:
			return "[礼物]";
		case 12:
			return "[视频]";
		default:
			return msg.getMsg();
		}
	}

	/**
	 * 会话列表里显示的最后一条系统通知，有标题时显示标题
	 */
	public static String getLastMsgStrBySystemNoticeMessageInfo(SystemNoticeMessageInfo msg) {
		return isEmptyString(msg.title) ? msg.msg : msg.title;
	}
}
