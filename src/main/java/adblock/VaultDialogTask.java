/*
 * Carries up to four untyped arguments whose meaning depends on kind. Kinds 0 and 1 try a tunnel
 * route with a key and a place, and kind 0 also stores them when the route works. Kind 2 removes
 * one vault item after two taps. Any other kind checks a new master password before starting the
 * change in the background. Each argument is cast on use, so the caller must pass the types its
 * kind expects.
 */
package adblock;

import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.evvatro.vpn.R;
import app.evvatro.vpn.VaultActivity;

import com.wireguard.crypto.KeyPair;

import java.util.ArrayList;

/**
 * Kinds 0 and 1 return the Boolean from tryWebRoute; every other kind returns Unit.
 */
public final class VaultDialogTask implements kotlin.jvm.functions.Function0 {
    public final int kind;
    /**
     * Kind 0: manager, key pair, place, grant; kind 1: the same with the peers string last; kind
     * 2: asked flag, holder of the remove view, activity, item; other kinds: current, new and
     * repeat fields, then the activity.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public VaultDialogTask(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit valuer = kotlin.Unit.INSTANCE;
        boolean stored = true;
        switch (this.kind) {
            case 0: {
                // the route works: its key and place are kept for the next start
                String peers = ((Grant) fourth).peers;
                KeyPair pair = (KeyPair) second;
                PlaceConfig place = (PlaceConfig) third;
                TunnelManager tunnelManager = (TunnelManager) first;
                // A failed route stores nothing, so the key and place from before stay in the
                // settings.
                if (!tunnelManager.tryWebRoute(pair, place, peers)) {
                    stored = false;
                } else {
                    String privateKey = pair.getPrivateKey().toBase64();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(privateKey, "toBase64(...)");
                    ui.PrefStore settings = tunnelManager.settings;
                    // Key, place, peers and today's date are written together, the set that tunnel
                    // setup reads back and checks by date.
                    settings.put("wg-private", privateKey);
                    settings.put("place", place.toLines());
                    settings.put("peers", peers);
                    settings.put("key-made", TunnelManager.todayUtc());
                }
                return stored;
            }
            case 1:
                return ((TunnelManager) first).tryWebRoute((KeyPair) second, (PlaceConfig) third, (String) fourth);
            case 2: {
                // the first tap asks to be sure, the second removes the item
                int i = VaultActivity.DEFAULT_FLAGS;
                kotlin.jvm.internal.Ref.BooleanRef asked = (kotlin.jvm.internal.Ref.BooleanRef) first;
                // The flag lives in a shared BooleanRef, so it persists between taps on the same
                // button.
                if (!asked.element) {
                    asked.element = true;
                    Object remove = ((kotlin.jvm.internal.Ref.ObjectRef) second).element;
                    if (remove == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("remove");
                        throw null;
                    }
                    ((TextView) remove).setText(R.string.v_remove_sure);
                } else {
                    VaultActivity vaultActivity = (VaultActivity) third;
                    // A locked or unreadable vault gives null: no save happens and no message is
                    // set, only the refresh below.
                    Iterable loadItems = vaultActivity.getVault().loadItems();
                    if (loadItems != null) {
                        VaultStore vault = vaultActivity.getVault();
                        ArrayList arrayList = new ArrayList<>();
                        for (Object obj : loadItems) {
                            // Every item whose id equals the target's is dropped; the rest keep
                            // their order.
                            if (!((VaultItem) obj).id.equals(((VaultItem) fourth).id)) {
                                arrayList.add(obj);
                            }
                        }
                        // The shorter list is written under the kept key, and the save result
                        // chooses the removed or failed message.
                        vaultActivity.setPendingMessage(vault.saveItems(arrayList) ? R.string.v_removed : R.string.v_failed);
                    }
                    vaultActivity.refreshScreen();
                }
                return valuer;
            }
            default: {
                // changing the master password: the new one twice, at least 12 characters
                int i = VaultActivity.DEFAULT_FLAGS;
                String current = ((EditText) first).getText().toString();
                String fresh = ((EditText) second).getText().toString();
                String again = ((EditText) third).getText().toString();
                // Example: new "abc" with repeat "xyz" shows only the too-short toast, while
                // twelve or more matching characters start VaultTask mode 4.
                int length = fresh.length();
                VaultActivity vaultActivity = (VaultActivity) fourth;
                // Length is checked before the match, and the current password is not checked here
                // but handed to VaultTask mode 4.
                if (length < 12) {
                    Toast.makeText(vaultActivity, R.string.v_short, 1).show();
                } else if (!fresh.equals(again)) {
                    Toast.makeText(vaultActivity, R.string.v_differ, 1).show();
                } else {
                    vaultActivity.runInBackground(new VaultTask(vaultActivity, current, fresh, 4));
                }
                return valuer;
            }
        }
    }
}
