package com.pelvedex.unofficial;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the RFC 822 dates of RSS feeds ("Mon, 01 Jan 2024 10:00:00 GMT", "+0000" zones, with
 * or without the day name and the seconds).
 */
public final class DateParser {

    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm Z",
        "d MMM yyyy HH:mm:ss Z",
        "d MMM yyyy HH:mm Z"
    };

    private DateParser() {
    }

    /**
     * @return the date, or null when the text is null or matches no pattern
     */
    public static Date parse(String text) {
        if(text == null) {
            return null;
        }

        String trimmed = text.trim();
        for(String pattern : PATTERNS) {
            // SimpleDateFormat is not thread-safe, so each call makes its own.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if(date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }

        return null;
    }
}
