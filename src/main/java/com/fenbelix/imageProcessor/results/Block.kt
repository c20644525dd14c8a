/*
 * Holds the text lines of one block in a mutable, initially empty list.
 */
package com.fenbelix.imageProcessor.results

class Block(var lines: MutableList<String> = ArrayList())
