/*
 * Shows one page in a WebView and decides, for each link the page follows, whether the WebView
 * loads it or another app opens it. AppWebViewClient.handleUrlOverride sorts links by scheme and
 * records each handled URL in lastUrl, which a later about:blank navigation replays.
 * AppWebChromeClient answers geolocation prompts, keeping the pending callback and origin in
 * fields until onRequestPermissionsResult answers request code 1. The loading flag, set and
 * cleared by the page lifecycle, drives the refresh item's action view. onCreate must configure
 * the WebView before it loads the first page.
 */
package com.mivorio.dev687069.app841757;

import android.Manifest;
import android.annotation.SuppressLint;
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
import java.lang.reflect.Method;

public class Custompage715546 extends MivorioActivity {
	 /**
	  * Assigned in onCreate from the layout; invokeWebViewMethod and the refresh handler check it
	  * for null before use.
	  */
	 WebView webView;
     /**
      * Stays null until onCreateOptionsMenu runs, so every place that expands or collapses its
      * action view checks for null first.
      */
     MenuItem refreshItem;

     /**
      * -1 means not yet resolved; onCreate resolves it once per instance.
      */
     int appNameResId = -1;

     /**
      * Both permissions are requested together under request code 1, the same code
      * onRequestPermissionsResult checks for.
      */
     private static String[] locationPermissions = new String[]{
             Manifest.permission.ACCESS_FINE_LOCATION,
             Manifest.permission.ACCESS_COARSE_LOCATION,
     };
     private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

     private int pageIndex = -1;
     /**
      * When true, sms and smsto links skip openAppUri and go to the catch-all local branch of
      * handleUrlOverride. That branch returns on every path, so the asset and about:blank checks
      * after it only run when this is false.
      */
     private boolean handleSchemesLocally = true;
     /**
      * True between onPageStarted and onPageFinished, so that a menu created in the middle of a
      * load can still show the indicator.
      */
     private boolean loading = false;
     /**
      * One flag controls both the WebView geolocation setting in onCreate and whether prompts are
      * answered at all.
      */
     private boolean geolocationEnabled = false;
     /**
      * One flag sets built-in zoom, zoom support, overview mode and wide viewport together; the
      * on-screen zoom controls are always hidden.
      */
     private boolean zoomEnabled = true;

     /**
      * Holds the prompt that is still unanswered while a permission request or the rationale
      * dialog is open; onRequestPermissionsResult answers it and clears both fields.
      */
     private GeolocationPermissions.Callback geoCallback = null;
     private String geoOrigin = null;

     // Calls a no-argument WebView method by reflection, ignoring any failure
     private void invokeWebViewMethod(String methodName) {
         if (webView != null) {
             try {
                 // getMethod looks up only public methods with no parameters; if the lookup or the
                 // call fails, the exception is swallowed and the call does nothing.
                 Method m = WebView.class.getMethod(methodName);
                 m.invoke(webView);
             } catch (NoSuchMethodException exc) {
             } catch (IllegalAccessException exc) {
             } catch (InvocationTargetException exc) {
             }
         }
     }

     private final class AppWebChromeClient extends WebChromeClient {
         @Override
         public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
             // Grants double the estimated size and ignores the current quota, e.g. an estimate of
             // 1,000,000 bytes gets a quota of 2,000,000.
             quotaUpdater.updateQuota(estimatedSize * 2);
         }

         @Override
         public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
             if (!geolocationEnabled) {
                 // Denies the prompt, and because the retain argument is false the WebView will
                 // ask again the next time.
                 callback.invoke(origin, false, false);
                 return;
             }

