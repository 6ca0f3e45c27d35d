// Stand-in helper for Google Play services' maps (not served here): a shape the map keeps until it
// is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public abstract class MapObject {
    private List<?> owner;

    /** Called by the map that keeps this object in one of its lists. */
    @SuppressWarnings("unchecked")
    public void attach(List<?> owner) {
        this.owner = owner;
        ((List<Object>) owner).add(this);
    }

    public void remove() {
        if (owner != null) {
            owner.remove(this);
            owner = null;
        }
    }

    public boolean isRemoved() {
        return owner == null;
    }
}
