/*
 * Live wallpaper service that gives each engine request a new WallpaperEngine bound to this
 * service.
 */
package app.evvatro.vpn;

import adblock.WallpaperEngine;

import android.service.wallpaper.WallpaperService;

public final class MarkWallpaper extends WallpaperService {
    @Override public Engine onCreateEngine() { return new WallpaperEngine(this); }
}