             // Both fine and coarse location must already be granted; if either is missing, the
             // prompt is held until the user decides.
             if (!(ContextCompat.checkSelfPermission(Custompage715546.this,
                             Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                             ContextCompat.checkSelfPermission(Custompage715546.this,
                                     Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                 geoCallback = callback;
                 geoOrigin = origin;

                 // If no rationale is needed for either permission, the system request is shown at
                 // once; otherwise an explanation dialog comes first and its OK button sends the
                 // same request.
                 if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage715546.this,
                         Manifest.permission.ACCESS_FINE_LOCATION) &&
                         !ActivityCompat.shouldShowRequestPermissionRationale(Custompage715546.this,
                                 Manifest.permission.ACCESS_COARSE_LOCATION)) {
                     ActivityCompat.requestPermissions(Custompage715546.this,
                             locationPermissions, 1);
                 } else {
                     String message = getString(R.string.location_permission_request);
                     DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             switch (which) {
                                 case DialogInterface.BUTTON_POSITIVE:
                                     ActivityCompat.requestPermissions(Custompage715546.this, locationPermissions, 1);
                                     break;
                                 case DialogInterface.BUTTON_NEGATIVE:
                                     // Cancel answers the held prompt with a denial straight away,
                                     // but the fields are not cleared here, unlike in
                                     // onRequestPermissionsResult.
                                     geoCallback.invoke(geoOrigin, false, false);
                                     break;
                           }
                       }
                     };

                     new android.support.v7.app.AlertDialog.Builder(Custompage715546.this)
                             .setMessage(message)
                             .setPositiveButton(android.R.string.ok, listener)
                             .setNegativeButton(android.R.string.cancel, listener)
                             .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                  @Override
                                 public void onCancel(DialogInterface dialogInterface) {
                                     // Dismissing the dialog with back or a tap outside also
                                     // denies, so the WebView is not left waiting for an answer.
                                     geoCallback.invoke(geoOrigin, false, false);
                                 }
                             })
                             .create()
                             .show();
                 }
             } else {
                // Permission is already held, so access is allowed; retain is false, so each later
                // prompt passes through this check again.
                callback.invoke(origin, true, false);
             }
         }
     }

     private final class AppWebViewClient extends WebViewClient {
         /**
          * The last URL that was handed out or loaded. The about:blank branch reloads or
          * dispatches it again, so every path that handles a link updates it.
          */
         String lastUrl = "";

         /**
          * Returns true when the app has dealt with the link and the WebView must not load it, and
          * false when the WebView should load it. The order of the checks matters: internal links
          * win over every scheme, and tel links are dialled whatever handleSchemesLocally says.
          */
         private boolean handleUrlOverride(WebView view, Uri uri) {
             String scheme = uri.getScheme();
             String urlString = uri.toString();
             // lastUrl is recorded even when opening the internal link fails; in that case only a
             // toast reports the failure.
             if (UriUtils.isInternalLink(uri)) {
                 if (!IntentHelper.openInternalLink(Custompage715546.this, uri)) {
                     Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                 }
                 lastUrl = uri.toString();
                 return true;
             } else if ("tel".equals(scheme)) {
                 // The phone URI is normalized before it is built; launchIntent records the result
                 // in lastUrl.
                 launchIntent(Intent.ACTION_DIAL, UriBuilder.build(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                 return true;
             } else if (!handleSchemesLocally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                 openAppUri(UriBuilder.build(uri, 5432), scheme);
                 return true;
             } else if ("mailto".equals(scheme)) {
                 launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
                 return true;
             } else if ("geo".equals(scheme)) {
                 launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                 return true;
             } else if ("market".equals(scheme)) {
                  launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                  return true;
              } else if ("vnd.youtube".equals(scheme)) {
                  launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
                  return true;
              } else if (handleSchemesLocally) {
                  String externalUrl = null;
                  Uri externalUri = null;

                  try {
                      if (UriUtils.shouldLoadInWebView(uri)) {
                          lastUrl = urlString;
                          return false;
                      }

                      // A missing browser only shows a toast; the link still counts as handled and
                      // lastUrl becomes the converted URL.
                      externalUri = UriBuilder.toExternal(uri);
                      externalUrl = externalUri.toString();
                      try {
                          IntentHelper.openInBrowser(view.getContext(), externalUrl);
                      } catch (ActivityNotFoundException exc) {
                          Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                      }
                      lastUrl = externalUrl;
                      return true;
                  } catch (Exception exc) {
                      if (UriUtils.shouldLoadInWebView(uri)) {
                         Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                     } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                         lastUrl = externalUrl;
                        return true;
                     } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                     }
                     lastUrl = urlString;
                     return true;
                  }
             } else if ("file:///android_asset/webkit/".equals(urlString)) {
                 return false;
             } else if ("about:blank".equalsIgnoreCase(urlString)) {
                 Uri intentUri = Uri.parse(lastUrl);
                 String lastScheme = null;
                 boolean intentScheme = false;

                 if (intentUri != null) {
                     lastScheme = intentUri.getScheme();
                     // This list mirrors the schemes dispatched above, plus "mivorio". Keep it in
                     // step when a scheme is added there.
                     intentScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                 }

                 if (intentScheme) {
                     handleUrlOverride(view, intentUri);
                     return true;
                 } else {
                     view.loadUrl(lastUrl);
                     return true;
                 }
             }

             // Any URL not matched above is recorded and left to the WebView.
             lastUrl = urlString;
             return false;
         }

         /**
          * lastUrl is set before the launch so that an about:blank replay can repeat it even if
          * the launch fails. An errorMessage of 0 suppresses the toast, and callers ignore the
          * return value.
          */
         private boolean launchIntent(String action, Uri uri, int errorMessage) {
             lastUrl = uri.toString();
             try {
                 Intent intent = new Intent(action, uri);
                 startActivity(intent);
             } catch (Exception exc) {
                 if (errorMessage != 0) {
                     Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                 }
                 return false;
             }
             return true;
         }

         /**
          * Same contract as launchIntent, except that a failure always shows the generic toast.
          */
         private boolean openAppUri(Uri uri, String scheme) {
             lastUrl = uri.toString();
             try {
                 Intent intent = IntentHelper.createSchemeIntent(uri, scheme);
                 startActivity(intent);
                 return true;
             } catch (Exception exc) {
                 Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                 return false;
             }
         }

         @TargetApi(Build.VERSION_CODES.N)
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
             // The request-based overload is used on API 24 and later; older platforms call the
             // String overload below, and both share handleUrlOverride.
             return handleUrlOverride(view, request.getUrl());
         }

         /* Deprecated */
         @SuppressWarnings("deprecation")
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
             // A null or empty URL is blocked and stored as lastUrl unchanged.
             if (url == null || url.equals("")) {
                 lastUrl = url;
                 return true;
             } else {
                 return handleUrlOverride(view, Uri.parse(url));
             }
         }

         @Override
         public void onLoadResource(WebView view, String url) {
         }

         @Override
         public void onPageFinished(WebView view, String url) {
             // Clears the flag, collapses the indicator that onPageStarted expanded, and writes
             // cookies to storage.
             loading = false;
             if (refreshItem != null) {
                 android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
             }
             CookieSyncManager.getInstance().sync();
         }

         @Override
         public void onPageStarted(WebView view, String url, Bitmap fav) {
             loading = true;
             // Expands the indicator now if the menu already exists; otherwise onCreateOptionsMenu
             // does it using the loading flag.
             showLoadingIndicator();
         }

         @Override
         public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         }

         @Override
         public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
             return super.shouldInterceptRequest(view, url);
         }
     }

     @Override
     protected boolean isParentReachable() {
         return reachabilityChecker.isReachable(this, "material");
     }

     @Override
     public String[] getParentClassNamesArray() {
         // The parent class names come from a string array resource.
         return getResources().getStringArray(R.array.activity_000_classes);
     }

     @Override
     protected String getActivityTitleForAnalytics() {
         return getString(R.string.Custompage715546_activity_title);
     }

     @Override
     protected String getActivityTypeForAnalytics() {
         return "Custom Page";
     }

     /**
      * Expanding the refresh item's action view is the loading indicator; onPageFinished collapses
      * it.
      */
     protected final void showLoadingIndicator() {
         if (refreshItem != null) {
             android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         }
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
     protected boolean getHandleCustomWindowColor() {
        return false;
     }

     @Override
     protected void setContentView() {
         setContentView(R.layout.webview_main);
     }


     @Override
     @SuppressWarnings("deprecation")
     @SuppressLint("SetJavaScriptEnabled")
     public void onCreate(Bundle savedInstanceState) {
         // Every client, setting and listener is attached before loadUrl or restoreState at the
         // end of this method, so the first page already uses them.
         super.onCreate(savedInstanceState);
         if (appNameResId == -1) {
             appNameResId = AppIdResolver.resolve(this);
          }
         setToolbarTitle(R.string.Custompage715546_activity_title);

         // The instance must exist before onPageFinished, onResume and onPause call getInstance.
         CookieSyncManager.createInstance(this);
         webView = (WebView) findViewById(R.id.webView1);

         webView.setWebChromeClient(new AppWebChromeClient());
         if (geolocationEnabled) {
             webView.getSettings().setGeolocationEnabled(true);
          }

         webView.setWebViewClient(new AppWebViewClient());
         webView.getSettings().setJavaScriptEnabled(true);
         webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
         webView.getSettings().setLightTouchEnabled(true);
         webView.getSettings().setDatabaseEnabled(true);
         // The database path is built from the package name under the app's private data
         // directory.
         webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
         webView.getSettings().setDomStorageEnabled(true);
         // Mixed-content mode and third-party cookies are only set on API 21 and later.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
             CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
         }
         // The plugin state is only set on API 8 and later.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
             webView.getSettings().setPluginState(WebSettings.PluginState.ON);
         }
         webView.getSettings().setBuiltInZoomControls(zoomEnabled);
         webView.getSettings().setDisplayZoomControls(false);
         webView.getSettings().setSupportZoom(zoomEnabled);
         webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
         webView.getSettings().setUseWideViewPort(zoomEnabled);
         webView.setDownloadListener(new DownloadListener() {
             @Override
             public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                 // A download is offered to any app that handles its URL and MIME type; if none
                 // can, the URL opens in a browser.
                 Intent intent = new Intent(Intent.ACTION_VIEW);
                 intent.setDataAndType(Uri.parse(url), mimetype);
                 try{
                     startActivity(intent);
                 } catch (ActivityNotFoundException exc) {
                     IntentHelper.openInBrowser(webView.getContext(), url);
                 }
             }
         });

         String urlHash = "";
         Intent intent = getIntent();
         if (intent != null) {
             urlHash = intent.getStringExtra("com.mivorio.dev687069.app841757.NAVIGATION_PAGE");
         }

         if (urlHash != null && !urlHash.equals("")) {
             String url = "file:///android_asset/Custompage715546" + urlHash;
             webView.loadUrl(url);
         } else {
             if (savedInstanceState != null) {
                 webView.restoreState(savedInstanceState);
             } else {
                 webView.loadUrl(getString(R.string.Custompage715546_webview_content));
             }
         }

         // The content ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
         AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacements.CONTENT);
     }

     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
         getMenuInflater().inflate(R.menu.webview_options_menu, menu);
         // onPageStarted may run before the menu exists, so the loading flag is checked here to
         // show the indicator late.
         refreshItem = menu.findItem(R.id.refresh);
         if (loading) {
             showLoadingIndicator();
         }
         return super.onCreateOptionsMenu(menu);
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId()) {
             case R.id.refresh:
                 if (webView != null) {
                     // Reloads the current page; the item counts as handled even when webView is
                     // null.
                     webView.reload();
                  }
                 return true;

             default:
                 return super.onOptionsItemSelected(item);
         }
     }

     @Override
     protected void onStart() {
         super.onStart();
     }

     @Override
     public void onSaveInstanceState(Bundle outState) {
         super.onSaveInstanceState(outState);
         // Stores WebView history in the bundle; onCreate restores it when no navigation extra is
         // given.
         webView.saveState(outState);
     }

     @Override
     public void onBackPressed() {
         super.onBackPressed();
     }

     @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
         // Back first steps through WebView history; only when there is none does the key go to
         // the superclass, which leads to onBackPressed.
         if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
             webView.goBack();
             return true;
         }

         return super.onKeyDown(keyCode, event);
     }

     @Override
     protected void onResume() {
         super.onResume();
         // The WebView is resumed and paused by reflection, together with starting and stopping
         // cookie sync.
         invokeWebViewMethod("onResume");
         CookieSyncManager.getInstance().startSync();
     }

     @Override
     protected void onPause() {
         super.onPause();
         invokeWebViewMethod("onPause");
         CookieSyncManager.getInstance().stopSync();
     }

     @Override
     public void onDelayedAdLoad() {
         super.onDelayedAdLoad();
         AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacements.CONTENT);
     }

     @Override
     protected void onStop() {
         super.onStop();
     }

     @Override
     protected void onDestroy() {
         super.onDestroy();
     }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Handles only request code 1 while a prompt is held. Access counts as granted only if
        // there is at least one result and all results are granted, e.g. [GRANTED, DENIED] gives
        // false, and an empty array from an interrupted request also gives false.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                final int len = grantResults.length;
                for (int i = 0; i < len; ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            geoCallback.invoke(geoOrigin, granted, false);
            // Clearing both fields means a later result with code 1 falls through to the
            // superclass.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
 }
