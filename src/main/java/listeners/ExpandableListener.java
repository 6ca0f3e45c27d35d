package listeners;

/**
 * Marks the view that expands over the map (the signal bottom sheet).
 */
public interface ExpandableListener {
}
