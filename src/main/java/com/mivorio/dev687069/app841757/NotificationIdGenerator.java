package com.mivorio.dev687069.app841757;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents and notification ids, a new one on each call, so that a
 * PendingIntent of an equal intent is not handed back with its old extras.
 */
public final class NotificationIdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private NotificationIdGenerator() {
    }

    public static int nextId() {
        return next.getAndIncrement();
    }
}
