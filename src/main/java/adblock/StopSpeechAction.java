package adblock;

/** Stop talking and hide the caption. */
public enum StopSpeechAction implements Prompt {
    INSTANCE
}
