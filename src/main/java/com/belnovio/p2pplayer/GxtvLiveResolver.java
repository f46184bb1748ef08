package com.belnovio.p2pplayer;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class GxtvLiveResolver extends BaseResolver {

	volatile String resultUrl = null;
	String referer = null;

	@Override
	public boolean isReady() {
		return this.resultUrl != null;
	}

	@Override
	public boolean canHandle(String url) {
		return (!TextUtils.isEmpty(url) && url.contains("gxtv://http://"));
	}

	@Override
	public void start(String url) {
		super.start(url);
		this.referer = null;
		this.resultUrl = null;
		new Thread(new GxtvResolveTask(this, url)).start();
	}

	@Override
	public String getUrl(String url) {
		return this.resultUrl;
	}

	private void resolveUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			this.resultUrl = "error://url=null";
			reportResult();
		} else {
			statistic.startTime = System.currentTimeMillis() / 1000;
			String livePageUrl = url.substring(7); // 去掉gxtv://
			this.referer = livePageUrl;
			String playlistUrl = null;
			String htmlStr = HttpUtils.getTextWithHeaders(livePageUrl, null,
					true);
			
			String wsSecret = "";

			String videoFluent = P2pPlayerUtils.extractFirstGroup(htmlStr,
					"var Video_Fluent = \"(.*?)\";");
			wsSecret = P2pPlayerUtils.extractFirstGroup(htmlStr,
					"var WsSecret = \"(.*?)\";");
			String wsTime = P2pPlayerUtils.extractFirstGroup(htmlStr,
					"var WsTime = \"(.*?)\";");
			// The page is fetched once more if any of the three values is missing. The values from
			// that second fetch are used whatever they turn out to be.
			if (TextUtils.isEmpty(videoFluent) || TextUtils.isEmpty(wsSecret)
					|| TextUtils.isEmpty(wsTime)) {
				htmlStr = HttpUtils.getTextWithHeaders(livePageUrl, null, true);
				videoFluent = P2pPlayerUtils.extractFirstGroup(htmlStr,
						"var Video_Fluent = \"(.*?)\";");
				wsSecret = P2pPlayerUtils.extractFirstGroup(htmlStr,
						"var WsSecret = \"(.*?)\";");
				wsTime = P2pPlayerUtils.extractFirstGroup(htmlStr,
						"var WsTime = \"(.*?)\";");
			}
			if (!TextUtils.isEmpty(videoFluent)
					&& !TextUtils.isEmpty(wsSecret)
					&& !TextUtils.isEmpty(wsTime)) {
				playlistUrl = String
						.format("http://zb.gxtv.cn/live/nn_live%s.flv?wsSecret=%s&wsTime=%s",
								videoFluent, wsSecret, wsTime);
			} else
				playlistUrl = "error://htmlStr";
			// If any value is still missing after the retry, the result is the error string, which
			// still makes isReady true.
			this.resultUrl = playlistUrl;
			reportResult();
		}
	}

	final void reportResult() {
		if (statistic != null) {
			statistic.finishTime = System.currentTimeMillis() / 1000;
			statistic.result = this.resultUrl;
			statistic.tag = "_gxtv_m3u8";
			statistic.handlerName = GxtvLiveResolver.class.getSimpleName();
		}
	}

	@Override
	public void stop(String url) {
		super.stop(url);
		this.resultUrl = null;
	}

	@Override
	public Map getHeaders(String url) {
		HashMap headers = new HashMap(1);
		// Before resolveUrl has set the referer, or when the page address is empty, the returned
		// map is empty.
		if (!TextUtils.isEmpty(this.referer)) {
			headers.put("Referer", this.referer);
		}
		return headers;
	}

	static class GxtvResolveTask implements Runnable {
		private final GxtvLiveResolver resolver;
		private final String url;

		GxtvResolveTask(GxtvLiveResolver resolver, String url) {
			this.resolver = resolver;
			this.url = url;
		}

		@Override
		public void run() {
			resolver.resolveUrl(url);
		}
	}
}
