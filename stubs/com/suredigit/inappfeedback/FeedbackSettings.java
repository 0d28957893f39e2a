/*
 * Stand-in for the in-app feedback library's settings (the library is not on Maven Central).
 * Holds the texts the feedback dialog shows.
 */
package com.suredigit.inappfeedback;

public class FeedbackSettings {
	String cancelButtonText = "Cancel";
	String sendButtonText = "Send";
	String text;
	String title;
	String toast;
	String replyTitle;
	boolean radioButtons;

	public void setCancelButtonText(String s){ cancelButtonText = s; }
	public void setSendButtonText(String s){ sendButtonText = s; }
	public void setText(String s){ text = s; }
	public void setTitle(String s){ title = s; }
	public void setToast(String s){ toast = s; }
	public void setRadioButtons(boolean b){ radioButtons = b; }
	public void setReplyTitle(String s){ replyTitle = s; }
}
