/*
 * Tries each pattern in turn, each with a fresh strict US-locale SimpleDateFormat, and returns the
 * first date whose parse consumes the whole trimmed text. The order counts: the most specific feed
 * formats come first and the bare year last.
 */
package com.mivorio.dev476632.app481809;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates that feeds and tags carry: RFC 822 (RSS), ISO 8601 and plain years. */
final class DateParser {
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd",
            "yyyy",
    };

    private DateParser() {
    }

    /** The date, or null when the whole text matches none of the patterns. */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new format for each attempt, as SimpleDateFormat keeps parse state and cannot be
            // shared across threads.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // into the next year.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // Requiring the full length rejects prefix matches: "2020abc" parses with "yyyy" only
            // up to index 4, not 7, so no pattern accepts it.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
