/*
 * Tests that SmsSender.sendSmsMessage reports each message once, through a callback that logs
 * every outcome as a line of text. send() checks that the shadow SmsManager saw the text go to the
 * fixed number, and returns that message's sent PendingIntent. The test then fires sent reports by
 * hand and idles or advances the main looper so that the reports and timeouts are handled.
 */
package cn.cmgame.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Looper;
import android.telephony.SmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

import cn.cmgame.sdk.sms.SmsSendCallback;
import cn.cmgame.sdk.sms.SmsSender;

public class SmsSenderTest extends SdkTestCase {

    private final List<String> reports = new ArrayList<String>();

    private PendingIntent send(String text, long timeoutMs) {
        SmsSender.sendSmsMessage(app, "10658899", text, new SmsSendCallback(app) {
            public void onSendSuccess(String destination, String body) {
                reports.add("ok " + destination + " " + body);
            }

            public void onSendFail(String destination, String body) {
                reports.add("fail " + destination + " " + body);
            }

            public void onRetry() {
                reports.add("retry");
            }
        }, timeoutMs);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10658899 " + text, sent.getDestinationAddress() + " " + sent.getText());
        return sent.getSentIntent();
    }

    @Test
    public void sentReportOrTimeoutDecidesOnce() throws Exception {
        PendingIntent first = send("a", 20000);
        first.send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // For "a", neither this later failure report nor the passing of its 20 s timeout may add
        // anything after its "ok".
        first.send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        send("b", 20000).send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        shadowOf(Looper.getMainLooper()).idle();

        // No report is fired for "c", so its "fail" can only come from the 1000 ms timeout, which
        // the 2 s idle runs past.
        send("c", 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[ok 10658899 a, fail 10658899 b, fail 10658899 c]", reports.toString());
    }
}
