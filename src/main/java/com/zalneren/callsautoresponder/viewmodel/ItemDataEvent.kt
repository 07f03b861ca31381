/*
 * One list change for observers: row data, row id and change kind.
 */
package com.zalneren.callsautoresponder.viewmodel

import com.zalneren.callsautoresponder.data.SentData

data class ItemDataEvent(
    val sentDataItem: SentData?,
    val dataId: Long,
    val itemState: ItemState
)
