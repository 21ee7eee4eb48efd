/*
 * Stand-in for com.wireguard.android.backend.Tunnel of the WireGuard tunnel library
 * (com.wireguard.android:tunnel), which is not served here: what the app hands the backend, named,
 * and told of every change of its state.
 */
package com.wireguard.android.backend;

public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    enum State {
        DOWN,
        TOGGLE,
        UP;

        public static State of(boolean running) {
            return running ? UP : DOWN;
        }
    }
}
