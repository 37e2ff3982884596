/*
 * Provides the base adapter for a paged grid of meeting video renders, a view holder that binds
 * one client to a render helper and turns taps into click callbacks, and an item decoration that
 * spaces the grid cells. Callers get a concrete adapter only through the factory, which returns an
 * AMUIRenderListAdapter. A holder's callback stays null until setClient is called, so taps before
 * that are dropped. The decoration starts observing screen orientation forever when it is built,
 * so release must be called to stop that.
 */
package com.alibaba.alimeeting.uisdk.detail.renders

import android.content.Context
import android.graphics.Rect
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIPageRecyclerView
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIPagerGridLayoutManager
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.render.AMSDKEglBase

abstract class AMUIBaseRenderAdapter : RecyclerView.Adapter<AMUIBaseRenderAdapter.AMUIRenderHolder>() {
    /**
     * Each constant carries its cell count as size, from 3 down to 1.
     */
    enum class AMUISpanSize(val size: Int) {
        THREE(3), TWO(2), ONE(1)
    }
    /**
     * renderHelper is a var, so the helper behind a holder can be replaced after construction.
     */
    class AMUIRenderHolder(itemView: View, var renderHelper: AMUIRenderLayoutHelper) :
        RecyclerView.ViewHolder(itemView), View.OnTouchListener {
        private var callback: IAMUIRenderItemClickListener? = null
        /**
         * Built lazily, on the first touch, with the item view's context.
         */
        private val gestureDetector: GestureDetector by lazy {
            GestureDetector(itemView.context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    // adapterPosition can be RecyclerView.NO_POSITION (-1) if the holder is no
                    // longer bound, so listeners receive that value as it is.
                    callback?.onRenderClientSingleClick(adapterPosition, renderHelper.meetingClient)
                    return super.onSingleTapConfirmed(e)
                }
                override fun onDoubleTap(e: MotionEvent): Boolean {
                    callback?.onRenderClientDoubleClick(adapterPosition, renderHelper.meetingClient, itemView)
                    return super.onDoubleTap(e)
                }

                override fun onDoubleTapEvent(e: MotionEvent): Boolean {
                    return super.onDoubleTapEvent(e)
                }
            })
        }

        init {
            itemView.setOnTouchListener(this)
        }

        /**
         * Returning true consumes every event, so the detector sees the whole down/up/down
         * sequence it needs to tell a double tap from a single tap; the view's own onTouchEvent is
         * then not run.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            gestureDetector.onTouchEvent(event)
            return true
        }


        /**
         * Only the listener is kept here; the rest goes to the helper, which takes eglBase before
         * renderSize.
         */
        fun setClient(
            context: Context?,
            client: AMSDKMeetingClient?,
            renderSize: Int,
            visible: Boolean,
            eglBase: AMSDKEglBase,
            listener: IAMUIRenderItemClickListener?
        ) {
            this.callback = listener
            renderHelper.setClient(context, client, eglBase, renderSize, visible)
        }

        fun release() {
            renderHelper.release()
        }
    }

    companion object {
        const val TAG = "RenderListAdapter"
        fun createAdapter(context: Context, eglContext: AMSDKEglBase, layoutManager: AMUIPagerGridLayoutManager,recyclerView: AMUIPageRecyclerView, meetingClients: AMUIGridMeetingClients): AMUIBaseRenderAdapter {
            return AMUIRenderListAdapter(context, eglContext, layoutManager,recyclerView, meetingClients)
        }
    }

    abstract fun addClient(client: AMSDKMeetingClient?)
    abstract fun removeClient(client: AMSDKMeetingClient)
    abstract fun setRenderListClickListener(clickListener: IAMUIRenderItemClickListener?)
    abstract fun updateClient(client: AMSDKMeetingClient?, checkVideo: Boolean = false)
    abstract fun getClientIndex(client: AMSDKMeetingClient?): Int
    abstract fun curRenderRow(): Int
    abstract fun curRenderCol(): Int
    abstract fun onPageResume()
    abstract fun onPagePause()
    abstract fun updateSpanCount()
    abstract fun addClients(clients: List<AMSDKMeetingClient>)
    abstract fun removeClients(clients: List<AMSDKMeetingClient>)
    abstract fun onMeetingJoined()
    abstract fun onVisiblePageChanged(lastPageIndex: Int , newPageIndex: Int)

    /**
     * gridSpacePx is the gap between cells; gridSize is the number of columns and must be
     * positive, because it is used as a modulus.
     */
    class AMUIGridItemDecoration(private val gridSpacePx: Int, private var gridSize: Int) :RecyclerView.ItemDecoration() {
        fun setGridSize(gridSize: Int) {
            this.gridSize = gridSize
        }

        private var mNeedLeftSpacing = false
        private var pageSize = 0 // 页数
        private var clientSize = 0 //总人数
        private var isLandSpace: Boolean = AMUISessionManager.isScreenLand() //当前全局横竖屏

        fun updateClientSize(count:Int) {
            clientSize = count
            // Integer division plus one, so a count equal to ITEM_PER_PAGE gives 2 pages and 0
            // clients give 1.
            pageSize = clientSize / AMUIGridMeetingClients.ITEM_PER_PAGE + 1
        }

        fun release() {
            AMUISessionManager.screenOrientationLiveData.removeObserver(landSpaceObserver)
        }
        // With gridSize 3 and gridSpacePx 10, position 0 gets left 0, right 10; position 1 is a
        // middle cell after a first column, so it gets left 0 and right 0; position 2 gets left
        // 10, right 0. Each row is then 10 px wide in gaps, with none on its outer edges. The
        // first row has no top gap.
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = (view.layoutParams as RecyclerView.LayoutParams).viewAdapterPosition
            if (position < gridSize) {
                outRect.top = 0
            } else {
                outRect.top = gridSpacePx
            }
            outRect.bottom = 0
            if (position % gridSize == 0) { //第一列
                outRect.left = 0
                outRect.right = gridSpacePx
                // mNeedLeftSpacing carries state between calls, so middle-column results depend on
                // cells being offset in position order.
                mNeedLeftSpacing = true
            } else if ((position + 1) % gridSize == 0) { //最后一列
                mNeedLeftSpacing = false
                outRect.right = 0
                outRect.left = gridSpacePx
            } else if (mNeedLeftSpacing) {
                outRect.left = gridSpacePx - gridSpacePx
                if ((position + 2) % gridSize == 0) {
                    outRect.right = gridSpacePx - gridSpacePx
                } else {
                    outRect.right = gridSpacePx / 2
                }
            } else {
                mNeedLeftSpacing = false
                outRect.left = gridSpacePx / 2
                if ((position + 2) % gridSize == 0) {
                    outRect.right = gridSpacePx - gridSpacePx
                } else {
                    outRect.right = gridSpacePx / 2
                }
            }
        }
        // Null emissions are ignored and the last known orientation is kept.
        private val landSpaceObserver = Observer<Boolean>{
            it?: return@Observer
            isLandSpace = it
        }
        // Runs after landSpaceObserver is initialized, because property initializers and init
        // blocks run in declaration order.
        init {
            AMUISessionManager.screenOrientationLiveData.observeForever(landSpaceObserver)
        }
    }
}
