package json.model;

import internal.MemberMap;

public final class JsonObject extends JsonElement {
    /** A map of the object's members. */
    public final MemberMap<String, JsonElement> members = new MemberMap<String, JsonElement>();

    /**
     * Two objects are equal when their member maps are equal. The hash follows the same map.
     */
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
