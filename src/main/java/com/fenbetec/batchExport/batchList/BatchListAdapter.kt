/*
 * Passes a list of BatchListModel items on to BaseRecyclerView, typed to that model.
 */
package com.fenbetec.batchExport.batchList

import com.domain.BaseRecyclerView

class BatchListAdapter(list: ArrayList<BatchListModel>): BaseRecyclerView<BatchListModel>(list)
