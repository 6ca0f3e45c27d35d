package events;

/**
 * Posted when the map screen's map is set up.
 */
public class MapReadyEvent {}
