/*
 * Runs the in-meeting chat screen: a message list, an input box with a send button, and a button
 * that jumps to new messages. Outgoing text goes to the current session manager and is also pushed
 * into AMUIChatMsgManager as the user's own message; that manager then calls onMessageAdded to
 * append rows. Chat permission is settled once in onCreate, and later permission events can change
 * it. The first settling also loads the stored history on the next idle pass. A keyboard monitor
 * on the decor view and the meeting-finish event scroll the list or close the screen.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.os.MessageQueue
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.onActivityPageEvent
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIMeetingBaseActivity
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIConfigCenter
import com.alibaba.alimeeting.uisdk.event.AMUIEventManager
import com.alibaba.alimeeting.uisdk.event.AMUIMeetingFinishEvent
import com.alibaba.alimeeting.uisdk.widget.AMUIStandardTitleBar
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.host.AMSDKMeetingPermission
import com.obravex.meeting.api.host.AMSDKMeetingPermissionCallBack

class AMUIMeetingChatActivity : AMUIMeetingBaseActivity(), IAMUIMessageAddedListener, AMUIKeyBoardStatusObserver {


    private var keyboardMonitor: AMUIKeyBoardMonitor? = null

    /**
     * Kept as a field so onMessageAdded can ask for the last visible row when deciding whether to
     * show the new-message button.
     */
    private val listLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

    /**
     * Any meeting-finish event closes the chat screen, whatever the event's content.
     */
    private val meetingFinishReceiver = object : Observer<AMUIMeetingFinishEvent> {
        override fun onChanged(meetingFinishEvent: AMUIMeetingFinishEvent?) {
            finish()
        }
    }

    /**
     * Pushed permission updates pass false for setListener, so they only toggle the input state
     * and never reload the message list.
     */
    private var meetingPermissionReceiver: Observer<AMSDKMeetingPermission> = Observer { meetingPermission ->
        if (meetingPermission == null) {
            return@Observer
        }

        updateMeetingChatPermission(meetingPermission.chat, false)
    }

    private val chatAdapter: AMUIChatViewAdapter by lazy {
        AMUIChatViewAdapter(LayoutInflater.from(this@AMUIMeetingChatActivity))
    }

    /**
     * Resolved on first use; falls back to an empty name when there is no current manager or
     * publisher client.
     */
    private val publisherName: String by lazy {
        AMUISessionManager.getCurManager()?.publisherClient?.name
            ?: ""
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cloud_meeting_chat)

        // Stops the soft keyboard from opening by itself when the screen appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        findViewById<AMUIStandardTitleBar>(R.id.titleBar).setOnActionListener(object :
            AMUIStandardTitleBar.OnActionListener {
            override fun onActionClicked(v: View?, action: Int) {
                if (action == AMUIStandardTitleBar.ACTION_BACK || action == 4) {
                    onBackPressed()
                }
            }
        })


        // The monitor registers its own global layout listener in its init block, so creating it
        // here is enough to start tracking.
        keyboardMonitor = AMUIKeyBoardMonitor(window.decorView).apply {
            statusObserver = this@AMUIMeetingChatActivity
        }


        AMUIEventManager.instance()?.meetingFinishEvent()?.observe(this, meetingFinishReceiver)

        AMUIEventManager.instance()?.meetingPermission?.observe(this, meetingPermissionReceiver)


        findViewById<RecyclerView>(R.id.chatList).layoutManager = listLayoutManager
        findViewById<RecyclerView>(R.id.chatList).adapter = chatAdapter
        findViewById<RecyclerView>(R.id.chatList).apply {
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Once the list cannot scroll further down, the user has reached the latest
                    // message, so the jump button is no longer needed.
                    if (!recyclerView.canScrollVertically(1)) {
                        this@AMUIMeetingChatActivity.findViewById<Button>(R.id.btnNewMessage).visibility = View.GONE
                    }
                }
            })
        }


        findViewById<EditText>(R.id.editMessage).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Send stays disabled while the input is empty, and the click handler checks again
            // before sending.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<TextView>(R.id.btnSendMessage).apply {
                    this.isEnabled = !TextUtils.isEmpty(s)
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        findViewById<TextView>(R.id.btnSendMessage).setOnClickListener {
            val text = findViewById<EditText>(R.id.editMessage).text.toString()
            if (TextUtils.isEmpty(text)) {
                return@setOnClickListener
            }

            val message = AMSDKChatMessage()
            message.text = text
            message.timestamp = System.currentTimeMillis()
            message.type = "plainText"
            // The send callback is null, so the local echo below happens whether or not delivery
            // succeeds.
            AMUISessionManager.getCurManager()?.sendChatMessage(message, null)

            val wrapper = AMUIChatMessageWrapper(message, true, publisherName)
            // The message is marked as outgoing and added locally, which reaches onMessageAdded
            // through the registered listener.
            AMUIChatMsgManager.instance()?.onChatMessage(wrapper)

            findViewById<EditText>(R.id.editMessage).setText("")
            moveToBottom()

            onActivityPageEvent(this@AMUIMeetingChatActivity, "SendChat")
        }

        findViewById<Button>(R.id.btnNewMessage).setOnClickListener() {
            moveToBottom()
        }

        // When direct chat is allowed no host query is made. Otherwise the host's answer decides,
        // and a failure disables chat.
        if (AMUIConfigCenter.checkCouldChatDirectly()) {
            updateMeetingChatPermission(true, true)
        } else {
            AMUISessionManager.getCurManager()?.hostManager?.getMeetingPermission(object :
                AMSDKMeetingPermissionCallBack {
                override fun onSuccess(permission: AMSDKMeetingPermission) {
                    updateMeetingChatPermission(permission.chat, true)
                }

                override fun onFailed(code: String, errMsg: String?) {
                    updateMeetingChatPermission(false, true)
                }
            })
                ?: updateMeetingChatPermission(false, true)
        }
    }

    /**
     * Registers this activity as the message listener on every call. Only when setListener is true
     * does it queue a one-shot idle handler. That handler replaces the adapter data with the
     * manager's full history after the main queue goes idle, then scrolls to the end. Returning
     * false removes the handler after one run.
     */
    private fun updateMeetingChatPermission(canChat: Boolean, setListener: Boolean) {
        findViewById<EditText>(R.id.editMessage).isEnabled = canChat

        val manager = AMUIChatMsgManager.instance()
        manager?.setMessageListener(this)
        if (setListener) {
            Looper.myQueue().addIdleHandler(object : MessageQueue.IdleHandler {
                override fun queueIdle(): Boolean {
                    manager?.apply {
                        chatAdapter.setData(this.getChatMessages().toMutableList())
                    }
                    moveToBottom()
                    return false
                }
            })
        }

        if (canChat) {
            findViewById<TextView>(R.id.btnSendMessage).visibility = View.VISIBLE
            findViewById<EditText>(R.id.editMessage).setHint(R.string.meeting_chat_input_tips)
        } else {
            findViewById<TextView>(R.id.btnSendMessage).visibility = View.GONE
            // Disabling the box alone would leave an open keyboard on screen, so it is hidden
            // explicitly.
            hideKeyboard(this, findViewById<EditText>(R.id.editMessage))
            findViewById<EditText>(R.id.editMessage).setHint(R.string.cloud_meeting_chat_tips_permission_denied)
        }

    }

    override fun onKeyboardStatusChanged(showing: Boolean) {
        if (showing) {
            moveToBottom()
        }
    }


    /**
     * Scrolls only when there are at least two rows; with five rows it scrolls to position 4,
     * while with one row nothing moves. The jump button is hidden either way.
     */
    private fun moveToBottom() {
        findViewById<Button>(R.id.btnNewMessage).visibility = View.GONE
        val lastPosition = chatAdapter.itemCount - 1
        if (lastPosition > 0) {
            findViewById<RecyclerView>(R.id.chatList).smoothScrollToPosition(lastPosition)
        }
    }

    /**
     * Detaches both callbacks so the shared message manager and the layout monitor stop calling
     * into a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        AMUIChatMsgManager.instance()?.setMessageListener(null)
        keyboardMonitor?.statusObserver = null
    }


    /**
     * After appending, itemCount is n. The button shows when the row before the new one is off
     * screen. For example, with n = 10 and last visible 7, 7 < 8 shows it. With last visible 8 it
     * becomes INVISIBLE, which keeps its layout space, unlike GONE.
     */
    override fun onMessageAdded(msgWrapper: AMUIChatMessageWrapper) {
        chatAdapter.appendData(msgWrapper)
        if (listLayoutManager.findLastVisibleItemPosition() < chatAdapter.itemCount - 2) {
            findViewById<Button>(R.id.btnNewMessage).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.btnNewMessage).visibility = View.INVISIBLE
        }
    }

    companion object {


        /**
         * 隐藏软键盘
         */
        private fun hideKeyboard(context: Context, view: View) {
            val im = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            im.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun getPageName(): String {
        return "Page_MeetingChat"
    }

    /**
     * Detects the keyboard from changes in the window's visible height. The first layout only
     * records a baseline. A drop of more than 200 px reports showing, and a rise of more than 200
     * px reports hidden; each report resets the baseline. For example, 2000 to 1200 reports
     * showing, then 1200 to 2000 reports hidden. Smaller changes are ignored and leave the
     * baseline untouched.
     */
    private class AMUIKeyBoardMonitor(val rootView: View) :
        ViewTreeObserver.OnGlobalLayoutListener {
        private var rootViewVisibleHeight //纪录根视图的显示高度
                = 0
        private var rect: Rect
        internal var statusObserver: AMUIKeyBoardStatusObserver? = null
        override fun onGlobalLayout() {//获取当前根视图在屏幕上显示的大小

            rootView.getWindowVisibleDisplayFrame(rect)
            val visibleHeight = rect.height()
            if (rootViewVisibleHeight == 0) {
                rootViewVisibleHeight = visibleHeight
                return
            }
            //根视图显示高度没有变化，可以不用做出布局调整
            if (rootViewVisibleHeight == visibleHeight) {
                return
            }
            //根视图显示高度变小，超过200，可以看做键盘显示了
            if (rootViewVisibleHeight - visibleHeight > 200) {
                rootViewVisibleHeight = visibleHeight
                statusObserver?.onKeyboardStatusChanged(true)
                return
            }
            //根视图显示高度变大，超过200比较多，可以看做键盘隐藏了
            if (visibleHeight - rootViewVisibleHeight > 200) {
                rootViewVisibleHeight = visibleHeight
                statusObserver?.onKeyboardStatusChanged(false)
                return
            }
        }

        init {
            rect = Rect()
            // Registration happens here, so every monitor instance starts receiving layout
            // callbacks as soon as it is constructed.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this)
        }
    }
}
