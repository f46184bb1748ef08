package com.belnovio.p2pplayer;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class IfengLiveResolver extends BaseResolver {

	/**
	 * Written by the worker thread in resolveUrl and reset by start and stop; null means the
	 * result is still pending.
	 */
	volatile String resultUrl = null;

	@Override
	public boolean isReady() {
		return this.resultUrl != null;
	}

	@Override
	public boolean canHandle(String url) {
		return (!TextUtils.isEmpty(url) && url.contains("ifeng://"));
	}

	@Override
	public void start(String url) {
		super.start(url);
		if (this.resultUrl != null)
			this.resultUrl = null;
		new Thread(new IfengResolveTask(this, url)).start();
	}

	@Override
	public String getUrl(String url) {
		return this.resultUrl;
	}

	private void resolveUrl(String url) {
		if (TextUtils.isEmpty(url))
			this.resultUrl = "error://url=null";
		else {
			statistic.startTime = System.currentTimeMillis() / 1000;
			String nodeId = "";
			String useType = "";
			String contId = "";
			String proxy = "";
			// nodeId must be followed by ? and useType by a comma. For example,
			// "nodeId=7?useType=2," gives 7 and 2, while a link lacking either delimiter fails
			// here.
			nodeId = P2pPlayerUtils.extractFirstGroup(url, "nodeId=(.*?)\\?");
			useType = P2pPlayerUtils.extractFirstGroup(url, "useType=(.*?),");
			if (TextUtils.isEmpty(nodeId) || TextUtils.isEmpty(useType)) {
				this.resultUrl = "error://nodeId&useType=null";
				return;
			}
			String contIdUrl = String
					.format("http://vcsp.ifeng.com/vcsp/appData/liveInfo.do?nodeId=%s&day=0",
							nodeId);
			contId = findContentId(contIdUrl);
			if (contId.startsWith("error://")) {
				this.resultUrl = contId;
				return;
			}
			String proxyUrl = String
					.format("http://vcsp.ifeng.com/vcsp/appData/liveKbpUrl.do?useType=%s&uc=100&mt=1&kbp=0&nodeId=%s&contId=%s&isPlayBack=0",
							useType, nodeId, contId);
			HashMap headers = new HashMap(1);
			headers.put("User-Agent",
					"Dalvik/1.6.0 (Linux; U; Android 4.4.4; M353 Build/KTU84P)");
			String jsonStr = HttpUtils.getTextWithHeaders(proxyUrl, headers,true);
			if (!TextUtils.isEmpty(jsonStr)) {
				try {
					JSONObject root = new JSONObject(jsonStr);
					proxy = root.getString("liveUrl");
				} catch (Exception e) {
				}
			}
			// The stream request is repeated once when the first reply is empty, is not JSON or
			// lacks liveUrl.
			if (TextUtils.isEmpty(proxy)) {
				jsonStr = HttpUtils.getTextWithHeaders(proxyUrl, headers,true);
				if (!TextUtils.isEmpty(jsonStr)) {
					try {
						JSONObject root = new JSONObject(jsonStr);
						proxy = root.getString("liveUrl");
					} catch (Exception e) {
					}
				}
			}
			if (TextUtils.isEmpty(proxy))
				proxy = "error://proxy=null";
			this.resultUrl = proxy;
		}
	}

	final static String findContentId(String channelContentUrl) {
		String tmpStr = null;
		String contId = "error://contId=null";
		if (TextUtils.isEmpty(channelContentUrl))
			tmpStr = "error://channelContentUrl=null";
		else {
			HashMap headers = new HashMap(1);
			headers.put("User-Agent",
					"Dalvik/1.6.0 (Linux; U; Android 4.4.4; M353 Build/KTU84P)");
			String htmlStr = HttpUtils.getTextWithHeaders(channelContentUrl,
					headers,true);
			if (TextUtils.isEmpty(htmlStr)) {
				htmlStr = HttpUtils.getTextWithHeaders(channelContentUrl,
						headers,true);
				if (TextUtils.isEmpty(htmlStr)) {
					tmpStr = "error://htmlStr=null";
					return tmpStr;
				}
			}
			JSONArray schedule = null;
			JSONObject root = null;
			try {
				root = new JSONObject(htmlStr);
				schedule = root.getJSONArray("schedule");
			} catch (Exception e) {
			}
			if (schedule == null || schedule.length() == 0) {
				tmpStr = "error://schedule=null";
				return tmpStr;
			}
			long startTime = 0;
			long endTime = 0;
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
			// Server time is multiplied by 1000 to match the millisecond values from
			// SimpleDateFormat. The dates are parsed in the broadcaster's time zone.
			long nowTimeStamp = HttpUtils.getServerTime() * 1000L;
			// pick the programme currently on air
			for (int i = 0; i < schedule.length(); i++) {
				JSONObject item = null;
				try {
					item = schedule.getJSONObject(i);
					startTime = simpleDateFormat
							.parse(item.getString("startTime")).getTime();
					endTime = simpleDateFormat
							.parse(item.getString("endTime")).getTime();
					// The interval test is half-open: a programme ending exactly at the current
					// time is skipped, and the one starting at that time is chosen.
					if (nowTimeStamp >= startTime
							&& nowTimeStamp < endTime) {
						contId = item.getString("contId");
						break;
					}
				} catch (Exception e) {
					// An entry that fails to parse is skipped without ending the loop, so a later
					// entry that matches still wins.
					contId = "error://contId=null";
				}
			}
			// If no entry matches, contId keeps its initial error value and that error string is
			// returned.
			if (contId.startsWith("error://contId=null"))
				tmpStr = "error://contId=null";
			else
				tmpStr = contId;
		}

		return tmpStr;
	}

	private void reportResult() {
		if (statistic != null) {
			statistic.finishTime = System.currentTimeMillis() / 1000;
			statistic.result = this.resultUrl;
			statistic.tag = "_ifeng_m3u8";
			statistic.handlerName = IfengLiveResolver.class.getSimpleName();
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
		headers.put("User-Agent", "Lavf/55.19.104");
		return headers;
	}

	static class IfengResolveTask implements Runnable {
		private final IfengLiveResolver resolver;
		private final String url;

		IfengResolveTask(IfengLiveResolver resolver, String url) {
			this.resolver = resolver;
			this.url = url;
		}

		@Override
		public void run() {
			resolver.resolveUrl(url);
			resolver.reportResult();
		}
	}
}
