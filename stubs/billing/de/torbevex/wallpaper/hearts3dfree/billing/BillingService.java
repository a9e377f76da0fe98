/*
 * Billing stand-in: the in-app billing service cannot be had here. It answers unpaid: billing is
 * supported, a purchase request is accepted and then answered as canceled, restoring finds
 * nothing bought. Only a test's own call makes billing unsupported or delivers a purchase
 * (ResponseHandler.purchaseResponse).
 */
package de.torbevex.wallpaper.hearts3dfree.billing;

import android.content.Context;

import de.torbevex.wallpaper.hearts3dfree.billing.Consts.ResponseCode;

public class BillingService {

	private static boolean sBillingSupported = true;

	private Context mContext;

	/** For tests only. */
	public static void setBillingSupported(boolean supported) {
		sBillingSupported = supported;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		final boolean supported = sBillingSupported;
		ResponseHandler.answer(observer -> observer.onBillingSupported(supported));
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		if (!sBillingSupported) {
			return false;
		}
		RequestPurchase request = new RequestPurchase(productId, developerPayload);
		ResponseHandler.answer(observer -> observer.onRequestPurchaseResponse(request,
				ResponseCode.RESULT_USER_CANCELED));
		return true;
	}

	public boolean restoreTransactions() {
		if (!sBillingSupported) {
			return false;
		}
		RestoreTransactions request = new RestoreTransactions();
		ResponseHandler.answer(observer -> observer.onRestoreTransactionsResponse(request,
				ResponseCode.RESULT_OK));
		return true;
	}

	public class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	public class RestoreTransactions {
	}
}
