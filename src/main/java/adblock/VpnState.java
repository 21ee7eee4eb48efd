package adblock;

/**
 * The VPN's connection state as the main screen, the button, the dial, the wallpaper and the
 * widget show it. MainActivity.setVpnState switches over all four.
 */
public enum VpnState { OFF, CONNECTING, ON, UNAVAILABLE }
