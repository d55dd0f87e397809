/*
 * Switches the device's preferred mobile APN to a cmwap entry for China Mobile SIMs and later puts
 * back the one that was active before. setCmwapApn records the active network name in the static
 * savedApn, reuses a matching carrier row or inserts a new one, and writes that row's _id to the
 * preferapn URI; restoreApn looks up the row for savedApn, makes it preferred again and clears
 * savedApn. Every read and write goes through the telephony carriers content provider, and
 * matching relies on the SIM operator string split into a three-character MCC and a two-character
 * MNC. cmwapRequestCount lets only the first setCmwapApn call since the last restoreApn do any
 * work, so the two are meant to be called as a pair.
 */
package cn.cmgame.sdk.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.cmgame.billing.api.BillingManager;
import cn.cmgame.sdk.util.SdkUtil;

import java.util.ArrayList;

/**
 * description : to create, select and restore the cmwap apn.
 */
public class ApnManager {
    public static final String TAG = "APNSetting";
    public static final String APN_ID_KEY = "apn_id";
    public static final String APN_CMWAP = "cmwap";
    public static final String APN_CMNET = "cmnet";
    public static final String APN_NONE = "none";

    public static final String APN_NAME_CMWAP = "CMCC_CMWAP";
    private static final String APN_TYPE_DEFAULT = "default";
    private static final String MCC_CHINA = "460";
    private static final String MNC_02 = "02";
    private static final String MNC_00 = "00";
    private static final String MNC_07 = "07";
    private static final String PROXY_HOST = "10.0.0.172";
    private static final String PORT = "80";
    //save the old apn
    private static String savedApn = null;
    private static final Uri CARRIERS_URI =
            Uri.parse("content://telephony/carriers");
    private static final Uri PREFER_APN_URI =
            Uri.parse("content://telephony/carriers/preferapn");
    /**
     * Calls to setCmwapApn since the last restoreApn; once it passes 1, setCmwapApn returns true
     * at once, so a repeated switch cannot overwrite savedApn with cmwap.
     */
    private static int cmwapRequestCount = 0;

