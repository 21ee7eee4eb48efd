package app.evvatro.vpn;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidKeyStoreStandIn;
import standin.StandInServer;

/**
 * Robolectric as the app's host, with what a device or the outside world would give it: the
 * AndroidKeyStore stand-in and, once per JVM, the stand-in server on 127.0.0.1 (reached through
 * the hosts file and trust store set in the pom). Both must be there before the Application starts.
 */
public class AppTestRunner extends RobolectricTestRunner {
    static {
        AndroidKeyStoreStandIn.install();
        try {
            StandInServer.start();
        } catch (Exception e) {
            throw new IllegalStateException("the stand-in server did not start", e);
        }
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
