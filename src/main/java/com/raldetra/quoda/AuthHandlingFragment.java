package com.raldetra.quoda;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Extension on Fragment that must be added to an AuthHandlingFragmentActivity
 */
public abstract class AuthHandlingFragment extends Fragment {

   /**
    * An exception that gets thrown when an AuthHandlingFragment is added to an activity that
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
      // super.onResume() runs first, then the host is checked on every resume.
      super.onResume();
      Activity parentActivity = getActivity();
      // A null activity (detached) is allowed; any other host type throws.
      if (parentActivity != null && ! (parentActivity instanceof AuthHandlingFragmentActivity))
         throw new IllegalActivityException("AuthHandlingFragment added to an activity which is "
               + "not an AuthHandlingFragmentActivity!");
   }

   /**
    * Get the parent activity as a AuthHandlingFragmentActivity.
    * @return the authHandlingActivity that's the parent of this fragment
    */
   public AuthHandlingFragmentActivity getAuthActivity() {
      // Returns null when detached; throws ClassCastException if the host is not an
      // AuthHandlingFragmentActivity.
      return ((AuthHandlingFragmentActivity) getActivity());
   }
}
