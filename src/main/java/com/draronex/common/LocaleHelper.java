package com.draronex.common;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Maps the app's language codes (ObdNewManager's list: "EN", "CN", "TW", "KR", "JA", "VN", ...) to
 * locales.
 */
public class LocaleHelper {

    /**
     * Never null: an empty code gives the system locale, an unknown one the lower-cased language.
     */
    public static Locale getLocale(String code) {
        if (TextUtils.isEmpty(code)) {
            return Locale.getDefault();
        }
        switch (code.toUpperCase(Locale.ENGLISH)) {
            case "CN":
                return Locale.SIMPLIFIED_CHINESE;
            case "TW":
                return Locale.TRADITIONAL_CHINESE;
            case "HK":
                // Locale has no constant for Hong Kong Chinese.
                return new Locale("zh", "HK");
            case "KR":
            // Both "KR" and "KO" give Korean.
            case "KO":
                return Locale.KOREAN;
            case "JA":
                return Locale.JAPANESE;
            case "VN":
                return new Locale("vi");
            default:
                // For example "FR" gives "fr"; "EN" also ends here and gives "en".
                return new Locale(code.toLowerCase(Locale.ENGLISH));
        }
    }
}
