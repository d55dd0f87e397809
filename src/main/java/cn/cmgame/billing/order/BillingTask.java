/*
 * Holds one purchase configuration (buy URL, SMS text and code, SMS check string, and the
 * cpId/contentId/channelId triple), filled from XML by the adapters registered in
 * createBaseDescriptor or by the setters. The static helpers build a RequestParams, wrap it in an
 * anonymous BaseRequest that always uses HTTP GET, execute it, and send the outcome to an optional
 * callback. requestChargingCode is the only instance request: it sends the three IDs and stores
 * the returned charging code in BillingManager extras under buildOrderKey. The three IDs must
 * therefore be set before that call, or the request and the key will carry nulls.
 */
package cn.cmgame.billing.order;

import android.text.TextUtils;

import cn.cmgame.billing.api.BillingManager;
import cn.cmgame.billing.request.BaseRequest;
import cn.cmgame.billing.request.RequestParams;
import cn.cmgame.billing.response.ChargingResponse;
import cn.cmgame.billing.util.Const;
import cn.cmgame.sdk.callback.BaseCallback;
import cn.cmgame.sdk.resource.Resource;
import cn.cmgame.sdk.resource.ResourceDescriptor;
import cn.cmgame.sdk.response.ApiResponse;
import cn.cmgame.sdk.util.ResourceHelper;
import cn.cmgame.sdk.util.SdkUtil;
import cn.cmgame.sdk.xml.StringXmlAdapter;

public class BillingTask extends Resource {
	
	/**
	 * No method in this class reads these four fields apart from their getters and the XML
	 * adapters.
	 */
	private String buyUrl;
	private String buySms;
	private String buySmsCode;
	private String smsCheckString;
	
	/**
	 * These three IDs are sent by requestChargingCode and joined into the key by buildOrderKey.
	 */
	private String cpId;		// 应用ID
	private String contentId;	// 商品ID
	private String channelId;	// 渠道号
	
	/**
	 * Each property key maps to one field through a StringXmlAdapter whose methods cast the
	 * Resource to BillingTask, so this descriptor only works with BillingTask instances; any other
	 * type throws ClassCastException.
	 */
	public static ResourceDescriptor createBaseDescriptor() {
		ResourceDescriptor rd = new ResourceDescriptor(BillingTask.class, "resource") {

			@Override
			public Resource createInstance() {
				return new BillingTask();
			}
			
		};
		
		// The key strings are the names read from XML; renaming one leaves its field null for
		// existing data.
		rd.getProperties().put("usr-buy-url", new StringXmlAdapter() {
			@Override
			public void setString(Resource r, String value) {
				BillingTask resource = (BillingTask) r;
				resource.buyUrl = value;
			}

			@Override
			public String getString(Resource r) {
				BillingTask resource = (BillingTask) r;
				return resource.buyUrl;
			}
		});
		
		rd.getProperties().put("usr-buy-sms", new StringXmlAdapter() {
			@Override
			public void setString(Resource r, String value) {
				BillingTask resource = (BillingTask) r;
				resource.buySms = value;
			}

			@Override
			public String getString(Resource r) {
				BillingTask resource = (BillingTask) r;
				return resource.buySms;
			}
		});
		
		rd.getProperties().put("sms-check-string", new StringXmlAdapter() {
			@Override
			public void setString(Resource r, String value) {
				BillingTask resource = (BillingTask) r;
				resource.smsCheckString = value;
			}

			@Override
			public String getString(Resource r) {
				BillingTask resource = (BillingTask) r;
				return resource.smsCheckString;
			}
		});
		
		rd.getProperties().put("usr-buy-smscode", new StringXmlAdapter() {
			@Override
			public void setString(Resource r, String value) {
				BillingTask resource = (BillingTask) r;
				resource.buySmsCode = value;
			}

			@Override
			public String getString(Resource r) {
				BillingTask resource = (BillingTask) r;
				return resource.buySmsCode;
			}
		});
		
		// Note the mapping: usr-tb-cid fills contentId, usr-tb-chid fills channelId and
		// usr-tb-cpid fills cpId.
		rd.getProperties().put("usr-tb-cid", new StringXmlAdapter() {
			@Override
			public void setString(Resource r, String value) {
				BillingTask resource = (BillingTask) r;
				resource.contentId = value;
			}

			@Override
			public String getString(Resource r) {
				BillingTask resource = (BillingTask) r;
				return resource.contentId;
			}
		});
		
		rd.getProperties().put("usr-tb-chid", new StringXmlAdapter() {
			@Override
			public void setString(Resource r, String value) {
				BillingTask resource = (BillingTask) r;
				resource.channelId = value;
			}

			@Override
			public String getString(Resource r) {
				BillingTask resource = (BillingTask) r;
				return resource.channelId;
			}
		});
		
		rd.getProperties().put("usr-tb-cpid", new StringXmlAdapter() {
			@Override
			public void setString(Resource r, String value) {
				BillingTask resource = (BillingTask) r;
				resource.cpId = value;
			}

			@Override
			public String getString(Resource r) {
				BillingTask resource = (BillingTask) r;
				return resource.cpId;
			}
		});
		return rd;
	}
	
