/*
 * Kinds of list event; FINISH_DELETE follows the last REMOVE_ITEM of a batch.
 */
package com.zalneren.callsautoresponder.viewmodel

enum class ItemState {
    ADD_ITEM,
    REMOVE_ITEM,
    REFRESH_ALL,
    FINISH_DELETE
}
