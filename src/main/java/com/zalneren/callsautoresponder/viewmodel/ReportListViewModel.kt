/*
 * Lists one summary row per run and deletes whole runs, sending each change as a single LiveData
 * event. loadItems walks the stored run keys and posts ADD_ITEM for each row it finds.
 * deleteItemsById removes every message of each chosen run, posts REMOVE_ITEM, then posts one
 * FINISH_DELETE.
 */
package com.zalneren.callsautoresponder.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalneren.callsautoresponder.data.SentData
import com.zalneren.callsautoresponder.db.AppDatabase
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReportListViewModel(application: Application) : AndroidViewModel(application) {
    val dbHandler = AppDatabase.getInstance(getApplication())

    private var items = MutableLiveData<ItemDataEvent>()

    fun getItemEvents(): LiveData<ItemDataEvent> {
        return items
    }

    fun deleteItemsById(markForDeleteIds: HashSet<ListItemData>) {
        viewModelScope.launch {
            markForDeleteIds.forEach{
                // The delete is keyed by profile and run, but the event carries the list row id.
                dbHandler.sendingMessagesTbl.deleteSentMessagesByRun(it.profileId, it.runId)
                items.postValue(ItemDataEvent(null, it.id.toLong(), ItemState.REMOVE_ITEM))
                delay(100)
            }
            items.postValue(ItemDataEvent(null, 0, ItemState.FINISH_DELETE))
        }
    }
    // Load items from database
    fun loadItems() {
        viewModelScope.launch {
            val dbHandler = AppDatabase.getInstance(getApplication())
            val rowIds = dbHandler.sendingMessagesTbl.runIds
            rowIds.forEach{
                // The first two elements of each entry are the lookup keys; a null row is skipped
                // with no event and no pause.
                var item: SentData? = dbHandler.sendingMessagesTbl.getSentDataByRunId(it[0], it[1])
                item?.let {
                    items.postValue(ItemDataEvent(it, it.id.toLong(), ItemState.ADD_ITEM))
                    // The pause keeps postValue from merging back-to-back events.
                    delay(100)
                }
            }
        }
    }

}
