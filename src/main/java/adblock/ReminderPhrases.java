/*
 * Holds the phrase patterns used to recognise commands and reminder times, plus tokenize, which
 * turns free text into a set of keywords. The command patterns are anchored at both ends and have
 * no case option, so they match only a whole phrase already in lower case. The time patterns
 * search inside text and ignore case.
 */
package adblock;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Command phrase patterns and a keyword tokenizer. */
public abstract class ReminderPhrases {
    /**
     * Words tokenize discards; the check runs on each token after a possessive "'s" is removed but
     * before a plural s is.
     */
    public static final Set stopWords = kotlin.collections.SetsKt.setOf(new String[]{
            "a", "an", "the", "my", "mine", "me", "i", "you", "your", "is", "are", "was", "were", "am", "be", "it", "its",
            "that", "this", "to", "of", "in", "on", "at", "for", "and", "or", "do", "did", "does", "what", "where", "when",
            "who", "whose", "how", "about", "put", "left", "leave", "know", "remember", "tell", "told", "say", "said",
            "have", "has", "with"});
    public static final kotlin.text.Regex dismissPattern = new kotlin.text.Regex("^(?:please )?(?:forget|delete|erase|wipe) (?:everything|all of it|it all|all you know|everything you know)(?: about me)?$");
    public static final kotlin.text.Regex rememberPattern = new kotlin.text.Regex("^(?:please )?(?:remember|note|make a note|keep in mind|don't forget)(?: that)? (.+)$");
    public static final kotlin.text.Regex whatPattern = new kotlin.text.Regex("^what (?:do you (?:know|remember)|did i (?:tell you|say))(?: about)? ?(.*)$");
    public static final kotlin.text.Regex wherePattern = new kotlin.text.Regex("^(?:where (?:is|are|did i (?:put|leave))|when is|when's|when are|what is my|what's my|what are my|who is my|who's my) .+$");
    public static final kotlin.text.Regex stopPattern = new kotlin.text.Regex("^(?:stop|be quiet|quiet|never ?mind|cancel|hush|that's all)$");
    public static final kotlin.text.Regex protectedPattern = new kotlin.text.Regex("^(?:am i (?:protected|safe)|is (?:the )?(?:vpn|protection|tunnel) on)$");
    public static final kotlin.text.Regex protectPattern = new kotlin.text.Regex("^(?:please )?(?:protect me|protect (?:this|my) phone|turn (?:on (?:the )?(?:vpn|protection)|(?:the )?(?:vpn|protection) on))$");
    public static final kotlin.text.Regex reminderListPattern = new kotlin.text.Regex("^(?:what are my reminders|what reminders do i have|list my reminders|my reminders)$");
    public static final kotlin.text.Regex clearRemindersPattern = new kotlin.text.Regex("^(?:cancel|delete|forget|clear) (?:all )?(?:my |the )?reminders$");
    public static final kotlin.text.Regex remindPattern = new kotlin.text.Regex("^(?:please )?remind me (.+)$");
    /**
     * Number words matching the spelled alternatives in inPattern; "a" and "an" mean one, as in
     * "in an hour", and forty-five appears with a hyphen and with a space, the two spellings the
     * pattern accepts.
     */
    public static final Map numberWords = kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{
            new kotlin.Pair("a", 1), new kotlin.Pair("an", 1), new kotlin.Pair("one", 1), new kotlin.Pair("two", 2),
            new kotlin.Pair("three", 3),
            new kotlin.Pair("four", 4), new kotlin.Pair("five", 5), new kotlin.Pair("six", 6), new kotlin.Pair("seven", 7),
            new kotlin.Pair("eight", 8),
            new kotlin.Pair("nine", 9), new kotlin.Pair("ten", 10), new kotlin.Pair("eleven", 11), new kotlin.Pair("twelve", 12),
            new kotlin.Pair("fifteen", 15),
            new kotlin.Pair("twenty", 20), new kotlin.Pair("thirty", 30), new kotlin.Pair("forty", 40),
            new kotlin.Pair("forty-five", 45),
            new kotlin.Pair("forty five", 45), new kotlin.Pair("sixty", 60), new kotlin.Pair("ninety", 90)});
    /**
     * Group 1 is the count and group 2 the unit, or group 3 alone holds "half an hour"; "in 20
     * minutes" gives 20 and minute, since the plural s lies outside group 2.
     */
    public static final kotlin.text.Regex inPattern = new kotlin.text.Regex("\\bin (?:(\\d{1,3}|a|an|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|fifteen|twenty|thirty|forty|forty[- ]five|sixty|ninety) (minute|hour|day)s?|(half an hour))\\b", kotlin.text.RegexOption.IGNORE_CASE);
    /**
     * Groups: 1 a leading "tomorrow ", 2 the hour, 3 minutes after a colon or dot, 4 am, pm or
     * o'clock, 5 a trailing " tomorrow". "at 7:30 pm tomorrow" gives 7, 30, pm and tomorrow. The
     * lookahead refuses a following letter or digit, so "at 100" matches nothing.
     */
    public static final kotlin.text.Regex atTimePattern = new kotlin.text.Regex("\\b(tomorrow )?at (\\d{1,2}|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve)(?:[:.](\\d{2}))? ?(a\\.?m\\.?|p\\.?m\\.?|o'clock)?( tomorrow)?(?![\\p{L}\\p{N}])", kotlin.text.RegexOption.IGNORE_CASE);
    public static final kotlin.text.Regex tomorrowPattern = new kotlin.text.Regex("\\btomorrow\\b", kotlin.text.RegexOption.IGNORE_CASE);

    public static Set tokenize(String text) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "text");
        Iterable parts;
        String lower = text.toLowerCase(Locale.ROOT);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
        String normalized = kotlin.text.StringsKt.replace(lower, '\u2019', '\'', false); // curly apostrophe to ASCII
        // Splits on every run of characters that are not letters, digits or apostrophes; empty
        // pieces left at either end fall to the length filter below.
        Pattern compile = Pattern.compile("[^\\p{L}\\p{N}']+");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
        Matcher matcher = compile.matcher(normalized);
        if (matcher.find()) {
            ArrayList<String> arrayList = new ArrayList<>(10);
            int i = 0;
            do {
                arrayList.add(normalized.subSequence(i, matcher.start()).toString());
                i = matcher.end();
            } while (matcher.find());
            arrayList.add(normalized.subSequence(i, normalized.length()).toString());
            parts = arrayList;
        } else {
            parts = kotlin.collections.CollectionsKt.listOf(normalized);
        }

        ArrayList stripped = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(parts, 10));

        for (Object part : parts) {
            // Removes a possessive "'s" before trimming apostrophes from both ends, so "car's"
            // becomes "car".
            stripped.add(kotlin.text.StringsKt.trim(kotlin.text.StringsKt.removeSuffix((String) part, "'s"), '\''));
        }

        ArrayList kept = new ArrayList<>();

        for (Object element : stripped) {
            String token = (String) element;
            // Drops single characters and stop words, including the empty strings left by leading
            // or trailing separators.
            if (token.length() > 1 && !stopWords.contains(token)) {
                kept.add(element);
            }
        }

        ArrayList singular = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(kept, 10));

        for (Object element : kept) {
            String token = (String) element;
            // A crude singular: a token longer than three characters loses one final s unless it
            // ends in ss, so keys becomes key, glass stays, and bus stays because it is too short.
            if (token.length() > 3 && kotlin.text.StringsKt.endsWith(token, "s", false) && !kotlin.text.StringsKt.endsWith(token, "ss", false)) {
                token = kotlin.text.StringsKt.dropLast(token, 1);
            }
            singular.add(token);
        }

        return kotlin.collections.CollectionsKt.toSet(singular);
    }
}
