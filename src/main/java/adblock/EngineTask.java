package adblock;

/**
 * The live wallpaper's frame tick: kind 0 draws the engine's next frame. WallpaperEngine posts
 * it every 33 ms while visible, and after 500 ms when the surface has no canvas yet.
 */
public final class EngineTask implements Runnable {
    public final int kind;
    public final WallpaperEngine engine;

    public EngineTask(int kind, WallpaperEngine engine) {
        this.kind = kind;
        this.engine = engine;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
            default:
                engine.drawFrame();
                return;
        }
    }
}
