package events;

/**
 * Posted when the map's my-location button is used.
 */
public class LocationButtonEvent {}
