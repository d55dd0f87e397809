/*
 * Builds a modal purchase dialog entirely in code and drives it through one payment attempt.
 * showBilling first picks a payment path: SMS, a CMWAP network request, or a
 * phone-number-plus-verification-code flow. It then finds the item by the last three characters of
 * its consumer code and shows the page for that path and the screen orientation. The action button
 * goes through onActionClick to the path's sender, which shows a busy animation, ignores repeats
 * that BillingManager reports as recent, and reports to the internal BillingCallback; that
 * callback records the result and forwards it to the game's callback. Other entry points show an
 * exit confirmation page or a no-network page. The page builders and the handlers share fields
 * such as billingType, pageIndex, actionButton and cancelIcon, so a page must be built before its
 * handlers run.
 */
package cn.cmgame.billing.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cmgame.billing.api.BillingManager;
import cn.cmgame.billing.api.GameInterface.BillingCallback;
import cn.cmgame.billing.api.GameInterface.GameExitCallback;
import cn.cmgame.billing.order.BillingTask;
import cn.cmgame.billing.order.ConsumerCodeInfo;
import cn.cmgame.billing.util.Const;
import cn.cmgame.sdk.sms.SimUtils;
import cn.cmgame.sdk.sms.SmsSendCallback;
import cn.cmgame.sdk.sms.SmsSender;
import cn.cmgame.sdk.util.SdkConstants.NetworkType;
import cn.cmgame.sdk.util.ResourceHelper;
import cn.cmgame.sdk.util.SdkUtil;

import java.util.Iterator;
import java.util.List;

/**
 * A Dialog whose UI is built from code rather than inflated layouts. Pages change by replacing the
 * content view with setContentView, so one instance moves through the payment, purchase
 * confirmation, verification, exit and no-network pages; only the contacts picker opens as a
 * separate AlertDialog.
 */
public class BillingDialog extends Dialog {
    /**
     * Host name that getSmsHost looks for followed by ":8080"; only that exact host-and-port text
     * is rewritten, and any other buy URL is returned as it is.
     */
    private static final String SERVER_HOST = "pay.billing.example";
    private static final String TAG = "BillingDialog";

    /**
     * Payment paths held in billingType. MODE_VERIFY is negative and is set by submitVerifyCode
     * once a verification code has been requested, so onActionClick and refreshPage then treat the
     * action button as the confirm step.
     */
    private static final int SMS_BILLING = 0;
    private static final int CMWAP_BILLING = 1;
    private static final int CODE_BILLING = 2;
    private static final int MODE_VERIFY = -3;

    /**
     * Length of the verification-code wait shown on the action button; with TICK_MILLIS of 1000
     * the label counts down in whole seconds until onFinish puts back the retry label.
     */
    private static final int COUNTDOWN_MILLIS = 60000; // 60s
    private static final int TICK_MILLIS = 1000; // 1s
    /**
     * Text sizes are applied in sp units by createTextView and createStyledButton, so they follow
     * the user's font scale and are not multiplied by the density in init.
     */
    private static final int LARGE_TEXT_SIZE = 25;
    private static final int MEDIUM_TEXT_SIZE = 20;
    private static final int TITLE_TEXT_SIZE = 18;
    private static final int SMALL_TEXT_SIZE = 16;
    /**
     * Orange used for the line with the item name on the payment and verification pages.
     */
    private static final int ACCENT_COLOR = Color.rgb(0xf7, 0xa1, 0x3a);
    private static final int DEFAULT_GAP = 5;

    /**
     * Replaced by every show method, so views, toasts and activity starts made afterwards use the
     * most recently passed context.
     */
    private Context mContext;

    /**
     * Layout sizes in density-independent units that init converts to pixels by multiplying by
     * BillingManager.getDensity(). The compound *= casts the float product back to int by
     * truncation, e.g. SMALL_MARGIN 5 at density 1.5 becomes 7, not 8.
     */
    private int TINY_MARGIN = 2;
    private int SMALL_MARGIN = 5;
    private int MEDIUM_MARGIN = 10;
    private int LARGE_MARGIN = 30;

    /**
     * Phone number accepted by submitVerifyCode. confirmVerifyCode sends it together with the
     * code, createPhoneInputScroll pre-fills it when the phone page is rebuilt, and it goes back
     * to null only after a confirmed payment.
     */
    private String phoneNumber;
    /**
     * Number of CMWAP requests made in the current run of requestCmwapBilling; it goes up before
     * each attempt and returns to 0 on success or once Const.RETRY_TIMES attempts have failed.
     */
    private int retryCount = 0;
    private GameExitCallback exitCallback;
    private BillingCallback billingCallback;
    /**
     * Which page is showing, as a PageId value. The layout builders set it, and the title bar's
     * cancel icon reads it at click time to decide whether to go back, cancel or exit.
     */
    private int pageIndex;
    /**
     * Created on first use by startCountdown and restarted, not recreated, on later calls;
     * verifyCountDown drives the seconds label and handlingCountDown the busy animation.
     */
    private CountDownTimer verifyCountDown;
    private CountDownTimer handlingCountDown;

    /**
     * Current payment path. After showBilling it changes to CODE_BILLING when an SMS send fails on
     * a connected non-CMWAP network, and to MODE_VERIFY when a code request succeeds.
     * createBottomButton and onActionClick both read it, so the button label and the click action
     * follow the latest value.
     */
    private int billingType;
    private String billingIndex;
    /**
     * When true, startBilling skips the already-paid check and a success does not set the activate
     * flag, so the item can be bought again. It also lets the package-name texts appear when
     * BillingManager.isOrdered() is true.
     */
    private boolean forceBilling;

    /**
     * Views from the most recently built page. Each builder overwrites them, so startCountdown,
     * submitVerifyCode and confirmVerifyCode act on the page currently shown; they need a page
     * holding these views to have been built first, or they dereference null.
     */
    private EditText phoneEditText;
    private EditText codeEditText;
    private Button actionButton;
    private ImageView cancelIcon;

    /**
     * Page identifiers stored in pageIndex. Each portrait and landscape pair shares one branch in
     * the cancel icon handler; a page id with no case there makes the cancel icon do nothing.
     */
    class PageId {
        public static final int PAGE_SMS_PORTRAIT     = 1;
        public static final int PAGE_SMS_LANDSCAPE    = 2;
        public static final int PAGE_CODE_PORTRAIT    = 3;
        public static final int PAGE_CODE_LANDSCAPE   = 4;
        public static final int PAGE_PURCHASE_PORTRAIT    = 5;
        public static final int PAGE_PURCHASE_LANDSCAPE   = 6;
        public static final int PAGE_EXIT_PORTRAIT    = 7;
        public static final int PAGE_EXIT_LANDSCAPE    = 8;
        public static final int PAGE_VERIFY_PORTRAIT    = 9;
        public static final int PAGE_VERIFY_LANDSCAPE    = 10;
        public static final int PAGE_NETWORK = 11;
        public static final int PAGE_RESERVED = 12;
    }

    /**
     * Button sizes and the title bar's top margin in dp, scaled to pixels in init together with
     * the margins above.
     */
    private int BUTTON_WIDTH = 300;
    private int SMALL_BUTTON_WIDTH = 220;
    private int BUTTON_HEIGHT = 90;
    private int TITLE_TOP_MARGIN = 15;

    /**
     * Taken from the configuration in init. Pages built later, including the ones swapped in by
     * callbacks, use this value even if the device rotates while the dialog is open.
     */
    private boolean isLandscape = false;

    /**
     * Unlike the themed constructor, this one runs init at once, so sizes and key handling are set
     * up before any show method runs.
     */
    public BillingDialog(Context context) {
        super(context);
        mContext = context;
        init();
    }

