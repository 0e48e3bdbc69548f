// Stand-in for Play services' SmsRetrieverClient: starting the retriever always succeeds (a real completed Task).
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {

    SmsRetrieverClient() {
    }

    public Task<Void> startSmsRetriever() {
        return Tasks.forResult(null);
    }
}
