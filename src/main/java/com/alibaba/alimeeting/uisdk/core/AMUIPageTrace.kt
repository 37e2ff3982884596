/*
 * These top-level helpers forward page-start, page-end and custom events for activities, fragments
 * and modules to the page tracker held by AliMeetingUIManager. Page names come from activityName
 * and fragmentPageName, which use a page's own declared name when it has one and otherwise its
 * simple class name. Every forwarding call uses a safe call on getPageTracker(), so when no
 * tracker is set the event is dropped without error. Overloads that take a single value wrap it in
 * a one-entry map before forwarding.
 */
package com.alibaba.alimeeting.uisdk.core

import android.app.Activity

import androidx.fragment.app.Fragment

import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIBaseBottomSheetFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIBaseFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.IAMUINamedPage

/**
 * params defaults to null and is handed to the tracker unchanged.
 */
fun onModuleCustomEvent(module: String, event: String, params: HashMap<String, String>?=null){
    AliMeetingUIManager.getPageTracker()?.onCustomEvent(module, event, params)
}

fun onModulePageEvent(module:String, eventName:String){
    AliMeetingUIManager.getPageTracker()?.onPageEvent(module,eventName,null)
}

/**
 * For example, key "from" with param "menu" is sent as mapOf("from" to "menu").
 */
fun onModulePageEvent(module:String, eventName:String, key:String, param:String){
    AliMeetingUIManager.getPageTracker()?.onPageEvent(module,eventName,mapOf(key to param))
}

fun onModulePageEvent(module:String, eventName:String, map:Map<String,String>){
    AliMeetingUIManager.getPageTracker()?.onPageEvent(module,eventName,map)
}

/**
 * 页面名：[IAMUINamedPage]取其pageName，否则取类名。
 */
val Activity.activityName : String
         get() = when (this) {
            is IAMUINamedPage -> getPageName()
            else -> this::class.java.simpleName
        }

/**
 * Fragment页面名：[AMUIBaseFragment]或[AMUIBaseBottomSheetFragment]取其fragmentName，否则取类名。
 */
val Fragment.fragmentPageName : String
        get() = when (this) {
            is AMUIBaseFragment -> getFragmentName()
            is AMUIBaseBottomSheetFragment -> getFragmentName()
            else -> this::class.java.simpleName
        }


fun onFragmentCreated(fragment: Fragment) {
}

fun onFragmentStarted(fragment: Fragment) {
}

fun onFragmentResume(fragment: Fragment) {
}

fun onFragmentPaused(fragment: Fragment) {
}

/**
 * The tracker receives both the fragment object and its resolved page name.
 */
fun onFragmentPageStart(fragment: Fragment){
    AliMeetingUIManager.getPageTracker()?.onPageStart(fragment,fragment.fragmentPageName)
}

fun onFragmentPageEnd(fragment: Fragment){
    AliMeetingUIManager.getPageTracker()?.onPageEnd(fragment,fragment.fragmentPageName)
}

fun onFragmentPageEvent(fragment: Fragment, eventName: String){
    AliMeetingUIManager.getPageTracker()?.onPageEvent(fragment.fragmentPageName,eventName,null)
}

fun onFragmentPageEvent(fragment: Fragment, eventName: String, param:String){
    // When no key is given, the value is stored under "arg". For example, param "x" is sent as
    // {arg=x}.
    AliMeetingUIManager.getPageTracker()?.onPageEvent(fragment.fragmentPageName,eventName, mapOf("arg" to param))
}

fun onFragmentPageEvent(fragment: Fragment, eventName: String, key:String, param:String){
    AliMeetingUIManager.getPageTracker()?.onPageEvent(fragment.fragmentPageName,eventName, mapOf(key to param))
}

fun onFragmentPageEvent(fragment: Fragment, eventName: String, map:Map<String,String>){
    AliMeetingUIManager.getPageTracker()?.onPageEvent(fragment.fragmentPageName,eventName,map)
}

/**
 * true sends a page start and false sends a page end, and both use the same fragmentPageName.
 */
fun onFragmentVisibleChange(fragment: Fragment, isVisibleToUser: Boolean){
    if (isVisibleToUser){
        onFragmentPageStart(fragment)
    }else{
        onFragmentPageEnd(fragment)
    }
}

/**
 * Like the fragment version, this passes the activity object as well as its resolved name to
 * onPageStart.
 */
fun onActivityPageStart(activity: Activity){
    AliMeetingUIManager.getPageTracker()?.onPageStart(activity,activity.activityName)
}

fun onActivityPageEnd(activity: Activity){
    AliMeetingUIManager.getPageTracker()?.onPageEnd(activity,activity.activityName)
}

fun onActivityPageEvent(activity: Activity, eventName: String){
    AliMeetingUIManager.getPageTracker()?.onPageEvent(activity.activityName,eventName,null)
}

fun onActivityPageEvent(activity: Activity, eventName: String, param:String){
    AliMeetingUIManager.getPageTracker()?.onPageEvent(activity.activityName,eventName,mapOf("arg" to param))
}

fun onActivityPageEvent(activity: Activity, eventName: String, key:String, param:String){
    AliMeetingUIManager.getPageTracker()?.onPageEvent(activity.activityName,eventName,mapOf(key to param))
}

fun onActivityPageEvent(activity: Activity, eventName: String, map:Map<String,String>){
    AliMeetingUIManager.getPageTracker()?.onPageEvent(activity.activityName,eventName,map)
}
