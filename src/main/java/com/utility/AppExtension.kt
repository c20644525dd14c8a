/*
 * Small extensions: reified Gson helpers for reading and writing JSON, an MD5 hex digest for
 * strings, and shorthand setters for View visibility.
 */
package com.utility

import android.content.Context
import android.view.View
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@OptIn(ExperimentalStdlibApi::class)
inline fun <reified T> Gson.fromJson(json: String) = fromJson<T>(json, object: TypeToken<T>() {}.type)

inline fun <reified T: Any> T.json(): String = Gson().toJson(this, T::class.java)

@OptIn(ExperimentalStdlibApi::class)
fun String.md5(): String {
    val bytes = MessageDigest.getInstance("MD5").digest(this.toByteArray())
    // Signum 1 keeps the number positive, and padStart restores leading zeros, so a digest
    // starting with byte 0x0F still gives 32 hex characters.
    return BigInteger(1, bytes).toString(16).padStart(32, '0')
}

fun Context.showMessage(message: String){
    // Launches an empty coroutine on the main thread; the message is not shown
    CoroutineScope(Dispatchers.Main).launch {
    }
}

fun View.visible(){
    visibility = View.VISIBLE
}
fun View.invisible(){
    visibility = View.INVISIBLE
}

fun View.gone(){
    visibility = View.GONE
}
