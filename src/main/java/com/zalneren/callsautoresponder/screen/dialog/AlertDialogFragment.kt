/*
 * Builds a configurable alert dialog as a DialogFragment. The companion factories pack an id, a
 * title, a message (a resource id or a plain string), up to three button labels and checkbox
 * options into the fragment's arguments Bundle, and onCreateDialog reads them back to assemble an
 * AlertDialog. Each button click reports to the StatusListener given through setListener, passing
 * the dialog id, and for the positive and neutral buttons the state of the optional custom
 * checkbox, then dismisses the fragment. A "don't show again" checkbox instead writes its state
 * straight to SettingsHandler under a key the caller supplies.
 */
package com.zalneren.callsautoresponder.screen.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.zalneren.callsautoresponder.R
import app.res.ViewIds
import app.logging.Logger
import com.zalneren.callsautoresponder.data.SettingsHandler
import com.zalneren.callsautoresponder.screen.status.StatusListener

class AlertDialogFragment() : DialogFragment() {

    /**
     * State of the custom-text checkbox added for checkbox_text_id. It stays false when that
     * checkbox is absent, including in scroll mode, and it is the value the positive and neutral
     * buttons report. The don't-show-again checkbox never changes it.
     */
    private var checked = false

    /**
     * Held only in this field and not in the arguments, so it must be set through setListener on
     * the instance that is shown. While it is null, the button clicks only dismiss the dialog.
     */
    private var listener: StatusListener? = null

    /**
     * Filled from the "id" argument in onCreateDialog, or 0 when there are no arguments. It is
     * handed to every listener callback so one listener can tell dialogs apart.
     */
    private var dialogId = 0

