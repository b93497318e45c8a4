/*
 * Connects a Cocos2d-x Lua game to Android sign-in and web pages. Lua calls a public static entry
 * point with a callback id, and the work moves to the UI thread for dialogs and Google calls, or
 * to a new thread for HTTP. The single answer goes back through recallLua on the GL thread.
 * Username/password, Google ID token and Telegram WebView logins all count as successful only when
 * the server reports code 1000. The method that worked is stored in SharedPreferences, and login()
 * replays it silently before falling back to the dialog. Static fields (the Lua callback, the open
 * login dialog, the token-only flag and the two WebView dialogs) carry state between these
 * asynchronous steps.
 */
package com.game.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;

// Cầu nối Lua <-> Java: đăng nhập (user/pass, Google, Telegram), tự đăng nhập từ
// SharedPreferences, WebView nạp thẻ. Login trả Lua "success|userid|sign|timestamp|username".
public class PlatformYnefun {

    /**
     * Every log line, including normal progress such as response codes, is written at error level
     * under this tag, so filtering logcat by it shows the whole login trace.
     */
    private static final String TAG = "JNI_GameSdk";

    // ---- Google web client id -----------------------------------------------
    private static final String GOOGLE_WEB_CLIENT_ID =
            "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Request code passed to startActivityForResult for the Google picker; handleActivityResult
     * ignores any other code, so the host activity has to forward its results there for a picker
     * login to finish.
     */
    private static final int RC_GOOGLE_SIGN_IN = 90001;
    
    /**
     * Script run in the Telegram WebView on page start and finish. If the page has
     * startViewTransition, it is replaced by a version that runs the update callback at once and
     * returns already-resolved promises. A style that turns off view-transition animations is
     * added once, keyed by its element id, and any error is swallowed so the page loads unchanged.
     */
    private static final String JS_NO_VIEWTRANSITION =
"(function(){try{if(document.startViewTransition){"
+ "document.startViewTransition=function(cb){try{if(typeof cb==='function')cb();}catch(e){}"
+ "var p=Promise.resolve();return{finished:p,ready:p,updateCallbackDone:p,skipTransition:function(){}};};}"
+ "if(!document.getElementById('__lgct_novt')){var s=document.createElement('style');s.id='__lgct_novt';"
+ "s.textContent='::view-transition-group(*),::view-transition-image-pair(*),"
+ "::view-transition-old(*),::view-transition-new(*){animation:none!important}"
+ "@view-transition{navigation:none}';"
+ "(document.head||document.documentElement).appendChild(s);}}catch(e){}})();";

    // ---- API ----------------------------------------------------------------
    private static final String API_BASE     = "https://api.game.example";
    /**
     * Username/password endpoint; both the dialog login and the silent retry from saved
     * credentials post loginName and loginPwd to it.
     */
    private static final String URL_LOGIN    = API_BASE + "/standard_login.php";
    /**
     * Receives the Google ID token as idToken and answers with the same JSON fields that
     * parseLoginJson reads for the password login.
     */
    private static final String URL_OAUTH_GOOGLE   = API_BASE + "/oauth_google.php";
    /**
     * Exchanges a saved Telegram refresh token rt for a new session; the reply may carry a rotated
     * rt that replaces the stored one.
     */
    private static final String URL_RELOGIN = API_BASE + "/app_relogin.php";
    private static final String URL_TG_LOGIN = "https://user.game.example/tglogin.php?from=app";   // Telegram login qua WebView
    /**
     * Opened in an external app from the dialog link, not in a WebView, so nothing from that page
     * comes back to this class.
     */
    private static final String URL_REGISTER = "http://203.0.113.10/userv2/index.php";     // đăng ký / quên mật khẩu

    // ---- SharedPreferences: lưu lần đăng nhập ở máy này để TỰ đăng nhập -----
    private static final String PREF          = "lgct_login";

    // ---- callback Lua + thông tin role --------------------------------------
    private static int _luaFunc;
    /**
     * Role fields are written only by submitLoginInfo and are all kept as strings.
     */
    private static String platformroleId = "";
    private static String platformroleName = "";
    private static String platformlv = "";
    private static String platformServerId = "";
    private static String platformServerName = "";
    private static String platformVip = "";
    private static String platformUserId = "";
    /**
     * Set by initPlatform or setCurrentActivity; act() falls back to the Cocos2d-x helper's
     * activity while this is still null.
     */
    private static Activity _gameActivity;

    // các gói app Telegram, openTelegram thử lần lượt gói nào đã cài
    private static final String[] TG_PACKAGES = {
            "org.telegram.messenger",
            "org.telegram.messenger.web",
            "org.thunderdog.challegram"
    };

    // dialog hiện tại đang mở (để đóng sau khi login OK)
    private static AlertDialog _loginDlg;
    // token-only mode: getGoogleIdToken set true truoc khi goi Google -> handleActivityResult
    // chi tra token cho Lua roi recallLua, KHONG login tai client.
    private static boolean _tokenOnly = false;
    /**
     * Only one pay dialog exists at a time: openPayWebView dismisses any earlier one, and its
     * dismiss listener clears this reference.
     */
    private static Dialog sPayDialog;   // WebView nạp thẻ
    /**
     * The Telegram login WebView follows the same single-instance rule: opening it again replaces
     * the open dialog instead of stacking a second one.
     */
    private static Dialog sTgDialog;    // WebView Telegram login

    /**
     * Entry points that find neither activity log and return early without calling Lua back.
     */
    private static Activity act() {
        return (_gameActivity != null) ? _gameActivity : Cocos2dxHelper.getActivity();
    }

    // ----- activity + callback Lua ---------------------------------------
    public static void initPlatform(Activity activity) { _gameActivity = activity; }
    public static void setCurrentActivity(Activity activity) { _gameActivity = activity; }
    public static Activity getGameActivity() { return act(); }
    /**
     * Stores the Lua callback id that recallLua reads. Each public flow sets it first. Because
     * recallLua releases the function after calling it, every answer needs a freshly set id.
     */
    public static void setLuaFunc(int luaFunc) { _luaFunc = luaFunc; }

