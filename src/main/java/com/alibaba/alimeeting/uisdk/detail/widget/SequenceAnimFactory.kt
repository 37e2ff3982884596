package com.alibaba.alimeeting.uisdk.detail.widget

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import kotlin.jvm.JvmStatic

object SequenceAnimFactory {

    /**
     * 根据目标fps生成SequenceAnim
     * plays the frames as a animation according to animation frames, frames per second
     *
     * @param imageView          to play frame animation
     * @param animFrameArrayRes  array resource containing frames of animation
     * @param fps                how many frames in one second
     * @return SequenceAnim
     */
    @JvmStatic
    fun createSequenceAnimWithFps(
        imageView: ImageView,
        animFrameArrayRes: Int,
        fps: Int = 60,
        options: BitmapFactory.Options? = null,
    ): SequenceAnim {
        // Integer division, so 60 fps gives 16 ms, slightly faster than 60. fps must be positive,
        // and above 1000 the interval is 0.
        val animInterval = 1000L / fps.toLong()
        return createSequenceAnimWithInterval(
            imageView,
            animFrameArrayRes,
            animInterval,
            options
        )
    }

    /**
     * 根据间隔时间生成SequenceAnim（单位:ms） <br></br>
     * plays the frames as a animation according to animation frames, interval
     *
     * @param imageView       to play frame animation
     * @param animFrameArrayRes array resource containing frames of animation
     * @param interval          the ms between frames
     * @return SequenceAnim
     */
    @JvmStatic
    fun createSequenceAnimWithInterval(
        imageView: ImageView, animFrameArrayRes: Int,
        interval: Long,
        options: BitmapFactory.Options? = null,
    ): SequenceAnim {
        // animFrameArrayRes must be a typed array resource listing the drawable frames in play
        // order.
        val animFrames: IntArray = getData(imageView.context, animFrameArrayRes)
        val sequenceAnim = FramesSequenceAnimation(imageView, animFrames, interval, options)
        return sequenceAnim
    }

    @JvmStatic
    private fun getData(context: Context, resId: Int) : IntArray {
        val typedArray = context.resources.obtainTypedArray(resId)
        val len = typedArray.length()
        val resIds = IntArray(typedArray.length())
        for (i in 0 until len) {
            // Entries that aren't resource references become 0, which clears the background when
            // shown.
            resIds[i] = typedArray.getResourceId(i, 0)
        }
        // A TypedArray must be recycled once read. The ids are already copied out.
        typedArray.recycle()
        return resIds
    }
}
