/*
 * Renders a live wallpaper frame by frame: a WaveView ring and the logo bitmap, both following the
 * app-wide protection state. drawFrame is the only render path. Surface and visibility callbacks
 * record size and visibility and then call it. While visible with animations on, drawFrame reposts
 * itself through frameTick every 33 ms. Each frame eases four per-mode weights toward the current
 * mode and blends each mode's wave parameters into the logo's offset, rotation and scale.
 */
package adblock;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import app.evvatro.vpn.MarkWallpaper;
import app.evvatro.vpn.R;

public final class WallpaperEngine extends WallpaperService.Engine {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final WaveView ring;
    public final Bitmap logo;
    public final Rect logoBounds;
    public final RectF logoTarget = new RectF();
    public boolean visible;
    public int width;
    public int height;
    public VpnState lastState;

    public final Paint paint;
    public final float[] alphas;
    public final float[] scratch;
    public final long startTime;
    public long lastFrame;

    /**
     * Each post of this callback comes right after removeCallbacks in the same call, so at most
     * one frame is pending.
     */
    public final EngineTask frameTick = new EngineTask(0, this);

    public WallpaperEngine(MarkWallpaper wallpaper) {
        wallpaper.super();
        WaveView waveView = new WaveView(wallpaper);
        // The ring is never attached to a window. onSurfaceChanged lays it out by hand, and
        // drawFrame draws it onto the wallpaper canvas.
        waveView.setDriven(true);
        this.ring = waveView;
        Bitmap decodeResource = BitmapFactory.decodeResource(wallpaper.getResources(), R.drawable.psi_mark);
        this.logo = decodeResource;
        this.logoBounds = new Rect(0, 0, decodeResource.getWidth(), decodeResource.getHeight());
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The mode weights start fully on index 0, the mode used when not connecting, not on and
        // not quiet.
        float[] fArr = new float[4];
        fArr[0] = 1.0f;
        this.alphas = fArr;
        this.scratch = new float[5];
        this.startTime = SystemClock.uptimeMillis();
        this.lastFrame = this.startTime;
    }

