/*
 * Exercises the SDK's network requests against the server from startServer or a JDK HttpServer. It
 * covers charging codes being stored and taken, decoded log lines, routing through the cmwap
 * gateway, redirect handling in NetThread, and the failure callbacks of BillingTask. Requests run
 * on the SDK's threads, so each test uses waitUntil on state that the server or the SDK records.
 * The outcomes list gathers callback answers in the order they arrive.
 */
package cn.cmgame.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.net.InetSocketAddress;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import cn.cmgame.billing.api.BillingManager;
import cn.cmgame.billing.order.BillingTask;
import cn.cmgame.sdk.network.NetThread;

/** The SDK's requests, run through BaseRequest and NetThread, answered by the servers' stand-in. */
public class ServerRequestTest extends SdkTestCase {

    private final List<String> outcomes = new ArrayList<String>();

    @Test
    public void chargingCodeArrivesAndIsTakenOnce() throws Exception {
        startServer();
        startGame(null);
        BillingManager.getInstance().getChargeConfig().requestChargingCode("640000001001");
        waitUntil("charging code", () -> !BillingManager.getInstance().getStoredExtras().isEmpty());
        // takeExtra returns the stored code once and an empty string after that, so a code is
        // never used twice.
        assertEquals(server.chargingCodes.get(0), BillingManager.takeExtra("640000001001"));
        assertEquals("", BillingManager.takeExtra("640000001001"));
    }

    @Test
    public void logsArriveDecoded() throws Exception {
        startServer();
        startGame(null);
        waitUntil("game-start log", () -> server.logLines.size() == 1);
        // split with limit -1 keeps trailing empty fields, so the count of 15 holds even when the
        // last fields are blank.
        assertEquals(15, server.logLines.get(0).split(",", -1).length);

        BillingManager.getInstance().reportBillingEvent("640000001002");
        waitUntil("billing-event log", () -> server.logLines.size() == 2);
        String[] fields = server.logLines.get(1).split(",", -1);
        assertEquals(7, fields.length);
        // The first three fields are the network type and the IMEI and IMSI that SdkTestCase set
        // up.
        assertEquals("WIFI", fields[0]);
        assertEquals(IMEI, fields[1]);
        assertEquals(CMCC_IMSI, fields[2]);
        assertEquals("800001 640000000001 20001 640000001002",
                fields[3] + " " + fields[4] + " " + fields[5] + " " + fields[6]);
    }

    @Test
    public void onCmwapRequestsGoThroughTheGateway() throws Exception {
        startServer();
        setNetwork(ConnectivityManager.TYPE_MOBILE, "cmwap");
        startGame(null);
        assertTrue(BillingManager.useWapProxy());
        BillingManager.getInstance().getChargeConfig().requestChargingCode("640000001001");
        waitUntil("charging code", () -> !server.chargingCodes.isEmpty());
        // The last recorded request is the charging one, and its whole prefix must match,
        // including the host fields and type=2.
        String request = server.requests.get(server.requests.size() - 1);
        assertTrue(request, request.startsWith("10.0.0.172|charging.example|http://10.0.0.172/egsb/SMSCharging/sendChargingCode?type=2&"));
    }

    @Test
    public void redirectKeepsThePortAndTheLastAttemptsFailureIsReported() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back below to build the URL.
        com.sun.net.httpserver.HttpServer site = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /old answers 302 with a relative Location of /new, and /new answers 500. Each path is
        // logged in outcomes.
        site.createContext("/", exchange -> {
            boolean old = exchange.getRequestURI().getPath().equals("/old");
            outcomes.add(exchange.getRequestURI().getPath());
            if (old) {
                exchange.getResponseHeaders().add("Location", "/new");
            }
            exchange.sendResponseHeaders(old ? 302 : 500, -1);
            exchange.close();
        });
        site.start();
        final List<Message> messages = new ArrayList<Message>();
        NetThread thread = new NetThread("http://127.0.0.1:" + site.getAddress().getPort() + "/old",
                new Handler(Looper.getMainLooper()) {
                    public void handleMessage(Message msg) {
                        messages.add(Message.obtain(msg));
                    }
                });
        // With a single attempt, the 500 from the redirect target is the final result.
        thread.setMaxAttempts(1);
        thread.start();
        try {
            // A message whose what is at or above MSG_FAILED ends the wait. The site is stopped
            // even if the wait times out.
            waitUntil("failure", () -> !messages.isEmpty() && messages.get(messages.size() - 1).what >= NetThread.MSG_FAILED);
        } finally {
            site.stop(0);
        }
        // The redirect was followed to /new on the same host and port.
        assertEquals("[/old, /new]", outcomes.toString());
        assertEquals(NetThread.MSG_FAILED_CODE, messages.get(messages.size() - 1).what);
        // The failure message carries the HTTP status in obj.
        assertEquals(500, messages.get(messages.size() - 1).obj);
    }

    @Test
    public void notFoundAndUnpaidEndInFailure() throws Exception {
        startServer();
        startGame(null);
        // The wait below is for the failure answer from a host the SDK cannot find, expected as a
        // 404.
        BillingTask.sendStatInfo("http://nowhere.example/page", new BillingTask.StatCallback() {
            public void onStatSuccess(String result) {
                outcomes.add("stat ok");
            }

            public void onFailure(String reason) {
                outcomes.add("stat failed");
            }
        });
        waitUntil("404", () -> outcomes.size() == 1);
        // Removing ":8080" from the configured buy URL sends the request to the running server,
        // and the test expects onFailure from it.
        BillingTask.submitVerifiedBilling(BillingManager.getInstance().getChargeConfig().getBuyUrl().replace(":8080", ""),
                "640000001001", null, null, new BillingTask.BillingSuccessCallback() {
                    public void onBillingSuccess() {
                        outcomes.add("paid");
                    }

                    public void onFailure(String reason) {
                        outcomes.add("unpaid");
                    }
                });
        waitUntil("unpaid", () -> outcomes.size() == 2);
        assertEquals("[stat failed, unpaid]", outcomes.toString());
    }
}
