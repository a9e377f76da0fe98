/*
 * Billing stand-in: the in-app billing service cannot be had here. Hands the stand-in's answers
 * to the registered observer.
 */
package de.torbevex.wallpaper.hearts3dfree.billing;

import java.util.function.Consumer;

import de.torbevex.wallpaper.hearts3dfree.billing.Consts.PurchaseState;

public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/** For tests only: the store reports a purchase state for itemId, as after a real sale. */
	public static void purchaseResponse(PurchaseState purchaseState, String itemId) {
		answer(observer -> observer.onPurchaseStateChange(purchaseState, itemId, 1,
				System.currentTimeMillis(), null));
	}

	static synchronized void answer(Consumer<PurchaseObserver> answer) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(() -> answer.accept(observer));
		}
	}
}
