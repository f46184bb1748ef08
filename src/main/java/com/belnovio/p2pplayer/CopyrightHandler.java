package com.belnovio.p2pplayer;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class CopyrightHandler extends BaseResolver {
    volatile String result = null;
    /**
     * Decoded target address from the url parameter. It is cleared whenever the answer is put into
     * result, so later calls stop asking the delegate about it.
     */
    volatile String url = null;

    void startP2P(String resourceUrl) {
        Map<String, String> params = P2pPlayerUtils.parseUrlParams(resourceUrl);
        this.url = Uri.decode(params.get("url"));
        try {
            // A missing or non-numeric start or end throws here. The empty catch then treats the
            // resource as unrestricted and goes on to the P2P step.
            long start = Long.valueOf(params.get("start")).longValue();
            long end = Long.valueOf(params.get("end")).longValue();
            long now = TimeUtil.getCurrentTime();
            // Both bounds are exclusive. With start=1000 and end=2000, now=1500 blocks playback,
            // but now=1000 or now=2000 falls through.
            if (now > start && now < end) {
                this.result = "error://MoliCopyright";
                return;
            }
        } catch (Exception e) {
        }
        P2PPlayerDelegate thunder = P2PPlayerDelegate.getInstance();
        if (thunder != null && !TextUtils.isEmpty(this.url) && thunder.isP2PUrl(this.url)) {
            thunder.startChannel(this.url);
        } else {
            // A target the delegate does not accept is handed back as the playable address itself.
            this.result = TextUtils.isEmpty(this.url) ? "error://proxy=null" : this.url;
            this.url = null;
        }
    }

    @Override
    public final boolean isReady() {
        // This stays false while the worker is still running, because result is empty and url has
        // not been set yet.
        if (!TextUtils.isEmpty(this.result)) {
            return true;
        }
        P2PPlayerDelegate thunder = P2PPlayerDelegate.getInstance();
        if (thunder == null || TextUtils.isEmpty(this.url) || !thunder.isP2PUrl(this.url)) {
            return false;
        }
        return thunder.isP2PUrlReady(this.url);
    }

    @Override
    public final boolean canHandle(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("moli-copyright://url=")) {
            return true;
        }
        return false;
    }

    @Override
    public final void start(String resourceUrl) {
        super.start(resourceUrl);
        // State is reset before validation, so the outcome of an earlier run never answers for
        // this one.
        this.result = null;
        this.url = null;
        if (TextUtils.isEmpty(resourceUrl) || !resourceUrl.startsWith("moli-copyright://url=")) {
            this.result = "error://url=null";
            return;
        }
        // The start time is recorded only for accepted addresses. A rejected address gets an
        // immediate error and no report.
        this.statistic.startTime = System.currentTimeMillis() / 1000;
        // Parsing and channel start-up run off the caller's thread. Callers must poll isReady()
        // before calling getUrl().
        new Thread(new CopyrightTask(this, resourceUrl)).start();
    }

    @Override
    public final String getUrl(String url) {
        if (!TextUtils.isEmpty(this.result)) {
            return this.result;
        }
        P2PPlayerDelegate thunder = P2PPlayerDelegate.getInstance();
        if (thunder == null || TextUtils.isEmpty(this.url) || !thunder.isP2PUrl(this.url)) {
            // This is reached while the worker is still running, or when the delegate is missing.
            return "error://P2PUrlError";
        }
        return thunder.getP2PUrl(this.url);
    }

    @Override
    public final void stop(String url) {
        super.stop(url);
        P2PPlayerDelegate thunder = P2PPlayerDelegate.getInstance();
        // Only a channel that startP2P could have opened is stopped. Then both fields are cleared
        // so the next start() begins clean.
        if (thunder != null && !TextUtils.isEmpty(this.url) && thunder.isP2PUrl(this.url)) {
            thunder.stopChannel(this.url);
        }
        this.result = null;
        this.url = null;
    }

    @Override
    public final Map getHeaders(String url) {
        if (TextUtils.equals("error://MoliCopyright", this.result)) {
            // This parses the address passed in, not the stored one. Callers must pass the same
            // resource address given to start() for the window times to be found.
            Map<String, String> params = P2pPlayerUtils.parseUrlParams(url);
            try {
                long start = Long.valueOf(params.get("start")).longValue();
                long end = Long.valueOf(params.get("end")).longValue();
                String timeStart = TimeUtil.formatTime(start, "HH:mm");
                String timeEnd = TimeUtil.formatTime(end, "HH:mm");
                // This is a percent-encoded message template. String.format fills it with the
                // start time, the end time and the end time again, each formatted as HH:mm.
                String errorMsg = Uri.decode("%E5%BA%94%E7%89%88%E6%9D%83%E6%96%B9%E8%A6%81%E6%B1%82%EF%BC%8C%E8%AF%A5%E9%A2%91%E9%81%93%E4%BB%8E%25%73%E5%88%B0%25%73%E6%9A%82%E5%81%9C%E6%92%AD%E6%94%BE%EF%BC%8C%E6%95%AC%E8%AF%B7%25%73%E4%B9%8B%E5%90%8E%E7%BB%A7%E7%BB%AD%E8%A7%82%E7%9C%8B%EF%BC%81");
                HashMap<String, String> headers = new HashMap<>(1);
                headers.put("errorMessage", String.format(errorMsg, timeStart, timeEnd, timeEnd));
                return headers;
            } catch (Exception e) {
                // Without parseable window times, no error header is produced.
                return null;
            }
        } else if (!TextUtils.isEmpty(this.result)) {
            return null;
        } else {
            P2PPlayerDelegate thunder = P2PPlayerDelegate.getInstance();
            if (thunder == null || TextUtils.isEmpty(this.url) || !thunder.isP2PUrl(this.url)) {
                return null;
            }
            // While a P2P channel is active, headers come from the delegate for that channel.
            return thunder.getHttpHeader(this.url);
        }
    }

    public final void reportCopyright() {
        if (this.statistic != null) {
            this.statistic.finishTime = System.currentTimeMillis() / 1000;
            // The result is copied at report time. A successfully started channel reports null
            // here, because only errors and pass-through addresses are stored in result.
            this.statistic.result = this.result;
            this.statistic.tag = "_moli_copyright";
            this.statistic.handlerName = CopyrightHandler.class.getSimpleName();
        }
    }

    static class CopyrightTask implements Runnable {
        private final CopyrightHandler handler;
        private final String url;

        CopyrightTask(CopyrightHandler handler, String url) {
            this.handler = handler;
            this.url = url;
        }

        @Override
        public void run() {
            handler.startP2P(url);
            // This runs after startP2P so the statistic captures the result that the call just
            // set.
            handler.reportCopyright();
        }
    }
}
