/*
 * Signs the user in through a web login page shown in a WebView and stores the resulting session
 * in the app. onCreate builds a user agent string, binds the WebView and registers a connectivity
 * receiver; nothing in onCreate loads a page, so the first load comes from onConnectionChanged.
 * Each load clears cookies, configures the WebView and opens the login URL with Base64 device
 * details appended. After every finished page, injected script passes the page's HTML to
 * HtmlBridge.showHTML. That method acts only on pages from the auth host, extracts the token,
 * success flag and email, saves them, and opens FoboMainActivity in a fresh task.
 */
package my.com.valletra.fobotire2.activities;

import app.document.ToastHelper;
import app.document.ApiClient;
import app.document.UserPrefs;

import network.ConnectivityReceiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives connectivity callbacks through the receiver registered in onCreate and unregistered in
 * onDestroy.
 */
public class LoginActivity extends FoboBaseActivity implements ConnectivityReceiver.ConnectivityListener {

    private final String tag="login";
    private final boolean initialized = false;
    WebView webView;
    WebSettings webSettings;
    CookieManager cookieManager;
    ConnectivityReceiver connectionReceiver = new ConnectivityReceiver();
    /**
     * Static and built once in onCreate. It is reapplied after every finished page and given to
     * pop-up WebViews, so all login traffic carries the same value.
     */
    public static String userAgent = "";
    /**
     * Ends with "mobile=", so the encoded device info is appended directly as that parameter's
     * value.
     */
    String loginUrl = FoboApplication.authUrlAlt + "/login?mobile=";
    String osVersion = "";
    String manufacturer = "";
    String model = "";
    String encodedDeviceInfo = "";
    /**
     * Volatile because the page callbacks write it on the UI thread, while showHTML reads it on
     * the WebView's JavaScript bridge thread.
     */
    private volatile String loadedPageUrl = "";

    private boolean isAuthPage(String url) {
        if (url == null || FoboApplication.authUrlAlt == null) return false;
        Uri page = Uri.parse(url);
        Uri auth = Uri.parse(FoboApplication.authUrlAlt);
        return auth.getHost() != null
                && auth.getHost().equalsIgnoreCase(page.getHost())
                && auth.getScheme() != null
                && auth.getScheme().equalsIgnoreCase(page.getScheme());
    }

    /**
     * Places the app version name where the Android version usually sits, followed by the device
     * model, in an otherwise fixed browser string.
     */
    private void buildUserAgent(){
       userAgent = "Mozilla/5.0 (Linux; Android " +getAppVersionName()+ ";" + Build.MODEL + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.81 Mobile Safari/537.36";
    }

