// Stand-in for the Cocos2d-x engine's GL view (the engine is not here): there is no GL thread,
// so a queued event runs at once on the caller's thread.
package org.cocos2dx.lib;

import android.content.Context;

/**
 * Unlike the engine's class, this extends nothing, not GLSurfaceView.
 */
public class Cocos2dxGLSurfaceView {

    private static Cocos2dxGLSurfaceView sInstance;

    public Cocos2dxGLSurfaceView(Context context) { sInstance = this; }

    public static Cocos2dxGLSurfaceView getInstance() { return sInstance; }

    public void queueEvent(Runnable event) { event.run(); }
}
