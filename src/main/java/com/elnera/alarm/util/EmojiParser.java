/*
 * Replaces emoji in a string with bracketed local face codes, one code point at a time. The
 * constructor fills emojiMap once from a fixed table, and getInstance hands out the single shared
 * parser. parseEmoji walks the input by code point, so characters outside the basic plane (two
 * chars each) are looked up whole rather than as halves.
 */
package com.elnera.alarm.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 把 iOS 发来的 unicode emoji 换成本地表情代码（ExpressionUtil 的 normalFaceMap，如 "[飞吻]"），
 * 没有对应表情的 emoji 原样保留
 */
public class EmojiParser {

	private static EmojiParser instance;

	/** emoji 码点 -> 本地表情代码 */
	private final Map<Integer, String> emojiMap = new HashMap<Integer, String>();

	private EmojiParser() {
		// Each row pairs an Integer code point with its face code; the casts in the loop below
		// rely on that shape.
		Object[][] table = {
				{ 0x1F644, "[白眼]" }, { 0x1F608, "[卑鄙]" }, { 0x1F618, "[飞吻]" }, { 0x1F620, "[愤怒]" },
				{ 0x1F604, "[憨笑]" }, { 0x1F632, "[惊讶]" }, { 0x1F62D, "[哭泣]" }, { 0x1F613, "[流汗]" },
				{ 0x1F60A, "[买乖]" }, { 0x1F60B, "[卖萌]" }, { 0x1F624, "[闷火]" }, { 0x1F92E, "[呕吐]" },
				{ 0x1F61E, "[衰]" }, { 0x1F911, "[贪婪]" }, { 0x1F611, "[无神]" }, { 0x1F612, "[无语]" },
				{ 0x1F60D, "[喜爱]" }, { 0x1F60F, "[阴险]" }, { 0x1F60E, "[装酷]" }, { 0x1F44C, "[OK]" },
				{ 0x2764, "[爱心]" }, { 0x1F61C, "[扮鬼脸]" }, { 0x1F64F, "[抱拳]" }, { 0x1F940, "[凋谢]" },
				{ 0x1F4AA, "[奋斗]" }, { 0x1F631, "[惊悚]" }, { 0x1F62A, "[困]" }, { 0x1F97A, "[怜悯]" },
				{ 0x1F339, "[玫瑰]" }, { 0x1F44D, "[强]" }, { 0x1F44A, "[拳头]" }, { 0x270C, "[胜利]" },
				{ 0x1F614, "[叹气]" }, { 0x1F92D, "[偷笑]" }, { 0x1F494, "[心碎]" }, { 0x1F616, "[折磨]" },
				{ 0x1F437, "[猪头]" } };
		for (Object[] row : table) {
			emojiMap.put((Integer) row[0], (String) row[1]);
		}
	}

	public static synchronized EmojiParser getInstance(Context context) {
		if (instance == null) {
			instance = new EmojiParser();
		}
		return instance;
	}

	public String parseEmoji(String content) {
		StringBuilder sb = new StringBuilder(content.length());
		int i = 0;
		while (i < content.length()) {
			int codePoint = content.codePointAt(i);
			// Characters above U+FFFF take two chars, so next skips the whole surrogate pair: for
			// 0x1F618 next is i + 2, while for 0x2764 it is i + 1.
			int next = i + Character.charCount(codePoint);
			String face = emojiMap.get(codePoint);
			if (face == null) {
				sb.append(content, i, next);
			} else {
				sb.append(face);
				// 去掉紧跟的变体选择符 U+FE0F（如 "❤️"）
				if (next < content.length() && content.charAt(next) == '\uFE0F') {
					next++;
				}
			}
			i = next;
		}
		return sb.toString();
	}
}
