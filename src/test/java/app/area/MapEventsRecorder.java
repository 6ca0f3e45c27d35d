/*
 * Gives the map test classes a log of every event posted on the default EventBus during each test,
 * and tears down every MapHost screen after each test.
 */
package app.area;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;

/** Base of the map tests: records every event posted on the EventBus, and closes the map hosts after each test. */
public abstract class MapEventsRecorder {
    /**
     * Events in the order they were posted; JUnit makes a fresh instance per test, so the list
     * never carries events over from an earlier test.
     */
    final List<Object> posted = new ArrayList<>();

    @Subscribe
    public void on(Object event) {
        posted.add(event);
    }

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        // Unregistering comes first, so the events posted while the screens close are not logged.
        EventBus.getDefault().unregister(this);
        MapHost.closeAll();
    }
}
