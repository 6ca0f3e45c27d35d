// Stand-in for Google's data-transport factory (an upload service to Google, not served).
package com.google.android.datatransport;

public interface TransportFactory {
}