    /**
     * Inserts a row named CMCC_CMWAP with apn cmwap, PROXY_HOST and PORT as proxy, type default
     * and current 1, taking mcc, mnc and numeric from the SIM operator: "46002" gives mcc "460",
     * mnc "02" and numeric "46002". The result is the new row's _id, 0 when the read-back query
     * returns no cursor, and -1 when any step throws.
     */
    public static int createCmwapApn(Context context) {
        int apnId = 0;
        SdkUtil.logDebug("Network", "create a new apn:cmcc_cmwap");
        String operator = getSimOperator(context);

        ContentValues values = new ContentValues();
        values.put("name", APN_NAME_CMWAP);
        values.put("numeric", getMcc(operator) + getMnc(operator));
        values.put("mcc", getMcc(operator));
        values.put("mnc", getMnc(operator));
        values.put("apn", APN_CMWAP);
        values.put("proxy", PROXY_HOST);
        values.put("port", PORT);
        values.put("type", APN_TYPE_DEFAULT);
        values.put("current", "1");
        try {
            // Connects to a content provider
            Uri newRow = context.getContentResolver().insert(CARRIERS_URI, values);
            // insert only returns the row's Uri, so the row is queried again to get the numeric
            // _id that preferapn takes.
            Cursor c = context.getContentResolver().query(newRow, null, null, null, null);
            if (c != null) {
                c.moveToFirst();
                apnId = c.getInt(c.getColumnIndex("_id"));
                c.close();
            }
            SdkUtil.logDebug("Network", "CMCC_WAP.uri=" + newRow + " and id=" + apnId);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return apnId;
    }

    private static String getSimOperator(Context context) {
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getSimOperator();
    }

    /**
     * Returns the first three characters of the operator, or null for null or empty input; a
     * string shorter than three characters makes substring throw, and the catch also ends in null.
     */
    private static String getMcc(String operator) {
        try {
            if (operator == null || "".equals(operator)) {
                return null;
            }
            return operator.substring(0, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the characters at index 3 and 4, so "46007" gives "07" and a longer string is cut to
     * two digits; the result is null for null or empty input and for strings shorter than five
     * characters.
     */
    private static String getMnc(String operator) {
        try {
            if (operator == null || "".equals(operator)) {
                return null;
            }
            return operator.substring(3, 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only for MCC 460 with MNC 00, 02 or 07. With a null or empty operator getMcc returns
     * null, the equals call throws, and the catch returns false.
     */
    public static boolean isChinaMobile(Context context) {
        try {
            String simOperator = getSimOperator(context);
            if (!getMcc(simOperator).equals(MCC_CHINA)) {
                return false;
            }
            String mnc = getMnc(simOperator);
            if (MNC_00.equals(mnc) || MNC_02.equals(mnc) || MNC_07.equals(mnc)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * check whether the expect apn is existing
     *
     * @param context
     * @param apnName the expect apn name
     * @return true to exist , else false
     */
    public static boolean hasCmwapApn(Context context, String apnName) {
        try {
            boolean existed = false;
            Cursor c = context.getContentResolver().query(CARRIERS_URI, null, null, null, null);
            String simOperator = getSimOperator(context);
            String simMnc = "";
            if (!TextUtils.isEmpty(simOperator)) {
                simMnc = getMnc(simOperator);
            }
            while (c != null && c.moveToNext()) {
                String name = c.getString(c.getColumnIndex("name"));
                String apn = c.getString(c.getColumnIndex("apn"));
                String proxy = c.getString(c.getColumnIndex("proxy"));
                String port = c.getString(c.getColumnIndex("port"));
                String type = c.getString(c.getColumnIndex("type"));
                String mcc = c.getString(c.getColumnIndex("mcc"));
                String mnc = c.getString(c.getColumnIndex("mnc"));
                String current = c.getString(c.getColumnIndex("current"));
                boolean sameApn = true;
                // A row matches only if every check passes: apn cmwap, proxy and port equal to the
                // constants, current "1", mcc 460 ignoring case, mnc equal to the SIM's MNC, and a
                // type that contains "default".
                if (!APN_CMWAP.equals(apn) || !PROXY_HOST.equals(proxy)
                        || !PORT.equals(port) || !"1".equals(current)) {
                    sameApn = false;
                } else if (!MCC_CHINA.equalsIgnoreCase(mcc)) {
                    sameApn = false;
                } else if (!(simMnc != null && simMnc.equals(mnc))) {
                    sameApn = false;
                } else if (type == null || type.indexOf(APN_TYPE_DEFAULT) == -1) {
                    sameApn = false;
                }

                // A non-empty apnName adds a case-insensitive name check on top of the field
                // checks; null or empty skips it.
                if (!TextUtils.isEmpty(apnName)) {
                    sameApn = apnName.equalsIgnoreCase(name) && sameApn;
                }
                if (sameApn) {
                    existed = true;
                    break;
                }
            }
            if (c != null) {
                c.close();
            }
            return existed;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Collects the _id of every row with mcc 460, apn cmwap, port PORT, a type containing
     * "default", current "1" and the SIM's MNC. Unlike hasCmwapApn, the proxy is not checked. When
     * apnName is non-empty, the row's name must also equal APN_NAME_CMWAP, ignoring case. The
     * result is an empty list when no row matches or the query returns no cursor.
     */
    public static ArrayList<Integer> findCmwapApnIds(Context context, String apnName) {
        ArrayList<Integer> apnIds = new ArrayList<Integer>();
        Cursor c = context.getContentResolver().query(
                CARRIERS_URI, null, "mcc = '" + MCC_CHINA + "'", null, null);
        String simOperator = getSimOperator(context);
        String simMnc = "";
        if (!TextUtils.isEmpty(simOperator)) {
            simMnc = getMnc(simOperator);
        }
        while (c != null && c.moveToNext()) {
            String port = c.getString(c.getColumnIndex("port"));
            String type = c.getString(c.getColumnIndex("type"));
            String name = c.getString(c.getColumnIndex("name"));
            String apn = c.getString(c.getColumnIndex("apn"));
            String mnc = c.getString(c.getColumnIndex("mnc"));
            String current = c.getString(c.getColumnIndex("current"));
            boolean sameApn = true;
            if (!APN_CMWAP.equals(apn)) {
                sameApn = false;
            } else if (!PORT.equals(port)) {
                sameApn = false;
            } else if (type == null || type.indexOf(APN_TYPE_DEFAULT) == -1) {
                sameApn = false;
            } else if (!"1".equals(current)) {
                sameApn = false;
            } else if (!(simMnc != null && simMnc.equals(mnc))) {
                sameApn = false;
            }
            if (!TextUtils.isEmpty(apnName)) {
                sameApn = APN_NAME_CMWAP.equalsIgnoreCase(name) && sameApn;
            }
            if (sameApn) {
                apnIds.add(c.getInt(c.getColumnIndex("_id")));
            }
        }
        if (c != null) {
            c.close();
        }
        return apnIds;
    }

    /**
     * Returns the _id of the first preferapn row, or 0 when there is no cursor or no row;
     * isPreferredCmwapApn reads 0 as no preference.
     */
    public static int getPreferredApnId(Context context) {
        Cursor c = context.getContentResolver().query(PREFER_APN_URI, null, null, null, null);
        if (c != null && c.moveToNext()) {
            int apnId = c.getInt(c.getColumnIndex("_id"));
            c.close();
            return apnId;
        }
        if (c != null) {
            c.close();
        }
        return 0;
    }

    /**
     * True when the preferred APN's _id is one of those from findCmwapApnIds with a null name, so
     * the row's name is not checked; any exception gives false.
     */
    public static boolean isPreferredCmwapApn(Context context) {
        try {
            ArrayList<Integer> matchIds = findCmwapApnIds(context, null);
            int currentApnId = getPreferredApnId(context);
            if (currentApnId != 0 && matchIds != null) {
                for (int i = 0; i < matchIds.size(); i++) {
                    int eid = matchIds.get(i).intValue();
                    if (eid == currentApnId) {
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * check whether the cmcc wap apn is existing
     *
     * @param context
     * @return true to exist , else false
     */
    public static boolean cmwapApnExists(Context context) {
        // Matches on the name alone, so a CMCC_CMWAP row with any apn, proxy or port counts; the
        // cursor is closed before the result is logged.
        Cursor mCursor = context.getContentResolver().query(CARRIERS_URI, null,
                " name='" + APN_NAME_CMWAP + "' ", null, null);
        boolean canUseCursor = mCursor != null && mCursor.moveToFirst();
        if (mCursor != null) {
            mCursor.close();
        }
        SdkUtil.logDebug("Network", " is exist apn: cmcc cmwap ? " + canUseCursor);
        return canUseCursor;
    }

    /**
     * Resets the request counter so the next setCmwapApn saves a name again, and calls
     * setWifiEnabled(true) when BillingManager reports wifi as connected.
     */
    public static void restoreApn(Context context) {
        cmwapRequestCount = 0;
        if (BillingManager.isWifiConnected()) {
            final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            manager.setWifiEnabled(true);
        }
        SdkUtil.logIf("Network", "restoreApn and the old apn " + savedApn, true);
        // Nothing is restored when no name was saved or the saved one was cmwap. savedApn is
        // cleared on both paths, so a second restoreApn call does nothing.
        if (TextUtils.isEmpty(savedApn) || APN_CMWAP.equals(savedApn)) {
            savedApn = null;
            return;
        }

        updateCurrentApn(context, savedApn);
        savedApn = null;
    }

    /**
     * Returns true without changing anything when a switch is already in progress or the active
     * network is already cmwap. Otherwise it returns whether the preferapn update changed a row,
     * and false for a SIM that is not China Mobile.
     */
    public static boolean setCmwapApn(Context context) {
        cmwapRequestCount++;
        if (cmwapRequestCount > 1) {
            return true;
        }
        savedApn = SdkUtil.getActiveNetworkName(context);
        SdkUtil.logIf("Network", "setCmwapApn and the old apn " + savedApn, true);
        if (APN_CMWAP.equalsIgnoreCase(savedApn)) {
            return true;
        }
        // An empty name, or one that contains "none", is saved as cmnet so that restoreApn has a
        // real APN to go back to.
        if (TextUtils.isEmpty(savedApn) || savedApn.contains(APN_NONE)) {
            savedApn = APN_CMNET;
        }

        boolean result = false;
        if (isChinaMobile(context)) {
            if (hasCmwapApn(context, APN_NAME_CMWAP)) {
                // Yields -1 when no row is named CMCC_CMWAP with apn cmwap; that value is passed
                // to setPreferredApnId unchanged.
                int wapId = queryCmwapApnIdByApn(context, APN_CMWAP);
                result = setPreferredApnId(wapId, context);
                SdkUtil.logDebug("Network", "Try to connect cmcc_cmwap apn... and result is " + result);
            } else {
                int newId = createCmwapApn(context);
                // An id of 0 or -1 means the insert or its read-back failed, and the && stops
                // setPreferredApnId from being called.
                result = newId > 0 && setPreferredApnId(newId, context);
            }
        }
        return result;
    }

    /**
     * Returns the _id of the first row whose apn equals the lowercased name and whose current is
     * 1, or -1 when there is none. The finally block closes the cursor even when the query throws,
     * and the exception then reaches the caller.
     */
    private static int queryApnId(Context context, String apn) {
        Cursor c = null;
        int id = -1;
        try {
            c = context.getContentResolver().query(
                    CARRIERS_URI, null, "apn = ? and current = 1",
                    new String[]{apn.toLowerCase()}, null);
            if (c != null && c.moveToFirst()) {
                id = c.getInt(c.getColumnIndex("_id"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    /**
     * Works like queryApnId but matches the row name CMCC_CMWAP together with the apn instead of
     * the current flag.
     */
    private static int queryCmwapApnIdByApn(Context context, String apn) {
        Cursor c = null;
        int id = -1;
        try {
            c = context.getContentResolver().query(
                    CARRIERS_URI, null, "name=? and apn = ? ",
                    new String[]{APN_NAME_CMWAP, apn.toLowerCase()}, null);
            if (c != null && c.moveToFirst()) {
                id = c.getInt(c.getColumnIndex("_id"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    /**
     * True only when the update reports at least one changed row; a zero count or an exception
     * gives false.
     */
    public static boolean setPreferredApnId(int id, Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put(APN_ID_KEY, id);
            if (context.getContentResolver().update(PREFER_APN_URI,
                    values, null, null) > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * cmwap is looked up through its CMCC_CMWAP name and any other APN through the current-row
     * lookup. The result is the number of rows updated, 0 when no row was found (id -1), and -1 on
     * SQLException; other exceptions reach the caller.
     */
    public static int updateCurrentApn(Context context, String newApn) {
        int updateCount = 0;
        try {
            int apnId;
            if (APN_CMWAP.equals(newApn)) {
                apnId = queryCmwapApnIdByApn(context, newApn);
            } else {
                apnId = queryApnId(context, newApn);
            }
            SdkUtil.logDebug("Network", "Update current apn, new apn=" + newApn + " and apnId=" + apnId);
            if (apnId > -1) {
                ContentValues values = new ContentValues();
                values.put(APN_ID_KEY, apnId);
                updateCount = context.getContentResolver().update(
                        PREFER_APN_URI, values, null, null);
            }
        } catch (SQLException se) {
            se.printStackTrace();
            return -1;
        }
        return updateCount;
    }

    /**
     * Overwrites the name that restoreApn will write back.
     */
    public static void setSavedApn(String apn) {
        savedApn = apn;
    }

    public static String getSavedApn() {
        return savedApn;
    }
}
