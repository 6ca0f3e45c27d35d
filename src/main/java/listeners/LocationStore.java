package listeners;

/**
 * Placeholder type of MapViewUtility's unused locationStore field.
 */
public class LocationStore {
}
