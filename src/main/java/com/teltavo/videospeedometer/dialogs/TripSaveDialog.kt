/*
 * Wraps an AlertDialog whose two buttons forward to abstract handlers; build must run before show
 * or dismiss, which do nothing while no dialog exists.
 */
package com.teltavo.videospeedometer.dialogs

import android.app.Dialog
import android.content.Context
import android.support.v7.app.AlertDialog

/** Asks whether to save the trip; the caller decides what Back and Save do. */
abstract class TripSaveDialog(
    private val context: Context,
    private val title: String,
    private val message: String,
    private val backText: String,
    private val saveText: String,
    private val cancelable: Boolean
) {
    private var dialog: AlertDialog? = null

    abstract fun onBackClicked(dialog: Dialog?)

    abstract fun onSaveClicked(dialog: Dialog?)

    fun build() {
        dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setNegativeButton(backText) { _, _ -> onBackClicked(dialog) }
            .setPositiveButton(saveText) { _, _ -> onSaveClicked(dialog) }
            .create()
    }

    fun show() = dialog?.show()

    fun dismiss() = dialog?.dismiss()
}
