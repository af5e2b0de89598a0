package com.galdara.taxi.common.command;

/**
 * A unit of work that BaseActivity runs off the main thread. It may throw; the error then goes to
 * the callback's onError.
 */
public interface Command<Result> {
    Result execute() throws Exception;
}
