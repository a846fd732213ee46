package com.quavatro.extensions.action.perfecto;

/**
 * A logger for the tests: it keeps nothing, and its debug mode is set by the test.
 */
public class TestLogger implements NLLogger {
    private final boolean debugEnabled;

    /**
     * With true, the client's cleanup keeps its temporary files.
     */
    public TestLogger(final boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    /**
     * Messages are dropped. Tests that need to react to them override debug, as the abort test
     * does.
     */
    @Override
    public void debug(final String message) {
        // not kept
    }

    @Override
    public void error(final String message) {
        // not kept
    }

    @Override
    public boolean isDebugEnabled() {
        return debugEnabled;
    }
}
