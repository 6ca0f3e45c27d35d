/*
 * JSON null value; every instance equals every other, and all share one class-based hash.
 */
package json.model;

public final class JsonNull extends JsonElement {

    public static final JsonNull INSTANCE = new JsonNull();

    @Deprecated
    public JsonNull() {
    }

    @Override public boolean equals(Object obj) {
        return (this == obj) || (obj instanceof JsonNull);
    }

    @Override public int hashCode() {
        return JsonNull.class.hashCode();
    }
}
