package com.pelmelix.sdk.interfaces.listener;

/**
 * Marker for every listener that M2Sdk.registerListener accepts.
 */
public interface Listener {
}
