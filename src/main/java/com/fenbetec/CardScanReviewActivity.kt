/*
 * Shows a scanned card image for review and can switch the screen into a crop mode. onCreate
 * installs a custom action bar and the review layout, loads the card named by the card_id extra
 * and its other side if one is linked, then draws the card's stored image file. A click on the
 * crop view hides the review controls, shows the crop controls and puts the same image into the
 * crop view.
 */
package com.fenbetec

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.fenbetec.databinding.CustomActionBarBinding
import com.fenbetec.databinding.ActivityCardScanReviewBinding

class CardScanReviewActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var card: BizCard
    private var otherSideCard: BizCard? = null
    private var isBackSideImageExist = false
    private var firstSideDisplayed = true
    lateinit var  actionBarBinding: CustomActionBarBinding
    lateinit var  reviewScannedItemsBinding: ActivityCardScanReviewBinding



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    //custom action bar
        actionBarBinding = CustomActionBarBinding.inflate(layoutInflater)
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.customView = actionBarBinding.root

        // review(finished)layout inflate
        reviewScannedItemsBinding = ActivityCardScanReviewBinding.inflate(layoutInflater)
        setContentView(reviewScannedItemsBinding.root)


         // This image from the intent's URI is replaced when initImageView runs at the end of
         // onCreate.
         reviewScannedItemsBinding.cardImage.setImageBitmap(
            ImageUtils.decodeAndScaleUri(this, intent.data)
        )

        val bundle = intent.extras
        // This throws if the intent has no extras, and a missing card_id reads as 0.
        card = BizCard.instance(bundle!!.getLong("card_id"))//retrieve card
        if (card.otherSideId != null) {
            otherSideCard = BizCard.instance(card.otherSideId!!)
            if (otherSideCard != null) {
                isBackSideImageExist = otherSideCard!!.isCardImageExists
            }
        }

        initImageView(card)
    }


    private fun crop() {
        actionBarBinding.cancel.visibility = View.VISIBLE
        actionBarBinding.retake.visibility = View.GONE
       reviewScannedItemsBinding.rotate.visibility = View.GONE
       reviewScannedItemsBinding.remove.visibility = View.GONE
        reviewScannedItemsBinding.crop.visibility = View.GONE
        actionBarBinding.cropit.visibility = View.VISIBLE
        actionBarBinding.done.visibility = View.GONE
        // Of the image views, only cropView stays visible, so the user works on the crop copy.
        reviewScannedItemsBinding.cardImage.visibility = View.GONE
        reviewScannedItemsBinding.imgLayout.visibility = View.GONE
        reviewScannedItemsBinding.cropView.visibility = View.VISIBLE

        initImageView(card)
    }


    private fun initImageView(card: BizCard) {
        // decodeFile returns null for a missing or undecodable file, which leaves both views
        // without an image.
        var mCardImage = BitmapFactory.decodeFile(card.cardImageFile.path)
        reviewScannedItemsBinding.cardImage.setImageBitmap(mCardImage)
        reviewScannedItemsBinding.cropView.setImageBitmap(mCardImage)
    }


    override fun onClick(v: View?) {
        // Any id other than R.id.crop is ignored.
        when (v?.id) {
            R.id.crop ->
                crop()
        }
    }
}
