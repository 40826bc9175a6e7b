package com.jaldarel.musicplayermod.client.gui.component;

/** Immutable one-row-at-a-time vertical list window. */
public record ScrollWindow(int firstIndex, int visibleRowCapacity, int itemCount) {

    /** Maximum number of simultaneously visible list rows. */
    public static final int MAX_VISIBLE_ROWS = 10;

    /** Creates a normalized contiguous list window. */
    public static ScrollWindow of(int requestedFirstIndex, int requestedVisibleRows, int itemCount) {
        int normalizedItemCount = Math.max(0, itemCount);
        int normalizedCapacity = Math.max(1, Math.min(MAX_VISIBLE_ROWS, requestedVisibleRows));
        // The last window is kept full. For example, 25 items with 10 rows give a maximum first
        // index of 15; with 5 items it is 0.
        int maximumFirstIndex = Math.max(0, normalizedItemCount - normalizedCapacity);
        // Scrolling past either end clamps instead of showing empty rows.
        int normalizedFirstIndex = Math.max(0, Math.min(requestedFirstIndex, maximumFirstIndex));
        return new ScrollWindow(normalizedFirstIndex, normalizedCapacity, normalizedItemCount);
    }

    /** Returns the inclusive zero-based first visible item. */
    public int startInclusive() {
        return Math.min(firstIndex, itemCount);
    }

    /** Returns the exclusive zero-based end of the visible range. */
    public int endExclusive() {
        return Math.min(itemCount, startInclusive() + visibleRowCapacity);
    }

    /** Returns the number of rows currently populated. */
    public int visibleCount() {
        return endExclusive() - startInclusive();
    }

    /** Returns the largest valid first-row index for this list size. */
    public int maximumFirstIndex() {
        return Math.max(0, itemCount - visibleRowCapacity);
    }

    /** Returns true when the list can scroll upward. */
    public boolean hasPrevious() {
        return firstIndex > 0;
    }

    /** Returns true when the list can scroll downward. */
    public boolean hasNext() {
        // Uses the maximum first index, so scrolling stops once the last item is visible.
        return firstIndex < maximumFirstIndex();
    }

    /** Returns true when a scrolling rail is needed. */
    public boolean requiresScrollbar() {
        return itemCount > visibleRowCapacity;
    }
}
