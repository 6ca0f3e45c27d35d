package app.registrar;

import a8.b_2;
import a8.c_2;

import com.google.firebase.datatransport.TransportRegistrar;

import java.util.Set;

import s6.d_2;
import s6.f_2;
import s6.p_2;

public final class ComponentFactory implements f_2 {

	/**
	 * Kind 0 builds the transport component; every other kind takes the default branch.
	 */
	public static final ComponentFactory transportInstance = new ComponentFactory(0);

	public static final ComponentFactory componentInstance = new ComponentFactory(1);

	public final int kind;

	@Override
	public final Object a(d_2 componentContainer) {
		switch (kind) {
		case 0:
			return TransportRegistrar.a(componentContainer);
		default:
			// Collects every registered a8.d_2 component into one set for the b_2 instance.
			Set set = ((p_2) componentContainer).b(a8.d_2.class);
			// lazily create the shared registrar instance (double-checked locking)
			c_2 registrar = c_2.b;
			// After the first call, all callers share the single c_2 kept in c_2.b.
			if (registrar == null) {
				synchronized (c_2.class) {
					registrar = c_2.b;
					if (registrar == null) {
						registrar = new c_2(0);
						c_2.b = registrar;
					}
				}
			}
			return new b_2(set, registrar);
		}
	}

	public ComponentFactory(int i) {
		this.kind = i;
	}

}
