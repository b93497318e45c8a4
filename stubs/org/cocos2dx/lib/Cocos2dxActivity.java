// Stand-in for the Cocos2d-x engine's activity (the engine is not here): it registers itself
// with Cocos2dxHelper and creates the Cocos2dxGLSurfaceView; no GL, no native library.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    protected Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
        // Unlike the engine, the view is never shown as content.
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
    }
}
