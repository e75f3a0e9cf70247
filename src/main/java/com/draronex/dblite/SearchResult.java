package com.draronex.dblite;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a search: the total number of matches and the rows of the requested page.
 */
public class SearchResult<T> implements Serializable {
    private int pageIndex;
    private int pageSize;
    /**
     * Counts all matches, so it can exceed the size of data, which holds one page.
     */
    private int total;
    private List<T> data;

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public void setData(List<T> data) {
        this.data = data;
    }
}
