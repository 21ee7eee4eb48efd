/*
 * Creates or unlocks the password vault as a Kotlin Function0. Mode 0 builds a new vault file from
 * the password, and any other mode derives the key from the existing file. On success, both store
 * the key and the unlock time in Vault's shared static fields.
 */
package adblock;

import android.os.SystemClock;

import app.evvatro.vpn.R;
import app.evvatro.vpn.Vault;
import app.evvatro.vpn.VaultActivity;

public final class VaultUnlockTask implements kotlin.jvm.functions.Function0 {

    public final int mode;

    public final VaultActivity activity;
    public final String password;

    public VaultUnlockTask(VaultActivity vaultActivity, String str, int i) {
        this.mode = i;
        this.activity = vaultActivity;
        this.password = str;
    }

    @Override
    public final Object invoke() {
        int i;
        switch (this.mode) {
            case 0:
                VaultStore value = this.activity.getVault();
                String str = this.password;
                // Creation goes ahead only when no file exists. An existing vault reports v_failed
                // and is left untouched.
                if (!value.file.exists()) {
                    byte[] bArr = new byte[16];
                    Vault.random.nextBytes(bArr);
                    // A fresh 16-byte salt goes to both key derivation and sealing with the same
                    // values 65536 and 3, and an empty item list is sealed.
                    byte[] key = Vault.INSTANCE.key(Vault.passwordBytes(str), bArr, 65536, 3);
                    if (key == null || !value.sealItems(key, bArr, 65536, 3, kotlin.collections.EmptyList.INSTANCE)) {
                        i = R.string.v_failed;
                    } else {
                        Vault.cachedKey = key;
                        Vault.unlockedAt = SystemClock.elapsedRealtime();
                        i = R.string.v_made;
                    }
                } else {
                    i = R.string.v_failed;
                }
                this.activity.setPendingMessage(i);
                return kotlin.Unit.INSTANCE;

            default:
                VaultStore value2 = this.activity.getVault();
                String str2 = this.password;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str2, "password");
                byte[] bArr2 = value2.readVaultFile();
                byte[] unlockedKey;
                // A missing file and a wrong password both show v_wrong. A successful unlock sets
                // no message.
                if (bArr2 != null && (unlockedKey = VaultStore.unlockVaultKey(str2, bArr2)) != null) {
                    Vault.cachedKey = unlockedKey;
                    Vault.unlockedAt = SystemClock.elapsedRealtime();
                } else {
                    this.activity.setPendingMessage(R.string.v_wrong);
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}
