package events;

/**
 * Posted when no carrier list could be had for the map's region.
 */
public class CarrierUnavailableEvent {}
