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
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import storage.SealedStore;

/**
 * Handles two jobs chosen by kind: 0 adds the Reminder held in target to a Notebook; any other
 * kind parses and answers a spoken command for target, a CompanionService.
 */
public final class CompanionCommandHandler implements u.l_2, GoBackend.AlwaysOnCallback {
	public final int kind;
	public final Object target;

	public CompanionCommandHandler(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override // com.wireguard.android.backend.GoBackend.AlwaysOnCallback
	public final void alwaysOnTriggered() {
		int initToken = EvvaTroApp.initToken;
		I.b_2.B(false, "always-on", new BackgroundJob((EvvaTroApp) this.target, 2), 23);
	}

	@Override
	public final Object b(Object obj) {
		try {
			switch (this.kind) {
				case 0: {
					Notebook notebook = (Notebook) obj;
					boolean running = CompanionService.running;
					v.c_2.e(notebook, "it");
					Reminder reminder = (Reminder) ((Prompt) this.target);
					int nextId = notebook.next;
					long time = reminder.time;
					String what = reminder.what;
					v.c_2.e(what, "what");
					Reminder2 reminder2 = new Reminder2(nextId, time, z.f_2.m0(what, 600));
					// Ids wrap to 1 once the current id reaches 2147483646, so the increment never
					// overflows. Ids 2147483645 and 2147483646 are handed out, then numbering
					// restarts at 1.
					return new l.b_2(Notebook.copy(notebook, null, m.g_2.V(100, m.g_2.Q(notebook.reminders, reminder2)), nextId >= 2147483646 ? 1 : nextId + 1, 1), reminder2);
				}
				default: {
					CompanionService companionService = (CompanionService) this.target;
					String text = (String) obj;
					boolean running = CompanionService.running;
					v.c_2.e(text, "text");
					String cleanText = AppHelpers.cleanText(text);
					// Text that is empty after cleaning gets the unheard reply and nothing else
					// runs.
					if (cleanText.length() == 0) {
						String string = companionService.getString(R.string.c_unheard);
						v.c_2.d(string, "getString(...)");
						companionService.say(string);
					} else {
						companionService.showCaption(0L, cleanText);
						long currentTimeMillis = System.currentTimeMillis();
						Set set = ReminderPhrases.stopWords;
						ZoneId systemDefault = ZoneId.systemDefault();
						v.c_2.d(systemDefault, "systemDefault(...)");
						String spoken = AppHelpers.cleanText(cleanText);
						Locale locale = Locale.ROOT;
						String lowerCase = spoken.toLowerCase(locale);
						v.c_2.d(lowerCase, "toLowerCase(...)");
						String normalized = z.f_2.r0(z.n_2.J(lowerCase), '.', '!', '?', ' ');
						Prompt prompt = ForgetAllAction.INSTANCE;
						// Checks run in a fixed order and the first match wins. Each assignment
						// presets the action of the next check, so reordering them changes which
						// command an ambiguous phrase triggers.
						if (!ReminderPhrases.dismissPattern.b(normalized)) {
							prompt = StopSpeechAction.INSTANCE;
							if (!ReminderPhrases.stopPattern.b(normalized)) {
								prompt = RepeatAction.INSTANCE;
								if (!ReminderPhrases.protectedPattern.b(normalized)) {
									prompt = ProtectAction.INSTANCE;
									if (!ReminderPhrases.protectPattern.b(normalized)) {
										prompt = ListRemindersAction.INSTANCE;
										if (!ReminderPhrases.reminderListPattern.b(normalized)) {
											prompt = ClearRemindersAction.INSTANCE;
											if (!ReminderPhrases.clearRemindersPattern.b(normalized)) {
												h.v1 remindMatch = v.i_2.a(ReminderPhrases.remindPattern, normalized);
												if (remindMatch != null) {
													// The prefix length comes from the match on
													// lowercased, normalized text but is applied to
													// spoken, so the reminder keeps the user's casing.
													// Both strings must stay the same length up to that
													// point.
													String rest = z.f_2.n0(z.f_2.r0(spoken, '.', '!', '?', ' '), ((String) ((z.d_2) remindMatch.a()).get(1)).length());
													h.v1 inMatch = v.i_2.a(ReminderPhrases.inPattern, rest);
													h.v1 atTimeMatch = v.i_2.a(ReminderPhrases.atTimePattern, rest);
													Prompt parsed = null;
													// When several appear, a relative delay wins over a
													// clock time, and a clock time wins over the
													// tomorrow phrase.
													if (inMatch != null) {
														long minutes = 0L;
														// A non-empty group 3 fixes the delay at 30 minutes
														// without reading an amount.
														if (((CharSequence) ((z.d_2) inMatch.a()).get(3)).length() > 0) {
															minutes = 30L;
														} else {
															String amount = (String) ((z.d_2) inMatch.a()).get(1);
															// Digits are parsed first, then the word table. An
															// unknown amount leaves minutes at 0, so no reminder
															// is made.
															Integer number = z.m_2.E(amount);
															if (number == null) {
																String lowerAmount = amount.toLowerCase(locale);
																v.c_2.d(lowerAmount, "toLowerCase(...)");
																number = (Integer) ((Map) ReminderPhrases.numberWords).get(lowerAmount);
															}
															if (number != null) {
																int count = number;
																String unit = ((String) ((z.d_2) inMatch.a()).get(2)).toLowerCase(locale);
																v.c_2.d(unit, "toLowerCase(...)");
																if (unit.equals("minute")) {
																	minutes = count;
																} else {
																	// Every unit other than minute and hour counts as
																	// days. The long multiplier keeps large counts from
																	// overflowing int; for example, 3 days gives 4320
																	// minutes.
																	minutes = count * (unit.equals("hour") ? 60L : 1440L);
																}
															}
														}
														// A zero delay yields no reminder, so the user is
														// asked when instead.
														if (minutes > 0L) {
															// For example, 90 minutes puts the reminder
															// 5,400,000 ms after now.
															long atMillis = minutes * 60000 + currentTimeMillis;
															w.a_2 range = inMatch.b();
															String before = rest.substring(0, range.a);
															v.c_2.d(before, "substring(...)");
															// range.b is the inclusive last index of the match,
															// hence the +1.
															String after = rest.substring(range.b + 1);
															v.c_2.d(after, "substring(...)");
															// The time phrase is cut out and the halves are
															// joined. A leading to/that/about and a trailing
															// to/that are then stripped. Flag 66 is
															// CASE_INSENSITIVE | UNICODE_CASE.
															String collapsed = Pattern.compile("\\s+").matcher(before + " " + after).replaceAll(" ");
															v.c_2.d(collapsed, "replaceAll(...)");
															String withoutLead = Pattern.compile("^(?:to|that|about) ", 66).matcher(z.f_2.o0(collapsed).toString()).replaceAll("");
															v.c_2.d(withoutLead, "replaceAll(...)");
															String withoutTail = Pattern.compile(" (?:to|that)$", 66).matcher(withoutLead).replaceAll("");
															v.c_2.d(withoutTail, "replaceAll(...)");
															String what = z.f_2.p0(withoutTail, ' ', ',', '.');
															// A reminder text that is empty after stripping
															// falls back to asking when.
															if (what.length() != 0) {
																parsed = new Reminder(atMillis, what);
															}
														}
													} else if (atTimeMatch != null) {
														String hourText = (String) ((z.d_2) atTimeMatch.a()).get(2);
														Integer hourNumber = z.m_2.E(hourText);
														if (hourNumber == null) {
															String lowerHour = hourText.toLowerCase(locale);
															v.c_2.d(lowerHour, "toLowerCase(...)");
															hourNumber = (Integer) ((Map) ReminderPhrases.numberWords).get(lowerHour);
														}
														if (hourNumber != null) {
															int hour = hourNumber;
															Integer minuteNumber = z.m_2.E((String) ((z.d_2) atTimeMatch.a()).get(3));
															int minute = minuteNumber != null ? minuteNumber : 0;
															String lowerMeridiem = ((String) ((z.d_2) atTimeMatch.a()).get(4)).toLowerCase(locale);
															v.c_2.d(lowerMeridiem, "toLowerCase(...)");
															String meridiem = z.n_2.K(lowerMeridiem, ".", "");
															// Groups 1 and 5 each force the next day, and then
															// no rollover is applied at all.
															boolean nextDay = ((CharSequence) ((z.d_2) atTimeMatch.a()).get(1)).length() > 0 || ((CharSequence) ((z.d_2) atTimeMatch.a()).get(5)).length() > 0;
															// Minutes 0-59 and hours up to 23 are accepted, but
															// with am or pm the hour must be 1 to 12.
															if (minute <= 59 && hour <= 23 && (!I.b_2.A(new String[]{"am", "pm"}).contains(meridiem) || (1 <= hour && hour < 13))) {
																// This converts 12-hour to 24-hour time: 3 pm
																// becomes 15, 12 am becomes 0, and 12 pm stays 12.
																if (meridiem.equals("pm") && hour < 12) {
																	hour += 12;
																}
																if (meridiem.equals("am") && hour == 12) {
																	hour = 0;
																}
																ZonedDateTime now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(currentTimeMillis), systemDefault);
																ZonedDateTime day = nextDay ? now.plusDays(1L) : now;
																ZonedDateTime at = day.withHour(hour).withMinute(minute).withSecond(0).withNano(0);
																if (!nextDay) {
																	// Without am/pm, an hour of 1 to 12 is ambiguous, so
																	// the nearest future one is taken. At 14:00, "3"
																	// tries 03:00 then 15:00; "1" tries 01:00, 13:00,
																	// then 01:00 next day. A time equal to now also
																	// moves on.
																	if (!meridiem.equals("am") && !meridiem.equals("pm") && hour != 0 && hour <= 12) {
																		if (!at.isAfter(now)) {
																			at = at.plusHours(12L);
																		}
																		if (!at.isAfter(now)) {
																			at = at.plusHours(12L);
																		}
																	} else if (!at.isAfter(now)) {
																		// A time that is already past moves to the same time
																		// tomorrow if it has hour 0, an hour of 13 to 23, or
																		// an explicit am/pm.
																		at = at.plusDays(1L);
																	}
																}
																long atMillis = at.toInstant().toEpochMilli();
																w.a_2 range = atTimeMatch.b();
																String before = rest.substring(0, range.a);
																v.c_2.d(before, "substring(...)");
																String after = rest.substring(range.b + 1);
																v.c_2.d(after, "substring(...)");
																String collapsed = Pattern.compile("\\s+").matcher(before + " " + after).replaceAll(" ");
																v.c_2.d(collapsed, "replaceAll(...)");
																String withoutLead = Pattern.compile("^(?:to|that|about) ", 66).matcher(z.f_2.o0(collapsed).toString()).replaceAll("");
																v.c_2.d(withoutLead, "replaceAll(...)");
																String withoutTail = Pattern.compile(" (?:to|that)$", 66).matcher(withoutLead).replaceAll("");
																v.c_2.d(withoutTail, "replaceAll(...)");
																String what = z.f_2.p0(withoutTail, ' ', ',', '.');
																if (what.length() != 0) {
																	parsed = new Reminder(atMillis, what);
																}
															}
														}
													} else {
														h.v1 tomorrowMatch = v.i_2.a(ReminderPhrases.tomorrowPattern, rest);
														if (tomorrowMatch != null) {
															ZonedDateTime now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(currentTimeMillis), systemDefault);
															// The tomorrow phrase alone always means 09:00 next
															// day in the device zone.
															long epochMilli = now.plusDays(1L).withHour(9).withMinute(0).withSecond(0).withNano(0).toInstant().toEpochMilli();
															w.a_2 range = tomorrowMatch.b();
															String before = rest.substring(0, range.a);
															v.c_2.d(before, "substring(...)");
															String after = rest.substring(range.b + 1);
															v.c_2.d(after, "substring(...)");
															String collapsed = Pattern.compile("\\s+").matcher(before + " " + after).replaceAll(" ");
															v.c_2.d(collapsed, "replaceAll(...)");
															String withoutLead = Pattern.compile("^(?:to|that|about) ", 66).matcher(z.f_2.o0(collapsed).toString()).replaceAll("");
															v.c_2.d(withoutLead, "replaceAll(...)");
															String withoutTail = Pattern.compile(" (?:to|that)$", 66).matcher(withoutLead).replaceAll("");
															v.c_2.d(withoutTail, "replaceAll(...)");
															String what = z.f_2.p0(withoutTail, ' ', ',', '.');
															if (what.length() != 0) {
																parsed = new Reminder(epochMilli, what);
															}
														}
													}
													// Any failure to extract a time or a text ends in
													// asking when.
													prompt = parsed != null ? parsed : AskWhenAction.INSTANCE;
												} else {
													h.v1 rememberMatch = v.i_2.a(ReminderPhrases.rememberPattern, normalized);
													if (rememberMatch != null) {
														// Keeps the text after the matched prefix in its
														// spoken casing.
														String remembered = z.f_2.n0(z.f_2.r0(spoken, '.', '!', '?', ' '), ((String) ((z.d_2) rememberMatch.a()).get(1)).length());
														prompt = new Remember(remembered);
													} else {
														h.v1 whatMatch = v.i_2.a(ReminderPhrases.whatPattern, normalized);
														if (whatMatch != null) {
															String about = z.f_2.o0((String) ((z.d_2) whatMatch.a()).get(1)).toString();
															prompt = new Recall(about, true);
														} else if (ReminderPhrases.wherePattern.b(normalized)) {
															// A where-question searches with the whole
															// normalized phrase. Being non-strict, it is handed
															// on when nothing matches.
															prompt = new Recall(normalized, false);
														} else {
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
							AppHelpers.updateNotes(companionService, new ResultMapper(prompt, currentTimeMillis));
							String string = companionService.getString(R.string.c_remembered);
							v.c_2.d(string, "getString(...)");
							companionService.say(string);
						} else if (prompt instanceof Recall) {
							Notebook notebook;
							// The store is read under AppHelpers.lock, the same lock that guards
							// the wipe in the forget-all branch.
							synchronized (AppHelpers.lock) {
								Context applicationContext = companionService.getApplicationContext();
								v.c_2.d(applicationContext, "getApplicationContext(...)");
								notebook = AppHelpers.parseNotebook(new SealedStore(applicationContext, "companion", "oc-companion").read("book"));
							}
							Recall recall = (Recall) prompt;
							String about = recall.about;
							v.c_2.e(about, "about");
							Set aboutWords = ReminderPhrases.tokenize(about);
							Note note = null;
							// A score is the number of topic words also found in a note. Notes
							// scoring 0 are dropped.
							if (!aboutWords.isEmpty()) {
								List notes = notebook.notes;
								v.c_2.e(notes, "<this>");
								m.n_2 indexed = new m.n_2(notes);
								m.t indexedIterable = new m.t(0, indexed);
								int size = m.i_2.H(indexedIterable);
								ArrayList scored = new ArrayList(size);
								Iterator it = indexedIterable.iterator();
								while (true) {
									m.b_2 indexedIterator = (m.b_2) it;
									if (!((Iterator) indexedIterator.c).hasNext()) {
										break;
									}
									m.s_2 indexedValue = (m.s_2) indexedIterator.next();
									int index = indexedValue.a;
									Note candidate = (Note) indexedValue.b;
									Set stopWords = ReminderPhrases.stopWords;
									Set noteWords = ReminderPhrases.tokenize(candidate.text);
									int shared = 0;
									if (!aboutWords.isEmpty()) {
										Iterator wordIterator = aboutWords.iterator();
										shared = 0;
										while (wordIterator.hasNext()) {
											if (noteWords.contains((String) wordIterator.next()) && (shared = shared + 1) < 0) {
												throw new ArithmeticException("Count overflow has happened.");
											}
										}
									}
									scored.add(new l.f_2(Integer.valueOf(shared), Integer.valueOf(index), candidate));
								}
								ArrayList matching = new ArrayList();
								for (Object scoredItem : scored) {
									if (((Number) ((l.f_2) scoredItem).a).intValue() > 0) {
										matching.add(scoredItem);
									}
								}
								n.a_2 comparator = I.b_2.i(new MappingFunction(2), new MappingFunction(3));
								Iterator matchIterator = matching.iterator();
								Object best;
								if (!matchIterator.hasNext()) {
									best = null;
								} else {
									best = matchIterator.next();
									while (matchIterator.hasNext()) {
										Object nextItem = matchIterator.next();
										// Only a strictly greater item replaces best, so among
										// equal items the earliest stays.
										if (comparator.compare(best, nextItem) < 0) {
											best = nextItem;
										}
									}
								}
								l.f_2 triple = (l.f_2) best;
								if (triple != null) {
									note = (Note) triple.c;
								}
							}
							if (note != null) {
								String string = companionService.getString(R.string.c_told, note.text);
								v.c_2.d(string, "getString(...)");
								companionService.say(string);
							} else if (!recall.strict) {
								// An unmatched non-strict recall is passed on as the cleaned text,
								// the same way a question is.
								companionService.executor.execute(new CompanionTask2(companionService, cleanText, 0));
							} else {
								Set strictStopWords = ReminderPhrases.stopWords;
								// A strict recall with topic words but no match says nothing was
								// found. With no topic words, it reports how many notes exist
								// along with one note's text.
								if (!ReminderPhrases.tokenize(recall.about).isEmpty()) {
									String string = companionService.getString(R.string.c_nothing);
									v.c_2.d(string, "getString(...)");
									companionService.say(string);
								} else if (notebook.notes.isEmpty()) {
									String string = companionService.getString(R.string.c_knows_none);
									v.c_2.d(string, "getString(...)");
									companionService.say(string);
								} else {
									String string = companionService.getString(R.string.c_knows, Integer.valueOf(notebook.notes.size()), ((Note) m.g_2.O(notebook.notes)).text);
									v.c_2.d(string, "getString(...)");
									companionService.say(string);
								}
							}
						} else if (prompt instanceof Reminder) {
							// Case 0 assigns the id, so the returned reminder, not prompt, is what
							// gets scheduled.
							Reminder2 reminder2 = (Reminder2) AppHelpers.updateNotes(companionService, new CompanionCommandHandler(0, prompt));
							AppHelpers.scheduleReminder(companionService, reminder2);
							companionService.scheduleReminder(reminder2);
							Object[] formatArgs = new Object[1];
							long at = reminder2.atTime;
							// Flag 1 shows the time; flag 2 adds the date for reminders not due
							// today.
							formatArgs[0] = DateUtils.formatDateTime(companionService, at, (DateUtils.isToday(at) ? 0 : 2) | 1);
							v.c_2.d(formatArgs[0], "formatDateTime(...)");
							String string = companionService.getString(R.string.c_remind_set, formatArgs);
							v.c_2.d(string, "getString(...)");
							companionService.say(string);
						} else if (prompt.equals(AskWhenAction.INSTANCE)) {
							String string = companionService.getString(R.string.c_remind_when);
							v.c_2.d(string, "getString(...)");
							companionService.say(string);
						} else if (prompt.equals(ListRemindersAction.INSTANCE)) {
							Notebook notebook;
							synchronized (AppHelpers.lock) {
								Context applicationContext = companionService.getApplicationContext();
								v.c_2.d(applicationContext, "getApplicationContext(...)");
								notebook = AppHelpers.parseNotebook(new SealedStore(applicationContext, "companion", "oc-companion").read("book"));
							}
							List sorted = m.g_2.T(notebook.reminders, new SortComparator(0));
							Reminder2 first = (Reminder2) m.g_2.L(sorted);
							String string;
							if (first == null) {
								string = companionService.getString(R.string.c_reminders_none);
							} else {
								int size = sorted.size();
								long at = first.atTime;
								string = companionService.getString(R.string.c_reminders, Integer.valueOf(size), DateUtils.formatDateTime(companionService, at, (DateUtils.isToday(at) ? 0 : 2) | 1), first.what);
							}
							v.c_2.b(string);
							companionService.say(string);
						} else if (prompt.equals(ClearRemindersAction.INSTANCE)) {
							companionService.cancelReminders((List) AppHelpers.updateNotes(companionService, new MappingFunction(4)));
							String string = companionService.getString(R.string.c_reminders_dropped);
							v.c_2.d(string, "getString(...)");
							companionService.say(string);
						} else if (prompt.equals(ForgetAllAction.INSTANCE)) {
							Notebook notebook;
							synchronized (AppHelpers.lock) {
								Context applicationContext = companionService.getApplicationContext();
								v.c_2.d(applicationContext, "getApplicationContext(...)");
								notebook = AppHelpers.parseNotebook(new SealedStore(applicationContext, "companion", "oc-companion").read("book"));
							}
							ArrayList reminderIds = new ArrayList(m.i_2.H(notebook.reminders));
							// Reminder ids are collected and cancelled before the wipe, because
							// the store holding them is gone afterwards.
							Iterator reminderIterator = notebook.reminders.iterator();
							while (reminderIterator.hasNext()) {
								reminderIds.add(Integer.valueOf(((Reminder2) reminderIterator.next()).reminderId));
							}
							companionService.cancelReminders(reminderIds);
							// Wipes the stored preferences and the key that protects them.
							synchronized (AppHelpers.lock) {
								Context applicationContext = companionService.getApplicationContext();
								v.c_2.d(applicationContext, "getApplicationContext(...)");
								applicationContext.getSharedPreferences("companion", 0).edit().clear().commit();
								KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
								// AndroidKeyStore must be loaded, with null parameters, before
								// entries can be deleted.
								keyStore.load(null);
								keyStore.deleteEntry("oc-companion");
							}
							String string = companionService.getString(R.string.c_forgotten);
							v.c_2.d(string, "getString(...)");
							companionService.say(string);
						} else if (prompt.equals(StopSpeechAction.INSTANCE)) {
							companionService.getSpeechState().b();
							companionService.mainHandler.post(companionService.hideCaption);
						} else if (prompt.equals(RepeatAction.INSTANCE)) {
							companionService.executor.execute(new CompanionTask(companionService, 0));
						} else if (prompt.equals(ProtectAction.INSTANCE)) {
							String string = companionService.getString(R.string.c_protect);
							v.c_2.d(string, "getString(...)");
							companionService.say(string);
							try {
								// 268435456 is FLAG_ACTIVITY_NEW_TASK, which is needed to start an
								// activity from a service context. A failed start is ignored,
								// since the reply was already spoken.
								companionService.startActivity(new Intent(companionService, MainActivity.class).setAction("app.evvatro.vpn.PROTECT").addFlags(268435456));
							} catch (Throwable unused) {
							}
						} else if (!(prompt instanceof Question)) {
							throw new l.a_2();
						} else {
							companionService.executor.execute(new CompanionTask2(companionService, ((Question) prompt).text, 0));
						}
					}
					return l.h_2.a;
				}
			}
		} catch (Throwable thrown) {
			// Checked exceptions, such as those from KeyStore, leave unchanged without being
			// declared.
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
