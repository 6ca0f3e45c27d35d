package collection;

/**
 * Observer of data-collection setting changes, kept by DataCollectionConfig.
 */
public interface CollectionConfig {
}
