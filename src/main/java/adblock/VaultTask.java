/*
 * Bundles several callbacks that capture up to three values in first, second and third, with mode
 * deciding what those slots hold and what runs. Mode 0 builds the allowed-apps action list. Mode 1
 * queues mode 3, which restores a backup. Mode 2 validates a new passphrase before queuing
 * VaultUnlockTask, and mode 4 changes the passphrase. The default mode tears down a finished
 * speech recognizer. On success, modes 3 and 4 set the shared Vault.cachedKey and
 * Vault.unlockedAt.
 */
package adblock;

import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.widget.EditText;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;
import app.evvatro.vpn.Vault;
import app.evvatro.vpn.VaultActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks by {@code mode}, holding the values the body closed over: the
 * allowed-apps list, the vault's passphrase, backup and change steps, and
 * the end of a speech recognition.
 */
public final class VaultTask implements kotlin.jvm.functions.Function0
{

	/** Which body this is. */
	private final int mode;

	/**
	 * The meaning of each slot depends on mode; mode 3, for example, holds the activity, the
	 * password and the backup bytes, in that order.
	 */
	private final Object first;
	private final Object second;
	private final Object third;

	public VaultTask(final Object theFirst, final Object theSecond, final Object theThird,
		final int theMode)
	{
		first = theFirst;
		second = theSecond;
		third = theThird;
		mode = theMode;
	}

	/**
	 * The argument order differs from the slot order: the password goes to second and the backup
	 * to third, which is what mode 3 reads.
	 */
	public VaultTask(final VaultActivity theVaultActivity, final byte[] backup, final String password)
	{
		this(theVaultActivity, password, backup, 3);
	}

