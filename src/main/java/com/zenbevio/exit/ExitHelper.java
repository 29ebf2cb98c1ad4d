package com.zenbevio.exit;

import android.content.Context;

public class ExitHelper {
    /**
     * Returns at once without reading the context, so the process keeps running.
     */
    public static void exit(final Context context) {
    }
}
