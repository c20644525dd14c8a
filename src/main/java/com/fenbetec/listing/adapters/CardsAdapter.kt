/*
 * Shows a folder's business cards in a RecyclerView, with header rows mixed in, using two lists:
 * `list` holds the last load and `currentList` holds what is shown. makeList loads cards off the
 * main thread using the stored sort order and current filter, then swaps them in on Main and calls
 * loader.onLoad. Search, sort, edit, selection and delete all rebuild or read these lists.
 * Selection flags live on the BizCard objects themselves.
 */
package com.fenbetec.listing.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenbetec.BizCard
import com.fenbetec.Folder
import com.fenbetec.IFolder
import com.fenbetec.ScanBizCardApplication
import com.fenbetec.databinding.ItemCardLayoutBinding
import com.fenbetec.databinding.StickyHeaderBinding
import com.utility.Utility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class CardsAdapter(
    private val folder: IFolder,
    private var filterId: Int,
    private val loader: Loader,
    private val selector: PosSelector?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * ItemCardsViewHolder reads this on every bind and click to decide between toggling selection
     * and opening the card.
     */
    var isEditEnabled = false
    /**
     * Positions given to the view holders, getItem and updateItem index into this list, header
     * rows included.
     */
    private var currentList: MutableList<BizCard> = ArrayList()
    /**
     * Search and re-sort rebuild the display from this list, so one search never narrows the next.
     */
    private var list: MutableList<BizCard> = ArrayList()

    init {
        // The adapter reports zero items until this first load finishes.
        makeList()
    }

    /**
     * The preference read and folder query run on IO, while the list swap, notifyDataSetChanged
     * and onLoad run on Main. Because it starts its own Main scope, it can be called from the IO
     * coroutine in deleteCards.
     */
    internal fun makeList() {
        CoroutineScope(Dispatchers.Main).launch {
            list = async(Dispatchers.IO) {
                val sort_by = ScanBizCardApplication.getInstance().sharedPreferences.getInt(SORT_ORDER_KEY, 0)
                Utility.getListWithHeaders(folder.getFilteredCards(filterId), sortPosition(sort_by)).toMutableList()
            }.await()
            currentList.clear()
            currentList.addAll(list)
            notifyDataSetChanged()
            loader.onLoad()
        }
    }

    /**
     * The sort order comes from the argument, not from the stored preference.
     */
    fun searchList(key: String?, selectedSortOrder: Int) {
        currentList.clear()

        //return all if search key is null or empty
        if (key.isNullOrEmpty()) {
            currentList.addAll(Utility.getListWithHeaders(list, sortPosition(selectedSortOrder)))
        } else {
            currentList.addAll(
                Utility.getListWithHeaders(
                    Utility.searchFromCards(list, key),
                    sortPosition(selectedSortOrder)
                )
            )
        }
        notifyDataSetChanged()
        loader.onLoad()
    }

    /**
     * This rebuilds from the whole loaded list, so any active search is dropped. Unlike makeList,
     * it does not call loader.onLoad.
     */
    fun applySort() {
        val sort_by = ScanBizCardApplication.getInstance().sharedPreferences.getInt(SORT_ORDER_KEY, 0)
        val uiList = Utility.getListWithHeaders(list, sortPosition(sort_by))
        currentList.clear()
        currentList.addAll(uiList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val stickyHeaderBinding =
            StickyHeaderBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)
        val itemCardLayoutBinding =
            ItemCardLayoutBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)
        // View type 0 means a header row, as set by getItemViewType.
        return if (viewType == 0) {
            HeaderCardsViewHolder(stickyHeaderBinding)
        } else {
            ItemCardsViewHolder(itemCardLayoutBinding)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == 0) {
            (viewHolder as HeaderCardsViewHolder).bind(
                currentList[position],
                this,
                selector,
                folder.specialType == Folder.SPECIAL_TYPE_TRANSCRIPTIONS
            )
        } else {
            (viewHolder as ItemCardsViewHolder).bind(
                currentList[position],
                this,
                selector,
                folder.specialType == Folder.SPECIAL_TYPE_TRANSCRIPTIONS
            )
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (!currentList[position].isHeader) 1 else 0
    }

    /**
     * The selection is captured before the IO work starts. Each card's images and folder links are
     * deleted first, then all cards are deleted in one batch. The onLoad call at the end of
     * makeList closes the operation opened by onStartOperation.
     */
    fun deleteCards() {
        val cardsToRemove = currentList.filter {
            it.isSelected
        }
        loader.onStartOperation("Deleting...")
        CoroutineScope(Dispatchers.IO).launch {
            val idsToRemove = ArrayList<Long>()
            for (bizCard in cardsToRemove) {
                idsToRemove.add(bizCard.id)
                ScanBizCardApplication.getInstance().dataStore.deleteCardImages(bizCard.id)
                ScanBizCardApplication.getInstance().dataStore.deleteCardToFolderLinks(bizCard.id)
            }
            ScanBizCardApplication.getInstance().dataStore.deleteCards(idsToRemove)
            makeList()
        }
    }

    fun refreshList() {
        makeList()
    }

    /**
     * Every master entry whose id matches is replaced by a new BizCard(id), then the display is
     * re-sorted.
     */
    fun updateItem(position: Int) {
        val id = currentList[position].id
        for (i in list.indices) {
            val bizCard = list[i]
            if (id == bizCard.id) {
                list[i] = BizCard(id)
            }
        }
        applySort()
    }

    fun getItem(position: Int): BizCard {
        return currentList[position]
    }

    /**
     * Entering edit mode selects every entry, headers included, and leaving it clears them all.
     * selectedCards and selectedCardIds leave headers out.
     */
    fun setEditMode(editMode: Boolean) {
        isEditEnabled = editMode
        for (bizCard in currentList) {
            bizCard.isSelected = editMode
        }
        notifyDataSetChanged()
    }

    fun setSelection(isSelect: Boolean) {
        for (currentCard in currentList.filter { !it.isHeader }) {
            currentCard.isSelected = isSelect
        }
        notifyDataSetChanged()
    }

    val selectedCards: List<BizCard> get() {
        return currentList.filter {
            it.isSelected && !it.isHeader
        }
    }

    val selectedCardIds: ArrayList<Long> get() {
        return ArrayList(currentList.filter { it.isSelected && !it.isHeader }.map { it.id })
    }

    override fun getItemCount(): Int {
        return currentList.size
    }

    fun applyFiler(filterId: Int) {
        this.filterId = filterId
        makeList()
    }

    /**
     * Values 1 to 5 pass through unchanged and anything else becomes 0, so 3 gives 3 while 7 or -1
     * gives 0.
     */
    internal fun sortPosition(selectedSortOrder: Int): Int {
        when (selectedSortOrder) {
            0 -> {
            }
            1 -> return 1
            2 -> return 2
            3 -> return 3
            4 -> return 4
            5 -> return 5
        }
        return 0
    }

    interface PosSelector {
        fun onClicked(pos: Int)
    }

    /**
     * onStartOperation is called before a delete begins, and onLoad after each rebuild by makeList
     * or searchList.
     */
    interface Loader {
        fun onLoad()
        fun onStartOperation(message: String?)
    }

}
