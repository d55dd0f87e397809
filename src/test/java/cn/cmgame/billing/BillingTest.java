/*
 * Runs each billing path through the public GameInterface calls. Whatever the game's callback
 * receives is recorded in outcomes as "success", "fail" or "cancel" plus the item index. Helpers
 * open a billing dialog, find its text field, and play the radio's sent report for the last SMS,
 * while SdkTestCase supplies the SIM, network, server and taps. The tests also pin the codes
 * getBillingResult returns: "1" after success, "2" after failure and "3" after cancel.
 */
package cn.cmgame.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import cn.cmgame.billing.api.BillingManager;
import cn.cmgame.billing.api.GameInterface;

/** Each billing path, from GameInterface.doBilling as a game calls it to the game's callback. */
public class BillingTest extends SdkTestCase {

    private static final String UNICOM_IMSI = "460011234567891";

    /**
     * One entry per callback call, in order, so a test can check both the outcome and that it
     * arrived only once.
     */
    private final List<String> outcomes = new ArrayList<String>();

    private final GameInterface.BillingCallback callback = new GameInterface.BillingCallback() {
        public void onBillingSuccess(String index) {
            outcomes.add("success " + index);
        }

        public void onBillingFail(String index) {
            outcomes.add("fail " + index);
        }

        public void onUserOperCancel(String index) {
            outcomes.add("cancel " + index);
        }
    };

    /**
     * Notes the newest dialog first, so nextSdkDialog waits for one opened after it rather than
     * returning an older one.
     */
    private Dialog openBilling(String index) {
        Dialog before = latestDialog();
        GameInterface.doBilling(activity, true, false, index, callback);
        return nextSdkDialog(before, 20);
    }

    /**
     * Depth-first search over the view tree that returns the first EditText in child order, or
     * null when there is none.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /**
     * Fires the last message's sent PendingIntent with the given result code, as the radio would.
     * pause(0) lets the main looper deliver it.
     */
    private static void report(int result) throws Exception {
        lastSms().getSentIntent().send(org.robolectric.RuntimeEnvironment.getApplication(), result, null);
        pause(0);
    }

    @Test
    public void smsPurchaseSendsTheBuySmsAndTheReportDecides() throws Exception {
        startServer();
        startGame(null);
        Dialog dialog = openBilling("001");
        assertTrue(shown(dialog), shown(dialog).contains("Item: Extra life"));
        assertTrue(shown(dialog), shown(dialog).contains("Price: 1.0 yuan (100 cents)"));
        // Waits until the SDK has stored extras from the server; the SMS checked below ends with
        // the first charging code the server issued.
        waitUntil("charging code", () -> !BillingManager.getInstance().getStoredExtras().isEmpty());

        tap(dialog, "Buy");
        assertEquals("10658899", lastSms().getDestinationAddress());
        assertEquals("28HJ0001 0 " + BillingManager.getDeviceId(true) + " 640000001001 " + server.chargingCodes.get(0),
                lastSms().getText());
        report(Activity.RESULT_OK);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("success 001"), outcomes);
        // Reading the result consumes it: the first call gives "1" for the success, and the next
        // gives "0".
        assertEquals("1", GameInterface.getBillingResult("001"));
        assertEquals("0", GameInterface.getBillingResult("001"));
        assertTrue(GameInterface.getActivateFlag("001"));

        // A second purchase of an activated item opens no dialog. The latest dialog is still the
        // first one, and a toast explains why.
        GameInterface.doBilling(activity, true, false, "001", callback);
        pause(0);
        assertSame(dialog, latestDialog());
        assertEquals("You have bought this item already.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceIdOfAnImeiWithAZeroBase62DigitDecodesBack() {
        startGame(null);
        // Set after startGame, so getDeviceId(true) encodes this value, and base62DecodeString
        // must give the same digits back.
        cn.cmgame.billing.util.Const.imei = "861234567891174";
        assertEquals("861234567891174", cn.cmgame.sdk.util.SdkUtil.base62DecodeString(BillingManager.getDeviceId(true)));
    }

