package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the in-app billing library and its store service, which are not rebuilt. It
 * initializes once the caller's looper runs and answers unpaid: nothing is owned unless a test's
 * own call to markPurchasedForTest says so.
 */
public class BillingProcessor {
	public interface IBillingHandler {
		void onProductPurchased(String productId, TransactionDetails details);
		void onPurchaseHistoryRestored();
		void onBillingError(int errorCode, Throwable error);
		void onBillingInitialized();
	}

	private static final Set<String> OWNED_FOR_TEST = new HashSet<String>();
	private final Set<String> mOwned = new HashSet<String>();
	private IBillingHandler mHandler;

	public BillingProcessor(Activity context, String licenseKey, IBillingHandler handler) {
		mHandler = handler;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mHandler != null)
					mHandler.onBillingInitialized();
			}
		});
	}

	/** Only a test calls this; the app never does. */
	public static void markPurchasedForTest(String productId) {
		OWNED_FOR_TEST.add(productId);
	}

	public boolean loadOwnedPurchasesFromGoogle() {
		mOwned.clear();
		mOwned.addAll(OWNED_FOR_TEST);
		return true;
	}

	public boolean isPurchased(String productId) {
		return mOwned.contains(productId);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void release() {
		mHandler = null;
	}
}
