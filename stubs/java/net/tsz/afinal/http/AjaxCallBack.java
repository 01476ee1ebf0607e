// Stand-in for afinal's AjaxCallBack: the answer of a request, called on the main thread.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	/** The response body (a String). */
	public void onSuccess(T t) {
	}

	/** The request failed: no connection, or a status other than 2xx. */
	public void onFailure(Throwable t, String strMsg) {
	}
}
