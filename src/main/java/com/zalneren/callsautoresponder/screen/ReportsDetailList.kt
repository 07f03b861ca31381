/*
 * Shows the sent replies recorded for one profile and run, lets the user select rows for deletion,
 * and exports them to a file. The activity reads the profile and run ids from its intent, asks
 * ReportDetailListViewModel to load items on every resume, and turns that view model's
 * ItemDataEvent stream into calls on the inner ReportAdapter. Selection is kept twice: as the
 * adapter's set of marked ids and as each item's selected flag, and binding reconciles the two.
 * Export goes through a file-name dialog and a storage permission check, then
 * ExportLogsIntentService, whose progress and result come back through ExportProgressListener.
 */
package com.zalneren.callsautoresponder.screen

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import app.logging.Logger
import com.zalneren.callsautoresponder.R
import app.res.ViewIds
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.zalneren.callsautoresponder.data.SentData
import com.zalneren.callsautoresponder.data.UiConst
import com.zalneren.callsautoresponder.data.UiUtils
import com.zalneren.callsautoresponder.db.ContactHelper
import com.zalneren.callsautoresponder.screen.dialog.AlertDialogFragment
import com.zalneren.callsautoresponder.service.ExportLogsIntentService
import com.zalneren.callsautoresponder.service.TextCallback
import com.zalneren.callsautoresponder.utils.CardFlipAnimator
import com.zalneren.callsautoresponder.viewmodel.ItemDataEvent
import com.zalneren.callsautoresponder.viewmodel.ItemState
import com.zalneren.callsautoresponder.viewmodel.ReportDetailListViewModel
import java.sql.Date

class ReportsDetailList : AppCompatActivity() {

    /**
     * True while the user is selecting rows. It shows the delete and mark-all toolbar buttons, and
     * it makes a plain tap toggle a row.
     */
    private var deleteMode = false
    private lateinit var viewAdapter: ReportAdapter

    /**
     * Both ids fall back to 0 when the intent lacks the extra, and they are passed unchanged to
     * loadItems and to the export service.
     */
    private var profileId: Long = 0
    private var runId: Int = 0
    private lateinit var viewModel: ReportDetailListViewModel
    /**
     * Kept as a field so exportLogs can still read the typed name after the dialog has closed,
     * including when export resumes from the permission result.
     */
    private var fileNameInput: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.profileId = intent.getLongExtra(PROFILE_ID_KEY, 0)
        this.runId = intent.getIntExtra(RUN_ID, 0)
        Logger.debug(TAG, "onCreate profileId=$profileId runId=$runId")
        // set content layout
        setContentView(R.layout.report_details_list)
        setupToolbar()
        deleteMode = false
        viewAdapter = ReportAdapter(this)
        // Stable ids depend on getItemId returning each item's own id rather than its position.
        viewAdapter.setHasStableIds(true)
        val recyclerView: RecyclerView = findViewById(ViewIds.report_list)
        recyclerView.adapter = viewAdapter
        viewModel = ViewModelProviders.of(this).get(ReportDetailListViewModel::class.java)

        // The observer is tied to this activity's lifecycle, so events arrive only while it is
        // started.
        viewModel.getItemEvents().observe(this,
            Observer<ItemDataEvent> { e -> applyListEvent(e) }
        )

        // When import/export is unavailable, the button is removed from the layout instead of
        // being left without a listener.
        if (UiConst.hasImportExport(this)) {
            findViewById<ExtendedFloatingActionButton>(ViewIds.export_btn).setOnClickListener {
                showExportDialog()
            }
        } else {
            findViewById<ExtendedFloatingActionButton>(ViewIds.export_btn).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Rows arrive through ADD_ITEM events that append, so clearing first keeps each resume
        // from stacking a second copy of the list on the rows from the previous load.
        viewAdapter.clearItems()
        viewModel.loadItems(this.profileId ,this.runId )
    }


