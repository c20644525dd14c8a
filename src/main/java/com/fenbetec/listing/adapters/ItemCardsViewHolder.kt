/*
 * Fills one card row from a BizCard and wires its clicks. Bind sets the image, name, date,
 * company, transcription status, Salesforce badge and selection marker. It reads the adapter's
 * isEditEnabled both at bind time and on each click. A tap either toggles the card's selection in
 * place or opens ShowCardActivity. Both the tap and the menu button report the row's adapter
 * position to the optional PosSelector.
 */
package com.fenbetec.listing.adapters

import android.content.Intent
import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.elrito.util.CBFont
import com.fenbetec.BizCard
import com.fenbetec.CommonUtils
import com.fenbetec.R
import com.fenbetec.ShowCardActivity
import com.fenbetec.databinding.ItemCardLayoutBinding
import com.fenbetec.salesforce.SalesForceManager
import java.text.DateFormat

class ItemCardsViewHolder(private val itemCardLayoutBinding: ItemCardLayoutBinding) :
    RecyclerView.ViewHolder(itemCardLayoutBinding.root) {

    fun bind(
        item: BizCard,
        adapter: CardsAdapter,
        selector: CardsAdapter.PosSelector?,
        isHT: Boolean
    ) {
        val selection = itemCardLayoutBinding.selection
        val cardImage = itemCardLayoutBinding.cardImage
        val more = itemCardLayoutBinding.more
        val salesforce = itemCardLayoutBinding.salesforce
        val name = itemCardLayoutBinding.name
        val date = itemCardLayoutBinding.date
        val company = itemCardLayoutBinding.company
        val status = itemCardLayoutBinding.status
        // Cards without an image show the watermark drawable instead.
        if (item.cardImage == null) cardImage.setImageResource(R.drawable.ic_watermark) else cardImage.setImageBitmap(
            item.cardImage
        )
        name.setTypeface(CBFont.TYPEFACE.museoSans500())
        name.setText(item.nameAsOnCard)

        // The marker is visible only in edit mode, and its drawable follows the card's isSelected
        // flag.
        selection.setVisibility(if (adapter.isEditEnabled) View.VISIBLE else View.GONE)
        if (item.isSelected) selection.setImageResource(R.drawable.ic_selected) else selection.setImageResource(
            R.drawable.blue_rounded_rectangle_bg
        )
        status.setTypeface(CBFont.TYPEFACE.museoSans500())
        val manualTranscriptionStatus = item.manualTranscriptionStatus
        // Status 1 shows pending and 15 shows uploading, both in orange shades. Statuses 3 and 4
        // both show done. Any other value clears the text and makes it transparent.
        when (manualTranscriptionStatus) {
            1 -> {
                status.setText(R.string.mt_status_pending)
                status.setTextColor(itemCardLayoutBinding.root.context.resources.getColor(R.color.orange_3))
            }
            15 -> {
                status.setText(R.string.mt_status_uploading)
                status.setTextColor(itemCardLayoutBinding.root.context.resources.getColor(R.color.orange))
            }
            3, 4 -> {
                status.setText(R.string.mt_status_done)
                status.setTextColor(itemCardLayoutBinding.root.context.resources.getColor(R.color.colorMTStatusDone))
            }
            else -> {
                status.setText("")
                status.setTextColor(Color.TRANSPARENT)
            }
        }
        var companyTitle = ""
        for (scannedItem in item.scannedItems) {
            if (scannedItem.type != null && scannedItem.type.name == "OCRElementTypeTitle") {
                if (!CommonUtils.isEmpty(companyTitle)) companyTitle += ", "
                companyTitle += scannedItem.data
            }
        }
        date.setTypeface(CBFont.TYPEFACE.museoSans300())
        val cardCreationDate = item.creationDate
        cardCreationDate?.let {
            // The date uses the default locale's short date format.
            date.text = DateFormat.getDateInstance(DateFormat.SHORT).format(cardCreationDate)
        }
        company.setTypeface(CBFont.TYPEFACE.museoSans300())
        company.text = item.company
        // The menu button is hidden for the transcriptions folder.
        more.visibility = if (isHT) View.GONE else View.VISIBLE
        more.setOnClickListener {
            // Opens the parent's context menu for this button, then tells the selector which row
            // was tapped.
            itemCardLayoutBinding.root.parent.showContextMenuForChild(it)
            selector?.onClicked(adapterPosition)
        }
        salesforce.visibility = if (SalesForceManager.isSalesForceExported(item)) View.VISIBLE else View.GONE
        itemView.setOnClickListener { v ->
            if (adapter.isEditEnabled) {
                // in edit mode!
                item.isSelected = !item.isSelected
                // Only this row is redrawn, so the selection marker updates without a full rebind.
                adapter.notifyItemChanged(adapterPosition)
            } else {
                // show bizcard mode
                val intent = Intent(itemCardLayoutBinding.root.context, ShowCardActivity::class.java)
                // ShowCardActivity receives the card id under the "card_id" extra.
                intent.putExtra("card_id", item.id)
                itemCardLayoutBinding.root.context.startActivity(intent)

                // This uses the status captured at bind time. A done card (3 or 4) becomes 5 on
                // the in-memory item only.
                if (manualTranscriptionStatus == 3 || manualTranscriptionStatus == 4) {
                    // switch to downloaded mode
                    item.setManualTranscriptionStatus(5)
                }
                if (selector != null) {
                    selector.onClicked(adapterPosition)
                }
            }
        }
    }

}
