/*
 * Hosts one WebView page in a toolbar activity. onCreate configures the view and a download
 * handler, then loads one of three things: a bundled asset named by an intent extra, saved state,
 * or the URL held in a string resource. PageWebViewClient routes each navigation either to another
 * app or to the WebView, and stores the last routed URL in lastUrl. Page start and finish toggle
 * pageLoading and the refresh item's action view. Geolocation prompts from PageChromeClient wait
 * in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers them under
 * request code 1.
 */
package com.mivorio.dev687069.app841757;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage715547 extends MivorioActivity {
    /**
     * Both entries are requested together. The chrome client checks index 0 and index 1
     * separately.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Assigned from R.id.webView1 in onCreate. The lifecycle, key, menu and state methods below
     * use it after that point.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why showRefreshLoading and
     * onPageFinished check it first.
     */
    MenuItem refreshItem;
    /**
     * -1 means not yet resolved. onCreate fills it only in that case.
     */
    int appNameResId = -1;
    /**
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int pendingRequest = -1;

    /**
     * When true, the external branch of shouldHandleUrl decides every URL no earlier branch
     * matched. Such a URL stays in the WebView only when UriUtils.shouldLoadInWebView accepts it.
     */
    private boolean useExternalIntents = true;

    /**
     * True from onPageStarted until onPageFinished. onCreateOptionsMenu reads it so that a menu
     * built during a load shows progress at once.
     */
    private boolean pageLoading = false;

    /**
     * While false, onCreate leaves WebView geolocation off and the chrome client denies every
     * prompt without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * Controls four zoom and viewport settings in onCreate. The on-screen zoom buttons are hidden
     * either way.
     */
    private boolean zoomControlsEnabled = true;

    /**
     * Holds the WebView's answer callback while a permission request or rationale dialog is
     * outstanding.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Invokes a no-argument WebView method by name, ignoring failures
    private void callWebViewMethod(String methodName) {
        // Going through reflection means a missing or failing method is skipped silently.
        // getMethod finds public methods only.
        if (this.webView != null) {
            try {
                // For example, "onPause" resolves WebView.onPause() and calls it on this view with
                // no arguments.
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows its loading state. This does nothing until
     * the menu exists.
     */
    protected final void showRefreshLoading() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // The answer comes from the shared static checker, queried with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any item other than refresh falls through to the base class.
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.webView != null) {
            this.webView.reload();
        }
        // The refresh selection is consumed even when webView is null and nothing reloads.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // Covers a load that started before the menu existed, when onPageStarted had no item to
        // expand.
        if (this.pageLoading) {
            showRefreshLoading();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses WebView work and cookie syncing together with the activity. onResume restarts
        // both in the same order.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps through WebView history only while there is an entry to return to.
        // Otherwise the default back handling runs.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A value already set is kept; the provider is asked only while appNameResId is still -1.
        if (this.appNameResId == -1) {
            this.appNameResId = AppIdResolver.resolve(this);
        }
        setToolbarTitle(R.string.Custompage715547_activity_title);
        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new PageChromeClient());
        // Geolocation is switched on only when the flag allows it, which matches the deny path in
        // PageChromeClient.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so a package "a.b" gives
        // "/data/data/a.b/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content mode and the per-view third-party cookie setting exist from API 21.
        // Compatibility mode lets a secure page load some insecure subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugins are turned on from API 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomControlsEnabled);
        // Pinch zoom follows zoomControlsEnabled, while the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setDisplayZoomControls(false);

        this.webView.getSettings().setSupportZoom(this.zoomControlsEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomControlsEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomControlsEnabled);

        // Each download is handed to an app that can view the URL with the reported MIME type.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Custompage715547.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If no app matches the URL and MIME type, the raw URL goes to
                    // IntentHelper.openInBrowser instead.
                    IntentHelper.openInBrowser(Custompage715547.this.webView.getContext(), url);
                }
            }
        });
        // getStringExtra returns null when the extra is absent, and the next check treats null
        // like an empty string.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev687069.app841757.NAVIGATION_PAGE");
        }
        // A non-empty extra takes priority over saved state, and saved state takes priority over
        // the default URL resource.
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Custompage715547_webview_content));
            }
        } else {
            String assetUrl = "file:///android_asset/Custompage715547" + navigationPage;
            this.webView.loadUrl(assetUrl);
        }

        // Loads the content ad into contentAdLayout. onDelayedAdLoad repeats this same call later.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacements.CONTENT);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // This layout must contain webView1 and contentAdLayout, because onCreate looks up both
        // ids.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage715547_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Same call as at the end of onCreate, placed after the base class's delayed load.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacements.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which is used only when no navigation extra is
        // present.
        this.webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with both pending values set is handled here. Every other result
        // goes to the base class.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean granted = false;
        // An empty result array leaves granted false. Otherwise every entry must be granted, so a
        // single denial of either fine or coarse location denies the origin.
        if (grantResults.length > 0) {
            granted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }

        // The final false tells the WebView not to retain the decision. Clearing both fields
        // afterwards sends any later code-1 result to the base class.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    /**
     * Routes each navigation request and tracks load state. lastUrl records the last URL routed,
     * and the about:blank branch replays it.
     */
    private final class PageWebViewClient extends WebViewClient {
        String lastUrl;

        private PageWebViewClient() {
            // Starts empty so the about:blank branch always has a string to parse.
            this.lastUrl = "";
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Ends the loading state and collapses the refresh indicator. It then syncs cookies to
            // storage.
            Custompage715547.this.pageLoading = false;
            if (Custompage715547.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Custompage715547.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // The inverse of onPageFinished. The flag is set before the indicator call so a menu
            // created meanwhile also shows the load.
            Custompage715547.this.pageLoading = true;
            Custompage715547.this.showRefreshLoading();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Defers to the default, so no request is intercepted.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload used from API 24. Both overloads end in shouldHandleUrl.
            return shouldHandleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: returning true stops the WebView from loading
            // anything.
            if (url != null && !url.equals("")) {
                return shouldHandleUrl(view, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }

        /**
         * Routes a URL to an app or to the WebView, and returns true when the WebView must not
         * load it. Branch order matters: mivorio links, tel, sms, mailto, geo, market and
         * vnd.youtube are checked before the external branch. Because that branch catches every
         * remaining URL while useExternalIntents is true, the asset and about:blank branches are
         * only reached when it is false. Likewise, sms and smsto only get their own branch when it
         * is false.
         */
        private boolean shouldHandleUrl(WebView view, Uri resolvedUrl) {
            // scheme is null for a relative URI. Each comparison puts the literal first, so null
            // simply matches no branch.
            String scheme = resolvedUrl.getScheme();
            String url = resolvedUrl.toString();

            // Internal links open inside the app, and a toast names the URL if that fails. The
            // branch returns true either way.
            if (UriUtils.isInternalLink(resolvedUrl)) {
                if (!IntentHelper.openInternalLink(Custompage715547.this, resolvedUrl)) {
                    Toast.makeText(Custompage715547.this.getApplicationContext(), Custompage715547.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(resolvedUrl)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = resolvedUrl.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                // The phone URI is normalized and passed through UriBuilder.build. ACTION_DIAL
                // then opens the dialer without placing a call.
                Uri telUri = UriBuilder.build(UriUtils.normalizePhoneUri(resolvedUrl), 5432);
                startActionForUri(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;

            } else if (!Custompage715547.this.useExternalIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = UriBuilder.build(resolvedUrl, 5432);
                // launchIntentUri builds the intent from the scheme through IntentHelper. Its
                // return value is ignored, because the WebView must not load the URI either way.
                launchIntentUri(smsUri, scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                // mailto, geo, market and vnd.youtube each open with ACTION_VIEW, and each has its
                // own failure message.
                Uri mailUri = UriBuilder.build(resolvedUrl, 5418);
                startActionForUri(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {
                Uri geoUri = UriBuilder.build(resolvedUrl, 5418);
                startActionForUri(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                Uri marketUri = UriBuilder.build(resolvedUrl, 5432);
                startActionForUri(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = UriBuilder.build(resolvedUrl, 5383);
                startActionForUri(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;

            } else if (Custompage715547.this.useExternalIntents) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    // A URL the WebView can show is loaded in place by returning false, and it is
                    // remembered.
                    if (UriUtils.shouldLoadInWebView(resolvedUrl)) {
                        this.lastUrl = url;
                        return false;
                    }

                    // Any other URL is converted by UriBuilder.toExternal and opened outside the
                    // app. lastUrl then records the converted form.
                    externalUri = UriBuilder.toExternal(resolvedUrl);
                    externalUrl = externalUri.toString();
                    try {
                        // Load in external application
                        IntentHelper.openInBrowser(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Custompage715547.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    // Any exception in this branch picks one of three messages, depending on how
                    // far it got: the URL was loadable in the WebView, conversion succeeded, or
                    // conversion failed. Every case returns true.
                    if (UriUtils.shouldLoadInWebView(resolvedUrl)) {
                        Toast.makeText(Custompage715547.this.getApplicationContext(), Custompage715547.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(resolvedUrl))), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(Custompage715547.this.getApplicationContext(), Custompage715547.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(Custompage715547.this.getApplicationContext(), Custompage715547.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(resolvedUrl)), Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = url;
                    return true;
                }

            } else if ("file:///android_asset/webkit/".equals(url)) {
                // This exact asset URL is always passed to the WebView.
                return false;

            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(this.lastUrl);
                String lastUrlSchema = lastUri != null ? lastUri.getScheme() : "";
                boolean isHandleableUri =    "mivorio".equals(lastUrlSchema)    // Mivorio
                        || "tel".equals(lastUrlSchema)      // dialer
                        || "mailto".equals(lastUrlSchema)   // email
                        || "geo".equals(lastUrlSchema)      // map location
                        || "market".equals(lastUrlSchema)   // GooglePlay store
                        || "vnd.youtube".equals(lastUrlSchema)      // Native YouTube
                        || "sms".equals(lastUrlSchema) || "smsto".equals(lastUrlSchema);    // SMS
                if (isHandleableUri) {
                    shouldHandleUrl(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }
                return true;

            } else {
                // Any other URL is loaded by the WebView and remembered.
                this.lastUrl = url;
                return false;
            }
        }

        private boolean launchIntentUri(Uri uri, String scheme) {
            // The URI is recorded before launching so that the about:blank branch can replay it.
            // On any exception this shows a toast and returns false.
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createSchemeIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage715547.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean startActionForUri(String action, Uri uri, int resId) {
            // Same pattern as launchIntentUri, but with a plain action intent. A resId of 0
            // suppresses the toast.
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (resId != 0) {
                    Toast.makeText(Custompage715547.this.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
    }

    /**
     * Grows the database quota on request and answers geolocation prompts, consulting runtime
     * permissions when needed.
     */
    private final class PageChromeClient extends WebChromeClient {
        private PageChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater updater) {
            // Grants twice the estimated size, so a 5 MB estimate gets a 10 MB quota. The quota
            // argument itself is not used.
            updater.updateQuota(2 * estimatedDatabaseSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Three outcomes: deny when geolocation is disabled, grant when both permissions are
            // already held, or park the callback and ask the user.
            if (!Custompage715547.this.geolocationEnabled) {
                callback.invoke(origin, false, false);

            } else if (ContextCompat.checkSelfPermission(Custompage715547.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Custompage715547.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);

            } else {
                Custompage715547.this.pendingGeoCallback = callback;
                Custompage715547.this.pendingGeoOrigin = origin;

                // If neither permission needs a rationale, the request goes out directly.
                // Otherwise a dialog explains the need before anything is requested.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage715547.this, locationPermissions[0])
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage715547.this, locationPermissions[1])) {

                    ActivityCompat.requestPermissions(Custompage715547.this, locationPermissions, 1);

                } else {
                    String message = Custompage715547.this.getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // OK starts the request. The answer arrives in
                                    // onRequestPermissionsResult under code 1.
                                    ActivityCompat.requestPermissions(Custompage715547.this, locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // The Cancel button and dismissing the dialog both deny the
                                    // parked origin directly, without a system request.
                                    Custompage715547.this.pendingGeoCallback.invoke(Custompage715547.this.pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            Custompage715547.this.pendingGeoCallback.invoke(Custompage715547.this.pendingGeoOrigin, false, false);
                        }
                    };

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage715547.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, dialogListener)
                            .setNegativeButton(android.R.string.cancel, dialogListener)
                            .setOnCancelListener(cancelListener);
                    // The callback stays parked until the user acts on this dialog.
                    builder.create().show();
                }
            }
        }
    }
}
