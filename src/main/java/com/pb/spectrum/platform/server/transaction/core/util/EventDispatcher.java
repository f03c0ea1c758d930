/*
 * Declares one callback that hands an arbitrary event object to the wired implementation.
 */
package com.pb.spectrum.platform.server.transaction.core.util;

public interface EventDispatcher {
    void dispatch(Object event);
}
