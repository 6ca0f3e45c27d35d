package events;

/**
 * Posted when the map enters custom-area draw mode.
 */
public class EnterDrawEvent {}
