package adblock;

/** Forget everything: cancel every reminder and wipe the companion's store and key. */
public enum ForgetAllAction implements Prompt {
    INSTANCE
}
