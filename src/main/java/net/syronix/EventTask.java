/*
 * Queues a session event and an app-start event on the service's pending queue, then has SendTask
 * send the queue.
 */
package net.syronix;

import unnamed.AppStartEvent;
import unnamed.SessionEvent;

public final class EventTask implements Runnable {

    public final SendTask sendTask;

    @Override
    public final void run() {
        sendTask.service.pendingQueue.offer(new SessionEvent());
        sendTask.service.pendingQueue.offer(new AppStartEvent());
        sendTask.sendEvents(sendTask.service.pendingQueue);
    }

    public EventTask(SendTask sendTask) {
        this.sendTask = sendTask;
    }
}
