package adblock;

/** The address has no secure form (another scheme, or an https upgrade that led back to http). */
public final class Refused extends UrlDecision {
    public static final Refused instance = new Refused();

    private Refused() {
    }

    @Override
    public String toString() {
        return "Refused";
    }
}
