/*
 * Value record for an installed app: its package name and label, the system, icon and store flags,
 * its certificate and granted sets, and three capability flags. equals compares all ten fields.
 * hashCode folds the same ten fields in the same order with the usual multiply-by-31 step, so two
 * records built from equal data match as set members or map keys. equals goes through
 * Intrinsics.areEqual, which accepts null on both sides, but hashCode calls pkg, label,
 * certificates and granted directly, so those four must be non-null.
 */
package adblock;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/** An installed app and the powers it holds. */
public final class App {
    public final String pkg;
    public final String label;
    public final boolean system;
    public final boolean icon;
    public final boolean store;
    /**
     * Raw Set whose element type is not fixed here; equals and hashCode rely on the set's own
     * equality.
     */
    public final Set certificates;
    public final Set granted;
    public final boolean readsScreen;
    public final boolean admin;
    public final boolean readsNotifications;

    public App(
        String  pkg,
        String  label,
        boolean system,
        boolean icon,
        boolean store,
        Set certificates,
        Set granted,
        boolean readsScreen,
        boolean admin,
        boolean readsNotifications
    ) {
        this.pkg = pkg;
        this.label = label;
        this.system = system;
        this.icon = icon;
        this.store = store;
        this.certificates = certificates;
        this.granted = granted;
        this.readsScreen = readsScreen;
        this.admin = admin;
        this.readsNotifications = readsNotifications;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof App))
            return false;
        App that = (App) other;
        if (!Intrinsics.areEqual(pkg, that.pkg))
            return false;
        if (!Intrinsics.areEqual(label, that.label))
            return false;
        if (system != that.system)
            return false;
        if (icon != that.icon)
            return false;
        if (store != that.store)
            return false;
        if (!Intrinsics.areEqual(certificates, that.certificates))
            return false;
        if (!Intrinsics.areEqual(granted, that.granted))
            return false;
        if (readsScreen != that.readsScreen)
            return false;
        if (admin != that.admin)
            return false;
        if (readsNotifications != that.readsNotifications)
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false. So flipping only admin shifts
        // the result by 6 × 31 = 186 (wrapping on int overflow), because readsNotifications is
        // folded in after it.
        int result = pkg.hashCode();
        result = result * 31 + label.hashCode();
        result = result * 31 + Boolean.hashCode(system);
        result = result * 31 + Boolean.hashCode(icon);
        result = result * 31 + Boolean.hashCode(store);
        result = result * 31 + certificates.hashCode();
        result = result * 31 + granted.hashCode();
        result = result * 31 + Boolean.hashCode(readsScreen);
        result = result * 31 + Boolean.hashCode(admin);
        result = result * 31 + Boolean.hashCode(readsNotifications);
        return result;
    }

    /**
     * Prints the fields in declaration order; the two sets appear through their own toString.
     */
    @Override
    public final String toString() {
        return "App(pkg="
            + pkg
            + ", label="
            + label
            + ", system="
            + system
            + ", icon="
            + icon
            + ", store="
            + store
            + ", certificates="
            + certificates
            + ", granted="
            + granted
            + ", readsScreen="
            + readsScreen
            + ", admin="
            + admin
            + ", readsNotifications="
            + readsNotifications
            + ")";
    }

}
