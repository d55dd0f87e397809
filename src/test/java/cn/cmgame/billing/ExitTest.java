/*
 * Drives the SDK's exit dialog and its portal links from a started game. Each test opens the
 * dialog with GameInterface.exit, waits on the main looper for a new BillingDialog, and taps views
 * found by text or by fixed position. The shared outcomes list records the callback's answers in
 * order, so one test can check a cancel followed by a confirm. Release of the SDK shows as the
 * BillingManager singleton going null and the NetworkChangeReceiver leaving the application's
 * receivers. The exit that ends the process runs as a nested test class in a child JVM, because a
 * successful run would otherwise end the test JVM itself.
 */
package cn.cmgame.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import cn.cmgame.billing.api.BillingManager;
import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.sdk.network.NetworkChangeReceiver;

public class ExitTest extends SdkTestCase {

    /**
     * Filled by callback in the order the dialog reports and compared as one string, so an extra
     * or reordered entry fails the assertion.
     */
    private final List<String> outcomes = new ArrayList<String>();

    private final GameInterface.GameExitCallback callback = new GameInterface.GameExitCallback() {
        public void onConfirmExit() {
            outcomes.add("confirm");
        }

        public void onCancelExit() {
            outcomes.add("cancel");
        }
    };

    /**
     * The latest dialog is read before exit is called, so nextSdkDialog waits for a new
     * BillingDialog instead of returning one already on screen. The wait lasts up to 20 seconds.
     */
    private Dialog openExit(GameInterface.GameExitCallback exitCallback) {
        Dialog before = latestDialog();
        GameInterface.exit(activity, exitCallback);
        return nextSdkDialog(before, 20);
    }

    /**
     * Scans the receivers Robolectric records as registered on the application and returns true
     * while any of them is a NetworkChangeReceiver.
     */
    private boolean networkReceiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof NetworkChangeReceiver) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void exitButtonReleasesTheSdkAndCancelKeepsIt() {
        startGame(null);
        Dialog dialog = openExit(callback);
        View content = dialog.findViewById(android.R.id.content);
        assertTrue(texts(content).containsAll(java.util.Arrays.asList("More games", "Game hall", "Exit game")));
        // Walks fixed child positions: the second child of content's first child is taken as the
        // logo row, and its first child must be an ImageView with a drawable. Any change to the
        // dialog layout breaks these casts.
        ViewGroup logoRow = (ViewGroup) ((ViewGroup) ((ViewGroup) content).getChildAt(0)).getChildAt(1);
        assertNotNull(((ImageView) logoRow.getChildAt(0)).getDrawable());

        // The title-bar cancel must close the dialog but keep both the singleton and the receiver,
        // which is what lets the second openExit show the dialog again.
        tapTitleCancel(dialog);
        assertFalse(dialog.isShowing());
        assertNotNull(BillingManager.getInstance());
        assertTrue(networkReceiverRegistered());

        dialog = openExit(callback);
        tap(dialog, "Exit game");
        assertFalse(dialog.isShowing());
        assertNull(BillingManager.getInstance());
        assertFalse(networkReceiverRegistered());
        assertTrue(activity.isFinishing());
        // Cancel comes from the first dialog and confirm from the second.
        assertEquals("[cancel, confirm]", outcomes.toString());
    }

    @Test
    public void moreGamesOpensThePortalExceptForAnExcludedChannel() {
        startGame(null);
        GameInterface.viewMoreGames(activity);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // With no channel override, viewMoreGames starts a VIEW intent for the portal page.
        assertEquals("http://games.example/a/?utm=pl3", browser.getDataString());

        // Once the channel id is set to this value, viewMoreGames starts no activity at all.
        BillingManager.getInstance().getChargeConfig().setChannelId("30001");
        GameInterface.viewMoreGames(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Opens a fresh exit dialog and clicks the first child of the label's parent, meaning the icon
     * beside the "Game hall" text rather than the text itself.
     */
    private void tapGameHall() {
        Dialog dialog = openExit(callback);
        View label = viewWithText(dialog.findViewById(android.R.id.content), "Game hall");
        ((ViewGroup) label.getParent()).getChildAt(0).performClick();
    }

    @Test
    public void gameHallIconLaunchesTheInstalledHallOrOpensItsDownloadPage() throws Exception {
        startGame(null);
        // Mounts external storage and writes GameHall/GH.apk with bytes that are not an APK. A
        // planted file alone must not count as the hall being installed, so the tap still opens
        // the download page.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File planted = new File(Environment.getExternalStorageDirectory(), "GameHall/GH.apk");
        planted.getParentFile().mkdirs();
        java.nio.file.Files.write(planted.toPath(), "another app's package".getBytes());
        tapGameHall();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://games.example/gamecms/go/sdyxdt", download.getDataString());

        // Registers the hall package with a MAIN/LAUNCHER activity in the shadow package manager.
        // With the package present, the same tap starts that exact component instead of a browser.
        PackageInfo hall = new PackageInfo();
        hall.packageName = "cn.emagsoftware.gamehall";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(hall);
        ComponentName main = new ComponentName(hall.packageName, "cn.emagsoftware.gamehall.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        tapGameHall();
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    /** exit(context) ends the process: the confirm runs in a JVM of its own, which must exit with 0. */
    @Test
    public void exitWithoutCallbackEndsTheProcess() throws Exception {
        // Builds the child command from this JVM's java binary and classpath and runs JUnitCore on
        // the nested class. Stderr is merged into stdout so the full output appears in the
        // assertion messages.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Drobolectric.usePreinstrumentedJars=false", "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=9",
                "org.junit.runner.JUnitCore", ConfirmExitInOwnJvm.class.getName())
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // JUnitCore exits with a nonzero code when a test fails. The nested test ends in fail(),
        // so exit code 0 means the tap really ended the process.
        assertEquals(output, 0, process.waitFor());
        // The marker printed before the tap proves the child reached the dialog and did not exit
        // early for some other reason.
        assertTrue(output, output.contains("exit tapped"));
    }

    /** Run only by exitWithoutCallbackEndsTheProcess, in its own JVM. */
    public static class ConfirmExitInOwnJvm extends SdkTestCase {
        @Test
        public void confirm() {
            startGame(null);
            Dialog before = latestDialog();
            // Exit without a callback; tapping "Exit game" is expected to end the JVM, so the
            // fail() below runs only if the process survived.
            GameInterface.exit(activity);
            Dialog dialog = nextSdkDialog(before, 20);
            System.out.println("exit tapped");
            tap(dialog, "Exit game");
            fail("the process is still running");
        }
    }
}
