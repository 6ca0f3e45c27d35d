/*
 * Declares skip tests for fields and classes, in the same shape as Gson's exclusion strategy.
 */
package json.model;

import com.google.gson.FieldAttributes;

public interface ExclusionStrategy
{
    boolean shouldSkipField(FieldAttributes fieldAttributes);

    boolean shouldSkipClass(Class<?> aClass);
}
