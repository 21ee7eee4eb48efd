package adblock;

/** Turn protection on through the main screen. */
public enum ProtectAction implements Prompt {
    INSTANCE
}
