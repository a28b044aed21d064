/*
 * Drives the app under Robolectric as a scripted user: run() sets up the stub server, player host,
 * outside apps, media store, mounted storage and a denied write-settings switch, opens
 * HomeActivity, then performs each step from the "screen" and "steps" system properties and writes
 * the final screen to the "png" path. Robolectric does not start activities on its own, so this
 * class keeps its own back stack of controllers. settle() runs after every step, opening in-app
 * intents with open(), recording others in outside, and popping finished activities. show() prints
 * the screen after each step, and prints notifications and system sounds only when they change.
 */
package com.mivorio.dev687069.app841757;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;
import com.mivorio.dev687069.app841757.stubs.StubServer;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric on its launcher screen, as a device with a browser and no
 * other app would, runs the given steps and prints what the screen shows after each; the last
 * screen is written as a PNG. See the README for the steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * The head is the current screen; push, peek and pop all work on the head of the deque, so the
     * activity beneath is the one a finish returns to.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * How many toasts have already been printed, so show() prints only a toast shown since the
     * last step.
     */
    private int toasts;
    /** The last screen started outside the app, which the host stands in for. */
    private Intent outside;
    /**
     * Last printed sound line; it starts empty, but every real line has the three keys, so the
     * first show() always prints it.
     */
    private String sounds = "";
    /**
     * Last printed notification text; since it starts empty, "notifications: none" is printed only
     * after notifications existed and then all went away.
     */
    private String notifications = "";

    @Test
    public void run() throws Exception {
        StubServer stubs = StubServer.start();
        PlayerHost.install();
        Application app = RuntimeEnvironment.getApplication();
        installApps(app);
        MediaStoreHost.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        // Starting an activity that nothing resolves then fails as on a device, which is why
        // installApps registers the outside apps before the first screen opens.
        shadowOf(app).checkActivities(true);
        open(new Intent(app, HomeActivity.class));
        String screen = System.getProperty("screen", "");
        // A screen property becomes a first tap on its home screen title, so screen Foo with steps
        // "back" runs "tap:<title of Foo>;back".
        String steps = (screen.isEmpty() ? "" : "tap:" + title(screen) + ";")
                + System.getProperty("steps", "");
        show("start");
        // Steps are separated by semicolons; blank ones, such as after a trailing semicolon, are
        // skipped, and each step's screen is printed under its trimmed text.
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                perform(step.trim());
                show(step.trim());
            }
        }
        writePng(System.getProperty("png", "target/screen.png"));
        stubs.stop();
    }

    private Activity current() {
        return stack.peek().get();
    }

    /** Does one step as a user would. */
    private void perform(String step) throws Exception {
        // The limit of 2 keeps later colons in the argument, so "link:http:..." keeps the whole
        // address and "context:Row:Item" passes "Row:Item" on.
        String[] parts = step.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        Activity activity = current();
        switch (parts[0]) {
            case "tap":
                // An open dialog is searched first, so a dialog button wins over the same text on
                // the screen behind it.
                tap(find(activity.getWindow().getDecorView(), arg, dialogOrNull()), arg);
                break;
            case "press":
                // press takes an id resource name, not a text; id() resolves it or fails.
                activity.findViewById(id(arg)).performClick();
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(arg));
                break;
            case "up":
                shadowOf(activity).clickMenuItem(android.R.id.home);
                break;
            case "back":
                Dialog top = dialogOrNull();
                if (top != null) {
                    // The back action fires on the key up that follows a tracked key down, so both
                    // events are sent; a showing dialog takes it instead of the activity.
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                }
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "permission":
                // outside() fails unless the app actually opened the permission prompt, and clears
                // it so one prompt is answered once.
                outside(PackageManager.ACTION_REQUEST_PERMISSIONS);
                answerPermission(activity, arg.equals("grant"));
                break;
            case "settings":
                Intent settings = outside(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The switch is changed before the result comes back, so the app sees the new mode
                // when it checks on return; the result code is RESULT_CANCELED whatever the
                // choice.
                allowWriteSettings(arg.equals("on"));
                shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
                break;
            case "context":
                // The last colon splits the row text from the menu item, so "Track: one:Delete"
                // gives row "Track: one" and item "Delete".
                String[] row = {arg.substring(0, arg.lastIndexOf(':')), arg.substring(arg.lastIndexOf(':') + 1)};
                View view = rowOf(activity.getWindow().getDecorView(), row[0]);
                if (view == null || !view.performLongClick()) {
                    throw new IllegalArgumentException("No context menu on \"" + row[0] + "\"");
                }
                // Settling first lets the context menu appear as a dialog, where find() then looks
                // for the item.
                settle();
                tap(find(activity.getWindow().getDecorView(), row[1], dialogOrNull()), row[1]);
                break;
            case "link":
                follow((WebView) activity.findViewById(R.id.webView1), arg);
                break;
            case "wait":
                waitFor(Long.parseLong(arg));
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + step);
        }
        // Every step ends by settling, so show() sees the screen after posted work, new activities
        // and finishes have all run.
        settle();
    }

    private Dialog dialogOrNull() {
        // The latest dialog may already be dismissed; only a showing one counts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View find(View root, String text, Dialog dialog) {
        View found = dialog == null ? null : find(dialog.getWindow().getDecorView(), text);
        return found != null ? found : find(root, text);
    }

    /**
     * A depth-first search that skips hidden subtrees and needs the whole text to match exactly;
     * the first match in child order wins.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The innermost view with a context menu (it takes a long press) that shows the text. */
    private static View rowOf(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            // Children are searched before the view itself, so the innermost long-clickable view
            // wins over a list or layout around it.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowOf(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return view.isLongClickable() && find(view, text) != null ? view : null;
    }

    /** Clicks the view, or the row of a list that holds it. */
    private static void tap(View view, String text) {
        if (view == null) {
            throw new IllegalArgumentException("Nothing on the screen reads \"" + text + "\"");
        }
        // Walks up from the found view: if the parent is a list, the child sitting directly in it
        // gets an item click; otherwise the first clickable view on the way is clicked. For a text
        // in a row of a ListView, the row is passed with its position and id.
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            if (child.isClickable()) {
                child.performClick();
                return;
            }
        }
        // Reached only when neither a list nor a clickable view lies on the way up to the root.
        view.performClick();
    }

    private static int id(String name) {
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        // getIdentifier returns 0 when no resource has that name.
        if (id == 0) {
            throw new IllegalArgumentException("No such id: " + name);
        }
        return id;
    }

    private static String title(String screen) {
        String[] classes = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.home_screen_classes);
        String[] titles = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.home_screen_titles);
        // The two arrays are parallel by index, and matching on "." plus the name lets a simple
        // class name select a full class name.
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].endsWith("." + screen)) {
                return titles[i];
            }
        }
        throw new IllegalArgumentException("The home screen has no entry for " + screen);
    }

    /** Lets the app's threads and timers run for the given time. */
    private void waitFor(long millis) throws InterruptedException {
        // Each round sleeps 20 ms of real time for background threads and advances the main
        // looper's clock by 20 ms for delayed posts; "wait:100" makes five rounds.
        for (long waited = 0; waited < millis; waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            settle();
        }
    }

    /** Runs what is due and does what Android would do with the activities started or ended. */
    private void settle() {
        Application app = RuntimeEnvironment.getApplication();
        // Each round idles the looper and then handles at most one started intent or one finished
        // activity, returning once neither is left; the 100-round cap stops an endless chain of
        // starts.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                // Intents for this app's own package open in the stack; any other is only
                // remembered in outside, the latest one winning, for a later permission or
                // settings step.
                if (intent.getComponent() != null
                        && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    open(intent);
                } else {
                    outside = intent;
                    System.out.println("  started outside the app: " + intent
                            + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
                }
            } else if (current().isFinishing() && stack.size() > 1) {
                // The finished screen is torn down first, then the one beneath it comes back to
                // the foreground.
                stack.pop().pause().stop().destroy();
                stack.peek().restart().start().resume();
            } else {
                return;
            }
        }
    }

    private void open(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // With CLEAR_TOP, screens are destroyed from the top down until one of the same class
            // is found, which is brought back instead of a new one; if none is found, the whole
            // stack is cleared and a new one pushed.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (Iterator<ActivityController<? extends Activity>> i = stack.iterator(); i.hasNext(); ) {
                    ActivityController<? extends Activity> above = i.next();
                    if (above.get().getClass() == type) {
                        above.restart().start().resume();
                        return;
                    }
                    above.pause().stop().destroy();
                    i.remove();
                }
            }
            // A finishing screen is not stopped here; settle() tears it down instead.
            if (!stack.isEmpty() && !current().isFinishing()) {
                stack.peek().pause().stop();
            }
            // setup() takes the new activity through create, start and resume and makes it
            // visible.
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No such screen: " + intent, e);
        }
    }

    /**
     * What the WebView engine does when the user taps a link (its href, relative to the page) on
     * the page: the screen's client may take the link; else the page loads in the view, joins its
     * history and reports that it started and finished.
     */
    static void follow(WebView web, String href) {
        // An href with a scheme is used as is; otherwise the current address's last path segment
        // is replaced, so on .../dir/page.html the href other.html gives .../dir/other.html.
        String url = href.matches("[a-zA-Z][\\w+.-]*:.*") ? href : web.getUrl().replaceAll("[^/]*$", "") + href;
        ShadowWebView engine = shadowOf(web);
        WebViewClient client = engine.getWebViewClient();
        if (!client.shouldOverrideUrlLoading(web, url)) {
            // An empty history gets the current page first, so the list holds both pages and back
            // can return.
            if (web.copyBackForwardList().getSize() == 0) {
                engine.pushEntryToHistory(web.getUrl());
            }
            engine.pushEntryToHistory(url);
            // Only a link the client does not take is reported as started and finished, in that
            // order.
            client.onPageStarted(web, url, null);
            client.onPageFinished(web, url);
        }
    }

    /**
     * A browser, so that web addresses open outside the app as on a device, the system's
     * permission prompt and settings screen for an app's write-settings grant, and a messaging app
     * that takes shared text.
     */
    private static void installApps(Application app) {
        // The browser registers VIEW for http and https, so web links resolve to it rather than
        // failing under checkActivities.
        install(app, "org.example.browser", Intent.ACTION_VIEW, "http", "https");
        install(app, "com.android.settings", Settings.ACTION_MANAGE_WRITE_SETTINGS, "package");
        install(app, "org.robolectric.permissioncontroller", PackageManager.ACTION_REQUEST_PERMISSIONS);
        ComponentName messages = new ComponentName("org.example.messages", "org.example.messages.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // addDataType throws a checked exception on a malformed type, hence the wrapping.
            filter.addDataType("text/plain");
            // The messaging app takes only plain text sent with ACTION_SEND, and, unlike
            // install(), without the browsable category.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(messages);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(messages, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The system's screen with that action that the app opened and the user now leaves. */
    private Intent outside(String action) {
        Intent shown = outside;
        if (shown == null || !action.equals(shown.getAction())) {
            throw new IllegalArgumentException("The app opened no " + action);
        }
        outside = null;
        return shown;
    }

    /** The system's permission prompt: the user allows or denies what the screen asked for. */
    static void answerPermission(Activity activity, boolean grant) {
        // Only the latest request is answered; an earlier unanswered one is lost.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalArgumentException("No permission was asked for");
        }
        // One result per requested permission, all granted or all denied together.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Application app = RuntimeEnvironment.getApplication();
        for (String permission : request.requestedPermissions) {
            if (grant) {
                // Granting on the application makes later permission checks succeed; a denial
                // grants nothing.
                shadowOf(app).grantPermissions(permission);
            }
            // Once denied, the app is to tell why it asks before it asks again.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !grant);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The prefix is the target that Activity routes to onRequestPermissionsResult, so the app
        // gets the answer as from the system prompt.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
    }

    /** The system's switch that lets the app change system settings (sounds among them). */
    static void allowWriteSettings(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        // The mode is set for this app's own uid and package; off is MODE_ERRORED, not
        // MODE_DEFAULT.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Installs an app that takes the action for links of the given schemes. */
    static void install(Application app, String name, String action, String... schemes) {
        // Each installed app gets one component named after its package plus ".Main".
        ComponentName component = new ComponentName(name, name + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Browsable lets links opened from a page or a browsable intent resolve to this app.
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the screen's title and texts, the open dialog's texts and any new toast. */
    private void show(String step) {
        Activity activity = current();
        System.out.println("== " + step + ": " + activity.getClass().getSimpleName()
                + " \"" + activity.getTitle() + "\"");
        printTexts(activity.getWindow().getDecorView(), "  ");
        View web = activity.findViewById(R.id.webView1);
        if (web instanceof WebView) {
            // A nonzero reload count is printed, so a step that reloads the page shows it.
            int reloads = shadowOf((WebView) web).getReloadInvocations();
            System.out.println("  page: " + ((WebView) web).getUrl() + (reloads > 0 ? " (reloaded " + reloads + "x)" : ""));
        }
        Dialog dialog = dialogOrNull();
        if (dialog != null) {
            System.out.println("  dialog:");
            printTexts(dialog.getWindow().getDecorView(), "    ");
        }
        // Only the latest toast is printed, so of two toasts shown in one step only the second
        // appears.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        String shown = "";
        for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            // The progress is printed only when a maximum is set, so 3 of 10 shows as " 3/10".
            int max = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            shown += "  notification: " + n.extras.get(Notification.EXTRA_TITLE)
                    + (text != null && text.length() > 0 ? " " + text : "")
                    + (max > 0 ? " " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + max : "") + "\n";
        }
        if (!shown.equals(notifications)) {
            notifications = shown;
            System.out.print(shown.isEmpty() ? "  notifications: none\n" : shown);
        }
        String now = "";
        for (String sound : new String[] {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
                Settings.System.ALARM_ALERT}) {
            // Each sound is printed as its settings key and the title the media store holds for
            // its address, or the raw address if none.
            now += " " + sound + "=" + soundTitle(Settings.System.getString(activity.getContentResolver(), sound));
        }
        if (!now.equals(sounds)) {
            sounds = now;
            System.out.println("  system sounds:" + now);
        }
    }

    /** The title that the media store holds for a sound's address. */
    private static String soundTitle(String uri) {
        // A null address gives a null cursor, which try-with-resources accepts; the address itself
        // is returned when no row matches.
        try (Cursor c = uri == null ? null : RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse(uri), new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : uri;
        }
    }

    private static void printTexts(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Continuation lines get the same indent, so multi-line texts stay under their screen
            // or dialog.
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", "\n" + indent));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private void writePng(String path) throws Exception {
        View view = current().getWindow().getDecorView();
        // The bitmap takes the laid-out size of the whole window; native graphics mode lets draw()
        // render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        Dialog dialog = dialogOrNull();
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            // The dialog is drawn centred over the screen: a 400 by 300 dialog on a 480 by 800
            // screen is shifted by 40 and 250.
            canvas.translate((view.getWidth() - top.getWidth()) / 2f, (view.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + path);
    }
}
