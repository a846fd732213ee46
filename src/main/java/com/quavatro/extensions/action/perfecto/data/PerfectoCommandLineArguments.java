package com.quavatro.extensions.action.perfecto.data;

/**
 * The arguments the action takes from its user.
 */
public final class PerfectoCommandLineArguments {

    private PerfectoCommandLineArguments() {
        throw new IllegalAccessError();
    }

    /**
     * getName returns the constant's name, so renaming PerfectoAPIURL changes the argument name
     * users write and the one quoted in the API URL error message.
     */
    public enum PerfectoOptions {
        PerfectoAPIURL;

        /**
         * @return The name of the argument as the user writes it.
         */
        public String getName() {
            return name();
        }
    }
}
