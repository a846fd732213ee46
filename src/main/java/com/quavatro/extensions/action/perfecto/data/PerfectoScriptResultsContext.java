package com.quavatro.extensions.action.perfecto.data;

import com.jayway.jsonpath.JsonPath;

/**
 * What identifies an executed script: its key in the repository, its execution ID and report key
 * (taken from the execute response) and the time at which it was actually started.
 */
public class PerfectoScriptResultsContext {
    private final String remoteScriptKey;
    private final String executionId;
    private final String reportKey;
    /**
     * Epoch milliseconds; the tests compare it with System.currentTimeMillis().
     */
    private final long actualScriptStartTime;

    public PerfectoScriptResultsContext(final String remoteScriptKey, final String executeResponse, final long actualScriptStartTime) {
        this.remoteScriptKey = remoteScriptKey;
        // The execute response must be JSON containing both fields. JsonPath.read throws when
        // either is missing.
        this.executionId = JsonPath.read(executeResponse, "executionId");
        this.reportKey = JsonPath.read(executeResponse, "reportKey");
        this.actualScriptStartTime = actualScriptStartTime;
    }

    public String getRemoteScriptKey() {
        return remoteScriptKey;
    }

    public String getExecutionId() {
        return executionId;
    }

    public String getReportKey() {
        return reportKey;
    }

    public long getActualScriptStartTime() {
        return actualScriptStartTime;
    }
}
