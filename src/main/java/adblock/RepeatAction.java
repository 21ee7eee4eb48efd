package adblock;

/** Answer whether protection is on (the status query, despite the name). */
public enum RepeatAction implements Prompt {
    INSTANCE
}
