package com.quavatro.extensions.action.perfecto.api;

import com.quavatro.extensions.action.perfecto.NLLogger;

/**
 * This is the entry point for this API in order to create instances of {@link PerfectoHttpClient}.
 *
 *
 */
public final class PerfectoHttpClients {

    private PerfectoHttpClients() {
       throw new IllegalAccessError();
    }

    /**
     * Creates a new instance of PerfectoHttpClient.
     *
     * @param logger                        Used for logging
     * @param perfectoConnectionParameters  Parameters from the input to interact with the Perfecto cloud.
     */
    public static PerfectoHttpClient newClient(final NLLogger logger, final PerfectoConnectionParameters perfectoConnectionParameters) {
        // Always returns a client without a context; startScript must be called before its results
        // can be downloaded.
        return new PerfectoHttpClientImpl(logger, perfectoConnectionParameters);
    }
}
