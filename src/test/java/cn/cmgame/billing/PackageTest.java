/*
 * Runs the SDK as a packaged game and follows the paths that depend on the package id, which
 * PackagedGame supplies through a Resources override. Those paths are the order relation fetched
 * through the cmwap gateway, the forced billing dialog for an unordered package, the preferred APN
 * switched to a cmwap row in a carriers provider, and queryOrderRelation answering by network
 * state. startPackagedGame mirrors SdkTestCase.startGame but also installs exitCallback, whose
 * entries in outcomes show that declining the billing exits the game. Server requests are matched
 * by asked, which splits a host|path pattern and looks for both halves in any recorded request.
 */
package cn.cmgame.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.cmgame.billing.api.BillingManager;
import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.listener.OrderCallback;
import cn.cmgame.sdk.network.ApnManager;
import standin.CarriersProvider;

/** A packaged game: its order relation, the forced billing, the APN switch, the order query. */
public class PackageTest extends SdkTestCase {

    private static final String PACKAGE_ID = "900000001";
    /**
     * Host and path are joined by '|', the form asked splits. Tests reuse the path half with the
     * gateway host to expect the relation request through the gateway.
     */
    private static final String RELATION = "games.example|/gamecms/wap/item1/client?packageId=" + PACKAGE_ID;
    private static final Uri CARRIERS = Uri.parse("content://telephony/carriers");

    private final List<String> outcomes = new ArrayList<String>();

    private final GameInterface.GameExitCallback exitCallback = new GameInterface.GameExitCallback() {
        public void onConfirmExit() {
            outcomes.add("exit");
        }

        public void onCancelExit() {
            outcomes.add("exit cancelled");
        }
    };

    /** A game whose gc_billing_package_id names its package. */
    public static class PackagedGame extends Activity {
        /**
         * Built on the first call and reused after that, so every getString call sees the same
         * override.
         */
        private Resources packaged;

