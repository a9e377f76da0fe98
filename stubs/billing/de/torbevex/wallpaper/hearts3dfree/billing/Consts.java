/*
 * Billing stand-in: the in-app billing service cannot be had here. This package answers unpaid;
 * see BillingService.
 */
package de.torbevex.wallpaper.hearts3dfree.billing;

public class Consts {

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}
}
