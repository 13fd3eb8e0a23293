package com.fennovio.summerdreamslwp;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of an engine that Robolectric never attaches: whether it is a preview and
 * whether the system reports it visible. Tests set both; reset them in @Before.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {

    static boolean preview;
    static boolean visible;

    @Implementation
    protected boolean isPreview() {
        return preview;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }
}