    private fun setupToolbar() {
        val myToolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(myToolbar)
        supportActionBar?.title = this.resources.getString(R.string.sent_list_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Both buttons stay hidden until setDeleteMode(true) is called from a long press.
        findViewById<ImageView>(ViewIds.btn_delete).visibility = View.GONE
        findViewById<ImageView>(ViewIds.btn_mark_all).visibility = View.GONE
        findViewById<ImageView>(ViewIds.btn_delete).setOnClickListener {
            Logger.debug(TAG, "delete marked items")
            deleteMarkedItems()
        }
        findViewById<ImageView>(ViewIds.btn_mark_all).setOnClickListener {
            Logger.debug(TAG, "mark all items for delete")
            viewAdapter.markAllForDelete()
        }

    }

    /**
     * Ignores a null event, an event without a state, and an ADD_ITEM that carries no item.
     * REMOVE_ITEM with an id not in the list is dropped by removeItem.
     */
    private fun applyListEvent(e: ItemDataEvent?) {

        val nextState = e?.itemState
        if (e != null && nextState != null) {
            when (nextState) {
                ItemState.ADD_ITEM -> {
                    val item = e.sentDataItem
                    if (item != null) {
                        viewAdapter.addItem(item)
                    }
                }
                ItemState.REMOVE_ITEM -> {
                    viewAdapter.removeItem(e.dataId)
                }
                ItemState.REFRESH_ALL -> {
                    viewAdapter.notifyDataSetChanged()
                }
                ItemState.FINISH_DELETE -> {
                    viewAdapter.finishDelete()
                }

            }
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * The adapter removes nothing itself here. Rows disappear only when the view model answers
     * with REMOVE_ITEM events, and FINISH_DELETE then leaves delete mode.
     */
    private fun deleteMarkedItems() {
        viewAdapter.deleteMarked()
    }


    private fun showExportDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.enter_file_name_title)
        // Get the layout inflater
        val inflater = layoutInflater;
        val dialogLayout = inflater.inflate(R.layout.export_file_dialog, null)

        val messageView = dialogLayout.findViewById<View>(ViewIds.message_with_link) as TextView

        val linklabel = resources.getString(R.string.enter_file_name_link_text)
        val hrefLink = resources.getString(R.string.enter_file_name_href)
        // set the message with spannable
        val spannableTwo = object : ClickableSpan() {
            override fun onClick(widget: View) {
                Logger.info(TAG, "Click on link=" + hrefLink)
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse(hrefLink)))
            }
        }

        // The link label is appended last, so the span covers its final characters. For example, a
        // 10-character description plus two spaces plus a 4-character label gives length 16, so
        // the span runs from 12 to 16.
        val spannableString =
            SpannableStringBuilder().append(resources.getString(R.string.enter_file_name_descr))
                .append("  ").append(linklabel)
        spannableString.setSpan(
            spannableTwo, spannableString.length - linklabel.length,
            spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        messageView.text = spannableString
        messageView.setLinksClickable(true)
        // LinkMovementMethod is what makes the ClickableSpan react to taps. Without it, the link
        // text would render but do nothing.
        messageView.movementMethod = LinkMovementMethod.getInstance()
        fileNameInput = dialogLayout.findViewById<View>(ViewIds.enter_file_name_et) as EditText
        // Set the layout for the dialog
        builder.setView(dialogLayout)
        builder.setPositiveButton(R.string.btn_export, DialogInterface.OnClickListener { dialog, id ->
            // check permission
            // request
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // Export does not start here. It starts in onRequestPermissionsResult once this
                // request code comes back granted.
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSIONS_REQUEST_EXPORT_CSV_FILE
                );

            } else {
                exportLogs()
                dialog.dismiss()
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, DismissListener());

        builder.create().show()
    }

    /**
     * The progress listener is registered after the export starts, and the progress bar is shown
     * until showExportResult hides it.
     */
    private fun exportLogs() {
        ExportLogsIntentService.exportDetailLogs(this, fileNameInput?.text.toString(), false, this.profileId, this.runId)
        ExportLogsIntentService.addUiProgressListener(ExportProgressListener())
        val pb = findViewById<ProgressBar>(ViewIds.progressBar)
        pb.visibility = View.VISIBLE
    }