    /**
     * Does not call init; showBilling, showExitDialog and showNetworkDialog each call it
     * themselves before building a page.
     */
    public BillingDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }

    /**
     * Chooses the payment path, checks that the item exists, then starts the flow. On a device
     * where SimUtils reports no SIM support, SMS becomes CMWAP when BillingManager.isCmwapActive()
     * is true and CODE otherwise. CODE also becomes CMWAP when that is active, and CMWAP is kept
     * as passed. An unknown index dismisses the dialog and throws before init runs.
     */
    public void showBilling(Context context, int billingMode, boolean forceBilling, String billingIndex) {
        mContext = context;
        this.billingType = billingMode;
        if (billingType == SMS_BILLING && !SimUtils.isSimSupported(context)) {
            billingType = BillingManager.isCmwapActive() ? CMWAP_BILLING : CODE_BILLING;
        } else if (this.billingType == CODE_BILLING) {
            billingType = BillingManager.isCmwapActive() ? CMWAP_BILLING : CODE_BILLING;
        }
        this.forceBilling = forceBilling;
        this.billingIndex = billingIndex;
        ConsumerCodeInfo consumerCodeInfo = findBillingInfo(this.billingIndex);
        if (consumerCodeInfo == null) {
            dismiss();
            throw new RuntimeException("Cannot find billing information for billing index: " + this.billingIndex);
        }
        init();
        startBilling();
    }

    /**
     * Shows the exit confirmation page for the current orientation. The exit button leads to
     * onConfirmExit and the cancel icon to onCancelExit.
     */
    public void showExitDialog(Context context, GameExitCallback exitCallback) {
        mContext = context;
        this.exitCallback = exitCallback;
        init();
        setContentView(isLandscape ? createExitLayoutLandscape() : createExitLayout());
    }

    /**
     * Shows the page asking the user to turn networking on. The parameter shadows the field, so
     * the this. prefix is what stores it.
     */
    public void showNetworkDialog(Context mContext) {
        this.mContext = mContext;
        init();
        setContentView(createNetworkLayout());
    }

    /**
     * Converts the dp fields to pixels, reads the orientation and blocks dismissal.
     * setCancelable(false) stops Back and outside touches from closing the dialog, and the key
     * listener consumes the search key while returning false for every other key, so those get
     * normal handling.
     */
    private void init() {
        float density = BillingManager.getDensity();
        TINY_MARGIN *= density;
        MEDIUM_MARGIN *= density;
        SMALL_MARGIN *= density;
        LARGE_MARGIN *= density;
        BUTTON_WIDTH *= density;
        SMALL_BUTTON_WIDTH *= density;
        BUTTON_HEIGHT *= density;
        TITLE_TOP_MARGIN *= density;

        Configuration config = mContext.getResources().getConfiguration();
        isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        setCancelable(false);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });
    }

    /**
     * Ends early with an "already paid" toast when the item was bought before and the call is not
     * forced. Otherwise it installs the internal callback that every payment path reports to, then
     * shows the first page.
     */
    private void startBilling() {

        if (!forceBilling && BillingManager.getActivateFlag(billingIndex)) {
            SdkUtil.showShortToastResource(mContext, ResourceHelper.getStringId("gc_billing_ok_history"));
            dismiss();
            return;
        }

        // Every branch of this callback dismisses first, stores the result with BillingManager,
        // sends an "index|result" message and then forwards to the game's callback when one is
        // registered. Only success also increments the counter and, for unforced purchases, sets
        // the activate flag that is checked above.
        billingCallback = new BillingCallback() {
            public void onBillingSuccess(String index) {
                dismiss();
                BillingManager.setBillingResult(billingIndex, Const.BillingResult.SUCCESS);
                BillingManager.incrementCounter(billingIndex);
                BillingManager.sendUnityMessage(buildRecordKey(billingIndex, Const.BillingResult.SUCCESS));
                SdkUtil.showShortToastResource(BillingManager.getContext(), ResourceHelper.getStringId("gc_billing_ok"));
                if (!forceBilling) {
                    BillingManager.setActivateFlag(billingIndex, true);
                }
                if (BillingManager.getBillingCallback() != null) {
                    BillingManager.getBillingCallback().onBillingSuccess(index);
                }
            }

            public void onUserOperCancel(String index) {
                dismiss();
                BillingManager.setBillingResult(billingIndex, Const.BillingResult.CANCELLED);
                BillingManager.sendUnityMessage(buildRecordKey(billingIndex, Const.BillingResult.CANCELLED));
                if (BillingManager.getBillingCallback() != null) {
                    BillingManager.getBillingCallback().onUserOperCancel(index);
                }
            }

            public void onBillingFail(String index) {
                dismiss();
                BillingManager.setBillingResult(billingIndex, Const.BillingResult.FAILED);
                BillingManager.sendUnityMessage(buildRecordKey(billingIndex, Const.BillingResult.FAILED));
                SdkUtil.showShortToastResource(BillingManager.getContext(), ResourceHelper.getStringId("gc_billing_fail"));
                if (BillingManager.getBillingCallback() != null) {
                    BillingManager.getBillingCallback().onBillingFail(index);
                }
            }
        };
        refreshPage();
    }

    /**
     * Joins the index and the result with "|", e.g. index "005" and result constant R give
     * "005|R".
     */
    private String buildRecordKey(String index, String result) {
        return new StringBuilder().append(index).append("|").append(result).toString();
    }

    /**
     * When a BillingManager instance exists and the device is online, reports the purchase attempt
     * and, on the SMS path only, requests a charging code; offline both steps are skipped. It then
     * builds the page for billingType and the orientation. The continue button on the purchase
     * page also calls this, so going back to payment repeats the report.
     */
    private void refreshPage() {
        if (BillingManager.getInstance() != null && SdkUtil.isNetworkConnected(mContext)) {
            String consumerCode = findBillingInfo(billingIndex).getConsumerCode();
            if (billingType == SMS_BILLING) {
                BillingManager.getInstance().getChargeConfig().requestChargingCode(consumerCode);
            }
            BillingManager.getInstance().reportBillingEvent(consumerCode);
        }

        LinearLayout contentView = null;
        switch(billingType) {
            case SMS_BILLING:
            case CMWAP_BILLING:
            if(isLandscape) {
                contentView = createSmsInfoLayoutLandscape();
            } else {
                contentView = createSmsInfoLayout();
            }
            break;

            case CODE_BILLING:
            if (isLandscape) {
                contentView = createCodeLayoutLandscape();
            } else {
                contentView = createCodeLayout();
            }
            break;

            case MODE_VERIFY:
            if (isLandscape) {
                contentView = createVerifyLayoutLandscape();
            } else {
                contentView = createVerifyLayout();
            }
            break;

            // An unrecognised billingType leaves contentView null, so the dialog keeps its current
            // content.
            default:
            break;
        }

        if (contentView != null) {
            setContentView(contentView);
        }

    }

    /**
     * Base for every page: vertical, wrapping its content, with the small background drawable.
     * Padding is set to zero after the background because a background drawable can bring its own
     * padding.
     */
    private LinearLayout createRootLayout() {
        LinearLayout rootLayout = new LinearLayout(mContext);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayout.removeAllViews();
        rootLayout.setLayoutParams(layoutParams);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundDrawable(ResourceHelper.getDrawable("gc_bg_small"));
        rootLayout.setPadding(0, 0, 0, 0);
        return rootLayout;
    }

    /**
     * Confirmation page shown when the cancel icon is pressed on a payment page. The green button
     * goes back to payment through refreshPage and the red one cancels the purchase.
     */
    public LinearLayout createPurchaseLayout() {
        pageIndex = PageId.PAGE_PURCHASE_PORTRAIT;
        LinearLayout purchaseLayout = createRootLayout();
        purchaseLayout.addView(createTitleBar());
        purchaseLayout.addView(createLogoRow());
        purchaseLayout.addView(createMoreGamesRow());
        purchaseLayout.addView(createTextView(ResourceHelper.getStringSafe("gc_billing_require"), TITLE_TEXT_SIZE, LARGE_MARGIN, SMALL_MARGIN, true, Color.BLACK));
        purchaseLayout.addView(createPurchaseButtons());
        return purchaseLayout;
    }

    /**
     * When BillingManager.isInExcludeList() is true this returns the portrait page, which sets
     * pageIndex to the portrait id; the cancel icon treats both ids the same, so the behaviour
     * does not change.
     */
    public LinearLayout createPurchaseLayoutLandscape() {
        if (BillingManager.isInExcludeList()) {
            return createPurchaseLayout();
        }

        pageIndex = PageId.PAGE_PURCHASE_LANDSCAPE;
        LinearLayout purchaseLayout = createRootLayout();
        LinearLayout center = new LinearLayout(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, MEDIUM_MARGIN, 0, SMALL_MARGIN);
        center.setLayoutParams(layoutParams);
        center.setOrientation(LinearLayout.HORIZONTAL);
        center.setGravity(Gravity.CENTER);
        LinearLayout logoRow = createLogoRow();
        LinearLayout moreRow = createMoreGamesRow();
        LinearLayout.LayoutParams weightParam1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams weightParam2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The logo row and the more-games row share the middle row with weights 2 and 1, each with
        // LARGE_MARGIN on both sides.
        weightParam1.weight = 2;
        weightParam2.weight = 1;
        weightParam1.setMargins(LARGE_MARGIN, 0, LARGE_MARGIN, 0);
        weightParam2.setMargins(LARGE_MARGIN, 0, LARGE_MARGIN, 0);
        logoRow.setLayoutParams(weightParam1);
        moreRow.setLayoutParams(weightParam2);
        center.addView(logoRow);
        center.addView(moreRow);

        purchaseLayout.addView(createTitleBar());
        purchaseLayout.addView(center);
        purchaseLayout.addView(createTextView(ResourceHelper.getStringSafe("gc_billing_require"), TITLE_TEXT_SIZE, LARGE_MARGIN, SMALL_MARGIN, true, Color.BLACK));
        purchaseLayout.addView(createPurchaseButtons());
        return purchaseLayout;
    }

    /**
     * Exit confirmation page. On excluded builds a large exit tip takes the place of the
     * more-games row.
     */
    public LinearLayout createExitLayout() {
        pageIndex = PageId.PAGE_EXIT_PORTRAIT;
        LinearLayout exitLayout = createRootLayout();
        exitLayout.addView(createTitleBar());
        exitLayout.addView(createLogoRow());

        if (BillingManager.isInExcludeList()) {
            exitLayout.addView(createTextView(ResourceHelper.getStringSafe("gc_billing_exit_tip"), LARGE_TEXT_SIZE, LARGE_MARGIN, SMALL_MARGIN, true, Color.BLACK));
        } else {
            exitLayout.addView(createMoreGamesRow());
        }

        exitLayout.addView(createExitButton());
        return exitLayout;
    }

    /**
     * Same arrangement as createPurchaseLayoutLandscape, with the exit button in place of the
     * purchase buttons and equal top and bottom margins on the middle row.
     */
    public LinearLayout createExitLayoutLandscape() {
        if (BillingManager.isInExcludeList()) {
            return createExitLayout();
        }

        pageIndex = PageId.PAGE_EXIT_LANDSCAPE;
        LinearLayout exitLayout = createRootLayout();
        LinearLayout center = new LinearLayout(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, MEDIUM_MARGIN, 0, MEDIUM_MARGIN);
        center.setLayoutParams(layoutParams);
        center.setOrientation(LinearLayout.HORIZONTAL);
        center.setGravity(Gravity.CENTER);
        LinearLayout logoRow = createLogoRow();
        LinearLayout moreRow = createMoreGamesRow();
        LinearLayout.LayoutParams weightParam1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams weightParam2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        weightParam1.weight = 2;
        weightParam2.weight = 1;
        weightParam1.setMargins(LARGE_MARGIN, 0, LARGE_MARGIN, 0);
        weightParam2.setMargins(LARGE_MARGIN, 0, LARGE_MARGIN, 0);
        logoRow.setLayoutParams(weightParam1);
        moreRow.setLayoutParams(weightParam2);
        center.addView(logoRow);
        center.addView(moreRow);

        exitLayout.addView(createTitleBar());
        exitLayout.addView(center);
        exitLayout.addView(createExitButton());
        return exitLayout;
    }

    /**
     * Red button of a fixed pixel size, centred, with twice LARGE_MARGIN on each side. A null
     * listener installs the default exit action: dismiss, BillingManager.exitApp(), then
     * onConfirmExit when an exit callback was given. createNetworkLayout passes null and then
     * replaces that listener.
     */
    private Button createActionButton(int width, int height, final int textId, final View.OnClickListener clickListener) {
        Button button = createStyledButton(ResourceHelper.getDrawableId("gc_billing_red_selector"), textId);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.setMargins(LARGE_MARGIN * 2, MEDIUM_MARGIN, LARGE_MARGIN * 2, LARGE_MARGIN);
        button.setGravity(Gravity.CENTER);
        button.setLayoutParams(layoutParams);

        if (clickListener == null) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dismiss();
                    BillingManager.exitApp();
                    if (exitCallback != null) {
                        exitCallback.onConfirmExit();
                    }
                }
            });
        } else {
            button.setOnClickListener(clickListener);
        }
        return button;
    }

    private Button createExitButton() {
        return createActionButton(BUTTON_WIDTH, BUTTON_HEIGHT, ResourceHelper.getStringId("gc_billing_dialog_exit"), null);
    }

    /**
     * The two columns share one LayoutParams object with weight 1, so the green and red buttons
     * split the row in half. Green rebuilds the payment page; red dismisses and reports
     * onUserOperCancel when a callback is set.
     */
    private LinearLayout createPurchaseButtons() {
        LinearLayout buttonLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        param.setMargins(SMALL_MARGIN, LARGE_MARGIN, SMALL_MARGIN, LARGE_MARGIN);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        buttonLayout.setLayoutParams(param);

        LinearLayout.LayoutParams weightParam1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        weightParam1.weight = 1;

        LinearLayout continueLayout = new LinearLayout(mContext);
        continueLayout.setOrientation(LinearLayout.VERTICAL);
        continueLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        continueLayout.setLayoutParams(weightParam1);
        Button continueButton = createStyledButton(ResourceHelper.getDrawableId("gc_billing_green_selector"), ResourceHelper.getStringId("gc_billing_dialog_cancel"));
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                refreshPage();
            }
        });
        continueLayout.addView(continueButton);

        LinearLayout rejectLayout = new LinearLayout(mContext);
        rejectLayout.setOrientation(LinearLayout.VERTICAL);
        rejectLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        rejectLayout.setLayoutParams(weightParam1);
        Button cancelButton = createStyledButton(ResourceHelper.getDrawableId("gc_billing_red_selector"), ResourceHelper.getStringId("gc_billing_dialog_reject"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
                if (billingCallback != null) {
                    billingCallback.onUserOperCancel(billingIndex);
                }
            }
        });
        rejectLayout.addView(cancelButton);

        buttonLayout.addView(continueLayout);
        buttonLayout.addView(rejectLayout);
        return buttonLayout;
    }

    /**
     * Two tappable icons with captions, one opening more games and one opening the game hall. On
     * excluded builds the row is returned empty but keeps its margins, so the spacing around it
     * stays the same.
     */
    private LinearLayout createMoreGamesRow() {
        LinearLayout moreGameLayout = new LinearLayout(mContext);
        moreGameLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        param.setMargins(SMALL_MARGIN, MEDIUM_MARGIN, SMALL_MARGIN, SMALL_MARGIN);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        moreGameLayout.setLayoutParams(param);

        if (BillingManager.isInExcludeList()) {
            return moreGameLayout;
        }

        LinearLayout.LayoutParams weightParam1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        weightParam1.weight = 1;

        LinearLayout moreLayout = new LinearLayout(mContext);
        moreLayout.setOrientation(LinearLayout.VERTICAL);
        moreLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        moreLayout.setLayoutParams(weightParam1);
        ImageView moreImageView = new ImageView(mContext);
        moreImageView.setImageResource(ResourceHelper.getDrawableId("gc_more_game"));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

        moreImageView.setLayoutParams(layoutParams);
        moreImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                BillingManager.openMoreGames(mContext);
            }
        });
        moreLayout.addView(moreImageView);
        moreLayout.addView(createTextView(ResourceHelper.getStringSafe("gc_billing_more"), SMALL_TEXT_SIZE, SMALL_MARGIN, 0, true, Color.BLACK));

        LinearLayout hallLayout = new LinearLayout(mContext);
        hallLayout.setOrientation(LinearLayout.VERTICAL);
        hallLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        hallLayout.setLayoutParams(weightParam1);
        ImageView hallImageView = new ImageView(mContext);
        hallImageView.setImageResource(ResourceHelper.getDrawableId("gc_gamehall"));
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        hallImageView.setLayoutParams(layoutParams);
        hallImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                BillingManager.openGameHall(mContext);
            }
        });
        hallLayout.addView(hallImageView);
        hallLayout.addView(createTextView(ResourceHelper.getStringSafe("gc_billing_gamehall"), SMALL_TEXT_SIZE, SMALL_MARGIN, 0, true, Color.BLACK));

        moreGameLayout.addView(moreLayout);
        moreGameLayout.addView(hallLayout);
        return moreGameLayout;
    }

    /**
     * Portrait page for the SMS and CMWAP paths. The scroll view gets weight 1 so it takes the
     * height left over, and the bottom button stays below it.
     */
    private LinearLayout createSmsInfoLayout() {
        pageIndex = PageId.PAGE_SMS_PORTRAIT;
        LinearLayout smsInfoLayout = createRootLayout();
        smsInfoLayout.addView(createTitleBar());
        smsInfoLayout.addView(createLogoRow());
        ScrollView scrollView = createSmsInfoScroll();

        LinearLayout.LayoutParams weightParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        weightParam.weight = 1;
        scrollView.setLayoutParams(weightParam);
        smsInfoLayout.addView(scrollView);
        smsInfoLayout.addView(createBottomButton(BUTTON_WIDTH, BUTTON_HEIGHT));
        return smsInfoLayout;
    }

    /**
     * Landscape SMS/CMWAP page. The scrolling details take the weighted left column; the logo and
     * the narrower SMALL_BUTTON_WIDTH action button sit in a right column sized to its content.
     */
    private LinearLayout createSmsInfoLayoutLandscape() {
        pageIndex = PageId.PAGE_SMS_LANDSCAPE;
        LinearLayout smsInfoLayout = createRootLayout();
        smsInfoLayout.addView(createTitleBar());
        LinearLayout center = new LinearLayout(mContext);
        center.setOrientation(LinearLayout.HORIZONTAL);
        center.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        center.setPadding(0, 0, MEDIUM_MARGIN * 2, MEDIUM_MARGIN * 2);
        LinearLayout part1 = new LinearLayout(mContext);
        LinearLayout.LayoutParams weightParam1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        weightParam1.weight = 1;
        part1.setLayoutParams(weightParam1);
        part1.setOrientation(LinearLayout.VERTICAL);
        part1.setGravity(Gravity.CENTER_VERTICAL);
        ScrollView scrollView = createSmsInfoScroll();
        part1.addView(scrollView);
        LinearLayout part2 = new LinearLayout(mContext);
        part2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        part2.setOrientation(LinearLayout.VERTICAL);
        part2.setGravity(Gravity.CENTER_VERTICAL);
        part2.addView(createLogoRow());
        part2.addView(createBottomButton(SMALL_BUTTON_WIDTH, BUTTON_HEIGHT));
        center.addView(part1);
        center.addView(part2);
        smsInfoLayout.addView(center);
        return smsInfoLayout;
    }

    /**
     * Portrait phone-number page for CODE_BILLING, with the same frame as createSmsInfoLayout and
     * the phone input in the scroll area.
     */
    private LinearLayout createCodeLayout() {
        pageIndex = PageId.PAGE_CODE_PORTRAIT;
        LinearLayout codeLayout = createRootLayout();
        codeLayout.addView(createTitleBar());
        codeLayout.addView(createLogoRow());
        ScrollView scrollView = createPhoneInputScroll();
        LinearLayout.LayoutParams weightParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        weightParam.weight = 1;
        scrollView.setLayoutParams(weightParam);
        codeLayout.addView(scrollView);
        codeLayout.addView(createBottomButton(BUTTON_WIDTH, BUTTON_HEIGHT));
        return codeLayout;
    }

    /**
     * Landscape counterpart of createCodeLayout, arranged like createSmsInfoLayoutLandscape.
     */
    private LinearLayout createCodeLayoutLandscape() {
        pageIndex = PageId.PAGE_CODE_LANDSCAPE;
        LinearLayout smsInfoLayout = createRootLayout();
        smsInfoLayout.addView(createTitleBar());
        LinearLayout center = new LinearLayout(mContext);
        center.setOrientation(LinearLayout.HORIZONTAL);
        center.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        center.setPadding(0, 0, MEDIUM_MARGIN * 2, MEDIUM_MARGIN * 2);
        LinearLayout part1 = new LinearLayout(mContext);
        LinearLayout.LayoutParams weightParam1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        weightParam1.weight = 1;
        part1.setLayoutParams(weightParam1);
        part1.setOrientation(LinearLayout.VERTICAL);
        part1.setGravity(Gravity.CENTER_VERTICAL);
        ScrollView scrollView = createPhoneInputScroll();
        part1.addView(scrollView);

        LinearLayout part2 = new LinearLayout(mContext);
        part2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        part2.setOrientation(LinearLayout.VERTICAL);
        part2.setGravity(Gravity.CENTER_VERTICAL);
        part2.addView(createLogoRow());
        part2.addView(createBottomButton(SMALL_BUTTON_WIDTH, BUTTON_HEIGHT));
        center.addView(part1);
        center.addView(part2);
        smsInfoLayout.addView(center);
        return smsInfoLayout;
    }

    /**
     * Portrait page for typing in the received verification code. It is built after
     * submitVerifyCode succeeds, and its button goes to confirmVerifyCode because billingType is
     * MODE_VERIFY by then.
     */
    private LinearLayout createVerifyLayout() {
        pageIndex = PageId.PAGE_VERIFY_PORTRAIT;
        LinearLayout verifyLayout = createRootLayout();
        verifyLayout.addView(createTitleBar());
        verifyLayout.addView(createLogoRow());
        ScrollView scrollView = createVerifyInfoScroll();

        LinearLayout.LayoutParams weightParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        weightParam.weight = 1;
        scrollView.setLayoutParams(weightParam);
        verifyLayout.addView(scrollView);
        verifyLayout.addView(createBottomButton(BUTTON_WIDTH, BUTTON_HEIGHT));
        return verifyLayout;
    }

    /**
     * Landscape counterpart of createVerifyLayout, arranged like the other landscape payment
     * pages.
     */
    private LinearLayout createVerifyLayoutLandscape() {
        pageIndex = PageId.PAGE_VERIFY_LANDSCAPE;
        LinearLayout smsInfoLayout = createRootLayout();
        smsInfoLayout.addView(createTitleBar());
        LinearLayout center = new LinearLayout(mContext);
        center.setOrientation(LinearLayout.HORIZONTAL);
        center.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        center.setPadding(0, 0, MEDIUM_MARGIN * 2, MEDIUM_MARGIN * 2);
        LinearLayout part1 = new LinearLayout(mContext);
        LinearLayout.LayoutParams weightParam1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        weightParam1.weight = 1;
        part1.setLayoutParams(weightParam1);
        part1.setOrientation(LinearLayout.VERTICAL);
        part1.setGravity(Gravity.CENTER_VERTICAL);
        ScrollView scrollView = createVerifyInfoScroll();
        part1.addView(scrollView);
        LinearLayout part2 = new LinearLayout(mContext);
        part2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        part2.setOrientation(LinearLayout.VERTICAL);
        part2.setGravity(Gravity.CENTER_VERTICAL);
        part2.addView(createLogoRow());
        part2.addView(createBottomButton(SMALL_BUTTON_WIDTH, BUTTON_HEIGHT));
        center.addView(part1);
        center.addView(part2);
        smsInfoLayout.addView(center);
        return smsInfoLayout;
    }

    /**
     * Item details plus a new verification code field. codeEditText is replaced here, so
     * confirmVerifyCode reads the field on the page currently shown. If the item can no longer be
     * found, the dialog is dismissed and null is returned.
     */
    private ScrollView createVerifyInfoScroll() {
        ScrollView scrollView = new ScrollView(mContext);
        LinearLayout layout = new LinearLayout(mContext);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.TOP);

        // The package name fills the first line's placeholder only for forced purchases while
        // BillingManager.isOrdered() is true; otherwise the placeholder gets an empty string.
        boolean forOrder = forceBilling && BillingManager.isOrdered();
        String packageName = forOrder ? BillingManager.getPackageName() : "";

        String desc1 = ResourceHelper.getStringSafe("gc_billing_info_sms_1");
        layout.addView(createTextLine(SdkUtil.replacePlaceholders(desc1, new String[] { packageName})));
        ConsumerCodeInfo consumerCodeInfo = findBillingInfo(billingIndex);
        if (consumerCodeInfo == null) {
            dismiss();
            return null;
        }

        String desc6 = ResourceHelper.getStringSafe("gc_billing_info_sms_6");
        layout.addView(createTextView(SdkUtil.replacePlaceholders(desc6, new String[] { consumerCodeInfo.getConsumerName()}), LARGE_TEXT_SIZE,
                LARGE_MARGIN, SMALL_MARGIN, false, ACCENT_COLOR));

        layout.addView(createPriceText(consumerCodeInfo));

        layout.addView(createTextView(ResourceHelper.getStringSafe("gc_billing_net_verifycode"), SMALL_TEXT_SIZE, LARGE_MARGIN, TINY_MARGIN, false, Color.GRAY));
        codeEditText = new EditText(mContext);
        LinearLayout.LayoutParams codeParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        codeParam.setMargins(LARGE_MARGIN, 0, LARGE_MARGIN, 0);
        codeEditText.setLayoutParams(codeParam);
        layout.addView(codeEditText);
        layout.addView(createTextView(ResourceHelper.getStringSafe("gc_billing_net_verifycode_2"), SMALL_TEXT_SIZE, LARGE_MARGIN, TINY_MARGIN, false, Color.GRAY));

        scrollView.addView(layout);
        return scrollView;
    }

    /**
     * Centred small logo; tapping it opens the game hall, as the game hall icon does.
     */
    private LinearLayout createLogoRow() {
        LinearLayout layout = new LinearLayout(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, MEDIUM_MARGIN, 0, 0);
        layout.setLayoutParams(layoutParams);
        ImageView imageView = new ImageView(mContext);
        imageView.setImageDrawable(ResourceHelper.getDrawable("gc_cmgc_logo_s"));
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                BillingManager.openGameHall(mContext);
            }
        });

        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(imageView);
        return layout;
    }

    /**
     * Item details for the SMS and CMWAP paths: an intro line, the item name in the accent colour,
     * the price, then one closing line picked by the first match among an ordered purchase, the
     * CMWAP path and the plain SMS path.
     */
    private ScrollView createSmsInfoScroll() {
        ScrollView scrollView = new ScrollView(mContext);
        LinearLayout layout = new LinearLayout(mContext);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.TOP);

        boolean forOrder = forceBilling && BillingManager.isOrdered();
        String packageName = forOrder ? BillingManager.getPackageName() : "";
        String desc1 = ResourceHelper.getStringSafe("gc_billing_info_sms_1");
        layout.addView(createTextLine(SdkUtil.replacePlaceholders(desc1, new String[] { packageName})));
        ConsumerCodeInfo consumerCodeInfo = findBillingInfo(billingIndex);
        if (consumerCodeInfo == null) {
            dismiss();
            return null;
        }

        String desc6 = ResourceHelper.getStringSafe("gc_billing_info_sms_6");
        layout.addView(createTextView(SdkUtil.replacePlaceholders(desc6, new String[] { consumerCodeInfo.getConsumerName()}), LARGE_TEXT_SIZE,
                LARGE_MARGIN, SMALL_MARGIN, false, ACCENT_COLOR));

        layout.addView(createPriceText(consumerCodeInfo));

        if (forOrder) {
            String desc5 = ResourceHelper.getStringSafe("gc_billing_info_sms_a");
            layout.addView(createTextLine(SdkUtil.replacePlaceholders(desc5, new String[] { packageName})));
        } else if (billingType == CMWAP_BILLING) {
            layout.addView(createTextLine(ResourceHelper.getStringSafe("gc_billing_info_sms_9")));
        } else {
            layout.addView(createTextLine(ResourceHelper.getStringSafe("gc_billing_info_sms_8")));
        }

        // The SMS number, content id and SMS code come from BillingManager's own consume-code
        // info, not from the item found above, and each line is left out when its value is empty.
        String sms = BillingManager.getInstance().getConsumeCodeInfo().getSmsNumber();
        if (!TextUtils.isEmpty(sms)) {
            layout.addView(createTextView(SdkUtil.replacePlaceholders(ResourceHelper.getStringSafe("gc_billing_info_sms_2"), new String[] { sms}), SMALL_TEXT_SIZE, LARGE_MARGIN, SMALL_MARGIN, false, Color.GRAY));
        }
        String contentId = BillingManager.getInstance().getConsumeCodeInfo().getContentId();
        if (!TextUtils.isEmpty(contentId)) {
            layout.addView(createTextView(SdkUtil.replacePlaceholders(ResourceHelper.getStringSafe("gc_billing_info_sms_3"), new String[] { contentId}), SMALL_TEXT_SIZE, LARGE_MARGIN, TINY_MARGIN, false, Color.GRAY));
        }
        String smsCode = BillingManager.getInstance().getConsumeCodeInfo().getSmsCodeValue();
        if (!TextUtils.isEmpty(smsCode)) {
            layout.addView(createTextView(SdkUtil.replacePlaceholders(ResourceHelper.getStringSafe("gc_billing_info_sms_4"), new String[] { smsCode}), SMALL_TEXT_SIZE, LARGE_MARGIN, TINY_MARGIN, false, Color.GRAY));
        }

        scrollView.addView(layout);
        return scrollView;
    }

    /**
     * Builds the CODE_BILLING body: item details, an HTML tip, a single-line phone field with a
     * contacts button, and the same optional SMS number, content id and code lines as the SMS
     * page. phoneEditText is replaced here and pre-filled with the number from an earlier attempt.
     */
    private ScrollView createPhoneInputScroll() {
        ScrollView scrollView = new ScrollView(mContext);
        LinearLayout codeLayout = new LinearLayout(mContext);
        codeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        codeLayout.setOrientation(LinearLayout.VERTICAL);
        codeLayout.setGravity(Gravity.TOP);

        boolean forOrder = forceBilling && BillingManager.isOrdered();
        String packageName = forOrder ? BillingManager.getPackageName() : "";
        String desc1 = ResourceHelper.getStringSafe("gc_billing_info_sms_1");
        codeLayout.addView(createTextLine(SdkUtil.replacePlaceholders(desc1, new String[] { packageName})));
        ConsumerCodeInfo consumerCodeInfo = findBillingInfo(billingIndex);
        if (consumerCodeInfo == null) {
            dismiss();
            return null;
        }

        String desc6 = ResourceHelper.getStringSafe("gc_billing_info_sms_6");
        codeLayout.addView(createTextView(SdkUtil.replacePlaceholders(desc6, new String[] { consumerCodeInfo.getConsumerName()}),
                LARGE_TEXT_SIZE,
                LARGE_MARGIN,
                SMALL_MARGIN, false, ACCENT_COLOR));

        codeLayout.addView(createPriceText(consumerCodeInfo));

        if (forOrder) {
            String desc5 = ResourceHelper.getStringSafe("gc_billing_info_sms_a");
            codeLayout.addView(createTextLine(SdkUtil.replacePlaceholders(desc5, new String[] { packageName})));
        }

        String desc7 = ResourceHelper.getStringSafe("gc_billing_net_phone");
        String origin = ResourceHelper.getStringSafe("gc_billing_net_phone_2");
        // The inner phrase is wrapped in a red font tag, which Html.fromHtml below turns into
        // colour inside the tip.
        String phone = new StringBuilder().append("<font color='#E00808'>").append(origin).append("</font>").toString();
        desc7 = SdkUtil.replacePlaceholders(desc7, new String[] {phone});
        TextView phoneTip = createHtmlTextView(Html.fromHtml(desc7), SMALL_TEXT_SIZE, MEDIUM_MARGIN);
        phoneTip.setFocusable(true);
        phoneTip.setFocusableInTouchMode(true);
        codeLayout.addView(phoneTip);

        LinearLayout phoneLayout = new LinearLayout(mContext);
        phoneLayout.setOrientation(LinearLayout.HORIZONTAL);
        phoneLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param1.weight = 1;
        param2.weight = 0;
        param2.setMargins(0, 0, SMALL_MARGIN, SMALL_MARGIN);
        phoneEditText = new EditText(mContext);
        phoneEditText.setLayoutParams(param1);
        phoneEditText.setSingleLine(true);
        Button contactButton = createStyledButton(ResourceHelper.getDrawableId("gc_billing_blue_selector"), ResourceHelper.getStringId("gc_billing_net_contacts"));
        contactButton.setLayoutParams(param2);
        phoneLayout.addView(phoneEditText);
        phoneLayout.addView(contactButton);
        phoneLayout.setPadding(LARGE_MARGIN, SMALL_MARGIN, MEDIUM_MARGIN, 0);

        if (mContext != null && !TextUtils.isEmpty(phoneNumber)) {
            phoneEditText.setText(phoneNumber);
        }

        // Contacts are read once while the page is built. Pressing the button when the list is
        // null or empty shows a long toast instead of the picker.
        final List<String> contacts = SdkUtil.getContactPhoneNumbers(mContext);
        contactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (contacts != null && contacts.size() > 0) {
                    // The picker lists the extractNames output with the first entry pre-selected,
                    // and the chosen position is used to index contacts, so both lists must be in
                    // the same order.
                    final String[] namedItems = SdkUtil.extractNames(contacts);
                    AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .setTitle(ResourceHelper.getStringId("gc_billing_net_contacts"))
                            .setSingleChoiceItems(namedItems, 0, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int selectedIndex) {
                                    String phoneNumber = contacts.get(selectedIndex);
                                    // Keeps the text after the last "-", e.g. "Jean-Luc-12345"
                                    // gives "12345". With no "-", lastIndexOf returns -1 and the
                                    // whole entry is kept.
                                    int start = phoneNumber.lastIndexOf("-") + 1;
                                    int end = phoneNumber.length();
                                    String number = phoneNumber.substring(start, end);
                                    phoneEditText.setText(number);
                                    dialog.dismiss();
                                }
                            }).create();
                    dialog.show();
                } else {
                    SdkUtil.showToastText(mContext, ResourceHelper.getStringSafe("gc_billing_net_contacts_error"), Toast.LENGTH_LONG);
                }
            }
        });

        codeLayout.addView(phoneLayout);

        String sms = BillingManager.getInstance().getConsumeCodeInfo().getSmsNumber();
        if (!TextUtils.isEmpty(sms)) {
            codeLayout.addView(createTextView(SdkUtil.replacePlaceholders(ResourceHelper.getStringSafe("gc_billing_info_sms_2"), new String[] { sms }),
                    SMALL_TEXT_SIZE, LARGE_MARGIN, SMALL_MARGIN, false, Color.GRAY));
        }
        String contentId = BillingManager.getInstance().getConsumeCodeInfo().getContentId();
        if (!TextUtils.isEmpty(contentId)) {
            codeLayout.addView(createTextView(SdkUtil.replacePlaceholders(ResourceHelper.getStringSafe("gc_billing_info_sms_3"), new String[] { contentId }),
                    SMALL_TEXT_SIZE, LARGE_MARGIN, TINY_MARGIN, false, Color.GRAY));
        }
        String smsCode = BillingManager.getInstance().getConsumeCodeInfo().getSmsCodeValue();
        if (!TextUtils.isEmpty(smsCode)) {
            codeLayout.addView(createTextView(SdkUtil.replacePlaceholders(ResourceHelper.getStringSafe("gc_billing_info_sms_4"), new String[] { smsCode }),
                    SMALL_TEXT_SIZE, LARGE_MARGIN, TINY_MARGIN, false, Color.GRAY));
        }

        scrollView.addView(codeLayout);
        return scrollView;
    }

    /**
     * Title bar with an icon, a single-line title and the cancel icon. cancelIcon is replaced on
     * each build, and its handler reads pageIndex at click time. Payment pages go back to the
     * purchase confirmation in the current orientation, the purchase page cancels the purchase,
     * and exit pages cancel the exit. The network page dismisses when there is no package id and
     * exits the game otherwise.
     */
    private LinearLayout createTitleBar() {
        LinearLayout.LayoutParams leftImageParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams rightImageParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams commonParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        commonParam.setMargins(SMALL_MARGIN * 3, TITLE_TOP_MARGIN, SMALL_MARGIN * 3, MEDIUM_MARGIN);

        LinearLayout rootLayout = new LinearLayout(mContext);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setLayoutParams(commonParam);
        rootLayout.setGravity(Gravity.CENTER_VERTICAL);

        ImageView leftImage = new ImageView(mContext);
        leftImage.setImageResource(ResourceHelper.getDrawableId("gc_logo"));
        leftImage.setLayoutParams(leftImageParam);

        titleParam.weight = 1;
        titleParam.setMargins(SMALL_MARGIN, 0, LARGE_MARGIN, 0);
        TextView title = createTextView(ResourceHelper.getStringSafe("gc_billing_title"), TITLE_TEXT_SIZE, MEDIUM_MARGIN, MEDIUM_MARGIN, false, Color.WHITE);
        title.setLayoutParams(titleParam);
        title.setSingleLine(true);

        cancelIcon = new ImageView(mContext);
        cancelIcon.setImageResource(ResourceHelper.getDrawableId("gc_billing_cancel_selector"));
        cancelIcon.setLayoutParams(rightImageParam);
        cancelIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                switch (pageIndex) {
                    case PageId.PAGE_VERIFY_LANDSCAPE:
                    case PageId.PAGE_CODE_LANDSCAPE:
                    case PageId.PAGE_SMS_LANDSCAPE:
                        setContentView(createPurchaseLayoutLandscape());
                        break;

                    case PageId.PAGE_VERIFY_PORTRAIT:
                    case PageId.PAGE_CODE_PORTRAIT:
                    case PageId.PAGE_SMS_PORTRAIT:
                        setContentView(createPurchaseLayout());
                        break;

                    case PageId.PAGE_PURCHASE_LANDSCAPE:
                    case PageId.PAGE_PURCHASE_PORTRAIT:
                        dismiss();
                        billingCallback.onUserOperCancel(billingIndex);
                        break;

                    case PageId.PAGE_EXIT_LANDSCAPE:
                    case PageId.PAGE_EXIT_PORTRAIT:
                        dismiss();
                        if (exitCallback != null) {
                            exitCallback.onCancelExit();
                        }
                        break;
                    
                    case PageId.PAGE_NETWORK:
                        if (TextUtils.isEmpty(BillingManager.getPackageId())) {
                            dismiss();
                        } else {
                            BillingManager.exitGame(true);
                        }
                        break;

                    default:
                        break;
                }
            }
        });

        rootLayout.addView(leftImage);
        rootLayout.addView(title);
        rootLayout.addView(cancelIcon);
        return rootLayout;
    }

    /**
     * Holds the single action button. CODE_BILLING gets the request-code label; SMS, CMWAP and any
     * other value, MODE_VERIFY included, get the purchase label. The button is stored in
     * actionButton with a width that wraps its text and a height of buttonHeight; clicks go
     * through onActionClick, so they follow billingType at click time.
     */
    private LinearLayout createBottomButton(int buttonWidth, int buttonHeight) {
        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout layout = new LinearLayout(mContext);
        param1.gravity = Gravity.CENTER;
        param1.weight = 0;
        layout.setLayoutParams(param1);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(0, MEDIUM_MARGIN, 0, MEDIUM_MARGIN * 2);

        switch(billingType) {
            case CODE_BILLING:
                actionButton = createStyledButton(ResourceHelper.getDrawableId("gc_billing_green_selector"), ResourceHelper.getStringId("gc_billing_get_vericode"));
                break;
            case SMS_BILLING:
            case CMWAP_BILLING:
            default:
                actionButton = createStyledButton(ResourceHelper.getDrawableId("gc_billing_green_selector"), ResourceHelper.getStringId("gc_billing_purchase"));
        }

        LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, buttonHeight);
        actionButton.setLayoutParams(param3);
        actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onActionClick();
            }
        });

        layout.addView(actionButton);
        return layout;
    }

    /**
     * Offline page. It takes the exit-style action button but puts in the green background and a
     * listener that opens system settings. Afterwards the game is exited when BillingManager has a
     * non-empty package id.
     */
    public LinearLayout createNetworkLayout() {
        pageIndex = PageId.PAGE_NETWORK;
        LinearLayout networkLayout = createRootLayout();
        networkLayout.addView(createTitleBar());
        networkLayout.addView(createTextView(ResourceHelper.getStringSafe("gc_billing_no_network_tip"), MEDIUM_TEXT_SIZE, LARGE_MARGIN, TINY_MARGIN, true, Color.BLACK));
        networkLayout.addView(createTextView(ResourceHelper.getStringSafe("gc_billing_open_network_tip"), LARGE_TEXT_SIZE, LARGE_MARGIN, MEDIUM_MARGIN, true, Color.BLACK));

        Button button = createActionButton(BUTTON_WIDTH, BUTTON_HEIGHT, ResourceHelper.getStringId("gc_billing_dialog_sure"), null);
        button.setBackgroundResource(ResourceHelper.getDrawableId("gc_billing_green_selector"));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // API levels above 10 open the general settings screen; older ones open the
                // wireless settings.
                if (Build.VERSION.SDK_INT > 10) {
                    mContext.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                } else {
                    mContext.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                }

                if (!TextUtils.isEmpty(BillingManager.getPackageId())) {
                    BillingManager.exitGame(true);
                }
            }
        });
        networkLayout.addView(button);
        return networkLayout;
    }

    /**
     * Base button: wrap-content size, the given background resource and string id, and white text
     * at MEDIUM_TEXT_SIZE sp. Callers may replace the layout params afterwards.
     */
    private Button createStyledButton(int backgroundResId, int messageId) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button button = new Button(mContext);
        button.setLayoutParams(layoutParams);
        button.setBackgroundResource(backgroundResId);
        button.setGravity(Gravity.CENTER);
        button.setText(messageId);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, MEDIUM_TEXT_SIZE);
        return button;
    }

    /**
     * margin1 is used for both left and right, margin2 for the top, and the bottom margin is
     * always 0; isCenter centres the view in its parent. It takes a CharSequence so that Spanned
     * HTML text keeps its styling.
     */
    private TextView createTextView(CharSequence message, int size, int margin1, int margin2, boolean isCenter, int color) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin1, margin2, margin1, 0);
        if (isCenter) {
            layoutParams.gravity = Gravity.CENTER;
        }
        TextView infoText = new TextView(mContext);
        infoText.setLayoutParams(layoutParams);
        infoText.setText(message);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        infoText.setTextColor(color);
        return infoText;
    }

    /**
     * Plain black body line at title size with the standard side and top margins.
     */
    private TextView createTextLine(String message) {
        return createTextView(message, TITLE_TEXT_SIZE, LARGE_MARGIN, SMALL_MARGIN, false, Color.BLACK);
    }

    private TextView createHtmlTextView(Spanned message, int size, int topMargin) {
        return createTextView(message, size, LARGE_MARGIN, topMargin, false, Color.BLACK);
    }

    /**
     * Fills the price template with two bold values: the first placeholder gets getPriceValue
     * converted by SdkUtil.centsToYuan, the second gets the raw value.
     */
    private TextView createPriceText(ConsumerCodeInfo consumerCodeInfo) {
        String str = new StringBuilder().append("<b>").append(consumerCodeInfo.getPriceValue()).append("</b>").toString();
        String price = new StringBuilder().append("<b>").append(SdkUtil.centsToYuan(consumerCodeInfo.getPriceValue())).append("</b>").toString();
        String desc7 = ResourceHelper.getStringSafe("gc_billing_info_sms_7");
        return createHtmlTextView(Html.fromHtml(SdkUtil.replacePlaceholders(desc7, new String[] { price, str })), TITLE_TEXT_SIZE, SMALL_MARGIN);
    }

    /**
     * Sends the click to the path held in billingType; an unknown value does nothing.
     */
    private void onActionClick() {
        switch (billingType) {
            case SMS_BILLING:
                sendSms();
                break;

            case CODE_BILLING:
                submitVerifyCode();
                break;

            case CMWAP_BILLING:
                sendCmwapSms();
                break;

            case MODE_VERIFY:
                confirmVerifyCode();
                break;

            default:
                break;
        }
    }

    /**
     * Builds the purchase SMS: the configured buy SMS text, then " 0 " and the device id, then the
     * item's consumer code when it is known. E.g. buy SMS "KEY", device "D1" and code "C9" give
     * "KEY 0 D1 C9".
     */
    private String buildSmsContent(String billingIndex) {
        String buySms = BillingManager.getInstance().getChargeConfig().getBuySms();
        // Throws when the buy SMS is missing or not longer than Const.fallbackChannel, because the
        // prefix taken below needs that many characters plus at least one more.
        if (TextUtils.isEmpty(buySms) || buySms.length() <= Const.fallbackChannel.length()) {
            throw new RuntimeException("This game is illegal, please confirm that it did not been cracked.");
        } else {
            // The channel is the first fallbackChannel.length() characters of the buy SMS; the
            // extra handling below runs only when it equals Const.defaultChannel or
            // Const.fallbackChannel.
            String channel = buySms.substring(0, Const.fallbackChannel.length());
            boolean needExtra = Const.defaultChannel.equals(channel) || Const.fallbackChannel.equals(channel);
            final String deviceId = BillingManager.getDeviceId(true);
            String extra = "";
            String smsContent = new StringBuilder().append(buySms).append(" ").append("0").append(" ").append(deviceId).toString();
            final ConsumerCodeInfo consumerCodeInfo = findBillingInfo(billingIndex);
            String billingCode = consumerCodeInfo != null ? consumerCodeInfo.getConsumerCode() : "";
            if (!TextUtils.isEmpty(billingCode)) {
                smsContent = new StringBuilder().append(smsContent).append(" ").append(billingCode).toString();
            }
            // substring(2) drops the first two characters of the content, and the chosen constant
            // takes their place: fallbackChannel when a consumer code was added, defaultChannel
            // otherwise. The extra from BillingManager.takeExtra is appended only when it is not
            // empty.
            if (needExtra) {
                if (!TextUtils.isEmpty(billingCode)) {
                    extra = BillingManager.takeExtra(billingCode);
                    smsContent = new StringBuilder().append(Const.fallbackChannel).append(smsContent.substring(2)).toString();
                } else {
                    extra = BillingManager.takeExtra(null);
                    smsContent = new StringBuilder().append(Const.defaultChannel).append(smsContent.substring(2)).toString();
                }
                if (!TextUtils.isEmpty(extra)) {
                    smsContent = new StringBuilder().append(smsContent).append(" ").append(extra).toString();
                }
            }
            return smsContent;
        }
    }

    private void sendSms() {
        final String smsCode = BillingManager.getInstance().getChargeConfig().getBuySmsCode();
        // buildSmsContent runs outside the try below, so a RuntimeException from it leaves this
        // method rather than becoming onBillingFail.
        final String smsContent = buildSmsContent(billingIndex);
        // When BillingManager reports this content as a recent request, the click is ignored with
        // no message; both send callbacks clear the entry again.
        if (BillingManager.checkRecentRequest(smsContent)) {
            return;
        }

        // On success the payment is reported. On failure the next step depends on the network
        // type: none ends in failure, CMWAP moves on to the network path, and anything else
        // switches billingType to CODE_BILLING and shows the phone-number page so the user can
        // carry on there.
        SmsSendCallback smsSendCallback = new SmsSendCallback(mContext) {
            @Override
            public void onSendSuccess(String destination, String content) {
                stopCountdown(false);
                BillingManager.clearRecentRequest(content);
                billingCallback.onBillingSuccess(billingIndex);
            }

            @Override
            public void onSendFail(String destination, String content) {
                stopCountdown(false);
                BillingManager.clearRecentRequest(content);
                NetworkType netType = BillingManager.getNetworkType();
                if (NetworkType.NONE == netType) {
                    billingCallback.onBillingFail(billingIndex);
                } else if (NetworkType.CMWAP == netType) {
                    sendCmwapSms();
                } else {
                    billingType = CODE_BILLING;
                    setContentView(isLandscape ? createCodeLayoutLandscape() : createCodeLayout());
                }
            }

            @Override
            public void onRetry() {
                // A retry is reported as a success with the original number and content.
                onSendSuccess(smsCode, smsContent);
            }
        };

        try {
            // The handling animation starts before sending, so the button and cancel icon are
            // already disabled while the send runs. TIMEOUT_MS_MEDIUM is passed to the sender as
            // its timeout in milliseconds.
            startCountdown(false);
            SmsSender.sendSmsMessage(mContext, smsCode, smsContent, smsSendCallback, Const.TIMEOUT_MS_MEDIUM);
        } catch (Exception e) {
            // Any exception while starting the send cancels the send callback and reports the
            // purchase as failed when a callback is set.
            e.printStackTrace();
            smsSendCallback.cancel();
            if (billingCallback != null) {
                billingCallback.onBillingFail(billingIndex);
            }
        }
    }

    /**
     * Network payment path; offline it fails at once. The duplicate key is the host and the
     * consumer code joined by "_", e.g. host H and code C001 give "H_C001"; a missing item makes
     * the code null, and StringBuilder then ends the key with "_null".
     */
    private void sendCmwapSms() {

        if (!SdkUtil.isNetworkConnected(mContext)) {
            billingCallback.onBillingFail(billingIndex);
            return;
        }
        final ConsumerCodeInfo consumerCodeInfo = findBillingInfo(billingIndex);
        final String host = getSmsHost();
        final String code = consumerCodeInfo != null ? consumerCodeInfo.getConsumerCode() : null;
        final String recordKey = new StringBuilder().append(host).append("_").append(code).toString();
        if (BillingManager.checkRecentRequest(recordKey)) {
            return;
        }

        requestCmwapBilling(host, code, recordKey);
    }

    /**
     * Each call counts one attempt, shows the busy animation and submits. On failure the
     * recent-request entry is cleared and, while fewer than Const.RETRY_TIMES attempts have been
     * made, the method calls itself. With a limit of 3, attempts 1 and 2 retry, and the third
     * failure reports onBillingFail and resets the count.
     */
    private void requestCmwapBilling(final String smsHost, final String consumerCode, final String recordKey) {
        retryCount ++;
        startCountdown(false);
        // Phone number and verification code are passed as null here, unlike the CODE path, which
        // sends them.
        BillingTask.submitVerifiedBilling(smsHost, consumerCode, null, null, new BillingTask.BillingSuccessCallback() {
            @Override
            public void onFailure(String reason) {
                stopCountdown(false);
                SdkUtil.logDebug(BillingDialog.TAG, "CMWAP billing fail and reason:" + reason);
                BillingManager.clearRecentRequest(recordKey);
                if (retryCount >= Const.RETRY_TIMES) {
                    billingCallback.onBillingFail(billingIndex);
                    retryCount = 0;
                } else {
                    requestCmwapBilling(smsHost, consumerCode, recordKey);
                }
            }

            @Override
            public void onBillingSuccess() {
                stopCountdown(false);
                retryCount = 0;
                BillingManager.clearRecentRequest(recordKey);
                billingCallback.onBillingSuccess(billingIndex);
            }
        });
    }

    /**
     * First step of the CODE path. Checks run in order: empty field or invalid number only show a
     * toast and keep the page, while being offline ends the flow with failure. It then stores the
     * number and requests a code while the 60-second countdown runs. Failure brings back the
     * action button with the retry label; success switches to the code-entry page.
     */
    private void submitVerifyCode() {
        if (phoneEditText == null || TextUtils.isEmpty(phoneEditText.getText().toString())) {
            SdkUtil.showShortToastResource(mContext, ResourceHelper.getStringId("gc_billing_no_phone_number"));
            return;
        }

        String phoneNumber = phoneEditText.getText().toString();
        boolean valid = SdkUtil.isValidPhoneNumber(phoneNumber);
        if (!valid) {
            SdkUtil.showShortToastResource(mContext, ResourceHelper.getStringId("gc_billing_invalid_china_mobile_card"));
            return;
        }

        if (!SdkUtil.isNetworkConnected(mContext)) {
            billingCallback.onBillingFail(billingIndex);
            return;
        }

        this.phoneNumber = phoneNumber;
        final ConsumerCodeInfo consumerCodeInfo = findBillingInfo(billingIndex);
        final String code = consumerCodeInfo != null ? consumerCodeInfo.getConsumerCode() : null;

        startCountdown(true);
        BillingTask.submitVerifiedBilling(getSmsHost(), code, phoneEditText.getText().toString(), null, new BillingTask.BillingSuccessCallback() {
            @Override
            public void onFailure(String reason) {
                stopCountdown(true);
                SdkUtil.showShortToastResource(mContext, ResourceHelper.getStringId("gc_billing_fail_vericode"));
                SdkUtil.logDebug(BillingDialog.TAG, "Fetch verifycode fail and reason:" + reason);
                // The countdown was cancelled above, so its onFinish will not run; the button is
                // restored here instead.
                actionButton.setText(ResourceHelper.getStringSafe("gc_billing_dialog_getverifycode_again"));
                actionButton.setEnabled(true);
                actionButton.setBackgroundResource(ResourceHelper.getDrawableId("gc_billing_green_selector"));
            }

            @Override
            public void onBillingSuccess() {
                stopCountdown(true);
                // billingType changes before the new page is built, so createBottomButton and
                // onActionClick on that page use the confirm step.
                billingType = MODE_VERIFY;
                setContentView(isLandscape ? createVerifyLayoutLandscape() : createVerifyLayout());
            }
        });
    }

    /**
     * Disables the action button and the cancel icon, then runs either the seconds countdown
     * (forVerify) or the looping busy animation. stopCountdown only cancels the timer, so turning
     * the controls back on is left to the caller or to the next page.
     */
    private void startCountdown(boolean forVerify) {
        actionButton.setEnabled(false);
        actionButton.setBackgroundResource(ResourceHelper.getDrawableId("gc_billing_unenabled"));
        cancelIcon.setEnabled(false);
        cancelIcon.setImageResource(ResourceHelper.getDrawableId("gc_billing_cancel_unenabled"));

    if (forVerify) {
        if (verifyCountDown != null) {
            verifyCountDown.start();
        } else {
            verifyCountDown = new CountDownTimer(COUNTDOWN_MILLIS, TICK_MILLIS) {
                @Override
                public void onTick(long millisUntilFinished) {
                    String text = ResourceHelper.getStringSafe("gc_billing_dialog_getting_verifycode");
                    // Integer division truncates, e.g. 45,300 ms left shows 45.
                    text = SdkUtil.replacePlaceholders(text, new String[] { String.valueOf(millisUntilFinished /1000)});
                    actionButton.setText(text);
                    actionButton.setEnabled(false);
                    actionButton.setBackgroundResource(ResourceHelper.getDrawableId("gc_billing_unenabled"));

                }

                @Override
                public void onFinish() {
                    actionButton.setText(ResourceHelper.getStringSafe("gc_billing_dialog_getverifycode_again"));
                    actionButton.setEnabled(true);
                    actionButton.setBackgroundResource(ResourceHelper.getDrawableId("gc_billing_green_selector"));
                }
            };
            verifyCountDown.start();
        }
    } else {
        String text = ResourceHelper.getStringSafe("gc_billing_dialog_handling");
        actionButton.setText(text);

        // An existing timer starts again from its full duration; the animation keeps looping until
        // stopCountdown(false) cancels it.
        if (handlingCountDown != null) {
            handlingCountDown.start();
        } else {
            // 4 second cycle animating the "handling" dots; restarts itself when finished
            handlingCountDown = new CountDownTimer(4000, TICK_MILLIS) {
                @Override
                public void onTick(long millisUntilFinished) {
                    String text = ResourceHelper.getStringSafe("gc_billing_dialog_handling");
                    // Dots follow the remaining time, e.g. 4,000 ms shows one point and two
                    // spaces, 2,999 ms two points and one space, and 1,998 ms or less three
                    // points.
                    if (millisUntilFinished > 3000 && millisUntilFinished <= 4000) {
                        text = new StringBuilder().append(text)
                                .append(ResourceHelper.getStringSafe("gc_billing_dialog_point"))
                                .append("  ").toString();
                    } else if (millisUntilFinished > 2000 && millisUntilFinished <= 3000) {
                        text = new StringBuilder().append(text)
                                .append(ResourceHelper.getStringSafe("gc_billing_dialog_point"))
                                .append(ResourceHelper.getStringSafe("gc_billing_dialog_point"))
                                .append(" ").toString();
                    } else {
                        text = new StringBuilder().append(text)
                                .append(ResourceHelper.getStringSafe("gc_billing_dialog_point"))
                                .append(ResourceHelper.getStringSafe("gc_billing_dialog_point"))
                                .append(ResourceHelper.getStringSafe("gc_billing_dialog_point")).toString();
                    }
                    actionButton.setText(text);
                }
                @Override
                public void onFinish() {
                    start();
                }
            };
            handlingCountDown.start();
        }
    }
    }

    /**
     * Cancels only the timer of the chosen kind and ignores one that was never created; the
     * button's text and enabled state stay as they are.
     */
    private void stopCountdown(boolean forVerify) {
        if (forVerify) {
            if (verifyCountDown != null) {
                verifyCountDown.cancel();
            }
        } else {
            if (handlingCountDown != null) {
                handlingCountDown.cancel();
            }
        }
    }

    /**
     * Final step of the CODE path. Offline it shows a toast and fails, which ends the flow; a
     * missing stored phone number or an empty code field only shows a toast and keeps the page.
     * The duplicate key is built the same way as in sendCmwapSms. The phone number is cleared
     * after success so it is not pre-filled again.
     */
    private void confirmVerifyCode() {
        if (!SdkUtil.isNetworkConnected(mContext)) {
            SdkUtil.showShortToastResource(mContext, ResourceHelper.getStringId("gc_billing_check_network"));
            billingCallback.onBillingFail(billingIndex);
            return;
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            SdkUtil.showShortToastResource(mContext, ResourceHelper.getStringId("gc_billing_no_phone_number"));
            return;
        }

        String verifyCode = codeEditText.getText().toString();
        if (TextUtils.isEmpty(verifyCode)) {
            SdkUtil.showShortToastResource(mContext, ResourceHelper.getStringId("gc_billing_no_vericode"));
            return;
        }

        final ConsumerCodeInfo consumerCodeInfo = findBillingInfo(billingIndex);
        final String host = getSmsHost();
        final String code = consumerCodeInfo != null ? consumerCodeInfo.getConsumerCode() : null;
        final String recordKey = new StringBuilder(host).append("_").append(code).toString();
        if (BillingManager.checkRecentRequest(recordKey)) {
            return;
        }
        startCountdown(false);
        BillingTask.submitVerifiedBilling(host, code, phoneNumber, verifyCode, new BillingTask.BillingSuccessCallback() {
            @Override
            public void onFailure(String reason) {
                stopCountdown(false);
                BillingManager.clearRecentRequest(recordKey);
                billingCallback.onBillingFail(billingIndex);
            }

            @Override
            public void onBillingSuccess() {
                stopCountdown(false);
                BillingManager.clearRecentRequest(recordKey);
                billingCallback.onBillingSuccess(billingIndex);
                phoneNumber = null;
            }
        });
    }

    /**
     * Returns the first charge-list entry whose consumer code ends with billingIndex, comparing
     * the last three characters. Empty codes and codes shorter than three are skipped, an empty
     * index returns null, and so does an index of any length other than three. E.g. index "012"
     * matches code "3000123012" but not "3000123120".
     */
    private ConsumerCodeInfo findBillingInfo(String billingIndex) {
        if (TextUtils.isEmpty(billingIndex)) {
            return null;
        }
        Iterator<ConsumerCodeInfo> iterator = BillingManager.getInstance().getChargeList().iterator();
        while (iterator.hasNext()) {
            ConsumerCodeInfo consumerCodeInfo = iterator.next();
            String consumerCode = consumerCodeInfo.getConsumerCode();
            if (consumerCodeInfo != null && !TextUtils.isEmpty(consumerCode) && consumerCode.length() >= 3 &&
                    billingIndex.equals(consumerCode.substring(consumerCode.length() - 3))) {
                return consumerCodeInfo;
            }
        }
        return null;
    }

    /**
     * Returns the configured buy URL with SERVER_HOST + ":8080" replaced by SERVER_HOST alone,
     * e.g. SERVER_HOST + ":8080/buy" becomes SERVER_HOST + "/buy"; String.replace changes every
     * occurrence.
     */
    private String getSmsHost() {
        String buyUrl = BillingManager.getInstance().getChargeConfig().getBuyUrl();
        if (buyUrl.contains(SERVER_HOST + ":8080")) {
            buyUrl = buyUrl.replace(SERVER_HOST + ":8080", SERVER_HOST);
        }
        return buyUrl;
    }

    /**
     * Replaces the callback that every path reports to; startBilling installs its own, so a value
     * set before showBilling is overwritten.
     */
    public void setBillingCallback(BillingCallback billingCallback) {
        this.billingCallback = billingCallback;
    }

    public BillingCallback getBillingCallback() {
        return billingCallback;
    }

    public EditText getPhoneEditText() {
        return phoneEditText;
    }

    /**
     * The next build of the phone-number page replaces whatever is set here.
     */
    public void setPhoneEditText(EditText phoneEditText) {
        this.phoneEditText = phoneEditText;
    }

    public EditText getCodeEditText() {
        return codeEditText;
    }

    public void setCodeEditText(EditText codeEditText) {
        this.codeEditText = codeEditText;
    }

    public int getBillingType() {
        return billingType;
    }

    /**
     * The next page build and the next action click read this value; the page already shown is not
     * rebuilt.
     */
    public void setBillingType(int billingType) {
        this.billingType = billingType;
    }
}
