/*
 * Checked exception that always reports a null message.
 */
package com.pelmelix.gdpr.geocoding;

public class GeoNamesException extends Exception {
  @Override
  public String getMessage() {
    return null;
  }
}
