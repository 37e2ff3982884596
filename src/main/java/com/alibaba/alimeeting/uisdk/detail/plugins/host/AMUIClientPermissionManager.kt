/*
 * Tracks pending permission applies from meeting clients and publishes changes through
 * permissionApplyLiveData. Each client uuid gets one AMUIPermissionApplySet inside the inner list.
 * Incoming items enter through onReceivePermissionApply, which stores them and posts the item;
 * clearing a client or a client going offline posts null instead. Two timestamps drive the
 * new-apply flag: arrivals move newApplyReceiverTime forward and cleanNewAppFlag moves
 * lastCheckApplyListTime forward. initManager empties the list and sets both times equal, so a
 * fresh session starts with no flag.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.host

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.event.AMUIEventManager
import com.obravex.meeting.api.host.AMSDKPermission
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

class AMUIClientPermissionManager {

    companion object {
        fun instance() = AMUISessionManager.getManager(AMUIClientPermissionManager::class.java)
    }

    private val permissionApplyList = AMUIPermissionApplyList()

    private var mutableApplyLiveData = MutableLiveData<AMUIPermissionApplyItem?>()
    val permissionApplyLiveData: LiveData<AMUIPermissionApplyItem?>
        get() = mutableApplyLiveData

    private var lastCheckApplyListTime = System.currentTimeMillis()

    private var newApplyReceiverTime = System.currentTimeMillis()

    init {
        // Drop pending applies of clients that went offline
        AMUIEventManager.instance()?.clientStatus?.observeForever {
            if (it == null) {
                return@observeForever
            }
            if (!it.client.isOnline) {
                permissionApplyList.removeClient(it.client.uuid)
                // Posts null even when the client had no stored applies, so observers refresh on
                // every offline event.
                mutableApplyLiveData.value = null
            }
        }
    }

    fun release() {
        permissionApplyList.release()
        // With both times at zero, hasNewPermissionApply stays false until a later arrival sets
        // newApplyReceiverTime to the current time.
        lastCheckApplyListTime = 0L
        newApplyReceiverTime = 0L
    }

    fun initManager() {
        permissionApplyList.release()
        lastCheckApplyListTime = System.currentTimeMillis()
        // Equal timestamps mean no new-apply flag until the next arrival.
        newApplyReceiverTime = lastCheckApplyListTime
    }

    fun getClientApplyItems(clientUuid: String): Array<AMSDKPermission>? {
        return permissionApplyList.getClientApplyItems(clientUuid)
    }

    fun hasPermissionApply(clientUuid: String): Boolean {
        return permissionApplyList.hasPermissionApply(clientUuid)
    }

    /**
     * Returns the largest arriveTime stored for the client, or 0 when the client has no set.
     */
    fun latestApplyTime(clientUuid: String): Long {
        return permissionApplyList.latestApplyTime(clientUuid)
    }

    fun clearClientApplyHistory(clientUuid: String) {
        // Drops the client's whole set; observers get null only if a set existed.
        if (permissionApplyList.clearClientApplyHistory(clientUuid)) {
            mutableApplyLiveData.value = null
        }
    }

    fun onReceivePermissionApply(item: AMUIPermissionApplyItem) {
        // addItem returns true on both of its paths, so every received item updates the time and
        // is posted.
        if (permissionApplyList.addItem(item)) {
            newApplyReceiverTime = System.currentTimeMillis()
            mutableApplyLiveData.value = item
        }
    }

    fun hasNewPermissionApply(): Boolean {
        // True only if an item arrived after the last cleanNewAppFlag and some set is still
        // stored; e.g. an arrival at 200 with the last check at 150 gives true, and a check at 250
        // clears it.
        return newApplyReceiverTime > lastCheckApplyListTime
                && permissionApplyList.isNotEmpty()
    }

    fun cleanNewAppFlag() {
        lastCheckApplyListTime = System.currentTimeMillis()
    }

    fun getApplySets(): List<AMUIPermissionApplySet> {
        // Returns the inner ArrayList itself, so later adds and removes show through it.
        return permissionApplyList.applyItemList
    }


    fun getClientApplySet(clientUuid: String): AMUIPermissionApplySet? {
        return permissionApplyList.applyItemList.firstOrNull {
            it.client.uuid == clientUuid
        }
    }

    /**
     * Keeps each client's set twice, in a map for lookup by uuid and in a list for ordered
     * display, and updates both together so they hold the same sets.
     */
    private class AMUIPermissionApplyList {
        private val applyItemsMap =  HashMap<String, AMUIPermissionApplySet>()
        val applyItemList = ArrayList<AMUIPermissionApplySet>()
        private val comparator = AMUIPermissionComparator()

        @Synchronized
        fun addItem(item: AMUIPermissionApplyItem): Boolean {
            applyItemsMap[item.client.uuid]?.let {
                it.addItem(item.arriveTime, item.permission)
                return true
            } ?: kotlin.run {
                val clientPermSet = AMUIPermissionApplySet(item.client).also {
                    it.addItem(item.arriveTime, item.permission)
                }
                applyItemList.add(clientPermSet)
                applyItemsMap[item.client.uuid] = clientPermSet
                // Sorting happens only when a new client set is added; adding to an existing set
                // keeps the set in its place even if its time changes.
                Collections.sort(applyItemList, comparator)
                return true
            }
        }

        fun getClientApplyItems(clientUuid: String): Array<AMSDKPermission>? {
            return applyItemsMap[clientUuid]?.permissionList?.toTypedArray()
        }

        fun hasPermissionApply(clientUuid: String): Boolean {
            return applyItemsMap[clientUuid]?.permissionList?.isNotEmpty() ?: false
        }

        fun latestApplyTime(clientUuid: String): Long {
            return applyItemsMap[clientUuid]?.leastArriveTime ?: 0
        }

        fun clearClientApplyHistory(clientUuid: String): Boolean {
            return removeClient(clientUuid)
        }

        @Synchronized
        fun removeItem(item: AMUIPermissionApplyItem): Boolean {
            applyItemsMap[item.client.uuid]?.let {
                it.remove(item.permission)
                // An emptied set is dropped from both collections, so isNotEmpty counts only
                // clients with pending permissions.
                if (it.isEmpty()) {
                    applyItemsMap.remove(item.client.uuid)
                    applyItemList.remove(it)
                }
                return true
            }
            return false
        }

        fun isNotEmpty(): Boolean {
            return applyItemList.isNotEmpty()
        }

        fun removeClient(clientUuid: String): Boolean {
            applyItemsMap.remove(clientUuid)?.let {
                applyItemList.remove(it)
                return true
            }
            return false
        }

        fun release() {
            applyItemsMap.clear()
            applyItemList.clear()
        }
    }
}
