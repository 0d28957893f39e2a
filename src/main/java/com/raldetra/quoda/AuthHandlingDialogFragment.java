package com.raldetra.quoda;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

/**
 * Extension on DialogFragment that must be added to an AuthHandlingFragmentActivity
 */
public class AuthHandlingDialogFragment extends DialogFragment {

   /**
    * An exception for when an AuthHandlingDialogFragment is added to an activity that
    * is not an AuthHandlingFragmentActivity
    */
   public static class IllegalActivityException extends RuntimeException {
      IllegalActivityException(String string) {
         super(string);
      }
   }


   /**
    * Override onResume to throw a fit if this fragment is added to a non-auth-handling activity
    */
   @Override
   public void onResume() {
      // The host check runs on every resume; a detached fragment (null activity) is let through.
      super.onResume();
      Activity parentActivity = getActivity();
      // Any non-null host that is not an AuthHandlingFragmentActivity makes this throw, ending the
      // resume.
      if (parentActivity != null && ! (parentActivity instanceof AuthHandlingFragmentActivity))
         throw new AuthHandlingFragment.IllegalActivityException("AuthHandlingFragment added to an activity which is "
               + "not an AuthHandlingFragmentActivity!");
   }

   /**
    * Get the parent activity as a AuthHandlingFragmentActivity.
    * @return the authHandlingActivity that's the parent of this fragment
    */
   public AuthHandlingFragmentActivity getAuthActivity() {
      // Returns null when detached; the cast throws ClassCastException for any other kind of host.
      return ((AuthHandlingFragmentActivity) getActivity());
   }
}
