package tasks;

import tracking.AdEventInfo;

/** Ad events, run on the main thread. 13: hand the event's query string to the ad tracker. */
public final class EventTask implements Runnable {
    private final AdEventInfo info;
    private final int selector;

    public EventTask(AdEventInfo info, int selector, String eventName) {
        this.info = info;
        this.selector = selector;
    }

    @Override
    public void run() {
        if (selector == 13) {
            AdEventInfo.tracker.send(info);
        }
    }
}
