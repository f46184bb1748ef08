package com.belnovio.p2pplayer;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HebtvLiveResolver extends BaseResolver {

	volatile String resultUrl = null;

	@Override
	public boolean isReady() {
		return this.resultUrl != null;
	}

	@Override
	public boolean canHandle(String url) {
		return (!TextUtils.isEmpty(url) && url.contains("hebtv://http://"));
	}

	@Override
	public void start(String url) {
		super.start(url);
		if (this.resultUrl != null)
			this.resultUrl = null;
		statistic.startTime = System.currentTimeMillis() / 1000;
		new Thread(new HebtvResolveTask(this, url)).start();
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
			String livePageUrl = url.substring(8); // 去掉hebtv://
			HashMap headers = new HashMap();
			headers.put("User-Agent","Mozilla/5.0 (iPod touch; CPU iPhone OS 8_2 like Mac OS X) AppleWebKit/600.1.4 (KHTML, like Gecko) Version/8.0 Mobile/12D508 Safari/600.1.4");
			String htmlStr = HttpUtils.getTextWithHeaders(livePageUrl, headers,true);
			// Channel_ID is read up to the next & and API_Server up to the next double quote in
			// the page markup.
			String channelId = P2pPlayerUtils.extractFirstGroup(htmlStr,"Channel_ID=(.*?)&");
			String apiServer = P2pPlayerUtils.extractFirstGroup(htmlStr,"API_Server=(.*?)\"");
			if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(apiServer)) {
				htmlStr = HttpUtils.getTextWithHeaders(livePageUrl, headers,true);
				channelId = P2pPlayerUtils.extractFirstGroup(htmlStr,"Channel_ID=(.*?)&");
				apiServer = P2pPlayerUtils.extractFirstGroup(htmlStr,"API_Server=(.*?)\"");
				if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(apiServer)) {
					this.resultUrl = "error://ApiServer&ChannelId=null";
					reportResult();
					return;
				}
			}
			String apiUrl = String.format("http://%s/api/getCDNByChannelId/%s",apiServer, channelId);
			String jsonStr = HttpUtils.getTextWithHeaders(apiUrl, headers,true);
			String M3U8Url = parseCdnUrl(jsonStr);
			if (TextUtils.isEmpty(M3U8Url) || M3U8Url.startsWith("error://")) {
				jsonStr = HttpUtils.getTextWithHeaders(apiUrl, headers,true);
				M3U8Url = parseCdnUrl(jsonStr);
				if (TextUtils.isEmpty(M3U8Url)) {
					M3U8Url = "error://M3U8Url=null";
				}
			}
			this.resultUrl = M3U8Url;
			reportResult();
		}
	}

	final static String parseCdnUrl(String jsonStr) {
		String M3U8Url = "error://JsonError";
		if (TextUtils.isEmpty(jsonStr))
			M3U8Url = "error://jsonStr = null";
		else {
			String channelName = null;
			String bandRate = "2000k";
			String customerName = null;
			String cdn = null;
			JSONObject rootObject = null;
			try {
				rootObject = new JSONObject(jsonStr);
			} catch (Exception e) {
			}
			if (rootObject != null) {
				try {
					channelName = rootObject.getString("channel_name");
					customerName = rootObject.getString("customer_name");
					JSONObject streams = rootObject.getJSONObject("streams");
					JSONObject bandRateObject = streams.getJSONObject(bandRate);
					JSONArray cdnlist = bandRateObject.getJSONArray("cdnlist");
					cdn = cdnlist.getString(0);
				} catch (Exception e) {
				}
				if (TextUtils.isEmpty(channelName)
						|| TextUtils.isEmpty(customerName)
						|| TextUtils.isEmpty(cdn))
					M3U8Url = "error://jsonDataError";
				else {
					M3U8Url = String
							.format("http://%s/channels/%s/%s/m3u8:%s", cdn,
									customerName, channelName, bandRate);
				}
			}

		}
		return M3U8Url;
	}

	final void reportResult() {
		if (statistic != null) {
			statistic.finishTime = System.currentTimeMillis() / 1000;
			statistic.result = this.resultUrl;
			statistic.tag = "_hebtv_web";
			statistic.handlerName = HebtvLiveResolver.class.getSimpleName();
		}
	}

	@Override
	public void stop(String url) {
		super.stop(url);
		this.resultUrl = null;
	}

	@Override
	public Map getHeaders(String url) {
		HashMap headers = new HashMap();
		headers.put("User-Agent",
				"Mozilla/5.0 (iPod touch; CPU iPhone OS 8_2 like Mac OS X) AppleWebKit/600.1.4 (KHTML, like Gecko) Version/8.0 Mobile/12D508 Safari/600.1.4");
		headers.put("referer", "http://www.hebtv.com/wlzb/index.php");
		headers.put("X-Playback-Session-Id", "795C1B49-5467-4EC2-807F-F901F843185D");
		return headers;
	}

	static class HebtvResolveTask implements Runnable {
		private final HebtvLiveResolver resolver;
		private final String url;

		HebtvResolveTask(HebtvLiveResolver resolver, String url) {
			this.resolver = resolver;
			this.url = url;
		}

		@Override
		public void run() {
			resolver.resolveUrl(url);
		}
	}
}
