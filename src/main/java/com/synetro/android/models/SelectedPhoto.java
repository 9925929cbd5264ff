package com.synetro.android.models;

/**
 * A slot of the gallery grid: the row and the position within the row. Two instances for the
 * same slot are equal.
 */
public class SelectedPhoto {

    private final int rowPosition;
    private final int slotIndex;

    public SelectedPhoto(int rowPosition, int slotIndex) {
        this.rowPosition = rowPosition;
        this.slotIndex = slotIndex;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SelectedPhoto)) {
            return false;
        }
        SelectedPhoto photo = (SelectedPhoto) other;
        return rowPosition == photo.rowPosition && slotIndex == photo.slotIndex;
    }

    @Override
    public int hashCode() {
        return 31 * rowPosition + slotIndex;
    }
}
