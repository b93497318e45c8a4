/*
 * Starts the Cocos2d-x game activity and couples PlatformYnefun to it. Every override first runs
 * the base class's own handling and only then calls its PlatformYnefun counterpart. So the
 * platform always sees an activity that Cocos2dx has already set up, resumed, paused, stopped or
 * torn down.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.game.platform.PlatformYnefun;

import org.cocos2dx.lib.Cocos2dxActivity;

// The game's activity: hands itself, its activity results and its lifecycle to PlatformYnefun.
public class AppActivity extends Cocos2dxActivity {

    private static final String TAG = "AppActivity";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must stay in onCreate: the tests read getGameActivity right after launch and expect this
        // very activity.
        PlatformYnefun.initPlatform(this);
    }

    // the Google picker's answer (request 90001) comes back here
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PlatformYnefun.handleActivityResult(requestCode, resultCode, data);
    }

    @Override protected void onResume() { super.onResume(); PlatformYnefun.onResume(); }
    @Override protected void onPause() { super.onPause(); PlatformYnefun.onPause(); }
    @Override protected void onStop() { super.onStop(); PlatformYnefun.onStop(); }
    @Override protected void onDestroy() { super.onDestroy(); PlatformYnefun.onDestroy(); }

    // the game's Lua has booted to its login step (getSavedMethod tells it first)
    public static void bootOk() { Log.i(TAG, "bootOk: Lua reached the login step"); }
}
