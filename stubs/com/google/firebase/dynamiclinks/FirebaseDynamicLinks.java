// Stand-in for Firebase Dynamic Links (a shut-down Google service, not served): the link is the intent's data Uri.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    /**
     * Succeeds with null when the intent carries no link. Like the service, which answers after a
     * round trip, it answers later: after the next frame, once the screen has been laid out.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        TaskCompletionSource<PendingDynamicLinkData> answer = new TaskCompletionSource<>();
        PendingDynamicLinkData data = intent == null || intent.getData() == null ? null : new PendingDynamicLinkData(intent.getData());
        Choreographer.getInstance().postFrameCallback(frameTimeNanos ->
                new Handler(Looper.getMainLooper()).post(() -> answer.setResult(data)));
        return answer.getTask();
    }
}
