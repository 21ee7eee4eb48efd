package adblock;

/** Cancel and drop every reminder, keeping the notes. */
public enum ClearRemindersAction implements Prompt {
    INSTANCE
}
