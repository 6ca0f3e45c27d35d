package events;

/**
 * Posted (sticky) when the map's bottom sheet changes state.
 */
public class BottomSheetStateEvent {}
