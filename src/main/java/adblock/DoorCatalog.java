/*
 * Defines four fixed menus and turns a menu entry into a web address. Each menu is a MenuFrame
 * with a title string and an ordered list of ShieldRule entries, and each entry pairs a label
 * string with a ShieldFeature. PAGE and SITE entries also carry a path, and some pass an extra
 * true flag. buildUrl reads only an entry's path and active flag.
 */
package adblock;

import app.evvatro.vpn.R;
import frame.MenuFrame;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class DoorCatalog {

    public static final MenuFrame blockDoor = new MenuFrame(R.string.door_block, CollectionsKt.listOf(new ShieldRule[]{
            new ShieldRule(R.string.blocker_title, ShieldFeature.BLOCKER),
            new ShieldRule(R.string.shield, ShieldFeature.SHIELD),
            new ShieldRule(R.string.check, ShieldFeature.LEAKS),
            new ShieldRule(R.string.receipt, ShieldFeature.RECEIPT),
            new ShieldRule(R.string.family, ShieldFeature.FAMILY)}));

    public static final MenuFrame checkDoor = new MenuFrame(R.string.door_check, CollectionsKt.listOf(new ShieldRule[]{
            new ShieldRule(R.string.tool_security, ShieldFeature.PAGE, "/security", true),
            new ShieldRule(R.string.tool_smallprint, ShieldFeature.PAGE, "/smallprint"),
            new ShieldRule(R.string.tool_breach, ShieldFeature.PAGE, "/breach"),
            new ShieldRule(R.string.witness, ShieldFeature.WITNESS),
            new ShieldRule(R.string.malum_entry, ShieldFeature.MALUM)}));

    public static final MenuFrame reverseDoor = new MenuFrame(R.string.door_reverse, CollectionsKt.listOf(new ShieldRule[]{
            new ShieldRule(R.string.tool_record, ShieldFeature.RECORD),
            new ShieldRule(R.string.presence, ShieldFeature.PRESENCE),
            new ShieldRule(R.string.signal, ShieldFeature.SIGNAL),
            new ShieldRule(R.string.tool_citizens, ShieldFeature.PAGE, "/citizens", true),
            new ShieldRule(R.string.tool_proclamation, ShieldFeature.PAGE, "/proclamation", true)}));

    public static final MenuFrame homeDoor = new MenuFrame(R.string.door_home, CollectionsKt.listOf(new ShieldRule[]{
            new ShieldRule(R.string.davinci_entry, ShieldFeature.DAVINCI),
            new ShieldRule(R.string.tool_passport, ShieldFeature.PAGE, "/passport"),
            new ShieldRule(R.string.tool_mail, ShieldFeature.PAGE, "/mail"),
            new ShieldRule(R.string.tool_clone, ShieldFeature.PAGE, "/voice"),
            new ShieldRule(R.string.tool_status, ShieldFeature.PAGE, "/status", true),
            new ShieldRule(R.string.home, ShieldFeature.SITE, "/app")}));

    /**
     * Joins a fixed base address, an optional prefix and entry.path. The prefix /zh is added only
     * when both preferLocalized and entry.active hold; otherwise the path follows the base
     * directly. A null entry is rejected by the parameter check before any string is built.
     */
    public static final String buildUrl(ShieldRule entry, boolean preferLocalized) {
        Intrinsics.checkNotNullParameter(entry, "entry");
        String prefix = preferLocalized && entry.active ? "/zh" : "";
        return "https://portal.example" + prefix + entry.path;
    }
}
