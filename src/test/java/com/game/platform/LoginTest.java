/*
 * Drives the login dialog and the automatic login from saved data against the local API server.
 * Some tests open the dialog by calling login on an empty store, fill its two fields, click, and
 * then read the Lua answer, the toasts and the saved method. Others seed the lgct_login store
 * first, then check whether the automatic login succeeds or falls back to the dialog or to the
 * Telegram page.
 */
package com.game.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

// Jobs 2-4: the login dialog, account and password, and the login again from what was saved.
public class LoginTest extends Host {

    private AlertDialog openDialog() {
        PlatformYnefun.login(2);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Fields come in layout order: account first, then password.
     */
    private static void submit(AlertDialog dlg, String user, String pass) {
        List<EditText> fields = views(dlg, EditText.class);
        fields.get(0).setText(user);
        fields.get(1).setText(pass);
        withText(dlg, "ĐĂNG NHẬP").performClick();
    }

    @Test public void loginWithNothingSavedShowsTheDialog() {
        AlertDialog dlg = openDialog();
        assertTrue(dlg.isShowing());
        assertEquals(2, views(dlg, EditText.class).size());
        // The label is the assert message, so a failure names the missing button.
        for (String b : new String[]{"ĐĂNG NHẬP", "Đăng nhập bằng Google", "Đăng nhập bằng Telegram", "Đăng ký / Quên mật khẩu"})
            assertTrue(b, withText(dlg, b) != null);
    }

    @Test public void goodPairLogsInIsSavedAsUpAndLogsInAgainWithoutAsking() throws Exception {
        AlertDialog dlg = openDialog();
        submit(dlg, "player1", "secret123");
        // The last field here is the account name, player1, where the Google and Telegram tests
        // see a userid.
        assertTrue(waitForLua().matches("callLuaFunctionWithString\\(2, success\\|10001\\|[0-9a-f]{32}\\|\\d+\\|player1\\)"));
        assertFalse(dlg.isShowing());
        assertEquals("up", PlatformYnefun.getSavedMethod());

        // Reset so the check below sees only what the second login does: a success with no dialog
        // at all.
        ShadowAlertDialog.reset();
        ShadowLog.clear();
        PlatformYnefun.login(4);
        assertTrue(waitForLua().startsWith("callLuaFunctionWithString(4, success|10001|"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void emptyFieldOrWrongPasswordKeepsTheDialog() throws Exception {
        AlertDialog dlg = openDialog();
        submit(dlg, "player1", "");
        assertEquals("Nhập tài khoản và mật khẩu", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());   // no "logging in" toast: nothing was sent

        submit(dlg, "player1", "wrong");
        // The refusal comes back on another thread carrying the server's message for code 1001, so
        // the test waits for that toast.
        waitFor(() -> "Sai tài khoản hoặc mật khẩu".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Sai tài khoản hoặc mật khẩu", ShadowToast.getTextOfLatestToast());
        assertTrue(dlg.isShowing());
        assertTrue(lua().isEmpty());
        assertEquals("", PlatformYnefun.getSavedMethod());
    }

    @Test public void registerLinkOpensItsPage() {
        AlertDialog dlg = openDialog();
        withText(dlg, "Đăng ký / Quên mật khẩu").performClick();
        Intent it = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("http://203.0.113.10/userv2/index.php", it.getDataString());
    }

    @Test public void refusedSavedPairIsClearedAndTheDialogShown() throws Exception {
        // The saved password is Base64 without line breaks. The server refuses this pair, so the
        // saved login is cleared and the dialog shown.
        saved().edit().putString("method", "up").putString("user", "player1")
                .putString("pass", Base64.encodeToString("old".getBytes(), Base64.NO_WRAP)).apply();
        PlatformYnefun.login(4);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("", PlatformYnefun.getSavedMethod());
    }

    @Test public void savedGoogleWithoutAccountShowsTheDialog() throws Exception {
        saved().edit().putString("method", "google").apply();
        // Method google is saved but no Google account is stored, so the login falls back to the
        // dialog without calling Lua.
        PlatformYnefun.login(4);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(lua().isEmpty());
    }

    @Test public void savedTelegramLogsInAgainWithANewRt() throws Exception {
        // The server issues a new rt on every success and spends the old one, so the saved value
        // must change.
        saved().edit().putString("method", "telegram").putString("tg_rt", "tg-rt-1").apply();
        PlatformYnefun.login(4);
        assertTrue(waitForLua().startsWith("callLuaFunctionWithString(4, success|10003|"));
        String rt = saved().getString("tg_rt", "");
        assertFalse(rt.isEmpty() || rt.equals("tg-rt-1"));
    }

    @Test public void refusedTelegramRtOpensTheTelegramPageAgain() throws Exception {
        // The server does not know this rt and refuses it; the platform then opens the Telegram
        // login page rather than the dialog.
        saved().edit().putString("method", "telegram").putString("tg_rt", "spent").apply();
        PlatformYnefun.login(4);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("https://user.game.example/tglogin.php?from=app",
                shadowOf(views(ShadowDialog.getLatestDialog(), android.webkit.WebView.class).get(0)).getLastLoadedUrl());
        assertTrue(lua().isEmpty());
    }
}
