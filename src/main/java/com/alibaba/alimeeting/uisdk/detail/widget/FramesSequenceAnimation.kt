/*
 * Plays a frame sequence on an ImageView: a runnable posted to the view reposts itself every
 * interval and decodes the next frame resource into one reused bitmap through BitmapFactory
 * inBitmap. start posts the loop only when none is pending, and stop clears the started flag so
 * the pending loop ends on its next tick. The view is held weakly, so the loop also ends once the
 * view is collected.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import java.lang.ref.WeakReference

/**
 * Plays a set of images in a ImageView as a animation
 */
internal class FramesSequenceAnimation(
    imageView: ImageView,
    private val animFrames: IntArray,
    private val animInterval: Long,
    options: BitmapFactory.Options?
) : SequenceAnim {

    private var animBitmap: Bitmap? = null// 复用的解析bitmap
    private val targetImageView = WeakReference(imageView)
    private var bitmapOptions : BitmapFactory.Options
    private val loopingRunnable by lazy {
        AnimRunnable()
    }

    private var animStarted : Boolean = false
    /**
     * Set while the loop is queued on the view, so start does not post a second loop.
     */
    private var animRunning : Boolean = false // 用来标识是否在handler中

    private var curFrameIndex : Int = -1 // 用来指定首帧相等的情况

    init {
        // 特别注意: 这里curFrameIndex变量是标识当前帧的index的,
        // 但是为什么要多赋一次值尼,让我们来一起分析一下原因,
        // 参照源码也知道 在 next时候 会用curFrameIndex + 1, 然后取到对应帧的res
        // 第1次 next = 0  第n次 next = n-1, 那可以看到第一次next的值是我们的动画第一帧的id
        curFrameIndex = -1
        // Shows frame 0 as the background before start; getNextFrameRes moved the index to 0, so
        // it is reset to -1 below and the first tick shows frame 0 again.
        imageView.setBackgroundResource(getNextFrameRes())
        // 切多一次
        curFrameIndex = -1

        bitmapOptions = BitmapFactory.Options()
        bitmapOptions.inSampleSize = options?.inSampleSize ?: 1
    }

    @SuppressLint("ResourceType")
    private fun checkAndInitAnim() {
        val imageView = targetImageView?.get()?:return
        if (animBitmap != null) {
            return
        }
        val bmp : BitmapDrawable? = if (animFrames.isEmpty()) {
            imageView.drawable as? BitmapDrawable
        } else {
            imageView.context.getDrawable(animFrames[0]) as? BitmapDrawable
        }
        // The reused bitmap takes the first frame's size and config, or the view's size with
        // RGB_565 when there are no frames or frame 0 is not a BitmapDrawable.
        var width = bmp?.bitmap?.width ?: imageView.width
        var height = bmp?.bitmap?.height ?: imageView.height
        animBitmap = Bitmap.createBitmap(width, height, bmp?.bitmap?.config ?: Bitmap.Config.RGB_565)
        bitmapOptions.inBitmap = animBitmap
        bitmapOptions.inMutable = true
    }

    private inner class AnimRunnable : Runnable {

        override fun run() {
            val imageView = targetImageView?.get()

            if (imageView == null) {
                animStarted = false
                animRunning = false
                return
            }

            if (!animStarted) {
                animRunning = false
                return
            }

            animRunning = true
            // Rescheduled before the visibility check, so a hidden view keeps ticking without
            // decoding or advancing frames.
            imageView.postDelayed(this, animInterval)
            if (!imageView.isShown) { // 判断是否正在显示
                return
            }
            checkAndInitAnim()
            var frameRes = getNextFrameRes()
            if (animBitmap != null) {
                var bitmap : Bitmap? = try {
                    BitmapFactory.decodeResource(imageView.resources, frameRes, bitmapOptions)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap)
                    imageView.setBackgroundResource(0)
                } else {
                    // If decoding fails, the frame falls back to a background resource and the
                    // reused bitmap is dropped, so the next tick allocates a new one.
                    imageView.setBackgroundResource(frameRes)
                    imageView.setImageBitmap(null)
                    animBitmap?.recycle()
                    animBitmap = null
                }
            } else {
                imageView.setBackgroundResource(frameRes)
            }
        }
    }

    private fun getNextFrameRes(): Int {
        return if (animFrames.isEmpty()) {
            // With no frames this returns 0, which clears the background when passed to
            // setBackgroundResource.
            0
        } else {
            // Wraps around: with three frames the index goes -1, 0, 1, 2, then back to 0.
            this.curFrameIndex += 1
            if (this.curFrameIndex >= animFrames.size) {
                this.curFrameIndex = 0
            }
            animFrames[this.curFrameIndex]
        }
    }

    @Synchronized
    override fun start() {
        animStarted = true
        if (animRunning) return
        targetImageView?.get()?.post(loopingRunnable)
    }

    @Synchronized
    override fun stop(stopRes: Int?, recyclerBitmap: Boolean) {
        val imageView = targetImageView?.get()
        if (imageView != null) {
            imageView.setImageBitmap(null)
            // Without stopRes the index is briefly set to -1 to fetch frame 0, then restored so a
            // later start continues from the same frame.
            val curFrameIndex = this.curFrameIndex
            this.curFrameIndex = -1
            val frameRes  = stopRes ?: getNextFrameRes()
            this.curFrameIndex = curFrameIndex
            imageView.setBackgroundResource(frameRes)
        }
        if (recyclerBitmap) {
            animBitmap?.recycle()
            animBitmap = null
        }
        animStarted = false
    }
}
