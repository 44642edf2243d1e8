/*
 * Holds a volatile running flag that start and stop set and return, and picks one of two button
 * labels from it.
 */
package com.prilenix.phototransfer;

final class TransferRunState {
    private volatile boolean running;

    boolean start() {
        running = true;
        return running;
    }

    boolean stop() {
        running = false;
        return running;
    }

    boolean isRunning() {
        return running;
    }

    String buttonText() {
        return running ? "停止" : "开始";
    }
}
