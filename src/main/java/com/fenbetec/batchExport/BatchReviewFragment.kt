/*
 * Collects a batch of business-card images for review and keeps them as a list of BatchCard. On
 * each resume it takes in new images in one of two ways: it decodes gallery files passed in the
 * arguments on a background dispatcher, or it takes the latest camera image from the application
 * cache and stores it as a new card's front or as the last card's back. The buttons hand control
 * back to HomeActivity to shoot again, to capture a back side, or to finish. Finishing sends the
 * cards either to HomeActivity.makeBadges or to a new BatchListFragment. The card list survives
 * across resumes and is only emptied on detach or after it is handed to the list screen.
 */
package com.fenbetec.batchExport

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Parcelable
import android.view.View

import com.domain.BaseFragment
import com.domain.imagePicker.MediaFile
import com.fenbetec.HomeActivity
import com.fenbetec.ManualTranscriptionManager
import com.fenbetec.QuickScanDialog
import com.fenbetec.R
import com.fenbetec.ScanBizCardApplication
import com.fenbetec.batchExport.batchList.BatchCard
import com.fenbetec.databinding.FragmentBatchReviewBinding
import com.fenbetec.salesforce.SharePrefsDataProvider
import com.fenbetec.util.SBCAnalytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BatchReviewFragment : BaseFragment<FragmentBatchReviewBinding>() {
    companion object {
        /**
         * Returns a new instance with no arguments, so isBackSide and isBadge start false unless
         * the setters or arguments change them.
         */
        fun getInstance(): BatchReviewFragment {
            return BatchReviewFragment()
        }
    }

    private lateinit var mBinding: FragmentBatchReviewBinding
    private var isBackSide = false
    /**
     * Grows by one per front capture or per gallery file; a back capture only fills the last
     * card's cardBack.
     */
    private val cards = mutableListOf<BatchCard>()
    private var isFromGallery = false
    private var files: Array<Parcelable>? = null
    private var isBadge = false

    override fun getLayoutResId() = R.layout.fragment_batch_review

    override fun onFragmentReady(instanceState: Bundle?, binding: FragmentBatchReviewBinding) {
        mBinding = binding

        arguments?.let {
            isBackSide = it.getBoolean("isBackSide")
            isBadge = it.getBoolean("isBadge")
        }

        mBinding.close.setOnClickListener {
            (activity as HomeActivity).showExitBatchDialog()
        }

        mBinding.retake.setOnClickListener {
            retake()
        }

        mBinding.next.setOnClickListener {
            next()
        }

        mBinding.done.setOnClickListener {
            done()
        }

        mBinding.backSide.setOnClickListener {
            captureBack()
        }
    }

    override fun onResume() {
        super.onResume()

        arguments?.let {
            isFromGallery = it.getBoolean("isFromGallery")
            files = it.getParcelableArray("files")
            // Removing the array from the arguments keeps a later onResume from decoding and
            // adding the same files a second time.
            it.putParcelableArray("files", null)
        }

        if (isFromGallery) {
            // the fragment itself is the coroutine scope
            launch {
                mBinding.retake.visibility = View.GONE
                mBinding.backSide.visibility = View.GONE
                // File decoding runs off the main thread; the preview and count are updated only
                // after it returns to the fragment's own context.
                withContext(Dispatchers.Default) {
                    extractBitmaps()
                }
                if (cards.isNotEmpty()) {
                    mBinding.image.setImageBitmap(cards.last().cardFront)
                    // For example, three gallery files give three cards, show the third file's
                    // image and set the label to "Done(3)".
                    mBinding.done.text = "Done(${cards.size})"
                }
            }
        } else {
            var bitmap = ScanBizCardApplication.getInstance().takeImageFromCache()
            if (bitmap != null) {
                if (isBackSide) {
                    // A back image arriving with no cards is still previewed but is not stored
                    // anywhere.
                    if (cards.isNotEmpty()) {
                        cards.last().cardBack = bitmap
                    }
                } else {
                    cards.add(BatchCard(bitmap))
                }
                mBinding.image.setImageBitmap(bitmap)
            }
            // The count is refreshed even when the cache gave no bitmap, so it always reflects the
            // current list size.
            mBinding.done.text = "Done(${cards.size})"
        }

        // The back-side button is offered only after a front capture and never in badge mode.
        mBinding.backSide.visibility = if (!isBackSide && !isBadge) View.VISIBLE else View.GONE
    }

    fun extractBitmaps() {
        files?.let { array ->
            array.forEach {
                // Each entry must be a MediaFile; any other Parcelable makes this cast throw.
                // Decoding uses default options, so images are read at full size.
                val mediaFile = it as MediaFile
                val options = BitmapFactory.Options()
                val bitmap = BitmapFactory.decodeFile(mediaFile.file.path, options)
                cards.add(BatchCard(bitmap))
            }
        }
    }

    private fun retake() {
        activity?.let {
            // When retaking a front side the last card is removed first so the retaken image takes
            // its place rather than being added after it; a retaken back replaces the last card's back.
            if (!isBackSide) {
                cards.removeAt(cards.lastIndex)
            }
            (it as HomeActivity).takePictureFromReviewFragment(isBackSide, true, isBadge)
        }
    }

    /*
        take picture for the next card
     */
    private fun next() {
        activity?.let {
            if (SharePrefsDataProvider.getInstance().isQuickScanEnabled()) {
                // With 5 credits and 5 cards, 5 <= 5 opens the buy-credits dialog instead of
                // another capture; with 4 cards the capture goes ahead.
                if (ManualTranscriptionManager.getInstance().getCredits() <= cards.size) {
                    QuickScanDialog().show(it, "buy_credits")
                } else {
                    (it as HomeActivity).takePictureFromReviewFragment(false, true, isBadge)
                }
            } else {
                (it as HomeActivity).takePictureFromReviewFragment(false, true, isBadge)
            }
        }
    }

    private fun done() {
        // Quick scan and badge mode both end in makeBadges; only the remaining case opens the list
        // screen.
        if (SharePrefsDataProvider.getInstance().isQuickScanEnabled()) {
            makeBadges()
        } else if (isBadge) {
            makeBadges()
        } else {
            activity?.let {
                BatchListFragment.getInstance().apply {
                    this.setCards(cards)
                    it.supportFragmentManager.beginTransaction()
                        .add(R.id.container, this)
                        .addToBackStack(null)
                        .commit()
                    // This fragment's list is emptied once the list screen has been given the
                    // cards and the transaction is committed.
                    cards.clear()
                }
            }
        }
    }

    /*
        take picture of the card's back side
    */
    private fun captureBack() {
        activity?.let {
            (it as HomeActivity).takePictureFromReviewFragment(true, true, isBadge)
        }
    }

    /**
     * onFragmentReady later overwrites this from the arguments whenever arguments are present,
     * defaulting to false.
     */
    fun setBadge(isBadge: Boolean) {
        this.isBadge = isBadge
    }

    fun setBackSide(isBackSide: Boolean) {
        this.isBackSide = isBackSide
    }

    override fun onDetach() {
        super.onDetach()
        // Resetting every field means a reused instance starts a fresh batch.
        files = null
        isBackSide = false
        isBadge = false
        isFromGallery = false
        cards.clear()
    }

    private fun makeBadges() {
        SBCAnalytics.getInstance().addMixpanelEvent("request transcription")
        (activity as HomeActivity).makeBadges(cards, isBadge)
        // Removes this review screen from the back stack once the cards have been passed on.
        activity!!.supportFragmentManager.popBackStack()
    }

}
