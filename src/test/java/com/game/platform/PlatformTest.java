/*
 * Checks the platform calls that are not a login: the activity hand-off, the Lua callback
 * bookkeeping, logout, role reporting, the top-up page and a notification channel helper. The Lua
 * lines show the rule the tests rely on. A call answered right away is followed by
 * releaseLuaFunction of its id, while a call that keeps its callback is answered later through
 * recallLua.
 */
package com.game.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.wrappers.InstantApps$$ExternalSyntheticApiModelOutline0;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

// Jobs 1, 10-13, 15 and 17: the start, what is saved, the role, the top-up page and the rest.
public class PlatformTest extends Host {

    @Test public void startHandsTheActivityToThePlatform() {
        assertSame(activity, PlatformYnefun.getGameActivity());
        PlatformYnefun.setLuaFunc(1);
        // recallLua answers the kept function 1 and then releases it, hence the two lines in this
        // order.
        PlatformYnefun.recallLua("x");
        assertEquals(Arrays.asList("callLuaFunctionWithString(1, x)", "releaseLuaFunction(1)"), lua());
    }

    @Test public void savedMethodTellsBootFirst() {
        assertEquals("", PlatformYnefun.getSavedMethod());
        // getSavedMethod was the only call before this, and its bootOk line must be the first
        // AppActivity log of the test.
        assertEquals("bootOk: Lua reached the login step", ShadowLog.getLogsForTag("AppActivity").get(0).msg);
    }

    @Test public void logoutClearsSignsOutAndTellsLua() {
        GoogleSignInOptions options = GoogleSignInOptions.DEFAULT_SIGN_IN;
        // A stored Google account, so the null check below shows that clearSavedLogin signed it
        // out.
        zbn.zbc(activity).zbe(options, GoogleSignInAccount.zaa("g1", null, null, null, null, null, null,
                System.currentTimeMillis() / 1000 + 3600, "obfuscated", Collections.emptySet()));
        saved().edit().putString("method", "up").apply();
        PlatformYnefun.clearSavedLogin();
        assertEquals("", PlatformYnefun.getSavedMethod());
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        // Clearing tells Lua nothing; only logout and the two account calls below do.
        assertTrue(lua().isEmpty());

        saved().edit().putString("method", "up").apply();
        PlatformYnefun.logout(11);
        assertEquals("", PlatformYnefun.getSavedMethod());
        PlatformYnefun.switchAccount(11);
        PlatformYnefun.changeAccountTip();
        // logout, switchAccount and changeAccountTip each call the global floatSwitchAccount with
        // an empty string, never callback 11.
        assertEquals(Collections.nCopies(3, "callLuaGlobalFunctionWithString(floatSwitchAccount, )"), lua());
    }

    @Test public void submitLoginInfoKeepsTheRole() {
        PlatformYnefun.submitLoginInfo("10001", "77", "Hero", "s3", "Server 3", 40, "2", "tok");
        assertTrue(ShadowLog.getLogsForTag("JNI_GameSdk").stream()
                .anyMatch(l -> l.msg.equals("submitLoginInfo(10001) role=77_s3")));
    }

    @Test public void payPageGoesOnceToThePackage() {
        PlatformYnefun.openPayWebView("", "p1");
        assertNull(ShadowDialog.getLatestDialog());

        PlatformYnefun.openPayWebView("https://user.game.example/login.php?uid=10001", "p1");
        Dialog pay = ShadowDialog.getLatestDialog();
        WebView web = views(pay, WebView.class).get(0);
        assertEquals("https://user.game.example/login.php?uid=10001", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://user.game.example/login.php?uid=10001");
        // A finish on the page the dialog was opened at leaves it alone.
        assertEquals("https://user.game.example/login.php?uid=10001", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://user.game.example/index.shtml");
        // The first finish on any other page sends it once to buypackage.shtml, with buy set to
        // the package id, p1 here.
        assertEquals("https://user.game.example/buypackage.shtml?buy=p1", shadowOf(web).getLastLoadedUrl());
        web.loadUrl("https://user.game.example/card.shtml");                    // the player goes on
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://user.game.example/card.shtml");
        // Later finishes change nothing, so the player can move on after the one redirect.
        assertEquals("https://user.game.example/card.shtml", shadowOf(web).getLastLoadedUrl());

        withText(pay, "\u2715").performClick();
        assertFalse(pay.isShowing());
    }

    @Test public void topUpCallsAnswerFaildAndTheRestKeepTheCallback() {
        PlatformYnefun.pay(21, "card", 100, "p1", "s3");
        PlatformYnefun.chargecall(22, "card", 100, "p1", "s3");
        // pay, chargecall and NLcall answer faild at once and release their ids.
        PlatformYnefun.NLcall(23);
        PlatformYnefun.contactUs(24);
        // Only contactUs kept its callback, so recallLua reaches 24.
        PlatformYnefun.recallLua("x");
        assertEquals(Arrays.asList("callLuaFunctionWithString(21, faild)", "releaseLuaFunction(21)",
                "callLuaFunctionWithString(22, faild)", "releaseLuaFunction(22)",
                "callLuaFunctionWithString(23, faild)", "releaseLuaFunction(23)",
                "callLuaFunctionWithString(24, x)", "releaseLuaFunction(24)"), lua());
    }

    @Test public void notificationChannel() {
        // Builds a channel from an id, a name and an importance, as the three asserts check.
        NotificationChannel channel = InstantApps$$ExternalSyntheticApiModelOutline0.m("news", "News",
                NotificationManager.IMPORTANCE_HIGH);
        assertEquals("news", channel.getId());
        assertEquals("News", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }
}
