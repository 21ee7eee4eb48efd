package adblock;

/** Say how many reminders there are and the next one. */
public enum ListRemindersAction implements Prompt {
    INSTANCE
}
