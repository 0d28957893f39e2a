// Stand-in for the in-app feedback library's settings (the library is not on Maven Central).
// Holds the texts the feedback dialog shows.
package com.suredigit.inappfeedback;

public class FeedbackSettings {
	String mCancelButtonText = "Cancel";
	String mSendButtonText = "Send";
	String mText;
	String mTitle;
	String mToast;
	String mReplyTitle;
	boolean mRadioButtons;

	public void setCancelButtonText(String s){ mCancelButtonText = s; }
	public void setSendButtonText(String s){ mSendButtonText = s; }
	public void setText(String s){ mText = s; }
	public void setTitle(String s){ mTitle = s; }
	public void setToast(String s){ mToast = s; }
	public void setRadioButtons(boolean b){ mRadioButtons = b; }
	public void setReplyTitle(String s){ mReplyTitle = s; }
}
