/*
 * Shows a batch of card images as a list of recognized names, companies and titles, then saves
 * them as card records when the user taps save. Callers fill selectedCards through setCards.
 * onFragmentReady then starts a background scan and sets the heading. The save button appears only
 * when the scan ends. Saving recognizes each image again, records analytics and pops the back
 * stack. Both scan and save run their image work on background dispatchers. Views are updated
 * after withContext returns.
 */
package com.fenbetec.batchExport

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.domain.BaseFragment
import com.fenbelix.imageProcessor.ImageProcessor
import com.fenbetec.BizCard
import com.fenbetec.HomeActivity
import com.fenbetec.R
import com.fenbetec.ScanItem
import com.fenbetec.batchExport.batchList.BatchCard
import com.fenbetec.batchExport.batchList.BatchListAdapter
import com.fenbetec.batchExport.batchList.BatchListModel
import com.fenbetec.databinding.FragmentBatchListBinding
import com.fenbetec.salesforce.SalesforceAnalyticsData
import com.fenbetec.util.SBCAnalytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

class BatchListFragment : BaseFragment<FragmentBatchListBinding>() {

    private lateinit var mBinding : FragmentBatchListBinding

    /**
     * Filled only by setCards. It must be filled before onFragmentReady, since the heading count
     * and the scan both read it there.
     */
    private val selectedCards = ArrayList<BatchCard>()

    override fun getLayoutResId() = R.layout.fragment_batch_list

    override fun onFragmentReady(instanceState: Bundle?, binding: FragmentBatchListBinding) {

        mBinding = binding

        scanCards()

        // The heading uses the plural only above one card, so 0 and 1 give "Business card".
        mBinding.toolbarText.text = if (selectedCards.size > 1) {
            "${selectedCards.size} Business cards recognized"
        } else {
            "${selectedCards.size} Business card recognized"
        }

        binding.save.setOnClickListener {
            saveCards()
        }
    }

    private fun scanCards() {
        launch {
            val mods = withContext(Dispatchers.Default) {
                doScan()
            }

            mBinding.recyclerView.layoutManager = LinearLayoutManager(activity)
            // The cast holds because doScan builds an ArrayList.
            mBinding.recyclerView.adapter = BatchListAdapter(mods as ArrayList<BatchListModel>)
            mBinding.progress.visibility = View.GONE
            // Showing save only now keeps the button from starting saveCards before the list is
            // built.
            mBinding.save.visibility = View.VISIBLE
        }
    }

    private fun saveCards() {
        launch {
            val progressDialog = ProgressDialog.show(activity, "", "Saving cards...")

            // Each card with a front image becomes one BizCard. A back image adds a second BizCard
            // linked to the front through setOtherSideId(biz.id). Cards without a front are
            // skipped.
            withContext(Dispatchers.IO) {
                for (card in selectedCards) {
                    activity?.let {
                        val biz = BizCard(true, false)

                        biz.setBusinessCardImageUploadStatus(0)

                        card.cardFront?.let { front ->
                            biz.setCardImage(front, true)
                            val items = ImageProcessor(it, front).results
                            biz.setScannedItems(items)

                            card.cardBack?.let { back ->
                                val backItems = ImageProcessor(it, back).results
                                val backCard = BizCard(false, false)
                                backCard.setOtherSideId(biz.id)

                                backCard.setCardImage(card.cardBack!!, true)
                                backCard.setBusinessCardImageUploadStatus(0)
                                backCard.setScannedItems(backItems)
                                backCard.setCardStatus(1)
                            }

                            biz.setCardStatus(1)
                            // Counted once per saved front, so backs add nothing. With three
                            // selected cards, one lacking a front, this runs twice while "scan
                            // count" below reports 3.
                            SalesforceAnalyticsData.getInstance().addCardsScanned()
                        }
                    }
                }
            }

            progressDialog.dismiss()

            // Analytics
            val scanJson = JSONObject()
            // If put throws, the trace is printed and the event is still sent with whatever the
            // object holds.
            try {
                scanJson.put("scan count", selectedCards.size)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            SBCAnalytics.getInstance().addMixpanelWithParam("scan_save", scanJson)

            (activity as HomeActivity).updateContactCount()
            (activity as HomeActivity).updateBadgesCount()

            // Pops the back stack once for each non-null fragment the activity's fragment manager
            // holds.
            for (frag in activity!!.supportFragmentManager.fragments) {
                if (frag != null) {
                    activity!!.supportFragmentManager.popBackStack()
                }
            }
        }
    }

    /**
     * Runs on Dispatchers.Default. A card gives a row only if the fragment has an activity and the
     * card has a front, so the list can be shorter than selectedCards. When several items share a
     * type, the last one wins.
     */
    private fun doScan(): List<BatchListModel> {

        val mods = ArrayList<BatchListModel>()
        for (card in selectedCards) {
            activity?.let {
                card.cardFront?.let { front ->
                    ImageProcessor(it, front).results.let { items ->

                        val model = BatchListModel(bitmap = front)

                        for (item in items) {
                            val content = item.data
                            when(item.type) {
                                ScanItem.Type.OCRElementTypeFirstNameLastName -> model.name = content
                                ScanItem.Type.OCRElementTypeCompany -> model.company = content
                                ScanItem.Type.OCRElementTypeTitle -> model.post = content
                                else -> { }
                            }
                        }
                        mods.add(model)
                    }
                }
            }
        }
        return mods
    }

    fun setCards(list: List<BatchCard>) {
        // Replaces any earlier batch rather than appending.
        selectedCards.clear()
        selectedCards.addAll(list)
    }

    companion object {
        /**
         * Returns a new, empty fragment on each call. setCards must follow before it is shown.
         */
        fun getInstance() = BatchListFragment()
    }
}