	public void setBuyUrl(String buyUrl)	{ this.buyUrl = buyUrl; 	 	 }
	public String getBuyUrl()				{ return buyUrl; 				 }
	public void setBuySms(String buySms) 	{ this.buySms = buySms; 	 	 }
	public String getBuySms() 				{ return buySms; 			 	 }
	public void setBuySmsCode(String code)  { buySmsCode = code; 	 		 }
	public String getBuySmsCode() 			{ return buySmsCode; 		 	 }

	public void setSmsCheckString(String smsCheckString) {
		this.smsCheckString = smsCheckString;
	}
	public String getSmsCheckString() 	{ return smsCheckString; 			 }

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}
	public String getContentId() 		{ return contentId; 				 }
	
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	public String getChannelId() 		{ return channelId; 				 }
	
	public void setCpId(String cpId) {
		this.cpId = cpId;
	}
	public String getCpId() 			{ return cpId; 						 }
	
	
	/**提交计费请求，带账号时需同时带验证码才附加设备信息*/
	public static void submitVerifiedBilling(final String serviceUrl, final String chargingCode,
			final String consumerCode, final String verifiedCode,
			final BillingSuccessCallback callback) {

		RequestParams requestParams = new RequestParams();
		if (!TextUtils.isEmpty(chargingCode)) {
			requestParams.put("Pi", chargingCode);
		}
		if (!TextUtils.isEmpty(consumerCode)) {
			requestParams.put("uAccount", consumerCode);
		}
		if (!TextUtils.isEmpty(verifiedCode)) {
			requestParams.put("VERICODE", verifiedCode);
		}
		
		// This reduces to "no account, or a verification code is present". For example, account
		// "abc" with an empty code sends neither isP nor dID, while account "abc" with code "1234"
		// sends both.
		if (TextUtils.isEmpty(consumerCode)
				|| 
			(!TextUtils.isEmpty(consumerCode) && !TextUtils.isEmpty(verifiedCode) )) {
			requestParams.put("isP", "0");
			requestParams.put("dID", BillingManager.getDeviceId(false));
		}
		
		new BaseRequest(requestParams) {

			@Override
			public String getMethod() {
				return Const.HTTP_GET;
			}

			@Override
			public String getPath() {
				return serviceUrl;
			}

			@Override
			public void onSuccess(Object response) {
				// With a null callback, the result is shown as a short toast on BillingManager's
				// context instead.
				if (callback != null) {
					callback.onBillingSuccess();
				} else {
					SdkUtil.showShortToastResource(BillingManager.getContext(),
							ResourceHelper.getStringId("gc_billing_ok"));
				}
			}

			@Override
			public void onFailure(String error) {
				if (callback != null) {
					// The server's error string is not forwarded; the callback always gets the
					// localized gc_billing_fail text.
					callback.onFailure(ResourceHelper.getStringSafe("gc_billing_fail"));
				} else {
					SdkUtil.showShortToastResource(BillingManager.getContext(),
							ResourceHelper.getStringId("gc_billing_fail"));
				}
			}
		
		}.execute();
	}
	
	/**
	 * onFailure, which submitVerifiedBilling calls on failure, comes from BaseCallback; this class
	 * only adds the success hook.
	 */
	public static abstract class BillingSuccessCallback extends BaseCallback {
		public abstract void onBillingSuccess();
	}
	
	
	
	/**
	 * No parameters are added, so the URL is requested as given. The callback gets fixed marker
	 * strings rather than response content, and a null callback means the result is ignored.
	 */
	public static void sendStatInfo(final String url,
			final StatCallback callback) {
		
		new BaseRequest() {

			@Override
			public String getMethod() {
				return Const.HTTP_GET;
			}

			@Override
			public String getPath() {
				return url;
			}

			@Override
			public void onSuccess(Object response) {
				if (callback != null) {
					callback.onStatSuccess("[Sta info OK]");
				}
			}

			@Override
			public void onFailure(String error) {
				if (callback != null) {
					callback.onFailure("[Sta info Failure]");
				}
			}
		
		}.execute();
	}
	
	public static void queryPackageInfo(final String url, final String packageId, 
			final StatCallback callback) {
		
		RequestParams requestParams = new RequestParams();
		requestParams.put("packageId", packageId);
		
		new BaseRequest(requestParams) {

			@Override
			public String getMethod() {
				return Const.HTTP_GET;
			}

			@Override
			public String getPath() {
				return url;
			}

			@Override
			public void onSuccess(Object response) {
				if (callback != null) {
					// The cast to ApiResponse runs only when a callback exists, so a null callback
					// never inspects the response.
					ApiResponse resp = (ApiResponse) response;
					callback.onStatSuccess(resp.getMessage());
				}
			}

			@Override
			public void onFailure(String error) {
				if (callback != null) {
					// Unlike sendStatInfo, the raw error string is passed through unchanged.
					callback.onFailure(error);
				}
			}
		
		}.execute();
	}
	
	public static abstract class StatCallback extends BaseCallback {
		public abstract void onStatSuccess(String result);
	}
	
	/**发送获取关联码指令*/
	public void requestChargingCode(final String chargingCode) {
		
		RequestParams requestParams = new RequestParams();
		// An empty or null argument selects type "1" and omits pi; otherwise type "2" is sent with
		// the code as pi.
		boolean requestChargingCodeOnConsole = TextUtils.isEmpty(chargingCode);
		requestParams.put("type", requestChargingCodeOnConsole ? "1" : "2");	//1:从计费库取关联码，2、传入关联码
		requestParams.put("dId", BillingManager.getDeviceId(false));
		requestParams.put("cpId", cpId);
		requestParams.put("contentId", contentId);
		requestParams.put("channelId", channelId);
		
		if (!requestChargingCodeOnConsole) {
			requestParams.put("pi", chargingCode);
		}
		
		new BaseRequest(requestParams) {

			@Override
			public String getMethod() {
				return Const.HTTP_GET;
			}

			// getPath returns an empty string because getUrl is overridden to supply the full
			// address.
			@Override
			public String getPath() {
				return "";
			}
			
			@Override
			public String getUrl() {
				return Const.SEND_CODE_URL;
			}

			@Override
			public void onSuccess(Object response) {
				// Any response that is not a ChargingResponse is silently dropped, and failures
				// are only logged, so nothing is stored in either case.
				if (response instanceof ChargingResponse) {
					ChargingResponse charging = (ChargingResponse) response;
					// The key is built from the chargingCode argument, not the returned code. If
					// cpId "c1", contentId "p2" and channelId "h3" are set and the argument is
					// null, the key is "c1_p2_h3_null".
					BillingManager.putExtra(buildOrderKey(chargingCode), charging.getChargingCode());
				}
			}

			@Override
			public void onFailure(String error) {
				SdkUtil.logIf("GameBilling", error, true);
			}
		
		}.execute();
	}
	
	/**
	 * String.valueOf and StringBuilder.append turn null into "null", so this never throws. An
	 * empty chargingCode yields "c1_p2_h3_", which differs from the null case.
	 */
	public String buildOrderKey(final String chargingCode) {
		return new StringBuilder(String.valueOf(cpId)).append("_")
				.append(contentId).append("_")
				.append(channelId).append("_")
				.append(chargingCode).toString();
	}
}