    public final void drawFrame() {
        Canvas lockHardwareCanvas;
        Object f;
        float f2;
        long j;
        this.handler.removeCallbacks(this.frameTick);
        // Nothing is drawn until onSurfaceChanged supplies a non-zero size. The ring's state is
        // set only when it changes.
        if (this.width == 0 || this.height == 0) {
            return;
        }
        VpnState vpnState = AppUtils.protectionState;
        if (this.lastState != vpnState) {
            this.lastState = vpnState;
            this.ring.setState(vpnState);
        }
        SurfaceHolder holder = getSurfaceHolder();
        // A failed lock counts as no canvas. While visible, a retry is scheduled 500 ms later.
        try {
            f = holder.lockHardwareCanvas();
        } catch (Throwable f3) {
            f = new util.Failure(f3);
        }
        if (f instanceof util.Failure) {
            f = null;
        }
        lockHardwareCanvas = (Canvas) f;
        if (lockHardwareCanvas == null) {
            if (this.visible) {
                this.handler.postDelayed(this.frameTick, 500L);
                return;
            }
            return;
        }
        try {
            lockHardwareCanvas.drawColor(-16316662);
            this.ring.draw(lockHardwareCanvas);
            long currentTimeMillis = SystemClock.uptimeMillis();
            long j2 = currentTimeMillis - this.lastFrame;
            // The blend step is 1 - exp(-dt/350), with dt clamped to 0..200 ms. dt 33 gives about
            // 0.09, and dt 200 gives about 0.43.
            float f4 = (float) (1.0d - Math.exp(-(j2 < 0 ? 0L : j2 > 200 ? 200L : j2) / 350.0d));
            this.lastFrame = currentTimeMillis;
            long j3 = currentTimeMillis - this.startTime;
            boolean z = vpnState == VpnState.CONNECTING;
            boolean z2 = vpnState == VpnState.ON;
            // Target mode is 1 for CONNECTING, 2 for ON, 3 for quietMode and 0 otherwise.
            // CONNECTING and ON take precedence over quietMode.
            int i = z ? 1 : z2 ? 2 : AppUtils.quietMode ? 3 : 0;
            float f5 = 0.0f;
            float f6 = 0.0f;
            float f7 = 0.0f;
            float f8 = 0.0f;
            float f9 = 0.0f;
            // Each weight moves toward 1 for the target mode and 0 for the others, and weights
            // below 0.001 are skipped. Scratch slots 0–1 give the x/y offset in units, slot 2 the
            // rotation in degrees, and slots 3–4 the x/y scale.
            for (int i2 = 0; i2 < 4; i2++) {
                float[] fArr = this.alphas;
                float f10 = fArr[i2];
                float f11 = f10 + (((i2 == i ? 1.0f : 0.0f) - f10) * f4);
                fArr[i2] = f11;
                if (!(f11 < 0.001f)) {
                    AdBlockUtils.primary.fillWaveParams(i2, j3, this.scratch);
                    float[] fArr2 = this.scratch;
                    f9 += fArr2[0] * f11;
                    f8 += fArr2[1] * f11;
                    f5 += fArr2[2] * f11;
                    f7 += fArr2[3] * f11;
                    f6 += fArr2[4] * f11;
                }
            }
            // The logo half-size is 0.86 × getUnit(), so a unit of 300 gives 258 px. Offsets are
            // multiplied by twice the unit.
            float unit = this.ring.getUnit() * 2.0f;
            float f12 = (unit / 2.0f) * 0.86f;
            float f13 = (this.width / 2.0f) + (f9 * unit);
            float f14 = (this.height / 2.0f) + (f8 * unit);
            // In ON the logo also makes one full turn every 22 s; 5500 ms after start adds 90°.
            if (z2) {
                j = 22000;
                f2 = (((float) (j3 % j)) * 360.0f) / 22000;
            } else {
                f2 = 0.0f;
            }
            this.paint.setAlpha(z2 ? 255 : 190);
            lockHardwareCanvas.save();
            lockHardwareCanvas.rotate(f5 + f2, f13, f14);
            lockHardwareCanvas.scale(f7, f6, f13, f14);
            this.logoTarget.set(f13 - f12, f14 - f12, f13 + f12, f14 + f12);
            lockHardwareCanvas.drawBitmap(this.logo, this.logoBounds, this.logoTarget, this.paint);
            lockHardwareCanvas.restore();
            try {
                holder.unlockCanvasAndPost(lockHardwareCanvas);
            } catch (Throwable th2) {
            }
            // The next frame is queued only while visible with animations enabled. Otherwise the
            // last frame stays until a callback draws again.
            if (!this.visible || !ValueAnimator.areAnimatorsEnabled()) {
                return;
            }
            this.handler.postDelayed(this.frameTick, 33L);
        } catch (Throwable th3) {
            // On a drawing error the canvas is still unlocked before the error propagates.
            try {
                holder.unlockCanvasAndPost(lockHardwareCanvas);
            } catch (Throwable th4) {
            }
            throw th3;
        }
    }

    @Override // android.service.wallpaper.WallpaperService.Engine
    public final void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(holder, "holder");
        this.width = width;
        this.height = height;
        // The ring unit is 28% of the shorter side, so a 1080 × 2340 surface gives 302.4.
        float min = Math.min(width, height) * 0.28f;
        this.ring.setUnit(min);
        this.ring.layout(0, 0, width, height);
        drawFrame();
    }

    @Override // android.service.wallpaper.WallpaperService.Engine
    public final void onSurfaceDestroyed(SurfaceHolder holder) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(holder, "holder");
        this.visible = false;
        this.handler.removeCallbacks(this.frameTick);
    }

    @Override // android.service.wallpaper.WallpaperService.Engine
    public final void onVisibilityChanged(boolean visible) {
        this.visible = visible;
        this.handler.removeCallbacks(this.frameTick);
        if (visible) {
            // Resetting lastFrame makes the first visible frame measure dt from now, not from
            // before the pause.
            this.lastFrame = SystemClock.uptimeMillis();
            drawFrame();
        }
    }
}
