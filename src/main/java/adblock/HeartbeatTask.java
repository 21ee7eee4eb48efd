package adblock;

import app.evvatro.vpn.MainActivity;

// Starts a refresh and re-posts itself every 30 seconds while the activity is resumed.
public final class HeartbeatTask implements Runnable {

    public final MainActivity activity;

    public HeartbeatTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Once the activity is no longer resumed the chain ends, and it only restarts if this task
        // is posted again.
        if (!activity.resumed) return;
        new Thread(new ActivityTask(activity, 20)).start();
        activity.handler.postDelayed(this, 30000L);
    }
}
