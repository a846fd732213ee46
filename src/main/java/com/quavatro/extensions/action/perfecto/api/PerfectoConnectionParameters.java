package com.quavatro.extensions.action.perfecto.api;

import java.util.Map;

/**
 * The parameters from the input needed to interact with the Perfecto cloud.
 */
public class PerfectoConnectionParameters {
    private final String perfectoAPIURL;
    private final String perfectoUsername;
    private final String perfectoPassword;
    private final String scriptNameFromUser;
    /**
     * Stored as given, not copied, so later changes by the caller show through.
     */
    private final Map<String, String> additionalParameters;
    /**
     * In seconds. No range is checked here; the tests use 0.
     */
    private final long pollingDelay;

    /**
     * @param perfectoAPIURL        The base URL of the API, ending with a slash (e.g. https://host/services/)
     * @param perfectoUsername      The user name
     * @param perfectoPassword      The password
     * @param scriptNameFromUser    The name of the script to execute, as the user gave it
     * @param additionalParameters  Parameters passed on to the script execution
     * @param pollingDelay          The delay between two status requests, in seconds
     */
    public PerfectoConnectionParameters(final String perfectoAPIURL, final String perfectoUsername, final String perfectoPassword,
            final String scriptNameFromUser, final Map<String, String> additionalParameters, final long pollingDelay) {
        // No argument is checked; null values are stored as they are.
        this.perfectoAPIURL = perfectoAPIURL;
        this.perfectoUsername = perfectoUsername;
        this.perfectoPassword = perfectoPassword;
        this.scriptNameFromUser = scriptNameFromUser;
        this.additionalParameters = additionalParameters;
        this.pollingDelay = pollingDelay;
    }

    public String getPerfectoAPIURL() {
        return perfectoAPIURL;
    }

    public String getPerfectoUsername() {
        return perfectoUsername;
    }

    /**
     * Returned in clear text. Only logged URLs have it masked.
     */
    public String getPerfectoPassword() {
        return perfectoPassword;
    }

    public String getScriptNameFromUser() {
        return scriptNameFromUser;
    }

    public Map<String, String> getAdditionalParameters() {
        return additionalParameters;
    }

    public long getPollingDelay() {
        return pollingDelay;
    }
}
