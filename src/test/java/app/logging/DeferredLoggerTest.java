/*
 * Checks DeferredLogger, which is backed by a DeferredValue that may not yet hold a LogSink.
 * Writes made before the sink exists are queued and replayed in their original order once provide
 * is called; later writes go straight through. Queries made before that point get the no-op logger
 * and false, and afterwards they are delegated to the sink.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import model.Payload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import store.DeferredValue;

@RunWith(RobolectricTestRunner.class)
public class DeferredLoggerTest {
    /** A LogSink that records what reaches it. */
    static class RecordingSink implements LogSink {
        final List<String> calls = new ArrayList<>();
        /**
         * An empty anonymous Logger whose identity is all the test compares.
         */
        final Logger logger = new Logger() {
        };

        public void setSession(String sessionId) {
            calls.add("session " + sessionId);
        }

        public void writeEvent(String sessionId, String type, long timestamp, Payload payload) {
            calls.add(sessionId + " " + type + " " + timestamp);
        }

        public Logger getLogger(String tag) {
            return logger;
        }

        public boolean isLoggable(String tag) {
            return true;
        }
    }

    @Test
    public void writesWaitForTheSinkAndQueriesFollowIt() {
        DeferredValue<LogSink> store = new DeferredValue<>();
        DeferredLogger logger = new DeferredLogger(store);
        logger.setSession("s1");
        logger.writeEvent("s1", "crash", 5L, new Payload());
        // Without a sink, getLogger returns the shared NO_OP_LOGGER instead of waiting.
        assertSame(DeferredLogger.NO_OP_LOGGER, logger.getLogger("tag"));
        assertFalse(logger.isLoggable("tag"));

        RecordingSink sink = new RecordingSink();
        // provide takes a supplier. Once it is called, the queued session and crash calls reach
        // the sink before the anr event written afterwards.
        store.provide(() -> sink);
        logger.writeEvent("s1", "anr", 6L, new Payload());
        assertEquals(List.of("session s1", "s1 crash 5", "s1 anr 6"), sink.calls);
        assertSame(sink.logger, logger.getLogger("tag"));
        assertTrue(logger.isLoggable("tag"));
    }
}
