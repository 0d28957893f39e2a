// Stand-in for the Google Play in-app billing service (not served by any repository).
// Written from the app's calls only. Stub is the service side: nothing has been bought and
// nothing can be bought (the buy request answers "billing unavailable"). Only a test's own call
// to Stub.setPurchasedForTest makes getPurchases report the given item as owned.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		private static String sPurchasedSku;

		/** Test hook: the given item counts as bought from now on (null: nothing bought). */
		public static void setPurchasedForTest(String sku) {
			sPurchasedSku = sku;
		}

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			return (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> items = new ArrayList<String>();
			ArrayList<String> data = new ArrayList<String>();
			if (sPurchasedSku != null) {
				items.add(sPurchasedSku);
				data.add("{\"productId\":\"" + sPurchasedSku + "\",\"packageName\":\"" + packageName + "\"}");
			}
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0); // OK
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			return b;
		}

		/** No item is on sale here: an empty details list. */
		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0); // OK
			b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return b;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 3); // billing unavailable
			return b;
		}
	}
}
