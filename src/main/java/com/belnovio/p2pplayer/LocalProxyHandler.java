/*
 * Turns a proxy-scheme address into a loopback HTTP address served by the in-process media proxy
 * server. start() clears the result and launches ProxyTask on a new thread. ProxyTask calls
 * resolveLocalUrl(), which starts the server and builds the address, then reportServer(). Callers
 * poll isReady() until the volatile result is non-null and then read it through getUrl().
 */
package com.belnovio.p2pplayer;

import android.text.TextUtils;

import com.belnovio.proxy.MediaProxyServer;

public class LocalProxyHandler extends BaseResolver {
    volatile String result = null;

    void resolveLocalUrl(String url) {
        // The server must be running before its port can be embedded in the address.
        if (!MediaProxyServer.start()) {
            this.result = "error://ServerStartError";
            return;
        }
        if (url.startsWith("moliproxy://")) {
            this.result = String.format("http://127.0.0.1:%d/play?%s", MediaProxyServer.port, url.substring("moliproxy://".length()));
        } else {
            this.result = "error://proxy=null";
        }
    }

    void reportServer() {
        if (this.statistic != null) {
            this.statistic.finishTime = System.currentTimeMillis() / 1000;
            this.statistic.result = this.result;
            this.statistic.tag = "_moliServer";
            this.statistic.handlerName = LocalProxyHandler.class.getSimpleName();
        }
    }

    @Override
    public final boolean isReady() {
        return this.result != null;
    }

    @Override
    public final boolean canHandle(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("moliproxy://")) {
            return true;
        }
        return false;
    }

    @Override
    public final void start(String resourceUrl) {
        super.start(resourceUrl);
        // The result is cleared first so a poll made before the worker finishes does not see the
        // previous address.
        this.result = null;
        this.statistic.startTime = System.currentTimeMillis() / 1000;
        new Thread(new ProxyTask(this, resourceUrl)).start();
    }

    @Override
    public final String getUrl(String proxyUrl) {
        // The argument is ignored. The answer is whatever the last start() produced.
        return this.result;
    }

    @Override
    public final void release() {
        super.release();
    }

    @Override
    public final void stop(String resourceUrl) {
        super.stop(resourceUrl);
    }

    static class ProxyTask implements Runnable {
        private final LocalProxyHandler handler;
        private final String url;

        ProxyTask(LocalProxyHandler handler, String url) {
            this.handler = handler;
            this.url = url;
        }

        @Override
        public void run() {
            handler.resolveLocalUrl(url);
            handler.reportServer();
        }
    }
}
