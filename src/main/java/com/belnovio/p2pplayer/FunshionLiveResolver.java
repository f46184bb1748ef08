package com.belnovio.p2pplayer;

import android.text.TextUtils;

public class FunshionLiveResolver extends BaseResolver {

	/**
	 * Null while resolution is pending. It is volatile because the worker thread writes it and
	 * player-facing calls read it.
	 */
	volatile String resultUrl = null;

	@Override
	public boolean isReady() {
		return this.resultUrl != null;
	}

	@Override
	public boolean canHandle(String url) {
		return (!TextUtils.isEmpty(url) && url.contains("fengx://"));
	}

	@Override
	public void start(String url) {
		super.start(url);
		if (this.resultUrl != null)
			this.resultUrl = null;
		statistic.startTime = System.currentTimeMillis() / 1000;
		new Thread(new FunshionResolveTask(this, url)).start();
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
			int idx = url.indexOf("cid=");
			// Rejects a link with no marker and one with an empty id: for a link ending in "cid=",
			// idx + 4 equals the length.
			if (idx < 0 || idx + 4 >= url.length()) {
				this.resultUrl = "error://cid=null";
				reportResult();
			} else {
				// skip past "cid="
				idx += 4;
				// Everything after cid= becomes the id, so "...cid=123" gives "123"; any later
				// parameters stay part of it.
				String funshionId = url.substring(idx);
				String apiUrl = String
						.format("http://pl.funshion.com/v5/live/play?id=%s&cl=aphone&ve=2.3.0.2&uc=99",
								funshionId);
				String responseStr = HttpUtils.getTextWithHeaders(
						apiUrl,
						null,
						true);
				String ihash = P2pPlayerUtils.extractFirstGroup(responseStr,
						"\"infohash\":\"(.*?)\"");
				if (TextUtils.isEmpty(ihash)) {
					responseStr = HttpUtils.getTextWithHeaders(
							apiUrl,
							null,
							true);
					ihash = P2pPlayerUtils.extractFirstGroup(responseStr,
							"\"infohash\":\"(.*?)\"");
					if (TextUtils.isEmpty(ihash)) {
						this.resultUrl = "error://infohash=null";
						reportResult();
						return;
					}
				}
				this.resultUrl = String.format(
						"http://lm.funshion.com:5050/livestream/%s.m3u8?codec=ts",
						ihash.toLowerCase());
				reportResult();
			}
		}
	}

	final void reportResult() {
		if (statistic != null) {
			statistic.finishTime = System.currentTimeMillis() / 1000;
			statistic.result = this.resultUrl;
			statistic.tag = "_funshion_m3u8";
			statistic.handlerName = FunshionLiveResolver.class.getSimpleName();
		}
	}

	@Override
	public void stop(String url) {
		super.stop(url);
		this.resultUrl = null;
	}

	static class FunshionResolveTask implements Runnable {
		private final FunshionLiveResolver resolver;
		private final String url;

		FunshionResolveTask(FunshionLiveResolver resolver, String url) {
			this.resolver = resolver;
			this.url = url;
		}

		@Override
		public void run() {
			resolver.resolveUrl(url);
		}
	}
}
