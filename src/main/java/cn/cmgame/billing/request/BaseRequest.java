/*
 * Base for the SDK's server requests. A subclass names the method, path and callbacks. execute()
 * builds the URL, starts a NetThread and sorts its answer into onSuccess or onFailure in a
 * main-looper handler.
 */
package cn.cmgame.billing.request;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.cmgame.sdk.network.NetThread;
import cn.cmgame.sdk.resource.ExceptionResource;
import cn.cmgame.sdk.response.ApiResponse;
import cn.cmgame.sdk.util.SdkConstants;
import cn.cmgame.sdk.util.SdkUtil;

/**
 * One request to the billing servers. execute() runs it on a NetThread, parses the body with
 * SdkUtil.parseResponse and reports onSuccess or onFailure on the main thread. A failure is a
 * NetThread failure, a body that parses to nothing, an ExceptionResource, or an ApiResponse whose
 * status is not 0.
 */
public abstract class BaseRequest {

	private RequestParams params;

	public BaseRequest() {
	}

	public BaseRequest(RequestParams params) {
		this.params = params;
	}

	public abstract String getMethod();

	public abstract String getPath();

	public String getUrl() {
		return getPath();
	}

	public abstract void onSuccess(Object response);

	public abstract void onFailure(String error);

	public void execute() {
		String url = getUrl();
		// Without params, or with none put, nothing is appended to the URL.
		String query = params == null ? "" : params.toQueryString();
		if (!TextUtils.isEmpty(query)) {
			// A URL that already has a query is extended with "&": path "/a?x=1" with type=1
			// becomes "/a?x=1&type=1".
			url = url + (url.contains("?") ? "&" : "?") + query;
		}
		// The handler is bound to the main looper, so onSuccess and onFailure always run on the
		// main thread, whichever thread calls execute.
		NetThread thread = new NetThread(url, new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case NetThread.MSG_SUCCESS:
						Object response = SdkUtil.parseResponse((byte[]) msg.obj);
						if (response == null) {
							onFailure("Empty response");
						} else if (response instanceof ExceptionResource) {
							onFailure(((ExceptionResource) response).getMessage());
						} else if (response instanceof ApiResponse
								&& ((ApiResponse) response).getStatus() != SdkConstants.STATUS_SUCCESS) {
							onFailure(((ApiResponse) response).getMessage());
						} else {
							// Any other parsed object, including one that is not an ApiResponse,
							// counts as a success.
							onSuccess(response);
						}
						break;
					case NetThread.MSG_FAILED:
					case NetThread.MSG_FAILED_CODE:
						// For example, an obj of 404 gives "Request failed: HTTP 404", and no obj
						// gives just "Request failed".
						onFailure("Request failed" + (msg.obj == null ? "" : ": HTTP " + msg.obj));
						break;
					default:
						break;
				}
			}
		});
		thread.setRequestMethod(getMethod());
		thread.start();
	}
}
