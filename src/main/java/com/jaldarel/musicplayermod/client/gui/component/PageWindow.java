package com.jaldarel.musicplayermod.client.gui.component;

/** Immutable pagination calculation for fixed-size lists. */
public record PageWindow(int page, int pageSize, int itemCount) {

    /** Maximum number of rows a list may show per page. */
    public static final int MAX_VISIBLE_ROWS = 10;

    /** Creates a normalized zero-based page window, clamping the page to a valid range. */
    public static PageWindow of(int requestedPage, int requestedPageSize, int itemCount) {
        int normalizedItemCount = Math.max(0, itemCount);
        // Page size is clamped to 1..MAX_VISIBLE_ROWS, so later divisions never see zero.
        int normalizedPageSize = Math.max(1, Math.min(MAX_VISIBLE_ROWS, requestedPageSize));
        // Ceiling division with a minimum of one page. For example, 25 items at size 10 give 3
        // pages, and 0 items give 1.
        int pageCount = Math.max(1, (normalizedItemCount + normalizedPageSize - 1) / normalizedPageSize);
        // Out-of-range requests land on the first or last page.
        int normalizedPage = Math.max(0, Math.min(requestedPage, pageCount - 1));
        return new PageWindow(normalizedPage, normalizedPageSize, normalizedItemCount);
    }

    /** Returns the number of available pages, never less than one. */
    public int pageCount() {
        // Assumes pageSize is at least 1, which of() guarantees.
        return Math.max(1, (itemCount + pageSize - 1) / pageSize);
    }

    /** Returns the inclusive zero-based index of the first visible item. */
    public int startInclusive() {
        // With no items, page 0 starts and ends at 0.
        return Math.min(itemCount, page * pageSize);
    }

    /** Returns the exclusive zero-based index one past the last visible item. */
    public int endExclusive() {
        return Math.min(itemCount, startInclusive() + pageSize);
    }

    /** Returns the number of visible items on this normalized page. */
    public int visibleCount() {
        return endExclusive() - startInclusive();
    }

    /** Returns whether a previous page exists. */
    public boolean hasPrevious() {
        return page > 0;
    }

    /** Returns whether another page exists. */
    public boolean hasNext() {
        return page < pageCount() - 1;
    }
}