    companion object factory {
        private const val SCREEN_NAME = "AlertDialogFragment"

        /**
         * Message-only variant: no button ids are stored, so onCreateDialog reads 0 for each of
         * them and adds no buttons.
         */
        fun newInstance(id: Int, titleResId: Int, messageResId: Int): AlertDialogFragment {
            return createWithResIds(id, titleResId, messageResId)
        }

        // The names the callers use for the factories of this object
        fun newInstance(id: Int, titleResId: Int, messageResId: Int, btnResId: Int?) = newInstanceWithPositive(id, titleResId, messageResId, btnResId)
        fun create(id: Int, titleResId: Int, messageResId: Int, btnResId: Int?) = newInstanceWithPositive(id, titleResId, messageResId, btnResId)
        fun createMessageDialog(id: Int, titleResId: Int, messageResId: Int, btnResId: Int?) = newInstanceWithPositive(id, titleResId, messageResId, btnResId)
        fun createErrorDialog(id: Int, titleResId: Int, messageResId: Int, btnResId: Int?) = newInstanceWithPositive(id, titleResId, messageResId, btnResId)
        fun newInfoDialog(id: Int, titleResId: Int, messageResId: Int, btnResId: Int?) = newInstanceWithPositive(id, titleResId, messageResId, btnResId)
        /**
         * Passes 0 as the title id, which the > 0 check in onCreateDialog turns into a dialog
         * without a title.
         */
        fun newNoBtnInstance(id: Int, messageResId: Int, btnResId: Int?) = newInstanceWithPositive(id, 0, messageResId, btnResId)
        fun createConfirmDialog(id: Int, titleResId: Int, messageResId: Int, positiveBtnResId: Int?, negativeBtnResId: Int?) = newInstanceWithPositiveNegative(id, titleResId, messageResId, positiveBtnResId, negativeBtnResId)
        fun createDialog(id: Int, titleResId: Int, messageResId: Int, positiveBtnResId: Int?, negativeBtnResId: Int?) = newInstanceWithPositiveNegative(id, titleResId, messageResId, positiveBtnResId, negativeBtnResId)
        fun newDialog(id: Int, titleResId: Int, messageResId: Int, positiveBtnResId: Int?, negativeBtnResId: Int?) = newInstanceWithPositiveNegative(id, titleResId, messageResId, positiveBtnResId, negativeBtnResId)
        fun create(id: Int, titleResId: Int, message: String, btnResId: Int?) = newInstanceWithMessagePositive(id, titleResId, message, btnResId)
        fun createTextMessageDialog(id: Int, titleResId: Int, message: String, btnResId: Int?) = newInstanceWithMessagePositive(id, titleResId, message, btnResId)
        fun createTextConfirmDialog(id: Int, titleResId: Int, message: String, positiveBtnId: Int?, negativeBtnId: Int?) = newInstanceWithMessagePositiveNegative(id, titleResId, message, positiveBtnId, negativeBtnId)
        fun createInfoDialog(id: Int, titleResId: Int, message: String, positiveBtnId: Int?, negativeBtnId: Int?) = newInstanceWithMessagePositiveNegative(id, titleResId, message, positiveBtnId, negativeBtnId)
        fun newMessageDialog(id: Int, titleResId: Int, message: String, positiveBtnId: Int?, negativeBtnId: Int?) = newInstanceWithMessagePositiveNegative(id, titleResId, message, positiveBtnId, negativeBtnId)
        /**
         * Stores the custom checkbox text but no don't-show-again key, so that checkbox only feeds
         * the checked field.
         */
        fun create(id: Int, titleResId: Int, message: String, positiveBtnId: Int?, negativeBtnId: Int?, neutreleBtnId: Int?, checkboxTextId: Int?) = newInstanceWithMessageAllButtons(id, titleResId, message, positiveBtnId, negativeBtnId, neutreleBtnId, checkboxTextId)
        fun newCheckboxDialog(id: Int, titleResId: Int, messageResId: Int, positiveBtnResId: Int?, negativeBtnResId: Int?, neutreleBtnResId: Int?, checkboxTextResId: Int?, dontShowAgainSettings: String?, dontShowAgain: Boolean, isScroll: Boolean) = createWithResIds(id, titleResId, messageResId, positiveBtnResId, negativeBtnResId, neutreleBtnResId, checkboxTextResId, dontShowAgainSettings, dontShowAgain, isScroll)

        fun newInstanceWithPositive(id: Int, titleResId: Int, messageResId: Int, btnResId: Int?): AlertDialogFragment {
            return createWithResIds(id, titleResId, messageResId, positiveBtnResId = btnResId)
        }

        fun newInstanceWithPositiveNegative(id: Int, titleResId: Int, messageResId: Int, positiveBtnResId: Int?, negativeBtnResId: Int?): AlertDialogFragment {
            return createWithResIds(id, titleResId, messageResId, positiveBtnResId = positiveBtnResId, negativeBtnResId = negativeBtnResId)
        }

        /**
         * Core factory for a message given as a string resource. A null button or checkbox id
         * leaves its key out, and onCreateDialog then reads 0 through Bundle.getInt, which its > 0
         * checks treat as not set. For example, positiveBtnResId = null gives a dialog without a
         * positive button. Both booleans are always written.
         */
        fun createWithResIds(id: Int, titleResId: Int, messageResId: Int, positiveBtnResId: Int? = null, negativeBtnResId: Int? = null, neutreleBtnResId: Int? = null, checkboxTextResId: Int? = null, dontShowAgainSettings: String? = null, dontShowAgain: Boolean = false, isScroll: Boolean = false): AlertDialogFragment {
            val alertDialogFragment = AlertDialogFragment()
            val args = Bundle()
            args.putInt("id", id)
            args.putInt("title_id", titleResId)
            args.putInt("message_id", messageResId)
            if (positiveBtnResId != null) {
                args.putInt("positive_btn_id", positiveBtnResId)
            }
            if (negativeBtnResId != null) {
                args.putInt("negative_btn_id", negativeBtnResId)
            }
            if (neutreleBtnResId != null) {
                args.putInt("neutrale_btn_id", neutreleBtnResId)
            }
            if (checkboxTextResId != null) {
                args.putInt("checkbox_text_id", checkboxTextResId)
            }
            if (dontShowAgainSettings != null) {
                args.putString("dont_show_again_settings", dontShowAgainSettings)
            }
            args.putBoolean("dont_show_again", dontShowAgain)
            args.putBoolean("scroll_text", isScroll)
            alertDialogFragment.arguments = args
            return alertDialogFragment
        }


        fun newInstanceWithMessagePositive(id: Int, titleResId: Int, message: String, btnResId: Int?): AlertDialogFragment {
            return createWithMessage(id, titleResId, message, positiveBtnResId = btnResId)
        }

        fun newInstanceWithMessagePositiveNegative(id: Int, titleResId: Int, message: String, positiveBtnId: Int?, negativeBtnId: Int?): AlertDialogFragment {
            return createWithMessage(id, titleResId, message, positiveBtnResId = positiveBtnId, negativeBtnResId = negativeBtnId)
        }

        fun newInstanceWithMessageAllButtons(id: Int, titleResId: Int, message: String, positiveBtnId: Int?, negativeBtnId: Int?, neutreleBtnId: Int?, checkboxTextId: Int?): AlertDialogFragment {
            return createWithMessage(id, titleResId, message, positiveBtnResId = positiveBtnId, negativeBtnResId = negativeBtnId, neutreleBtnResId = neutreleBtnId, checkboxTextResId = checkboxTextId)
        }

        /**
         * Uses the same keys as createWithResIds, but stores the text under "message" and writes
         * no "message_id". onCreateDialog therefore reads message_id as 0 and shows the string.
         */
        fun createWithMessage(id: Int, titleResId: Int, message: String, positiveBtnResId: Int? = null, negativeBtnResId: Int? = null, neutreleBtnResId: Int? = null, checkboxTextResId: Int? = null, dontShowAgainSettings: String? = null, dontShowAgain: Boolean = false, isScroll: Boolean = false): AlertDialogFragment {
            val alertDialogFragment = AlertDialogFragment()
            val args = Bundle()
            args.putInt("id", id)
            args.putInt("title_id", titleResId)
            args.putString("message", message)
            if (positiveBtnResId != null) {
                args.putInt("positive_btn_id", positiveBtnResId)
            }
            if (negativeBtnResId != null) {
                args.putInt("negative_btn_id", negativeBtnResId)
            }
            if (neutreleBtnResId != null) {
                args.putInt("neutrale_btn_id", neutreleBtnResId)
            }
            if (checkboxTextResId != null) {
                args.putInt("checkbox_text_id", checkboxTextResId)
            }
            if (dontShowAgainSettings != null) {
                args.putString("dont_show_again_settings", dontShowAgainSettings)
            }
            args.putBoolean("dont_show_again", dontShowAgain)
            args.putBoolean("scroll_text", isScroll)
            alertDialogFragment.arguments = args
            return alertDialogFragment
        }
    }

