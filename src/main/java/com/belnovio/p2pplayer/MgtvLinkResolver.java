package com.belnovio.p2pplayer;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.util.Utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MgtvLinkResolver
        extends BaseResolver
        implements HttpRequest.OnRequestComplete {

    /**
     * Volatile so that a value written by the completion callbacks is seen by any thread polling
     * isReady or getUrl.
     */
    private volatile String resolvedUrl = null;

    // Looks the live stream key up in the channel list, retrying the request once.
    private void fetchKeyUrl(String resourceUrl) {
        String keyStr;
        String prefix = resourceUrl.substring(10);
        String url = String.format("http://mobile.api.hunantv.com/channel/getDetail?userId=&osVersion=4.4.4&device=M353&appVersion=4.4.2&ticket=&channel=mgtv&mac=i86%d&osType=android&channelId=1011&type=live", System.currentTimeMillis());
        String htmlStr = HttpUtils.getTextWithHeaders(url, null, true);
        if (TextUtils.isEmpty(htmlStr) || !htmlStr.replace("\\/", "/").contains(prefix)) {
            htmlStr = HttpUtils.getTextWithHeaders(url, null, true);
            if (TextUtils.isEmpty(htmlStr) || !htmlStr.replace("\\/", "/").contains(prefix)) {
                this.resolvedUrl = "error://htmlStr=null";
                return;
            }
        }
        if (TextUtils.isEmpty(keyStr = P2pPlayerUtils.extractFirstGroup(htmlStr.replace("\\/", "/"), Pattern.quote(prefix) + "(.*?)\"")))
            this.resolvedUrl = "error://keyStr=null";
        else
            this.resolvedUrl = prefix + keyStr;
    }

    /**
     * Fills in statistic when present; called both after open and after every asynchronous
     * completion, so it can run twice for one open.
     */
    private void reportResult() {
        if (this.statistic != null) {
            this.statistic.tag = "mgtv";
            this.statistic.finishTime = System.currentTimeMillis() / 1000;
            this.statistic.result = this.resolvedUrl;
            this.statistic.handlerName = MgtvLinkResolver.class.getSimpleName();
        }
    }

    private void dispatchUrl(String url) {
        if (url.startsWith("http://pczhibo.imgo.tv/")) {
            this.resolvedUrl = url;
            return;
        } else {
            if (url.startsWith("imgotv://"))
                url = "http://interface.hifuntv.com/mgtv/BasicIndex/ApplyPlayVideo?Tag=26&BussId=1000000&VideoId=" + url.substring(9) + "&VideoType=1&MediaAssetsId=channel&CategoryId=1000&VideoIndex=0&Version=3.0.11.1.2.MG00_Release";
            if (url.startsWith("http://interface.hifuntv.com/mgtv/"))
                HttpRequest.asyncRequest(url, null, this);
        }

    }

    @Override
    public final boolean isReady() {
        return this.resolvedUrl != null;
    }

    @Override
    public final boolean canHandle(String url) {
        // These four prefixes are the same ones start branches on; any other string is rejected
        // here.
        return (url != null)
                && (url.startsWith("imgotv://")
                || url.startsWith("http://interface.hifuntv.com/mgtv/")
                || url.startsWith("http://pczhibo.imgo.tv/")
                || url.startsWith("mangguo://http://"));
    }

    @Override
    public final void start(String resourceUrl) {
        super.start(resourceUrl);
        if (TextUtils.isEmpty(resourceUrl))
            this.resolvedUrl = "error://url=null";
        else {
            // Assumes super.start set statistic; it is dereferenced here without a null check,
            // unlike in reportResult.
            this.statistic.startTime = System.currentTimeMillis() / 1000;
            // Clearing the previous result makes isReady false until this open or its async
            // callback finishes.
            if (this.resolvedUrl != null)
                this.resolvedUrl = null;

            l1:
            {
                if (resourceUrl.startsWith("mangguo://http://")) {
                    // Look the live stream key up in the channel list, retrying the request once.
                    String prefix = resourceUrl.substring(10);
                    // The current time in milliseconds fills the mac parameter, so each request
                    // URL differs.
                    String url = String.format("http://mobile.api.hunantv.com/channel/getDetail?userId=&osVersion=4.4.4&device=M353&appVersion=4.4.2&ticket=&channel=mgtv&mac=i86%d&osType=android&channelId=1011&type=live", System.currentTimeMillis());
                    String htmlStr = HttpUtils.getTextWithHeaders(url, null, true);
                    // The response escapes slashes as "\/", so they are unescaped before matching;
                    // on an empty or non-matching body the same request is sent exactly once more.
                    if (TextUtils.isEmpty(htmlStr) || !htmlStr.replace("\\/", "/").contains(prefix)) {
                        htmlStr = HttpUtils.getTextWithHeaders(url, null, true);
                        if (TextUtils.isEmpty(htmlStr) || !htmlStr.replace("\\/", "/").contains(prefix)) {
                            this.resolvedUrl = "error://htmlStr=null";
                            // Leaving the labelled block skips key extraction but still reaches
                            // reportResult.
                            break l1;
                        }
                    }
                    String keyStr = P2pPlayerUtils.extractFirstGroup(htmlStr.replace("\\/", "/"), Pattern.quote(prefix) + "(.*?)\"");
                    if (TextUtils.isEmpty(keyStr))
                        this.resolvedUrl = "error://keyStr=null";
                    else
                        this.resolvedUrl = prefix + keyStr;
                } else if (resourceUrl.startsWith("http://pczhibo.imgo.tv/")) {
                    this.resolvedUrl = resourceUrl;
                } else {
                    if (resourceUrl.startsWith("imgotv://"))
                        resourceUrl = "http://interface.hifuntv.com/mgtv/BasicIndex/ApplyPlayVideo?Tag=26&BussId=1000000&VideoId=" + resourceUrl.substring(9) + "&VideoType=1&MediaAssetsId=channel&CategoryId=1000&VideoIndex=0&Version=3.0.11.1.2.MG00_Release";
                    // Only this request path is asynchronous; resolvedUrl stays null until
                    // onComplete or onError runs.
                    if (resourceUrl.startsWith("http://interface.hifuntv.com/mgtv/"))
                        HttpRequest.asyncRequest(resourceUrl, null, this);
                }
            }
            // On the asynchronous path this records a still-null result, and the callback reports
            // again later.
            reportResult();
        }
    }


    @Override
    public final String getUrl(String url) {
        // The argument is ignored; the last resolved value or error marker is returned.
        return resolvedUrl;
    }

    @Override
    public final void release() {
        super.release();
        resolvedUrl = null;
    }

    @Override
    public final void stop(String url) {
        super.stop(url);
        this.resolvedUrl = null;
    }

    @Override
    public final Map getHeaders(String url) {
        // Empty URLs and schemes other than the two below get null rather than an empty map.
        HashMap headers = null;
        if (!TextUtils.isEmpty(url))
            if (url.startsWith("http://pczhibo.imgo.tv/")) {
                headers = new HashMap(2);
                headers.put("x-flash-version", "13,0,0,182");
                headers.put("Referer", "http://live.hunantv.com/live/player/imgotvlive_new.swf");
            } else if (url.startsWith("mangguo://http://")) {
                headers = new HashMap();
                headers.put("User-Agent", "ArcSoft Player 1.0");
            }

        return headers;
    }

    /**
     * Handles the asynchronous response: the body is read as UTF-8 and parsed as a document, and
     * the url attribute of its media node becomes the result.
     */
    public void onComplete(int code, Map headers, byte[] data) {
        if (data == null) {
            this.resolvedUrl = "error://data=null";
            reportResult();
        } else {
            String text = null;
            try {
                text = new String(data, "UTF-8");
                Utility.LogD("Debug", "json = " + text);
            } catch (Exception e) {
            }
            Node node;
            Document document;
            String url;
            // Any missing step, whether no text, no document or no media node, yields a null url.
            if ((text != null) && (document = Utility.getDocument(text)) != null && (node = Utility.getNode(document, "media")) != null)
                url = Utility.getAttribute(node, "url");
            else
                url = null;
            if ((headers != null) && (url != null)) {
                // The header map is expected to hold a list of values under "Set-Cookie"; cookies
                // are stored only when a media URL was found.
                List cookies = (List) headers.get("Set-Cookie");
                if (cookies != null) {
                    // Each Set-Cookie value is stored against the resolved media URL so later
                    // playback requests carry them.
                    Iterator iterator = cookies.iterator();
                    while (iterator.hasNext())
                        CookieManager.getInstance().setCookie(url, (String) iterator.next());
                }
            }
            if (url != null)
                resolvedUrl = url;
            // Without a media URL the result becomes an error marker, so isReady turns true and
            // waiting callers stop.
            if (resolvedUrl == null)
                resolvedUrl = "error://proxy=null";
            reportResult();
        }
    }

    /**
     * Any request failure becomes one fixed error marker, which also makes isReady true.
     */
    public void onError(Exception e) {
        e.printStackTrace();
        resolvedUrl = "error://httpError";
        reportResult();
    }
}
