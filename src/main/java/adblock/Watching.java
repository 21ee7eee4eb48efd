package adblock;

import java.util.Collections;
import java.util.List;

/**
 * The "watching" part of a site check: who watches the site's visitors (tracker or data-broker
 * names, as the site-check server lists them). Empty when the server says nothing.
 */
public final class Watching {
    public final List<String> names;

    public Watching() {
        this(Collections.emptyList());
    }

    public Watching(List<String> names) {
        this.names = Collections.unmodifiableList(names);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Watching && names.equals(((Watching) other).names);
    }

    @Override
    public int hashCode() {
        return names.hashCode();
    }

    @Override
    public String toString() {
        return "Watching(names=" + names + ")";
    }
}
