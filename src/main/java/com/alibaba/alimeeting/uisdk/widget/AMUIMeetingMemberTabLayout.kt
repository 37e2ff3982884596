/*
 * Keeps a two-tab member list header, with an all-members tab at index 0 and an apply tab at index
 * 1, in step with a ViewPager. setupWithViewPager registers page-change and adapter-change
 * listeners, sets click handlers on the first two children and highlights the first. Page
 * selections and clicks then flow into setTabSelected, which tracks the selected index and reports
 * select, unselect and reselect events to one listener. Adapter changes and
 * notifyDataSourceChanged run updateDataSource, which hides the apply tab when the adapter has a
 * single page and passes each visible tab to the optional view updater. setupWithViewPager must
 * come first, since updateDataSource returns early without a pager and adapter.
 */
package com.alibaba.alimeeting.uisdk.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMemberListTabItemView
import com.alibaba.alimeeting.uisdk.utils.isInMainThread
import com.alibaba.alimeeting.uisdk.utils.scheduleMain

//参会人的tab 容器
class AMUIMeetingMemberTabLayout @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet?, defStyle: Int = 0
) : LinearLayout(context, attributeSet, defStyle) {

    /**
     * The view indices are child positions in this layout, and they are also the tab positions
     * given to listeners and to the updater.
     */
    private companion object {
        const val INDEX_VIEW_APPLY = 1

        const val INDEX_VIEW_ALL = 0

        const val INDEX_ITEM_APPLY = 1

        const val INDEX_ITEM_ALL = 0

        /**
         * 不和viewPager同步展示，独立展示
         */
        const val INDEX_VIEW_SEPARATE = -1
    }


    /**
     * Pager whose listeners are currently attached; setupWithViewPager replaces or clears it.
     */
    private var relatedViewPager: ViewPager? = null

    /**
     * Holds a single listener: addOnTabSelectedListener overwrites it, so only the last one
     * registered receives events.
     */
    private var tabSelectedListener: AMUIOnTabSelectedListener? = null

    private var viewUpdater: AMUICustomViewUpdater? = null

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {

        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {

        }

        // A swipe to page N selects tab N with notification, so pager positions and tab indices
        // must match one to one.
        override fun onPageSelected(position: Int) {
            setTabSelected(position, true)
        }

    }

    private val adapterChangeListener = object : ViewPager.OnAdapterChangeListener {
        override fun onAdapterChanged(
            viewPager: ViewPager,
            oldAdapter: PagerAdapter?,
            newAdapter: PagerAdapter?
        ) {
            // Recomputes tab visibility and content whenever the pager's adapter is set or
            // replaced.
            updateDataSource()
        }
    }

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_cloud_meeting_member_tab_container, this, true)
    }

    constructor(context: Context) : this(context, null)


    fun setupWithViewPager(viewPager: ViewPager?) {
        // Detaches from the previous pager first, so an old pager no longer drives this layout
        // after a switch.
        relatedViewPager?.removeOnPageChangeListener(pageChangeListener)
        relatedViewPager?.removeOnAdapterChangeListener(adapterChangeListener)
        if (viewPager == null) {
            relatedViewPager = null
        } else {
            relatedViewPager = viewPager
            viewPager.addOnPageChangeListener(pageChangeListener)
            viewPager.addOnAdapterChangeListener(adapterChangeListener)
        }
        // Child 0 is styled with setOrientation(false) and highlighted directly, child 1 with true
        // and unhighlighted; this does not touch selectedTabIndex.
        getChildAt(INDEX_VIEW_ALL)?.run {
            if (this is AMUIMemberListTabItemView) {
                setOrientation(false)
            }
            (this as? AMUIMemberListTabItemView)?.setItemSelect(true)
            // setTabSelected only updates the index and calls the listener; it does not change the
            // pager's page itself.
            setOnClickListener { setTabSelected(INDEX_VIEW_ALL, true) }
        }

        getChildAt(INDEX_VIEW_APPLY)?.run {
            if (this is AMUIMemberListTabItemView) {
                setOrientation(true)
            }
            (this as? AMUIMemberListTabItemView)?.setItemSelect(false)
            setOnClickListener { setTabSelected(INDEX_VIEW_APPLY, true) }
        }
    }


    /**
     * -1 means no tab is selected yet; updateDataSource relies on it to pick tab 0 silently on the
     * first data load.
     */
    private var selectedTabIndex = -1

    /**
     * 外部切换tab
     */
    private fun setTabSelected(index: Int, notify: Boolean) {
        // Same index means no state change, only onTabReselected when notify is set. For example,
        // with tab 1 selected, clicking tab 1 again reports a reselect of position 1.
        if (selectedTabIndex == index) {
            if (notify) {
                getTabItem(index)?.let {
                    tabSelectedListener?.onTabReselected(
                        AMUITabItem(index, it)
                    )
                }
            }
            return
        }
        // The old index is captured before the update, so the unselect event carries the previous
        // position.
        val oldIndex = selectedTabIndex
        val oldItemTab = getTabItem(selectedTabIndex)
        val currentItemTab = getTabItem(index)
        // Only an index that resolves to a tab view is stored. For index 5, selectedTabIndex stays
        // put, yet with notify set the old tab still gets onTabUnselected and no onTabSelected
        // follows.
        currentItemTab?.let {
            selectedTabIndex = index
        }
        if (notify) {
            oldItemTab?.let {
                tabSelectedListener?.onTabUnselected(AMUITabItem(oldIndex, it))
            }
            currentItemTab?.let {
                tabSelectedListener?.onTabSelected(AMUITabItem(index, it))
            }
        }
    }

    /**
     * Looks the tab up by id first and falls back to the child at the same position; any other
     * index, including -1, yields null.
     */
    private fun getTabItem(index: Int): AMUIMemberListTabItemView? {
        return when (index) {
            INDEX_VIEW_ALL -> {
                var view = findViewById<AMUIMemberListTabItemView>(R.id.tabAll)
                if (view == null) {
                    view = getChildAt(INDEX_VIEW_ALL) as? AMUIMemberListTabItemView
                }
                view
            }
            INDEX_VIEW_APPLY -> {
                var view = findViewById<AMUIMemberListTabItemView>(R.id.tabApply)
                if (view == null) {
                    view = getChildAt(INDEX_VIEW_APPLY) as? AMUIMemberListTabItemView
                }
                view
            }
            else -> {
                null
            }
        }
    }


    fun setViewUpdater(updater: AMUICustomViewUpdater) {
        this.viewUpdater = updater
    }

    /**
     * Can be called from any thread: off the main thread the update is posted through
     * scheduleMain, since view properties must change on the UI thread.
     */
    fun notifyDataSourceChanged() {
        // 允许跨线程更新
        if (isInMainThread()) {
            updateDataSource()
        } else {
            scheduleMain {
                updateDataSource()
            }
        }

    }

    private fun updateDataSource() {
        // Without a pager or an adapter there is nothing to mirror, so the call does nothing.
        val safeViewPager = relatedViewPager ?: return
        val safeViewPagerAdapter = safeViewPager.adapter ?: return
        // One page means only the all tab applies, so the apply tab is GONE and only tab 0 goes to
        // the updater. With two or more pages, both tabs are shown and updated, index 0 first.
        if (safeViewPagerAdapter.count == 1) {
            getTabItem(INDEX_VIEW_APPLY)?.visibility = View.GONE
            //取消切分割线
            getTabItem(INDEX_VIEW_SEPARATE)?.visibility = View.GONE
            //自定义展示
            safeViewPager.let {
                viewUpdater?.let { vu ->
                    getTabItem(INDEX_VIEW_ALL)?.let { view ->
                        vu.updateView(INDEX_VIEW_ALL, view)
                    }
                }
            }

        } else {
            getTabItem(INDEX_VIEW_APPLY)?.visibility = View.VISIBLE
            //展示分割线
            getTabItem(INDEX_VIEW_SEPARATE)?.visibility = View.VISIBLE
            //自定义展示
            safeViewPager.let {
                viewUpdater?.let { vu ->
                    getTabItem(INDEX_VIEW_ALL)?.let { view ->
                        vu.updateView(INDEX_VIEW_ALL, view)
                    }

                    getTabItem(INDEX_VIEW_APPLY)?.let { view ->
                        vu.updateView(INDEX_VIEW_APPLY, view)
                    }
                }
            }
        }
        // Forces a redraw so that changes made by the updater appear.
        getTabItem(INDEX_VIEW_ALL)?.invalidate()
        getTabItem(INDEX_VIEW_APPLY)?.invalidate()

        // The first data load selects tab 0 without notifying, so listeners get no callback for
        // the initial state.
        if (selectedTabIndex == -1) {
            setTabSelected(INDEX_VIEW_ALL, false)
        }
    }


    fun addOnTabSelectedListener(onTabSelectedListener: AMUIOnTabSelectedListener) {
        tabSelectedListener = onTabSelectedListener
    }

    /**
     * Exposes the same lookup, returning null for any index other than 0 or 1.
     */
    fun getTabAt(index: Int): AMUIMemberListTabItemView? {
        return getTabItem(index)
    }

    /**
     * Inner class, so each item belongs to this layout instance; position is the tab index and
     * customView is the tab's view.
     */
    inner class AMUITabItem(val position: Int, val customView: View)

    interface AMUIOnTabSelectedListener {
        fun onTabSelected(tab: AMUIMeetingMemberTabLayout.AMUITabItem)

        fun onTabUnselected(tab: AMUIMeetingMemberTabLayout.AMUITabItem)

        fun onTabReselected(tab: AMUIMeetingMemberTabLayout.AMUITabItem)
    }

}
