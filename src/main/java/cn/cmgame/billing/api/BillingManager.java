/*
 * Runs the billing layer of a game SDK as one process-wide instance that static entry points reach
 * through getInstance(). initializeApp reads encrypted asset configs, registers a connectivity
 * receiver, bumps a start counter and hands a network probe to billingHandler, which logs the
 * start, shows network or forced-billing dialogs and may steer the device onto a CMWAP connection.
 * For packaged games, fetchOrderRelation and a repeating timer share the checking flag: once a
 * verdict is saved to SharedPreferences, the timer stops and may post message 1002 to force
 * billing. doBilling gates every payment window through shouldShowBilling. Per-code activation
 * flags, counters and order results live under encrypted preference keys; releaseResources clears
 * everything, and callers must not touch the instance after that.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.cmgame.billing.channel.ChannelPackageList;
import cn.cmgame.billing.listener.OrderCallback;
import cn.cmgame.billing.listener.OrderListener;
import cn.cmgame.billing.order.BillingTask;
import cn.cmgame.billing.order.ConsumeCodeConfig;
import cn.cmgame.billing.order.ConsumerCodeInfo;
import cn.cmgame.billing.order.PkgChannelInfo;
import cn.cmgame.billing.order.StaticConfig;
import cn.cmgame.billing.response.ChargingResponse;
import cn.cmgame.billing.ui.BillingDialog;
import cn.cmgame.billing.util.Const;
import cn.cmgame.sdk.network.ApnManager;
import cn.cmgame.sdk.network.NetThread;
import cn.cmgame.sdk.network.NetworkChangeReceiver;
import cn.cmgame.sdk.resource.ExceptionResource;
import cn.cmgame.sdk.resource.Resource;
import cn.cmgame.sdk.sms.SimUtils;
import cn.cmgame.sdk.util.BaseSdk;
import cn.cmgame.sdk.util.DesUtils;
import cn.cmgame.sdk.util.GameLogEncoder;
import cn.cmgame.sdk.util.SdkConstants;
import cn.cmgame.sdk.util.SdkConstants.NetworkType;
import cn.cmgame.sdk.util.ResourceHelper;
import cn.cmgame.sdk.util.SdkUtil;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Billing gateway. This class is a singleton.
 */
public class BillingManager extends BaseSdk {

    /**
     * Header names passed to every OrderListener; the key name also stands in as the map key when
     * an order key comes out empty.
     */
    private static final String SIGNATURE_KEY_NAME = "Signature-OF-Key";

    private static final String SIGNATURE_SECRET_NAME = "Signature-OF-Secret";

    /**
     * Marker stored for an activated consumer code; getActivateFlag treats only this value, in any
     * case, as active.
     */
    private static final String ACTIVE_FLAG_VALUE = "cmgc_ch";

    /**
     * Marker stored when a code is explicitly deactivated; it reads back as not active, the same
     * as a missing entry.
     */
    private static final String INACTIVE_FLAG_VALUE = "cmgc_sh";

    // singleton instance
    private static BillingManager instance;

    // billing information
    private BillingTask chargeConfig;
    /**
     * Consumer codes from the consume-code config; its first entry yields billingCode, and
     * initialization fails if it is null or empty.
     */
    private List<ConsumerCodeInfo> chargeList;
    private ConsumeCodeConfig consumeCodeInfo;
    private StaticConfig staticConfig;
    /**
     * In-memory billing results keyed by built order key; getBillingResult reads each entry once
     * and removes it.
     */
    private Map<String, String> extraParams = new HashMap<String, String>();

    // order listener
    private OrderListener orderListener;
    /**
     * While true, reportGameStart sends nothing.
     */
    private boolean paused;

    // billing callback
    private static GameInterface.BillingCallback billingCallback;
    private GameInterface.GameExitCallback exitCallback;

    // timer
    private Timer timer;

    /**
     * Only stored and returned by its static accessors; nothing in this class reads it.
     */
    private static boolean musicEnabled;
    /**
     * True once the order relationship has a verdict, or when no timed check was requested;
     * fetchOrderRelation refuses to run and the order timer stops while it is set.
     */
    private boolean checking;
    /**
     * Time in milliseconds when each request key was last accepted, for the 30-second duplicate
     * check.
     */
    private Map<String, Long> recentRequests = new HashMap<String, Long>();
    /**
     * Last three characters of the first consumer code, e.g. "000123456" gives "456".
     */
    private String billingCode;
    /**
     * Attempt counter shared by fetchOrderRelation and submitStatistic, so onOrderVerified resets
     * it before statistics start.
     */
    private int retryCount = 0;
    /**
     * Number of order-timer ticks so far; compared with Const.RETRY_LIMIT on each tick.
     */
    private int verifyTimes = 0;
    /**
     * Set while the forced billing window from message 1002 is pending, so shouldShowBilling skips
     * the package checks; cleared by that window's callbacks.
     */
    private boolean waiting = false;
    private List<PkgChannelInfo> packages;
    /**
     * Package resolved by resolvePackage; once set it is returned on every later call and never
     * re-resolved.
     */
    private PkgChannelInfo defaultPackage;
    /**
     * Extras put by putExtra and taken once by takeExtra; cleared on release.
     */
    private Map<String, String> storedExtras = new HashMap<String, String>();
    /**
     * Receiver for sendUnityMessage; both this and unityMethodName must be non-empty for a message
     * to go out.
     */
    private String unityObjectName;
    private String unityMethodName;
    private Activity activity2;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that loads this class,
     * so every message below runs on that thread. runBillingTask sends what 0 or -1 with arg1 1
     * when a timed order check is wanted; the order timer sends 1001 and 1002.
     */
    private static Handler billingHandler = new Handler() {

        public void handleMessage(Message msg) {
            // The sender passes an Activity as obj; the timer messages carry none, so they fall
            // back to the instance's current activity and are dropped once it is gone.
            Activity ctx = (Activity) msg.obj;
            if (ctx == null) {
                if (BillingManager.getInstance() == null || BillingManager.getInstance().activity == null) {
                    return;
                } else
                    ctx = BillingManager.getInstance().activity;
            }

            if (msg.what == -1) { // Network not available.
                // No network at startup: the dialog is forced only when an order check was
                // requested (arg1 is 1); otherwise showBillingDialog may suppress it.
                showBillingDialog(ctx, msg.arg1 == 1);
                return;
            }
            if (msg.what == 1001) { // Network lost while checking the order relationship
                showBillingDialog(ctx, true);
                return;
            }
            if (msg.what == 1002) { // Current user has no order relationship
                // The user has no order relationship, so the package's own billing code is offered
                // with the waiting flag set. Cancel or failure closes the game, through the game's
                // exit callback when one was registered.
                doBillingWithCallback(ctx, true, false, getInstance().getBillingCode(), new GameInterface.BillingCallback() {

                    @Override
                    public void onUserOperCancel(String code) {
                        getInstance().setWaiting(false);
                        if (BillingManager.getInstance().getExitCallback() != null) {
                            getInstance().getExitCallback().onConfirmExit();
                            exitApp();
                        } else {
                            exitGame(true);
                        }
                    }

                    @Override
                    public void onBillingSuccess(String code) {
                        getInstance().setWaiting(false);
                    }

                    @Override
                    public void onBillingFail(String code) {
                        onUserOperCancel(code);
                    }
                });
                return;
            }

            // Every startup message that reaches this point logs the game start, before the arg1
            // test, so the log is sent whether or not an order check follows.
            BillingManager.getInstance().reportGameStart();
            // order relationship check not requested.
            if (msg.arg1 == 0) {
                return;
            }
            // Check activate flag
            if (getActivateFlag(BillingManager.getInstance().getBillingCode()) || isOrdered() || BillingManager.getInstance().isChecking()) {
                return;
            }

            // verify the user is the package RO type.
            NetworkType nt = getNetworkType();
            // Only an active CMWAP connection fetches the relationship here; on Wi-Fi the radio is
            // switched off, and on any other network the APN is set to CMWAP, and neither branch
            // starts a fetch itself.
            if (NetworkType.CMWAP == nt) {
                BillingManager.getInstance().fetchOrderRelation();
            } else if (NetworkType.WIFI == nt) {
                WifiManager wifimanager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
                if (wifimanager.isWifiEnabled()) {
                    wifimanager.setWifiEnabled(false);
                }
            } else {
                System.out.println("change apn");
                ApnManager.setCmwapApn(getContext());
            }
        }

    };

