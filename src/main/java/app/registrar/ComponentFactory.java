/*
 * Supplies two Firebase component factories chosen by the kind field. Kind 0 builds the data
 * transport factory from the container. Any other kind builds a user-agent publisher from every
 * registered LibraryVersion. The two shared static instances cover kinds 0 and 1, so a registrar
 * can hand over a ready factory instead of creating a new one.
 */
package app.registrar;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.datatransport.TransportRegistrar;
import com.google.firebase.platforminfo.DefaultUserAgentPublisher;
import com.google.firebase.platforminfo.GlobalLibraryVersionRegistrar;
import com.google.firebase.platforminfo.LibraryVersion;

import java.util.Set;

public final class ComponentFactory implements com.google.firebase.components.ComponentFactory<Object> {

	public static final ComponentFactory transportInstance = new ComponentFactory(0);

	public static final ComponentFactory componentInstance = new ComponentFactory(1);

	public final int kind;

	@Override
	public final Object create(ComponentContainer componentContainer) {
		switch (kind) {
		case 0:
			return TransportRegistrar.transportFactory(componentContainer);
		default:
			// Collects every registered LibraryVersion component into one set for the publisher.
			Set<LibraryVersion> set = componentContainer.setOf(LibraryVersion.class);
			// After the first call, all callers share the one registrar.
			return new DefaultUserAgentPublisher(set, GlobalLibraryVersionRegistrar.getInstance());
		}
	}

	public ComponentFactory(int kind) {
		this.kind = kind;
	}

}
