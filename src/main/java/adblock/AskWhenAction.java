package adblock;

/** A reminder with no usable time or text: ask when. */
public enum AskWhenAction implements Prompt {
    INSTANCE
}
