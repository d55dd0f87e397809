/*
 * Static entry point for the billing SDK that forwards every call, with the same arguments, to
 * BillingManager and keeps no state of its own. Callers can order by billing code and hear back
 * through BillingCallback, or pass an object and method name for Unity. Other calls store and read
 * flags, read billing results, open more games, check the music setting, and run the exit flows.
 * The nested interfaces are the callbacks the caller implements. The doc comments ask for
 * initializeApp to be called from the main Activity.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Context;

public final class GameInterface {
	
	/**
	 * Each method receives a paycode string, so one instance can tell apart results for several
	 * orders; success, failure and user cancel are reported through separate methods.
	 */
	public interface BillingCallback {
		void onBillingSuccess(String paycode);
		void onBillingFail(String paycode);
		
		/**
		 * 用户取消操作
		 * */
		void onUserOperCancel(String paycode);
	}
	
	/**
	 * Unlike BillingCallback, these methods carry no paycode, and an error is reported only as an
	 * int code.
	 */
	public interface BillingViewCallBack {
		/**
		 * 定购成功
		 * */
		void onBillingSuccess();
		
		/**
		 * 定购完成
		 * */
		void onBillingFinish();
		
		/**
		 * 出错
		 * */
		void onUserOperError(int errorCode);
		
		/**
		 * 用户取消操作
		 * */
		void onUserOperCancel();
	}
	
	/**
	 * The single method reports whether music is on at the moment the animation finishes.
	 */
	public interface AnimationCompleteCallback {
		/**
		 * 动画完成时回调
		 * */
		public void onAnimationCompleted(boolean isMusicOn);
	}
	
	/**
	 * Used by exit(Context, GameExitCallback): exactly one of the two methods tells the caller
	 * which choice the user made.
	 */
	public interface GameExitCallback {
		void onConfirmExit();
		void onCancelExit();
	}
	
	/**
	 * 初始化，在主Activity中调用
	 * @param activity 主Activity
	 * */
	public static void initializeApp(final Activity activity) {
		// Passes null as the label, which the two-argument overload's doc comment allows.
		initializeApp(activity, null);
	}
	
	/**
	 * 初始化，在主Activity中调用
	 * @param label 可以填写null
	 * @param activity 主Activity
	 * */
	public static void initializeApp(final Activity activity, final String label) {
		BillingManager.initializeApp(activity, label);
	}
	
	/**
	 * 定购接口
	 * @param context UI相关的Context，如Activity
	 * @param silentMode true为静默模式, false为对话框模式
	 * @param useWap 是否使用Wap 定购方式，false为SMS发送指定的指令
	 * @param billingCode 传入计费代码
	 * @param callback  定购成功、失败、取消等回调接口
	 * */
	public static void doBilling(final Context context, final boolean silentMode,
			final boolean useWap, final String billingCode,
			final BillingCallback callback) {
		// The outcome comes back through the callback, not a return value, so the order may still
		// be running when this returns.
		BillingManager.doBilling(context, silentMode, useWap, billingCode, callback);
	}
	
	/**
	 * 定购接口
	 * @param context UI相关的Context，如Activity
	 * @param silentMode true为静默模式, false为对话框模式
	 * @param useWap 是否使用Wap 定购方式，false为SMS发送指定的指令
	 * @param billingCode 传入计费代码
	 * @param objectName 游戏引擎类的名字
	 * @param methodName 方法名字
	 * */
	public static void doBillingForUnity(final Context context, final boolean silentMode,
			final boolean useWap, final String billingCode,
			final String objectName, final String methodName) {
		// No Java callback exists here; the object and method names are passed on so the result
		// can be delivered to the engine by name.
		BillingManager.doBillingForUnity(context, silentMode, useWap, billingCode, objectName, methodName);
	}

	/**保存Boolean序列化数据*/
	public static void setActivateFlag(final String TAG, final boolean flag){
		BillingManager.setActivateFlag(TAG, flag);
	}

	/**返回Boolean序列化数据*/
	public static boolean getActivateFlag(final String TAG) {
		return BillingManager.getActivateFlag(TAG);
	}
	
	/**返回计费结果*/
	public static String getBillingResult(final String code) {
		return BillingManager.getBillingResult(code);
	}
	
	/**显示更多游戏*/
	public static void viewMoreGames(final Context context) {
		BillingManager.viewMoreGames(context);
	}

	/**判断是否允许播放背景音乐*/
	public static boolean isMusicEnabled() {
		return BillingManager.isMusicEnabled();
	}
	
	/**退出游戏，回调退出确认、退出取消操作*/
	public static void exit(Context context,
			final GameExitCallback callback) {
		// The callback overload lets the caller react to a cancelled exit; the overload below has
		// no way to report that choice.
		BillingManager.exit(context, callback);
		
	}
	
	/**退出游戏*/
	public static void exit(Context context) {
		BillingManager.exit(context);
	}
	
	/**退出应用程序*/
	public static void exitApp() {
		BillingManager.exitApp();
	}
}
