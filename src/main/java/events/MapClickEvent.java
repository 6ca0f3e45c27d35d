package events;

/**
 * Posted when a map tap hides the map's controls.
 */
public class MapClickEvent {}
