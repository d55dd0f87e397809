/*
 * Receives the outcome of one order relation query: onResult with the yes or no answer, or onError
 * with a reason text.
 */
package cn.cmgame.billing.listener;

/**
 * Answer of an order relation query made through BillingManager.queryOrderRelation.
 */
public interface OrderCallback {

	/**
	 * @param ordered true when the current package has an order relation.
	 */
	void onResult(boolean ordered);

	void onError(String message);
}
