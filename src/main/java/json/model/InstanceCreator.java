/*
 * Gson instance creator that redeclares createInstance for the requested type.
 */
package json.model;

import java.lang.reflect.Type;

public interface InstanceCreator<T> extends com.google.gson.InstanceCreator<T> {
    T createInstance(Type type);
}
