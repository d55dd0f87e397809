/*
 * Base class for the SDK tests under Robolectric. Before each test it grants phone and SMS
 * permissions and fakes a SIM and a Wi-Fi network. After each test it releases the SDK, stops any
 * server begun with startServer, and resets the BillingManager and ApnManager statics and the
 * system property that outlive a test. The SDK works on its own threads and posts back to the main
 * looper, so waitUntil and pause alternate real sleeps with idling the main looper, and every
 * helper that taps or waits depends on that. Dialog helpers read the latest dialog from
 * ShadowDialog and find views by text or by fixed child position.
 */
package cn.cmgame.billing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.cmgame.billing.api.BillingManager;
import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.ui.BillingDialog;
import cn.cmgame.sdk.network.ApnManager;

/**
 * Plays the phone for the SDK: a China Mobile SIM, a network of the test's choice, and a game
 * activity that initializes the SDK as a game does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    public static final String IMEI = "861234567891234";
    public static final String CMCC_IMSI = "460001234567891";

    protected Application app;
    protected Activity activity;
    /**
     * Stays null unless startServer runs; releaseSdk checks for that.
     */
    protected standin.ServerStandIn server;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PRIVILEGED_PHONE_STATE, Manifest.permission.SEND_SMS);
        setSim(CMCC_IMSI);
        setNetwork(ConnectivityManager.TYPE_WIFI, null);
    }

    /** Starts the servers' stand-in; the SDK's requests reach it from then on. */
    protected standin.ServerStandIn startServer() throws java.io.IOException {
        server = standin.ServerStandIn.start();
        return server;
    }

    @After
    public void releaseSdk() {
        // The SDK is released first, so the static state below is reset only after the SDK has
        // stopped using it.
        GameInterface.exitApp();
        if (server != null) {
            server.stop();
        }
        // These statics outlive the test instance. Without this reset, the next test's start would
        // see this test's network flags.
        BillingManager.setCmwapActive(false);
        BillingManager.setWifiConnected(false);
        BillingManager.setNetworkType(null);
        ApnManager.restoreApn(app);
        // Clears the messages the SDK sent to UnityPlayer so later tests start from an empty list.
        com.unity3d.player.UnityPlayer.messages.clear();
        // Puts http.proxyPort back to 9, the same value the child JVM in ExitTest is given.
        System.setProperty("http.proxyPort", "9");
    }

    protected void setSim(String imsi) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(IMEI);
        shadowOf(tm).setSubscriberId(imsi);
        // The operator is the first five digits of the IMSI. A null IMSI gives an empty operator
        // and an absent SIM.
        shadowOf(tm).setSimOperator(imsi == null ? "" : imsi.substring(0, 5));
        shadowOf(tm).setSimState(imsi == null ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
    }

    /** A network of the given type with its extra info ("cmwap" for CMWAP); a negative type is offline. */
    protected void setNetwork(int type, String extraInfo) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        // Marks every type disconnected first so no state from an earlier setNetwork call remains.
        for (int t : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadow.setNetworkInfo(t, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, t, 0, true,
                    NetworkInfo.State.DISCONNECTED));
        }
        NetworkInfo info = null;
        // A negative type leaves info null, so the active network becomes null, which the SDK sees
        // as offline.
        if (type >= 0) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(info).setExtraInfo(extraInfo);
            shadow.setNetworkInfo(type, info);
        }
        shadow.setActiveNetworkInfo(info);
    }

    /** Starts a game activity that initializes the SDK, and waits for the network check to end. */
    protected Activity startGame(String consumerId) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears the network type first; otherwise the wait would pass at once on a value left by
        // an earlier start.
        BillingManager.setNetworkType(null);
        GameInterface.initializeApp(activity, consumerId);
        waitUntil("network detected", () -> BillingManager.getNetworkType() != null);
        pause(100);
        return activity;
    }

    /** Runs the main looper until the condition holds, while other threads do their work. */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        waitUntil(what, 20, condition);
    }

    public static void waitUntil(String what, int seconds, Callable<Boolean> condition) {
        // The deadline is in wall-clock milliseconds, with seconds widened to long before
        // multiplying.
        long end = System.currentTimeMillis() + seconds * 1000L;
        try {
            // Each round idles the main looper so posted callbacks run, then sleeps 10 ms so
            // worker threads can progress. The condition is checked before the deadline, so a
            // condition met right at the deadline still passes.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("Timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // A final idle runs anything posted at the moment the condition became true.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Exception e) {
            // Wraps exceptions thrown by the condition. The AssertionError from fail is an Error,
            // not an Exception, so it passes through unwrapped.
            throw new AssertionError(e);
        }
    }

    /** Lets other threads run this long, then runs what they posted to the main looper. */
    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Idles even after pause(0), which is how tap runs what a click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the screen: each frame lets 85 ms pass, then draws the activity's window. */
    protected static void playFrames(Activity activity, int frames) {
        View window = activity.getWindow().getDecorView();
        for (int i = 0; i < frames; i++) {
            // Advances the main looper's clock by 85 ms per frame, so 12 frames cover about one
            // second of scheduled work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(85));
            // Draws into a fresh bitmap the size of the window. A window with zero width or height
            // would make createBitmap throw.
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** A touch down and up on the opening animation's yes (bottom left) or no (bottom right) button. */
    protected static void tapSoundChoice(Activity activity, boolean yes) {
        View window = activity.getWindow().getDecorView();
        // Touches 12 px in from the bottom corner: the left corner for yes, the right corner for
        // no.
        float x = yes ? 12 : window.getWidth() - 12;
        float y = window.getHeight() - 12;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share the same coordinates and time 0, and a frame follows each so the
            // view redraws between down and up.
            window.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
            playFrames(activity, 1);
        }
    }

    /** Plays the opening animation to its end and returns the game activity it starts. */
    protected static Intent playOpening(Activity open) {
        // Stops at the first frame after the activity finishes, or after 200 frames (about 17 s of
        // looper time). getNextStartedActivity returns null if no activity was started.
        for (int i = 0; i < 200 && !open.isFinishing(); i++) {
            playFrames(open, 1);
        }
        return shadowOf(open).getNextStartedActivity();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a billing, exit or network dialog shown after the given one. */
    protected static Dialog nextSdkDialog(final Dialog before, int seconds) {
        // Requires both a different dialog and a BillingDialog, so neither a plain Dialog nor the
        // same dialog shown before ends the wait.
        waitUntil("SDK dialog", seconds, () -> latestDialog() != before && latestDialog() instanceof BillingDialog);
        return latestDialog();
    }

    public static String shown(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView()).toString();
    }

    /** Taps the view showing this text, and runs what the tap posted. */
    public static void tap(Dialog dialog, String text) {
        View view = viewWithText(dialog.getWindow().getDecorView(), text);
        // When the text is absent, fails with every text the dialog shows.
        assertNotNull(text + " in " + shown(dialog), view);
        view.performClick();
        pause(0);
    }

    /** Taps the cancel icon at the end of the dialog's title bar. */
    protected static void tapTitleCancel(Dialog dialog) {
        // Uses a fixed path: content's first child is the page, the page's first child is the
        // title bar, and the bar's third child is the cancel icon.
        ViewGroup page = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) page.getChildAt(0)).getChildAt(2).performClick();
        pause(0);
    }

    /** Every text shown in the view tree, buttons included. */
    public static List<String> texts(View view) {
        // Collects texts depth-first, parent before children, so the list follows the order of the
        // view tree.
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    /** The first view showing this text. */
    public static View viewWithText(View view, String text) {
        // Requires an exact, case-sensitive match of the whole text. The search is depth-first, so
        // the first match in child order wins, and null means no view matched.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = viewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
