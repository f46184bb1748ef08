package com.belnovio.p2pplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.util.Utility;

import java.util.Map;

/**
 * Resolves a recommendation address by asking an HTTP endpoint for the real play address, and can
 * fire a statistics page load in a hidden WebView. start() validates the address and may post
 * StatisticReporter to the UI thread. That task loads the page and schedules TimeoutTask to
 * destroy the WebView after 30 seconds. start() then runs RecommendTask on a new thread, which
 * calls fetchProxyUrl() and then reportProxy(). stop() clears the result and posts
 * ClearWebViewTask, which cancels the pending timeout and destroys the view.
 */
public class RecommendHandler extends BaseResolver {
    volatile String result = null;
    /**
     * Touched only from tasks posted to the UI thread, since a WebView must be created and used
     * there.
     */
    WebView webView = null;
    Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * A single shared instance, so removeCallbacks in ClearWebViewTask can cancel exactly the
     * timeout that postDelayed scheduled.
     */
    Runnable timeoutTask = new TimeoutTask(this);

    void loadInWebView(String url) {
        if (!TextUtils.isEmpty(url)) {
            Context currentContext = Utility.getCurrentContext();
            // At most one WebView exists at a time. A second statistic request while one is alive
            // loads nothing.
            if (this.webView == null && currentContext != null) {
                this.webView = new WebView(currentContext);
                this.webView.getSettings().setJavaScriptEnabled(true);
                this.webView.loadUrl(url);
            }
        }
    }

    void destroyWebView() {
        // This is safe to call repeatedly. The null check lets both the timeout and stop() reach
        // it without a double destroy.
        if (this.webView != null) {
            this.webView.stopLoading();
            this.webView.destroy();
            this.webView = null;
        }
    }

    void fetchProxyUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            this.result = "error://url=null";
            return;
        }
        if (P2PPlayerDelegate.isCIBN()) {
            this.result = "error://NoMoliApp";
            return;
        }
        String proxyUrl = BaseSetting.getConfig("config_p2pparse_proxyurl");
        if (TextUtils.isEmpty(proxyUrl)) {
            // Used when no endpoint is configured. The path is appended to the configured server
            // domain, or to the fallback host.
            proxyUrl = "http://" + BaseSetting.getConfig("serverdomain", "api.streamhost.example") + "/moli20/moli-tv/LetvRedis.aspx";
        }
        Map<String, String> params = P2pPlayerUtils.parseUrlParams(url);
        String type = params.get("type");
        String streamid = params.get("streamid");
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(streamid)) {
            String apiUrl = String.format("%s?method=get&type=%s&streamid=%s", proxyUrl, type, streamid);
            // This is a blocking network call, which is why fetchProxyUrl runs on a worker thread.
            String htmlStr = HttpUtils.getTextWithHeaders(apiUrl, null, false);
            if (TextUtils.isEmpty(htmlStr)) {
                // one retry before giving up
                htmlStr = HttpUtils.getTextWithHeaders(apiUrl, null, false);
                if (TextUtils.isEmpty(htmlStr)) {
                    this.result = "error://htmlStr=null";
                    return;
                }
            }
            // The whole response body, trimmed, is taken as the play address; an empty response
            // (after one retry) becomes an error instead.
            this.result = htmlStr.trim();
        } else {
            // Both type and streamid must be present. Missing either one yields this error without
            // any request.
            this.result = "error://type&streamid=null";
        }
    }

    void reportProxy() {
        if (this.statistic != null) {
            this.statistic.finishTime = System.currentTimeMillis() / 1000;
            // The result is copied at report time, so the statistic records whatever fetchProxyUrl
            // left in result.
            this.statistic.result = this.result;
            this.statistic.tag = "_moli_proxy";
            this.statistic.handlerName = RecommendHandler.class.getSimpleName();
        }
    }

    @Override
    public final boolean isReady() {
        return this.result != null;
    }

    @Override
    public final boolean canHandle(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("moli-recommend://type=")) {
            return true;
        }
        return false;
    }

    @Override
    public final void start(String resourceUrl) {
        super.start(resourceUrl);
        // The result is reset before validation so an invalid address reports its own error, not a
        // stale address.
        this.result = null;
        if (TextUtils.isEmpty(resourceUrl) || !resourceUrl.startsWith("moli-recommend://type=")) {
            this.result = "error://url=null";
            return;
        }
        try {
            Map<String, String> params = P2pPlayerUtils.parseUrlParams(resourceUrl);
            String statistic = params.get("statistic");
            String statisticUrl = Uri.decode(params.get("statisticurl"));
            // The page is loaded only when statistic is exactly "1" and a statistic address is
            // present. Any parse failure is swallowed so it never blocks resolution.
            if (!TextUtils.isEmpty(statistic) && !TextUtils.isEmpty(statisticUrl) && "1".equals(statistic)) {
                Utility.runInUIThread(new StatisticReporter(this, statisticUrl));
            }
        } catch (Throwable th) {
        }
        // The start time is recorded only after validation passes. Invalid addresses return early
        // with no statistic.
        this.statistic.startTime = System.currentTimeMillis() / 1000;
        new Thread(new RecommendTask(this, resourceUrl)).start();
    }

    @Override
    public final String getUrl(String proxyUrl) {
        return this.result;
    }

    @Override
    public final void stop(String proxyUrl) {
        super.stop(proxyUrl);
        // The result is cleared immediately, but the WebView teardown is posted to the UI thread
        // because the view may only be touched there.
        this.result = null;
        Utility.runInUIThread(new ClearWebViewTask(this));
    }

    static class RecommendTask implements Runnable {
        private final RecommendHandler handler;
        private final String url;

        RecommendTask(RecommendHandler handler, String url) {
            this.handler = handler;
            this.url = url;
        }

        @Override
        public void run() {
            handler.fetchProxyUrl(url);
            // This runs after fetchProxyUrl so the report carries the finished result.
            handler.reportProxy();
        }
    }

    /**
     * Loads the statistic address on the UI thread and tears the WebView down after a while.
     */
    static class StatisticReporter implements Runnable {
        /**
         * Thirty seconds, expressed in milliseconds for postDelayed.
         */
        static final long WEBVIEW_TIMEOUT_MS = 30 * 1000;
        private final RecommendHandler handler;
        private final String statisticUrl;

        StatisticReporter(RecommendHandler handler, String statisticUrl) {
            this.handler = handler;
            this.statisticUrl = statisticUrl;
        }

        @Override
        public void run() {
            handler.loadInWebView(statisticUrl);
            // The timeout is scheduled even if loadInWebView created nothing; destroyWebView then
            // simply finds no view.
            handler.uiHandler.postDelayed(handler.timeoutTask, WEBVIEW_TIMEOUT_MS);
        }
    }

    static class TimeoutTask implements Runnable {
        private final RecommendHandler handler;

        TimeoutTask(RecommendHandler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // Runs on the main looper via uiHandler, where the WebView was created.
            handler.destroyWebView();
        }
    }

    static class ClearWebViewTask implements Runnable {
        private final RecommendHandler handler;

        ClearWebViewTask(RecommendHandler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // The pending timeout is cancelled first, so it cannot fire later against a WebView
            // created by a subsequent statistic load.
            handler.uiHandler.removeCallbacks(handler.timeoutTask);
            handler.destroyWebView();
        }
    }
}
