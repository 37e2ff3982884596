/*
 * Builds the localized start–end time text for a meeting's detail view from two epoch-millisecond
 * values. formatDetailTime picks one of four layouts by comparing the start with the current year
 * and with the end, then hands each date piece to a private formatter that picks Chinese or
 * English patterns from the cloud_meeting_language_flag string resource. All output goes through
 * the shared SimpleDateFormat fields, which set no timezone of their own and so use the JVM
 * default.
 */
package com.alibaba.alimeeting.uisdk.detail.utils

import android.content.Context

import com.alibaba.alimeeting.uisdk.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object AMUIMeetingFormat {
    /**
     * Chinese patterns write 年, 月 and 日 as literal characters; English ones use abbreviated month
     * names.
     */
    private val mCnYearFormat = SimpleDateFormat("yyyy年M月d日", Locale.CHINA)
    private val mEnYearFormat = SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH)
    /**
     * 24-hour clock, so times read like 09:05 or 18:30 in either language.
     */
    private val mHourFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
    private val mEnWeekFirstFormat = SimpleDateFormat("EEE, MMM d", Locale.ENGLISH)
    private val mCnWeekFirstFormat = SimpleDateFormat("EE, M月d日", Locale.CHINA)
    private val mCnWeekBehindFormat = SimpleDateFormat("M月d日 EE", Locale.CHINA)
    private val mCnNoWeekFormat = SimpleDateFormat("M月d日", Locale.CHINA)
    private val mEnNoWeekFormat = SimpleDateFormat("MMM d", Locale.ENGLISH)

    /**
     * 非当年：开始和结束都带年份
     * 同一天：带星期的日期只显示一次
     * 同年不同天：不带星期的日期
     * 其他：结束日期带年份
     * 末尾追加时区
     */
    @JvmStatic
    fun formatDetailTime(context: Context, startTimeMills: Long, endTimeMills: Long): String {
        // A zero on either side is treated as unknown and gives an empty string.
        if (startTimeMills == 0L || endTimeMills == 0L) {
            return ""
        }
        // The clones share the current Calendar's timezone and locale, so the year and day
        // comparisons below follow device settings.
        var current = Calendar.getInstance()
        val startTime = current.clone() as Calendar
        val endTime = current.clone() as Calendar
        startTime.timeInMillis = startTimeMills
        endTime.timeInMillis = endTimeMills

        val builder = StringBuilder()
        when {
            // Checked against the current year, not the end year, so a start in another year
            // always shows both years, even on a single day.
            current.get(Calendar.YEAR) != startTime.get(Calendar.YEAR) -> {
                builder.append(formatYearDate(context, startTime)).append(' ')
                    .append(formatHourDate(startTimeMills)).append(" - ")
                    .append(formatYearDate(context, endTime)).append(' ')
                    .append(formatHourDate(endTimeMills))
            }
            isSameDay(startTime, endTime) -> {
                builder.append(formatMonthDate(context, startTime)).append(' ')
                    .append(formatHourDate(startTimeMills)).append(" - ")
                    .append(formatHourDate(endTimeMills))
            }
            // Only different days reach here; the last branch then covers a start this year and an
            // end in another year, such as a meeting crossing the new year.
            startTime.get(Calendar.YEAR) == endTime.get(Calendar.YEAR) -> {
                builder.append(formatMonthDateNoWeek(context, startTime)).append(' ')
                    .append(formatHourDate(startTimeMills)).append(" - ")
                    .append(formatMonthDateNoWeek(context, endTime)).append(' ')
                    .append(formatHourDate(endTimeMills))
            }
            else -> {
                builder.append(formatMonthDateNoWeek(context, startTime)).append(' ')
                    .append(formatHourDate(startTimeMills)).append(" - ")
                    .append(formatYearDate(context, endTime)).append(' ')
                    .append(formatHourDate(endTimeMills))
            }
        }

        // Adds the default timezone's short standard-time name; daylight=false means summer time
        // is never shown in the label.
        builder.append(
            String.format(
                Locale.ENGLISH,
                " (%s)",
                TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)
            )
        )

        return builder.toString()
    }

    /**
     * Compares year and day of year, each in its Calendar's own timezone.
     */
    @JvmStatic
    fun isSameDay(item1: Calendar, item2: Calendar): Boolean {
        return item1.get(Calendar.YEAR) == item2.get(Calendar.YEAR) && item1.get(Calendar.DAY_OF_YEAR) == item2.get(
            Calendar.DAY_OF_YEAR
        )
    }
    /**
     * Any flag other than exactly "zh" falls back to English; formatMonthDateNoWeek and
     * formatMonthDate choose the same way.
     */
    private fun formatYearDate(context: Context, item: Calendar): String {
        val lang = context.getString(R.string.cloud_meeting_language_flag)
        return when ("zh" == lang) {
            true -> mCnYearFormat.format(item.timeInMillis)
            else -> mEnYearFormat.format(item.timeInMillis)
        }
    }

    private fun formatHourDate(timeInMillis: Long): String {
        return mHourFormat.format(timeInMillis)
    }

    private fun formatMonthDateNoWeek(context: Context, item: Calendar): String {
        val lang = context.getString(R.string.cloud_meeting_language_flag)
        return when ("zh" == lang) {
            true -> mCnNoWeekFormat.format(item.timeInMillis)
            else -> mEnNoWeekFormat.format(item.timeInMillis)
        }
    }

    /**
     * Used only for the same-day layout: Chinese puts the weekday after the date, English before
     * it.
     */
    private fun formatMonthDate(context: Context, item: Calendar): String {
        val lang = context.getString(R.string.cloud_meeting_language_flag)
        return when ("zh" == lang) {
            true -> mCnWeekBehindFormat.format(item.timeInMillis)
            else -> mEnWeekFirstFormat.format(item.timeInMillis)
        }
    }

}