    public BillingManager(Activity act) {
        super(act);
    }

    /**
     * Loads the charge, consume-code and extension configs from assets. All three share one try
     * block, so a failure in an earlier one leaves the later fields null as well; errors are only
     * printed, and initializeApp detects the missing charge or consume data afterwards.
     */
    private void loadConfigFiles(Context ctx) {
        try {
            String chargeText = SdkUtil.readAssetText(ctx, Const.CHARGE_FILE);
            if (TextUtils.isEmpty(chargeText)) {
                // The primary charge asset may be absent or empty; the second asset is then read
                // instead.
                chargeText = SdkUtil.readAssetText(ctx, Const.CHARGE_CMGC_FILE);
            }
            // decrypt the charge-config file.
            byte[] decrypted = DesUtils.decryptCbcHex(chargeText);
            // '&' is not allowed in xml, so it is replaced by "&amp;".
            String sxml = new String(decrypted);
            // Escapes every ampersand before parsing, so the decrypted text must contain bare '&'
            // only; an existing "&amp;" would become "&amp;amp;".
            sxml = sxml.replace("&", "&amp;");
            Object ch = SdkUtil.parseResponse(sxml.getBytes(SdkConstants.CHARSET_UTF8));
            if (ch instanceof BillingTask) {
                chargeConfig = (BillingTask) ch;
            }

            // load consume config
            String consumeTxt = SdkUtil.readAssetText(ctx, Const.CONSUME_CODE_FILE);
            // decrypt the consume-code-config file.
            byte[] fileDecrypted = DesUtils.decryptCbcHex(consumeTxt);
            // The consume-code file is parsed straight from the decrypted bytes, without the
            // ampersand escape.
            Object codeinfo = SdkUtil.parseResponse(fileDecrypted);
            if (codeinfo instanceof ConsumeCodeConfig) {
                setConsumeCodeInfo((ConsumeCodeConfig) codeinfo);
                // chargeList is set only when the parsed root is a ConsumeCodeConfig; otherwise it
                // keeps its previous value.
                chargeList = getConsumeCodeInfo().getConsumerCodes();
            }

            // Load extra config information
            String extendText = SdkUtil.readAssetText(ctx, Const.CONFIG_EXTEND_FILE);
            String extendXml = DesUtils.decryptWithDefaultKey(DesUtils.hexToBytes(extendText));
            Object scfg = SdkUtil.parseResponse(extendXml.getBytes(SdkConstants.CHARSET_UTF8));
            if (scfg instanceof StaticConfig) {
                setStaticConfig((StaticConfig) scfg);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the channel packages from the encrypted asset, or null when it is missing, fails to
     * decrypt or parse, or has another root type; with null, resolvePackage falls back to string
     * resources.
     */
    private static List<PkgChannelInfo> loadChannelPackages(Context ctx) {
        String pkgData = SdkUtil.readAssetText(ctx, Const.CH_PKGS_FILE);
        try {
            String cnfText = DesUtils.decryptWithDefaultKey(DesUtils.hexToBytes(pkgData));
            Object pk = SdkUtil.parseResponse(cnfText.getBytes(SdkConstants.CHARSET_UTF8));
            if (pk instanceof ChannelPackageList) {
                return ((ChannelPackageList) pk).getChannelPackages();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Initializes the SDK and loads billing information from the configuration files.
     *
     * @param act
     */
    public static void initializeApp(Activity act) {
        initializeApp(act, null);
    }

    /**
     * Initializes the SDK and loads billing information from the configuration files.
     *
     * @param act    Activity
     * @param consId Consumer Id
     */
    public static void initializeApp(Activity act, String consId) {
        // Descriptors must be registered before loadConfigFiles, because SdkUtil.parseResponse
        // builds these types from the parsed XML.
        registerDataTypes();
        ResourceHelper.init(act);
        // Each call replaces the singleton, so state from an earlier instance is dropped.
        instance = new BillingManager(act);
        instance.initialize();
        setMainHandler(billingHandler);

        getInstance().extraParams.clear();
        // The receiver guard returns early while one is registered, so the second call further
        // down registers nothing new.
        getInstance().registerNetworkReceiver();

        // load the configuration from local files.
        // That need read Charge.xml file and ConsumeCodeInfo.xml file.
        getInstance().loadConfigFiles(act);

        // a given consumer id overrides the one from the configuration.
        if (!TextUtils.isEmpty(consId)) {
            // A non-empty consumer id passed by the caller replaces the one read from the config.
            getInstance().getConsumeCodeInfo().setConsumerId(consId);
        }

        // Packages must be loaded before initBillingCode and the package-id checks below, since
        // resolvePackage caches its first answer.
        getInstance().setPackages(loadChannelPackages(act));

        getInstance().registerNetworkReceiver();
        getInstance().initBillingCode();
        SimUtils.loadSimInfo(act);

        // Goes through putStoredValue, which throws when no charge config was loaded, so that case
        // fails here, before the check below.
        incrementStartCount();

        boolean configInvalid = getInstance().getConsumeCodeInfo() == null || getInstance().getChargeConfig() == null || getInstance().getChargeList() == null || getInstance().getChargeList().isEmpty();
        if (configInvalid) {
            throw new RuntimeException("Cannot find billing information!");
        }

        // first check existence of config file.
        String text = SdkUtil.readAssetText(act, Const.CONFIG_FILE);
        if (TextUtils.isEmpty(text)) {
            throw new RuntimeException("Cannot find configuration file of SDK!");
        }

        boolean hasPackage = !TextUtils.isEmpty(getPackageId());
        boolean activated = getActivateFlag(getInstance().getBillingCode());
        // A timed order check is wanted only for a packaged game whose billing code is neither
        // activated nor ordered; when false, runBillingTask marks checking as done.
        boolean timedOrderCheck = hasPackage && !activated && !isOrdered();

        runBillingTask(act, timedOrderCheck);
    }

    /**
     * Initializes the SDK and shows the billing dialog after the given delay
     * if the game is not activated, not ordered and not a packaged game.
     *
     * @param activity    Activity
     * @param delayMillis the milliseconds between game start and pop billing dialog.
     */
    public static void scheduleBilling(final Activity activity, int delayMillis) {
        // Performs the full initialization first, so exceptions from initializeApp propagate to
        // the caller.
        initializeApp(activity);
        // is it all no requirement for quick billing, we will ignore that billing operation.
        String code = getInstance().getBillingCode();
        boolean tempAbled = getActivateFlag(code);
        boolean ordered = isOrdered();
        boolean hasPackage = !TextUtils.isEmpty(getPackageId());
        // Nothing is scheduled when the billing code is activated, an order is stored, or the game
        // is packaged.
        if (tempAbled || ordered || hasPackage) {
            return;
        }
        // The timer field is shared with startOrderCheckTimer, so an existing timer means no
        // billing task is scheduled.
        if (getInstance().getTimer() == null) {
            getInstance().setTimer(new Timer());
            getInstance().getTimer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs once after delayMillis on the timer thread. Cancelling or failing the
                    // payment closes the game, through the exit callback when one is set,
                    // otherwise by finishing the activity and ending the process.
                    doBilling(activity, true, false, code, new GameInterface.BillingCallback() {
                        @Override
                        public void onUserOperCancel(String code) {
                            onBillingFail(code);
                        }

                        @Override
                        public void onBillingSuccess(String code) {
                        }

                        @Override
                        public void onBillingFail(String code) {
                            if (BillingManager.getInstance().getExitCallback() != null) {
                                getInstance().getExitCallback().onConfirmExit();
                                exitApp();
                            } else {
                                activity.finish();
                                exitGame(true);
                            }
                        }
                    });
                    // Cancels this one-shot task and clears the field so a later call can schedule
                    // again.
                    cancel();
                    getInstance().setTimer(null);
                }
            }, delayMillis);
        }
    }

    /**
     * Prepares order checking on the UI thread, then probes the network on a worker thread and
     * reports to the main handler. flag asks for a timed order check; checking is set to its
     * inverse, so with no check requested the handler's order branch returns at once.
     */
    private static void runBillingTask(final Activity activity, final boolean flag) {
        getInstance().setChecking(!flag);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // set order checker
                getInstance().setOrderListener(new OrderListener(SIGNATURE_KEY_NAME, SIGNATURE_SECRET_NAME));
                BillingManager.getInstance().getNetworkReceiver().setChecking(true);
                if (flag) {// set timer for fetch order status from cmwap
                    BillingManager.getInstance().startOrderCheckTimer();
                }

                // check network for billing operation
                new Thread() {
                    public void run() {
                        // Carried as arg1 so billingHandler knows whether to force the no-network
                        // dialog and whether to run the order check.
                        final int canQueryOrder = flag ? 1 : 0;
                        Message msg;
                        if (!getInstance().detectNetwork()) {
                            msg = getMainHandler().obtainMessage(-1, canQueryOrder, 0, activity);
                        } else {
                            msg = getMainHandler().obtainMessage(0, canQueryOrder, 0, activity);
                        }
                        getMainHandler().sendMessage(msg);
                    }
                }.start();
            }
        });
    }