    @Test
    public void failedSmsWithNoNetworkFails() throws Exception {
        setNetwork(-1, null);
        startGame(null);
        tap(openBilling("002"), "Buy");
        // A report other than RESULT_OK ends the purchase as a failure, with result "2" and no
        // activate flag.
        report(SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals(Arrays.asList("fail 002"), outcomes);
        assertEquals("2", GameInterface.getBillingResult("002"));
        assertFalse(GameInterface.getActivateFlag("002"));
    }

    @Test
    public void sameSmsTwiceWithin30SecondsSendsOnce() throws Exception {
        setNetwork(-1, null);
        startGame(null);
        Dialog first = openBilling("003");
        Dialog second = openBilling("003");
        // Both dialogs ask for the same item. The second Buy sends nothing, so the last sent
        // message is still the same object, and a toast asks the player to wait.
        tap(first, "Buy");
        ShadowSmsManager.TextSmsParams sent = lastSms();
        tap(second, "Buy");
        assertSame(sent, lastSms());
        assertEquals("The request was sent already, please wait.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cmwapPurchaseGoesThroughTheGatewayAndTriesThreeTimes() throws Exception {
        startServer();
        setSim(UNICOM_IMSI);
        setNetwork(ConnectivityManager.TYPE_MOBILE, "cmwap");
        startGame(null);
        Dialog dialog = openBilling("002");
        assertTrue(shown(dialog), shown(dialog).contains("The price is charged to your phone bill over CMWAP."));
        tap(dialog, "Buy");
        // While the server is not set to paid, the SDK makes three buy requests through the
        // gateway prefix before it reports one failure.
        waitUntil("three tries", () -> outcomes.size() == 1);
        assertEquals(Arrays.asList("fail 002"), outcomes);
        assertEquals(3, countBuys("10.0.0.172|pay.billing.example|"));

        server.setPaid(true);
        // After setPaid(true), one more request succeeds and the count goes from 3 to 4.
        tap(openBilling("002"), "Buy");
        waitUntil("purchase", () -> outcomes.size() == 2);
        assertEquals("success 002", outcomes.get(1));
        assertEquals(4, countBuys("10.0.0.172|pay.billing.example|"));
    }

    /**
     * Counts gateway buy requests: those that start with the given prefix and contain
     * "/charging/buy", taken from a copy of server.requests made at the call.
     */
    private int countBuys(String prefix) {
        int count = 0;
        for (String request : new ArrayList<String>(server.requests)) {
            count += request.startsWith(prefix) && request.contains("/charging/buy") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void phoneNumberAndCodePurchase() throws Exception {
        startServer();
        setSim(UNICOM_IMSI);
        startGame(null);
        Dialog dialog = openBilling("001");
        // An empty field and then a five-digit number are each refused with a toast, and the
        // dialog stays open.
        tap(dialog, "Get code");
        assertEquals("Please enter your phone number.", ShadowToast.getTextOfLatestToast());
        field(dialog.getWindow().getDecorView()).setText("12345");
        tap(dialog, "Get code");
        assertEquals("Please enter a valid China Mobile number.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // A valid number requests a code and switches the dialog to the verification page.
        field(dialog.getWindow().getDecorView()).setText("13800138000");
        tap(dialog, "Get code");
        waitUntil("verify page", () -> shown(dialog).contains("Enter the verification code sent to your phone:"));
        // A wrong code fails the purchase. The second round reads the right code from
        // server.verifyCodes once the server is set to paid.
        field(dialog.getWindow().getDecorView()).setText("wrong");
        tap(dialog, "Buy");
        waitUntil("wrong code", () -> outcomes.size() == 1);
        assertEquals("fail 001", outcomes.get(0));

        server.setPaid(true);
        Dialog again = openBilling("001");
        field(again.getWindow().getDecorView()).setText("13800138000");
        tap(again, "Get code");
        waitUntil("verify page", () -> shown(again).contains("Enter the verification code sent to your phone:"));
        field(again.getWindow().getDecorView()).setText(server.verifyCodes.get("13800138000"));
        tap(again, "Buy");
        waitUntil("right code", () -> outcomes.size() == 2);
        assertEquals("success 001", outcomes.get(1));
    }

    @Test
    public void cancelIconGoesBackAndRejectCancels() {
        startGame(null);
        Dialog dialog = openBilling("003");
        // The title's cancel icon does not close the dialog but shows a confirmation page. Only
        // "Don't buy" closes it, with onUserOperCancel and result "3".
        tapTitleCancel(dialog);
        assertTrue(shown(dialog), shown(dialog).contains("This item is needed to go on playing. Buy it now?"));
        tap(dialog, "Don't buy");
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("cancel 003"), outcomes);
        assertEquals("3", GameInterface.getBillingResult("003"));
    }

    @Test
    public void forcedUnityBillingSendsTheResultAndSetsNoFlag() throws Exception {
        setNetwork(-1, null);
        startGame(null);
        Dialog before = latestDialog();
        // With the third argument true, the paid item gets no activate flag. The result goes to
        // UnityPlayer as an object name, a method name and "002|1".
        GameInterface.doBillingForUnity(activity, true, true, "002", "Shop", "OnBilling");
        tap(nextSdkDialog(before, 20), "Buy");
        report(Activity.RESULT_OK);
        assertEquals("Shop OnBilling 002|1", String.join(" ", com.unity3d.player.UnityPlayer.messages.get(0)));
        assertFalse(GameInterface.getActivateFlag("002"));
    }
}
