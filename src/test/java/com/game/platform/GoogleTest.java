/*
 * Checks the Google paths of PlatformYnefun against the local API server. For picker paths, the
 * test takes the activity-for-result the platform started and sends back a result intent, which
 * AppActivity forwards to handleActivityResult. Silent paths instead find an account stored
 * beforehand by signedIn. Lua gets a success line, faild, fail or a token line.
 */
package com.game.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;

// Jobs 4-7 with Google: the picker, silent sign-in and the idToken alone. Google's service is not
// here: the test plays its part, with a saved account or the picker's answer.
public class GoogleTest extends Host {

    /**
     * Asks for an id token and email; account() grants exactly the scopes these options hold.
     */
    private static final GoogleSignInOptions OPTIONS = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").requestEmail().build();

    private static GoogleSignInAccount account(String idToken) {
        return GoogleSignInAccount.zaa("g1", idToken, "p@example.com", "P", "P", "Q", null,
                System.currentTimeMillis() / 1000 + 3600, "obfuscated", new HashSet<>(OPTIONS.getScopes()));
    }

    private void signedIn() { signedIn("google-id-token-1"); }

    /**
     * Puts the account where the silent sign-in and getGoogleIdToken tests then find a signed-in
     * user; Host.stop signs it out again.
     */
    private void signedIn(String idToken) { zbn.zbc(activity).zbe(OPTIONS, account(idToken)); }

    // the picker was asked for (request 90001) and answers with data
    private void pickerAnswers(int resultCode, Intent data) {
        // Takes the next started request, so each call answers exactly one picker request; the
        // result then reaches AppActivity.onActivityResult.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(90001, asked.requestCode);
        shadowOf(activity).receiveResult(asked.intent, resultCode, data);
    }

    /**
     * A result carrying only a status with code 12501, which the failure toast then shows.
     */
    private static Intent cancelled() { return new Intent().putExtra("googleSignInStatus", new Status(12501)); }

    @Test public void dialogGoogleButtonLogsInThroughThePicker() throws Exception {
        PlatformYnefun.login(5);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        withText(dlg, "Đăng nhập bằng Google").performClick();
        pickerAnswers(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account("google-id-token-1")));
        // The expected line looks like callLuaFunctionWithString(5, success|10002|<32 hex
        // sign>|<seconds>|10002), where the sign is the server's md5 hex.
        assertTrue(waitForLua().matches("callLuaFunctionWithString\\(5, success\\|10002\\|[0-9a-f]{32}\\|\\d+\\|10002\\)"));
        assertFalse(dlg.isShowing());
        assertEquals("google", PlatformYnefun.getSavedMethod());
    }

    @Test public void pickerFailureGivesAToast() throws Exception {
        PlatformYnefun.loginGoogle(5);
        pickerAnswers(Activity.RESULT_CANCELED, cancelled());
        // The toast is posted to the main looper; idling runs it before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Đăng nhập Google thất bại (12501)", ShadowToast.getTextOfLatestToast());
        assertEquals("callLuaFunctionWithString(5, faild)", waitForLua());
    }

    @Test public void silentSignInLogsInOrFails() throws Exception {
        PlatformYnefun.loginGoogleSilent(6);
        assertEquals("callLuaFunctionWithString(6, faild)", waitForLua());

        // Cleared so that waitForLua, which returns the first matching line, sees only the next
        // call's answer.
        ShadowLog.clear();
        signedIn();
        PlatformYnefun.loginGoogleSilent(6);
        assertTrue(waitForLua().startsWith("callLuaFunctionWithString(6, success|10002|"));

        ShadowLog.clear();
        // A token the server maps to no userid: the Google side succeeds, the server refuses, and
        // Lua gets faild.
        signedIn("token-the-server-refuses");
        PlatformYnefun.loginGoogleSilent(6);
        assertEquals("callLuaFunctionWithString(6, faild)", waitForLua());
    }

    @Test public void savedGoogleLogsInAgainSilently() throws Exception {
        signedIn();
        saved().edit().putString("method", "google").apply();
        PlatformYnefun.login(4);
        assertTrue(waitForLua().startsWith("callLuaFunctionWithString(4, success|10002|"));

        signedIn("token-the-server-refuses");
        PlatformYnefun.login(4);
        // The refused silent login falls back to the dialog, which appears only after the server's
        // answer arrives on another thread.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test public void idTokenFromSignedInAccountMakesNoLogin() throws Exception {
        signedIn();
        PlatformYnefun.getGoogleIdToken(7);
        assertEquals("callLuaFunctionWithString(7, token|google-id-token-1)", waitForLua());
        assertEquals("", PlatformYnefun.getSavedMethod());
    }

    @Test public void idTokenFromThePickerOrFail() throws Exception {
        PlatformYnefun.getGoogleIdToken(7);
        // Here the picker is started asynchronously, so the test waits until it is asked for
        // before answering it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        pickerAnswers(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account("picked-token")));
        assertEquals("callLuaFunctionWithString(7, token|picked-token)", waitForLua());

        ShadowLog.clear();
        PlatformYnefun.getGoogleIdToken(7);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        pickerAnswers(Activity.RESULT_CANCELED, cancelled());
        // The cancelled picker gives fail here, not the faild of the login calls, and saves
        // nothing.
        assertEquals("callLuaFunctionWithString(7, fail)", waitForLua());
        assertEquals("", PlatformYnefun.getSavedMethod());
    }
}
