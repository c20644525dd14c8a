package com.utility

import android.content.Context

/** The plain-call form of [Context.showMessage], as showMessage(context, message). */
fun showMessage(context: Context, message: String) = context.showMessage(message)
