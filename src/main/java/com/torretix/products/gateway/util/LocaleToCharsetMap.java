package com.torretix.products.gateway.util;

import java.util.HashMap;
import java.util.Locale;

/**
 * The charset of request parameters by the language of the request's locale.
 */
public class LocaleToCharsetMap {
    private static LocaleToCharsetMap instance = null;
    private HashMap charsets = new HashMap();

    private LocaleToCharsetMap() {
        // The keys are language codes only, so the country is ignored: zh_TW also gets GB2312.
        charsets.put("ja", "Shift_JIS");
        charsets.put("ko", "EUC-KR");
        charsets.put("zh", "GB2312");
    }

    public static synchronized LocaleToCharsetMap getInstance() {
        if (instance == null) {
            instance = new LocaleToCharsetMap();
        }
        return instance;
    }

    /**
     * @return the charset for the locale's language, UTF-8 when the table has none
     */
    public String getCharset(Locale locale) {
        String charset = null;
        if (locale != null) {
            charset = (String)charsets.get(locale.getLanguage());
        }
        // A null locale also gives UTF-8.
        return charset == null ? "UTF-8" : charset;
    }
}
