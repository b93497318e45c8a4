// Stand-in for the Cocos2d-x Lua bridge (the engine and Lua are not here): each call is written
// to the Android log, tag "Cocos2dxLuaJavaBridge", with its arguments, so a run shows what Lua gets.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

    private static final String TAG = "Cocos2dxLuaJavaBridge";

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, "callLuaFunctionWithString(" + luaFunctionId + ", " + value + ")");
        // Always returns 0 and calls no Lua, unlike the engine's native method.
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        Log.i(TAG, "releaseLuaFunction(" + luaFunctionId + ")");
        return 0;
    }

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        Log.i(TAG, "callLuaGlobalFunctionWithString(" + luaFunctionName + ", " + value + ")");
        return 0;
    }
}
