package adblock;

/**
 * What AdBlockUtils.upgradeScheme decides for a navigation: go as it is (HttpsScheme), go to the
 * same address over https (Upgrade), or not at all (Refused).
 */
public abstract class UrlDecision {
    UrlDecision() {
    }
}
