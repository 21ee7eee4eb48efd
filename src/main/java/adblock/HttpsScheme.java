package adblock;

/** The address is already https and loads as it is. */
public final class HttpsScheme extends UrlDecision {
    public static final HttpsScheme instance = new HttpsScheme();

    private HttpsScheme() {
    }

    @Override
    public String toString() {
        return "HttpsScheme";
    }
}
