package com.quavatro.extensions.action.perfecto;

/**
 * The logger that the hosting action hands in.
 */
public interface NLLogger {

    void debug(String message);

    void error(String message);

    /**
     * When true, the client's cleanup keeps its temporary files.
     */
    boolean isDebugEnabled();
}
