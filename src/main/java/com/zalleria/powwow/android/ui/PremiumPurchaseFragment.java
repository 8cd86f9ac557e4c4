/*
 * Runs the premium purchase screen, where a user buys a monthly or annual item for a group through
 * Google Play in-app billing, with each purchase registered on the Wenote server. Setup is a chain
 * of callbacks: an auth request yields the public key, `startSetup` runs, and then an inventory
 * query fills `mInventory` and resumes any owned but unconsumed item. A button press validates the
 * form, checks the group, asks the server for a token and launches the billing flow with that
 * token as payload. The finished purchase is checked against the token, confirmed on the server
 * and then consumed. The token is kept in `wenoteToken` and in the `pref_in_app_billing`
 * preferences between these steps.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.vending.billing.IInAppBillingService;
import com.loopj.android.http.RequestParams;
import com.zalleria.android.common.Preference;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.WenoteCallbacks;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.powwow.android.util.iap.IabHelper;
import com.zalleria.powwow.android.util.iap.IabResult;
import com.zalleria.powwow.android.util.iap.Inventory;
import com.zalleria.powwow.android.util.iap.Purchase;
import com.zalleria.powwow.android.util.iap.SkuDetails;

import java.util.ArrayList;

public class PremiumPurchaseFragment extends BaseFragment {
	public com.zalleria.powwow.android.app.GlobalApps	mApps;
	private boolean						logEnabled = true;

	private PremiumPurchaseCallback		callback;
	private SherlockFragmentActivity	activity = null;
	private boolean						consumed = false;
	private View						rootView;
	
	// IN-APP Items
	private final String mMonthlyItem	= "wenote.premium.monthly";
	/**
	 * Product ids sent to the billing helper. `startPurchase`, the period choice and the consume
	 * branches compare the purchase SKU with these two strings.
	 */
	private final String mAnnualItem	= "wenote.premium.annual";

	private LayoutInflater inflater;
	// The helper object
	private IabHelper	helper = null ;
	IInAppBillingService billingService = null ;
	
	private ImageButton	btnAnnualFee  = null ;
	private ImageButton btnMonthlyFee = null ;
	
    /**
     * Set to true while the inventory holds an owned item of that kind, and cleared only when
     * consuming it succeeds. While set, `startPurchase` refuses a new purchase from the matching
     * button.
     */
    private boolean	bAnnualConsume		= false ;
    private boolean	bMonthlyConsume		= false ;

	/**
	 * Stays null until the first successful inventory query. Until then `startPurchase` stops with
	 * the IAI0001 alert.
	 */
	private Inventory		mInventory = null;
	
	/**
	 * Holds the last token stored or loaded, in the form "token=…". It is sent to the confirm
	 * request and compared with the purchase payload in `verifyPurchase`.
	 */
	private String	wenoteToken	= "";
	/**
	 * Stays empty until `authCallback` succeeds, so an empty key is the signal that setup has not
	 * yet happened.
	 */
	private String	publicKey	= "";
	
	public static PremiumPurchaseFragment newInstance() {
		return new PremiumPurchaseFragment();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View v = this.inflater.inflate(R.layout.dlg_premium_purchase,container,false);
        this.btnMonthlyFee = (ImageButton) v.findViewById(R.id.btnMonthlyFee);
        this.btnMonthlyFee.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPurchase(v, mMonthlyItem);
			}
		});
        
        this.btnAnnualFee = (ImageButton) v.findViewById(R.id.btnAnnualFee);
        this.btnAnnualFee.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPurchase(v, mAnnualItem);
			}
		});
        
		// `activity` was already stored in `onAttach`, which the fragment lifecycle runs before
		// `onCreateView`.
		if(Utils.isTabletDevice(this.activity)) {
			Drawable drawableMonthlyFeeBtn = getResources().getDrawable(R.drawable.iab_btn_monthly_pad);
			this.btnMonthlyFee.setBackground(drawableMonthlyFeeBtn);

			Drawable drawableAnnualFeeBtn = getResources().getDrawable(R.drawable.iab_btn_annual_pad);
			this.btnAnnualFee.setBackground(drawableAnnualFeeBtn);
		}
        
        Utils.HideKeyBoard((EditText) v.findViewById(R.id.etGroupID));
		Utils.HideKeyBoard((EditText) v.findViewById(R.id.etGroupName));

		return v;
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);

		// Takes the activity again from `getActivity`, because the billing helper built below
		// needs a live context.
		this.activity = (SherlockFragmentActivity) getActivity();
		this.mApps = (com.zalleria.powwow.android.app.GlobalApps) getActivity().getApplicationContext();
		this.rootView = rootView;
		
		// Create in-app billing instance
		helper = new IabHelper(activity, "");

		// Enable debugging of in-app-billing if debug mode
		helper.enableDebugLogging(Utils.mApps.debuggable);
		// Starts the setup chain. Its success hands the key to `helper.startSetup`, and the
		// purchase buttons only work after that.
		Wenote.requestGetAuthInfo(Utils.mApps.getUserNo(), authCallback);
	}
	
    @Override
	public void onAttach(Activity activity) {
    	Log.d("PremiumPurchaseFragment", "onAttach");
		super.onAttach(activity);
		
		// A host activity that does not implement `PremiumPurchaseCallback` fails here at attach
		// time rather than later, when `onResult` calls `onClose`.
		if (!(activity instanceof PremiumPurchaseCallback))
			throw new ClassCastException("Activity must implement fragment's callbacks.");
		
		this.activity = (SherlockFragmentActivity) activity;
		this.callback = (PremiumPurchaseCallback) this.activity;
		
	}
	
	/**
	 * Runs every local check before any network call, and shows one alert for the first check that
	 * fails. Only when all of them pass does it start the group check for the chosen SKU.
	 */
	private void startPurchase(View v, String strInApp){
		// security check
		if(this.publicKey == null || this.publicKey.length() == 0 ) {
			showAlert("Please try again later."); 
			return; 
		}
		
		// `rootView` is set in `onViewCreated`, and the buttons exist only after the view is
		// built, so these lookups find the fields.
		EditText etGroupID   = (EditText) this.findViewSafely(R.id.etGroupID) ;
		EditText etGroupName = (EditText) this.findViewSafely(R.id.etGroupName) ;
		
		String GroupID		= etGroupID.getText().toString().trim() ;
		String GroupName	= etGroupName.getText().toString().trim() ;
		
		// An owned item still waiting for consumption blocks only its own button. With the annual
		// flag set, for example, the monthly button still goes through.
		if(v == btnMonthlyFee && bMonthlyConsume) 
			showAlert("Please try again later.") ; 
		else if(v == btnAnnualFee  && bAnnualConsume ) 
			showAlert("Please try again later.") ;
		else if(GroupID.length() == 0)
			showAlert("Please enter a group Id") ;
		else if(GroupName.length() == 0)
			showAlert("Please enter a group name") ; 
		else if(mInventory == null)
			showAlert("Please try again later [IAI0001]") ;
		else {
			SkuDetails skuDetails = mInventory.getSkuDetails(strInApp) ;
			if(skuDetails == null) {
				showAlert("Please try again later [IAI0002]") ;
			} else {
				logDebug("In app item clicked ("+ strInApp +") : title=" +
						skuDetails.getTitle() + ", price= " + skuDetails.getPrice()) ;

				// 1. 그룹명 체크하고
				// 2. wenote 토큰 받고
				// 3. helper.launchPurchaseFlow 실행	
				groupCheckCallback.setTag(strInApp);
				// The SKU travels through the callback's tag, because the response path gets no
				// other link back to the item that was pressed.
				Wenote.requestCheckExistenceOfGroup(GroupID, groupCheckCallback);
			}
		}
	}
	
	/**
	 * First network step of a purchase. When it succeeds it gathers the order details and asks the
	 * server for a payment token.
	 */
	WenoteCallbacks groupCheckCallback = new WenoteCallbacks() {

		@Override
		public void onError(int result, String message) {
			logDebug(message);
			showAlert(message);
		}

		@Override
		public void onSuccess(int result, String message) {
			logDebug("-callbackCheckGroup onSuccess-");
			EditText etGroupID	 = (EditText) findViewSafely(R.id.etGroupID);
			EditText etGroupName = (EditText) findViewSafely(R.id.etGroupName);
			
			String	buyername	= etGroupID.getText().toString().trim();
			String	corpname	= etGroupName.getText().toString().trim();
			// The SKU put on the tag by `startPurchase`. It is used to read the price and product
			// id again from `mInventory`.
			String	strInApp	= (String)this.getTag();
			
			SkuDetails skuDetails = mInventory.getSkuDetails(strInApp) ;
			String price = skuDetails.getPrice() ;
			
			String SKU = skuDetails.getSku() ;
			String userno = Utils.mApps.getUserNo();
			
			// "A" is sent for the monthly SKU and "1" for any other SKU. The annual item therefore
			// gets "1".
			String period = "A";	// month
			if(!strInApp.equals(mMonthlyItem))
				period = "1";		// year
			
			String isextend = "1";
			// The group-check result code decides `isextend`: -104 gives "0" and every other
			// success code gives "1".
			if(result == -104) {
				isextend = "0";
			}
			
			RequestParams wenoteparams = new RequestParams();
			wenoteparams.put("userno", userno);
			wenoteparams.put("buyername", buyername);
			wenoteparams.put("corpname", corpname);
			wenoteparams.put("price", price);
			wenoteparams.put("period", period);
			wenoteparams.put("memo", "");
			wenoteparams.put("paymethod", "android");
			wenoteparams.put("transid", "");
			wenoteparams.put("isextend", isextend); 
			wenoteparams.put("productid", SKU);
			
			// The SKU is passed on through this callback's tag, so the next step knows which item
			// to launch.
			payCallback.setTag(strInApp);
			Wenote.requestWillPayForItem(wenoteparams, payCallback);			
		}		
	};
	
	/**
	 * Second network step. It stores the token it receives and then opens the Google Play purchase
	 * flow.
	 */
	private WenoteCallbacks payCallback = new WenoteCallbacks() {
		@Override
		public void onError(int result, String message) {
			logDebug(message);
			showAlert(message);
		}

		@Override
		public void onSuccess(int result, String result_message) {
			logDebug(result_message);
			String strInApp = (String)payCallback.getTag(0);
			// The token comes from tag index 1 and is prefixed with "token=". The stored value,
			// the payload and the confirm request all use this prefixed form.
			wenoteToken = "token=" + ((String)getTag(1)).toString();
			// token 을 로컬에 저장하자 - preference
			SharedPreferences.Editor pref_editor = activity.getSharedPreferences("pref_in_app_billing", Context.MODE_PRIVATE).edit();
			// Saved under a key for each period, so that after a restart the inventory listener
			// can still confirm an owned item with the matching token.
			if(strInApp.equals(mMonthlyItem)){
				pref_editor.putString("pref_wenote_token_for_month_purchase", wenoteToken);				
			}else{
				pref_editor.putString("pref_wenote_token_for_year_purchase", wenoteToken);				
			}
			pref_editor.commit();
			// The payload is capped at 255 characters. A 300-character token, for example, is cut
			// to its first 255, and `verifyPurchase` applies the same cut before comparing.
			String wenoteToken_256 = wenoteToken.substring(0, Math.min(wenoteToken.length(), 255));
			// Request code 10001 comes back through `onActivityResult`, which hands it to the
			// helper so that `purchaseListener` runs.
			helper.launchPurchaseFlow(activity, strInApp, 10001, purchaseListener, wenoteToken_256);	
		}		
	};
	
	/**
	 * Called when a purchase flow finishes
	 * **/
	IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			logDebug("Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (helper == null) return;

			if (result.isFailure()) {
				logDebug("Error purchasing: " + result);
				return;
			}
			
			// The payload must match the current `wenoteToken`. If the fragment has since loaded
			// another token, for example through the inventory listener, the check fails.
			if (!verifyPurchase(purchase)) {
				logDebug("Error purchasing. Authenticity verification failed.");
				showAlert("Invalid access [IPF0900]");
				return;
			}

			logDebug("Purchase successful. (purchase by Google)");
			
			if (purchase.getSku().equals(mAnnualItem)) {
				logDebug("You own an Year Item. Starting year consumption.");
			} else if (purchase.getSku().equals(mMonthlyItem)) {
				logDebug("You own an Month Item. Starting month consumption.");
			}
		
			// wenote 서버에 구매 완료 체크 
			String original_json = new String(purchase.getOriginalJson());
			logDebug("Original JSON after purchase : " + original_json);
			logDebug("Wenote token : " + wenoteToken);
			confirmCallback.setTag(purchase);
			// The server registers the purchase from Play's original JSON. `confirmCallback`
			// receives the `Purchase` through its tag so that it can consume it.
			Wenote.requestConfirmPurchase(wenoteToken, "2", original_json, "", "android", purchase, confirmCallback);
		}
	};

	/**
	 * Verifies the developer payload of a purchase.
	 * iOS의 receipt와 같이 서비스 개발자 선에서 사용자별 결제 정보를 식별하기 위해 모바일 앱에서 생성하여 전송하는 문자열
	 **/
	boolean verifyPurchase(Purchase purchase) {

		// The condition below holds only when `wenoteToken` is non-null and non-empty. In that
		// case the payload must equal the first `min(length, 255)` characters of the token.
		String payload = purchase.getDeveloperPayload();

		// Fails when no token is stored.
		if(wenoteToken != null && (wenoteToken == null || wenoteToken.length() != 0))
			return payload.equals(wenoteToken.substring(0, Math.min(wenoteToken.length(), 255)));

		return false;
	}

	/**
	 * Always asks the host to close, whatever `nAction` is.
	 */
	protected void onResult(int nAction)
	{
		if (callback != null)
			callback.onClose();
	}
    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

        	// if we were disposed of in the meantime, quit.
        	if (helper == null) return;

        	// Works out from the SKU which flag and which stored token to clear. A SKU matching
        	// neither item leaves both untouched.
        	String sku = purchase.getSku();
        	logDebug("verifying sku = " + sku);
        	SharedPreferences.Editor pref_editor = activity.getSharedPreferences("pref_in_app_billing", Context.MODE_PRIVATE).edit();
        	
        	if(sku.equals(mMonthlyItem)){
        		if (result.isSuccess()) {
        			logDebug("Monthly item consumption successful. Provisioning.");
            		showAlert("Purchase succeeds."); // Purchase succeeds
            		
            		// Clearing the flag and removing the saved token lets the same item be bought
            		// again, and stops the next inventory query from confirming it a second time.
            		bMonthlyConsume = false;            			            		
            		pref_editor.remove("pref_wenote_token_for_month_purchase");
            		pref_editor.commit();           			
        		} else {
        			showError("Error while consuming month: " + result);
        		}
        	} else if(sku.equals(mAnnualItem)){
        		if (result.isSuccess()) {
        			logDebug("Monthly item consumption successful. Provisioning.");
                	showAlert("Purchase succeeds."); //  구매성공
            		
            		bAnnualConsume = false;
            		pref_editor.remove("pref_wenote_token_for_year_purchase");
            		pref_editor.commit();        			
        		} else {
        			showError("Error while consuming month: " + result);
        		}
        	}
        	logDebug("End consumption flow.");
        }
    };       
        
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            logDebug("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (helper == null) return;

            // Is it a failure?
            if(result.isFailure() == false){
                // Is it a success
                logDebug("Query inventory was successful.");

                // Stored before the purchase checks below, so button presses can use the SKU
                // details even when no owned item is found.
                mInventory = inventory;
                
                if (!mInventory.hasDetails(mMonthlyItem)) { }
                if (!mInventory.hasDetails(mAnnualItem)) { }

                Preference preference = new Preference(activity, "pref_in_app_billing", Context.MODE_PRIVATE);
                
                // Check for annual purchase :-)
                Purchase purchase = mInventory.getPurchase(mAnnualItem);
                // An owned annual item means Play has not consumed it yet. It is confirmed again
                // with the saved token, which leads on to consumption.
                if(purchase != null) {
                	bAnnualConsume = true;
                	logDebug("Consuming annual item");
                	//wenote_token wenote_token_for_year_purchase로부터 가져오자.
                	wenoteToken = preference.getPrefrenceData("pref_wenote_token_for_year_purchase", "wenote"); 
                	// With no saved token the item stays unconfirmed and `bAnnualConsume` stays
                	// true, so the annual button keeps showing "try again".
                	if(wenoteToken == null || wenoteToken.length() <= 0){
                		//we must go through will pay for item if we want to get wenote token..
                		logDebug("Wenote token이 없음!!! 다시 willPayForItem을 해서 wenotetoken을 받고, 다시 confirm을 해야 함");
                		
                	}else{
                		String original_json = purchase.getOriginalJson();
                		logDebug("Original JSON after purchase : " + original_json);
                		confirmCallback.setTag(purchase);
                		Wenote.requestConfirmPurchase(wenoteToken, "2", original_json, "", "android", purchase, confirmCallback);
                	}
                }
                
                //Check for montly purchase :-)
                Purchase monthlyPurchase = mInventory.getPurchase(mMonthlyItem);
                // Runs after the annual check on the same shared field. If both items are owned,
                // `wenoteToken` ends up holding the monthly token.
                if(monthlyPurchase != null) {	                	
                	bMonthlyConsume = true;
                	logDebug("Consuming monthly item");
                	wenoteToken = preference.getPrefrenceData("pref_wenote_token_for_month_purchase", "wenote");
                	String token = wenoteToken;
	                 
                	if(wenoteToken == null || wenoteToken.length() <= 0){
                		logDebug("Wenote token이 없음!!! 다시 willPayForItem을 해서 wenotetoken을 받고, 다시 confirm을 해야 함");
                		
                	}else {
	                	String original_json = monthlyPurchase.getOriginalJson();
	                	confirmCallback.setTag(monthlyPurchase);
	                	Wenote.requestConfirmPurchase(wenoteToken, "2", original_json, "", "android", monthlyPurchase, confirmCallback);
                	}
                }
                
                logDebug("Initial inventory query finished");
            }
        }
    };  
    
	/**
	 ***********************************************************************************
		 Callback Handlers
	 ***********************************************************************************
	**/	
	private WenoteCallbacks confirmCallback = new WenoteCallbacks() {
		
		@Override
		public void onError(int result, String message) {
			showAlert(message);
		}

		@Override
		public void onSuccess(int result, String result_message) {
			logDebug("purchase confirmation succeeds : " + result + "  msg : " + result_message);
			// Only result 0 shows the completion alert and goes on to consume the item.
			if(result == 0){
	            showAlert(Utils.getString(R.string.completed_premium_purchase));
        		// The `Purchase` set as the tag by `purchaseListener` or by the inventory
        		// listener.
        		Purchase purchase = (Purchase)getTag();
				// 구매 정보 확인/저장 성공시	            		
			    if (!helper.consumeAsync(purchase, consumeListener)) {
			    	showAlert("Please try again later.");
			    }else
			    {
			    	// The form is cleared as soon as consumption has started, before
			    	// `consumeListener` reports the outcome.
			    	EditText etGroupID   = (EditText) findViewSafely(R.id.etGroupID) ;
					EditText etGroupName = (EditText) findViewSafely(R.id.etGroupName) ;
					etGroupID.setText("");
					etGroupName.setText("");
			    }
			    logDebug("purchase confirmation succeeds");
			} else {
				showAlert("Please try again later.");
				logDebug(result_message);
			}
			
		}
	};
	
	/**
	 * Receives the result of the auth request made in `onViewCreated`. On failure setup stops
	 * here, and purchases stay blocked by the empty `publicKey`.
	 */
	private WenoteCallbacks authCallback = new WenoteCallbacks() {
		@Override
		public void onError(int result, String message) {
			showAlert("Please try again later.");
			super.onError(result, message);
		}

		@Override
		public void onSuccess(int result, String message) {
			// The key arrives as the callback's tag. `startPurchase` checks it and `startSetup`
			// uses it.
			publicKey = (String) getTag();
			logDebug("Starting setup : key = " + publicKey);
			
			helper.startSetup(publicKey, setupListener);	// step 1.
			super.onSuccess(result, message);
		}			
	};	
    
    IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
		@Override
		public void onIabSetupFinished(IabResult result) {
	        Log.d("PremiumPurchaseFragment", "onIabSetupFinished");

	        // On a failed setup no inventory query happens, so `mInventory` stays null.
	        if (!result.isSuccess()) {
	            Log.d("PremiumPurchaseFragment", "IabSetup did not succeed : " + result.getMessage());
	            Toast.makeText(activity, "Error occurred. Please try again later.", Toast.LENGTH_SHORT).show();
	            return;
	        }

	        if (helper == null) 
	            return;

	        // IAB is fully set up. Now, let's get an inventory of stuff we own.
	        Log.d("PremiumPurchaseFragment", "Setup successful. Querying inventory");
	        // Only these two SKUs are queried for details. `getSkuDetails` for any other id would
	        // therefore find nothing.
	        ArrayList<String> skuList = new ArrayList<String>() ;
	        skuList.add(mMonthlyItem);
	        skuList.add(mAnnualItem);
	        helper.queryInventoryAsync(true, skuList, inventoryListener); // step 2.
	    }
	};    

	/**
	 * Gives null when the fragment has no view yet, instead of dereferencing a null `rootView`.
	 */
	private View findViewSafely(int id) {
		return rootView != null ? rootView.findViewById(id) : null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Results the helper does not recognise are passed on to the fragment's normal handling.
		if(this.helper == null) return;
		
		// Pass on the activity result to the helper for handling
		if (helper.handleActivityResult(requestCode, resultCode, data)) {
			logDebug("onActivityResult handled by IABUtil.");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public boolean didConsumeItem(){ return consumed;}
	
	/**
	 * Writes to the error log as well as showing the message, prefixed "Error: ", in an alert.
	 */
	void showError(String message){
		Log.e("PremiumPurchaseFragment", "* Error: " + message);
        showAlert("Error: " + message);
	}
	
	/**
	 * A plain dialog on the stored activity. Its OK button has no listener, so tapping it only
	 * dismisses the dialog.
	 */
	void showAlert(String message){
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setMessage(message);
        alertBuilder.setNeutralButton("OK", null);
        alertBuilder.create().show();		
	}
	
	/**
	 * Debug output is gated by `logEnabled`, which is true from construction.
	 */
	void logDebug(String message){
		if(this.logEnabled) Log.d("PremiumPurchaseFragment", message);
	}
	
}
