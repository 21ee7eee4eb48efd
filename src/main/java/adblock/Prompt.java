package adblock;

/**
 * What a spoken command asks of the companion (CompanionCommandHandler): a Remember, Recall,
 * Remind or Question carrying its words, or one of the singleton actions (ForgetAllAction,
 * StopSpeechAction, RepeatAction, ProtectAction, ListRemindersAction, ClearRemindersAction,
 * AskWhenAction), each compared by equals with its INSTANCE.
 */
public interface Prompt {
}
