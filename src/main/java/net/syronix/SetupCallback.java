/*
 * Implements Callback2 and keeps only a reference to the SendTask it serves.
 */
package net.syronix;

import unnamed.Callback2;

public final class SetupCallback implements Callback2 {

    public final SendTask sendTask;

    public SetupCallback(SendTask sendTask) {
        this.sendTask = sendTask;
    }
}
