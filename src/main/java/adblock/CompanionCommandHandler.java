/*
 * Turns a recognized utterance into one companion command and carries it out; it also supplies the
 * function that appends a reminder to the stored notebook, and the always-on callback. The voice
 * path cleans the text and shows it, then lowercases it for matching. It tries the ReminderPhrases
 * patterns in a fixed order, and the first hit picks a Prompt; reminder, remember and recall
 * phrases take their payload from the original-case text. The chosen prompt is then dispatched:
 * notebook reads go through PrefStore under AppUtils.lock, writes go through AppUtils.updateNotes,
 * replies go through say, and chat and repeat work go onto the service executor. The kind field
 * picks each instance's role, and any throwable raised inside invoke leaves it unwrapped.
 */
package adblock;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import app.evvatro.vpn.CompanionService;
import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.EvvaTroApp;
import app.evvatro.vpn.R;

import com.wireguard.android.backend.GoBackend;

import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import ui.PrefStore;

public final class CompanionCommandHandler implements kotlin.jvm.functions.Function1, GoBackend.AlwaysOnCallback {
	/**
	 * 0 makes invoke build and append a reminder from a Remind target; any other value makes it
	 * handle spoken text with a CompanionService target. alwaysOnTriggered does not look at it.
	 */
	public final int kind;
	/**
	 * Cast on each use to the type the branch expects, so a mismatched target fails with a
	 * ClassCastException when called, not when constructed.
	 */
	public final Object target;

