package com.fenbetec;

/**
 * Ids of the data-binding layout variables (as the data-binding compiler names them): model is
 * the row a BaseRecyclerView layout shows.
 */
public class BR {
  public static final int _all = 0;

  public static final int model = 1;
}
