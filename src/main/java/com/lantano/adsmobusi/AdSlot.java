/*
 * Immutable holder of a placement id; AdService sends each one as a slot query parameter.
 */
package com.lantano.adsmobusi;

public final class AdSlot {

    private final String placementId;

    public AdSlot(String placementId) {
        this.placementId = placementId;
    }

    public final String getPlacementId() {
        return placementId;
    }
}
