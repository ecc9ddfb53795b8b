/*
 * Test state of one service page of the media test card: whether a test runs, and the last result
 * (its message, and whether the service was available).
 */
package com.belnovo.diodos.view.cards;

public final class MediaTestCard$ServiceState {
    public final String serviceName;
    public final String description;
    public boolean testing;
    /** Null until the first test of this service finishes. */
    public String result;
    public boolean available;

    public MediaTestCard$ServiceState(String serviceName, String description) {
        this.serviceName = serviceName;
        this.description = description;
    }
}