    /**
     * Gives the inflated checkbox the fixed don't-show-again label. Each toggle saves isChecked to
     * SettingsHandler under the given key at once, so the choice is stored even if the dialog is
     * then cancelled without pressing a button.
     */
    private fun setupDontShowAgainCheckBox(dont_show_again_settings: String, view: View) {
        val checkBox = view.findViewById<CheckBox>(ViewIds.checkbox)
        checkBox.setText(R.string.dont_show_again)
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            SettingsHandler.getInstance(activity).saveBoolean(dont_show_again_settings, isChecked, true)
        }
    }

    /**
     * Returns this so it can be chained after a factory call, as in
     * newInstance(...).setListener(l).show(...).
     */
    fun setListener(listener: StatusListener?): AlertDialogFragment {
        this.listener = listener
        return this
    }

    /**
     * Reads every argument back, then builds the dialog in a fixed order: title, message or
     * scrollable view, the three buttons, then the non-scroll checkbox views. The nullable reads
     * are null only when arguments itself is null, and a missing int key yields 0, which every > 0
     * check treats as not set.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogId = arguments?.getInt("id") ?: 0
        val title_id = arguments?.getInt("title_id")
        val message_id = arguments?.getInt("message_id")
        val message = arguments?.getString("message")
        val positive_btn_id = arguments?.getInt("positive_btn_id")
        val negative_btn_id = arguments?.getInt("negative_btn_id")
        val neutrale_btn_id = arguments?.getInt("neutrale_btn_id")
        val checkbox_text_id = arguments?.getInt("checkbox_text_id")
        val dont_show_again = arguments?.getBoolean("dont_show_again", false) ?: false
        val scroll_text = arguments?.getBoolean("scroll_text", false) ?: false
        // Falls back to an empty key when none was stored. The key is used only by
        // setupDontShowAgainCheckBox.
        val dont_show_again_settings = arguments?.getString("dont_show_again_settings") ?: ""

        val builder = AlertDialog.Builder(requireActivity())
        if (title_id != null && title_id > 0) {
            builder.setTitle(title_id)
        }
        // In scroll mode the message goes into the TextView of a custom layout, and the
        // don't-show-again checkbox is wired up whether dont_show_again is true or not.
        if (scroll_text) {
            //WRAP and Inflate a custom Layout
            val dialog_layout = layoutInflater.inflate(R.layout.scrollable_with_checkbox_text_layout, null)
            val dialog_meesage = dialog_layout.findViewById<TextView>(ViewIds.text_message)
            if (message_id != null && message_id > 0) {
                dialog_meesage.setText(message_id)
            }
            // Runs after the resource id, so a non-empty string wins if both are present.
            if (!message.isNullOrEmpty()) {
                dialog_meesage.setText(message)
            }
            setupDontShowAgainCheckBox(dont_show_again_settings, dialog_layout)
            builder.setView(dialog_layout);
        } else {
            if (message_id != null && message_id > 0) {
                builder.setMessage(message_id)
            }
            // As in scroll mode, a later setMessage replaces the earlier one, so a non-empty
            // string takes priority over message_id.
            if (!message.isNullOrEmpty()) {
                builder.setMessage(message)
            }
        }
        // Button labels come from resource ids. Each click calls the listener, if there is one,
        // and then dismisses the fragment.
        if (positive_btn_id != null && positive_btn_id > 0) {
            builder.setPositiveButton(positive_btn_id) { _, _ ->
                Logger.log(SCREEN_NAME, "click on positive button")
                // Reports the custom checkbox state. For example, if the user ticks it and presses
                // positive, the call is onStatusChecked(dialogId, true).
                listener?.onStatusChecked(dialogId, checked)
                dismiss()
            }
        }
        if (negative_btn_id != null && negative_btn_id > 0) {
            builder.setNegativeButton(negative_btn_id) { _, _ ->
                Logger.log(SCREEN_NAME, "click on negative button")
                // The negative button reports only the id, not the checkbox state.
                listener?.onStatusRemoved(dialogId)
                dismiss()
            }
        }
        if (neutrale_btn_id != null && neutrale_btn_id > 0) {
            builder.setNeutralButton(neutrale_btn_id) { _, _ ->
                Logger.log(SCREEN_NAME, "click on neutrale button")
                // Calls onStatusUnchecked but passes the same checked value the positive button
                // would report.
                listener?.onStatusUnchecked(dialogId, checked)
                dismiss()
            }
        }
        // Outside scroll mode the don't-show-again checkbox needs its own layout. If
        // checkbox_text_id is also set, the setView in the next block replaces this one, so only
        // the custom checkbox is shown.
        if (dont_show_again && !scroll_text) {
            //NOT WRAP and Inflate a custom Layout
            val dialog_layout = layoutInflater.inflate(R.layout.checkbox, null)
            setupDontShowAgainCheckBox(dont_show_again_settings, dialog_layout)
            builder.setView(dialog_layout);
        }
        // The builder keeps only the last view passed to setView, so this layout is left out in
        // scroll mode to keep the scrollable message and its "don't show again" checkbox.
        if (checkbox_text_id != null && checkbox_text_id > 0 && !scroll_text) {
            //NOT WRAP and Inflate a custom Layout
            val dialog_layout = layoutInflater.inflate(R.layout.checkbox, null)
            val checkBox = dialog_layout.findViewById<CheckBox>(ViewIds.checkbox)
            checkBox.setText(checkbox_text_id)
            // Only this checkbox updates checked. Its state is kept in the field alone and is not
            // written to savedInstanceState here.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                checked = isChecked
            }
            builder.setView(dialog_layout);
        }
        return builder.create()
    }

    /**
     * Adds the fragment under the tag in its own transaction and commits it. commit schedules the
     * add rather than running it at once, so the dialog appears after the manager executes its
     * pending transactions.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        val transaction = manager.beginTransaction()
        transaction.add(this, tag)
        transaction.commit()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