	public CompanionCommandHandler(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override // com.wireguard.android.backend.GoBackend.AlwaysOnCallback
	public final void alwaysOnTriggered() {
		// Starts a non-daemon thread named always-on at once, running BackgroundJob kind 2 with
		// the target as the application object; the -1 priority leaves Kotlin's thread helper to
		// keep the default priority.
		kotlin.concurrent.ThreadsKt.thread(true, false, null, "always-on", -1, new BackgroundJob((EvvaTroApp) this.target, 2));
	}

	@Override
	public final Object invoke(Object obj) {
		// One try wraps the whole body so that checked exceptions, such as those KeyStore can
		// raise in the forget-all branch, can leave invoke even though its Function1 signature
		// declares none.
		try {
			switch (this.kind) {
				case 0: {
					Notebook notebook = (Notebook) obj;
					boolean running = CompanionService.running;
					kotlin.jvm.internal.Intrinsics.checkNotNullParameter(notebook, "it");
					Remind reminder = (Remind) this.target;
					// notebook.next is the id the new reminder takes. The successor written back
					// becomes 1 once next reaches 2147483646, so the increment never overflows and
					// ids stay positive.
					int nextId = notebook.next;
					long time = reminder.at;
					String what = reminder.what;
					kotlin.jvm.internal.Intrinsics.checkNotNullParameter(what, "what");
					// The reminder text is cut to its first 600 characters.
					Reminder reminder2 = new Reminder(nextId, time, kotlin.text.StringsKt.take(what, 600));
					// The reminder is appended and only the newest 100 are kept, so a 101st
					// reminder pushes out the oldest. The pair hands back both the new notebook
					// and the reminder, which the voice branch schedules.
					return new kotlin.Pair(Notebook.copy(notebook, null, kotlin.collections.CollectionsKt.takeLast(kotlin.collections.CollectionsKt.plus(notebook.reminders, reminder2), 100), nextId >= 2147483646 ? 1 : nextId + 1, 1), reminder2);
				}
				default: {
					CompanionService companionService = (CompanionService) this.target;
					String text = (String) obj;
					boolean running = CompanionService.running;
					kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "text");
					String cleanText = AppUtils.cleanText(text);
					// Text that cleans down to nothing gets the not-heard reply, and nothing is
					// parsed.
					if (cleanText.length() == 0) {
						String string = companionService.getString(R.string.c_unheard);
						kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
						companionService.say(string);
					} else {
						// The caption is shown before any parsing, so the user sees what was heard
						// even when handling later fails.
						companionService.showCaption(0L, cleanText);
						long currentTimeMillis = System.currentTimeMillis();
						Set set = ReminderPhrases.stopWords;
						ZoneId systemDefault = ZoneId.systemDefault();
						kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(systemDefault, "systemDefault(...)");
						// spoken keeps the original casing, and payloads are cut from it;
						// normalized is used only for matching.
						String spoken = AppUtils.cleanText(cleanText);
						// Locale.ROOT keeps lowercasing the same on every device locale, so
						// patterns written in plain ASCII still match when the default locale has
						// its own case rules.
						Locale locale = Locale.ROOT;
						String lowerCase = spoken.toLowerCase(locale);
						kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
						String normalized = kotlin.text.StringsKt.trimEnd(kotlin.text.StringsKt.replace(lowerCase, '\u2019', '\'', false), '.', '!', '?', ' '); // curly apostrophe to ASCII
						// Each step assigns its candidate before testing and keeps it only on a
						// match, so the first hit wins: dismissPattern gives ForgetAllAction,
						// stopPattern StopSpeechAction, protectedPattern RepeatAction,
						// protectPattern ProtectAction, reminderListPattern ListRemindersAction,
						// clearRemindersPattern ClearRemindersAction; then come remind, remember,
						// what and where, and anything else becomes a Question.
						Prompt prompt = ForgetAllAction.INSTANCE;
						if (!ReminderPhrases.dismissPattern.matches(normalized)) {
							prompt = StopSpeechAction.INSTANCE;
							if (!ReminderPhrases.stopPattern.matches(normalized)) {
								prompt = RepeatAction.INSTANCE;
								if (!ReminderPhrases.protectedPattern.matches(normalized)) {
									prompt = ProtectAction.INSTANCE;
									if (!ReminderPhrases.protectPattern.matches(normalized)) {
										prompt = ListRemindersAction.INSTANCE;
										if (!ReminderPhrases.reminderListPattern.matches(normalized)) {
											prompt = ClearRemindersAction.INSTANCE;
											if (!ReminderPhrases.clearRemindersPattern.matches(normalized)) {
												// find searches anywhere in the text rather than
												// requiring a whole match like the tests above.
												kotlin.text.MatchResult remindMatch = ReminderPhrases.remindPattern.find(normalized, 0);
												if (remindMatch != null) {
													// Takes from the trimmed original text a tail as
													// long as group 1 of the lowercase match. This
													// relies on both strings having the same length, and
													// it keeps the user's casing in the reminder.
													String rest = kotlin.text.StringsKt.takeLast(kotlin.text.StringsKt.trimEnd(spoken, '.', '!', '?', ' '), remindMatch.getGroupValues().get(1).length());
													kotlin.text.MatchResult inMatch = ReminderPhrases.inPattern.find(rest, 0);
													kotlin.text.MatchResult atTimeMatch = ReminderPhrases.atTimePattern.find(rest, 0);
													Prompt parsed = null;
													// An in-phrase outranks an at-time phrase, which
													// outranks a tomorrow phrase. A found but unusable
													// in-phrase does not fall back to the others; parsed
													// stays null and the user is asked when.
													if (inMatch != null) {
														long minutes = 0L;
														// A non-empty group 3 fixes the delay at 30 minutes
														// and ignores groups 1 and 2.
														if (inMatch.getGroupValues().get(3).length() > 0) {
															minutes = 30L;
														} else {
															String amount = inMatch.getGroupValues().get(1);
															// Digits are read directly, and otherwise the word
															// is looked up in numberWords; an unknown word
															// leaves minutes at 0.
															Integer number = kotlin.text.StringsKt.toIntOrNull(amount);
															if (number == null) {
																String lowerAmount = amount.toLowerCase(locale);
																kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lowerAmount, "toLowerCase(...)");
																number = (Integer) ReminderPhrases.numberWords.get(lowerAmount);
															}
															if (number != null) {
																int count = number;
																String unit = inMatch.getGroupValues().get(2).toLowerCase(locale);
																kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(unit, "toLowerCase(...)");
																// Any unit other than minute or hour counts as days:
																// 2 hours gives 120 minutes, and 3 of any other unit
																// gives 4320.
																if (unit.equals("minute")) {
																	minutes = count;
																} else {
																	minutes = count * (unit.equals("hour") ? 60L : 1440L);
																}
															}
														}
														// Zero minutes, from an unknown amount or a literal
														// 0, makes no reminder. Example: 120 minutes sets
														// the time 7,200,000 ms after the capture time.
														if (minutes > 0L) {
															long atMillis = minutes * DateUtils.MINUTE_IN_MILLIS + currentTimeMillis;
															kotlin.ranges.IntRange range = inMatch.getRange();
															String before = rest.substring(0, range.getFirst());
															kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(before, "substring(...)");
															// range.getLast() is the inclusive last index of the match,
															// hence the +1.
															String after = rest.substring(range.getLast() + 1);
															kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(after, "substring(...)");
															// The time phrase is cut out and the halves are
															// joined. A leading to/that/about and a trailing
															// to/that are then stripped, in any case.
															String collapsed = Pattern.compile("\\s+").matcher(before + " " + after).replaceAll(" ");
															kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(collapsed, "replaceAll(...)");
															String withoutLead = Pattern.compile("^(?:to|that|about) ", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(kotlin.text.StringsKt.trim(collapsed).toString()).replaceAll("");
															kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(withoutLead, "replaceAll(...)");
															String withoutTail = Pattern.compile(" (?:to|that)$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(withoutLead).replaceAll("");
															kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(withoutTail, "replaceAll(...)");
															// Leftover spaces, commas and periods are trimmed
															// from both ends. When nothing remains, as with an
															// utterance that held only the time phrase, no
															// Remind is made.
															String what = kotlin.text.StringsKt.trim(withoutTail, ' ', ',', '.');
															if (what.length() != 0) {
																parsed = new Remind(atMillis, what);
															}
														}
													} else if (atTimeMatch != null) {
														// The hour comes from group 2, as digits or as a
														// word found in numberWords.
														String hourText = atTimeMatch.getGroupValues().get(2);
														Integer hourNumber = kotlin.text.StringsKt.toIntOrNull(hourText);
														if (hourNumber == null) {
															String lowerHour = hourText.toLowerCase(locale);
															kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lowerHour, "toLowerCase(...)");
															hourNumber = (Integer) ReminderPhrases.numberWords.get(lowerHour);
														}
														if (hourNumber != null) {
															int hour = hourNumber;
															Integer minuteNumber = kotlin.text.StringsKt.toIntOrNull(atTimeMatch.getGroupValues().get(3));
															// A missing or non-numeric minute group means on the
															// hour.
															int minute = minuteNumber != null ? minuteNumber : 0;
															String lowerMeridiem = atTimeMatch.getGroupValues().get(4).toLowerCase(locale);
															kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lowerMeridiem, "toLowerCase(...)");
															// Dots are dropped so that p.m. and a.m. compare as
															// pm and am.
															String meridiem = kotlin.text.StringsKt.replace(lowerMeridiem, ".", "", false);
															// A non-empty group 1 or group 5 places the time on
															// the next day.
															boolean nextDay = atTimeMatch.getGroupValues().get(1).length() > 0 || atTimeMatch.getGroupValues().get(5).length() > 0;
															// Minutes above 59 and hours above 23 are rejected,
															// and with am or pm the hour must be 1 to 12; a
															// rejected time leaves parsed null.
															if (minute <= 59 && hour <= 23 && (!kotlin.collections.SetsKt.setOf(new String[]{"am", "pm"}).contains(meridiem) || (1 <= hour && hour < 13))) {
																// 3 pm becomes 15 and 12 am becomes 0, while 12 pm
																// stays 12.
																if (meridiem.equals("pm") && hour < 12) {
																	hour += 12;
																}
																if (meridiem.equals("am") && hour == 12) {
																	hour = 0;
																}
																// Wall-clock arithmetic uses the system default
																// zone, so withHour and plusDays follow local days.
																ZonedDateTime now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(currentTimeMillis), systemDefault);
																ZonedDateTime day = nextDay ? now.plusDays(1L) : now;
																ZonedDateTime at = day.withHour(hour).withMinute(minute).withSecond(0).withNano(0);
																// A next-day time is used as given, with no rolling
																// forward.
																if (!nextDay) {
																	// With no meridiem and an hour of 1 to 12, the
																	// earliest future reading is chosen, moving up to
																	// two 12-hour steps. At 14:00, at 3 moves from 03:00
																	// to 15:00; at 16:00 it moves on to 03:00 the next
																	// day.
																	if (!meridiem.equals("am") && !meridiem.equals("pm") && hour != 0 && hour <= 12) {
																		if (!at.isAfter(now)) {
																			at = at.plusHours(12L);
																		}
																		if (!at.isAfter(now)) {
																			at = at.plusHours(12L);
																		}
																	} else if (!at.isAfter(now)) {
																		// With a meridiem, or an hour of 0 or 13 to 23, a
																		// time already passed today moves to the next day: 8
																		// pm said at 21:00 becomes 20:00 tomorrow.
																		at = at.plusDays(1L);
																	}
																}
																long atMillis = at.toInstant().toEpochMilli();
																kotlin.ranges.IntRange range = atTimeMatch.getRange();
																String before = rest.substring(0, range.getFirst());
																kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(before, "substring(...)");
																String after = rest.substring(range.getLast() + 1);
																kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(after, "substring(...)");
																String collapsed = Pattern.compile("\\s+").matcher(before + " " + after).replaceAll(" ");
																kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(collapsed, "replaceAll(...)");
																String withoutLead = Pattern.compile("^(?:to|that|about) ", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(kotlin.text.StringsKt.trim(collapsed).toString()).replaceAll("");
																kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(withoutLead, "replaceAll(...)");
																String withoutTail = Pattern.compile(" (?:to|that)$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(withoutLead).replaceAll("");
																kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(withoutTail, "replaceAll(...)");
																String what = kotlin.text.StringsKt.trim(withoutTail, ' ', ',', '.');
																if (what.length() != 0) {
																	parsed = new Remind(atMillis, what);
																}
															}
														}
													} else {
														// A tomorrow phrase with no time is set for 09:00
														// local time the next day.
														kotlin.text.MatchResult tomorrowMatch = ReminderPhrases.tomorrowPattern.find(rest, 0);
														if (tomorrowMatch != null) {
															ZonedDateTime now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(currentTimeMillis), systemDefault);
															long epochMilli = now.plusDays(1L).withHour(9).withMinute(0).withSecond(0).withNano(0).toInstant().toEpochMilli();
															kotlin.ranges.IntRange range = tomorrowMatch.getRange();
															String before = rest.substring(0, range.getFirst());
															kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(before, "substring(...)");
															String after = rest.substring(range.getLast() + 1);
															kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(after, "substring(...)");
															String collapsed = Pattern.compile("\\s+").matcher(before + " " + after).replaceAll(" ");
															kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(collapsed, "replaceAll(...)");
															String withoutLead = Pattern.compile("^(?:to|that|about) ", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(kotlin.text.StringsKt.trim(collapsed).toString()).replaceAll("");
															kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(withoutLead, "replaceAll(...)");
															String withoutTail = Pattern.compile(" (?:to|that)$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(withoutLead).replaceAll("");
															kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(withoutTail, "replaceAll(...)");
															String what = kotlin.text.StringsKt.trim(withoutTail, ' ', ',', '.');
															if (what.length() != 0) {
																parsed = new Remind(epochMilli, what);
															}
														}
													}
													// Any reminder phrase that did not yield both a time
													// and a text asks the user when.
													prompt = parsed != null ? parsed : AskWhenAction.INSTANCE;
												} else {
													kotlin.text.MatchResult rememberMatch = ReminderPhrases.rememberPattern.find(normalized, 0);
													if (rememberMatch != null) {
														// The remembered text is cut from the original-case
														// utterance by the length of group 1, the same way
														// as the reminder tail.
														String remembered = kotlin.text.StringsKt.takeLast(kotlin.text.StringsKt.trimEnd(spoken, '.', '!', '?', ' '), rememberMatch.getGroupValues().get(1).length());
														prompt = new Remember(remembered);
													} else {
														kotlin.text.MatchResult whatMatch = ReminderPhrases.whatPattern.find(normalized, 0);
														if (whatMatch != null) {
															// A what-question becomes a strict recall about its
															// group 1 text.
															String about = kotlin.text.StringsKt.trim(whatMatch.getGroupValues().get(1)).toString();
															prompt = new Recall(about, true);
														} else if (ReminderPhrases.wherePattern.matches(normalized)) {
															// A where-question searches with the whole
															// normalized sentence and is not strict, so a miss
															// goes on to chat.
															prompt = new Recall(normalized, false);
														} else {
															// The original-case text goes to chat, not the
															// lowercase copy.
															prompt = new Question(spoken);
														}
													}
												}
											}
										}
									}
								}
							}
						}
						if (prompt instanceof Remember) {
							// The note goes in through updateNotes with the capture time; the
							// confirmation is spoken only after that call returns.
							AppUtils.updateNotes(companionService, new ResultMapper(prompt, currentTimeMillis));
							String string = companionService.getString(R.string.c_remembered);
							kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
							companionService.say(string);
						} else if (prompt instanceof Recall) {
							Notebook notebook;
							// The notebook is read under the same lock as writes, so the read
							// never falls between a clear and a store.
							synchronized (AppUtils.lock) {
								Context applicationContext = companionService.getApplicationContext();
								kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
								notebook = AppUtils.parseNotebook(new PrefStore(applicationContext, "companion", "oc-companion").read("book"));
							}
							Recall recall = (Recall) prompt;
							String about = recall.about;
							kotlin.jvm.internal.Intrinsics.checkNotNullParameter(about, "about");
							// Words that tokenize to nothing skip scoring, leaving note null.
							Set aboutWords = ReminderPhrases.tokenize(about);
							Note note = null;
							if (!aboutWords.isEmpty()) {
								List notes = notebook.notes;
								kotlin.jvm.internal.Intrinsics.checkNotNullParameter(notes, "<this>");
								Iterable indexedIterable = kotlin.collections.CollectionsKt.withIndex(notes);
								int size = kotlin.collections.CollectionsKt.collectionSizeOrDefault(indexedIterable, 10);
								ArrayList scored = new ArrayList(size);
								Iterator it = indexedIterable.iterator();
								while (true) {
									if (!it.hasNext()) {
										break;
									}
									kotlin.collections.IndexedValue indexedValue = (kotlin.collections.IndexedValue) it.next();
									int index = indexedValue.getIndex();
									Note candidate = (Note) indexedValue.getValue();
									Set stopWords = ReminderPhrases.stopWords;
									Set noteWords = ReminderPhrases.tokenize(candidate.text);
									int shared = 0;
									if (!aboutWords.isEmpty()) {
										Iterator wordIterator = aboutWords.iterator();
										shared = 0;
										while (wordIterator.hasNext()) {
											// shared counts the recall words that also occur in
											// this note, e.g. 2 when both words of a two-word
											// question appear in it. The negative check only
											// guards against int overflow.
											if (noteWords.contains((String) wordIterator.next()) && (shared = shared + 1) < 0) {
												throw new ArithmeticException("Count overflow has happened.");
											}
										}
									}
									// Each triple holds the shared count, the note's position and
									// the note, for the comparator below.
									scored.add(new util.Triple(Integer.valueOf(shared), Integer.valueOf(index), candidate));
								}
								ArrayList matching = new ArrayList();
								for (Object scoredItem : scored) {
									// Notes with no shared word are dropped, so a recall never
									// answers with an unrelated note.
									if (((Number) ((util.Triple) scoredItem).first).intValue() > 0) {
										matching.add(scoredItem);
									}
								}
								java.util.Comparator comparator = kotlin.comparisons.ComparisonsKt.compareBy(new MappingFunction(2), new MappingFunction(3));
								Iterator matchIterator = matching.iterator();
								Object best;
								if (!matchIterator.hasNext()) {
									best = null;
								} else {
									best = matchIterator.next();
									while (matchIterator.hasNext()) {
										Object nextItem = matchIterator.next();
										// Only a strictly greater element replaces best, so on a
										// tie the one met first is kept.
										if (comparator.compare(best, nextItem) < 0) {
											best = nextItem;
										}
									}
								}
								util.Triple triple = (util.Triple) best;
								if (triple != null) {
									note = (Note) triple.third;
								}
							}
							if (note != null) {
								String string = companionService.getString(R.string.c_told, note.text);
								kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
								companionService.say(string);
							} else if (!recall.strict) {
								// A non-strict miss passes the whole cleaned utterance to chat,
								// not just the about text.
								companionService.executor.execute(new ChatTask(companionService, cleanText, 0));
							} else {
								Set strictStopWords = ReminderPhrases.stopWords;
								// A strict miss with real words says nothing matched; with no
								// usable words the reply falls back to the note count and the
								// newest note.
								if (!ReminderPhrases.tokenize(recall.about).isEmpty()) {
									String string = companionService.getString(R.string.c_nothing);
									kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
									companionService.say(string);
								} else if (notebook.notes.isEmpty()) {
									String string = companionService.getString(R.string.c_knows_none);
									kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
									companionService.say(string);
								} else {
									String string = companionService.getString(R.string.c_knows, Integer.valueOf(notebook.notes.size()), ((Note) kotlin.collections.CollectionsKt.last(notebook.notes)).text);
									kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
									companionService.say(string);
								}
							}
						} else if (prompt instanceof Remind) {
							// updateNotes runs this class with kind 0 on the stored notebook; its
							// result is cast to the reminder that was just appended.
							Reminder reminder2 = (Reminder) AppUtils.updateNotes(companionService, new CompanionCommandHandler(0, prompt));
							AppUtils.scheduleReminder(companionService, reminder2);
							// The reminder is handed to both AppUtils and the service scheduler
							// before the confirmation is spoken.
							companionService.scheduleReminder(reminder2);
							Object[] formatArgs = new Object[1];
							long at = reminder2.atTime;
							// The time, and the date too for reminders not due
							// today.
							formatArgs[0] = DateUtils.formatDateTime(companionService, at, (DateUtils.isToday(at) ? 0 : DateUtils.FORMAT_SHOW_DATE) | DateUtils.FORMAT_SHOW_TIME);
							kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(formatArgs[0], "formatDateTime(...)");
							String string = companionService.getString(R.string.c_remind_set, formatArgs);
							kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
							companionService.say(string);
						} else if (prompt.equals(AskWhenAction.INSTANCE)) {
							String string = companionService.getString(R.string.c_remind_when);
							kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
							companionService.say(string);
						} else if (prompt.equals(ListRemindersAction.INSTANCE)) {
							Notebook notebook;
							synchronized (AppUtils.lock) {
								Context applicationContext = companionService.getApplicationContext();
								kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
								notebook = AppUtils.parseNotebook(new PrefStore(applicationContext, "companion", "oc-companion").read("book"));
							}
							// Sorted with SortComparator(0), and the first element of that order
							// is the one read out.
							List sorted = kotlin.collections.CollectionsKt.sortedWith(notebook.reminders, new SortComparator(0));
							Reminder first = (Reminder) kotlin.collections.CollectionsKt.firstOrNull(sorted);
							String string;
							if (first == null) {
								string = companionService.getString(R.string.c_reminders_none);
							} else {
								int size = sorted.size();
								long at = first.atTime;
								// The reply carries the reminder count, the first reminder's time
								// in the same format as the confirmation, and its text.
								string = companionService.getString(R.string.c_reminders, Integer.valueOf(size), DateUtils.formatDateTime(companionService, at, (DateUtils.isToday(at) ? 0 : DateUtils.FORMAT_SHOW_DATE) | DateUtils.FORMAT_SHOW_TIME), first.what);
							}
							kotlin.jvm.internal.Intrinsics.checkNotNull(string);
							companionService.say(string);
						} else if (prompt.equals(ClearRemindersAction.INSTANCE)) {
							// The list returned by updateNotes for MappingFunction(4) is passed to
							// cancelReminders before the reply.
							companionService.cancelReminders((List) AppUtils.updateNotes(companionService, new MappingFunction(4)));
							String string = companionService.getString(R.string.c_reminders_dropped);
							kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
							companionService.say(string);
						} else if (prompt.equals(ForgetAllAction.INSTANCE)) {
							Notebook notebook;
							synchronized (AppUtils.lock) {
								Context applicationContext = companionService.getApplicationContext();
								kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
								notebook = AppUtils.parseNotebook(new PrefStore(applicationContext, "companion", "oc-companion").read("book"));
							}
							// Reminder ids are gathered and cancelled before the wipe, since after
							// it no stored notebook is left to read them from.
							ArrayList reminderIds = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(notebook.reminders, 10));
							Iterator reminderIterator = notebook.reminders.iterator();
							while (reminderIterator.hasNext()) {
								reminderIds.add(Integer.valueOf(((Reminder) reminderIterator.next()).reminderId));
							}
							companionService.cancelReminders(reminderIds);
							// Wipes the stored preferences and the key that protects them.
							synchronized (AppUtils.lock) {
								Context applicationContext = companionService.getApplicationContext();
								kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
								// commit writes at once, so the wipe is finished before the key is
								// deleted and the reply is spoken.
								applicationContext.getSharedPreferences("companion", 0).edit().clear().commit();
								KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
								// AndroidKeyStore must be loaded, with a null parameter, before
								// any entry can be deleted.
								keyStore.load(null);
								keyStore.deleteEntry("oc-companion");
							}
							String string = companionService.getString(R.string.c_forgotten);
							kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
							companionService.say(string);
						} else if (prompt.equals(StopSpeechAction.INSTANCE)) {
							companionService.getSpeechState().stopSpeaking();
							// Hiding the caption is posted to the main handler, so the view is
							// changed on the main thread.
							companionService.mainHandler.post(companionService.hideCaption);
						} else if (prompt.equals(RepeatAction.INSTANCE)) {
							// Repeating runs on the service executor, off the thread that handles
							// this text.
							companionService.executor.execute(new CompanionTask(companionService, 0));
						} else if (prompt.equals(ProtectAction.INSTANCE)) {
							String string = companionService.getString(R.string.c_protect);
							kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
							companionService.say(string);
							try {
								// FLAG_ACTIVITY_NEW_TASK is needed to start an
								// activity from a service context. A failed start is ignored,
								// since the reply was already spoken.
								companionService.startActivity(new Intent(companionService, MainActivity.class).setAction("app.evvatro.vpn.PROTECT").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							} catch (Throwable unused) {
							}
						} else if (!(prompt instanceof Question)) {
							// Reached only if some prompt type is not matched by any branch above.
							throw new kotlin.NoWhenBranchMatchedException();
						} else {
							companionService.executor.execute(new ChatTask(companionService, ((Question) prompt).text, 0));
						}
					}
					return kotlin.Unit.INSTANCE;
				}
			}
		} catch (Throwable thrown) {
			// sneakyThrow never returns; the throw here only tells the compiler that this path
			// ends.
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original throwable is thrown as it is,
		// whether checked or not.
		throw (T) thrown;
	}
}