    /**
     * Leaving delete mode clears the marked ids and rebinds every row. Binding then finds rows
     * whose selected flag is still true but whose id is no longer marked, and flips them back.
     */
    private fun setDeleteMode(deleteMode: Boolean) {
        Logger.debug(TAG, "turnDeleteMode $deleteMode")
        this.deleteMode = deleteMode
        findViewById<ImageView>(ViewIds.btn_delete).visibility =
            if (deleteMode) View.VISIBLE else View.GONE
        findViewById<ImageView>(ViewIds.btn_mark_all).visibility =
            if (deleteMode) View.VISIBLE else View.GONE
        if (!this.deleteMode) {
            viewAdapter.clearMarks()
            viewAdapter.notifyDataSetChanged()
        }
    }

    /**
     * In delete mode, back only ends the selection and keeps the screen open.
     */
    override fun onBackPressed() {
        if (deleteMode) {
            setDeleteMode(false)
        } else {
            super.onBackPressed()
        }
    }

    inner class ExportProgressListener : TextCallback {

        /**
         * Receives the export percentage and forwards it to the progress bar.
         */
        override fun onResult(persent: Int) {
            Logger.info("CustomProgressListener", "onProgress persent=$persent")
            setExportProgress(persent)
        }


        /**
         * Receives the final code and message. A null message becomes an empty string.
         */
        override fun onText(errorCode: Int, msg: String?) {
            Logger.info("CustomProgressListener", "onFinish errorCode=$errorCode msg=$msg")
            showExportResult(errorCode, msg ?: "")
        }
    }

    fun setExportProgress(progress: Int) {
        val pb = findViewById<ProgressBar>(ViewIds.progressBar)
        pb.progress = progress
    }

    /**
     * Posts to the UI thread so the callback can come from any thread. Code 1 shows the success
     * dialog and code 2 shows the failure text. Any other code only hides the progress bar.
     */
    fun showExportResult(code: Int, msg: String) {
        runOnUiThread {
            val pb = findViewById<ProgressBar>(ViewIds.progressBar)
            pb.visibility = View.GONE
            if (code == 1) {
                AlertDialogFragment.factory.createWithResIds(
                    EXPORT_SUCESS_DIALOG_ID, R.string.info_title, R.string.export_sucess_msg,
                    R.string.btn_close
                )
                    .show(supportFragmentManager, "alertdialog")
            } else if (code == 2) {
                AlertDialogFragment.factory.createWithMessage(
                    EXPORT_FAILED_DIALOG_ID, R.string.info_title, msg, R.string.btn_close
                )
                    .show(supportFragmentManager, "alertdialog")
            }
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Logger.info("ReportsList", "onRequestPermissionsResult requestCode=$requestCode")
        // Only the export request code is handled. A denial or an empty result array leaves the
        // export undone without any message.
        when (requestCode) {
            PERMISSIONS_REQUEST_EXPORT_CSV_FILE -> {
                if (grantResults.size > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        exportLogs()
                    }
                }


            }
        }
    }


