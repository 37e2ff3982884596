/*
 * Groups Android environment queries with a cached IP address lookup. isDebuggable,
 * hasCameraPermission and getNetworkStatus read the given Context and fall back to false or "NONE"
 * when the Context is null or the query fails. getIpAddress walks the network interfaces directly,
 * and getCachedIpAddress wraps it in a one-minute cache held in two fields of this singleton.
 */
package com.obravex.meeting.impl.utils

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import android.text.TextUtils

import androidx.core.content.ContextCompat

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException

import kotlin.jvm.JvmStatic

object AMSDKSystemUtils {
    /**
     * A null Context yields flags 0, so the result is false; any exception also maps to false.
     */
    @JvmStatic
    fun isDebuggable(context: Context?): Boolean {
        return try {
            ((context?.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns false for a null Context without calling the permission check.
     */
    @JvmStatic
    fun hasCameraPermission(context: Context?): Boolean {
        return context != null && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Wall-clock time in ms of the last synchronous query or scheduled refresh; written only by
     * getCachedIpAddress.
     */
    private var lastIpQueryTime = 0L

    /**
     * Last known address; written both on the calling thread and by the task passed to scheduleIo.
     */
    private var curIpAddress: String? = null

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order and skips IPv6
     * addresses entirely. Returns null when no such address exists or a SocketException is thrown.
     */
    fun getIpAddress(): String? {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val enumInetAddresses = networkInterface.inetAddresses
                while (enumInetAddresses.hasMoreElements()) {
                    val inetAddress = enumInetAddresses.nextElement()
                    if (inetAddress.isLoopbackAddress) {
                        continue
                    }
                    if (inetAddress is Inet4Address) {
                        return  inetAddress.hostAddress
                    }
                }
            }
        }
        catch (e: SocketException){
        }
        return null
    }

    /**
     * A null or empty cache is filled synchronously on the calling thread, and a failed lookup
     * leaves it null, so the next call tries again. Example: filled at t=0 s, a call at t=30 s
     * returns the cache, and one at t=61 s returns the old value and schedules a refresh. The
     * timestamp is reset first, so calls until t=121 s schedule nothing more.
     */
    fun getCachedIpAddress(): String? {
        if (TextUtils.isEmpty(curIpAddress)) {
            lastIpQueryTime = System.currentTimeMillis()
            curIpAddress = getIpAddress()
        } else if (System.currentTimeMillis() - lastIpQueryTime > 60*1000L){
            // cached value is older than a minute: refresh it in the background, return the old one now
            lastIpQueryTime = System.currentTimeMillis()
            AMSDKSchedulerUtils.scheduleIo({
                curIpAddress = getIpAddress()
            })
        }

        return curIpAddress
    }

    /**
     * Wi-Fi is checked first by network type. For other connected networks, the subtype is mapped
     * to a generation label. A missing Context, manager or connection leaves networkType at -1,
     * which falls into else and yields "NONE".
     */
    fun getNetworkStatus(context: Context?): String {
        return try {
            val connMgr =
                context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val networkInfo = connMgr?.activeNetworkInfo
            var networkType = -1
            if (networkInfo != null && networkInfo.isConnected) {
                // 判断当前网络是否已经连接
                if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                    return "WiFi"
                } else {
                    networkType = networkInfo.subtype
                }
            }
            when (networkType) {
                TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_EVDO_B,
                TelephonyManager.NETWORK_TYPE_EHRPD,
                TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_UMTS -> {
                    "3G"
                }
                TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_GPRS,
                TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_IDEN -> {
                    "2G"
                }
                // Any subtype not listed here also maps to "NONE", the same result as having no
                // connection.
                TelephonyManager.NETWORK_TYPE_LTE -> {
                    "4G"
                }
                else -> "NONE"
            }
        } catch (e: Exception) {
            "NONE"
        }
    }
}
