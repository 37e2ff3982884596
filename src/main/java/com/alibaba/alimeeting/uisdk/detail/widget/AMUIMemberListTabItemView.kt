/*
 * A tab header for a member list that inflates its own layout with a title, a new flag and a
 * selection underline, then switches them between selected and unselected looks. Selection paints
 * the underline and the title in one colour and hides the new flag. The selected state is not kept
 * in a field: isItemSelected reads it back from the underline's visibility. Horizontal padding is
 * fixed in the constructor, and the height is forced to match the parent once the view has been
 * laid out.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.utils.toPx
import kotlinx.android.synthetic.main.layout_cloud_meeting_member_list_tab_item.view.*

/**
 * AMUIMemberListTabItemView for member list
 */
class AMUIMemberListTabItemView : RelativeLayout {

  constructor(context: Context) : this(context, null)

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    LayoutInflater
        .from(context)
        .inflate(R.layout.layout_cloud_meeting_member_list_tab_item, this, true)
    // Sixteen is converted by toPx for the left and right padding, and vertical padding stays
    // zero.
    val padding = 16.toPx(context)
    setPadding(padding, 0, padding, 0)
    // The change is posted because layoutParams is assigned by the parent only after the view is
    // added, so it is not available inside the constructor.
    post {
      this@AMUIMemberListTabItemView.layoutParams.apply {
        height = RelativeLayout.LayoutParams.MATCH_PARENT
      }
    }
  }

  fun setTitle(resId: Int) {
    findViewById<TextView>(R.id.tabTitle).setText(resId)
  }

  fun setTitle(title: String) {
    val tabTitle: TextView = findViewById(R.id.tabTitle)
    tabTitle.text = title
  }

  fun showNewFlag(show: Boolean) {
    if (show) {
      tabNewFlag.visibility = View.VISIBLE
    } else {
      tabNewFlag.visibility = View.GONE
    }
  }

  // Unselected uses INVISIBLE rather than GONE, so the underline keeps its space and the title
  // does not shift when tabs switch.
  fun setItemSelect(select: Boolean) {
    val color = if (select)
      ContextCompat.getColor(context, R.color.cloud_meeting_member_list_tab_select)
    else
      ContextCompat.getColor(context, R.color.cloud_meeting_member_list_tab_unSelect)
    findViewById<View>(R.id.tabSelectFlag).setBackgroundColor(color)
    findViewById<TextView>(R.id.tabTitle).setTextColor(color)
    if (select) {
      tabSelectFlag.visibility = View.VISIBLE
      showNewFlag(false)
    } else {
      tabSelectFlag.visibility = View.INVISIBLE
    }
  }

  fun isItemSelected(): Boolean {
    return tabSelectFlag.visibility == View.VISIBLE
  }

  // True aligns the children to the start edge and false to the end edge.
  fun setOrientation(start: Boolean) {
    if (start) {
      this.setHorizontalGravity(Gravity.START)
    } else {
      this.setHorizontalGravity(Gravity.END)
    }
  }
}
