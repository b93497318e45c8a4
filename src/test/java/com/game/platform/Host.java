/*
 * Gives every test a fresh API server and AppActivity, plus shared helpers. Before launch,
 * startApi points the JVM's HTTPS at the server's CONNECT proxy and trusts its TLS key, so even
 * requests made during launch reach it. Tests then read Lua calls from the log and pump the main
 * looper while other threads answer.
 */
package com.game.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.game.api.GameApiServer;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

// The host's part for the example and the tests: the API stand-in behind the HTTPS proxy setting,
// its TLS key trusted, the launched AppActivity, and what the Lua bridge stand-in logged.
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    GameApiServer api;
    AppActivity activity;

    @Before public void start() throws Exception { api = startApi(); activity = launch(); }

    // Google's client keeps its signed-in account in statics that outlive the test
    @After public void stop() {
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        // Frees the server's ports; the next startApi opens new ones.
        api.stop();
    }

    static GameApiServer startApi() throws Exception {
        GameApiServer api = new GameApiServer();
        // These are JVM-wide settings: every later HTTPS connection in this process goes through
        // this proxy port until the next startApi overwrites them.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(api.proxyPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(api.tlsContext().getSocketFactory());
        return api;
    }

    static AppActivity launch() { return Robolectric.buildActivity(AppActivity.class).setup().get(); }

    // what Lua got so far: one line a bridge call
    static List<String> lua() {
        List<String> out = new ArrayList<>();
        // Messages under that tag, in the order they were logged; ShadowLog.clear empties the list
        // between the steps of a test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) out.add(item.msg);
        return out;
    }

    // runs the main looper until the condition holds (answers come from other threads)
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds. On timeout it returns without failing
        // and leaves the check to the caller's assert.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs whatever the answer just posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String waitForLua() throws InterruptedException {
        waitFor(() -> lua().stream().anyMatch(l -> l.startsWith("callLuaFunctionWithString")));
        for (String l : lua()) if (l.startsWith("callLuaFunctionWithString")) return l;
        return null;
    }

    // the login PlatformYnefun saved on this device
    SharedPreferences saved() { return activity.getSharedPreferences("lgct_login", 0); }

    // the shown view of a dialog with that text
    static TextView withText(Dialog dialog, String text) {
        // Buttons are TextViews too. Null when no shown view matches, so clicking a missing label
        // ends in a NullPointerException.
        for (TextView v : views(dialog, TextView.class))
            if (v.isShown() && text.contentEquals(v.getText())) return v;
        return null;
    }

    static <T extends View> List<T> views(Dialog dialog, Class<T> type) {
        return views(dialog.getWindow().getDecorView(), type);
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Root before children, depth first, so fields come back in layout order; that is why
        // get(0) is the account field and get(1) the password.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }
}
