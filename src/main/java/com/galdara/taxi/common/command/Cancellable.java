package com.galdara.taxi.common.command;

/**
 * After cancel() the command's callback is not called any more.
 */
public interface Cancellable {
    void cancel();
}
