// Stand-in for Google Play's In-app Billing v3 AIDL interface
// com.android.vending.billing.IInAppBillingService (Play's billing service is not available here).
//
// API for the app's IabHelper:
// - Bind with new Intent(InAppBillingService.ACTION_BIND).setPackage(context.getPackageName()):
//   the stand-in service lives in the app (manifest: <service
//   android:name="com.android.vending.billing.InAppBillingService" android:exported="false"> with
//   an intent-filter for action "com.android.vending.billing.InAppBillingService.BIND").
//   In onServiceConnected use IInAppBillingService.Stub.asInterface(binder). The binder is
//   in-process only (no transact); a test may also use new InAppBillingService.Answers() directly.
// - The answers are "unpaid": isBillingSupported -> 0 (RESULT_OK); getSkuDetails -> RESPONSE_CODE 0
//   and an empty DETAILS_LIST; getPurchases -> RESPONSE_CODE 0 and empty INAPP_PURCHASE_ITEM_LIST,
//   INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST; getBuyIntent -> RESPONSE_CODE 1
//   (USER_CANCELED) and no BUY_INTENT; consumePurchase -> 8 (ITEM_NOT_OWNED).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** In-app Billing v3 calls; every call takes the API version (3), the app's package and the item type ("inapp"/"subs"). */
public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /** Base of a local implementation; asInterface gives it back from its binder. */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind an in-process binder, or null. */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
