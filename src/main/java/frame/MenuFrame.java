package frame;

import java.util.List;

import adblock.ShieldRule;

/**
 * One menu frame of the door sheets (DoorCatalog): a title string and its entries in the order
 * shown. MainActivity.openFrame opens a single entry at once and lists several in a sheet.
 */
public final class MenuFrame {
    public final int title;
    public final List<ShieldRule> entries;

    public MenuFrame(int title, List<ShieldRule> entries) {
        this.title = title;
        this.entries = entries;
    }

    public int getTitle() {
        return title;
    }

    public List<ShieldRule> getEntries() {
        return entries;
    }
}
