/*
 * Runs one of three jobs for a CompanionService, chosen by mode. Mode 0 asks a TunnelManager
 * whether the tunnel is protected and posts the answer to the service's main handler. Mode 1 fades
 * the service's caption to transparent over 400 ms. Any other mode hides the caption. Mode 1 sets
 * a mode-2 task as the fade's end action, so the caption leaves the layout only after the fade has
 * finished.
 */
package adblock;

import android.content.Context;
import android.view.View;
import android.view.ViewPropertyAnimator;

import app.evvatro.vpn.CompanionService;

public final class CompanionTask implements Runnable {
    public final int mode;
    public final CompanionService service;

    public CompanionTask(CompanionService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    CompanionService service = this.service;
                    boolean running = CompanionService.running;
                    Object result;
                    try {
                        Object lock = TunnelManager.lock;
                        Context applicationContext = service.getApplicationContext();
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                        // The TunnelManager is built on the application context, not on the
                        // service itself. Any throwable from building it or from isProtected is
                        // caught and wrapped in a util.Failure.
                        result = new TunnelManager(applicationContext, null).isProtected();
                    } catch (Throwable failure) {
                        result = new util.Failure(failure);
                    }
                    Boolean fallback = Boolean.FALSE;
                    // A failed check counts as not protected, so the service reports off instead
                    // of crashing.
                    boolean protectedNow = (Boolean) (result instanceof util.Failure ? fallback : result);
                    // CompanionUiRunnable in mode 0 turns this boolean into the on or off string
                    // that the service speaks.
                    service.mainHandler.post(new CompanionUiRunnable(service, protectedNow, 0));
                    return;
                }
            case 1:
                {
                    CompanionService service = this.service;
                    View caption = service.caption;
                    // Each step of the animator chain is checked for null, so an unset caption or
                    // a null animator makes this mode do nothing.
                    if (caption != null) {
                        ViewPropertyAnimator animator = caption.animate();
                        if (animator != null) {
                            ViewPropertyAnimator faded = animator.alpha(0.0F);
                            if (faded != null) {
                                ViewPropertyAnimator timed = faded.setDuration(400L);
                                if (timed != null) {
                                    // The end action is a mode-2 task, which is the default branch
                                    // below. It hides the caption once alpha has reached 0.
                                    ViewPropertyAnimator ended = timed.withEndAction(new CompanionTask(service, 2));
                                    if (ended != null) {
                                        ended.start();
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
            default:
                {
                    View caption = this.service.caption;
                    if (caption != null) {
                        // 8 is View.GONE, so the caption stops taking layout space as well as no
                        // longer being drawn.
                        caption.setVisibility(8);
                    }
                    return;
                }
        }
    }
}
