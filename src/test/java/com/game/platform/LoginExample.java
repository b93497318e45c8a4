/*
 * Runs one account-and-password login end to end and prints each Lua call and the saved method. It
 * reads player1's password from the same data file the server loads, fills the dialog's two fields
 * in layout order and clicks the login button. It has no Host base class, so it stops the server
 * itself in finally.
 */
package com.game.platform;

import android.app.AlertDialog;
import android.widget.EditText;

import com.game.api.GameApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

// The program's start here: the host starts the game's activity, then the game's Lua logs in
// with an account of the API stand-in's data file, through the login dialog. It prints; it asserts nothing.
@RunWith(RobolectricTestRunner.class)
public class LoginExample {

    @Test public void run() throws Exception {
        GameApiServer api = Host.startApi();
        try {
            Host.launch();
            Properties data = new Properties();
            try (InputStream in = GameApiServer.class.getResourceAsStream("accounts.properties")) { data.load(in); }
            String account = "player1";
            // The value is password,userid, so the first comma field is the password.
            String password = data.getProperty("up." + account).split(",")[0];

            PlatformYnefun.login(1);                                  // Lua: login(fn), nothing saved yet
            AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
            List<EditText> fields = Host.views(dlg, EditText.class);
            fields.get(0).setText(account);
            fields.get(1).setText(password);
            Host.withText(dlg, "ĐĂNG NHẬP").performClick();
            // The answer arrives on another thread; without this wait the loop below could print
            // nothing.
            Host.waitForLua();

            for (String call : Host.lua()) System.out.println("Lua <- " + call);
            System.out.println("getSavedMethod() = " + PlatformYnefun.getSavedMethod());
        } finally { api.stop(); }
    }
}