    /**
     * Fetches the order relationship of the current package through cmwap,
     * retrying at most three times.
     */
    public void fetchOrderRelation() {
        // Fetches the order relationship over WAP for the current package. It runs only with a
        // package id, an active CMWAP connection and checking still false, and makes at most
        // Const.RETRY_TIMES attempts, retrying from its failure callback.
        final String pkgId = getPackageId();
        if (getInstance() == null || TextUtils.isEmpty(pkgId) || !isCmwapActive() || isChecking()) {
            return;
        }
        if (this.retryCount >= Const.RETRY_TIMES) {
            return;
        }
        this.retryCount++;
        SdkUtil.logDebug("Network", "Fetch order relationship.");
        BillingTask.queryPackageInfo("http://games.example/gamecms/wap/item1/client", pkgId, new BillingTask.StatCallback() {

            @Override
            public void onFailure(String err) {
                SdkUtil.logDebug("Network", "Get order relationship through wap fail:" + err);
                // After the last failed attempt, the APN is restored instead of retrying; an
                // earlier failure calls this method again, which increments retryCount.
                if (BillingManager.this.retryCount >= Const.RETRY_TIMES) {
                    ApnManager.restoreApn(BillingManager.appContext);
                } else {
                    BillingManager.this.fetchOrderRelation();
                }
            }

            @Override
            public void onStatSuccess(String result) {
                if (TextUtils.isEmpty(result)) {
                    onFailure("Http result is null when try to verify order relationship...");
                    return;
                }

                // The reply is matched against the package id wrapped in fixed prefix and suffix
                // markers. Containing the true marker means ordered, the false marker means not
                // ordered, and anything else counts as a failed attempt.
                String suffixTrue = Const.EMAG_PREFIX + pkgId + Const.TRUE_SUFFIX;
                String suffixFalse = Const.EMAG_PREFIX + pkgId + Const.FALSE_SUFFIX;
                if (result.contains(suffixTrue)) {
                    // order yes, has order relationship
                    onOrderVerified(true);
                } else if (result.contains(suffixFalse)) {
                    // order no, has not order relationship
                    onOrderVerified(false);
                } else {
                    onFailure("Http result is null when try to verify game player... and result is:" + result);
                }
            }
        });
    }

    /**
     * Sets checking first so the timer stops on its next tick and no new fetch starts; then it
     * stores the verdict and resets the shared attempt counter for the statistics request.
     */
    private void onOrderVerified(boolean has) {
        setChecking(true);
        saveOrderStatus(has ? Const.RoamingFlags.RO_YES_FLAG : Const.RoamingFlags.RO_NO_FLAG);
        this.retryCount = 0;
        submitStatistic();
    }

    /**
     * Sends one statistics request with the same retry limit as the order fetch. On success the
     * APN is restored after five seconds; after the last failure it is restored at once.
     */
    private void submitStatistic() {
        if (this.retryCount >= Const.RETRY_TIMES) {
            return;
        }
        retryCount++;
        BillingTask.sendStatInfo("http://games.example/gamecms/wap/game/fairy/210222244000?qufen=azzjbn", new BillingTask.StatCallback() {
            @Override
            public void onFailure(String err) {
                SdkUtil.logDebug("GameBilling", "Submit sta request fail:" + err);
                if (BillingManager.this.retryCount >= Const.RETRY_TIMES) {
                    ApnManager.restoreApn(BillingManager.appContext);
                } else {
                    BillingManager.this.submitStatistic();
                }
            }

            @Override
            public void onStatSuccess(String result) {
                SdkUtil.logDebug("GameBilling", "Submit sta request success:" + result);
                // Restore apn after 5s.
                getMainHandler().postDelayed(new Runnable() {
                    public void run() {
                        ApnManager.restoreApn(BillingManager.appContext);
                    }
                }, 5000);
            }
        });
    }

