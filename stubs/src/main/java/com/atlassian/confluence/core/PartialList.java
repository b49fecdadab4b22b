// Stand-in for the wiki server's API.
package com.atlassian.confluence.core;

import java.util.List;

/** One slice of a longer result list. */
public class PartialList<T> {
    private final List<T> list;

    public PartialList(List<T> list) {
        this.list = list;
    }

    public List<T> getList() {
        return list;
    }
}
