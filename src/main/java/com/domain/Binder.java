package com.domain;

/**
 * A row of a BaseRecyclerView: names the data-binding layout that shows it, whose variable
 * "model" is set to the row.
 */
public interface Binder {
    int getLayoutRes();
}
