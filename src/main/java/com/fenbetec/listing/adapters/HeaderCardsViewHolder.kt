/*
 * Binds a header row by putting the entry's headerName into the sticky header's alphabet view. A
 * non-header item leaves the view unchanged.
 */
package com.fenbetec.listing.adapters

import androidx.recyclerview.widget.RecyclerView
import com.fenbetec.BizCard
import com.fenbetec.databinding.StickyHeaderBinding

class HeaderCardsViewHolder(private val stickyHeaderBinding: StickyHeaderBinding) : RecyclerView.ViewHolder(stickyHeaderBinding.root) {

    fun bind(item: BizCard, adapter: CardsAdapter, selector: CardsAdapter.PosSelector?, isHT: Boolean) {
        if (item.isHeader) stickyHeaderBinding.alphabet.setText(item.headerName)
    }
}
