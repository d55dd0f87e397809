/*
 * Sends one text message through SmsManager. Each message gets a numbered broadcast action and
 * PendingIntent, and that action is handed to the callback to wait on.
 */
package cn.cmgame.sdk.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

/**
 * Sends a text message and hands its sent report to an SmsSendCallback.
 */
public final class SmsSender {

    private static final String ACTION_SMS_SENT = "cn.cmgame.sdk.sms.SMS_SENT";

    /**
     * Counts sends over the process; the third send uses action ACTION_SMS_SENT + "_3" and request
     * code 3.
     */
    private static int sendCount = 0;

    private SmsSender() {
    }

    /**
     * Each send has its own action, so a report reaches only the callback of its own message.
     */
    public static void sendSmsMessage(Context context, String destination, String text,
            SmsSendCallback callback, long timeoutMs) {
        sendCount++;
        String action = ACTION_SMS_SENT + "_" + sendCount;
        Intent sent = new Intent(action).setPackage(context.getPackageName());
        // Android 12 and later require a mutability flag on a PendingIntent; the report arrives as
        // the broadcast's result code.
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, sendCount, sent, PendingIntent.FLAG_IMMUTABLE);
        // The callback listens before the message goes out, so a report that comes at once is not
        // missed.
        callback.listen(action, destination, text, timeoutMs);
        SmsManager.getDefault().sendTextMessage(destination, null, text, sentIntent, null);
    }
}
