// Stand-in for the in-app feedback library's dialog (the library is not on Maven Central; the real
// one posts to its vendor's server). A plain dialog with the title, the text and a message box;
// Send shows the thank-you toast. Nothing is sent anywhere.
package com.suredigit.inappfeedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

public class FeedbackDialog {
	private final Activity mActivity;
	private final FeedbackSettings mSettings;
	private AlertDialog mDialog;

	public FeedbackDialog(Activity activity, String appId, FeedbackSettings settings){
		mActivity = activity;
		mSettings = settings;
	}

	public void show(){
		EditText message = new EditText(mActivity);
		message.setHint(mSettings.mReplyTitle);
		message.setMinLines(3);
		mDialog = new AlertDialog.Builder(mActivity)
				.setTitle(mSettings.mTitle)
				.setMessage(mSettings.mText)
				.setView(message)
				.setNegativeButton(mSettings.mCancelButtonText, null)
				.setPositiveButton(mSettings.mSendButtonText, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						Toast.makeText(mActivity, mSettings.mToast, Toast.LENGTH_SHORT).show();
					}
				})
				.show();
	}

	public void dismiss(){
		if(mDialog != null){
			mDialog.dismiss();
		}
	}
}
