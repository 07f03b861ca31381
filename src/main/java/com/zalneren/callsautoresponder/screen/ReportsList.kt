/*
 * Shows a list of report summaries loaded through ReportListViewModel, lets the user select rows
 * for deletion, and starts a log export. On each resume the adapter is emptied and the view model
 * is asked to reload. The view model's item events then pass through handleItemEvent and are
 * added, removed or refreshed in ReportAdapter. A long press enters delete mode, where taps toggle
 * selection kept as ListItemData keys; the delete button hands those keys to the view model, which
 * answers with a FINISH_DELETE event. Export goes through a file name dialog, an optional storage
 * permission request and ExportLogsIntentService, whose progress and result come back through
 * ProgressListener.
 */
package com.zalneren.callsautoresponder.screen

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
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
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.zalneren.callsautoresponder.data.SentData
import com.zalneren.callsautoresponder.data.UiConst
import com.zalneren.callsautoresponder.data.UiUtils
import com.zalneren.callsautoresponder.service.ExportLogsIntentService
import com.zalneren.callsautoresponder.service.TextCallback
import com.zalneren.callsautoresponder.utils.CardFlipAnimator
import com.zalneren.callsautoresponder.viewmodel.ItemDataEvent
import com.zalneren.callsautoresponder.viewmodel.ItemState
import com.zalneren.callsautoresponder.viewmodel.ListItemData
import com.zalneren.callsautoresponder.viewmodel.ReportListViewModel
import com.zalneren.callsautoresponder.screen.dialog.AlertDialogFragment
import com.zalneren.callsautoresponder.R
import app.res.ViewIds
import app.logging.Logger

import java.sql.Date

/**
 * Open so a subclass can supply another layout through getLayoutId; that layout must still contain
 * every view id looked up here and in the adapter.
 */
open class ReportsList : AppCompatActivity() {

  private val TAG = "ReportsList"
  /**
   * True while the row selection UI is active; it controls the delete and mark-all buttons, the
   * effect of a row tap, and what the back button does.
   */
  private var deleteMode: Boolean = false
  private lateinit var viewAdapter: ReportAdapter
  private lateinit var reportListViewModel: ReportListViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    Logger.debug(TAG, "onCreate")

    // The layout must be set before setupToolbar and the findViewById calls below, or they find no
    // views.
    setContentView(getLayoutId())

    setupToolbar()

    deleteMode = false


    viewAdapter = ReportAdapter(this)
    // Stable ids come from SentData.id through getItemId, so RecyclerView expects each id to
    // appear at most once in the list.
    viewAdapter.setHasStableIds(true)
    // Setup report list items
    findViewById<RecyclerView>(ViewIds.report_list).adapter = viewAdapter
    // Get the ViewModel
    reportListViewModel = ViewModelProviders.of(this).get(ReportListViewModel::class.java)
    // Create the observer which updates the UI.
    val itemDataEventObserver =  Observer<ItemDataEvent?> { itemDataEvent ->
      handleItemEvent(itemDataEvent)
    }
    // Observing with the activity as owner means events are delivered only while it is started,
    // and the observer is removed when it is destroyed.
    reportListViewModel.getItemEvents().observe(this, itemDataEventObserver)

