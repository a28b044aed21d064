/*
 * Runs every test twice, once for each web page screen listed by screens(), building that screen
 * fresh in setUp and reaching its WebView by id. The tests drive the page through Start.follow,
 * menu clicks and key events. They then check the WebView's address, the intents the application
 * records as started and the latest toast. Assets are opened by path to prove that each page the
 * tests expect is in the package.
 */
package com.mivorio.dev687069.app841757;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of both web page screens, each screen with a page link of its own folder. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CustompageTest {
    /**
     * Prefix of every asset address; cutting off its length turns an address back into a path for
     * AssetManager.open.
     */
    private static final String ASSETS = "file:///android_asset/";

    /**
     * The name pattern uses the second column, so each run is reported under the screen's simple
     * name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        // Each row holds the screen class, its simple name (used to build resource names and the
        // asset folder) and a page that the test expects in that folder.
        return Arrays.asList(new Object[][] {
                {Custompage715546.class, "Custompage715546", "credits.html"},
                {Custompage715547.class, "Custompage715547", "hours.html"}});
    }

    private final Class<? extends Activity> screen;
    private final String name;
    private final String pageLink;
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private WebView web;

    public CustompageTest(Class<? extends Activity> screen, String name, String pageLink) {
        this.screen = screen;
        this.name = name;
        this.pageLink = pageLink;
    }

    @Before
    public void setUp() {
        // Set before the screen is built, so starting an activity the manifest doesn't declare
        // throws instead of being recorded.
        shadowOf(app).checkActivities(true);
        // setup() runs the screen through create, start, resume and visible before get() returns
        // it.
        activity = Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
        // Runs the work the screen posted to the main looper while starting, so a load it queued
        // has happened before a test reads the address.
        shadowOf(Looper.getMainLooper()).idle();
        web = (WebView) activity.findViewById(R.id.webView1);
    }

    /**
     * Sends both halves of a press, because Activity's default back handling acts on the up event
     * after it has seen the down.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void loadsItsPage() throws Exception {
        // The start page is the string resource named after the screen, such as
        // Custompage715547_webview_content, so it is looked up by name.
        String page = activity.getString(activity.getResources().getIdentifier(
                name + "_webview_content", "string", app.getPackageName()));
        assertEquals(page, web.getUrl());
        // open throws if the asset is absent, so this proves the start page ships with the app.
        activity.getAssets().open(page.substring(ASSETS.length())).close();
    }

    @Test
    public void pageLinkLoadsInsideAndBackWalksHistory() throws Exception {
        String first = web.getUrl();
        Start.follow(web, pageLink);
        assertEquals(ASSETS + name + "/" + pageLink, web.getUrl());
        activity.getAssets().open(name + "/" + pageLink).close();
        // Nothing was started: the link stayed in this WebView.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The first back walks the WebView's history to the start page and keeps the screen; the
        // second, with no history left, finishes it.
        pressBack();
        assertEquals(first, web.getUrl());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshReloadsWithProgressOnTheItemWhileLoading() {
        // The item click must reload the current page exactly once.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Robolectric loads no pages, so the test calls the screen's WebViewClient callbacks
        // itself to walk through one load.
        WebViewClient engine = shadowOf(web).getWebViewClient();
        engine.onPageStarted(web, web.getUrl(), null);
        // The refresh item's action view is expanded while a page loads and collapsed once loading
        // finishes.
        assertTrue(refresh.isActionViewExpanded());
        engine.onPageFinished(web, web.getUrl());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void mivorioLinkOpensThatScreen() {
        // A mivorio: link names a screen and a page in that screen's folder; the started screen
        // must open that page.
        Start.follow(web, "mivorio:Custompage715547/hours.html");
        Intent intent = shadowOf(app).getNextStartedActivity();
        Custompage715547 next = Robolectric.buildActivity(Custompage715547.class, intent).setup().get();
        assertEquals(ASSETS + "Custompage715547/hours.html", next.webView.getUrl());

        // A mivorio: link to a class that doesn't exist starts nothing and shows
        // failed_to_open_url with the link filled in.
        Start.follow(web, "mivorio:NoSuchScreen");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio:NoSuchScreen"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherLinksStartTheMatchingAppOrToast() {
        // Each row holds the link, the action the started intent must carry, the data it must
        // carry when that differs from the link (null means the link itself) and the toast shown
        // while no app handles the scheme.
        Object[][] links = {
                {"tel:+1 (555) 0100", Intent.ACTION_DIAL, "tel:+15550100", R.string.dialer_not_available},
                {"mailto:hello@example.org", Intent.ACTION_VIEW, null, R.string.no_email_clients_configured},
                {"geo:0,0?q=Mivorio", Intent.ACTION_VIEW, null, R.string.no_app_found_to_open_map_location},
                {"market://details?id=x", Intent.ACTION_VIEW, null, R.string.no_app_found_to_open_market_link},
                {"http://www.example.org/", Intent.ACTION_VIEW, null, R.string.no_app_found_to_open_url}};
        for (Object[] link : links) {
            String url = (String) link[0];
            Start.follow(web, url);
            // The link is the assertion message, so a failing row names itself.
            assertEquals(url, activity.getString((Integer) link[3]), ShadowToast.getTextOfLatestToast());

            // The scheme is everything before the first colon: tel for the dial link, http for the
            // web link.
            String scheme = url.substring(0, url.indexOf(':'));
            // With an app registered for that action and scheme, the second follow must start it
            // instead of showing the toast.
            Start.install(app, "org.example." + scheme, (String) link[1], scheme);
            Start.follow(web, url);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(url, link[1], started.getAction());
            // Uri.decode undoes percent escapes before comparing; the dial link's data must decode
            // to tel:+15550100.
            assertEquals(link[2] != null ? link[2] : url, Uri.decode(started.getDataString()));
        }
        // After all the links, the WebView is still on its start page, so none of them loaded
        // inside it.
        assertEquals(activity.getString(activity.getResources().getIdentifier(
                name + "_webview_content", "string", app.getPackageName())), web.getUrl());
    }

    @Test
    public void upReturnsHome() {
        // android.R.id.home is the toolbar's up arrow; clicking it must start HomeActivity and
        // finish this screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
