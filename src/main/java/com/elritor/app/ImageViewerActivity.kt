/*
 * Shows a full-screen, swipeable pager of images whose addresses come from the "urls" string-array
 * extra, opening at the "index" extra. A text indicator shows the current position over the total;
 * it is set once after the start page is chosen and again on each page selection. The adapter
 * gives each page one TouchImageView that fills the pager and hands loading to ImageLoader.load.
 * Tapping any image or the close button finishes the activity.
 */
package com.elritor.app

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

/** 简易全屏图片查看器，支持左右滑动切换 */
class ImageViewerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)

        val urls = intent.getStringArrayExtra("urls")?.toList() ?: emptyList()
        // The upper bound is floored at 0 because coerceIn throws when max is below min. With 5
        // urls and index 9 the start becomes 4, and with no urls it becomes 0.
        val startIndex = intent.getIntExtra("index", 0).coerceIn(0, (urls.size - 1).coerceAtLeast(0))

        val vp = findViewById<ViewPager2>(R.id.vpImages)
        val indicator = findViewById<TextView>(R.id.tvIndicator)

        vp.adapter = ImageViewerAdapter(urls) { finish() }
        // Passing false jumps straight to the start page without a smooth-scroll animation.
        vp.setCurrentItem(startIndex, false)
        // The indicator is set here because the page callback is only registered below.
        refreshIndicator(indicator, vp, urls)

        vp.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                refreshIndicator(indicator, vp, urls)
            }
        })

        findViewById<View>(R.id.btnClose).setOnClickListener { finish() }
    }

    private fun refreshIndicator(indicator: TextView, vp: ViewPager2, urls: List<String>) {
        // The position is shown 1-based, so item 0 of 3 urls reads "1 / 3".
        indicator.text = "${vp.currentItem + 1} / ${urls.size}"
    }

    private class ImageViewerAdapter(
        private val urls: List<String>,
        private val onTap: () -> Unit,
    ) : RecyclerView.Adapter<ImageViewerAdapter.VH>() {

        class VH(val image: TouchImageView) : RecyclerView.ViewHolder(image)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            // 每页使用一个铺满的 TouchImageView
            val iv = TouchImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
            }
            return VH(iv)
        }

        override fun getItemCount() = urls.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            // 单击图片触发 onTap 回调
            holder.image.setOnClickListener { onTap() }
            ImageLoader.load(urls[position], holder.image)
        }
    }
}
