package com.ik.ovu.utils;

import com.squareup.otto.Bus;

/**
 * The one event bus of the process: screens register on it and post to it from the main thread.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
