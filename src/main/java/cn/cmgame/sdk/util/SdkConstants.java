/*
 * Shared constants for status codes, HTTP methods and headers, APN names, XML metadata and date
 * formats. It also has a few mutable static fields that hold run-time values.
 */
package cn.cmgame.sdk.util;

import java.text.DateFormat;

public class SdkConstants {

    public static final int STATUS_UNKNOWN = -1;
    
    public static final int STATUS_SUCCESS = 0;
    
    public static final int STATUS_CODE_1001 = 1001;
    
    public static final int STATUS_CODE_1002 = 1002;
    
    public static final String URL_PL1 = "http://portal.example/a/?utm=pl1";
    
    public static final String URL_PL2 = "http://portal.example/a/?utm=pl2";
    
    public static final String URL_GAME_LIST = "http://portal.example/e/action/middle/list.php?dotype=yxwj&classid=5856&qufen=bntc";
    
    public static final String URL_PL3 = "http://portal.example/a/?utm=pl3";
    
    public static final String URL_CHARGING = "http://billing.example/charging";
    
    public static final String URL_GAME_CMS = "http://portal.example/gamecms/go/sdyxdt";

    public static final String VERSION = "2.0.0.2";
    

    public static final String WAP_PROXY_HOST = "10.0.0.172";

    public static final String HTTP_GET = "GET";
    public static final String HTTP_POST = "POST";
    public static final String HTTP_DELETE = "DELETE";
    public static final String HTTP_PUT = "PUT";

    /**
     * DesUtils uses this as the charset name in its default-key and string helpers.
     */
    public static final String CHARSET_UTF8 = "UTF-8";

    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";

    public static final String RESULT_KEY = "hRet";

    public static final String APP_TAG = "cmcc_emag";

    public static final String KEY_STATUS = "status";

    public static final String VALUE_ZERO = "0";

    public static final String PLACEHOLDER = "@@@@@@@@@";

    public static final String XML_VERSION = "1.0";
    public static final String PLATFORM_ANDROID = "Android";
    public static final String FORMAT_XML = "XML";

    /**
     * These are not final, so any code may overwrite them; they start empty.
     */
    public static String cachedAppKey = "";
    public static String cachedUserId = "";
    
    public static final String APN_CMNET = "cmnet";
    /**
     * BaseSdk.detectNetwork compares a mobile network's extra info against APN_CMWAP with a
     * case-sensitive equals.
     */
    public static final String APN_CMWAP = "cmwap";

    public static final String NETWORK_WIFI = "WiFi";
    
	public static final String APN_INTERNET = "internet";
	public static final String APN_WAP = "wap";
    
    /**
     * Mutable, and starts as APN_INTERNET.
     */
    public static String currentApn = APN_INTERNET;

    /**
     * SdkUtil.createDateFormat builds each of these once at class load, and every caller shares
     * them.
     */
    public static final DateFormat DATE_FORMAT_DAY = SdkUtil.createDateFormat("yyyy-MM-dd");
    public static final DateFormat DATE_FORMAT_MINUTE = SdkUtil.createDateFormat("yy-MM-dd HH:mm");
    public static final DateFormat DATE_FORMAT_CHINESE = SdkUtil.createDateFormat("yy年M月d日HH:mm");
    public static final DateFormat DATE_FORMAT_SECOND = SdkUtil.createDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final DateFormat DATE_FORMAT_TIME = SdkUtil.createDateFormat("HH:mm");

    /**
     * BaseSdk.detectNetwork leaves NONE when no network is up. WIFI takes precedence over the two
     * mobile types, which are told apart by the APN.
     */
    public static enum NetworkType { NONE, WIFI, CMWAP, CMNET }
}
