/*
 * Billing stand-in: the in-app billing service cannot be had here. The observer of its answers,
 * which reach it on its Handler.
 */
package de.torbevex.wallpaper.hearts3dfree.billing;

import android.app.Activity;
import android.os.Handler;

import de.torbevex.wallpaper.hearts3dfree.billing.BillingService.RequestPurchase;
import de.torbevex.wallpaper.hearts3dfree.billing.BillingService.RestoreTransactions;
import de.torbevex.wallpaper.hearts3dfree.billing.Consts.PurchaseState;
import de.torbevex.wallpaper.hearts3dfree.billing.Consts.ResponseCode;

/**
 * Receives billing answers through abstract callbacks, each run via post on the Handler passed to
 * the constructor.
 */
public abstract class PurchaseObserver {

	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request,
			ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request,
			ResponseCode responseCode);

	void post(Runnable answer) {
		mHandler.post(answer);
	}
}
