/*
 * Runs the premium purchase flow: a progress dialog shows while the billing service binds, and
 * once it connects the upgrade dialog appears with the price fetched from the service. The upgrade
 * button requests a buy intent with a fresh random payload and starts the purchase screen.
 * onActivityResult then shows the outcome and grants premium on success. Most dialogs here finish
 * the activity when dismissed. The two exceptions are the progress dialog, whose listener is
 * cleared before the service-driven dismiss, and the upgrade dialog after its upgrade button,
 * since the purchase result is still pending.
 */
package com.raldetra.quoda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/** The upgrade dialog */
public class UpgradeActivity extends Activity {

	/**
	 * Extra naming the launch reason; only FROM_LOCKED_FEATURE changes the dialog text.
	 */
	public final static String EXTRA_TRIGGER = "trigger";
	public final static String FROM_LOCKED_FEATURE = "locked_feature";
	public final static String FROM_MENU = "menu";

	/**
	 * Ties the purchase screen's result to the check in onActivityResult.
	 */
	public static final int REQUEST_CODE_UPGRADE = 1234;

	private IInAppBillingService mService;

	private String mPurchasePayload;
	
	private ProgressDialog mProgressDialog;

	/**
	 * Tells the upgrade dialog's dismiss listener whether a purchase is under way, so it does not
	 * finish the activity.
	 */
	private boolean mUpgradeClicked = false;

	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			// The dismiss listener is cleared first because it would otherwise finish the activity
			// instead of moving on to the upgrade dialog.
			mProgressDialog.setOnDismissListener(null);
			mProgressDialog.dismiss();
			showDialog();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade);
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Loading premium upgrade info...");
		// Dismissing the progress dialog before the service connects, such as with Back, closes
		// the activity.
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		mProgressDialog.show();

		// If the service never connects, the progress dialog stays until the user dismisses it.
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				mServiceConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_UPGRADE) {
			// The result intent may be null, so the purchase data may be null too.
			final String purchaseData = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
			if (resultCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					if (sku != null){
						// Any other SKU shows no dialog and leaves the activity open.
						if (sku.equals("premium_upgrade")){
							AlertDialog.Builder outcome = new AlertDialog.Builder(this);
							outcome.setTitle("Upgrade Successful");
							outcome.setMessage("Thanks for upgrading to Quoda Premium. Enjoy!");
							outcome.setNeutralButton("OK", null);
							outcome.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									finish();
								}
							});
							outcome.show();
							QuodaApplication.upgradeToPremium();
						}
					}
				} catch (JSONException e) {
					AlertDialog.Builder outcome = new AlertDialog.Builder(this);
					outcome.setTitle("Error");
					outcome.setMessage("There was an error. There is a small chance that Quoda may not have upgraded to Premium, but you may have been charged. Please contact us if you require assistance.");
					outcome.setNeutralButton("OK", null);
					outcome.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
					outcome.show();
					QuodaApplication.upgradeToPremium();
				}

			} else {
				AlertDialog.Builder outcome = new AlertDialog.Builder(this);
				outcome.setTitle("Upgrade Failed");
				outcome.setMessage("Failed to upgrade to Quoda Premium");
				outcome.setNeutralButton("OK", null);
				Dialog dialog = outcome.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
				dialog.show();
			}
		}
	}

	/**
	 * Builds a random string with SecureRandom: its length is 0 to 99 (nextInt(100)), and each
	 * char is nextInt(96) + 32, giving codes 32 to 127. For example, draws of 0 and 95 give codes
	 * 32 and 127. A length draw of 0 returns an empty string.
	 */
	public static String generatePayload() {
		Random generator = new SecureRandom();
		StringBuilder randomStringBuilder = new StringBuilder();
		int randomLength = generator.nextInt(100);
		char tempChar;
		for (int i = 0; i < randomLength; i++) {
			tempChar = (char) (generator.nextInt(96) + 32);
			randomStringBuilder.append(tempChar);
		}
		return randomStringBuilder.toString();
	}

	private void showDialog() {
		final Dialog dialog = new Dialog(this, R.style.BorderlessDialog);
		dialog.setContentView(R.layout.dialog_upgrade);

		// The launching intent must carry an extras bundle; getExtras returns null without one.
		String trigger = getIntent().getExtras().getString(EXTRA_TRIGGER);
		if (trigger!=null && trigger.equals(FROM_LOCKED_FEATURE)){
			TextView summary = (TextView)dialog.findViewById(R.id.dialog_upgrade_summary);
			summary.setText("Please upgrade to Premium to unlock this feature, plus all of these!");
		}

		TextView price = (TextView)dialog.findViewById(R.id.dialog_upgrade_price);
		// The price query runs synchronously through the service, which is connected by the time
		// this dialog is shown.
		price.setText(getUpgradeLocalPrice());

		Button upgrade = (Button)dialog.findViewById(R.id.dialog_upgrade_upgrade);
		upgrade.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The flag is set before dismiss so the dismiss listener below does not finish the
				// activity while the purchase screen is launching.
				mUpgradeClicked = true;
				dialog.dismiss();
				try {
					// Returns false when the service refuses the buy intent; thrown exceptions
					// lead to the same failure dialog.
					if (!upgradeToPremium()){
						showUpgradeFailureDialog();
					}
				}catch (Exception e) {
					showUpgradeFailureDialog();
				}
			}
		});

		Button cancel = (Button)dialog.findViewById(R.id.dialog_upgrade_cancel);
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});

		TextView title = (TextView)dialog.findViewById(R.id.dialog_upgrade_title);
		TextView summary = (TextView)dialog.findViewById(R.id.dialog_upgrade_summary);
		TextView feature1 = (TextView)dialog.findViewById(R.id.dialog_upgrade_feature_1);
		TextView feature2 = (TextView)dialog.findViewById(R.id.dialog_upgrade_feature_2);
		TextView feature3 = (TextView)dialog.findViewById(R.id.dialog_upgrade_feature_3);
		TextView feature4 = (TextView)dialog.findViewById(R.id.dialog_upgrade_feature_4);

		// One asset font is applied to the title, summary and four feature lines.
		Typeface type = Typeface.createFromAsset(getAssets(), "fonts/RobotoLight.ttf");
		title.setTypeface(type);
		summary.setTypeface(type);
		feature1.setTypeface(type);
		feature2.setTypeface(type);
		feature3.setTypeface(type);
		feature4.setTypeface(type);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (!mUpgradeClicked){
					finish();
				}
			}
		});
		dialog.show();
	}

	/** Get the local price (eg: $5) by querying Google Play
	 * 
	 * @return $5.00 by default, or the real local price if it could be found
	 */
	public String getUpgradeLocalPrice(){
		// Fallback returned when the query throws, returns a non-zero code, lacks a matching
		// entry, or an entry fails to parse.
		String price = "$5.00";
		ArrayList<String> skuList = new ArrayList<String> ();
		skuList.add("premium_upgrade");
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails;
		try {
			skuDetails = mService.getSkuDetails(3,
					this.getPackageName(), "inapp", querySkus);
		} catch (RemoteException e) {
			return price;
		}
		int response = skuDetails.getInt("RESPONSE_CODE");
		if (response == 0) {
			ArrayList<String> responseList
			= skuDetails.getStringArrayList("DETAILS_LIST");

			// Returns the first matching entry's price; a JSON error in any entry stops the scan
			// and returns the fallback.
			for (String thisResponse : responseList) {
				JSONObject object;
				try {
					object = new JSONObject(thisResponse);
					if (object.getString("productId").equals("premium_upgrade")){
						 price = object.getString("price");
						 return price;
					}
				} catch (JSONException e) {
					return price;
				}
			}
		}
		return price;
	}

	/** perform the actual upgrade.
	 * 
	 * @return boolean denoting if the upgrade dialog was successfully launched. However, this doesn't mean that the
	 * purchase was successful, just that it didn't fail from some other place. 
	 */
	public boolean upgradeToPremium() throws RemoteException, IntentSender.SendIntentException  {
		boolean intentSent = false;
		// A new payload is generated for every purchase attempt and passed with the buy request.
		mPurchasePayload = generatePayload();
		Bundle buyIntentBundle = mService.getBuyIntent(3, this.getPackageName(),
				"premium_upgrade", "inapp", mPurchasePayload);
		int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
		if (responseCode==0){
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The purchase screen's result comes back to onActivityResult with
			// REQUEST_CODE_UPGRADE; the zeros add no intent flags or extra flags.
			startIntentSenderForResult(pendingIntent.getIntentSender(),
					REQUEST_CODE_UPGRADE, new Intent(), Integer.valueOf(0),
					Integer.valueOf(0), Integer.valueOf(0));
			intentSent = true;
		}
		return intentSent;
	}
	
	/** Show a dialog telling the user the upgrade failed */
	public void showUpgradeFailureDialog(){
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Failed to Upgrade");
		alert.setMessage("Failed to upgrade to Quoda Premium due to an error. Please try again later.");
		alert.setNeutralButton("OK", null);
		// Closing the failure alert also finishes the activity.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				finish();
			}
		});
		alert.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mServiceConn != null) {
			unbindService(mServiceConn);
		}
	}

}
