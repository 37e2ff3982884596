/*
 * Extension helpers that read the active network from ConnectivityManager to report whether it is
 * connected, whether it is Wi-Fi, its type number, and a coarse label. The functions on a nullable
 * Context accept a null receiver. The others cast the service directly and assume it is present.
 */
package com.alibaba.alimeeting.uisdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager

/**
 * A null receiver, a missing service or no active network all give false.
 */
fun Context?.isNetworkAvailable(): Boolean =
  (this?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected
    ?: false

fun Context.isWifiEnabled(): Boolean {
  val cm = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  if (cm.activeNetworkInfo != null && cm.activeNetworkInfo.state == NetworkInfo.State.CONNECTED &&
    cm.activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {
    return true
  }
  return false

}

fun Context.isWifi(): Boolean {
  return getNetWorkType() == ConnectivityManager.TYPE_WIFI
}

fun Context.getNetWorkType(): Int {
  val cm: ConnectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  // Returns -1 when there is no active network, so isWifi is false in that case.
  return cm.activeNetworkInfo?.type ?: -1
}

fun Context?.getNetworkStatus(): String {
  try {
    val activeNetworkInfo = (this?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo
    // Wi-Fi returns early with its own label. A connected mobile network yields its subtype, and
    // no connection yields -1, which falls to NONE below.
    val networkSubtype = if (activeNetworkInfo?.isConnected == true) {
      if (activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {
        return "WiFi"
      } else {
        activeNetworkInfo.subtype
      }
    } else {
      -1
    }
    return when (networkSubtype) {
      TelephonyManager.NETWORK_TYPE_1xRTT,
      TelephonyManager.NETWORK_TYPE_CDMA,
      TelephonyManager.NETWORK_TYPE_EDGE,
      TelephonyManager.NETWORK_TYPE_GPRS,
      TelephonyManager.NETWORK_TYPE_IDEN -> {
        "2G"
      }
      TelephonyManager.NETWORK_TYPE_UMTS,
      TelephonyManager.NETWORK_TYPE_EHRPD,
      TelephonyManager.NETWORK_TYPE_EVDO_0,
      TelephonyManager.NETWORK_TYPE_EVDO_A,
      TelephonyManager.NETWORK_TYPE_EVDO_B,
      TelephonyManager.NETWORK_TYPE_HSDPA,
      TelephonyManager.NETWORK_TYPE_HSPA,
      TelephonyManager.NETWORK_TYPE_HSPAP,
      TelephonyManager.NETWORK_TYPE_HSUPA -> {
        "3G"
      }
      TelephonyManager.NETWORK_TYPE_LTE -> {
        "4G"
      }
      else -> {
        "NONE"
      }
    }
  } catch (e: Exception) {
  }
  // Reached only when an exception was swallowed above, because every branch of the when returns.
  return "NONE"
}
