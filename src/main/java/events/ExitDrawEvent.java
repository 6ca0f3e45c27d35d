package events;

/**
 * Posted when the map's hidden controls are shown again.
 */
public class ExitDrawEvent {}