        @Override
        public Resources getResources() {
            if (packaged == null) {
                final Resources base = super.getResources();
                // Wraps the base assets, metrics and configuration and changes only getString. The
                // id of gc_billing_package_id yields PACKAGE_ID; every other id is answered by the
                // base resources.
                packaged = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == base.getIdentifier("gc_billing_package_id", "string", getPackageName())
                                ? PACKAGE_ID : base.getString(id);
                    }
                };
            }
            return packaged;
        }
    }

    private Activity startPackagedGame() {
        // Uses PackagedGame rather than a plain Activity so initializeApp reads the package id.
        // The network type is cleared first so the wait below sees a fresh detection, not a value
        // left over from an earlier start.
        activity = Robolectric.buildActivity(PackagedGame.class).setup().get();
        BillingManager.setNetworkType(null);
        GameInterface.initializeApp(activity);
        waitUntil("network detected", () -> BillingManager.getNetworkType() != null);
        pause(100);
        // Installed after initializeApp returns, before any billing dialog is declined, so the
        // exit outcome reaches outcomes.
        BillingManager.setGameExitCallback(exitCallback);
        return activity;
    }

    private boolean asked(String what) {
        // Copies server.requests first because SDK threads may add to it during the scan. For
        // "h|/p", a request matches when it contains both "h" and "/p" anywhere. A pattern without
        // '|' makes indexOf return -1, and substring then throws.
        for (String request : new ArrayList<String>(server.requests)) {
            if (request.contains(what.substring(0, what.indexOf('|'))) && request.contains(what.substring(what.indexOf('|') + 1))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void notOrderedGameOnCmwapGetsTheForcedBillingAndOrderedNone() throws Exception {
        startServer();
        setNetwork(ConnectivityManager.TYPE_MOBILE, "cmwap");
        startPackagedGame();
        assertEquals(PACKAGE_ID, BillingManager.getPackageId());
        // Waits for the statistics page request before checking the relation request and the order
        // state.
        waitUntil("statistics page", () -> asked("games.example|/gamecms/wap/game/fairy/"));
        // On cmwap, the relation path must have been requested through the gateway host rather
        // than the portal host.
        assertTrue(asked("10.0.0.172|" + RELATION.substring(RELATION.indexOf('|') + 1)));
        assertFalse(BillingManager.isOrdered());
        // An unordered package gets a forced billing dialog within 40 seconds. After the title-bar
        // cancel, "Don't buy" must still be found in that same dialog, and choosing it leads to
        // the exit callback and the release of the SDK.
        Dialog forced = nextSdkDialog(latestDialog(), 40);
        tapTitleCancel(forced);
        tap(forced, "Don't buy");
        assertEquals("[exit]", outcomes.toString());
        assertNull(BillingManager.getInstance());

        // Marking the package ordered and clearing the request log lets the second start be judged
        // only on its own requests.
        server.setOrdered(PACKAGE_ID, true);
        server.requests.clear();
        startPackagedGame();
        waitUntil("statistics page", () -> asked("games.example|/gamecms/wap/game/fairy/"));
        assertTrue(BillingManager.isOrdered());
        Dialog shown = latestDialog();
        // A null timer means the SDK's check has finished. The latest dialog must still be the one
        // seen before it, showing that no billing dialog came for an ordered package.
        waitUntil("check timer", 40, () -> BillingManager.getInstance().getTimer() == null);
        pause(100);
        assertSame(shown, latestDialog());
    }

    /**
     * Reads the _id of the row served at carriers/preferapn. It assumes the cursor has a row;
     * without one, getLong fails.
     */
    private long preferredApn(ContentResolver resolver) {
        Cursor preferred = resolver.query(Uri.withAppendedPath(CARRIERS, "preferapn"), null, null, null, null);
        preferred.moveToFirst();
        long id = preferred.getLong(preferred.getColumnIndex("_id"));
        preferred.close();
        return id;
    }

    /**
     * Adds a current default APN row and returns its id, parsed from the last path segment of the
     * URI the insert returns.
     */
    private long insertApn(ContentResolver resolver, String name, String apn) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("apn", apn);
        row.put("mcc", "460");
        row.put("mnc", "00");
        row.put("type", "default");
        row.put("current", "1");
        return Long.parseLong(resolver.insert(CARRIERS, row).getLastPathSegment());
    }

    @Test
    public void packagedGameSwitchesToCmwap() {
        // Creates CarriersProvider under the telephony authority so the carriers URIs resolve to
        // it.
        Robolectric.buildContentProvider(CarriersProvider.class).create("telephony");
        ContentResolver resolver = app.getContentResolver();
        long cmnet = insertApn(resolver, "CMNET", "cmnet");
        // Makes the CMNET row preferred; this is the row expected back after restoreApn below.
        ApnManager.setPreferredApnId((int) cmnet, app);

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        startPackagedGame();
        // Starting a packaged game while Wi-Fi is on turns Wi-Fi off.
        assertFalse(wifi.isWifiEnabled());
        GameInterface.exitApp();

        setNetwork(ConnectivityManager.TYPE_MOBILE, "cmnet");
        // On a cmnet mobile network, the start switches the preferred APN to a cmwap row whose
        // fields are checked below.
        startPackagedGame();
        long cmwap = preferredApn(resolver);
        Cursor row = resolver.query(Uri.withAppendedPath(CARRIERS, String.valueOf(cmwap)), null, null, null, null);
        row.moveToFirst();
        assertEquals("CMCC_CMWAP cmwap 10.0.0.172 80 00", row.getString(row.getColumnIndex("name")) + " "
                + row.getString(row.getColumnIndex("apn")) + " " + row.getString(row.getColumnIndex("proxy")) + " "
                + row.getString(row.getColumnIndex("port")) + " " + row.getString(row.getColumnIndex("mnc")));
        row.close();

        // restoreApn brings back the CMNET preference, and setCmwapApn then selects the same cmwap
        // row again. A row count of 2 shows that row was reused, not inserted a second time.
        ApnManager.restoreApn(app);
        assertEquals(cmnet, preferredApn(resolver));
        ApnManager.setCmwapApn(app);
        assertEquals(cmwap, preferredApn(resolver));
        assertEquals(2, resolver.query(CARRIERS, null, null, null, null).getCount());
    }

    @Test
    public void connectivityChangeToCmwapFetchesTheRelation() throws Exception {
        startServer();
        setNetwork(ConnectivityManager.TYPE_MOBILE, "cmnet");
        startPackagedGame();
        // On cmnet, the relation is not requested at start.
        assertFalse(asked(RELATION));
        setNetwork(ConnectivityManager.TYPE_MOBILE, "cmwap");
        // After the network changes to cmwap, the connectivity broadcast alone triggers the
        // relation request through the gateway.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("relation query", () -> asked("10.0.0.172|" + RELATION.substring(RELATION.indexOf('|') + 1)));
    }

    @Test
    public void scheduledBillingAppearsAfterTheDelayAndFailingItExits() {
        // initializeApp is never called here; scheduleBilling alone brings up the billing dialog.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog before = latestDialog();
        BillingManager.scheduleBilling(activity, 300);
        BillingManager.setGameExitCallback(exitCallback);
        // After 100 ms of the 300 ms delay, no new dialog may be showing yet.
        pause(100);
        assertSame(before, latestDialog());
        Dialog billing = nextSdkDialog(before, 20);
        tapTitleCancel(billing);
        tap(billing, "Don't buy");
        assertEquals("[exit]", outcomes.toString());
    }

    /**
     * Returns the first answer from queryOrderRelation, either "ordered <flag>" or the error
     * message, waiting on the main looper until one arrives.
     */
    private String query() {
        final List<String> answers = new ArrayList<String>();
        BillingManager.getInstance().queryOrderRelation(new OrderCallback() {
            public void onResult(boolean ordered) {
                answers.add("ordered " + ordered);
            }

            public void onError(String message) {
                answers.add(message);
            }
        });
        waitUntil("order answer", () -> !answers.isEmpty());
        return answers.get(0);
    }

    @Test
    public void orderQueryAnswersByTheNetworkAndTheRelation() throws Exception {
        startServer();
        server.setOrdered(PACKAGE_ID, true);
        startPackagedGame();
        assertEquals("ordered true", query());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Adds a connected mobile network while Wi-Fi stays active, so both are connected;
        // queryOrderRelation reports this as an error.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        assertEquals("Wi-Fi and mobile data are both on: please turn one off.", query());

        // With no active network, the query answers with the network error.
        setNetwork(-1, null);
        assertEquals("Please check your network.", query());
    }
}