    // When import and export are not available, the export button is hidden, so showExportDialog
    // can only be reached from this branch.
    if (UiConst.hasImportExport(this)) {
      val exportReportsList = findViewById<ExtendedFloatingActionButton>(ViewIds.export_btn)
      exportReportsList.setOnClickListener({ showExportDialog() })
    } else {
      findViewById<ExtendedFloatingActionButton>(ViewIds.export_btn).visibility = View.GONE
    }
  }

  override fun onResume() {
    super.onResume()
    // The list is rebuilt from scratch on every resume: items are cleared first so the ADD_ITEM
    // events from loadItems do not append to a stale list.
    viewAdapter.clearItems()
    reportListViewModel.loadItems()
    // The instance is published only between onResume and onPause, so refreshActiveInstance acts
    // only on a screen in the foreground.
    activeInstance = this
  }

  override fun onPause() {
    activeInstance = null
    super.onPause()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // The home (up) button closes the screen, and the event is still passed to the superclass.
    if (item != null && item.itemId == android.R.id.home) {
      finish()
    }

    return super.onOptionsItemSelected(item)
  }

  override fun onBackPressed() {
    // Back first leaves delete mode, which clears the selection, and only a second press closes
    // the screen.
    if (deleteMode) {
      turnDeleteMode(false)
    } else {
      super.onBackPressed()
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int, permissions: Array<String>,
    grantResults: IntArray) {
    Logger.error(TAG, "onRequestPermissionsResult requestCode=${requestCode}")
    when (requestCode) {
      // Matches the request code passed to requestPermissions in showExportDialog; the export
      // resumes only if the first permission was granted, and a denial or an empty result does
      // nothing.
      19 -> {
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          exportLogs()
        }
      }

    }
  }

  private fun setupToolbar() {
    setSupportActionBar(findViewById(ViewIds.toolbar))
    supportActionBar?.apply {
      title = resources.getString(R.string.sent_list_title);
    }
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setHomeButtonEnabled(true)
    // Both selection buttons start hidden; turnDeleteMode is the only place that shows them again.
    findViewById<ImageView>(ViewIds.btn_delete).visibility = View.GONE
    findViewById<ImageView>(ViewIds.btn_mark_all).visibility = View.GONE

    findViewById<ImageView>(ViewIds.btn_delete).setOnClickListener {
      Logger.debug(TAG, "delete marked items")
      requestDelete()
    }

    findViewById<ImageView>(ViewIds.btn_mark_all).setOnClickListener {
      Logger.debug(TAG, "mark all items for delete")
      viewAdapter.markAllItems()
    }
  }

  open fun getLayoutId(): Int {
    return R.layout.report_list
  }

  /**
   * Deletion is not done locally: the view model removes the rows and later sends REMOVE_ITEM and
   * FINISH_DELETE events through handleItemEvent.
   */
  private fun requestDelete() {
    viewAdapter.deleteMarkedItems()
  }

  private fun turnDeleteMode(mode: Boolean) {
    Logger.debug(TAG, "turnDeleteMode $mode")
    deleteMode = mode
    findViewById<ImageView>(ViewIds.btn_delete).visibility = if (mode) View.VISIBLE else View.GONE
    findViewById<ImageView>(ViewIds.btn_mark_all).visibility = if (mode) View.VISIBLE else View.GONE
    // Leaving delete mode clears the selection and rebinds every row, so onBindViewHolder finds
    // rows whose selected flag no longer matches the empty set and flips them back.
    if (!deleteMode) {
      viewAdapter.clearSelection()
      viewAdapter.notifyDataSetChanged()
    }
  }

  /**
   * A single shared listener that only closes the dialog, used for the export dialog's cancel
   * button.
   */
  private object DismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
      dialog.dismiss()
    }

  }

  /**
   * Looks up every child view once when the holder is created, so onBindViewHolder only sets text
   * and visibility.
   */
  class ReportViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
    val sentList: LinearLayout = itemView.findViewById(ViewIds.sent_list)
    val userPic: ImageView = itemView.findViewById(ViewIds.userpic)
    val userMarked: ImageView = itemView.findViewById(ViewIds.user_marked)
    val startTime: TextView = itemView.findViewById(ViewIds.start_sending_time)
    val profileName: TextView = itemView.findViewById(ViewIds.profile_name)

    val sendingCount: TextView = itemView.findViewById(ViewIds.sending_count)
    val sentCount: TextView = itemView.findViewById(ViewIds.sent_count)
    val errorCount: TextView = itemView.findViewById(ViewIds.error_count)

    val cancelCount: TextView = itemView.findViewById(ViewIds.cancel_count)

    val whatsCount: TextView = itemView.findViewById(ViewIds.whats_count)
    val whatsBusinessCount: TextView = itemView.findViewById(ViewIds.whats_business_count)
    val facebookCount: TextView = itemView.findViewById(ViewIds.facebook_count)
    val googleVoiceCount: TextView = itemView.findViewById(ViewIds.google_voice_count)
    val hangoutsCount: TextView = itemView.findViewById(ViewIds.hangouts_count)
    val instagramCount: TextView = itemView.findViewById(ViewIds.instagram_count)
    val telegramCount: TextView = itemView.findViewById(ViewIds.telegram_count)
    val linkedinCount: TextView = itemView.findViewById(ViewIds.linkedin_count)
    val viberCount: TextView = itemView.findViewById(ViewIds.viber_count)
    val skypeCount: TextView = itemView.findViewById(ViewIds.skype_count)

    val sendingLayout: View = itemView.findViewById(ViewIds.sending_layout)
    val sentLayout: View = itemView.findViewById(ViewIds.sent_layout)
    val errorLayout: View = itemView.findViewById(ViewIds.error_layout)
    val cancelingLayout: LinearLayout = itemView.findViewById(ViewIds.canceling_layout)
    val whatsLayout: LinearLayout = itemView.findViewById(ViewIds.whats_layout)
    val whatsBusinessLayout: LinearLayout = itemView.findViewById(ViewIds.whats_business_layout)
    val facebookLayout: LinearLayout = itemView.findViewById(ViewIds.facebook_layout)
    val googleVoiceLayout: LinearLayout = itemView.findViewById(ViewIds.google_voice_layout)
    val hangoutsLayout: LinearLayout = itemView.findViewById(ViewIds.hangouts_layout)
    val instagramLayout: LinearLayout = itemView.findViewById(ViewIds.instagram_layout)
    val telegramLayout: LinearLayout = itemView.findViewById(ViewIds.telegram_layout)
    val linkedinLayout: LinearLayout = itemView.findViewById(ViewIds.linkedin_layout)
    val viberLayout: LinearLayout = itemView.findViewById(ViewIds.viber_layout)
    val skypeLayout: LinearLayout = itemView.findViewById(ViewIds.skype_layout)
  }

  /**
   * Inner, so it can read the activity's deleteMode and call turnDeleteMode and the view model
   * directly.
   */
  inner class ReportAdapter(private val context: Context) : RecyclerView.Adapter<ReportViewHolder>() {

    private val items:ArrayList<SentData> = ArrayList()
    /**
     * Selected rows are held as ListItemData keys built from id, profileId and runId; membership
     * depends on ListItemData's equals and hashCode.
     */
    private val selectedKeys:HashSet<ListItemData> = HashSet()
    /**
     * Created once with the adapter, so the same Date value is passed to formatTimeAndDate for
     * every row for as long as this adapter lives.
     */
    private val createdDate = Date(System.currentTimeMillis())
    private val is24Hour = DateFormat.is24HourFormat(context)

    /**
     * Row avatar colours, chosen by position in getColor.
     */
    private val colors = context.getResources().getIntArray(R.array.colors_array)

    private fun tintBackground(position: Int, image: ImageView) {
      // Only a GradientDrawable background is recoloured; any other background keeps its own
      // colour.
      if (image.background is GradientDrawable) {
        (image.background as GradientDrawable).setColor(getColor(position))
      }
    }

    /**
     * Linear scan over the positions, comparing stable ids; returns null when no row has the id,
     * so removeItem then does nothing.
     */
    private fun findPositionById(id: Long): Int? {
      val max = this.itemCount
      for (i in 0 until max) {
        if (getItemId(i) == id) return i
      }
      return null
    }
    private fun getLastPosition(): Int {
      return items.size - 1
    }

    private fun getColor(position: Int): Int {
      // Colours repeat every ten positions, e.g. position 13 uses colors[3], the same as position
      // 3.
      return colors[position % 10]
    }

    override fun getItemId(pos: Int): Long {
      return items[pos].id.toLong()
    }

    override fun getItemCount(): Int {
      return items.size
    }

    fun clearItems() {
      items.clear()
      notifyDataSetChanged()
    }

    fun addItem(sentDataItem: SentData) {
      items.add(sentDataItem)
      // Items are only appended, so the new row is always at the last position, e.g. the fourth
      // item added gets position 3.
      notifyItemInserted(getLastPosition())
    }

    fun removeItem(id: Long) {
      val position = findPositionById(id)
      if (position != null) {
        items.removeAt(position)
        notifyItemRemoved(position)
      }
    }

    fun clearSelection() {
      selectedKeys.clear()
    }

    private fun isMarked(id: Int, contactId: Long, requestCode: Int): Boolean {
      return selectedKeys.contains(ListItemData(id, contactId, requestCode))
    }

    /**
     * Passes the live set, not a copy; it is cleared only later, in onDeleteFinished or when
     * delete mode ends.
     */
    fun deleteMarkedItems() {
      reportListViewModel.deleteItemsById(selectedKeys)
    }

    fun onDeleteFinished() {
      turnDeleteMode(false);
      clearSelection();
      notifyDataSetChanged();
    }

    fun markAllItems() {
      // For an empty list maxIndex is -1 and the range 0..-1 is empty, so nothing is marked.
      val maxIndex = items.size - 1;
      for (i in 0..maxIndex) {
        val item = items[i];
        if (!item.selected) {
          // Only the key is added here; notifyItemChanged rebinds the row, and onBindViewHolder
          // then sees the flag differs from the set and marks the row with the flip animation,
          // since deleteMode is true while this button is shown.
          selectedKeys.add(ListItemData(item.id, item.profileId, item.runId))
          notifyItemChanged(i)
        }
      }
    }

    /**
     * Keeps three things in step: the key in selectedKeys, the item's selected flag, and the icon
     * shown on the row.
     */
    private fun markItemAsDeleted(item:SentData, userPic: ImageView, userMarked: ImageView, mark: Boolean) {
      Logger.error(TAG, "#### markItemAsDeleted $mark")
      val selected:Boolean
      if (mark) {
        selected = true;
        selectedKeys.add(ListItemData(item.id, item.profileId, item.runId));
      } else {
        selected = false;
        selectedKeys.remove(ListItemData(item.id, item.profileId, item.runId));
        // Unmarking the last selected row ends delete mode as well, which also hides the delete
        // and mark-all buttons.
        if (selectedKeys.isEmpty() && deleteMode) {
          runOnUiThread({ turnDeleteMode(false); });
        }
      }
      item?.selected = selected;
      // The flip animation rotates the views on the Y axis, so a rotation left from an earlier
      // flip is cleared before the next flip starts.
      resetRotation(userMarked);
      userMarked.setAlpha(1.0f);
      CardFlipAnimator().flip(context, userMarked, userPic, selected)
    }

    private fun resetRotation(view: View?) {
      if(view!=null && view.rotationY!=0f)  {
        view.setRotationY(0f)
      }
    }

    /**
     * ReportsDetailList reads the profile and run of the report from these extras, so the key
     * names must match on both sides.
     */
    private fun openDetailsScreen(profileId: Long, runId: Int) {
      Logger.error(TAG, "openDetailsReportsScreen $profileId $runId")
      val intent = Intent(context, ReportsDetailList::class.java)
      intent.putExtra("profile_id", profileId)
      intent.putExtra("run_id", runId)
      context.startActivity(intent)
    }

    override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
      val item = items[position]
      Logger.error(TAG, "onBindViewHolder ${item?.displayName} position $position $item")

      holder.profileName.text = item.profileName
      // Rows are rebound as they scroll, so every field below is set each time and none is left
      // from the row this holder showed before.
      holder.startTime.text = UiUtils.formatTimeAndDate(item.startSendingTime, createdDate, is24Hour)

      holder.sendingCount.text = item.sendingCountText
      holder.sentCount.text = item.sentCountText
      holder.errorCount.text = item.errorCountText
      holder.cancelCount.text = item.cancelCountText

      holder.whatsCount.text = item.draftCountText
      holder.whatsBusinessCount.text = item.retryCountText
      holder.facebookCount.text = item.queuedCountText
      holder.googleVoiceCount.text = item.skippedCountText
      holder.hangoutsCount.text = item.failedCountText
      holder.instagramCount.text = item.deliveredCountText
      holder.telegramCount.text = item.attemptCountText
      holder.linkedinCount.text = item.limitCountText
      holder.viberCount.text = item.priorityText
      holder.skypeCount.text = item.sendingOrderText


      // Each counter group is shown only when its count is above zero, so a zero or negative count
      // hides the whole group.
      holder.sendingLayout.visibility = if (item.sendingCount > 0) View.VISIBLE else View.GONE
      holder.sentLayout.visibility = if (item.sentCount > 0) View.VISIBLE else View.GONE
      holder.errorLayout.visibility = if (item.errorCount > 0) View.VISIBLE else View.GONE
      holder.cancelingLayout.visibility = if (item.cancelCount > 0) View.VISIBLE else View.GONE
      holder.whatsLayout.visibility = if (item.draftCount > 0) View.VISIBLE else View.GONE
      holder.whatsBusinessLayout.visibility = if (item.retryCount > 0) View.VISIBLE else View.GONE
      holder.facebookLayout.visibility = if (item.queuedCount > 0) View.VISIBLE else View.GONE
      holder.googleVoiceLayout.visibility = if (item.skippedCount > 0) View.VISIBLE else View.GONE
      holder.hangoutsLayout.visibility = if (item.failedCount > 0) View.VISIBLE else View.GONE
      holder.instagramLayout.visibility = if (item.deliveredCount > 0) View.VISIBLE else View.GONE
      holder.telegramLayout.visibility = if (item.attemptCount > 0) View.VISIBLE else View.GONE
      holder.linkedinLayout.visibility = if (item.limitCount > 0) View.VISIBLE else View.GONE
      holder.viberLayout.visibility = if (item.priority > 0) View.VISIBLE else View.GONE
      holder.skypeLayout.visibility = if (item.sendingOrder > 0) View.VISIBLE else View.GONE


      tintBackground(position, holder.userPic)
      // The status icon starts hidden on every bind, so a recycled holder does not keep the icon
      // of the row it showed before.
      holder.userMarked.alpha = 0f  // hide the visible status icon by default

      // Resync the item's mark with the selection set
      if (item.selected != isMarked(item.id, item.profileId, item.runId)) {
        // Runs only when the flag and the set disagree. Outside delete mode this unmarks, which is
        // how rows are reset after turnDeleteMode(false); inside delete mode it marks, which is
        // how markAllItems reaches each row.
        markItemAsDeleted(item, holder.userPic, holder.userMarked, deleteMode);
      }

      // Setup delete mode for group of items
      holder.sentList.setOnLongClickListener(View.OnLongClickListener { v ->
        turnDeleteMode(true);
        // A long press turns delete mode on first, then toggles this row, so the pressed row is
        // selected as the first mark.
        markItemAsDeleted(item, holder.userPic, holder.userMarked, !item.selected);
        return@OnLongClickListener true;
      })
      holder.sentList.setOnClickListener(View.OnClickListener { v ->
        if (deleteMode) {
          // The listeners capture this bind's item; each rebind replaces them, so a recycled
          // holder never acts on an earlier item.
          markItemAsDeleted(item, holder.userPic, holder.userMarked, !item.selected);
        } else {
          openDetailsScreen(item.profileId, item.runId);
        }
      })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder {
      val v = LayoutInflater.from(parent.context)
        .inflate(R.layout.report_list_item, parent, false)

      return ReportViewHolder(v)
    }

  }

  private fun exportLogs() {
    // The file name is read from the field of the most recent export dialog, which is still set
    // when the export resumes from onRequestPermissionsResult.
    ExportLogsIntentService.exportGeneralLogs(this, fileNameEdit?.text.toString(), false, -1, -1)
    // A new ProgressListener is registered on each export; its callbacks drive updateProgress and
    // showResultDialog.
    ExportLogsIntentService.addUiProgressListener(ProgressListener())
    findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE;
  }

  fun updateProgress(progress: Int) {
    // Update the progress bar
    findViewById<ProgressBar>(ViewIds.progressBar).progress = progress;
  }

  fun showResultDialog(resultCode: Int, msg: String) {
    runOnUiThread({
      findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE;
      // Code 1 shows the fixed success text and code 2 shows the message passed in; any other code
      // only hides the progress bar.
      if (resultCode == 1) {
        val dialog = AlertDialogFragment.createWithResIds(
          30,
          R.string.info_title,
          R.string.export_sucess_msg,
          R.string.btn_close
        );
        dialog.show(supportFragmentManager, "alertdialog");
      } else if (resultCode == 2) {
        val dialog = AlertDialogFragment.createWithMessage(
          31,
          R.string.info_title,
          msg,
          R.string.btn_close
        );
        dialog.show(supportFragmentManager, "alertdialog");
      }
    });
  }



  inner class ProgressListener : TextCallback {
    override fun onText(errorCode: Int, msg: String?) {
      Logger.error("CustomProgressListener", "onFinish errorCode=$errorCode msg=$msg");
      showResultDialog(errorCode, msg ?: "");
    }
    override fun onResult(progress: Int) {
      Logger.error("CustomProgressListener", "onProgress persent=$progress");
      updateProgress(progress);
    }
  }

  private var fileNameEdit: EditText? = null
  /**
   * Builds the dialog that asks for the export file name, with a description that ends in a
   * tappable link.
   */
  private fun showExportDialog() {
    val dialog = AlertDialog.Builder(this)
    dialog.setTitle(R.string.enter_file_name_title)

    val dialogRoot = getLayoutInflater().inflate(R.layout.export_file_dialog, null);
    val linkTextView = dialogRoot.findViewById<TextView>(ViewIds.message_with_link);
    val linkText: String = getResources().getString(R.string.enter_file_name_link_text);
    val hrefText: String = getResources().getString(R.string.enter_file_name_href);
    val href = object : ClickableSpan() {
      override fun onClick(widget: View) {
        Logger.error(TAG, "Click on link=" + hrefText);
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(hrefText)));
      }
    };
    val text = SpannableStringBuilder()
      .append(getResources().getString(R.string.enter_file_name_descr))
      .append("  ")
      .append(linkText);
    // The span covers only the appended link text at the end, e.g. a 13-character description, two
    // spaces and a 4-character link give length 19 and a span from 15 to 19.
    text.setSpan(href, text.length - linkText.length, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    linkTextView.text = text;
    linkTextView.linksClickable = true;
    // A ClickableSpan receives taps only when the TextView uses a movement method such as
    // LinkMovementMethod.
    linkTextView.movementMethod = LinkMovementMethod.getInstance();

    fileNameEdit = dialogRoot.findViewById(ViewIds.enter_file_name_et);
    dialog.setView(dialogRoot);
    // Without the storage permission the export is deferred to onRequestPermissionsResult, which
    // starts it only after a grant.
    dialog.setPositiveButton(R.string.btn_export, DialogInterface.OnClickListener { dialog, which ->
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
        // The export continues in onRequestPermissionsResult
        ActivityCompat.requestPermissions(
                  this,
          arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
          19)
      } else {
        exportLogs()
        dialog.dismiss()
      }
    })
    dialog.setNegativeButton(R.string.btn_cancel, DismissListener)

    val importLogsDialog = dialog.create()
    importLogsDialog?.show()
  }
  private fun handleItemEvent(event: ItemDataEvent?) {
    // A null event or a null state is ignored.
    val itemState = event?.itemState
    if (itemState != null) {
      when (itemState) {
        ItemState.ADD_ITEM -> {
          // An ADD_ITEM event that has no item is skipped instead of adding an empty row.
          val item = event!!.sentDataItem
          if (item != null) {
            viewAdapter.addItem(item);
          }
        }
        ItemState.REMOVE_ITEM -> viewAdapter.removeItem(event!!.dataId);
        ItemState.REFRESH_ALL -> viewAdapter.notifyDataSetChanged();
        // Leaves delete mode, drops the selection and rebinds all rows once the view model reports
        // the delete is done.
        ItemState.FINISH_DELETE -> viewAdapter.onDeleteFinished();
        else -> {}
      }
    }
  }
  companion object {
    /**
     * Holds the resumed screen so the static methods below can reach it; it is null whenever no
     * instance is between onResume and onPause.
     */
    private var activeInstance: ReportsList? = null

    @JvmStatic
    fun doNothing() {
    }

    /**
     * Reloads the list of the screen in the foreground, if any. The engine calls it from its own
     * threads when a run ends or a message's state changes.
     */
    @JvmStatic
    fun refreshActiveInstance() {
      // With no screen in the foreground the call returns at once and nothing is queued for later.
      val screen = activeInstance ?: return
      // The reload is posted to the UI thread, since the adapter must be changed there; it does
      // the same clear and reload as onResume.
      screen.runOnUiThread {
        screen.viewAdapter.clearItems()
        screen.reportListViewModel.loadItems()
      }
    }

    @JvmStatic
    fun refreshList() = refreshActiveInstance()

    @JvmStatic
    fun initCompanion() = refreshActiveInstance()
  }
}