    // ----- login: nếu đã lưu lần trước -> tự đăng nhập, không hỏi; không thì hiện dialog.
    public static void login(final int luaFunc) {
        // The activity is captured before posting, so the whole flow, including later background
        // replies, uses this instance.
        final Activity activity = act();
        if (activity == null) { Log.e(TAG, "no activity"); return; }
        // Preferences, dialogs and Google client calls below are run from the UI thread, so the
        // dispatch is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                setLuaFunc(luaFunc);
                SharedPreferences sp = prefs(activity);
                // Dispatches on the last method that succeeded. "up" retries the saved pair,
                // "google" tries a silent token and "telegram" uses the refresh token. An empty or
                // unknown value falls through to the dialog.
                String method = sp.getString("method", "");
                if ("up".equals(method)) {
                    String u = sp.getString("user", "");
                    // The password is stored Base64-encoded, and text that fails to decode becomes
                    // empty. An empty user or password also falls through to showLoginDialog.
                    String p = b64dec(sp.getString("pass", ""));
                    if (!u.isEmpty() && !p.isEmpty()) { autoUserPass(activity, u, p); return; }
                } else if ("google".equals(method)) {
                    autoGoogle(activity); return;
                } else if ("telegram".equals(method)) {
                    String rt = sp.getString("tg_rt", "");
                    // A saved rt goes to the silent relogin. Without one, the WebView opens with
                    // fromAuto true, so a failure or close leads back to the login dialog.
                    if (!rt.isEmpty()) { autoTelegram(activity, rt); return; }
                    // chua co rt -> xu ly nhu lan dau: mo Telegram WebView
                    openTelegramWebView(activity, true); return;
                }
                // Reached on a first launch, after saved data was cleared, or when the saved
                // credentials are incomplete.
                showLoginDialog(activity);
            }
        });
    }

    // ----- THẲNG Google Play Services picker (chọn acc Google) -> login -----
    public static void loginGoogle(final int luaFunc) {
        final Activity activity = act();
        if (activity == null) { Log.e(TAG, "no activity"); return; }
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                setLuaFunc(luaFunc);
                // Passing null clears _loginDlg. handleActivityResult uses that to tell this
                // direct path from the dialog button, and answers faild if the picker fails.
                startGoogleSignIn(activity, null);
            }
        });
    }

    // ----- THẲNG Telegram (mở WebView tglogin, user nhập -> tự login) -----
    public static void loginTelegram(final int luaFunc) {
        final Activity activity = act();
        if (activity == null) { Log.e(TAG, "no activity"); return; }
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                setLuaFunc(luaFunc);
                // With fromAuto false, a failed or closed WebView leaves saved data alone and
                // opens no dialog.
                openTelegramWebView(activity, false); // không có sẵn rt
            }
        });
    }

    // ----- method đã lưu ("up"/"google"/"telegram"/"")
    public static String getSavedMethod() {
        // Called only for its side effect before the read; any Throwable from it is ignored, so
        // the saved method is still returned.
        try { AppActivity.bootOk(); } catch (Throwable ignored) {}
        Activity activity = act();
        if (activity == null) return "";
        // Returns empty when there is no activity or nothing is saved, which is the same value
        // login() treats as a first launch.
        return prefs(activity).getString("method", "");
    }

    // ----- Google SILENT sign-in (tu dong, khong hien UI) → recall success|...
    public static void loginGoogleSilent(final int luaFunc) {
        final Activity activity = act();
        if (activity == null) { Log.e(TAG, "no activity"); return; }
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                setLuaFunc(luaFunc);
                try {
                    // The options must request the ID token with the web client id; without
                    // requestIdToken the account has no token and this flow answers faild.
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(GOOGLE_WEB_CLIENT_ID).requestEmail().build();
                    GoogleSignInClient client = GoogleSignIn.getClient(activity, gso);
                    // silentSignIn reuses an account already signed in on the device without
                    // showing UI, and fails when none is available.
                    client.silentSignIn().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<GoogleSignInAccount>() {
                        @Override public void onComplete(Task<GoogleSignInAccount> task) {
                            String idToken = null;
                            try {
                                GoogleSignInAccount a = task.getResult(ApiException.class);
                                if (a != null) idToken = a.getIdToken();
                            } catch (Exception e) {
                                Log.e(TAG, "silent google fail", e);
                            }
                            // Every failure path of this entry point ends in one faild reply,
                            // including the onFail runnable for a server refusal or network error.
                            if (idToken == null || idToken.isEmpty()) { recallLua("faild"); return; }
                            doGoogleTokenLogin(activity, idToken, new Runnable() { @Override public void run() { recallLua("faild"); }}); // POST token -> API -> recall
                        }
                    });
                } catch (Exception ex) { Log.e(TAG, "loginGoogleSilent err", ex); recallLua("faild"); }
            }
        });
    }

    // ----- Telegram SILENT: relogin bang rt cu (khong WebView) -----------
    public static void loginTelegramSilent(final int luaFunc) {
        final Activity activity = act();
        if (activity == null) { Log.e(TAG, "no activity"); return; }
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                setLuaFunc(luaFunc);
                // Read on the UI thread before the worker starts; an empty token answers faild at
                // once with no network call.
                final String rt = prefs(activity).getString("tg_rt", "");
                if (rt.isEmpty()) { recallLua("faild"); return; } // chua co rt
                new Thread(new Runnable() { @Override public void run() {
                    try {
                        // The HTTP call runs on a new thread because network access is not allowed
                        // on the main thread; results are posted back to the UI thread before
                        // prefs or Lua are touched.
                        String resp = httpPost(URL_RELOGIN, "rt=" + URLEncoder.encode(rt, "UTF-8"));
                        final String[] p = parseLoginJson(resp);
                        // The rotated refresh token is read separately because parseLoginJson does
                        // not return rt; a reply without rt keeps the stored token.
                        final String newRt = regexGroup(resp, "\"rt\"\\s*:\\s*\"([^\"]+)\"");
                        activity.runOnUiThread(new Runnable() { @Override public void run() {
                            if ("1000".equals(p[0])) {
                                if (newRt != null && !newRt.isEmpty())
                                    prefs(activity).edit().putString("tg_rt", newRt).apply();
                                // The name slot repeats the userid. For example, userid 42, sign
                                // ab and timestamp 17 give success|42|ab|17|42.
                                recallLua("success|" + p[1] + "|" + p[2] + "|" + p[3] + "|" + p[1]);
                            } else { recallLua("faild"); } // relogin that bai -> "faild"
                        }});
                    } catch (Exception ex) {
                        Log.e(TAG, "loginTelegramSilent err", ex);
                        activity.runOnUiThread(new Runnable() { @Override public void run() { recallLua("faild"); }});
                    }
                }}).start();
            }
        });
    }

    // ----- Lấy Google idToken (silent) → recall "token|<idToken>"; nếu silent
    //           trượt thì mở picker để lấy idToken (KHÔNG login tại client).
    public static void getGoogleIdToken(final int luaFunc) {
        final Activity activity = act();
        if (activity == null) { Log.e(TAG, "no activity"); return; }
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            setLuaFunc(luaFunc);
            try {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(GOOGLE_WEB_CLIENT_ID).requestEmail().build();
                GoogleSignInClient client = GoogleSignIn.getClient(activity, gso);
                client.silentSignIn().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<GoogleSignInAccount>() {
                    @Override public void onComplete(Task<GoogleSignInAccount> task) {
                        String idToken = null;
                        try { GoogleSignInAccount a = task.getResult(ApiException.class); if (a != null) idToken = a.getIdToken(); }
                        catch (Exception e) { Log.e(TAG, "getGoogleIdToken silent fail", e); }
                        // A cached account answers token|<idToken> directly from silent sign-in,
                        // without the picker or any server call.
                        if (idToken != null && !idToken.isEmpty()) { recallLua("token|" + idToken); return; }
                        // silent không có token -> mở picker, chỉ LẤY token (không login)
                        _tokenOnly = true;
                        startGoogleSignIn(activity, null);  // handleActivityResult -> recallLua("token|x")
                    }
                });
            } catch (Exception ex) { Log.e(TAG, "getGoogleIdToken err", ex); recallLua("fail"); }
        }});
    }

    // ----- xoá lưu + signout Google
    public static void clearSavedLogin() { clearLogin(act()); googleSignOut(); }

    // ============================ SharedPreferences ==========================
    private static SharedPreferences prefs(Activity a) {
        // All saved keys (method, user, pass, tg_rt) live in one private preferences file, so
        // clearLogin wipes every method at once.
        return a.getSharedPreferences(PREF, Activity.MODE_PRIVATE);
    }
    /**
     * NO_WRAP keeps the encoded text on one line; getBytes here and new String in b64dec both use
     * the platform default charset.
     */
    private static String b64enc(String s) { return android.util.Base64.encodeToString(s.getBytes(), android.util.Base64.NO_WRAP); }
    private static String b64dec(String s) { try { return new String(android.util.Base64.decode(s, android.util.Base64.NO_WRAP)); } catch (Exception e) { return ""; } }
    private static void saveLoginUP(Activity a, String u, String p) {
        // Written only after the server accepted the pair, so login() never replays credentials
        // that were refused.
        prefs(a).edit().putString("method", "up").putString("user", u).putString("pass", b64enc(p)).apply();
    }
    private static void saveLoginGoogle(Activity a) {
        // Removes user and pass but leaves tg_rt; login() reads only the keys of the saved method,
        // so that token sits unused until the method is telegram again.
        prefs(a).edit().putString("method", "google").remove("user").remove("pass").apply(); // lần sau tự đăng nhập bằng Google
    }
    private static void saveLoginTelegram(Activity a, String rt) {
        SharedPreferences.Editor e = prefs(a).edit()
            .putString("method", "telegram").remove("user").remove("pass");
        // A null or empty rt keeps any older token rather than erasing it, so the silent relogin
        // can still use the previous value.
        if (rt != null && !rt.isEmpty()) e.putString("tg_rt", rt); // refresh-token -> relogin silent khong WebView
        e.apply();
    }
    /**
     * A null activity makes this a no-op, which matters because clearSavedLogin, logout and
     * switchAccount pass act() without checking it.
     */
    private static void clearLogin(Activity a) { if (a != null) prefs(a).edit().clear().apply(); }

    // ---- tự đăng nhập user/pass: gọi lại API bằng cặp đã lưu (không hỏi UI) ----
    private static void autoUserPass(final Activity a, final String user, final String pass) {
        new Thread(new Runnable() { @Override public void run() {
            try {
                String resp = httpPost(URL_LOGIN,
                    "loginName=" + URLEncoder.encode(user, "UTF-8") + "&loginPwd=" + URLEncoder.encode(pass, "UTF-8"));
                final String[] p = parseLoginJson(resp);
                a.runOnUiThread(new Runnable() { @Override public void run() {
                    // Only code 1000 counts as success; the name slot is the saved username, as in
                    // the dialog login.
                    if ("1000".equals(p[0])) {
                        recallLua("success|" + p[1] + "|" + p[2] + "|" + p[3] + "|" + user);
                    } else {
                        // A refusal wipes every saved key before asking again, so a changed
                        // password cannot trigger the same silent attempt on each launch.
                        clearLogin(a); showLoginDialog(a); // mật khẩu/đăng nhập hỏng -> hỏi lại
                    }
                }});
            } catch (Exception ex) {
                Log.e(TAG, "autoUserPass err", ex);
                // A network error keeps the saved pair, so the next login() retries silently; only
                // a server refusal clears it.
                a.runOnUiThread(new Runnable() { @Override public void run() { showLoginDialog(a); }});
            }
        }}).start();
    }

    // ---- tự đăng nhập Google: silent sign-in lấy idToken, gọi API --------------
    private static void autoGoogle(final Activity a) {
        // Runs on the UI thread because login() posts there, so the Google client is created
        // directly.
        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(GOOGLE_WEB_CLIENT_ID).requestEmail().build();
            GoogleSignInClient client = GoogleSignIn.getClient(a, gso);
            client.silentSignIn().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<GoogleSignInAccount>() {
                @Override public void onComplete(Task<GoogleSignInAccount> task) {
                    String idToken = null;
                    try {
                        GoogleSignInAccount acct = task.getResult(ApiException.class);
                        if (acct != null) idToken = acct.getIdToken();
                    } catch (Exception e) {
                        Log.e(TAG, "silent google fail", e);
                    }
                    if (idToken != null && !idToken.isEmpty()) {
                        // If the server refuses or the network fails, onFail shows the dialog, so
                        // the user can pick another method.
                        doGoogleTokenLogin(a, idToken, new Runnable() { @Override public void run() { showLoginDialog(a); }}); // đã đăng nhập sẵn -> không hỏi tài khoản nữa
                    } else {
                        showLoginDialog(a); // chưa đăng nhập/token hết hạn -> hỏi lại 1 lần
                    }
                }
            });
        } catch (Exception ex) { Log.e(TAG, "autoGoogle err", ex); showLoginDialog(a); }
    }

    // ---- tự đăng nhập Telegram: gọi app_relogin.php bang rt da luu (silent) ----
    // rt hỏng -> mở lại WebView Telegram.
    private static void autoTelegram(final Activity a, final String rt) {
        new Thread(new Runnable() { @Override public void run() {
            try {
                // Same relogin request as loginTelegramSilent, but a failure reopens the Telegram
                // WebView instead of answering faild, so the user can finish logging in there.
                String resp = httpPost(URL_RELOGIN, "rt=" + URLEncoder.encode(rt, "UTF-8"));
                final String[] p = parseLoginJson(resp);
                final String newRt = regexGroup(resp, "\"rt\"\\s*:\\s*\"([^\"]+)\"");
                a.runOnUiThread(new Runnable() { @Override public void run() {
                    if ("1000".equals(p[0])) {
                        if (newRt != null && !newRt.isEmpty())
                            prefs(a).edit().putString("tg_rt", newRt).apply();
                        recallLua("success|" + p[1] + "|" + p[2] + "|" + p[3] + "|" + p[1]);
                    } else {
                        // rt hỏng -> xử lý như lần đầu: mở lại Telegram. KHÔNG hiện dialog nhập mật khẩu.
                        openTelegramWebView(a, true);
                    }
                }});
            } catch (Exception ex) {
                Log.e(TAG, "autoTelegram err", ex);
                // A network exception also reopens the WebView with fromAuto true; closing it then
                // clears saved data and shows the dialog.
                a.runOnUiThread(new Runnable() { @Override public void run() { openTelegramWebView(a, true); }});
            }
        }}).start();
    }

    /**
     * The cast truncates; at density 2.75, 20 dp gives exactly 55 px.
     */
    private static int dpToPixels(Activity act, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, act.getResources().getDisplayMetrics());
    }

    // ============================ UI dialog login (programmatic) ==============
    private static void showLoginDialog(final Activity activity) {
        // Built in code with no layout resource: a title, user and password fields, three buttons
        // and the register link, stacked vertically.
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPixels(activity, 20);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(activity);
        title.setText("Đăng nhập Lộc Đỉnh Ký");
        title.setTextSize(20);
        title.setTextColor(Color.parseColor("#8a1218"));
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, dpToPixels(activity, 14));
        root.addView(title);

        final EditText edtUser = new EditText(activity);
        edtUser.setHint("Tài khoản");
        edtUser.setInputType(InputType.TYPE_CLASS_TEXT);
        edtUser.setSingleLine(true);
        root.addView(edtUser);

        final EditText edtPass = new EditText(activity);
        edtPass.setHint("Mật khẩu");
        // The password variation masks input only when combined with TYPE_CLASS_TEXT.
        edtPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edtPass.setSingleLine(true);
        root.addView(edtPass);

        Button btnLogin = new Button(activity);
        btnLogin.setText("ĐĂNG NHẬP");
        btnLogin.setTextColor(Color.WHITE);
        btnLogin.setBackgroundColor(Color.parseColor("#c0392b"));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        blp.topMargin = dpToPixels(activity, 14);
        btnLogin.setLayoutParams(blp);
        root.addView(btnLogin);

        Button btnGoogle = new Button(activity);
        btnGoogle.setText("Đăng nhập bằng Google");
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        glp.topMargin = dpToPixels(activity, 8);
        btnGoogle.setLayoutParams(glp);
        root.addView(btnGoogle);

        Button btnTg = new Button(activity);
        btnTg.setText("Đăng nhập bằng Telegram");
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = dpToPixels(activity, 8);
        btnTg.setLayoutParams(tlp);
        root.addView(btnTg);

        TextView link = new TextView(activity);
        link.setText("Đăng ký / Quên mật khẩu");
        link.setTextColor(Color.parseColor("#2980b9"));
        link.setGravity(Gravity.CENTER);
        link.setPadding(0, dpToPixels(activity, 14), 0, 0);
        root.addView(link);

        // Not cancelable, so back and outside taps do nothing. The dialog closes only when one of
        // the three login methods succeeds.
        final AlertDialog dlg = new AlertDialog.Builder(activity)
                .setView(root).setCancelable(false).create();

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The username is trimmed, but the password is sent exactly as typed, so leading
                // or trailing spaces stay part of it.
                String u = edtUser.getText().toString().trim();
                String p = edtPass.getText().toString();
                if (u.isEmpty() || p.isEmpty()) {
                    Toast.makeText(activity, "Nhập tài khoản và mật khẩu", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog is passed along so doUserPassLogin dismisses it only after success; a
                // refusal leaves it open with a toast.
                doUserPassLogin(activity, dlg, u, p);
            }
        });

        btnGoogle.setOnClickListener(new View.OnClickListener() {
            // startGoogleSignIn stores the dialog as _loginDlg, and doGoogleTokenLogin dismisses
            // it on success.
            @Override public void onClick(View v) { startGoogleSignIn(activity, dlg); }
        });

        btnTg.setOnClickListener(new View.OnClickListener() {
            // The dialog is stored before the WebView opens because the tgdone handler dismisses
            // _loginDlg on success; with fromAuto false, a failure leaves this dialog open.
            @Override public void onClick(View v) { _loginDlg = dlg; openTelegramWebView(activity, false); }
        });

        link.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Opens the register page outside the app; if no activity can handle it, the error
                // is only logged and the dialog stays.
                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_REGISTER))); }
                catch (Exception e) { Log.e(TAG, "open register", e); }
            }
        });

        dlg.show();
    }

    // ======================= GOOGLE SIGN-IN -> idToken -> API =================
    private static void startGoogleSignIn(final Activity activity, final AlertDialog dlgToClose) {
        try {
            // Always overwrites _loginDlg, so a null argument also drops a dialog stored by an
            // earlier attempt.
            _loginDlg = dlgToClose;
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(GOOGLE_WEB_CLIENT_ID)
                    .requestEmail()
                    .build();
            GoogleSignInClient client = GoogleSignIn.getClient(activity, gso);
            // Signing out first makes the picker show the account chooser instead of reusing the
            // previous account.
            client.signOut(); // luôn cho chọn lại tài khoản
            Intent intent = client.getSignInIntent();
            // The result comes back through the activity's onActivityResult with
            // RC_GOOGLE_SIGN_IN, not through a callback here.
            activity.startActivityForResult(intent, RC_GOOGLE_SIGN_IN);
        } catch (Exception ex) {
            Log.e(TAG, "startGoogleSignIn err", ex);
            Toast.makeText(activity, "Không mở được Google: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // kết quả Google sign-in (chỉ xử lý requestCode == RC_GOOGLE_SIGN_IN)
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_GOOGLE_SIGN_IN) return;
        final Activity activity = act();
        // The flag is read and reset before any work, so an exception below cannot leave a later
        // picker login in token-only mode.
        final boolean tokenOnly = _tokenOnly;
        _tokenOnly = false;
        try {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            GoogleSignInAccount account = task.getResult(ApiException.class);
            final String idToken = (account != null) ? account.getIdToken() : null;
            if (idToken == null || idToken.isEmpty()) {
                // Only token requests get a reply on this path; in login mode only the toast is
                // shown.
                if (tokenOnly) { recallLua("fail"); }
                if (activity != null) activity.runOnUiThread(new Runnable() { @Override public void run() {
                    Toast.makeText(activity, "Google: không lấy được idToken (kiểm tra Web Client ID)", Toast.LENGTH_LONG).show();
                }});
                return;
            }
            if (tokenOnly) {
                // CHỈ lấy idToken: trả Lua rồi xong, không gọi oauth_google.php ở đây.
                recallLua("token|" + idToken);
            } else {
                // No onFail runnable is passed, so a refusal from the server shows only the
                // message toast.
                doGoogleTokenLogin(activity, idToken, null); // picker-login -> oauth_google.php -> success
            }
        } catch (ApiException e) {
            Log.e(TAG, "google signin fail code=" + e.getStatusCode(), e);
            // A cancelled or failed picker answers fail in token mode, and faild for loginGoogle,
            // which opened the picker without a dialog. From the dialog button, the dialog stays
            // open for another try.
            if (tokenOnly) { recallLua("fail"); } else if (_loginDlg == null) { recallLua("faild"); } // loginGoogle: no dialog left open
            if (activity != null) activity.runOnUiThread(new Runnable() { @Override public void run() {
                Toast.makeText(activity, "Đăng nhập Google thất bại (" + e.getStatusCode() + ")", Toast.LENGTH_LONG).show();
            }});
        } catch (Exception ex) {
            Log.e(TAG, "google result err", ex);
            // Other exceptions answer only token requests.
            if (tokenOnly) { recallLua("fail"); }
        }
    }

    // onFail (silent login): runs when the API refuses or the network fails, so the caller gets an answer
    private static void doGoogleTokenLogin(final Activity activity, final String idToken, final Runnable onFail) {
        // The progress toast is posted so callers on any thread can use this method.
        if (activity != null) activity.runOnUiThread(new Runnable() { @Override public void run() {
            Toast.makeText(activity, "Đang đăng nhập Google...", Toast.LENGTH_SHORT).show();
        }});
        new Thread(new Runnable() { @Override public void run() {
            try {
                // gửi idToken tới oauth_google.php để đăng nhập
                String resp = httpPost(URL_OAUTH_GOOGLE, "idToken=" + URLEncoder.encode(idToken, "UTF-8"));
                // p holds code, userid, sign, timestamp and message, with an empty string for any
                // field the reply lacks.
                final String[] p = parseLoginJson(resp);
                Log.e(TAG, "google login resp code: " + p[0]);
                if (activity != null) activity.runOnUiThread(new Runnable() { @Override public void run() {
                    // On success, google is saved as the method, any dialog left by the button
                    // path is closed, and the userid fills both the id and name slots.
                    if ("1000".equals(p[0])) {
                        saveLoginGoogle(activity); // lưu — lần sau tự đăng nhập không hỏi
                        if (_loginDlg != null) { _loginDlg.dismiss(); _loginDlg = null; }
                        recallLua("success|" + p[1] + "|" + p[2] + "|" + p[3] + "|" + p[1]);
                    } else {
                        // p[4] is empty when the reply has no quoted message field, and a fixed
                        // text is shown instead.
                        Toast.makeText(activity, p[4].isEmpty() ? "Đăng nhập Google thất bại" : p[4], Toast.LENGTH_LONG).show();
                        // onFail sets the next step: faild for the silent Lua call, the dialog for
                        // auto login, and nothing for the picker path, which passes null.
                        if (onFail != null) onFail.run();
                    }
                }});
            } catch (Exception ex) {
                Log.e(TAG, "google token login err", ex);
                if (activity != null) activity.runOnUiThread(new Runnable() { @Override public void run() {
                    Toast.makeText(activity, "Lỗi mạng Google: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                    if (onFail != null) onFail.run();
                }});
            }
        }}).start();
    }

    // ============================ USER/PASS LOGIN ============================
    private static void doUserPassLogin(final Activity activity, final AlertDialog dlg,
                                        final String user, final String pass) {
        // Called from the button click on the UI thread, so this toast needs no posting, unlike
        // those in the worker below.
        Toast.makeText(activity, "Đang đăng nhập...", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() { @Override public void run() {
            try {
                String resp = httpPost(URL_LOGIN,
                        "loginName=" + URLEncoder.encode(user, "UTF-8")
                        + "&loginPwd=" + URLEncoder.encode(pass, "UTF-8"));
                final String[] p = parseLoginJson(resp); // [code,userid,sign,timestamp,message]
                Log.e(TAG, "login resp code: " + p[0]);
                activity.runOnUiThread(new Runnable() { @Override public void run() {
                    if ("1000".equals(p[0])) {
                        saveLoginUP(activity, user, pass); // lưu — lần sau tự đăng nhập không hỏi
                        dlg.dismiss();
                        // The name slot carries the trimmed username the user typed, not a value
                        // from the server.
                        recallLua("success|" + p[1] + "|" + p[2] + "|" + p[3] + "|" + user);
                    } else {
                        // A refusal keeps the dialog and its filled fields, so the user can
                        // correct them and retry.
                        Toast.makeText(activity, p[4].isEmpty() ? "Đăng nhập thất bại" : p[4], Toast.LENGTH_LONG).show();
                    }
                }});
            } catch (Exception ex) {
                Log.e(TAG, "login err", ex);
                activity.runOnUiThread(new Runnable() { @Override public void run() {
                    Toast.makeText(activity, "Lỗi mạng: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                }});
            }
        }}).start();
    }

    // ============================ Helpers ====================================
    private static String httpPost(String urlStr, String body) throws Exception {
        // Blocking POST with 15-second connect and read limits; callers run it on a worker thread
        // and catch what it throws.
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream os = c.getOutputStream();
        // Callers form-encode the body with URLEncoder, and it is written as UTF-8 bytes to match.
        os.write(body.getBytes("UTF-8"));
        os.flush(); os.close();

        // Statuses of 400 and above read the error stream, so a failure reported as an HTTP error
        // still gives parseLoginJson a body.
        InputStream is = (c.getResponseCode() >= 400) ? c.getErrorStream() : c.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        // readLine drops line breaks, so a multi-line reply is joined into one string before the
        // regex parsing.
        String line; while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        return sb.toString();
    }

    // -> [code, userid, sign, timestamp, message]
    private static String[] parseLoginJson(String j) {
        // Uses regexes, not a JSON parser: each value is the first match anywhere in the text, and
        // a missing key gives an empty string. The first four fields accept quoted or bare values;
        // message must be quoted and ends at the first quote. For {"code":1000,"userid":"42"} the
        // result is 1000, 42, then three empties.
        return new String[]{
            regexGroup(j, "\"code\"\\s*:\\s*\"?([^\",}]+)\"?"),
            regexGroup(j, "\"userid\"\\s*:\\s*\"?([^\",}]+)\"?"),
            regexGroup(j, "\"sign\"\\s*:\\s*\"?([^\",}]+)\"?"),
            regexGroup(j, "\"timestamp\"\\s*:\\s*\"?([^\",}]+)\"?"),
            regexGroup(j, "\"message\"\\s*:\\s*\"([^\"]*)\"")
        };
    }

    private static String regexGroup(String src, String pattern) {
        // Compiles the pattern on every call and returns group 1 of the first match, or an empty
        // string when nothing matches, never null.
        Matcher m = Pattern.compile(pattern).matcher(src);
        return m.find() ? m.group(1) : "";
    }

    public static void recallLua(final String value) {
        // The callback id is copied now, so a setLuaFunc from another flow before the queued task
        // runs does not change who gets this answer.
        final int fn = _luaFunc;
        // Lua runs on the GL thread, so the call is queued on the surface view instead of being
        // made here.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override public void run() {
                try {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(fn, value);
                    // The function reference is released right after the call, so each callback id
                    // receives a single answer.
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(fn);
                } catch (Exception e) { Log.e(TAG, "recallLua err", e); }
            }
        });
    }

    /**
     * Calls a Lua global by name on the GL thread; unlike recallLua, it needs no stored callback
     * and releases nothing.
     */
    public static void javaCallLuaFunc(final String func, final String val) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override public void run() {
                try { Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(func, val); }
                catch (Exception e) { Log.e(TAG, "javaCallLuaFunc err", e); }
            }
        });
    }

    // ============================ Stubs phụ ==============================
    // Đổi tài khoản: xoá lần lưu + signout để lần đăng nhập sau hiện dialog hỏi lại (đổi acc)
    public static void logout(int luaFunc) { setLuaFunc(luaFunc); clearLogin(act()); googleSignOut(); javaCallLuaFunc("floatSwitchAccount", ""); }
    /**
     * Same steps as logout: wipe saved login, sign out of Google, then notify Lua through
     * floatSwitchAccount. The next login() therefore finds no method and shows the dialog.
     */
    public static void switchAccount(int luaFunc) { setLuaFunc(luaFunc); clearLogin(act()); googleSignOut(); javaCallLuaFunc("floatSwitchAccount", ""); }
    /**
     * Builds a client with default options only to sign out; without an activity it does nothing,
     * and errors are only logged.
     */
    private static void googleSignOut() {
        try {
            Activity a = act(); if (a == null) return;
            GoogleSignInClient c = GoogleSignIn.getClient(a,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build());
            c.signOut();
        } catch (Exception e) { Log.e(TAG, "googleSignOut err", e); }
    }
    public static void changeAccountTip() { javaCallLuaFunc("floatSwitchAccount", ""); }

    // Khác: stub -> trả "faild" ngay cho Lua
    public static void exitGame(int luaFunc) { Log.e(TAG, "exitGame"); }
    /**
     * Sets the callback and answers faild at once, so these calls never leave Lua waiting; the
     * provider, amount and product arguments are not read.
     */
    public static void pay(int luaFunc, String pvd, int am, String pt, String sv) { setLuaFunc(luaFunc); Log.e(TAG, "pay stub"); recallLua("faild"); }
    public static void chargecall(int luaFunc, String pvd, int am, String pt, String sv) { setLuaFunc(luaFunc); Log.e(TAG, "chargecall stub"); recallLua("faild"); }
    public static void NLcall(int luaFunc) { setLuaFunc(luaFunc); Log.e(TAG, "NLcall stub"); recallLua("faild"); }

    // lưu thông tin role hiện tại
    public static void submitLoginInfo(String sdkUserId, String roleId, String roleName, String serverId,
                                       String serverName, int level, String vip, String sdkToken) {
        // Role and server are joined with an underscore, so role 7 on server 3 is stored as 7_3.
        platformroleId = roleId + "_" + serverId;
        platformroleName = roleName; platformlv = String.valueOf(level);
        platformServerId = serverId; platformServerName = serverName;
        platformVip = vip;
        Log.e(TAG, "submitLoginInfo(" + sdkUserId + ") role=" + platformroleId);
    }

    // Mở web nạp thẻ trong WebView toàn màn hình; giao diện + logic nạp đều do web.
    // buyPackage không rỗng -> sau khi trang load, chuyển tới buypackage.shtml?buy=<buyPackage>.
    public static void openPayWebView(final String webUrl, final String buyPackage) {
        final Activity ctx = act();
        // Nothing opens without an activity or a non-empty URL.
        if (ctx == null || webUrl == null || webUrl.isEmpty()) return;
        ctx.runOnUiThread(new Runnable() { @Override public void run() {
            try {
                // Any pay dialog still open is dismissed first, so only one pay WebView is alive.
                if (sPayDialog != null) { try { sPayDialog.dismiss(); } catch (Throwable ig) {} sPayDialog = null; }
                android.webkit.CookieManager.getInstance().setAcceptCookie(true);
                final android.webkit.WebView web = new android.webkit.WebView(ctx);
                android.webkit.WebSettings s = web.getSettings();
                s.setJavaScriptEnabled(true);     // web cần JS để load + render giao diện nạp
                s.setDomStorageEnabled(true);
                s.setUseWideViewPort(true);
                s.setLoadWithOverviewMode(true);
                // Third-party cookie acceptance is set per WebView and is missing on older
                // platforms, so it has its own Throwable guard.
                try { android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(web, true); } catch (Throwable ig) {}
                // A one-element array gives the anonymous client a mutable flag, so the buy-page
                // redirect happens once per WebView even though onPageFinished fires for every
                // load.
                final boolean[] done = new boolean[]{ false };
                web.setWebViewClient(new android.webkit.WebViewClient() {
                    @Override public void onPageFinished(android.webkit.WebView v, String url) {
                        // chỉ chuyển 1 lần, khi đã ở trang web nạp (không phải login.php / buypackage)
                        if (!done[0] && buyPackage != null && !buyPackage.isEmpty()
                                && url != null && url.contains("user.game.example")
                                && !url.contains("login.php") && !url.contains("buypackage")) {
                            done[0] = true;
                            // Fires after the first finished page on the pay host that is neither
                            // a login page nor the buy page itself; buyPackage is appended to the
                            // query as given.
                            v.loadUrl("https://user.game.example/buypackage.shtml?buy=" + buyPackage);
                        }
                    }
                });
                // The first page starts loading before the dialog is built; the redirect above
                // waits for it to finish.
                web.loadUrl(webUrl);
                // Toàn màn hình ĐEN, chỉ 1 nút đóng nằm GÓC PHẢI TRÊN, ĐÈ LÊN giao diện web.
                final android.widget.FrameLayout panel = new android.widget.FrameLayout(ctx);
                panel.setBackgroundColor(Color.BLACK);
                // WebView luôn FULL màn dưới nút đóng
                panel.addView(web, new android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
                final Button btnClose = new Button(ctx);
                btnClose.setText("\u2715");
                btnClose.setTextColor(Color.WHITE);
                btnClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                btnClose.setBackgroundColor(0xCC7A1414);
                // A 42 dp square close button with 8 dp margins sits over the top right corner of
                // the full-size WebView.
                int cb = payDp(ctx, 42);
                android.widget.FrameLayout.LayoutParams clp = new android.widget.FrameLayout.LayoutParams(cb, cb, Gravity.RIGHT | Gravity.TOP); // GÓC PHẢI TRÊN, ĐÈ LÊN web
                clp.topMargin = payDp(ctx, 8); clp.rightMargin = payDp(ctx, 8);
                panel.addView(btnClose, clp);
                // Dialog toàn màn hình
                final Dialog dlg = new Dialog(ctx,
                        android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dlg.setContentView(panel);
                // The back key also dismisses the dialog, but only the close button blanks and
                // destroys the WebView; the dismiss listener just clears sPayDialog.
                dlg.setCancelable(true);
                btnClose.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                    try { web.loadUrl("about:blank"); web.destroy(); } catch (Throwable ig) {}
                    dlg.dismiss();
                }});
                dlg.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(android.content.DialogInterface d) { sPayDialog = null; }
                });
                sPayDialog = dlg;
                dlg.show();
                Log.e(TAG, "openPayWebView buy=" + buyPackage);
            } catch (Throwable ex) { Log.e(TAG, "openPayWebView err", ex); }
        }});
    }

    private static int payDp(Context ctx, int dp) {
        // Adds 0.5 before truncating so it rounds to the nearest pixel, unlike dpToPixels: at
        // density 2.75, 42 dp is 115.5 and becomes 116 px.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    // Mo Telegram login trong WebView toan man hinh.
    // fromAuto=true -> login that bai hoac dong WebView: xoa login cu, hien dialog dang nhap.
    private static void openTelegramWebView(final Activity activity, final boolean fromAuto) {
        // Posts to the UI thread itself, so it can be called from any thread.
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            try {
                if (sTgDialog != null) { try { sTgDialog.dismiss(); } catch (Throwable ig) {} sTgDialog = null; }
                android.webkit.CookieManager.getInstance().setAcceptCookie(true);
                // Turns on remote debugging for every WebView in the app each time this opens.
                try { android.webkit.WebView.setWebContentsDebuggingEnabled(true); } catch (Throwable ig) {}
                final android.webkit.WebView web = new android.webkit.WebView(activity);
                android.webkit.WebSettings s = web.getSettings();
                s.setJavaScriptEnabled(true);
                s.setDomStorageEnabled(true);
                s.setUseWideViewPort(true);
                s.setLoadWithOverviewMode(true);
                try { android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(web, true); } catch (Throwable ig) {}
                // ghi console.log cua trang vao logcat
                web.setWebChromeClient(new android.webkit.WebChromeClient() {
                    // Returning true marks the console message as handled after it has been copied
                    // to logcat.
                    @Override public boolean onConsoleMessage(android.webkit.ConsoleMessage cm) {
                        try { Log.e(TAG, "TGWeb console: " + cm.message() + " @" + cm.sourceId() + ":" + cm.lineNumber()); } catch (Throwable ig) {}
                        return true;
                    }
                });
                // Created before the client so the URL handler can dismiss it from inside its
                // callback.
                final Dialog dlg = new Dialog(activity,
                        android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                web.setWebViewClient(new android.webkit.WebViewClient() {
                    @Override public void onPageStarted(android.webkit.WebView v, String url, android.graphics.Bitmap f) {
                        // Injected on both page events; the script checks for its own style
                        // element id, so running it twice adds the style once.
                        try { v.evaluateJavascript(JS_NO_VIEWTRANSITION, null); } catch (Throwable ig) {}
                    }
                    @Override public void onPageFinished(android.webkit.WebView v, String url) {
                        try { v.evaluateJavascript(JS_NO_VIEWTRANSITION, null); } catch (Throwable ig) {}
                    }
                    @Override public boolean shouldOverrideUrlLoading(android.webkit.WebView v, String url) {
                        if (url == null) return false;
                        // (A) DONE — trang tra ve lgct://tgdone voi code/userid/sign/timestamp/message/rt
                        if (url.startsWith("lgct://tgdone")) {
                            // The tgdone URL carries the login result in its query string;
                            // returning true below cancels the navigation, so the scheme never
                            // loads.
                            Uri u = Uri.parse(url);
                            final String code = u.getQueryParameter("code");
                            final String uid  = u.getQueryParameter("userid");
                            final String sign = u.getQueryParameter("sign");
                            final String ts   = u.getQueryParameter("timestamp");
                            final String msg  = u.getQueryParameter("message");
                            final String rt   = u.getQueryParameter("rt"); // refresh-token -> login im lan sau
                            // The page is blanked before the dialog is dismissed, so the Telegram
                            // page stops once the result has been read.
                            try { v.loadUrl("about:blank"); } catch (Throwable ig) {}
                            dlg.dismiss();
                            // Success needs code 1000 plus non-empty userid and sign; a missing
                            // timestamp is still accepted and shows up as the text null in the
                            // reply, because string concatenation prints null.
                            if ("1000".equals(code) && uid != null && sign != null && !uid.isEmpty() && !sign.isEmpty()) {
                                saveLoginTelegram(activity, rt); // luu TG + rt -> relogin silent lan sau, khong WebView
                                // Closes the dialog that the Telegram button stored, if there is
                                // one.
                                if (_loginDlg != null) { try { _loginDlg.dismiss(); } catch (Throwable ig) {} _loginDlg = null; }
                                recallLua("success|" + uid + "|" + sign + "|" + ts + "|" + uid); // >>> login thanh cong
                            } else {
                                Toast.makeText(activity, (msg == null || msg.isEmpty()) ? "Đăng nhập Telegram thất bại" : msg, Toast.LENGTH_LONG).show();
                                if (fromAuto) { // tu dang nhap that bai -> xoa login cu, hien dialog dang nhap
                                    clearLogin(activity);
                                    showLoginDialog(activity);
                                }
                            }
                            return true;
                        }
                        // (B) deep link tg:// / t.me -> mo app Telegram
                        if (url.startsWith("tg:") || url.contains("//t.me/")) {
                            // tg: links and t.me addresses go to an external app instead of the
                            // WebView; if no app handles them, a toast is shown and the page
                            // stays.
                            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                            catch (Exception e) { Toast.makeText(activity, "Máy chưa cài Telegram", Toast.LENGTH_LONG).show(); }
                            return true;
                        }
                        // (C) con lai giu trong WebView
                        return false;
                    }
                });
                web.loadUrl(URL_TG_LOGIN);
                // Dialog FULLSCREEN với khung ĐEN + 1 nút đóng nhỏ GÓC PHẢI TRÊN (đè WebView).
                final android.widget.FrameLayout panel = new android.widget.FrameLayout(activity);
                panel.setBackgroundColor(Color.BLACK);
                panel.addView(web, new android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
                final Button btnClose = new Button(activity);
                btnClose.setText("\u2715");
                btnClose.setTextColor(Color.WHITE);
                btnClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                btnClose.setBackgroundColor(0xCC7A1414);
                int cs = payDp(activity, 42);
                android.widget.FrameLayout.LayoutParams clp = new android.widget.FrameLayout.LayoutParams(cs, cs,
                        Gravity.RIGHT | Gravity.TOP);
                clp.topMargin = payDp(activity, 8); clp.rightMargin = payDp(activity, 8);
                panel.addView(btnClose, clp);
                dlg.setContentView(panel);
                // Cancelable, but the back key only dismisses; the auto-login fallback to the
                // dialog runs only from the close button below.
                dlg.setCancelable(true);
                btnClose.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                    try { web.loadUrl("about:blank"); web.destroy(); } catch (Throwable ig) {}
                    dlg.dismiss();
                    // Closing during an auto login wipes saved data and shows the dialog, so the
                    // next login() does not open this WebView again.
                    if (fromAuto) { clearLogin(activity); showLoginDialog(activity); }
                }});
                dlg.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(android.content.DialogInterface d) { sTgDialog = null; }
                });
                sTgDialog = dlg;
                dlg.show();
                Log.e(TAG, "openTelegramWebView fromAuto=" + fromAuto);
            } catch (Throwable ex) { Log.e(TAG, "openTelegramWebView err", ex); }
        }});
    }

    // Mở đường dẫn Telegram: thử các gói trong TG_PACKAGES; gói nào cài máy -> mở bằng app đó.
    // Không gói nào -> mở url không chỉ định gói. Lỗi -> mở lại url bằng trình duyệt.
    public static void openTelegram(final String url) {
        final Activity a = act();
        if (a == null) return;
        a.runOnUiThread(new Runnable() { @Override public void run() {
            try {
                String installed = null;
                // Packages are tried in array order, and the first one with a launch intent wins.
                for (String pkg : TG_PACKAGES) {
                    try {
                        if (a.getPackageManager().getLaunchIntentForPackage(pkg) != null) { installed = pkg; break; }
                    } catch (Throwable ignore) {}
                }
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (installed != null) it.setPackage(installed); // ép mở 1 app đã cài (tránh chọn app khác)
                a.startActivity(it);
                Log.e(TAG, "openTelegram pkg=" + installed + " url=" + url);
            } catch (Throwable ex) {
                Log.e(TAG, "openTelegram err -> browser fallback", ex);
                // The fallback drops the package restriction, so any app that can view the URL may
                // handle it; a second failure is ignored.
                try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Throwable ig) {}
            }
        }});
    }

    /**
     * These entry points only store the callback and never answer Lua.
     */
    public static void contactUs(int luaFunc) { setLuaFunc(luaFunc); }
    public static void faceBookShare(int luaFunc) { setLuaFunc(luaFunc); }
    public static void openCafeForum(int luaFunc) { setLuaFunc(luaFunc); }
    public static void bandPhone(int luaFunc) { setLuaFunc(luaFunc); }
    /**
     * Finishes the activity when there is one, then System.exit(0) ends the process in either
     * case.
     */
    public static void destroyGame() { Activity a = act(); if (a != null) a.finish(); System.exit(0); }
    public static void onDestroy() {}
    public static void onResume() {}
    public static void onPause() {}
    public static void onStop() {}
}
