/*
 * JSON object holding named members in insertion order. Equality and hashing compare the member
 * maps, where order does not matter.
 */
package json.model;

import com.google.gson.internal.LinkedTreeMap;

public final class JsonObject extends JsonElement {
    /** A map of the object's members. */
    public final LinkedTreeMap<String, JsonElement> members = new LinkedTreeMap<String, JsonElement>();

    @Override
    public boolean equals(Object o) {
        return (o == this)
                || (o instanceof JsonObject && ((JsonObject) o).members.equals(members));
    }

    @Override
    public int hashCode() {
        return members.hashCode();
    }
}
