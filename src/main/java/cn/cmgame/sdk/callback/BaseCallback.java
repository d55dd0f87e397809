/*
 * Common base of the request callbacks; the only member they share is onFailure with a reason
 * text.
 */
package cn.cmgame.sdk.callback;

/**
 * Base of the request callbacks: every request reports its failure through onFailure.
 */
public abstract class BaseCallback {

    public abstract void onFailure(String reason);

}
