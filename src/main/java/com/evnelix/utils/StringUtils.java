/*
 * Reports whether text holds any character from a fixed set of emoji-like ranges:
 * supplementary-plane code points plus several BMP symbol and variation-selector blocks.
 */
package com.evnelix.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    // 表情符号正则表达式
    private static final String EMOJI_REGEX = "[\\x{10000}-\\x{10FFFF}]|[\\u2600-\\u27FF]|[\\u2B00-\\u2BFF]|[\\u2900-\\u297F]|[\\u3200-\\u32FF]|[\\uFE00-\\uFE0F]";
    private static final Pattern EMOJI_PATTERN = Pattern.compile(EMOJI_REGEX);// 匹配表情符号
    // 检测字符串是否包含表情符号
    public static boolean containsEmoji(String text) {
        // Null and empty strings count as having no emoji.
        if (text == null || text.isEmpty()) return false;
        Matcher matcher = EMOJI_PATTERN.matcher(text);
        return matcher.find();
    }
}
