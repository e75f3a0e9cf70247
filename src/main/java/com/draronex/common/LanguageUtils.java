/*
 * Turns the app language code saved in ACache, or the device locale when nothing is saved, into
 * the culture string the fault-code database uses. The code is read again on every call, so a
 * newly saved code takes effect on the next call without a restart.
 */
package com.draronex.common;

import android.text.TextUtils;

import java.util.Locale;

/**
 * The culture of the app language, as the fault-code database expects it ("en", "zh-CN", "zh-TW").
 */
public class LanguageUtils {

    /**
     * Culture of the language saved under "key_save_Locale" (app codes such as "EN", "CN", "TW");
     * the system language when none is saved. The inverse of MiscUtils.reverseCulture.
     */
    public static String getLanguage() {
        String code = ACache.get(ContextHolder.getContext()).getAsString(Constants.key_save_Locale);
        if (TextUtils.isEmpty(code)) {
            Locale locale = Locale.getDefault();
            // A Chinese locale keeps its country as a suffix; for example, zh with country TW
            // gives zh-TW, and zh with no country falls back to zh-CN. Any other locale gives only
            // its language, such as fr.
            if ("zh".equals(locale.getLanguage())) {
                return TextUtils.isEmpty(locale.getCountry()) ? "zh-CN" : "zh-" + locale.getCountry();
            }
            return locale.getLanguage();
        }
        switch (code.toUpperCase(Locale.ENGLISH)) {
            case "CN":
                return "zh-CN";
            case "TW":
                return "zh-TW";
            case "HK":
                return "zh-HK";
            case "KR":
                return "ko";
            case "VN":
                return "vi";
            default:
                // Any saved code not listed above is only lowercased; for example, EN gives en.
                return code.toLowerCase(Locale.ENGLISH);
        }
    }
}
