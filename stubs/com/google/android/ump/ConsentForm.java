// Stand-in for Google User Messaging Platform (consent): the update succeeds, no form needs showing, ads may be requested.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
