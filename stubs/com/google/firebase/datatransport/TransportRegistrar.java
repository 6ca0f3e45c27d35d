// Stand-in for Firebase's data-transport registrar (an upload service to Google, not served).
package com.google.firebase.datatransport;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.components.ComponentContainer;

public class TransportRegistrar {
    /** The transport factory component; this stand-in's transports send nothing. */
    public static TransportFactory transportFactory(ComponentContainer container) {
        return new TransportFactory() {
        };
    }
}
