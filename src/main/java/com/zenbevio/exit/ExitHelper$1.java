package com.zenbevio.exit;

final class ExitHelper$1 implements Runnable {
    @Override
    public void run() {
        // Ends the whole process with status zero; code after this never runs.
        System.exit(0);
    }
}
