package events;

/**
 * Posted when the map leaves custom-area draw mode.
 */
public class ResetDrawEvent {}
