package com.melrolio.BillyGrahamFreeApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates of podcast feeds (RFC 822, as RSS writes them, or ISO 8601).
 */
public final class DateParser {
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd",
    };

    /**
     * Returns null when the text is null or matches no known format.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim().replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2").replaceAll("Z$", "+0000");
        for (String format : FORMATS) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                parser.setLenient(false);
                return parser.parse(value);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
