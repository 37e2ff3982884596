/*
 * Shows a web page whose address comes from the launching intent's "url" extra, under a standard
 * title bar. onCreate reads the extra and closes at once if it is null or empty. Otherwise
 * initViews makes the title bar's back actions finish the activity, turns off JavaScript and DOM
 * storage, and loads the page. onDestroy points the WebView at about:blank before teardown.
 */
package com.alibaba.alimeeting.uisdk.impl.rate

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIMeetingBaseActivity
import com.alibaba.alimeeting.uisdk.widget.AMUIStandardTitleBar

/**
 * WebActivity
 */
internal class AMUIMeetingDefaultWebActivity : AMUIMeetingBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_meeting_rate)
        val url = intent
            .getStringExtra("url")
        // TextUtils.isEmpty is true for both null and "", so the non-null assertion below cannot
        // throw.
        if (TextUtils.isEmpty(url)) {
            finish()
            return
        }
        initViews(url!!)
    }

    private fun initViews(url: String) {
        findViewById<AMUIStandardTitleBar>(R.id.rateTitleBar).setOnActionListener(
            object : AMUIStandardTitleBar.OnActionListener {
                override fun onActionClicked(view: View?, action: Int) {
                    when (action) {
                        AMUIStandardTitleBar.ACTION_BACK, 4 -> finish()
                    }
                }
            })
        val webSettings = findViewById<WebView>(R.id.rateWebView).settings
        webSettings.javaScriptEnabled = false
        webSettings.domStorageEnabled = false
        findViewById<WebView>(R.id.rateWebView).loadUrl(url)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onDestroy() {
        // Swaps the loaded page for a blank one before the view is torn down.
        if (findViewById<WebView?>(R.id.rateWebView) != null) {
            findViewById<WebView>(R.id.rateWebView).loadUrl("about:blank")
        }
        super.onDestroy()
    }
}