    /**
     * Used by the Cancel button to close the dialog with no further action.
     */
    private class DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }


    /**
     * Looks up each row's views once so that rebinding a recycled holder needs no further
     * findViewById calls.
     */
    class ReportViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val itemLayout: LinearLayout = rootView.findViewById(ViewIds.sent_item_id)
        var stateView: TextView = rootView.findViewById(ViewIds.state)
        val recipientView: TextView = rootView.findViewById(ViewIds.recipient)
        val sendTypeView: TextView = rootView.findViewById(ViewIds.send_type)
        val sendingTimeView: TextView = rootView.findViewById(ViewIds.start_sending_time)
        val markedView: ImageView = rootView.findViewById(ViewIds.user_marked)
        val userPicView: ImageView = rootView.findViewById(ViewIds.userpic)


    }

    /**
     * Inner class so it can read deleteMode, call setDeleteMode and reach viewModel. Items are
     * kept in the order their ADD_ITEM events arrived.
     */
    inner class ReportAdapter(private val context: Context) : RecyclerView.Adapter<ReportViewHolder>() {
        private val items: MutableList<SentData> = ArrayList()
        private val database = ContactHelper.getInstance(context)
        /**
         * Ids of the rows chosen for deletion. This set is what deleteMarked sends to the view
         * model.
         */
        private val markedIds = HashSet<Long>()

        /**
         * Captured once when the adapter is created and used as the reference time for formatting
         * every row's date, together with the 24-hour setting read at the same moment.
         */
        private val now = Date(System.currentTimeMillis())
        private val is24Hour = DateFormat.is24HourFormat(context)


        fun addItem(sentDataItem: SentData) {
            items.add(sentDataItem)
            // The item was just appended, so its position is the last index.
            notifyItemInserted(lastIndex())
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.report_details_item, parent, false)
            return ReportViewHolder(view)
        }

        /**
         * A linear search finds the position. An unknown id changes nothing.
         */
        fun removeItem(dataId: Long) {
            val r = findPosition(dataId)
            if (r != null) {
                items.removeAt(r)
                notifyItemRemoved(r)
            }
        }

        fun clearItems() {
            items.clear()
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size


        override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
            val item = items[position]
            Logger.info(
                TAG, "onBindViewHolder"
                        + " " + item.displayName
                        + " position markedAsDeleted " + item + ".markedAsDeleted " + position + " " + item
            )
            // The lookup key is stored on the item, so the contact database is queried by phone
            // number only on the first bind.
            if (item.contactLookup == null) {
                item.contactLookup = database.getLookupByPhoneNumber(item.phoneNumber)
            }
            // The name falls back in order: the stored display name, then the contact found by
            // lookup key, then the raw phone number.
            var displayName = item.displayName
            if (TextUtils.isEmpty(displayName)) {
                displayName = database.getContactInfo(item.contactLookup)
            }
            if (TextUtils.isEmpty(displayName)) {
                displayName = item.phoneNumber
            }
            holder.recipientView.text = displayName
            loadThumbnail(holder.userPicView, item)

            // Every bind sets the mark icon from this item's selected flag, because holders are
            // reused and a recycled row may still show the previous item's mark.
            holder.markedView.alpha = if (item.selected) 1f else 0f

            // Reconciles the flag with markedIds using the current mode. After markAllForDelete,
            // an item with selected=false but a marked id is flipped to selected while in delete
            // mode. After finishDelete, a selected item whose id was cleared is flipped back.
            if (item.selected != isMarked(item.id.toLong())) {
                markItemAsDeleted(item, holder.userPicView, holder.markedView, deleteMode)
            }
            holder.stateView.setText(R.string.sent_general)
            holder.sendTypeView.setText(typeLabel(item.sentType))
            holder.sendingTimeView.text = UiUtils.formatTimeAndDate(item.startSendingTime, now, is24Hour)
            // A long press enters delete mode and toggles this row. Returning true consumes the
            // event, so the plain click listener does not also fire.
            holder.itemLayout.setOnLongClickListener {
                setDeleteMode(true)
                markItemAsDeleted(item, holder.userPicView, holder.markedView, !item.selected)
                true
            }
            holder.itemLayout.setOnClickListener {
                // Outside delete mode, a plain tap does nothing.
                if (deleteMode) {
                    markItemAsDeleted(item, holder.userPicView, holder.markedView, !item.selected)
                }
            }

        }

        /**
         * Tries the item's own bitmap, then the contact photo by lookup key, then by phone number.
         * If all fail, null is set, which clears any picture left on a recycled holder.
         */
        private fun loadThumbnail(thumbnailImageView: ImageView?, item: SentData) {
            var bmp = item.getBitmap()
            if (bmp == null) {
                if (!TextUtils.isEmpty(item.contactLookup)) {
                    bmp = database.getContactBitmap(item.contactLookup)
                }
                if (bmp == null && !TextUtils.isEmpty(item.phoneNumber)) {
                    bmp = database.getContactBitmapByPhoneNumber(item.phoneNumber)
                }
            }
            thumbnailImageView?.setImageBitmap(bmp)
            thumbnailImageView?.invalidate()
        }


        private fun markItemAsDeleted(
            item: SentData, profilePhotoView: View?, undoButton: View?,
            markAsDeleted: Boolean
        ) {
            Logger.info(TAG, "#### markItemAsDeleted $markAsDeleted")
            if (markAsDeleted) {
                markedIds.add(item.id.toLong())
            } else {
                markedIds.remove(item.id.toLong())
                // Unmarking the last row ends delete mode automatically.
                if (markedIds.isEmpty() && deleteMode) {
                    this@ReportsDetailList.runOnUiThread { setDeleteMode(false) }
                }
            }
            item.selected = markAsDeleted

            // Rotation is reset before each flip so the animation always starts from the unrotated
            // view.
            resetFlip(undoButton)
            undoButton?.alpha = 1f
            val flipAnimator = CardFlipAnimator()
            // Both views must be non-null here, otherwise the non-null assertions throw.
            flipAnimator.flip(context, undoButton!!, profilePhotoView!!, markAsDeleted)
        }

        private fun resetFlip(rotatedView: View?) {
            if (rotatedView != null) {
                if (rotatedView.rotationY != 0f) {
                    rotatedView.rotationY = 0f
                }
            }
        }

        /**
         * Returns stable id for view item
         */
        override fun getItemId(position: Int): Long {
            // Used both as the RecyclerView stable id and by findPosition and markAllForDelete to
            // match rows to marked ids.
            val item = items[position]
            return item.id.toLong()
        }

        private fun findPosition(id: Long): Int? {
            val count = itemCount - 1
            if (count >= 0) {
                for (r in 0 .. count) {
                    if (getItemId(r) == id) {
                        return r
                    }
                }
            }
            return null
        }

        private fun lastIndex(): Int {
            return items.size - 1
        }

        private fun isMarked(id: Long): Boolean {
            return markedIds.contains(id)
        }

        fun deleteMarked() {
            viewModel.deleteItemsById(markedIds)
        }

        /**
         * Only adds ids and rebinds the rows. The items' selected flags are set later, in
         * onBindViewHolder, when it sees the mismatch. Rows that are already selected are skipped.
         */
        fun markAllForDelete() {
            val count = items.size - 1
            if (count >= 0) {
                for (r in 0 .. count) {
                    val item = items[r]
                    if (!item.selected) {
                        markedIds.add(getItemId(r))
                        notifyItemChanged(r)
                    }
                }
            }
        }

        fun clearMarks() {
            markedIds.clear()
        }

        /**
         * Called on FINISH_DELETE. Leaving delete mode, clearing the marks and rebinding every row
         * unselects whatever is still on screen.
         */
        fun finishDelete() {
            setDeleteMode(false)
            clearMarks()
            notifyDataSetChanged()
        }
    }

    companion object StatusLabels {
        private const val TAG = "ReportsDetailList"
        private const val PROFILE_ID_KEY = "profile_id"
        private const val RUN_ID = "run_id"
        private const val PERMISSIONS_REQUEST_EXPORT_CSV_FILE = 19
        private const val EXPORT_SUCESS_DIALOG_ID = 30
        private const val EXPORT_FAILED_DIALOG_ID = 31

        fun getStatusLabel(dataType: Int): Int = typeLabel(dataType)

        /**
         * Maps send-type codes 1 to 12 to their label resources. Any other code, including 0 or a
         * negative value, falls back to the SMS label. getStatusLabel returns exactly the same
         * mapping.
         */
        fun typeLabel(dataType: Int): Int {
            return when(dataType) {
                1 -> R.string.type_sms
                2 -> R.string.type_mms
                3 -> R.string.type_whatsapp
                4 -> R.string.type_whatsapp_business
                5 -> R.string.type_facebook
                6 -> R.string.type_google_voice
                7 -> R.string.type_hangouts
                8 -> R.string.type_instagram
                9 -> R.string.type_telegram
                10 -> R.string.type_linkedin
                11 -> R.string.type_viber
                12 -> R.string.type_skype
                else -> R.string.type_sms
            }
        }

    }
}
