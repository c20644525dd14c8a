/*
 * Holds the preference key that stores the card list's sort order.
 */
@file:JvmName("CardsAdapterKt")

package com.fenbetec.listing.adapters

const val SORT_ORDER_KEY = "MT_LIST_SORT_ORDER"
