/*
 * Row key for deleting a run; its hash uses only id.
 */
package com.zalneren.callsautoresponder.viewmodel

data class ListItemData(
    val id: Int,
    val profileId: Long,
    val runId: Int
) {
    override fun hashCode(): Int {
        return id
    }
}
