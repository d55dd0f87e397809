/*
 * Handles connectivity broadcasts for the billing flow, but only after setChecking(true), because
 * the flag starts out false. Once the network is connected it may switch to the cmwap APN, then
 * runs BillingManager's network detection, and fetches the order relation when the user is neither
 * activated nor ordered.
 */
package cn.cmgame.sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.cmgame.billing.api.BillingManager;
import cn.cmgame.sdk.util.SdkUtil;
import cn.cmgame.sdk.util.SdkConstants.NetworkType;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * whether connectivity changes should trigger a re-check of the network.
     */
    private boolean checking = false;

    /**
     * Acts only on CONNECTIVITY_CHANGE with a live BillingManager instance and checking set;
     * activation, order state and the previous network type are all read before anything changes.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")
                && BillingManager.getInstance() != null && checking) {
            SdkUtil.logIf("Network", "network has changed,waiting for checking...", true);
            boolean isActivate = BillingManager.getActivateFlag(BillingManager
                    .getInstance().getBillingCode());
            boolean isOrdered = BillingManager.isOrdered();
            NetworkType oldType = BillingManager.getNetworkType();
            if (SdkUtil.isNetworkConnected(context)) {
                // The cmwap switch is tried only when the previous type was WIFI and the user is
                // not activated, not ordered and no check is running.
                if (NetworkType.WIFI == oldType) {
                    SdkUtil.logIf("Network",
                            "network has changed, and current is " + oldType, true);
                    if (!isActivate && !isOrdered && !BillingManager.getInstance().isChecking()) {
                        ApnManager.setCmwapApn(context);
                    }
                }
                // The connected flag is cleared before detectNetwork so that detectNetwork sets
                // the state again for the new connection.
                BillingManager.getInstance().setNetworkConnected(false);

                boolean detect = BillingManager.getInstance().detectNetwork();
                if (detect && !isActivate && !isOrdered) {
                    BillingManager.getInstance().fetchOrderRelation();
                }
            }
        }
    }

    public boolean isChecking() {
        return checking;
    }

    public void setChecking(boolean checking) {
        this.checking = checking;
    }
}
