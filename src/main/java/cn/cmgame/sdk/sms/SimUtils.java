/*
 * Reads the device ID, subscriber ID and SIM state, reaching a second SIM slot through hidden
 * platform classes called by reflection, and decides whether a SIM matched by isCmccSim is present
 * and ready. Each reflective lookup turns any exception into a neutral result: false, null or
 * SIM_STATE_UNKNOWN. loadSimInfo stores its results in the shared fields Const.imei and
 * Const.imsi, and isSimSupported falls back to SdkUtil.isChinaMobileSim when neither slot
 * qualifies or no second phone service exists.
 */
package cn.cmgame.sdk.sms;

import android.content.Context;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.cmgame.billing.util.Const;
import cn.cmgame.sdk.util.SdkUtil;

import java.lang.reflect.Method;

public final class SimUtils {
   private SimUtils() {
   }

   /**
    * True only when both the phone and phone2 services are registered; a failed lookup is treated
    * as a single-SIM device.
    */
   public static boolean hasDualSimService() {
      try {
         Method getService = Class.forName("android.os.ServiceManager").getDeclaredMethod("getService", String.class);
         getService.setAccessible(true);
         if(getService.invoke(null, "phone") == null || getService.invoke(null, "phone2") == null) {
            return false;
         }
      } catch (Exception e) {
         return false;
      }

      return true;
   }

   public static String getImei(Context context) {
      return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
   }

   public static String getImsi(Context context) {
      return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
   }

   /**
    * Tries slot 0, then slot 1, then the public API, and keeps the first non-empty subscriber ID.
    */
   public static void loadSimInfo(Context context) {
      TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      Const.imei = telephony.getDeviceId();
      Const.imsi = getSubscriberIdForSlot(0);
      if(TextUtils.isEmpty(Const.imsi)) {
         Const.imsi = getSubscriberIdForSlot(1);
      }

      if(TextUtils.isEmpty(Const.imsi)) {
         Const.imsi = telephony.getSubscriberId();
      }
   }

   /**
    * Slot 1 tries iphonesubinfo2 and then iphonesubinfo1, while any other slot number, negative
    * ones included, uses iphonesubinfo. The result is null when no service is found or any
    * reflective step throws.
    */
   public static String getSubscriberIdForSlot(int slot) {
      String serviceName;
      if(slot == 1) {
         serviceName = "iphonesubinfo2";
      } else {
         serviceName = "iphonesubinfo";
      }

      try {
         Method getService = Class.forName("android.os.ServiceManager").getDeclaredMethod("getService", String.class);
         getService.setAccessible(true);
         Object binder = getService.invoke(null, serviceName);
         if(binder == null && slot == 1) {
            binder = getService.invoke(null, "iphonesubinfo1");
         }

         if(binder == null) {
            return null;
         } else {
            Method asInterface = Class.forName("com.android.internal.telephony.IPhoneSubInfo$Stub").getDeclaredMethod("asInterface", IBinder.class);
            asInterface.setAccessible(true);
            Object subInfo = asInterface.invoke(null, binder);
            // getMethod on the runtime class finds the public getSubscriberId of whatever object
            // asInterface returned.
            return (String)subInfo.getClass().getMethod("getSubscriberId").invoke(subInfo);
         }
      } catch (Exception e) {
         return null;
      }
   }

   public static int getSimState() {
      return getSimStateProperty("gsm.sim.state");
   }

   /**
    * Reads state_2 first and falls back to state_1 only when state_2 maps to SIM_STATE_UNKNOWN.
    */
   public static int getSimStateWithFallback() {
      int state = getSimStateProperty("gsm.sim.state_2");
      if(state == TelephonyManager.SIM_STATE_UNKNOWN) {
         state = getSimStateProperty("gsm.sim.state_1");
      }

      return state;
   }

   // The property's TelephonyManager SIM state, SIM_STATE_UNKNOWN for any other value
   private static int getSimStateProperty(String property) {
      try {
         Method get = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class);
         get.setAccessible(true);
         String value = (String)get.invoke(null, property);
         if(value != null) {
            // Only the text before the first comma is matched, so READY,ABSENT gives
            // SIM_STATE_READY; a null value matches nothing and gives SIM_STATE_UNKNOWN.
            value = value.split(",")[0];
         }

         if("ABSENT".equals(value)) {
            return TelephonyManager.SIM_STATE_ABSENT;
         } else if("PIN_REQUIRED".equals(value)) {
            return TelephonyManager.SIM_STATE_PIN_REQUIRED;
         } else if("PUK_REQUIRED".equals(value)) {
            return TelephonyManager.SIM_STATE_PUK_REQUIRED;
         } else if("NETWORK_LOCKED".equals(value)) {
            return TelephonyManager.SIM_STATE_NETWORK_LOCKED;
         } else {
            return "READY".equals(value)?TelephonyManager.SIM_STATE_READY:TelephonyManager.SIM_STATE_UNKNOWN;
         }
      } catch (Exception e) {
         return TelephonyManager.SIM_STATE_UNKNOWN;
      }
   }

   /**
    * Reads the plain gsm.sim.state property, not a per-slot one.
    */
   public static boolean isSimReady() {
      return getSimState() == TelephonyManager.SIM_STATE_READY;
   }

   public static boolean isSecondSimReady() {
      return getSimStateWithFallback() == TelephonyManager.SIM_STATE_READY;
   }

   public static boolean isCmccSim(int slot) {
      String subscriberId = getSubscriberIdForSlot(slot);
      // The codes are matched as the ID's prefix, the operator's part of it.
      return !TextUtils.isEmpty(subscriberId) && (subscriberId.startsWith("46000") || subscriberId.startsWith("46002") || subscriberId.startsWith("46007"));
   }

   /**
    * For example, if slot 0 holds a non-matching ID, slot 1 a matching one and gsm.sim.state_2
    * reads READY, the result is true without the SdkUtil check.
    */
   public static boolean isSimSupported(Context context) {
      if(hasDualSimService()) {
         if(!isCmccSim(0) || !isSimReady()) {
            boolean secondUsable = isCmccSim(1) && isSecondSimReady();
            if(!secondUsable) {
               return SdkUtil.isChinaMobileSim(context);
            }
         }

         return true;
      } else {
         return SdkUtil.isChinaMobileSim(context);
      }
   }
}
