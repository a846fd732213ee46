package com.quavatro.extensions.action.perfecto.api;

import com.jayway.jsonpath.JsonPath;
import com.quavatro.extensions.action.perfecto.data.UnexpectedException;
import com.quavatro.extensions.action.perfecto.data.UnloggedException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper methods used by {@link PerfectoHttpClientImpl}.
 *
 * This class only contains static methods and cannot be instantiated.
 *
 */
final class PerfectoHttpClientImplUtils {
    /**
     * The password marker is exposed as a constant so other code can locate the password in a
     * built URL.
     */
    public static final String PASSWORD_PARAM = "&password=";

    private PerfectoHttpClientImplUtils() {
        // Thrown even when the constructor is called through reflection, which keeps this helper
        // class from being instantiated.
        throw new IllegalAccessError();
    }
    /** Finds an error message in a JSON response (e.g. {"errorMessage":"Wrong username or password."}) and
     *  throws the JSON error as an exception.
     *  In case no error is found nothing happens.
     *
     * @param jsonResponseContent The JSON response to check
     * @throws IOException Throws IOException if the extracted error message is not blank
     */
    public static void throwErrorMessageAsException(final String jsonResponseContent) throws IOException {
        String errorMessage = null;
        try {
            // Evaluate the error message as found in the JSON response.
            errorMessage = JsonPath.read(jsonResponseContent, "errorMessage");
        } catch (final Exception e) {
            // Assume no error message
        }
        // An errorMessage that is empty or only whitespace is not treated as an error.
        if (StringUtils.trimToNull(errorMessage) != null) {
            throw new IOException(new StringBuilder("Error message in Json response content: ").append(errorMessage)
                                  .toString());
        }
    }

    /**
     * Searches the scripts found in the remote repository for a script call "scriptName" and returns the full
     * key (e.g. returns "TestFolder/TestETAScript.xml" from "TestETAScript.xml").
     * Private scripts are matched first (case-sensitive), then all scripts are searched case-insensitively.
     *
     * @param scriptsFound The keys of the scripts in the remote repository
     * @param scriptName The name of the script to search for
     * @return The full key of the script name searched for
     */
    static String getRemoteScriptKey(final List<String> scriptsFound, final String scriptName) throws UnloggedException {
        boolean scriptExists = false;
        String remoteScriptName = "";
        // Check private scripts to see if any of their names matches the input script name
        for (String scriptFound : scriptsFound) {
            // The private-folder match is case-sensitive on the script name. The first match in
            // list order wins.
            if (scriptFound.toLowerCase().startsWith("private") && scriptFound.endsWith(scriptName)) {
                scriptExists = true;
                remoteScriptName = scriptFound;
                break;
            }
        }
        // Check all scripts to see if their name matches the input script name
        if (!scriptExists) {
            for (String scriptFound : scriptsFound) {
                // The fallback is a case-insensitive suffix match, so "Script.xml" also matches
                // "MyScript.xml". Again, the first match in list order wins.
                if (scriptFound.toLowerCase().endsWith(scriptName.toLowerCase())) {
                    scriptExists = true;
                    remoteScriptName = scriptFound;
                    break;
                }
            }
        }
        
        if (!scriptExists) {
            // The message lists every key that was found, to help the user correct the script
            // name.
            throw new UnloggedException(new StringBuilder("Script \"").append(scriptName)
                                        .append("\" not found. These scripts were found: ")
                                        .append(scriptsFound)
                                        .toString());
        }
        return remoteScriptName;
    }
    
    static void appendIdentificationArguments(PerfectoConnectionParameters perfectoConnectionParameters, StringBuilder url){
        try {
            // Both credentials are URL-encoded, so characters such as '&' or '=' do not break the
            // query string.
            url.append("&user=").append(URLEncoder.encode(perfectoConnectionParameters.getPerfectoUsername(), "UTF-8"));
            url.append(PASSWORD_PARAM).append(URLEncoder.encode(perfectoConnectionParameters.getPerfectoPassword(), "UTF-8"));
        } catch (final UnsupportedEncodingException e) {
            throw new UnexpectedException(e);
        }
    }
}
