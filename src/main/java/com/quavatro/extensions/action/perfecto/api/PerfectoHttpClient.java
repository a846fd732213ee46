package com.quavatro.extensions.action.perfecto.api;

import com.quavatro.extensions.action.perfecto.data.PerfectoScriptResults;
import com.quavatro.extensions.action.perfecto.data.PerfectoScriptResultsContext;
import com.quavatro.extensions.action.perfecto.data.UnloggedException;

import java.io.IOException;

/**
 * Runs a script on the Perfecto cloud and downloads its results. Create instances with
 * {@link PerfectoHttpClients}.
 */
public interface PerfectoHttpClient {

    /**
     * Executes the user's script and blocks until Perfecto reports it completed.
     */
    PerfectoScriptResultsContext startScript() throws IOException, UnloggedException;

    /**
     * Aborts the script, or keeps it from being started.
     */
    void abortScript() throws IOException;

    /**
     * Downloads the XML and HTML reports into temporary files.
     */
    PerfectoScriptResults downloadReports() throws IOException;

    /**
     * Downloads one attachment of the report, such as a vitals file, and returns its content.
     */
    String downloadImage(String filename) throws IOException;

    /**
     * Deletes the temporary files, unless an exception was caught or debug is enabled, and releases
     * the HTTP client.
     */
    void cleanup(boolean exceptionCaught);
}
