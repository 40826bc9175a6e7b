package com.jaldarel.musicplayermod.client.gui.component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Mutable multi-selection membership model keyed by track-row identity. */
public final class TrackSelectionModel {

    /**
     * Keeps insertion order; re-adding an existing id does not move it.
     */
    private final LinkedHashSet<UUID> selectedIds = new LinkedHashSet<>();

    /** Toggles membership for one row identity. */
    public void toggle(UUID rowId) {
        Objects.requireNonNull(rowId, "rowId");
        // add returns false when the id is present, so a second toggle removes it. Selecting again
        // afterwards puts it at the end.
        if (!selectedIds.add(rowId)) {
            selectedIds.remove(rowId);
        }
    }

    /** Adds one row identity to the selection. */
    public void select(UUID rowId) {
        selectedIds.add(Objects.requireNonNull(rowId, "rowId"));
    }

    /** Removes one row identity from the selection. */
    public void deselect(UUID rowId) {
        selectedIds.remove(Objects.requireNonNull(rowId, "rowId"));
    }

    /** Returns whether the identity is selected. */
    public boolean isSelected(UUID rowId) {
        return selectedIds.contains(Objects.requireNonNull(rowId, "rowId"));
    }

    /** Returns an immutable selection snapshot in insertion order. */
    public List<UUID> selectedIds() {
        // The copy does not change when the selection changes later.
        return List.copyOf(selectedIds);
    }

    /** Returns the number of selected rows. */
    public int size() {
        return selectedIds.size();
    }

    /** Returns whether no rows are selected. */
    public boolean isEmpty() {
        return selectedIds.isEmpty();
    }

    /** Removes every selected identity. */
    public void clear() {
        selectedIds.clear();
    }

    /** Keeps only identities still present in the supplied row snapshot, preserving order. */
    public void retainOnly(Collection<UUID> availableIds) {
        // Duplicates in the input are harmless. A null collection or element throws before the
        // selection is modified.
        Set<UUID> allowed = Set.copyOf(Objects.requireNonNull(availableIds, "availableIds"));
        selectedIds.retainAll(allowed);
    }
}