    /**
     * Polls the outcome of the order check: the first tick comes after 30 seconds (6 × 5000 ms),
     * then one every 5 seconds. It starts only for a packaged game that is neither activated nor
     * ordered, and never when a timer is already held.
     */
    private void startOrderCheckTimer() {
        if (getActivateFlag(getBillingCode())) {
            SdkUtil.logDebug("GameBilling", "Has been activated...");
            return;
        }
        if (TextUtils.isEmpty(getPackageId())) {
            SdkUtil.logDebug("GameBilling", "This is not a packaged game, do not need start timer...");
            return;
        }
        if (isOrdered()) {
            SdkUtil.logDebug("GameBilling", "The current user is existing order relationship, don't need start timer...");
            return;
        }
        SdkUtil.logDebug("GameBilling", "Has start checking order relationship timer...");
        if (getTimer() != null) {
            return;
        }
        setTimer(new Timer());
        long ms = 5000;
        getTimer().schedule(new TimerTask() {

            @Override
            public void run() {
                // A verdict is in: the timer stops, and only a stored "not ordered" verdict
                // triggers the forced billing window through message 1002; an unknown or ordered
                // status does nothing.
                if (BillingManager.this.isChecking()) {
                    getTimer().cancel();
                    BillingManager.this.setTimer(null);
                    if (Const.RoamingFlags.RO_NO_FLAG.equals(BillingManager.readOrderStatus())) {
                        SdkUtil.logDebug("GameBilling", "Current user is not exist order relationship...");
                        getMainHandler().sendEmptyMessage(1002);
                    } else {
                        SdkUtil.logDebug("GameBilling", "Do nothing when verify package RO by cmwap failure...");
                    }
                    return;
                }

                // cancel task when network disconnected.
                if (!SdkUtil.isNetworkConnected(appContext)) {
                    if (isWifiConnected()) {
                        ApnManager.restoreApn(appContext);
                    }
                    getTimer().cancel();
                    setTimer(null);
                    getMainHandler().sendEmptyMessage(1001);
                    return;
                }

                // When the tick count reaches the limit, the timer is cancelled; ticks already
                // running still log and count.
                if (getVerifyTimes() == Const.RETRY_LIMIT) {
                    SdkUtil.logDebug("GameBilling", "Check order relationship by wap failure...");
                    getTimer().cancel();
                    setTimer(null);
                }

                SdkUtil.logDebug("GameBilling", "Try verify order relationship and times is=" + verifyTimes);
                verifyTimes++;
            }
        }, 6 * ms, ms);
    }

