/*
 * Checks ComponentFactory's two component factories against a hand-built container.
 * transportInstance creates a TransportFactory. componentInstance creates a
 * DefaultUserAgentPublisher from the container's LibraryVersion set and the global library-version
 * registrar.
 */
package app.registrar;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.platforminfo.DefaultUserAgentPublisher;
import com.google.firebase.platforminfo.GlobalLibraryVersionRegistrar;
import com.google.firebase.platforminfo.LibraryVersion;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;

public class ComponentFactoryTest {
    @Test
    public void kindChoosesTransportOrUserAgentComponent() {
        Set<LibraryVersion> versions = Collections.singleton(new LibraryVersion("fire-core", "19.3.0"));
        // The container answers setOf with the prepared set only for LibraryVersion, and with an
        // empty set for any other type.
        ComponentContainer container = new ComponentContainer() {
            @SuppressWarnings("unchecked")
            public <T> Set<T> setOf(Class<T> type) {
                return type == LibraryVersion.class ? (Set<T>) versions : Collections.emptySet();
            }
        };
        assertTrue(ComponentFactory.transportInstance.create(container) instanceof TransportFactory);
        DefaultUserAgentPublisher publisher = (DefaultUserAgentPublisher) ComponentFactory.componentInstance.create(container);
        // assertSame shows that the publisher keeps the very set returned by the container.
        assertSame(versions, publisher.libraryVersions);
        // The registrar is the process-wide singleton, not a new instance.
        assertSame(GlobalLibraryVersionRegistrar.getInstance(), publisher.registrar);
    }
}
