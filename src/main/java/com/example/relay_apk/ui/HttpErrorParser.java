package com.example.relay_apk.ui;

import java.util.regex.Pattern;

public final class HttpErrorParser {

/** Matches the three-digit status code at the start of an "HTTP nnn:" message. */
public static final Pattern HTTP_STATUS_PATTERN = Pattern.compile("^HTTP ([0-9]{3}):");

public final int statusCode;

public final int retryLimit;

public HttpErrorParser(int statusCode, int retryLimit) {
    this.statusCode = statusCode;
    this.retryLimit = retryLimit;
}

/**
 * Whole seconds from {@code now} until {@code deadline}, rounded up; 0 when {@code now} is
 * negative, the deadline is not after {@code now}, or it lies more than a day ahead.
 */
public static int secondsUntil(long deadline, long now) {
    if (now < 0 || deadline <= now) return 0;
    long delta = deadline - now;                    // delta >= 1
    if (delta > 86_400_000L) return 0;              // more than a day away -> no retry
    // This is ceiling division without floating point: 1500 ms gives 1499 / 1000 + 1 = 2 s, and
    // exactly 1000 ms gives 1 s.
    long secs = (delta - 1) / 1000 + 1;             // ceil division, exact long
    // secs is at most 86,400 here, so the int cast cannot overflow.
    return (int) secs;
}}