    /**
     * Saves the order relationship status under an encrypted key built from
     * the package id and the device id.
     */
    private static void saveOrderStatus(String status) {
        // The preference key is the package id plus the device id, so a stored verdict applies
        // only to that package on this device. Without a package id nothing is stored.
        String pkgId = getPackageId();
        if (getInstance() == null || getContext() == null || TextUtils.isEmpty(pkgId)) {
            return;
        }
        // take and concat device id.
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String key = pkgId + "_" + tm.getDeviceId();
        String value = status;
        try {
            // readOrderStatus encrypts its key the same way and looks it up, so lookups match only
            // while this encryption gives the same output for the same input.
            key = DesUtils.encryptWithDefaultKey(key.getBytes(SdkConstants.CHARSET_UTF8));
            value = DesUtils.encryptWithDefaultKey(value.getBytes(SdkConstants.CHARSET_UTF8));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SharedPreferences sp = getContext().getSharedPreferences(Const.GAME_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns RO_UNKNOWN_FLAG when there is no context or package id, or when nothing is stored;
     * otherwise it returns the decrypted flag saved by saveOrderStatus.
     */
    private static String readOrderStatus() {
        String key = getPackageId();
        if (getContext() == null || TextUtils.isEmpty(key)) {
            return Const.RoamingFlags.RO_UNKNOWN_FLAG;
        }

        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        key = key + "_" + tm.getDeviceId();
        try {
            key = DesUtils.encryptWithDefaultKey(key.getBytes(SdkConstants.CHARSET_UTF8));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SharedPreferences sp = getContext().getSharedPreferences(Const.GAME_DATA_KEY, Context.MODE_PRIVATE);
        String status = sp.getString(key, null);
        if (TextUtils.isEmpty(status)) {
            return Const.RoamingFlags.RO_UNKNOWN_FLAG;
        }
        return DesUtils.decryptWithDefaultKey(DesUtils.hexToBytes(status));
    }

    /**
     * Check weather current user has RO or not.
     *
     * @return true if current user is order before.
     */
    public static boolean isOrdered() {
        String ro = readOrderStatus();
        // Only the "yes" flag, compared ignoring case, counts; unknown and "no" both give false.
        if (Const.RoamingFlags.RO_YES_FLAG.equalsIgnoreCase(ro)) {
            return true;
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // package api
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    private static PkgChannelInfo findDefaultPackage() {
        // Matches the charge config's channel id against either channel id field of each loaded
        // package and returns the first match, or null when there is no channel id, no package
        // list or no match.
        if (getInstance() == null || getInstance().getChargeConfig() == null) {
            return null;
        }
        String chId = getInstance().getChargeConfig().getChannelId();
        if (TextUtils.isEmpty(chId)) {
            return null;
        }
        List<PkgChannelInfo> pkgs = getInstance().getPackages();
        if (pkgs == null || pkgs.isEmpty()) {
            return null;
        }

        for (PkgChannelInfo chInfo : pkgs) {
            if (chId.equals(chInfo.getChannelIdGh()) || chId.equals(chInfo.getChannelIdPt())) {
                return chInfo;
            }
        }
        return null;
    }

    private static PkgChannelInfo resolvePackage() {
        // Both resource strings are read before the instance check, and they are used only when no
        // channel package matches.
        String packageId = ResourceHelper.getStringSafe("gc_billing_package_id");
        String packageName = ResourceHelper.getStringSafe("gc_billing_package_name");
        if (getInstance() == null) {
            return null;
        }
        if (getInstance().getDefaultPackage() != null) {
            return getInstance().getDefaultPackage();
        }
        PkgChannelInfo defaultChInfo = findDefaultPackage();
        if (defaultChInfo != null) {
            getInstance().setDefaultPackage(defaultChInfo);
            return defaultChInfo;
        }
        // Caches a package built from resources even when both strings are empty; getPackageId
        // then returns empty for good, which the rest of the class treats as "not a packaged
        // game".
        getInstance().setDefaultPackage(new PkgChannelInfo(packageId, packageName));
        return getInstance().getDefaultPackage();
    }

    /**
     * Return packageId string
     *
     * @return package id or null if not exist packageId.
     */
    public static String getPackageId() {
        PkgChannelInfo chInfo = resolvePackage();
        if (chInfo != null) {
            return chInfo.getPackageId();
        }
        return null;
    }

    /**
     * Return package name string.
     *
     * @return package name or null if not exist packageName.
     */
    public static String getPackageName() {
        PkgChannelInfo chInfo = resolvePackage();
        if (chInfo != null) {
            return chInfo.getPackageName();
        }
        return null;
    }

    /**
     * Must run after loadConfigFiles: it takes the first consumer code and keeps its last three
     * characters, e.g. "000123456" gives "456". A missing list, or a first code shorter than three
     * characters, throws.
     */
    private void initBillingCode() {
        List<ConsumerCodeInfo> codeList = getInstance().getChargeList();
        if (codeList == null || codeList.isEmpty()) {
            throw new RuntimeException("Cannot find charge information, be sure that your game have add a avail config file.");
        }
        String code = codeList.get(0).getConsumerCode();
        if (TextUtils.isEmpty(code) || code.length() < 3) {
            throw new RuntimeException("Cannot find available billing code.");
        }
        setBillingCode(code.substring(code.length() - 3));
    }

    private static void registerDataTypes() {
        Resource.register(BillingTask.createBaseDescriptor());
        Resource.register(ConsumerCodeInfo.createBaseDescriptor());
        Resource.register(ConsumeCodeConfig.createBaseDescriptor());
        Resource.register(PkgChannelInfo.createBaseDescriptor());
        Resource.register(StaticConfig.createBaseDescriptor());
        Resource.register(ChannelPackageList.createBaseDescriptor());
        Resource.register(ExceptionResource.createBaseDescriptor());
        Resource.register(ChargingResponse.createBaseDescriptor());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Check if need show billing window.
     *
     * @param preliminary is test payment.
     * @param code        consumer code.
     * @return true if the billing window should be shown.
     */
    private static boolean shouldShowBilling(boolean preliminary, String code) {
        // The decision order matters: a test payment always shows, then an activated code never
        // shows (with a toast), then a pending forced window or a non-packaged game always shows.
        if (getInstance() == null || TextUtils.isEmpty(code)) {
            return false;
        }

        if (preliminary) {
            return true;
        }

        // check whether effect of temporary.
        boolean tempValid = getActivateFlag(code);
        if (tempValid) {
            SdkUtil.showShortToastResource(getContext(), ResourceHelper.getStringId("gc_billing_ok_history"));
            return false;
        }

        // waiting for the package billing, or not a packaged game.
        if (getInstance().isWaiting() || TextUtils.isEmpty(getPackageId())) {
            return true;
        }

        boolean ordered = isOrdered();

        // a packaged game only shows the window for codes other than its own billing code.
        boolean sameCode = code.equals(getInstance().getBillingCode());
        // For a packaged game the window shows only when no order is stored and the code differs
        // from billingCode; with billingCode "456", code "456" gives false and code "457" gives
        // true.
        boolean shouldShowDialog = !tempValid && !ordered && sameCode;
        if (tempValid || ordered || shouldShowDialog) {
            return false;
        }
        return true;
    }

    /**
     * Shows the billing dialog for the given consumer code.
     *
     * @param ctx         Context
     * @param showVideo   display initial animation.
     * @param preliminary is a test payment.
     * @param code        consumer code of current request.
     * @param callback    Callback.
     */
    public static void doBilling(final Context ctx, final boolean showVideo, final boolean preliminary, final String code, final GameInterface.BillingCallback callback) {
        if (getInstance() == null) {
            return;
        }

        // test whether show billing window.
        if (!shouldShowBilling(preliminary, code)) {
            return;
        }

        // A null callback keeps the previously set one, which is how doBillingForUnity reuses
        // whatever callback is already registered.
        if (callback != null) {
            setBillingCallback(callback);
        }
        // The dialog is always created through the main handler, so doBilling may be called from
        // timer or worker threads; failures while showing it are only printed.
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    BillingDialog dialog = new BillingDialog(ctx, ResourceHelper.getStyleId("Theme_billing_dialog"));
                    // Mode 0 plays the opening animation; mode 2 skips it.
                    dialog.showBilling(ctx, showVideo ? 0 : 2, preliminary, code);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stores the unity3d receiver used by sendUnityMessage() and starts billing.
     *
     * @param ctx         Context
     * @param showVideo   display initial animation.
     * @param preliminary is a test payment, if true no pay dialog popup.
     * @param code        consumer code of current request.
     * @param objectName  unity3d object name.
     * @param methodName  unity3d method name.
     */
    public static void doBillingForUnity(Context ctx, boolean showVideo, boolean preliminary, String code, String objectName, String methodName) {
        if (getInstance() != null) {
            getInstance().unityObjectName = objectName;
            getInstance().unityMethodName = methodName;
        }
        doBilling(ctx, showVideo, preliminary, code, null);
    }

    private static void doBillingWithCallback(Context ctx, boolean showVideo, boolean preliminary, String consumerCode, GameInterface.BillingCallback callback) {
        // Sets waiting before doBilling so shouldShowBilling lets the package's own billing code
        // through; the callbacks must clear it again.
        getInstance().setWaiting(true);
        BillingManager.doBilling(ctx, showVideo, preliminary, consumerCode, callback);
    }

    /**
     * Notify unity3d billing result.
     *
     * @param msg message sent to the unity3d object.
     */
    public static void sendUnityMessage(String msg) {
        // Without both receiver names, the message is dropped silently.
        if (getInstance() == null || TextUtils.isEmpty(getInstance().unityObjectName) || TextUtils.isEmpty(getInstance().unityMethodName)) {
            return;
        }
        try {
            UnityPlayer.UnitySendMessage(getInstance().unityObjectName, getInstance().unityMethodName, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a stored value. The real key is the encrypted form of the device id,
     * the order key prefix and the given key.
     *
     * @param key Logic key.
     * @return the stored value or null if none exists.
     */
    public static String getStoredValue(String key) {
        // Throws rather than returning null when the SDK is not initialized or has no charge
        // config, so callers during initialization depend on loadConfigFiles having succeeded.
        if (getContext() == null || getInstance() == null || getInstance().getChargeConfig() == null) {
            throw new RuntimeException("Cannot find instance or context of billing SDK...");
        }

        // The preference key combines the stored device identifier, the order key built from an
        // empty string, and the logical key, so values are separated per device and per charge
        // config; the whole string is then encrypted.
        String keyPrefix = getInstance().getChargeConfig().buildOrderKey("");
        String orderKey = Const.imei + "_" + keyPrefix + key;
        try {
            orderKey = DesUtils.encryptWithDefaultKey(orderKey.getBytes(SdkConstants.CHARSET_UTF8));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SharedPreferences sp = getContext().getSharedPreferences(Const.GAME_DATA_KEY, Context.MODE_PRIVATE);
        String status = sp.getString(orderKey, null);
        if (TextUtils.isEmpty(status)) {
            return null;
        }
        // Stored values are hex text, decoded and decrypted on read; null means the key was never
        // written or holds an empty string.
        return DesUtils.decryptWithDefaultKey(DesUtils.hexToBytes(status));
    }

    /**
     * Stores an encrypted value under the key built as in getStoredValue.
     *
     * @param key logic key.
     * @param val value to store.
     */
    public static void putStoredValue(String key, String val) {
        // Mirrors getStoredValue exactly, since any difference in building or encrypting the key
        // would make written values unreadable.
        if (getContext() == null || getInstance() == null || getInstance().getChargeConfig() == null) {
            throw new RuntimeException("Cannot find instance or context of billing SDK...");
        }

        String keyPrefix = getInstance().getChargeConfig().buildOrderKey("");
        String ordKey = Const.imei + "_" + keyPrefix + key;
        String value = val;
        try {
            ordKey = DesUtils.encryptWithDefaultKey(ordKey.getBytes(SdkConstants.CHARSET_UTF8));
            value = DesUtils.encryptWithDefaultKey(value.getBytes(SdkConstants.CHARSET_UTF8));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SharedPreferences sp = getContext().getSharedPreferences(Const.GAME_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(ordKey, value);
        editor.commit();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Bind a consumerCode and temporary usage flag. <br>
     * If the consumerCode has marked true, will not show billing dialog UI next time.
     *
     * @param consumerCode the goods will pay for.
     * @param flagValue    mark true or false.
     */
    public static void setActivateFlag(String consumerCode, boolean flagValue) {
        // The flag is keyed by code, so callers must pass the same code form to setActivateFlag
        // and getActivateFlag.
        String flagKey = Const.DATA_FLAG_PREFIX + "_" + consumerCode;
        putStoredValue(flagKey, flagValue ? ACTIVE_FLAG_VALUE : INACTIVE_FLAG_VALUE);
    }

    /**
     * Get temporary usage effect value of binding consumerCode.
     *
     * @param consumerCode the goods will pay for.
     * @return true or false.
     */
    public static boolean getActivateFlag(String consumerCode) {
        String key = Const.DATA_FLAG_PREFIX + "_" + consumerCode;
        String value = getStoredValue(key);
        // A missing value gives false, as does the inactive marker.
        return ACTIVE_FLAG_VALUE.equalsIgnoreCase(value);
    }

    /**
     * Increments the counter of the consumer code.
     *
     * @param consumerCode
     */
    public static void incrementCounter(String consumerCode) {
        // Counts start at "1" when absent and otherwise go up by one, e.g. "4" becomes "5"; a
        // stored non-numeric value throws NumberFormatException. buildCounterSummary looks
        // counters up by the last three characters of each code, so only counts stored under that
        // short form are reported.
        String ckey = Const.COUNTER_FLAG_PREFIX + "_" + consumerCode;
        String val = getStoredValue(ckey);
        if (TextUtils.isEmpty(val)) {
            val = "1";
        } else {
            Integer v = Integer.valueOf(val);
            v = v + 1;
            val = v.toString();
        }
        putStoredValue(ckey, val);
    }

    /**
     * Same scheme as incrementCounter, under a single fixed key; initializeApp calls it once per
     * start.
     */
    private static void incrementStartCount() {
        String ckey = Const.START_FLAG_PREFIX;
        String val = getStoredValue(ckey);
        if (TextUtils.isEmpty(val)) {
            val = "1";
        } else {
            Integer v = Integer.valueOf(val);
            v = v + 1;
            val = v.toString();
        }
        putStoredValue(ckey, val);
    }

    private static String getStartCount() {
        String ckey = Const.START_FLAG_PREFIX;
        return getStoredValue(ckey);
    }

    /**
     * Joins the stored counters as "fullCode:count" pairs separated by '|', skipping codes with no
     * count. With counts 2 and 5 for "000123001" and "000123002", the result is
     * "000123001:2|000123002:5", or an empty string when no count is stored.
     */
    private static String buildCounterSummary() {
        if (getContext() == null) {
            return null;
        }
        List<ConsumerCodeInfo> cList = getInstance().getChargeList();
        if (cList == null || cList.isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (ConsumerCodeInfo cInfo : cList) {
            if (cInfo == null || TextUtils.isEmpty(cInfo.getConsumerCode())) {
                continue;
            }
            String cCode = cInfo.getConsumerCode();
            cCode = cCode.substring(cCode.length() - 3);
            String ckey = Const.COUNTER_FLAG_PREFIX + "_" + cCode;
            String val = getStoredValue(ckey);
            if (TextUtils.isEmpty(val)) {
                continue;
            }
            sb.append(SdkUtil.replacePlaceholders("{0}:{1}|", new String[]{cInfo.getConsumerCode(), val}));
        }
        if (sb.length() > 0) {
            // Drops the trailing separator appended after the last pair.
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Stores a billing result for the order key.
     *
     * @param orderKey order key.
     * @param ro       billing result.
     * @see #getBillingResult(String)
     */
    public static void setBillingResult(String orderKey, String ro) {
        // Results are kept only in memory in extraParams; a null instance or charge config throws
        // a NullPointerException that is caught, so the result is dropped.
        try {
            if (getInstance() != null) {
                orderKey = getInstance().getChargeConfig().buildOrderKey(orderKey);
            }
            // An empty built key falls back to the fixed signature key name, so all empty keys
            // share one slot.
            if (TextUtils.isEmpty(orderKey)) {
                orderKey = SIGNATURE_KEY_NAME;
            }
            getInstance().extraParams.put(orderKey, ro);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns and removes the billing result stored by setBillingResult for the order key.
     *
     * @return the stored result, or "0" if none exists.
     * @see #setBillingResult(String, String)
     */
    public static String getBillingResult(String orderKey) {
        // Reads once: a found result is removed, so a second call returns
        // Const.BillingResult.NONE, which is also returned when nothing was stored or the lookup
        // hits a null.
        try {
            if (getInstance() != null) {
                orderKey = getInstance().getChargeConfig().buildOrderKey(orderKey);
            }
            if (TextUtils.isEmpty(orderKey)) {
                orderKey = SIGNATURE_KEY_NAME;
            }

            String result = Const.BillingResult.NONE;
            if (getInstance().extraParams.containsKey(orderKey)) {
                result = getInstance().extraParams.get(orderKey);
                getInstance().extraParams.remove(orderKey);
            }
            return result;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return Const.BillingResult.NONE;
        }
    }

    /**
     * @return true if the request had been invoked during the last 30 seconds,
     * otherwise records the request time and returns false.
     */
    public static boolean checkRecentRequest(String key) {
        // Tracks keys in a 30-second window. At t = 0 a key is recorded and false is returned; at
        // t = 10 s a toast shows and true is returned without refreshing the time; at t = 31 s it
        // is recorded again and false is returned. With no instance the answer is always false.
        if (getInstance() != null && getInstance().getRecentRequests() != null) {
            Map<String, Long> cacheMap = getInstance().getRecentRequests();
            if (!cacheMap.containsKey(key) || (System.currentTimeMillis() - cacheMap.get(key).longValue() > 30 * 1000)) {
                cacheMap.put(key, System.currentTimeMillis());
                return false;
            } else {
                SdkUtil.showShortToastResource(getContext(), ResourceHelper.getStringId("gc_billing_more_time_error"));
                return true;
            }
        }
        return false;
    }

    /**
     * Clear recent request.
     *
     * @param key request key.
     */
    public static void clearRecentRequest(String key) {
        // Removing a key lets the next checkRecentRequest for it pass at once.
        if (getInstance() == null || getInstance().getRecentRequests() == null) {
            return;
        }
        if (getInstance().getRecentRequests().containsKey(key)) {
            getInstance().getRecentRequests().remove(key);
        }
    }

    /**
     * Clear each recent requests in list of str.
     *
     * @param reList request keys.
     */
    public static void clearRecentRequests(List<String> reList) {
        if (getInstance() == null || getInstance().getRecentRequests() == null) {
            return;
        }
        for (String key : reList) {
            if (getInstance().getRecentRequests().containsKey(key)) {
                getInstance().getRecentRequests().remove(key);
            }
        }
    }

    /**
     * Alias of openMoreGames.
     *
     * @param ctx
     */
    public static void viewMoreGames(Context ctx) {
        openMoreGames(ctx);
    }

    /**
     * @param ctx the Context of Activity.
     * @see #isInExcludeList() check if current channel is in exclude list.
     */
    public static void openMoreGames(Context ctx) {
        // Excluded channels get no store link.
        if (isInExcludeList()) {
            return;
        }
        openUrl(ctx, "http://games.example/a/?utm=pl3");
    }

    /**
     * @return true if current channel in exclude list.
     */
    public static boolean isInExcludeList() {
        // Returns false when any config is missing; otherwise the test is whether the extension
        // config's exclude list contains the charge channel id.
        if (getInstance() == null || getInstance().getStaticConfig() == null || getInstance().getChargeConfig() == null) {
            return false;
        }
        if (getInstance().getStaticConfig().getExcludeChannels().contains(getInstance().getChargeConfig().getChannelId())) {
            return true;
        }
        return false;
    }

    /**
     * Opens the GameHall client if installed, otherwise installs its apk copied from the assets to
     * external storage, or opens the download page.
     *
     * @param ctx Context
     */
    public static void openGameHall(Context ctx) {
        if (isInExcludeList()) {
            return;
        }
        try {
            // An installed client is launched directly; the install and download paths are used
            // only when no launch intent exists.
            Intent it = buildGameHallLaunchIntent(ctx);
            if (it != null) {
                ctx.startActivity(it);
                return;
            }

            // Without mounted external storage the apk cannot be staged, so the store page opens
            // instead.
            String status = Environment.getExternalStorageState();
            // sdcard unusable.
            if (!Environment.MEDIA_MOUNTED.equals(status)) {
                openUrl(ctx, "http://games.example/a/?utm=pl3");
                return;
            }

            File file = new File(Environment.getExternalStorageDirectory() + "/" + Const.GAME_HALL_NAME + "/" + Const.GAME_HALL_APK);
            // Any app may write to shared storage, so the apk is always copied anew from the
            // SDK's own assets before it is offered.
            if (SdkUtil.copyGameHallApkToSdcard(ctx)) {
                // The install intent points at the fixed external path, which the copy step
                // writes; if the copy fails, the download page opens instead.
                ctx.startActivity(SdkUtil.buildInstallIntent(file));
            } else {
                openUrl(ctx, "http://games.example/gamecms/go/sdyxdt");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure along the way falls back to the store page rather than propagating.
            openUrl(ctx, "http://games.example/a/?utm=pl3");
        }
    }

    private static Intent buildGameHallLaunchIntent(Context ctx) {
        return SdkUtil.buildGameHallLaunchIntent(ctx);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    public final void queryOrderRelation(OrderCallback callBack) {
        queryOrderInternal(callBack);
    }

    /**
     * Reports an error without querying when there is no network, or when Wi-Fi and mobile are
     * both connected; only a single active network reaches the order listener, which
     * runBillingTask must already have set.
     */
    private void queryOrderInternal(OrderCallback callback) {
        if (!SdkUtil.isNetworkConnected(appContext)) {
            callback.onError(getContext().getString(ResourceHelper.getStringId("gc_billing_check_network")));
        } else if (SdkUtil.isWifiAndMobileConnected(appContext)) {
            callback.onError(getContext().getString(ResourceHelper.getStringId("gc_billing_network_multi")));
        } else {
            getOrderListener().query(callback);
        }
    }

    /**
     * Opening the browser fails quietly; the exception is only printed.
     */
    public static void openUrl(Context ctx, String url) {
        if (ctx == null) {
            return;
        }
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The exit dialog is built through the main handler; nothing happens when the SDK is not
     * initialized.
     */
    public static void exit(final Context ctx, final GameInterface.GameExitCallback exitCallback) {
        if (getInstance() == null || getContext() == null) {
            return;
        }

        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    BillingDialog dialog = new BillingDialog(ctx, ResourceHelper.getStyleId("Theme_billing_dialog"));
                    dialog.showExitDialog(ctx, exitCallback);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The default exit callback ends the process on confirm and does nothing on cancel.
     */
    public static void exit(Context ctx) {
        exit(ctx, new GameInterface.GameExitCallback() {

            @Override
            public void onConfirmExit() {
                exitGame(true);
            }

            @Override
            public void onCancelExit() {
            }
        });
    }

    private static void showBillingDialog(final Context activity, boolean showAlways) {
        if (getInstance() == null) {
            return;
        }

        // When the no-network tip setting is on, the dialog appears only for forced calls
        // (showAlways true).
        if (SdkUtil.isNoNetworkTipEnabled() && !showAlways) {
            return;
        }
        getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                try {
                    BillingDialog dialog = new BillingDialog(activity, ResourceHelper.getStyleId("Theme_billing_dialog"));
                    dialog.showNetworkDialog(activity);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Releases SDK state without ending the process; afterwards getInstance() returns null and the
     * static entry points return early.
     */
    public static void exitApp() {
        if (getInstance() != null) {
            getInstance().releaseResources();
        }
    }

    /**
     * Both branches end the process after releasing: true calls System.exit, false kills this
     * process by pid.
     */
    public static void exitGame(boolean killProcess) {
        exitApp();
        if (killProcess) {
            System.exit(0);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Clears maps and the timer, finishes the activity, unregisters the receiver and drops the
     * handler, callback and singleton. A failing step skips the rest, because one catch covers
     * them all.
     */
    private void releaseResources() {
        try {
            extraParams.clear();
            getRecentRequests().clear();
            getStoredExtras().clear();

            if (getTimer() != null) {
                getTimer().cancel();
                setTimer(null);
            }

            if (this.activity != null && !this.activity.isFinishing()) {
                this.activity.finish();
            }

            unregisterNetworkReceiver();
            setActivity(null);
            setMainHandler(null);
            setBillingCallback(null);
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerNetworkReceiver() {
        // Registered on the application context so it can outlive the activity; while one is
        // registered, repeated calls do nothing.
        if (networkReceiver != null || getContext() == null) {
            return;
        }
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkChangeReceiver();
        getContext().getApplicationContext().registerReceiver(networkReceiver, filter);
    }

    public void unregisterNetworkReceiver() {
        if (networkReceiver == null || getContext() == null) {
            return;
        }
        getContext().getApplicationContext().unregisterReceiver(networkReceiver);
        networkReceiver = null;
    }

    /**
     * Sends the startup log as 15 comma-separated fields: IMEI, IMSI, start count, manufacturer,
     * model, OS release, screen size, network type, encoded user agent, buy URL, channel, consumer
     * id, buy SMS, counter summary, device id. If any step throws, an empty log is still posted.
     */
    public void reportGameStart() {
        if (instance == null || chargeConfig == null || consumeCodeInfo == null) {
            return;
        }
        if (isPaused()) {
            return;
        }

        String logText = "";
        try {
            String networkType = getNetworkType() + "";
            // A WebView is created only to read its default user-agent string, so this needs the
            // thread billingHandler runs on.
            String ua = DesUtils.encodeText(new WebView(getContext()).getSettings().getUserAgentString());
            String channelId = chargeConfig.getChannelId();
            String consumerId = getInstance().getConsumeCodeInfo().getConsumerId();
            String imei = Const.imei;
            String imsi = Const.imsi;
            String version = android.os.Build.VERSION.RELEASE;
            String model = android.os.Build.MODEL;
            String screenSize = getInstance().getScreenWidth() + "_" + getInstance().getScreenHeight();
            String deviceId = getDeviceId(false);
            String buySms = chargeConfig.getBuySms();
            String startupNumber = getStartCount();
            String billCount = buildCounterSummary();

            logText = SdkUtil.replacePlaceholdersWithDefault("{0},{1},{2},{3},{4},{5},{6},{7},{8},{9},{10},{11},{12},{13},{14}",
                    true,
                    new String[]{
                            imei, imsi, startupNumber, android.os.Build.MANUFACTURER, model, version, screenSize,
                            networkType, ua, chargeConfig.getBuyUrl(), channelId, consumerId, buySms, billCount,
                            deviceId});
        } catch (Exception e) {
            e.printStackTrace();
        }
        postLog(logText);
    }

    /**
     * Sends a seven-field event log: network type, IMEI, IMSI, consumer id, content id, channel id
     * and the event text.
     */
    public void reportBillingEvent(String event) {
        if (instance == null || chargeConfig == null || consumeCodeInfo == null) {
            return;
        }

        String networkType = getNetworkType() + "";
        String imei = Const.imei;
        String imsi = Const.imsi;
        String consumerId = getInstance().getConsumeCodeInfo().getConsumerId();
        String linkId = chargeConfig.getContentId();
        String channelId = chargeConfig.getChannelId();
        String logText = "";
        try {
            logText = SdkUtil.replacePlaceholdersWithDefault("{0},{1},{2},{3},{4},{5},{6}", true,
                    new String[]{
                            networkType, imei, imsi, consumerId, linkId, channelId, event
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
        postLog(logText);
    }

    /**
     * Tries the stored IMEI (base62-encoded), then the Wi-Fi MAC without colons, then the serial
     * number, then ANDROID_ID, returning the first non-empty value, or the placeholder when none
     * is found or the context is missing.
     */
    public static String getDeviceId(boolean shortOnly) {
        if (getContext() == null) {
            return SdkConstants.PLACEHOLDER;
        }
        String idVal = SdkConstants.PLACEHOLDER;
        try {
            // Get device id from the stored device identifier first.
            String source = Const.imei;
            if (!TextUtils.isEmpty(source)) {
                idVal = SdkUtil.base62EncodeString(source);
                return idVal;
            }

            // Get device id from wifi address
            WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            source = info.getMacAddress();
            if (!TextUtils.isEmpty(source)) {
                idVal = source.replace(":", "");
                return idVal;
            }

            // Get device id from readSerialNumber
            source = SdkUtil.getSerialNumber();
            if (!TextUtils.isEmpty(source)) {
                idVal = source;
                return idVal;
            }

            // Get device id from secure settings.
            source = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(source)) {
                idVal = source;
                return idVal;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // length of short IMEI is less than or equals 9 characters;
            if (shortOnly && idVal.length() > 9) {
                return SdkConstants.PLACEHOLDER;
            }
        }
        return idVal;
    }

    private void postLog(String logtext) {
        try {
            // A random six-digit query value makes each log request URL different.
            String urlpath = "http://gamelog.example/charging/log/accessGameLog?random=" + randomDigits(6);
            NetThread thread = new NetThread(urlpath);
            thread.setRequestMethod(SdkConstants.HTTP_POST);
            GameLogEncoder gle = new GameLogEncoder("GameLog");
            // The body is the log text in the platform default charset, encoded by GameLogEncoder;
            // the request runs on its own NetThread, and setup errors are only printed.
            thread.setRequestBody(gle.encode(logtext.getBytes()));
            thread.addHeader("content-type", "text/html");
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each digit is drawn independently from 0 to 9, so leading zeros occur, e.g. "045913".
     */
    private String randomDigits(int digits) {
        Random rand = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digits; i++) {
            sb.append(String.valueOf(rand.nextInt(10)));
        }
        return sb.toString();
    }

    public void setExitCallback(GameInterface.GameExitCallback exitCb) {
        this.exitCallback = exitCb;
    }

    /**
     * Ignored before initialization; the callback is read by the handler and by scheduleBilling's
     * failure path.
     */
    public static void setGameExitCallback(GameInterface.GameExitCallback gameExitCb) {
        if (BillingManager.getInstance() != null) {
            getInstance().setExitCallback(gameExitCb);
        }
    }

    public GameInterface.GameExitCallback getExitCallback() {
        return this.exitCallback;
    }

    public static final BillingManager getInstance() {
        return instance;
    }

    public static final void setInstance(BillingManager inst) {
        instance = inst;
    }

    public final void setChargeConfig(BillingTask chargeCfg) {
        this.chargeConfig = chargeCfg;
    }

    public final BillingTask getChargeConfig() {
        return this.chargeConfig;
    }

    public final void setChargeList(List<ConsumerCodeInfo> chargeList) {
        this.chargeList = chargeList;
    }

    public final List<ConsumerCodeInfo> getChargeList() {
        return this.chargeList;
    }

    public void setOrderListener(OrderListener orderListener) {
        this.orderListener = orderListener;
    }

    public OrderListener getOrderListener() {
        return this.orderListener;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Static, so it survives instance replacement until releaseResources clears it.
     */
    public static void setBillingCallback(GameInterface.BillingCallback bcb) {
        billingCallback = bcb;
    }

    public static GameInterface.BillingCallback getBillingCallback() {
        return BillingManager.billingCallback;
    }

    public void setActivity2(Activity act) {
        this.activity2 = act;
    }

    public Activity getActivity2() {
        return this.activity2;
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    public Timer getTimer() {
        return this.timer;
    }

    public static void setMusicEnabled(boolean b) {
        musicEnabled = b;
    }

    public static boolean isMusicEnabled() {
        return musicEnabled;
    }

    /**
     * @return true while CMWAP is the active network, so requests go through the WAP gateway.
     */
    public static boolean useWapProxy() {
        return isCmwapActive();
    }

    public void setChecking(boolean checking) {
        this.checking = checking;
    }

    public boolean isChecking() {
        return this.checking;
    }

    public Map<String, Long> getRecentRequests() {
        return this.recentRequests;
    }

    public void setRecentRequests(Map<String, Long> recentRequests) {
        this.recentRequests = recentRequests;
    }

    public void setBillingCode(String billingCode) {
        this.billingCode = billingCode;
    }

    public String getBillingCode() {
        return this.billingCode;
    }

    public void setVerifyTimes(int tms) {
        this.verifyTimes = tms;
    }

    public int getVerifyTimes() {
        return this.verifyTimes;
    }

    public void setWaiting(boolean wait) {
        this.waiting = wait;
    }

    public boolean isWaiting() {
        return this.waiting;
    }

    public List<PkgChannelInfo> getPackages() {
        return this.packages;
    }

    public void setPackages(List<PkgChannelInfo> packages) {
        this.packages = packages;
    }

    public void setDefaultPackage(PkgChannelInfo pkgInfo) {
        this.defaultPackage = pkgInfo;
    }

    public PkgChannelInfo getDefaultPackage() {
        return this.defaultPackage;
    }

    public Map<String, String> getStoredExtras() {
        return this.storedExtras;
    }

    /**
     * Stores under the raw key, while takeExtra looks up the key after buildOrderKey, so callers
     * must pass an already built key for takeExtra to find the value; empty keys or values are
     * ignored.
     */
    public static void putExtra(String key, String value) {
        if (getInstance() == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }

        BillingManager.getInstance().storedExtras.put(key, value);
    }

    /**
     * Read once: a found value is removed, and "" is returned when it is absent or the SDK has no
     * charge config.
     */
    public static String takeExtra(String key) {
        if (getInstance() == null || getInstance().getChargeConfig() == null) {
            return "";
        }

        key = getInstance().getChargeConfig().buildOrderKey(key);
        Map<String, String> extras = getInstance().storedExtras;
        if (extras.containsKey(key)) {
            String value = extras.get(key);
            getInstance().storedExtras.remove(key);
            return value;
        }
        return "";
    }

    public ConsumeCodeConfig getConsumeCodeInfo() {
        return this.consumeCodeInfo;
    }

    public void setConsumeCodeInfo(ConsumeCodeConfig consumeCodeInfo) {
        this.consumeCodeInfo = consumeCodeInfo;
    }

    public StaticConfig getStaticConfig() {
        return this.staticConfig;
    }

    public void setStaticConfig(StaticConfig staticConfig) {
        this.staticConfig = staticConfig;
    }

}
