/*
 * Pairs a line's text with an integer block height difference, defaulting to zero.
 */
package com.fenbelix.imageProcessor.results

class SizeLine (var blockHeightDiff: Int=0, var lineValue: String = "")
