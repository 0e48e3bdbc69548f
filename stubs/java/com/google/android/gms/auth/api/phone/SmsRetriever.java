// Stand-in for Play services' SmsRetriever: hands out clients, and names the broadcast by which the SMS arrives.
// Nothing here reads SMS: a test delivers it by sending the SMS_RETRIEVED_ACTION broadcast itself, with the
// message text under EXTRA_SMS_MESSAGE and a com.google.android.gms.common.api.Status under EXTRA_STATUS.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {

    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";

    private SmsRetriever() {
    }

    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient();
    }
}
