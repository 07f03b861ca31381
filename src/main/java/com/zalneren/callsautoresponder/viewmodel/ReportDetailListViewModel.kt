/*
 * Sends one run's sent-message rows to observers as single LiveData events. loadItems posts
 * ADD_ITEM for each row, and deleteItemsById deletes each id and posts REMOVE_ITEM. After the last
 * id it posts one FINISH_DELETE with id 0 and no data.
 */
package com.zalneren.callsautoresponder.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalneren.callsautoresponder.db.AppDatabase
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReportDetailListViewModel(application: Application) : AndroidViewModel(application) {
    val dbHandler = AppDatabase.getInstance(getApplication())

    private var items = MutableLiveData<ItemDataEvent>()

    fun getItemEvents(): LiveData<ItemDataEvent> {
        return items
    }

    fun deleteItemsById(markForDeleteIds: HashSet<Long>) {
        viewModelScope.launch {
            markForDeleteIds.forEach{
                dbHandler.sendingMessagesTbl.deleteSentMessages(it)
                items.postValue(ItemDataEvent(null, it, ItemState.REMOVE_ITEM))
                // postValue keeps only the newest pending value, so this pause lets each event
                // reach observers before the next replaces it.
                delay(100)
            }

            items.postValue(ItemDataEvent(null, 0, ItemState.FINISH_DELETE))
        }
    }
    // Load items from database
    fun loadItems(profileId: Long?, runId: Int?) {
        viewModelScope.launch {
            // If either key is missing, nothing is loaded and no event is posted.
            if(profileId==null || runId==null)
                return@launch
            val itemsList = dbHandler.sendingMessagesTbl.getSentDetailedDataByRunId(profileId, runId)
            itemsList.forEach{
                items.postValue(ItemDataEvent(it, it.id.toLong(), ItemState.ADD_ITEM))
                delay(100)
            }
        }
    }

}
