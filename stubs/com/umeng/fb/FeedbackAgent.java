// Stand-in for Umeng's feedback SDK, whose feedback service can't be had here: it opens no
// conversation screen and only logs that feedback was asked for.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {

    public FeedbackAgent(Context context) {
    }

    public void startFeedbackActivity() {
        Log.i("FeedbackAgent", "feedback started");
    }
}
