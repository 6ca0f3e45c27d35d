/*
 * Subclass of GeoNamesException with no members of its own, so it also reports a null message.
 */
package com.pelmelix.gdpr.geocoding;

public class InsufficientStyleException extends GeoNamesException {
}