    /**
     * Rebuilds the device details, clears all cookies, reinstalls both clients and settings, and
     * reloads the login page from scratch. It is called whenever the flow must restart.
     */
    private void setupWebView(){
        // Uses 16 when the codename equals "Baklava"; otherwise it takes the major number of the
        // release, so "13.0.1" gives "13". A release that is not numeric throws
        // NumberFormatException, which the JSONException catch does not handle.
        osVersion = "" + (Objects.equals(Build.VERSION.CODENAME, "Baklava") ? 16 : Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]));
        manufacturer = Build.MANUFACTURER.toUpperCase();
        model = Build.MODEL.toUpperCase();
        ApiClient.prepareWithContext(this);
        JSONObject deviceInfoJson = new JSONObject();
        try{
            deviceInfoJson.put("manufacturer", manufacturer);
            deviceInfoJson.put("os", "Android");
            deviceInfoJson.put("model", model);
            deviceInfoJson.put("os_version", osVersion);
            // The device JSON is turned into UTF-8 bytes and Base64-encoded for use as the mobile
            // query value.
            encodedDeviceInfo = Base64.encodeToString(deviceInfoJson.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            cookieManager = CookieManager.getInstance();
            cookieManager.flush();
            // Removing all cookies means every login attempt starts without a previous web
            // session.
            cookieManager.removeAllCookies(null);
            cookieManager.removeSessionCookies(null);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.pb_loading).setVisibility(View.GONE);
                        }
                    });
                    loadedPageUrl = url;
                    webSettings.setUserAgentString(userAgent);
                    // Navigates to a javascript: URL that wraps the document's inner markup in
                    // html tags and sends it to the bridge registered as "HtmlViewer". This
                    // happens for every page that finishes loading.
                    webView.loadUrl("javascript:HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

                    Log.e(tag, "refreshWebView URL: " + webView.getUrl());
                    // A page ending exactly on the login URL plus "#" triggers a full restart
                    // through setupWebView, which clears cookies and loads the login URL again.
                    if(webView.getUrl().equals(FoboApplication.authUrlAlt + "/login#")){
                        LoginActivity.this.setupWebView();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false keeps every navigation inside this WebView instead of
                    // handing it to another app.
                    return false;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    loadedPageUrl = url;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                    handler.cancel(); // Reject pages with certificate errors
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    WebView newWebView = new WebView(LoginActivity.this);
                    newWebView.getSettings().setJavaScriptEnabled(true);
                    newWebView.getSettings().setSupportZoom(true);
                    newWebView.getSettings().setBuiltInZoomControls(true);
                    newWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                    newWebView.getSettings().setSupportMultipleWindows(true);
                    newWebView.getSettings().setUserAgentString(userAgent);
                    newWebView.getSettings().setAllowFileAccess(true);
                    view.addView(newWebView);
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();

                    return true;
                }
            });
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setUserAgentString(userAgent);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setSupportMultipleWindows(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webView.loadUrl(loginUrl + encodedDeviceInfo);
            // The name "HtmlViewer" must match the object that the injected script at page finish
            // calls.
            webView.addJavascriptInterface(new HtmlBridge(this), "HtmlViewer");
        }catch (JSONException e){
            e.printStackTrace();
            unregisterReceiver(connectionReceiver);
            ToastHelper.showToast(FoboApplication.instance.getApplicationContext(), getString(R.string.toast_connection_error), false);
        }
    }
    
    class HtmlBridge{
        private final Context context;

        HtmlBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showHTML(String html) {
            if (html == null || !isAuthPage(loadedPageUrl)) {
                return;
            }
            if(html.contains("token") && html.contains("success") && html.contains("email")){
                html = html.substring(html.indexOf("{")+1, html.indexOf("}"));
                html = html.replaceAll("[^a-zA-Z0-9\\-_.@:,]", "");
                String[] response = html.split(",");
                String success = (response[1].substring(response[1].indexOf(":")+1));
                if(success.equals("true")){
                    String email = response[2].substring(response[2].indexOf(":")+1);
                    UserPrefs.setEmail(email);
                    UserPrefs.signIn();
                    String appToken = response[0].substring(response[0].indexOf(":")+1);
                    // This second filter also drops underscores, which the first filter kept, so a
                    // token "a_b" is stored as "ab".
                    appToken = appToken.replaceAll("[^a-zA-Z0-9\\-.@:,]", "");
                    FoboApplication.instance.putStringPreference("APP_TOKEN", appToken);
                    Log.e(tag, "showHTML: set token");
                    Intent i = new Intent(LoginActivity.this, FoboMainActivity.class);
                    // CLEAR_TASK together with NEW_TASK empties the back stack, so pressing back
                    // in the main screen cannot return to this login page.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    LoginActivity.this.finish();
                }
            }
        }
    }

    @Override
    public String getAppVersionName() {
        String version = "10";
        try {
            version = getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        osVersion = "" + (Objects.equals(Build.VERSION.CODENAME, "Baklava") ? 16 : Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]));
        manufacturer = Build.MANUFACTURER.toUpperCase();
        model = Build.MODEL.toUpperCase();
        ApiClient.prepareWithContext(this);
        JSONObject deviceInfoJson = new JSONObject();
        try{
            deviceInfoJson.put("manufacturer", manufacturer);
            deviceInfoJson.put("os", "Android");
            deviceInfoJson.put("model", model);
            deviceInfoJson.put("os_version", osVersion);
            encodedDeviceInfo = Base64.encodeToString(deviceInfoJson.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            cookieManager = CookieManager.getInstance();
            cookieManager.flush();
            cookieManager.removeAllCookies(null);
            cookieManager.removeSessionCookies(null);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.pb_loading).setVisibility(View.GONE);
                        }
                    });
                    loadedPageUrl = url;
                    webSettings.setUserAgentString(userAgent);
                    webView.loadUrl("javascript:HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

                    Log.e(tag, "OnConnectionChanged URL: " + webView.getUrl());
                    if(webView.getUrl().equals(FoboApplication.authUrlAlt + "/login#")){
                        LoginActivity.this.setupWebView();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    loadedPageUrl = url;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                    handler.cancel(); // Reject pages with certificate errors
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    WebView newWebView = new WebView(LoginActivity.this);
                    newWebView.getSettings().setJavaScriptEnabled(true);
                    newWebView.getSettings().setSupportZoom(true);
                    newWebView.getSettings().setBuiltInZoomControls(true);
                    newWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                    newWebView.getSettings().setSupportMultipleWindows(true);
                    newWebView.getSettings().setUserAgentString(userAgent);
                    newWebView.getSettings().setAllowFileAccess(true);
                    view.addView(newWebView);
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();

                    return true;
                }
            });
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setUserAgentString(userAgent);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setSupportMultipleWindows(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webView.loadUrl(loginUrl + encodedDeviceInfo);
            webView.addJavascriptInterface(new LoginActivity.HtmlBridge(this), "HtmlViewer");
        }catch (JSONException e){
            e.printStackTrace();
            unregisterReceiver(connectionReceiver);
            ToastHelper.showToast(this, getString(R.string.toast_connection_error), false);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            cookieManager = CookieManager.getInstance();
            cookieManager.flush();
            cookieManager.removeAllCookies(null);
            cookieManager.removeSessionCookies(null);

            if(!webView.canGoBack()){
                this.setupWebView();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        setTitle(R.string.action_login);
        buildUserAgent();
        Log.e(tag,"onCreate: start login");
        webView = findViewById(R.id.wv_login);
        webSettings = webView.getSettings();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(connectionReceiver, intentFilter);
        connectionReceiver.setConnectivityListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(connectionReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