	@Override
	public Object invoke()
	{
		switch (mode) {
			case 0: {
				// One row per allowed app, each with its action.
				final MainActivity activity = (MainActivity) this.first;
				final String about = activity.getString(R.string.allowed_about);
				final List apps = (List) this.third;
				// The size hint is the list's size when it is a Collection, otherwise 10.
				final ArrayList list = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(apps, 10));
				for (Object app : apps) {
					final App info = (App) app;
					// Each row pairs the app's label with ActionTask kind 1 for that app.
					list.add(new kotlin.Pair(info.label, new ActionTask(activity, info, 1)));
				}
				activity.showActionList((String) this.second, about, list);
				return kotlin.Unit.INSTANCE;
			}
			case 1: {
				final String password = ((EditText) this.first).getText().toString();
				final byte[] backup = (byte[]) this.third;
				final VaultActivity vaultActivity = (VaultActivity) this.second;
				vaultActivity.runInBackground(new VaultTask(vaultActivity, backup, password));
				return kotlin.Unit.INSTANCE;
			}
			case 2: {
               final String phrase = ((EditText) this.first).getText().toString();
               final String confirm = ((EditText) this.second).getText().toString();
               final VaultActivity activity = (VaultActivity) this.third;
               if (phrase.length() < 12) {
                  // Passphrases shorter than 12 characters are refused.
                  activity.setPendingMessage(R.string.v_short);
                  activity.refreshScreen();
	            } else if (!phrase.equals(confirm)) {
                  activity.setPendingMessage(R.string.v_differ);
                  activity.refreshScreen();
	            } else {
                  // Only a passphrase of 12 or more characters that matches its confirmation
                  // reaches VaultUnlockTask.
                  activity.runInBackground(new VaultUnlockTask(activity, phrase, 0));
               }

				return kotlin.Unit.INSTANCE;
			}
			case 3: {
              // Restore from a backup: only into an empty vault, and only a
              // backup this app made.
              final VaultActivity vaultActivity = (VaultActivity) this.first;
               final VaultStore store = vaultActivity.getVault();
               final byte[] backup = (byte[]) this.third;
               final String password = (String) this.second;
               final String restore;
               // An existing vault file ends the restore before the backup is examined, so this
               // path never writes over a stored vault.
               if (store.file.exists()) {
                  restore = "exists";
               } else if (Vault.INSTANCE.cost(backup) == null) {
                  // A null from Vault.cost rejects the backup before any key derivation is
                  // attempted.
                  restore = "not-ours";
               } else {
                  final byte[] key = VaultStore.unlockVaultKey(password, backup);
                  // The file is written only after the password unlocks the backup's key, so a
                  // wrong password leaves the vault empty.
                  if (key == null || !store.writeVaultFile(backup)) {
                     restore = "wrong";
                  } else {
                     Vault.cachedKey = key;
                     Vault.unlockedAt = SystemClock.elapsedRealtime();
                     restore = "ok";
                  }
               }
               // The three failure outcomes, exists, not-ours and wrong, all show the same
               // v_wrong_backup message; only ok differs.
               vaultActivity.setPendingMessage(restore.equals("ok") ? R.string.v_restored : R.string.v_wrong_backup);

               return kotlin.Unit.INSTANCE;
		      }
			case 4: {
              // Change the passphrase: open the vault under the current one and
              // re-seal it under the new one with a fresh salt.
               final VaultActivity it = (VaultActivity) this.first;
               final VaultStore v = it.getVault();
               final String current = (String) this.second;
               final String newPass = (String) this.third;
               // Every failure along this chain reports v_wrong_current. That covers a missing
               // file, an unusable old key, body or item list, and a failed resealing.
               final byte[] raw = v.readVaultFile();
               int msg;
               if(raw == null) {
                  msg = R.string.v_wrong_current;
	            } else {
                  final byte[] oldKey = VaultStore.unlockVaultKey(current, raw);
                  if(oldKey == null) {
                     msg = R.string.v_wrong_current;
		            } else {
                     final Vault vaultThing = Vault.INSTANCE;
                     final byte[] body = vaultThing.open(oldKey, raw);
                     if(body == null) {
                        msg = R.string.v_wrong_current;
		               } else {
                        ArrayList items = Vault.parseItems(new String(body, kotlin.text.Charsets.UTF_8));
                        if(items == null) {
                           msg = R.string.v_wrong_current;
		                  } else {
                           // A fresh 16-byte salt is drawn on each change, and the same salt and
                           // numeric parameters go to both key derivation and sealItems.
                           final byte[] salt = new byte[16];
                           Vault.random.nextBytes(salt);
                           final byte[] key = vaultThing.key(Vault.passwordBytes(newPass), salt, 65536, 3);
                           if(key == null) {
                              msg = R.string.v_wrong_current;
		                     } else {
                              if(!v.sealItems(key, salt, 65536, 3, items)) {
                                 msg = R.string.v_wrong_current;
		                        } else {
                                 // The cache is updated only after sealing succeeds, so a failed
                                 // change keeps the previous cached key.
                                 Vault.cachedKey = key;
                                 Vault.unlockedAt = SystemClock.elapsedRealtime();
                                 msg = R.string.v_changed;
                              }
                           }
                        }
                     }
                  }
               }

               it.setPendingMessage(msg);

               return kotlin.Unit.INSTANCE;
           }
			default: {
               // Recognition ended: release the recognizer once and notify.
               final SpeechController speech = (SpeechController) this.first;
               // The recognizing flag makes this body run once: a second end callback finds it
               // false, so the recognizer is not destroyed again and no second notification is
               // sent.
               if (speech.recognizing) {
                  speech.recognizing = false;
                  final SpeechRecognizer recognizer = (SpeechRecognizer) this.second;
                  recognizer.destroy();
                  // The controller's field is cleared only if it still points to this recognizer,
                  // so a newer one started in the meantime is kept.
                  if (speech.recognizer == recognizer) {
                     speech.recognizer = null;
                  }
                  ((kotlin.jvm.functions.Function0) this.third).invoke();
               }

	        		return kotlin.Unit.INSTANCE;
			}
		}
	}
}
