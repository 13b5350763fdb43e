/*
 * Masks phone, bank card and ID numbers in log text with regular expressions. maskSensitive runs
 * the 18-character ID pattern first, then the 15-digit card pattern, then the 11-digit phone
 * pattern. Because earlier replacements insert '*', later patterns cannot match inside them. The
 * lookarounds require that no letter or digit touches the number, so digits inside longer runs are
 * left alone.
 */
package com.zalneto.logger2;

import java.util.regex.Pattern;

public final class LogSanitizer {
    public static final Pattern PHONE_PATTERN = Pattern.compile("(?<![0-9A-Za-z])(1[3-9]\\d)\\d{4}(\\d{4})(?![0-9A-Za-z])");
    public static final Pattern BANK_CARD_PATTERN = Pattern.compile("(?<![0-9A-Za-z])(\\d{4})\\d{7}(\\d{4})(?![0-9A-Za-z])");
    public static final Pattern ID_CARD_PATTERN = Pattern.compile("(?<![0-9A-Za-z])(\\d{4})\\d{10}(\\d{3}[0-9Xx])(?![0-9A-Za-z])");


    /**
     * Only the text after the first '+' is masked, so "ab+123456" becomes "ab+12****"; a value
     * without '+' is returned unchanged.
     */
    public static String maskAfterPlus(String value) {
        if (value == null) return null;
        int idx = value.indexOf('+');
        if (idx < 0) return value;
        String left = value.substring(0, idx);
        String right = value.substring(idx + 1);
        return left + "+" + maskTail(right);
    }

    /**
     * A value over four characters keeps its first two, so "123456" becomes "12****". A null
     * value, or one of four characters or fewer, becomes just "****".
     */
    public static String maskTail(String value) {
        if (value != null && value.length() > 4) {
            String prefix = value.substring(0, 2);
            return prefix + "****";
        }
        return "****";
    }

    public static String maskSensitive(String msg) {
        if (msg == null || msg.length() == 0) {
            return msg;
        }
        String out = msg;
        out = ID_CARD_PATTERN.matcher(out).replaceAll("$1**********$2");
        out = BANK_CARD_PATTERN.matcher(out).replaceAll("$1*******$2");
        // For example, "13812345678" becomes "138****5678".
        out = PHONE_PATTERN.matcher(out).replaceAll("$1****$2");
        return out;
    }

}
