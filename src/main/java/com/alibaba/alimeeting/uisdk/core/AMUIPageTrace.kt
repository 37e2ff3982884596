package com.alibaba.alimeeting.uisdk.core

import android.app.Activity

import androidx.fragment.app.Fragment

import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIBaseBottomSheetFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIBaseFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.IAMUINamedPage

/**
 * Every helper in this file does nothing when getPageTracker() returns null, so tracking is
 * optional.
 */
fun onModuleCustomEvent(module: String, event: String, params: HashMap<String, String>?=null){
    AliMeetingUIManager.getPageTracker()?.onCustomEvent(module, event, params)
}

fun onModulePageEvent(module:String, eventName:String){
    AliMeetingUIManager.getPageTracker()?.onPageEvent(module,eventName,null)
}

/**
 * The single key/param overloads wrap the pair in a one-entry map.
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
            is IAMUINamedPage -> pageName
            else -> this::class.java.simpleName
        }

/**
 * Fragment页面名：[AMUIBaseFragment]或[AMUIBaseBottomSheetFragment]取其fragmentName，否则取类名。
 */
val Fragment.fragmentPageName : String
        get() = when (this) {
            is AMUIBaseFragment -> fragmentName
            is AMUIBaseBottomSheetFragment -> fragmentName
            else -> this::class.java.simpleName
        }


/**
 * Empty lifecycle hooks: calling them records nothing.
 */
fun Fragment.onFragmentCreated() {
}

fun Fragment.onFragmentStarted() {
}

fun Fragment.onFragmentResume() {
}

fun Fragment.onFragmentPaused() {
}

/**
 * Start and end both use fragmentPageName, so the tracker receives the same name for both. The
 * name is recomputed on every call.
 */
fun Fragment.onFragmentPageStart(){
    AliMeetingUIManager.getPageTracker()?.onPageStart(this,fragmentPageName)
}

fun Fragment.onFragmentPageEnd(){
    AliMeetingUIManager.getPageTracker()?.onPageEnd(this,fragmentPageName)
}

fun Fragment.onFragmentPageEvent(eventName: String){
    AliMeetingUIManager.getPageTracker()?.onPageEvent(fragmentPageName,eventName,null)
}

/**
 * The single-value overload always stores the value under the key "arg".
 */
fun Fragment.onFragmentPageEvent(eventName: String, param:String){
    AliMeetingUIManager.getPageTracker()?.onPageEvent(fragmentPageName,eventName, mapOf("arg" to param))
}

fun Fragment.onFragmentPageEvent(eventName: String, key:String, param:String){
    AliMeetingUIManager.getPageTracker()?.onPageEvent(fragmentPageName,eventName, mapOf(key to param))
}

fun Fragment.onFragmentPageEvent(eventName: String, map:Map<String,String>){
    AliMeetingUIManager.getPageTracker()?.onPageEvent(fragmentPageName,eventName,map)
}

/**
 * true sends a page start and false a page end. Repeated calls with the same value are not
 * filtered and send the same event again.
 */
fun Fragment.onFragmentVisibleChange(isVisibleToUser: Boolean){
    if (isVisibleToUser){
        onFragmentPageStart()
    }else{
        onFragmentPageEnd()
    }
}

/**
 * activityName gives the pageName of an IAMUINamedPage, otherwise the simple class name.
 */
fun Activity.onActivityPageStart(){
    AliMeetingUIManager.getPageTracker()?.onPageStart(this,activityName)
}

fun Activity.onActivityPageEnd(){
    AliMeetingUIManager.getPageTracker()?.onPageEnd(this,activityName)
}

fun Activity.onActivityPageEvent(eventName: String){
    AliMeetingUIManager.getPageTracker()?.onPageEvent(activityName,eventName,null)
}

/**
 * Same "arg" key as the fragment overload.
 */
fun Activity.onActivityPageEvent(eventName: String, param:String){
    AliMeetingUIManager.getPageTracker()?.onPageEvent(activityName,eventName,mapOf("arg" to param))
}

fun Activity.onActivityPageEvent(eventName: String, key:String, param:String){
    AliMeetingUIManager.getPageTracker()?.onPageEvent(activityName,eventName,mapOf(key to param))
}

fun Activity.onActivityPageEvent(eventName: String, map:Map<String,String>){
    AliMeetingUIManager.getPageTracker()?.onPageEvent(activityName,eventName,map)
}
