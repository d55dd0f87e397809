/*
 * Static helpers for the SDK: reading asset text, turning server response bytes into an
 * ApiResponse or a parsed object tree, showing toasts and modal dialogs, querying telephony,
 * connectivity and contacts, formatting dates and money, a bijective base-62 codec, and building
 * launch and install intents plus copying a bundled APK to external storage. No instance state is
 * kept; the shared state is the digits alphabet, which the base-62 encoder and decoder must read
 * the same way, and the Const date formats the date helpers all use. Most methods catch their own
 * exceptions and return null, false or a fallback string, so callers must check results instead of
 * catching. parseResponse is the entry point for response bytes and picks one of three parsing
 * paths by marker keys in the text.
 */
package cn.cmgame.sdk.util;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import cn.cmgame.billing.api.BillingManager;
import cn.cmgame.billing.util.Const;
import cn.cmgame.sdk.response.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SdkUtil {
    private static final String TAG = "Util";

    /**
     * Alphabet for the base-62 codec: position i stands for digit value i + 1, so '1' is 1, 'z' is
     * 61 and the final '0' is 62. There is no digit for zero, which is why encodeBase62 and
     * base62DecodeString both shift by one.
     */
    public static char[] digits = "123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0"
            .toCharArray();
    /**
     * Constant false, so logDebug never prints; only logIf calls with an explicit true reach the
     * log.
     */
    private static final boolean debug = false;

    public static boolean isLowVersion() {
        return getConfigFlag("gc_billing_islow_version");
    }

    public static boolean isNoNetworkTipEnabled() {
        return getConfigFlag("gc_billing_is_no_network_tip");
    }

    /**
     * Reads a string resource and parses it with Boolean.parseBoolean, so only a case-insensitive
     * "true" gives true; a missing or empty resource, or any other text, gives false.
     */
    private static boolean getConfigFlag(String resourceName) {
        boolean flag = false;
        String value = ResourceHelper.getStringSafe(resourceName);
        if (!TextUtils.isEmpty(value)) {
            flag = Boolean.parseBoolean(value);
        }
        return flag;
    }

    /**
     * @param context
     *            the android context
     * @param file
     *            the asset file to read
     * @return the whole text content, null if fails
     */
    public static String readAssetText(Context context, String file) {
        // Both streams start null so the finally block can tell which ones were actually opened
        // before closing them.
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            is = context.getAssets().open(file);
            baos = new ByteArrayOutputStream();
            // Copies the asset in 512-byte chunks until read returns -1, so files of any length
            // are gathered whole in memory.
            int bufferSize = 512;
            byte[] buffer = new byte[bufferSize];
            int len = -1;
            while ((len = is.read(buffer)) > -1) {
                baos.write(buffer, 0, len);
            }
            // Bytes are decoded with the platform default charset, so non-ASCII asset text depends
            // on the device default.
            String result = new String(baos.toByteArray());
            return result;
        } catch (FileNotFoundException e) {
            System.err.println("Cannot find file : " + file);
            return null;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure, so the asset stream is released even after a read
            // error; close failures are only printed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                    ignored.printStackTrace();
                }
                is = null;
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ignored) {
                    ignored.printStackTrace();
                }
                baos = null;
            }
        }
    }

    /**
     * Entry point for raw response bytes: returns an ApiResponse for status-style or tagged plain
     * text, otherwise whatever XmlObjectParser builds; any exception gives null.
     */
    public static Object parseResponse(byte[] xml) {
        try {
            // Decoded with the default charset and trimmed, so leading whitespace cannot hide the
            // markers or break the XML parser.
            String text = new String(xml).trim();
            logDebug(TAG, "Response.xml=" + text);
            // Order matters: text with the RESULT_KEY marker is always read as key=value status
            // lines, even if it also holds APP_TAG or looks like XML.
            if (!TextUtils.isEmpty(text) && text.contains(SdkConstants.RESULT_KEY)) {
                return parseStatusResponse(text);
            } else if (!TextUtils.isEmpty(text) && text.contains(SdkConstants.APP_TAG)) {
                return wrapPlainResponse(text);
            } else {
                // Only text with neither marker is treated as XML and handed to a fresh pull
                // parser.
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();

                parser.setInput(new StringReader(text));
                XmlObjectParser objParser = new XmlObjectParser(parser);
                return objParser.parse();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Reads carriage-return separated key=value lines into an ApiResponse: the status becomes
     * STATUS_SUCCESS only when the RESULT_KEY value equals VALUE_ZERO, else STATUS_UNKNOWN, and
     * the KEY_STATUS value becomes the message.
     */
    public static Object parseStatusResponse(String text) {
        try {
            // Only "\r" separates lines here; with "\r\n" endings the next line keeps a leading
            // "\n", which contains() still tolerates.
            String[] flags = text.split("\r");
            String hRetStatus = "";
            String statusMsg = "";
            for (int i = 0; i < flags.length; i++) {
                if (flags[i].contains(SdkConstants.RESULT_KEY)) {
                    // Takes everything after the first "=", so for a line "key=0" the value is
                    // "0". If several lines match, the last one wins; a line holding both keys
                    // sets both values.
                    hRetStatus = flags[i].substring(flags[i].indexOf("=") + 1);
                }
                if (flags[i].contains(SdkConstants.KEY_STATUS)) {
                    statusMsg = flags[i].substring(flags[i].indexOf("=") + 1);
                }
            }
            ApiResponse response = new ApiResponse();
            if (SdkConstants.VALUE_ZERO.equals(hRetStatus)) {
                response.setStatus(SdkConstants.STATUS_SUCCESS);
            } else {
                response.setStatus(SdkConstants.STATUS_UNKNOWN);
            }

            response.setMessage(statusMsg);

            return response;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Used when the text carries APP_TAG: the whole text becomes the message of a response that is
     * always marked STATUS_SUCCESS.
     */
    public static Object wrapPlainResponse(String text) {
        try {
            ApiResponse response = new ApiResponse();
            response.setStatus(SdkConstants.STATUS_SUCCESS);

            response.setMessage(text);

            return response;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Parses a compiled XML resource with the same XmlObjectParser used for responses; a bad id or
     * parse error is logged through logDebug, which prints nothing, and gives null.
     */
    public static Object parseXmlResource(Context context, int xmlResId) {
        try {
            XmlResourceParser parser = context.getResources().getXml(xmlResId);
            XmlObjectParser objParser = new XmlObjectParser(parser);
            return objParser.parse();
        } catch (Exception ex) {
            logDebug(TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * @param type
     *            - Toast.LENGTH_SHORT / Toast.LENGTH_LONG
     */
    public static final void showToast(Context context, int stringId, int type, boolean showCenter) {
        // Shows a toast built from a string resource; centering is applied only when showCenter is
        // true.
        Toast toast = Toast.makeText(context, stringId, type);
        toast.show();
        if (showCenter) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
    }

    public static final void showToastResource(Context context, int stringId, int type) {
        showToast(context, stringId, type, false);
    }

    public static final void showToastText(Context context, String toast, int type) {
        Toast.makeText(context, toast, type).show();
    }

    public static final void showShortToastResource(Context context, int stringId) {
        showToastResource(context, stringId, Toast.LENGTH_SHORT);
    }

    public static final void showShortToastText(Context context, String text) {
        showToastText(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Builds and shows a modal dialog whose button labels come from resource ids; the dialog is
     * already showing when returned, so callers keep the reference only to dismiss it.
     */
    public static AlertDialog createTwoButtonDialogByIds(Context context, String msg,
            int positiveId, int negativeId, final View.OnClickListener positiveListener,
            final View.OnClickListener negativeListener) {
        AlertDialog alert = null;
        // Appending "" turns a null message into the text "null" rather than failing.
        msg = msg + "";

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // setCancelable(false) means back-press cannot dismiss the dialog, so one of the buttons
        // is the only way out.
        builder.setTitle(ResourceHelper.getStringId("gc_billing_dialog_information"))
                .setMessage(msg).setCancelable(false)
                .setPositiveButton(positiveId, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (positiveListener != null) {
                            // The View listener gets null, so listeners passed here must not use
                            // their View argument.
                            positiveListener.onClick(null);
                        }
                    }
                }).setNegativeButton(negativeId, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (negativeListener != null) {
                            negativeListener.onClick(null);
                        }
                    }
                });
        alert = builder.create();
        alert.show();

        return alert;
    }

    /**
     * Shows a dialog with positive, neutral and cancel buttons.
     */
    public static AlertDialog createThreeButtonDialog(Context context, String msg,
            final View.OnClickListener positiveListener, final View.OnClickListener neutralListener,
            final View.OnClickListener negativeListener) {
        // Same pattern as the two-button dialog, with a third neutral button; each button forwards
        // to its listener only when that listener is non-null, and the dialog then closes.
        AlertDialog alert = null;

        msg = msg + "";

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ResourceHelper.getStringId("gc_billing_dialog_information"))
                .setMessage(msg).setCancelable(false)
                .setPositiveButton(ResourceHelper.getStringId("gc_billing_dialog_positive"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (positiveListener != null) {
                                    positiveListener.onClick(null);
                                }
                            }
                        })
                .setNeutralButton(ResourceHelper.getStringId("gc_billing_dialog_neutral"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (neutralListener != null) {
                                    neutralListener.onClick(null);
                                }
                            }
                        })
                .setNegativeButton(ResourceHelper.getStringId("gc_billing_dialog_cancel"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (negativeListener != null) {
                                    negativeListener.onClick(null);
                                }
                            }
                        });
        alert = builder.create();
        alert.show();

        return alert;
    }

    /**
     * Fills in the "sure" and "clear" label resources and delegates to createTwoButtonDialogByIds.
     */
    public static AlertDialog createTwoButtonDialog(Context context, String msg,
            final View.OnClickListener positiveListener,
            final View.OnClickListener negativeListener) {
        return createTwoButtonDialogByIds(context, msg,
                ResourceHelper.getStringId("gc_billing_dialog_sure"),
                ResourceHelper.getStringId("gc_billing_dialog_clear"), positiveListener,
                negativeListener);
    }

    /**
     * The positive text argument is not used; the button always shows the
     * "sure" resource.
     */
    public static AlertDialog createOneButtonDialog(Context context, String msg, String positive,
            final View.OnClickListener listener) {
        // Single-button modal dialog; closing it is only possible through the button, which then
        // calls the listener with a null View.
        AlertDialog alert = null;
        msg = msg + "";

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ResourceHelper.getStringId("gc_billing_dialog_information"))
                .setMessage(msg).setCancelable(false)
                .setPositiveButton(ResourceHelper.getStringId("gc_billing_dialog_sure"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    listener.onClick(null);
                                }
                            }
                        });
        alert = builder.create();
        alert.show();

        return alert;
    }

    /**
     * Passes null for the ignored positive label.
     */
    public static AlertDialog createDefaultDialog(Context context, String msg,
            final View.OnClickListener positiveListener) {
        return createOneButtonDialog(context, msg, null, positiveListener);
    }

    /**
     * Lists every activity that answers ACTION_MAIN with no category filter, so non-launcher entry
     * points are included.
     */
    public static List<ResolveInfo> queryMainActivities(Context context) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);

        PackageManager pm = context.getPackageManager();
        return pm.queryIntentActivities(mainIntent, 0);
    }

    /**
     * Returns the first entry in list order whose activity belongs to the package; empty name or
     * empty list returns null at once.
     */
    public static ResolveInfo findResolveInfoByPackage(String packageName,
            List<ResolveInfo> resolveInfoList) {
        if (TextUtils.isEmpty(packageName) || resolveInfoList == null
                || resolveInfoList.size() == 0) {
            return null;
        }

        for (Iterator<ResolveInfo> iterator = resolveInfoList.iterator(); iterator.hasNext();) {
            ResolveInfo resolveInfo = iterator.next();
            if (packageName.equals(resolveInfo.activityInfo.packageName)) {
                return resolveInfo;
            }
        }

        return null;
    }

    /**
     * The format uses the default locale.
     */
    public static DateFormat createDateFormat(String format) {
        return new SimpleDateFormat(format);
    }

    /**
     * Null becomes an empty string instead of throwing, so results can go straight into text
     * fields.
     */
    public static final String formatDate(Date date) {
        return date == null ? "" : Const.DATE_FORMAT_SECOND.format(date);
    }

    /**
     * Unparseable text gives null rather than an exception.
     */
    public static final Date parseDate(String dateText) {
        try {
            return Const.DATE_FORMAT_SECOND.parse(dateText);
        } catch (ParseException ignored) {
        }

        return null;
    }

    /**
     * @return the date part of the given datetime string, or the input itself
     *         when it is too short or cannot be parsed
     */
    public static final String formatDateOnly(String datetime) {
        // Strings of 10 characters or fewer, and text that fails to parse, come back unchanged;
        // longer text is parsed with the second-precision format and reprinted with the day
        // format.
        if (!TextUtils.isEmpty(datetime) && datetime.length() > 10) {
            Date date = parseDate(datetime);
            if (date != null) {
                return Const.DATE_FORMAT_DAY.format(date);
            }
        }

        return datetime;
    }

    /**
     * @return the given datetime string reformatted, or the input itself when
     *         it is too short or cannot be parsed
     */
    public static final String formatDateTimeString(String datetime) {
        // Same gate and fallback as formatDateOnly, but reprints with the minute-precision format.
        if (!TextUtils.isEmpty(datetime) && datetime.length() > 10) {
            Date date = parseDate(datetime);
            if (date != null) {
                return Const.DATE_FORMAT_MINUTE.format(date);
            }
        }

        return datetime;
    }

    /**
     * Null, empty or short enough text is returned as is. Example: "abcdef" with length 3 gives
     * "abc..." with addSuffix, "abc" without, so the suffix adds three characters beyond the
     * limit.
     */
    public static final String truncateText(String text, int length, boolean addSuffix) {
        if (TextUtils.isEmpty(text) || text.length() <= length) {
            return text;
        }
        return addSuffix ? (text.substring(0, length) + "...") : text.substring(0, length);
    }

    /**
     * Null bitmap gives null. PNG is lossless, so the quality value 100 has no effect on the
     * output.
     */
    public static final byte[] bitmapToPngBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static byte[] drawableToPngBytes(BitmapDrawable drawable) {
        Bitmap bitmap = drawable.getBitmap();
        return bitmapToPngBytes(bitmap);
    }

    /**
     * Decode failures give null, whether BitmapFactory returns null or throws.
     */
    public static final Bitmap decodeBitmap(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception ignored) {
        }
        return bitmap;
    }

    /**
     * The referent may be null when decoding failed, and the system may clear it later under
     * memory pressure, so callers must check get().
     */
    public static final SoftReference<Bitmap> decodeBitmapSoftRef(byte[] bytes) {
        Bitmap bitmap = decodeBitmap(bytes);
        return new SoftReference<Bitmap>(bitmap);
    }

    /**
     * Decodes a drawable resource and re-encodes it as PNG bytes.
     */
    public static final byte[] resourceToPngBytes(Context context, int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(CompressFormat.PNG, 100, out);

        return out.toByteArray();
    }

    /**
     * True only for SIM_STATE_READY; absent, locked or unknown SIM states all give false.
     */
    public static boolean isSimReady(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return true;
        }

        return false;
    }

    public static String getSubscriberId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSubscriberId();
    }

    public static boolean isChinaMobileSim(Context context) {
        // Starts from the ready state and keeps it only when the subscriber id begins with one of
        // the three listed prefixes; an empty id or any other prefix forces false, and an unready
        // SIM stays false either way.
        boolean isChinaMobileSim = isSimReady(context);
        // Retrieve the IMSI
        String imsi = getSubscriberId(context);

        // If the IMSI is not set
        if (TextUtils.isEmpty(imsi)) {
            isChinaMobileSim = false;
        }
        // the IMSI has a cmcc prefix: keep the SIM state
        else if (imsi.startsWith("46000") || imsi.startsWith("46002")
                || imsi.startsWith("46007")) {

        } else {
            isChinaMobileSim = false;
        }

        return isChinaMobileSim;
    }

    /**
     * @return the name of the first connected network, null if none is
     *         connected
     */
    public static String getActiveNetworkName(Context context) {
        // Returns the name of the first CONNECTED entry in getAllNetworkInfo order, which need not
        // be the default network; a missing connectivity service or no connected entry gives null.
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conMgr == null) {
            logIf("Network", "couldn't get connectivity manager", true);
        } else {
            NetworkInfo[] infos = conMgr.getAllNetworkInfo();
            if (infos != null) {
                for (int i = 0; i < infos.length; i++) {
                    if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                        logIf("Network", "network [" + infos[i].getExtraInfo() + "] is available", true);
                        return extractNetworkName(infos[i]);
                    }
                }
            }
        }

        logIf("Network", "network is not available", true);
        return null;
    }

    /**
     * Reads the "extra" value out of the NetworkInfo string form.
     */
    public static String extractNetworkName(NetworkInfo info) {
        if (info == null || "".equals(info)) {
            return null;
        }

        String str = info.toString();
        int lastIndex = str.toLowerCase().indexOf("extra");

        if (lastIndex == -1) {
            return null;
        }
        // Skips the seven characters of "extra: " and reads up to the next comma. Example: "type:
        // WIFI, extra: home, roaming: false" gives "home".
        return str.substring(lastIndex + 7, lastIndex + str.substring(lastIndex).indexOf(","))
                .trim();
    }

    /**
     * @return true only when both a wifi and a non-wifi network are connected
     */
    public static boolean isWifiAndMobileConnected(Context context) {
        // Walks every network entry and records whether a connected wifi and a connected non-wifi
        // network were seen; any non-wifi type counts as mobile.
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean wifi = false;
        boolean mobile = false;

        if (conMgr == null) {
            logIf("Network", "couldn't get connectivity manager", true);
        } else {
            NetworkInfo[] infos = conMgr.getAllNetworkInfo();
            if (infos != null) {
                for (int i = 0; i < infos.length; i++) {
                    if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                        if (infos[i].getType() == ConnectivityManager.TYPE_WIFI) {
                            logIf("Network", "network [" + SdkConstants.NetworkType.WIFI
                                    + "] is available", true);
                            wifi = true;
                        } else {
                            logIf("Network", "network [" + infos[i].getExtraInfo() + "] is available",
                                    true);
                            mobile = true;
                        }
                    }
                }
            }
        }

        // Both flags must be set; wifi alone or mobile alone gives false.
        if (wifi && mobile) {
            return true;
        }

        return false;
    }

    /**
     * A missing setting reads as the default 0, which counts as off.
     */
    public static boolean isAirplaneModeOn(Context context) {
        if (Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
            return true;
        }

        return false;
    }

    public static void logDebug(String tag, String msg) {
        logIf(tag, msg, debug);
    }

    /**
     * logLevel acts as the on/off switch; a null message is printed as "(null)" because Log.v
     * rejects null text.
     */
    public static void logIf(String tag, String msg, boolean logLevel) {
        if (logLevel) {
            Log.v(tag, msg == null ? "(null)" : msg);
        }
    }

    public static boolean isNetworkCheckSkipped(Context context) {
        return false;
    }

    /**
     * Unlike the loop-based helpers, this checks only the active default network and counts it
     * only when isConnected() is true.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();
        connected = (info != null && info.isConnected());
        if (connected) {
            logIf("Network", "network [" + BaseSdk.getNetworkType() + "] is connected.", true);
        }
        return connected;
    }

    public static boolean isStateConnectedOrConnecting(NetworkInfo.State state) {
        return state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING;
    }

    /**
     * Same as replacePlaceholdersWithDefault with empty values becoming "".
     */
    public static String replacePlaceholders(String text, String... values) {
        return replacePlaceholdersWithDefault(text, false, values);
    }

    /**
     * Replaces "{0}", "{1}", ... with the given values; empty values become
     * "0" or "" depending on zeroValue.
     */
    public static String replacePlaceholdersWithDefault(String text, boolean zeroValue,
            String... values) {
        // Without values the text comes back untouched, even if it contains placeholders.
        if (values == null || values.length == 0) {
            return text;
        }

        String result = text;
        // Example: "{0} of {1}" with values "3" and null gives "3 of 0" when zeroValue is true, "3
        // of " when false.
        String default_value = zeroValue ? "0" : "";
        for (int i = 0; i < values.length; i++) {
            String placeholder = "{" + i + "}";
            String value = values[i];
            if (TextUtils.isEmpty(value)) {
                value = default_value;
            }
            // replace substitutes every occurrence of the placeholder, so a repeated "{0}" is
            // filled everywhere.
            result = result.replace(placeholder, value);
        }

        return result;
    }

    /**
     * Divides a numeric string by 100 as a float: "150" gives "1.5", "100" gives "1.0". Null or
     * non-numeric input is caught and gives "0".
     */
    public static String centsStringToYuan(String str) {
        String result = "0";
        try {
            result = String.valueOf(Float.valueOf(str).floatValue() / 100.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same conversion for an int: 250 gives "2.5", 0 gives "0.0".
     */
    public static String centsToYuan(int cents) {
        String result = "0";
        try {
            result = String.valueOf(Float.valueOf(cents).floatValue() / 100.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds an intent; a null action defaults to MAIN and a null category to
     * DEFAULT.
     */
    public static Intent buildIntent(String action, String category, ComponentName packageName,
            Uri data) {
        // A null action becomes ACTION_MAIN and a null category becomes CATEGORY_DEFAULT, so the
        // intent always carries one category; component and data are set only when given.
        if (action == null) {
            action = Intent.ACTION_MAIN;
        }
        if (category == null) {
            category = Intent.CATEGORY_DEFAULT;
        }

        Intent intent = new Intent(action);
        if (category != null) {
            intent.addCategory(category);
        }
        if (packageName != null) {
            intent.setComponent(packageName);
        }
        if (data != null) {
            intent.setData(data);
        }

        return intent;
    }

    /**
     * @param action
     *            start an activity according to the specified arguments
     */
    public static void startActivitySafely(Context context, String action) {
        // A null context is a no-op; start failures such as no matching activity are caught and
        // printed, so the caller gets no signal that nothing started.
        if (context == null) {
            return;
        }
        try {
            context.startActivity(buildIntent(action, null, null, null));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * encode the long number to a base-62 string
     * 
     * @return the encoded base-62 string, "@@@@@@@@@" for illegal argument
     */
    private static String encodeBase62(long value) {
        // Bijective base-62: remainders are taken from the low end and pushed, then popped to give
        // most-significant first. Example: 63 gives remainder 1 ('1'), then (63 - 1) / 62 = 1
        // gives '1', so "11"; 62 gives '0' alone.
        Stack<Character> stack = new Stack<Character>();
        StringBuilder sb = new StringBuilder(0);
        while (value != 0L) {
            // Digits run from 1 to 62, so a remainder of 0 is written as the 62nd digit.
            long digit = value % 62L == 0L ? 62L : value % 62L;
            stack.add(digits[(int) digit - 1]);
            // Subtracting the digit first keeps the division exact even when the digit is 62
            // instead of 0.
            value = (value - digit) / 62L;
        }
        while (!stack.isEmpty()) {
            sb.append(stack.pop());
        }

        // Results longer than nine characters are refused with PLACEHOLDER.
        if (sb.length() > 9) {
            return SdkConstants.PLACEHOLDER;
        }

        // Zero never enters the loop and so encodes to an empty string, which also becomes
        // PLACEHOLDER.
        if (TextUtils.isEmpty(sb)) {
            return SdkConstants.PLACEHOLDER;
        }
        return sb.toString();
    }

    /**
     * @param number
     *            a number in long format, and in string format
     * @return the encoded base-62 string, @@@@@@@@@ for illegal argument
     */
    public static String base62EncodeString(String number) {
        // Non-numeric, null or out-of-range text is caught and gives PLACEHOLDER.
        try {
            return encodeBase62(Long.parseLong(number));
        } catch (Exception ex) {
            return SdkConstants.PLACEHOLDER;
        }
    }

    /**
     * @param id
     *            the base-62 string
     * @return the long number in string format
     */
    public static String base62DecodeString(String id) {
        // Reverses encodeBase62 by reading from the rightmost character with place values 1, 62,
        // 62^2 and so on. Example: "11" gives 1 * 1 + 1 * 62 = 63.
        long base = 1;
        long result = 0;
        for (int i = 0; i < id.length(); i++) {
            char ch = id.charAt(id.length() - i - 1);
            // The +1 undoes the one-based alphabet: '1' at index 0 is worth 1 and '0' at index 61
            // is worth 62.
            long value = indexOfDigit(ch) + 1;
            result += value * base;
            base *= 62;
        }
        return String.valueOf(result);
    }

    /**
     * @param ch
     *            the base-62 digits
     * @return -1 for illegal digit not found in the digits list,the position in
     *         digits otherwise
     */
    private static int indexOfDigit(char ch) {
        // Linear scan of the 62-entry alphabet; the first match gives the index.
        for (int i = 0; i < digits.length; i++) {
            if (ch == digits[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return serial number
     */
    public static String getSerialNumber() {
        // Reads the "ro.serialno" property through reflection on SystemProperties.get; any failure
        // is printed and gives null.
        String serial = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // get is static, so the receiver passed to invoke is ignored.
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return serial;
    }

    /**
     * @return entries of the form "name-number" for contacts with a valid
     *         phone number
     */
    public static List<String> getContactPhoneNumbers(Context context) {
        // Queries all phone rows sorted by display name and keeps those whose number passes
        // isValidPhoneNumber, joined as name-number; errors give whatever was collected before
        // them.
        List<String> contacts = new ArrayList<String>();

        ContentResolver cr = context.getContentResolver();
        String[] PHONES_PROJECTION = new String[] {
                Phone.DISPLAY_NAME,
                Phone.NUMBER,
                Photo.PHOTO_ID,
                Phone.CONTACT_ID
        };
        // These indexes must match the order of PHONES_PROJECTION; reordering the projection
        // without them would read the wrong columns.
        int PHONES_DISPLAY_NAME_INDEX = 0;
        int PHONES_NUMBER_INDEX = 1;

        Cursor phoneCursor = null;
        try {
            phoneCursor = cr.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null,
                    "display_name COLLATE LOCALIZED ASC");
            if (phoneCursor != null) {
                while (phoneCursor.moveToNext()) {
                    String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
                    if (!TextUtils.isEmpty(phoneNumber) && isValidPhoneNumber(phoneNumber)) {
                        String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
                        contacts.add(contactName + "-" + phoneNumber);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The cursor is closed in finally so it is released even when reading a row throws.
            if (null != phoneCursor) {
                phoneCursor.close();
            }
        }
        return contacts;
    }

    /**
     * Matches the whole number with matches(), not a prefix. The default pattern takes an optional
     * "86" or "+86" and then exactly 11 digits, so "8612345678901" passes and a 10-digit number
     * does not.
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        String match = "^(\\+?[8][6])?\\d{11}$";
        // A non-empty regex from the billing static config replaces the default pattern entirely.
        if (BillingManager.getInstance() != null
                && BillingManager.getInstance().getStaticConfig() != null
                && !TextUtils.isEmpty(BillingManager.getInstance().getStaticConfig().getPhoneNumberRegex())) {
            match = BillingManager.getInstance().getStaticConfig().getPhoneNumberRegex();
        }
        Pattern p = Pattern.compile(match);
        Matcher m = p.matcher(phoneNumber);
        return m.matches();
    }

    /**
     * Splits each name-number entry at its last hyphen, so hyphens inside a name survive; this
     * relies on the number part holding no hyphen, which the default phone pattern ensures.
     */
    public static String[] extractNames(List<String> contactsList) {
        String[] contactNameList = new String[contactsList.size()];
        String[] contactNumList = contactsList.toArray(new String[contactsList.size()]);

        for (int i = 0; i < contactNumList.length; i++) {
            String cs = contactNumList[i];
            contactNameList[i] = cs.substring(0, cs.lastIndexOf("-"));
        }
        return contactNameList;
    }

    /**
     * Returns null when the package is not installed or has no launcher activity; otherwise a
     * launch intent for the first launcher activity found.
     */
    public static Intent buildGameHallLaunchIntent(Context context) {
        Intent app = null;
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(Const.GAME_HALL_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(info.packageName);

        List<ResolveInfo> resolveInfoList = manager.queryIntentActivities(resolveIntent, 0);
        // Only the first launcher activity is used when the package declares several.
        ResolveInfo resolveinfo = resolveInfoList.isEmpty() ? null : resolveInfoList.get(0);
        if (resolveinfo != null) {
            String packageName = resolveinfo.activityInfo.packageName;
            String className = resolveinfo.activityInfo.name;

            app = new Intent(Intent.ACTION_MAIN);
            app.setComponent(new ComponentName(packageName, className));
            app.addCategory(Intent.CATEGORY_LAUNCHER);
            // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-Activity context.
            app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return app;
    }

    /**
     * Builds a view intent for the file; the APK MIME type and data are set only when ".apk"
     * appears after the first character of the lower-cased name, so other files get an intent with
     * no data.
     */
    public static Intent buildInstallIntent(File file) {
        if (file == null) {
            return null;
        }
        Uri uri = Uri.fromFile(file);
        String name = file.getName().toLowerCase();
        Intent installIntent = new Intent();
        installIntent.setAction(Intent.ACTION_VIEW);
        if (name.indexOf(".apk") > 0) {
            installIntent.setDataAndType(uri, Const.APK_MIME_TYPE);
        }
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return installIntent;
    }

    /**
     * Copies the bundled asset to external storage and returns true only after the copy is flushed
     * and closed; unmounted storage or any I/O error gives false.
     */
    public static boolean copyGameHallApkToSdcard(Context context) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }
        AssetManager am = context.getAssets();
        OutputStream os = null;
        InputStream is = null;
        File sdcardDir = new File(Environment.getExternalStorageDirectory() + "/" + Const.GAME_HALL_NAME
                + "/");
        if (!sdcardDir.exists()) {
            // mkdir creates only this single directory level and its result is not checked; a
            // failure surfaces as an exception when opening the output file.
            sdcardDir.mkdir();
        }
        try {
            is = am.open(Const.GAME_HALL_DATA_FILE);
            String gameHallPath = sdcardDir.getPath() + "/" + Const.GAME_HALL_APK;
            os = new FileOutputStream(gameHallPath);
            copyStream(is, os);
            // Each stream is set to null right after closing so the finally block does not close
            // it a second time.
            is.close();
            is = null;
            os.flush();
            os.close();
            os = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Copies in 1024-byte chunks until end of stream; neither stream is closed here, so the caller
     * owns both.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        int bytesRead = 0;
        byte[] buffer = new byte[1024];

        while ((bytesRead = is.read(buffer)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
    }
}
