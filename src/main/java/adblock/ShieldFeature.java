package adblock;

/** What a rule does. */
public enum ShieldFeature {
    /**
     * Declaration order fixes ordinal(), so inserting a constant shifts every later ordinal.
     */
    PAGE, BLOCKER, SHIELD, LEAKS, WITNESS, RECEIPT, FAMILY, SIGNAL, PRESENCE, RECORD, MALUM, DAVINCI, SITE;
}
