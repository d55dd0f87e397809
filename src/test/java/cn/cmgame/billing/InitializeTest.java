/*
 * Checks what GameInterface.initializeApp leaves behind when called through startGame. The
 * BillingManager singleton holds the charge list, billing code, consumer id and SMS value, and a
 * stored counter under starting_flag_ grows by one on each start. A null consumer id keeps the
 * configured one, while a given id replaces it. When setNetwork(-1, null) takes the phone offline,
 * startup shows a BillingDialog with the no-network texts.
 */
package cn.cmgame.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;

import cn.cmgame.billing.api.BillingManager;
import cn.cmgame.billing.ui.BillingDialog;

public class InitializeTest extends SdkTestCase {

    @Test
    public void initializeLoadsTheConfigAndCountsEachStart() {
        startGame(null);
        BillingManager sdk = BillingManager.getInstance();
        assertEquals(3, sdk.getChargeList().size());
        assertEquals("001", sdk.getBillingCode());
        assertEquals("800001", sdk.getConsumeCodeInfo().getConsumerId());
        assertEquals("27HJ0001", sdk.getChargeConfig().getBuySms());
        assertEquals("1", BillingManager.getStoredValue("starting_flag_"));

        // The second start in the same test reads the stored counter, so it now reads 2, and
        // consumer id X overrides the default.
        startGame("X");
        assertEquals("X", BillingManager.getInstance().getConsumeCodeInfo().getConsumerId());
        assertEquals("2", BillingManager.getStoredValue("starting_flag_"));
    }

    @Test
    public void offlineStartShowsTheNoNetworkDialog() {
        setNetwork(-1, null);
        startGame(null);
        waitUntil("no-network dialog", () -> latestDialog() instanceof BillingDialog);
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        String shown = texts(dialog.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("No network is connected."));
        assertTrue(shown, shown.contains("Please turn on the network."));
        assertTrue(shown, shown.contains("OK"));
    }
}
