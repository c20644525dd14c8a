/*
 * Holds an optional front and an optional back bitmap for one card; both are mutable and start as
 * null.
 */
package com.fenbetec.batchExport.batchList

import android.graphics.Bitmap

class BatchCard(var cardFront:Bitmap? = null, var cardBack:Bitmap? = null)
{
}
