package com.game.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// Jobs 8, 9 and 14: the Telegram login page, the relogin with the saved rt, and Telegram links.
public class TelegramTest extends Host {

    /**
     * The first WebView of the dialog, in layout order.
     */
    private static WebView page(Dialog tg) { return views(tg, WebView.class).get(0); }

    // the Telegram login page ends at this address
    private static boolean pageEnds(Dialog tg, String url) {
        return shadowOf(page(tg)).getWebViewClient().shouldOverrideUrlLoading(page(tg), url);
    }

    @Test public void dialogTelegramButtonLogsInAndSavesTheRt() {
        PlatformYnefun.login(8);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        withText(login, "Đăng nhập bằng Telegram").performClick();
        Dialog tg = ShadowDialog.getLatestDialog();
        assertEquals("https://user.game.example/tglogin.php?from=app", shadowOf(page(tg)).getLastLoadedUrl());

        // The query fields fill the Lua line directly, with no server call: userid 10003, sign s1
        // and timestamp 1700000000 give success|10003|s1|1700000000|10003. That is why lua() is
        // read at once, without waiting.
        assertTrue(pageEnds(tg, "lgct://tgdone?code=1000&userid=10003&sign=s1&timestamp=1700000000&message=&rt=rt-a"));
        assertEquals("callLuaFunctionWithString(8, success|10003|s1|1700000000|10003)", lua().get(0));
        assertFalse(tg.isShowing());
        assertFalse(login.isShowing());
        assertEquals("telegram", PlatformYnefun.getSavedMethod());
        // The rt from the address is kept for the silent relogin.
        assertEquals("rt-a", saved().getString("tg_rt", ""));
    }

    @Test public void refusedPageShowsTheMessageAndFromAutoLoginAsks() {
        PlatformYnefun.loginTelegram(8);
        // Code 1005 refuses the login; its message is URL-decoded UTF-8 and shown as the toast.
        pageEnds(ShadowDialog.getLatestDialog(), "lgct://tgdone?code=1005&message=H%E1%BA%BFt%20h%E1%BA%A1n");
        assertEquals("Hết hạn", ShadowToast.getTextOfLatestToast());
        // When started from loginTelegram, a refusal shows no login dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        saved().edit().putString("method", "telegram").apply();   // saved, no rt yet: the page again
        PlatformYnefun.login(4);
        // When started from the automatic login, the same refusal falls back to the dialog and
        // clears the saved method.
        pageEnds(ShadowDialog.getLatestDialog(), "lgct://tgdone?code=1005&message=H%E1%BA%BFt%20h%E1%BA%A1n");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("", PlatformYnefun.getSavedMethod());
        assertTrue(lua().isEmpty());
    }

    @Test public void closeButtonFromAutoLoginAsks() {
        saved().edit().putString("method", "telegram").apply();
        PlatformYnefun.login(4);
        Dialog tg = ShadowDialog.getLatestDialog();
        // The close button counts as a refusal from the automatic login.
        withText(tg, "\u2715").performClick();
        assertFalse(tg.isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("", PlatformYnefun.getSavedMethod());
    }

    @Test public void telegramLinksOpenTheApp() {
        PlatformYnefun.loginTelegram(8);
        Dialog tg = ShadowDialog.getLatestDialog();
        // tg links are handed to an app with the address unchanged.
        assertTrue(pageEnds(tg, "tg://resolve?domain=gamebot"));
        assertEquals("tg://resolve?domain=gamebot", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(pageEnds(tg, "https://t.me/gamebot"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // An address on the game's own site stays in the WebView, and the dialog stays open.
        assertFalse(pageEnds(tg, "https://user.game.example/tgauth.php"));   // stays in the page
        assertTrue(tg.isShowing());
    }

    @Test public void silentReloginSavesTheNewRtOrFails() throws Exception {
        PlatformYnefun.loginTelegramSilent(9);
        assertEquals("callLuaFunctionWithString(9, faild)", waitForLua());   // no rt

        ShadowLog.clear();
        saved().edit().putString("tg_rt", "tg-rt-1").apply();
        PlatformYnefun.loginTelegramSilent(9);
        assertTrue(waitForLua().startsWith("callLuaFunctionWithString(9, success|10003|"));
        // The server spends the rt and returns a new one, which replaces the saved value.
        assertFalse(saved().getString("tg_rt", "tg-rt-1").equals("tg-rt-1"));

        ShadowLog.clear();
        saved().edit().putString("tg_rt", "tg-rt-1").apply();                // spent: refused
        PlatformYnefun.loginTelegramSilent(9);
        assertEquals("callLuaFunctionWithString(9, faild)", waitForLua());
    }

    @Test public void openTelegramUsesTheFirstInstalledApp() {
        PlatformYnefun.openTelegram("https://t.me/gamechannel");
        // With no Telegram app installed, the link opens as a view intent without a package.
        Intent none = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://t.me/gamechannel", none.getDataString());
        assertNull(none.getPackage());

        ComponentName app = new ComponentName("org.telegram.messenger.web", "org.telegram.ui.LaunchActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a launcher activity for that package, so the package manager reports it as
        // installed.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, launcher);
        PlatformYnefun.openTelegram("https://t.me/gamechannel");
        // Now the intent names that package.
        assertEquals("org.telegram.messenger.web", shadowOf(activity).getNextStartedActivity().getPackage());
    }
}
