package ixrerex.core;

// Define the CheckSession interface, extends RejectableCheckHandler.
public interface CheckSession extends RejectableCheckHandler {

    /**
     * Check if the session is ready for beginning.
     *
     * @return <code>true</code> if the session is ready for beginning
     */
    boolean isReady();

    /**
     * Begin the check session.
     */
    void begin();

    final class CheckSessionDefaults {

        /**
         * Always returns true, whatever session is passed.
         */
        public static boolean isAvailable(CheckSession checkSession) {

            return true;
        }
    }
}
