package com.google.android.material.datepicker;

import android.icu.text.DateFormat;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** The date picker's UTC date helpers under their shrunk name. */
public final class G_2 {
    private G_2() {
    }

    /** A formatter for the skeleton (e.g. "MMMd") in locale, on UTC. */
    public static DateFormat b(String skeleton, Locale locale) {
        DateFormat format = DateFormat.getInstanceForSkeleton(skeleton, locale);
        format.setTimeZone(android.icu.util.TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Today at UTC midnight. */
    public static Calendar f() {
        Calendar today = Calendar.getInstance();
        Calendar utc = g(null);
        utc.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        return utc;
    }

    /** A UTC calendar: a copy of source's time, or the epoch when source is null. */
    public static Calendar g(Calendar source) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (source == null) {
            utc.clear();
        } else {
            utc.setTimeInMillis(source.getTimeInMillis());
        }
        return utc;
    }
}
