/*
 * Checks that CrashHandler writes an uncaught exception to the SDK's main log file and passes it
 * on to the handler that was the default before it. A second CrashHandler is created while one is
 * already installed, and the earlier lambda must still receive the crash exactly once.
 */
package crash;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmelix.sdk.SdkTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void anUncaughtExceptionIsLoggedAndHandedToTheHandlerBefore() throws Exception {
        // A fresh SDK application gives the logger a context whose files directory holds the log.
        android.app.Application app = SdkTestSupport.freshSdk();
        com.pelmelix.sdk.utility.M2SdkLogger.setContext(app);
        List<Throwable> original = new ArrayList<>();
        // The global default handler is saved here and restored in finally, so this change does
        // not leak into other tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> original.add(throwable));
            // A restart installs a second handler: the original one still gets the exception once.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
            CrashHandler handler = new CrashHandler();
            RuntimeException crash = new RuntimeException("boom");
            handler.uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, original.get(0));
            assertTrue(original.size() == 1);
            File log = new File(app.getFilesDir(), "logs/" + com.pelmelix.sdk.utility.M2SdkLogger.getPackageName() + "_main.log");
            // The log line is checked by polling until the file exists and contains the error
            // entry.
            assertTrue(SdkTestSupport.await(() -> {
                try {
                    return log.exists() && new String(Files.readAllBytes(log.toPath())).contains("ERROR:CrashHandler:Uncaught exception");
                } catch (java.io.IOException e) {
                    // A read failure counts as not yet written, and polling continues.
                    return false;
                }
            }));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
