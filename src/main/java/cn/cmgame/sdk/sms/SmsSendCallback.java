/*
 * Waits for the result of one sent message. listen registers a receiver for the message's own
 * action and arms a timeout on the main looper. Whichever fires first calls cancel and then
 * reports, so each send gives exactly one report. SmsSender calls listen just before it sends.
 */
package cn.cmgame.sdk.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Listens for the sent report of one message sent through SmsSender. Activity.RESULT_OK reports
 * onSendSuccess, any other result or no report within the timeout reports onSendFail. Each send
 * reports once and then stops listening.
 */
public abstract class SmsSendCallback {

    /**
     * The application context, so the receiver is registered and unregistered on a context that
     * outlives any activity that made the callback.
     */
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver receiver;
    private Runnable timeout;

    public SmsSendCallback(Context context) {
        this.context = context.getApplicationContext();
    }

    public abstract void onSendSuccess(String destination, String text);

    public abstract void onSendFail(String destination, String text);

    /**
     * Called when the sender sends the message again.
     */
    public abstract void onRetry();

    void listen(String action, final String destination, final String text, long timeoutMs) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                int result = getResultCode();
                // Unregisters the receiver and drops the timeout before reporting, so a late
                // timeout cannot report a second time.
                cancel();
                if (result == Activity.RESULT_OK) {
                    onSendSuccess(destination, text);
                } else {
                    onSendFail(destination, text);
                }
            }
        };
        IntentFilter filter = new IntentFilter(action);
        // From API 33 the flagged overload registers the receiver as not exported. The sent intent
        // is addressed to this package, so it still arrives.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        timeout = new Runnable() {
            public void run() {
                cancel();
                onSendFail(destination, text);
            }
        };
        // timeoutMs counts from listen, which runs just before the message is handed to
        // SmsManager.
        handler.postDelayed(timeout, timeoutMs);
    }

    /**
     * Stops listening and drops the timeout; nothing is reported afterwards.
     */
    public void cancel() {
        // The null checks let cancel run twice, or before listen, without doing anything.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
    }
}
