/*
 * Holds runtime state for the SDK. The context, network type, main-thread handler, density and the
 * Wi-Fi and CMWAP flags are static, so all instances share them. The activity, the connected flag
 * and the screen size belong to each instance. initialize resets the connected flag and measures
 * the screen. detectNetwork then probes connectivity and fills the static network fields that
 * other code reads through the static getters.
 */
package cn.cmgame.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;

import cn.cmgame.sdk.network.NetworkChangeReceiver;
import cn.cmgame.sdk.util.SdkConstants.NetworkType;

public class BaseSdk {

    protected Activity activity;

    /**
     * Once this is true, detectNetwork returns at once without probing, so it must be set to false
     * to force a fresh detection.
     */
    protected boolean networkConnected = false;

    protected static Context appContext;

    protected static SdkConstants.NetworkType networkType;

    protected static Handler mainHandler;

    protected static boolean cmwapActive = false;
    
    protected static boolean wifiConnected = false;
    
    protected NetworkChangeReceiver networkReceiver;

    /**
     * updateScreenMetrics sets this from the screen dpi; until then it stays 1.0.
     */
    protected static float density = 1.0f;

    private int screenWidth;

    private int screenHeight;

    /**
     * This constructor leaves activity null, so initialize and updateScreenMetrics need
     * setActivity first.
     */
    public BaseSdk(final Context context) {
        appContext = context;
    }

    public BaseSdk(final Activity activity) {
        this.activity = activity;
        appContext = activity.getApplicationContext();
    }

    public void initialize() {
        setNetworkConnected(false);
        updateScreenMetrics();
    }

    public void updateScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // Width and height come from the Display itself; metrics supplies only densityDpi.
        this.screenWidth = display.getWidth();
        this.screenHeight = display.getHeight();
        SdkUtil.logDebug("GameBillling", "Screen_Size=" + screenWidth + "_" + screenHeight);

        // The factor is dpi divided by 240. At 320 dpi it is about 1.33, so the height also loses
        // 50 pixels. At 160 dpi it is about 0.67 and the full height is kept.
        float standardDpi = 240.0f;
        float factor = metrics.densityDpi / standardDpi;

        if (factor > 1) {
            // 对于分辨率高于标准值的屏幕，减去预留尺寸
            screenHeight -= 50;
        }
        // On a low version at exactly 240 dpi, the factor of 1.0 becomes 0.7. The height was not
        // reduced, because 1.0 is not above 1.
        if (SdkUtil.isLowVersion() && 240 == metrics.densityDpi) {
            factor *= 0.7;
        }
        // Density is static, so the last instance to measure sets it for all.
        setDensity(factor);
    }

    /**
     * Detects the connected network (Wi-Fi, CMWAP or CMNET) and stores its type.
     */
    public synchronized boolean detectNetwork() {
        // Without a context no system service can be reached, so it reports no network.
        if (appContext == null) {
            return false;
        }

        if (isNetworkConnected()) {
            return true;
        }

        // The type is reset to NONE before probing, so it stays NONE when neither Wi-Fi nor mobile
        // is up.
        setNetworkType(NetworkType.NONE);
        NetworkType type = NetworkType.NONE;
        cmwapActive = false;
        ConnectivityManager connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);


        NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wiFiNetwork = wifiInfo != null ? wifiInfo.getState() : null;
        // Wi-Fi is checked first and wins when both are up. A missing NetworkInfo gives a null
        // state, which is passed to SdkUtil.isStateConnectedOrConnecting.
        if (SdkUtil.isStateConnectedOrConnecting(wiFiNetwork)) {
            SdkUtil.logDebug("Network", "Network=Wi-Fi");
            type = NetworkType.WIFI;
            wifiConnected = true;
            setNetworkType(type);
            setNetworkConnected(true);
            return true;
        } else {
            NetworkInfo netInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State mobileNetwork = netInfo != null ? netInfo.getState() : null;

            if (SdkUtil.isStateConnectedOrConnecting(mobileNetwork)) {
                // The extra info must equal APN_CMWAP exactly, case included. Any other value, or
                // null, counts as CMNET.
                if (netInfo != null && SdkConstants.APN_CMWAP.equals(netInfo.getExtraInfo())) {
                    cmwapActive = true;
                    type = NetworkType.CMWAP;
                    SdkUtil.logDebug("Network", "Network=CMWAP");
                } else {
                    cmwapActive = false;
                    type = NetworkType.CMNET;
                    SdkUtil.logDebug("Network", "Network=CMNET");
                }
                setNetworkType(type);
                setNetworkConnected(true);
                return true;
            } else {
                setNetworkConnected(false);
                return false;
            }
        }
    }

    public static void setWifiConnected(boolean connected) {
    	wifiConnected = connected;
    }
    
    public static boolean isWifiConnected() {
    	return wifiConnected;
    }
    
    public static boolean isCmwapActive() {
        return cmwapActive;
    }

    public static void setCmwapActive(boolean active) {
        cmwapActive = active;
    }

    public void setNetworkConnected(boolean networkConnected) {
        this.networkConnected = networkConnected;
    }

    public boolean isNetworkConnected() {
        return networkConnected;
    }

    public static void setNetworkType(NetworkType type) {
        networkType = type;
    }

    public static NetworkType getNetworkType() {
        return networkType;
    }

    public static Context getContext() {
        return appContext;
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public static void setMainHandler(Handler handler) {
        mainHandler = handler;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public void setNetworkReceiver(NetworkChangeReceiver receiver) {
        this.networkReceiver = receiver;
    }

    public NetworkChangeReceiver getNetworkReceiver() {
        return networkReceiver;
    }

    /**
     * @return the density
     */
    public static float getDensity() {
        return density;
    }

    /**
     * @param density
     *            the density to set
     */
    public static void setDensity(float density) {
        BaseSdk.density = density;
    }

    /**
     * @return the screenWidth
     */
    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * @param screenWidth
     *            the screenWidth to set
     */
    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    /**
     * @return the screenHeight
     */
    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * @param screenHeight
     *            the screenHeight to set
     */
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }
}
