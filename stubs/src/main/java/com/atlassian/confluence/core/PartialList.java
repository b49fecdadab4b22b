// Stand-in for the wiki server's API.
package com.atlassian.confluence.core;

import java.util.List;

/** One slice of a longer result list. */
public class PartialList<T> {
    private final int available;
    private final int start;
    private final List<T> list;

    public PartialList(int available, int start, List<T> list) {
        this.available = available;
        this.start = start;
        this.list = list;
    }

    /** How many items there are in all. */
    public int getAvailable() {
        return available;
    }

    public int getStart() {
        return start;
    }

    public List<T> getList() {
        return list;
    }
}
