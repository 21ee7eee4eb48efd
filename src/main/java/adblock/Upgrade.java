package adblock;

/** An http address, to be loaded at url: the same address over https. */
public final class Upgrade extends UrlDecision {
    public final String url;

    public Upgrade(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Upgrade && ((Upgrade) other).url.equals(url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public String toString() {
        return "Upgrade(url=" + url + ")";
    }
}
