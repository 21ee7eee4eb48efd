/*
 * Reads per-day tunnel blocking totals, each a day plus an all count and a threats count, either
 * from the "threats" shared preferences or from a one-line text summary. It also formats the day
 * for display. Both readers return null unless 1 ≤ threats ≤ all, so callers only get a day with
 * at least one threat that fits within the total.
 */
package adblock;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import util.Failure;

public abstract class ThreatLogs {
    /**
     * MULTILINE lets ^ and $ match at each line, so find picks the first matching line anywhere in
     * a longer text. The 8-digit caps keep Long.parseLong far from overflow.
     */
    public static final Regex summaryPattern = new Regex("^tunnel list of (\\d{4}-\\d{2}-\\d{2}): (\\d{1,8}) names refused, (\\d{1,8}) of them known malware, phishing and scam names$", RegexOption.MULTILINE);

    public static DayStats loadSummary(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPreferences = context.getSharedPreferences("threats", 0);
        String day = sharedPreferences.getString("day", null);
        if (day == null) {
            return null;
        }
        long all = sharedPreferences.getLong("all", 0L);
        long threats = sharedPreferences.getLong("threats", 0L);
        DayStats dayStats = new DayStats(all, threats, day);
        // For example, all=5 with threats=0 gives null, and so does all=3 with threats=4.
        if (1 <= threats && threats <= all) {
            return dayStats;
        }
        return null;
    }

    public static String formatDay(String day, Locale locale) {
        Object result;
        Intrinsics.checkNotNullParameter(day, "day");
        try {
            result = LocalDate.parse(day).format(DateTimeFormatter.ofPattern("d MMMM yyyy", locale));
        } catch (Throwable th) {
            result = new Failure(th);
        }
        // A day that LocalDate.parse cannot read as an ISO date is returned unchanged rather than
        // throwing.
        return (String) (result instanceof Failure ? day : result);
    }

    public static DayStats parseSummary(String text) {
        Object parsed;
        MatchResult match = summaryPattern.find(text, 0);
        DayStats dayStats = null;
        if (match == null) {
            return null;
        }
        String day = match.getGroupValues().get(1);
        try {
            // The regex only checks the digit shape, so a month of 13 passes it and is rejected
            // here.
            parsed = LocalDate.parse(day);
        } catch (Throwable th) {
            parsed = new Failure(th);
        }
        if (parsed instanceof Failure) {
            return null;
        }
        long all = Long.parseLong(match.getGroupValues().get(2));
        long threats = Long.parseLong(match.getGroupValues().get(3));
        DayStats stats = new DayStats(all, threats, day);
        if (1 <= threats && threats <= all) {
            dayStats = stats;
        }
        return dayStats;
    }
}
