package com.zenbevio.exit;

import android.content.Context;
import android.os.Handler;

public class ExitHelper {
    /**
     * Posts the exit to the context's main looper, so this call returns first and the process
     * then ends.
     */
    public static void exit(final Context context) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Ends the whole process with status zero; code after this never runs.
                System.exit(0);
            }
        });
    }
}
