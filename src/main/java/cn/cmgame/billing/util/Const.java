/*
 * Gathers the billing module's fixed values (service addresses, asset and config file names, cache
 * keys, timeouts, retry counts and string flags) on top of SdkConstants, which it extends so those
 * constants are reachable through Const as well. Several fields are public static and not final,
 * so they act as process-wide shared state that any caller can overwrite.
 */
package cn.cmgame.billing.util;

import cn.cmgame.sdk.util.SdkConstants;

public class Const extends SdkConstants {

	public static final String ACCESS_LOG_URL = "http://log.example/charging/log/accessGameLog?random=";
	public static final String ITEM_URL = "http://portal.example/gamecms/wap/item1/client";
	public static final String FAIRY_URL = "http://portal.example/gamecms/wap/game/fairy/210222244000?qufen=azzjbn";
	public static final String SEND_CODE_URL = "http://charging.example/egsb/SMSCharging/sendChargingCode";
	
	public static final int ERROR_DEFAULT = -3;
	
	public static final String DATA_FLAG_PREFIX = "cmgc_data_flag_";
	public static final String START_FLAG_PREFIX = "starting_flag_";
	public static final String GAME_DATA_KEY = "game_data";
	
	public static final String COUNTER_FLAG_PREFIX = "counter_flag_";
	
	/**
	 * Lies between TIMEOUT_MS_MIN (5000) and TIMEOUT_MS_MAX (30000), making it the middle of the
	 * three timeout levels.
	 */
	public static final int TIMEOUT_MS_MEDIUM = 20000;
	
    /**
     * These four names have no directory part, while the CMGC names below sit under a CMGC/
     * folder.
     */
    public static final String CHARGE_FILE = "Charge.xml";
    public static final String CHARGE_CMGC_FILE = "ChargeCMGC.xml";
    public static final String CONFIG_FILE = "Config.xml";
    public static final String CONSUME_CODE_FILE = "ConsumeCodeInfo.xml";

    // CMGC配置文件
    public static final String CH_PKGS_FILE = "CMGC/ChPkgs.xml";
    public static final String CONFIG_EXTEND_FILE = "CMGC/ConfigExtend.xml";

    // 缓存键名
    public static final String CONSUME_CODE_LIST_KEY = "consumercodelist";
    public static final String PKG_CHANNEL_LIST_KEY = "pkgchannellist";
    
    /**
     * Independent of SMALL_RETRY_COUNT despite the same value 3, so changing one leaves the other
     * as it is.
     */
    public static final int RETRY_TIMES = 3;
    
    public static final int TIMEOUT_MS_MAX = 30000;
    public static final int TIMEOUT_MS_MIN = 5000;

    // 尝试次数
    public static final int RETRY_LIMIT = 4;
    public static final int SMALL_RETRY_COUNT = 3;

    public static final String EMAG_PREFIX = "cmcc_emag_";
    // 布尔值后缀
    public static final String TRUE_SUFFIX = "_true";
    public static final String FALSE_SUFFIX = "_false";

    /**
     * Off is "2", not "0", so a test for off must compare against FLAG_OFF.
     */
    public static final String FLAG_ON = "1";
    public static final String FLAG_OFF = "2";

    public static final String ZERO_CODE = "000000000000";

    // 计费类型
    public static final class BillingType {
        public static final int SMS = 0;
        public static final int CMWAP = 1;
        public static final int INTERNET = 2;
    }

    /**
     * Not final: every reader in the process sees whatever value was last assigned.
     */
    public static String channelId = "";
    public static String provinceId = "";

    // 设备号与用户识别码, set by SimUtils.loadSimInfo
    public static String imei = "";
    public static String imsi = "";

    // 默认使用的渠道号与备用渠道号
    public static String defaultChannel = "27";
    public static String fallbackChannel = "28";

    public static final String EMPTY_PASSWORD = "0000";

    public static final String GAME_HALL_PACKAGE = "cn.emagsoftware.gamehall";
    public static final String GAME_HALL_NAME = "GameHall";
    public static final String GAME_HALL_APK = "GH.apk";
    public static final String GAME_HALL_DATA_FILE = "CMGC/GH.data";
    public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    // 漫游标志位
    public static final class RoamingFlags {
        public static final String RO_YES_FLAG = "RO_YES";
        public static final String RO_NO_FLAG = "RO_NO";
        public static final String RO_UNKNOWN_FLAG = "RO_UNKOWN";
    }

    public static final class BillingResult {
        public static final String NONE = "0";
        public static final String SUCCESS = "1";
        public static final String FAILED = "2";
        public static final String CANCELLED = "3";
    }

}
