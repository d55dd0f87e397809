/*
 * Asks the server whether the current package has an order relation and maps the text answer onto
 * an OrderCallback. A true marker gives onResult(true) and a false marker gives onResult(false).
 * Anything else, or a failed request, gives onError.
 */
package cn.cmgame.billing.listener;

import android.text.TextUtils;

import cn.cmgame.billing.api.BillingManager;
import cn.cmgame.billing.order.BillingTask;
import cn.cmgame.billing.util.Const;

/**
 * Queries the order relation of the current package, as BillingManager.fetchOrderRelation does,
 * and hands the answer to an OrderCallback.
 */
public class OrderListener {

	private String keyName;
	private String secretName;

	public OrderListener(String keyName, String secretName) {
		this.keyName = keyName;
		this.secretName = secretName;
	}

	public void query(final OrderCallback callback) {
		final String pkgId = BillingManager.getPackageId();
		// Without a package id no request is made, and the error is reported at once on the
		// caller's thread.
		if (TextUtils.isEmpty(pkgId)) {
			callback.onError("No package id");
			return;
		}
		BillingTask.queryPackageInfo("http://games.example/gamecms/wap/item1/client", pkgId, new BillingTask.StatCallback() {

			@Override
			public void onStatSuccess(String result) {
				// The true marker is checked first. A null body falls through to onError with
				// "null" in the message.
				if (result != null && result.contains(Const.EMAG_PREFIX + pkgId + Const.TRUE_SUFFIX)) {
					callback.onResult(true);
				} else if (result != null && result.contains(Const.EMAG_PREFIX + pkgId + Const.FALSE_SUFFIX)) {
					callback.onResult(false);
				} else {
					callback.onError("Unknown order relation: " + result);
				}
			}

			@Override
			public void onFailure(String reason) {
				callback.onError(reason);
			}
		});
	}
}
