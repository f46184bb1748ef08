package com.belnovio.p2pplayer;

import android.net.Uri;
import android.text.TextUtils;

import com.belnovio.proxy.MediaProxyServer;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveStreamResolver extends BaseResolver{
	volatile String resultUrl = null;
	/**
	 * Key derived by loadKey and kept for the life of this resolver instance. It stays null until
	 * a derivation succeeds, so a failed attempt is retried on the next call.
	 */
	private String cachedKey = null;

	/**
	 * Treats the address as a page to scan and stores whatever matchStreamUrl returns, error codes
	 * included.
	 */
	private void resolveHtml(String url) {
		resultUrl = matchStreamUrl(url, "");
	}

	 private void resolveById(String url) {
         Map<String, String> params = P2pPlayerUtils.parseUrlParams(url);
         String id = params.get("");
         if(TextUtils.isEmpty(id)) {
                 resultUrl = "error://id=null";
         } else {
                 resultUrl = matchStreamUrl(String.format("", id), "(http[^\"']*m3u8[^\"']*)");
         }
 }

 private void resolveGdtvChannel(String url) {
         Map<String, String> params = P2pPlayerUtils.parseUrlParams(url);
         String id = params.get("");
         if(TextUtils.isEmpty(id)) {
                 resultUrl = "error://id=null";
         } else {
                 String result = P2pPlayerUtils.extractFirstGroup(HttpUtils.getText(String.format("http://www.gdtv.cn/m2o/channel/channel_info.php?id=%s", id)), "(http[^\"']*m3u8[^\"']*)");
                 result = result.replace("\\/", "/");
                 // With the local proxy running, the stream is handed out as a local play address
                 // with a mobile browser user agent. The shared header map is cleared first so
                 // headers set for an earlier stream are not sent with this one; without the proxy
                 // the upstream link is stored as is.
                 if(MediaProxyServer.start()) {
                         MediaProxyServer.requestHeaders.clear();
                         resultUrl = P2pPlayerUtils.buildLocalPlayUrl(result, "", true, false, "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B137 Safari/601.1");
                 } else {
                 	resultUrl = result;
                 }
         }
 }

 /**
  * Looks up the channel_name query value and keeps the first found m3u8 link that answers as
  * playable within 2000 ms.
  */
 private void resolvePalaLive(String url) {
         Map<String, String> receiverParams = P2pPlayerUtils.parseUrlParams(url);
         String channelName = receiverParams.get("");
         if(!TextUtils.isEmpty(channelName)) {
                 String liveChannelInfoUrl = String.format("http://znewsapp-c.pala-pala.net/voteFlow/get_live_detail_info?channel_name=%s", channelName);
                 List<String> results = P2pPlayerUtils.findAllMatches(HttpUtils.getText(liveChannelInfoUrl), "(http[^\"\']*m3u8[^\"\']*)");
                 if(results==null||results.size()<=0) {
                         results = P2pPlayerUtils.findAllMatches(HttpUtils.getText(liveChannelInfoUrl), "(http[^\"\']*m3u8[^\"\']*)");
                         if(results==null||results.size()<=0) {
                                 resultUrl = "error://json=null";
                                 return;
                         }
                 }
                 // Links are probed in page order; if none plays, the loop ends without setting
                 // resultUrl, so the resolver stays not ready.
                 for(String liveUrl:results) {
                         liveUrl = liveUrl.replace("\\/", "/");
                         if(HttpUtils.isPlayableStream(liveUrl, null, false, 2000)) {
                         	resultUrl = liveUrl;
                                 break;
                         }
                 }
         } else {
                 resultUrl = "error://id=null";
         }
 }

	/**
	 * Maps the numeric ids 101 to 112 to the names channel01 to channel12, e.g. 105 gives
	 * channel05; any other id gives an empty name.
	 */
	private static String channelName(int channelId) {
		String realId = "";
		switch(channelId) {
		case 101:
			realId = "channel01";
			break;
		case 102:
			realId = "channel02";
			break;
		case 103:
			realId = "channel03";
			break;
		case 104:
			realId = "channel04";
			break;
		case 105:
			realId = "channel05";
			break;
		case 106:
			realId = "channel06";
			break;
		case 107:
			realId = "channel07";
			break;
		case 108:
			realId = "channel08";
			break;
		case 109:
			realId = "channel09";
			break;
		case 110:
			realId = "channel10";
			break;
		case 111:
			realId = "channel11";
			break;
		case 112:
			realId = "channel12";
			break;
		}
		return realId;
	}

	static String matchStreamUrl(String url, String regex) {
		String liveUrl = null;
		if(TextUtils.isEmpty(url)||TextUtils.isEmpty(regex)) {
			liveUrl = "error://urlOregex=null";
		} else {
			List<String> results = P2pPlayerUtils.findAllMatches(HttpUtils.getText(url), regex);
			if(results==null||results.size()<=0) {
				results = P2pPlayerUtils.findAllMatches(HttpUtils.getText(url), regex);
				if(results==null||results.size()<=0) {
					liveUrl = "error://htmlStr=null";
					return liveUrl;
				}
			}

			// A single match is returned without a playability probe, only with escaped slashes
			// undone; probing is spent only when there is a choice between candidates.
			if(results!=null&&results.size()==1) {
				liveUrl = results.get(0);
				liveUrl = liveUrl.replace("\\/", "/");
				return liveUrl;
			} else {
				// several candidates: take the first one that plays
				for(String liveUrl_:results) {
					liveUrl_ = liveUrl_.replace("\\/", "/");
					if(HttpUtils.isPlayableStream(liveUrl_, null, false, 2000)) {
						return liveUrl_;
					}
				}
				// Reached only when every candidate failed its 2000 ms probe.
				return "error://liveUrl=null";
			}
		}
		return liveUrl;
	}
	
	private void resolveCbg(String url){
		String liveStreamUrl = null;
		Map<String,String>receiverParams = P2pPlayerUtils.parseUrlParams(url);
		String ch = receiverParams.get("");
		if (TextUtils.isEmpty(ch)){
			resultUrl = "error://ch=null";
		} else {
			Map<String,String> headers = new HashMap<String,String>();
			headers.put("User-Agent", HttpUtils.getUserAgent());
			headers.put("Referer", "http://mapi.cbg.cn/live/list/cqweb");
			String htmlStr = HttpUtils.getString(String.format("http://mapi.cbg.cn/live/detail?id=%s&redirectUrl=%s", ch,Uri.encode("http://mapi.cbg.cn/live/list/cqweb")), headers);
			if (TextUtils.isEmpty(htmlStr) || !htmlStr.contains("chunklist.m3u8")) {
				liveStreamUrl = "error://htmlStr=null";
				resultUrl = liveStreamUrl;
				return;
			}

			liveStreamUrl = P2pPlayerUtils.extractFirstGroup(htmlStr, "(http[^\"']*chunklist.m3u8[^\"']*)");
			if (!TextUtils.isEmpty(liveStreamUrl)) {
				// The extracted link is exposed through the proxy after the same Referer and user
				// agent are put into its shared header map. The local address names the proxy's
				// port and carries the upstream link percent-encoded, with ts=true and
				// source=cbgtv.
				if (MediaProxyServer.start()) {
					MediaProxyServer.requestHeaders.clear();
					MediaProxyServer.requestHeaders.put("Referer", "http://mapi.cbg.cn/live/list/cqweb");
					MediaProxyServer.requestHeaders.put("User-Agent", HttpUtils.getUserAgent());
					liveStreamUrl = String.format("http://127.0.0.1:%d/play?url=%s&ts=true&source=cbgtv", MediaProxyServer.port,
							Uri.encode(liveStreamUrl));
						resultUrl = liveStreamUrl;
				}
			}
		}
	}

	/**
	 * Requests the channel detail for the id query value with keep-alive and gzip headers, retries
	 * the download once when no link is found, then stores the first m3u8 link that plays within
	 * 2000 ms.
	 */
	private void resolveFjtv(String url){
		Map<String,String>receiverParams = P2pPlayerUtils.parseUrlParams(url);
		String id = receiverParams.get("");

		if(!TextUtils.isEmpty(id)) {
			Map<String, String> header = new HashMap<String, String>(2);
			header.put("Connection", "Keep-Alive");
			header.put("Accept-Encoding", "gzip");

			String detailUrl = String.format("http://mobile.fjtv.net/fjtv/channel_detail.php?appid=YOUR_APP_ID&appkey=YOUR_APP_KEY&device_token=YOUR_DEVICE_TOKEN&_member_id=&version=1.0.3&app_version=1.0.3&channel_id=%s", id);
			List<String> results = P2pPlayerUtils.findAllMatches(HttpUtils.getTextWithHeaders(detailUrl, header, false), "(http[^\"']*m3u8[^\"']*)");
			if(results==null||results.size()<=0) {
				results = P2pPlayerUtils.findAllMatches(HttpUtils.getTextWithHeaders(detailUrl, header, false), "(http[^\"']*m3u8[^\"']*)");
				if(results==null||results.size()<=0) {
					resultUrl = "error://json=null";
					return;
				}
			}
			for(String liveUrl:results) {
				liveUrl = liveUrl.replace("\\/", "/");
				if(HttpUtils.isPlayableStream(liveUrl, null, false, 2000)) {
					resultUrl = liveUrl;
					break;
				}
			}
		} else {
			resultUrl = "error://id=null";
		}
	}

	private void resolveWsTimeUrl(String url) {
		String htmlStr = HttpUtils.getText(url);
		if(!TextUtils.isEmpty(htmlStr)) {
			String streamUrl = P2pPlayerUtils.extractFirstGroup(htmlStr, "(http[^\"']*m3u8[^\"']*)-");
			if(!TextUtils.isEmpty(streamUrl)) {
				String host = Uri.parse(streamUrl).getHost();
				String path = P2pPlayerUtils.extractFirstGroup(htmlStr, "").replace("", "").replace("andwsTime", "&wsTime");
				if(!TextUtils.isEmpty(host) && !TextUtils.isEmpty(path)) {
					resultUrl = String.format("http://%s/%s", host, path);
				}
			}
		}
	}

	/**
	 * Fetches the page with a mobile browser user agent and takes its first m3u8 link.
	 */
	private void resolveWithMobileAgent(String url) {
		String mobileAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B137 Safari/601.1";
		String htmlStr = HttpUtils.getTextWithUserAgent(url, mobileAgent);
		String liveUrl = P2pPlayerUtils.extractFirstGroup(htmlStr, "(http[^\"']*m3u8[^\"']*)");
		if(MediaProxyServer.start()) {
			if(url.startsWith("http://")) {
				MediaProxyServer.requestHeaders.clear();
				resultUrl = P2pPlayerUtils.buildLocalPlayUrl(liveUrl, null, true, false, mobileAgent);
			} else {
				resultUrl = liveUrl;
			}
		} else {
			resultUrl = liveUrl;
		}
	}

	/**
	 * Completes the statistic record with the end time and the final resultUrl, whatever it holds,
	 * null and error codes included; with no record nothing happens.
	 */
	private void reportStats() {
		if(statistic!=null) {
			statistic.finishTime = System.currentTimeMillis();
			statistic.result = resultUrl;
			statistic.tag = "_Simple";
			statistic.handlerName = LiveStreamResolver.class.getSimpleName();
		}
	}

	private void resolveMatched(String url) {
		String liveUrl = matchStreamUrl(url, "(http[^\"']*m3u8[^\"']*)");
		String mobileAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B137 Safari/601.1";
		if(MediaProxyServer.start()) {
			if(liveUrl.startsWith("http://")) {
				MediaProxyServer.requestHeaders.clear();
				resultUrl = P2pPlayerUtils.buildLocalPlayUrl(liveUrl, null, true, false, mobileAgent);
			} else {
				resultUrl = liveUrl;
			}
		} else {
			resultUrl = liveUrl;
		}
	}

	/**
	 * Queries a signed interface for the cid query value, up to five times. Each request carries
	 * an MD5 signature over the cid and a timestamp plus an encoded copy of that timestamp, and
	 * the method returns at the first usable Url in the Data array.
	 */
	private void resolveSignedCid(String url) {
		Map<String, String> params = P2pPlayerUtils.parseUrlParams(url);
		String cid = params.get("");
		if(TextUtils.isEmpty(cid)) {
			resultUrl = "error://cid=null";
		} else {
			String jstvKey = "";
			String jstvInterfaceUrl = "";
			int outtime = (int) TimeUtil.getCurrentTime();
			String val = cid+"";
			String rand = null;
			String json = null;
			// Checked once, so every attempt makes the same choice about handing out proxy
			// addresses.
			boolean isProxy = MediaProxyServer.start();

			for(int i = 0;i<5;i++) {
				rand = P2pPlayerUtils.md5Hex(String.format(jstvKey, val, outtime));
				// timestamp bytes in reverse order, high nibble inverted, low nibble incremented
				ByteBuffer timeBytes = ByteBuffer.allocate(4);
				timeBytes.putInt(outtime);
				// Example: outtime 0x01020304 has bytes 01 02 03 04, which become F2 F3 F4 F5 and
				// are stored back to front as F5 F4 F3 F2. getInt then yields 0xF5F4F3F2, a
				// negative int printed with a minus sign. A low nibble of F wraps to 0.
				ByteBuffer encodedTime = ByteBuffer.allocate(4);
				for(int j=0;j<4;j++) encodedTime.put(4-j-1, (byte) ((((timeBytes.get(j)&0xF0)^0xF0)|((((timeBytes.get(j)&0x0F)+1)&0x0F)))));
				json = HttpUtils.getText(jstvInterfaceUrl+val+"?val="+rand+""+encodedTime.getInt()+"&rand="+Math.random());
				try {
					// A reply with both fields sets outtime to the server's TimeStamp for the next
					// attempt, so a retried signature follows the server clock. A reply without
					// them moves outtime forward by 60 instead.
					if(!TextUtils.isEmpty(json) && json.contains("TimeStamp")&&json.contains("ResultCode")) {
						JSONObject jsonObj = new JSONObject(json);
						outtime = jsonObj.optInt("TimeStamp");
						int result = jsonObj.optInt("ResultCode");
						// Only ResultCode 0 is searched; any other code just leads to the next
						// attempt.
						if(result==0) {
							JSONArray dataArray = jsonObj.optJSONArray("Data");
							for(int j=0;j<dataArray.length();j++) {
								JSONObject data = dataArray.optJSONObject(j);
								String description = data.optString("Description");
								String realUrl = data.optString("Url");
								if(!TextUtils.isEmpty(description)&&!description.contains("")) {
									if(!TextUtils.isEmpty(realUrl)) {
										if(isProxy && realUrl.startsWith("http://")) {
											if(realUrl.contains("encrypt")) {
												resultUrl = String.format("http://127.0.0.1:%d/jstv?playUrl=%s", MediaProxyServer.port, Uri.encode(realUrl));
											} else {
												resultUrl = realUrl;
											}
											return;
										} else if(!isProxy && realUrl.startsWith("")) {
											resultUrl = realUrl;
											return;
										}
									}
								}
							}
						}
					} else {
						outtime = outtime + 60;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void resolveStreamsJson(String url) {
		String json = HttpUtils.getText(url);
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONArray jsonArray = jsonObject.optJSONArray("streams");
			for(int i=0;i<jsonArray.length(); i++) {
				jsonObject = jsonArray.optJSONObject(i);
				String playUrl = jsonObject.optString("playUrl");
				if (HttpUtils.isPlayableStream(playUrl, null, true, 3000)) {
					if (MediaProxyServer.start()) {
						MediaProxyServer.requestHeaders.clear();
						resultUrl = P2pPlayerUtils.buildLocalPlayUrl(playUrl, null, true, false,"Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B137 Safari/601.1");
					} else {
						resultUrl = playUrl;
					}
					return;
				}
			}
		} catch (Exception e) {
			resultUrl = "error://jsonException";
		}
	}

	/**
	 * Makes two requests, both with Connection: close and a mobile browser user agent. The first
	 * returns a token for the channelid query value, and the second turns that token into an
	 * address field.
	 */
	private void resolveDltvToken(String url){
		Map<String, String> params = P2pPlayerUtils.parseUrlParams(url);
		String p = params.get("channelid");
		if (TextUtils.isEmpty(p)) {
			resultUrl = "error://channelid=null";
		} else {
			Map<String, String> header = new HashMap(2);
			header.put("Connection", "close");
			header.put("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B137 Safari/601.1");
			String htmlStr = HttpUtils.getString(String.format("http://php.dltv.cn/api/token.php?channelid=%s&appid=app", p), header);
			if (!TextUtils.isEmpty(htmlStr) && htmlStr.contains("token")) {
				try {
					JSONObject jsonObject = new JSONObject(htmlStr);
					String token = jsonObject.getString("token");
					if(!TextUtils.isEmpty(token)) {
						htmlStr = HttpUtils.getString(String.format("", token), header);
						if (!TextUtils.isEmpty(htmlStr) && htmlStr.contains("address")) {
							jsonObject = new JSONObject(htmlStr);
							String playUrl = jsonObject.getString("address");
							// Missing token or address fields make getString throw. The Throwable
							// handler only logs, so those cases leave resultUrl unset, as does any
							// reply lacking the expected field name.
							if (MediaProxyServer.start()) {
								MediaProxyServer.requestHeaders.clear();
								resultUrl = P2pPlayerUtils.buildLocalPlayUrl(playUrl, null, true, false,"Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B137 Safari/601.1");
							} else {
								resultUrl = playUrl;
							}
						}
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Derives a key once from a JSON reply and caches it. Any failure returns null without
	 * caching, so a later call tries again.
	 */
	final String loadKey(){
		if (TextUtils.isEmpty(cachedKey)) {
			try {
				Map<String, String> header = new HashMap<String, String>(2);
				header.put("User-Agent", "");
				header.put("Connection", "Keep-Alive");
				String json = HttpUtils.getString("", header);
				JSONObject data = new JSONObject(json).getJSONObject("data");
				int rand = data.getInt("rand");
				String vkey = data.getString("vkey");
				// data.rand counts characters to drop from the end of vkey before Base64 decoding:
				// with rand 3 and a 12-character vkey, the first 9 characters are decoded.
				String decoded = P2pPlayerUtils.base64Decode(vkey.substring(0, vkey.length() - rand));
				// Without the AAAA marker, indexOf returns -1 and substring throws, which ends in
				// the null return.
				String keySource = decoded.substring(0, decoded.indexOf("AAAA"));
				// the key is made of every second character before the "AAAA" marker
				StringBuffer key = new StringBuffer();
				// Starting at index 1 keeps the odd positions, so xaybzc gives abc.
				for (int i = 1; i < keySource.length(); i += 2) {
					key.append(keySource.charAt(i));
				}
				cachedKey = key.toString();
			} catch (Throwable t) {
				return null;
			}
		}
		return cachedKey;
	}

	/**
	 * Appends an auth_key query parameter whose expiry is 3600 past TimeUtil's current time. A
	 * MalformedURLException from parsing the address propagates to ResolveTask.run, which logs it.
	 */
	private void signHongshiyunUrl(String oriUrl) throws MalformedURLException{
		String liveUrl = null;
		String key = loadKey();
		if(key==null) {
			resultUrl = "error://key=null";
		} else {
			if(!oriUrl.startsWith("http://lnhlslive.hongshiyun.net")) {
				long expires_ = TimeUtil.getCurrentTime()+3600;
				String uri = new URL(oriUrl).getPath();
				String hmacString_ = String.format("", uri, expires_, key);
				// The MD5 input is formatted from the path, the expiry and the key. The parameter
				// has the form expiry-0-0-hash, e.g. expiry 1000 and hash ab12 give
				// ?auth_key=1000-0-0-ab12.
				String md5Hash = P2pPlayerUtils.md5Hex(hmacString_);
				liveUrl = String.format("%s?auth_key=%d-0-0-%s", oriUrl, expires_, md5Hash);
				resultUrl = liveUrl;
			}
		}
	}

	 /**
	  * Asks the catch-up guide for today's date and the p query value, then joins the live and
	  * paras fields of the JSON reply into one address.
	  */
	 private void resolveKankan(String url) {
         Map<String, String> params = P2pPlayerUtils.parseUrlParams(url);
         String p = params.get("");
         if (TextUtils.isEmpty(p)) {
                 resultUrl = "error://id=null";
         } else {
                 // Two-character ids are padded to three, e.g. 12 becomes 012; other lengths are
                 // sent as given.
                 if (p.length() == 2) {
                         p = "0" + p;
                 }
                 String date = TimeUtil.formatNow("yyyy-MM-dd");
                 String epgUrl = String.format("http://m.kankanews.com/web/fakeESI?module=catchUP&info=%s_%s", p, date);
                 String htmlStr = HttpUtils.getText(epgUrl);
                 if (TextUtils.isEmpty(htmlStr) || !htmlStr.contains("live") || !htmlStr.contains("paras")) {
                         resultUrl = "error://jsonStr=null";
                 } else {
                         try {
                                 JSONObject jsonObject = new JSONObject(htmlStr);
                                 String live_url = jsonObject.optString("live");
                                 String paras = jsonObject.optString("paras");
                                 resultUrl = live_url+paras;
                         } catch (Throwable t) {
                                 resultUrl = "error://jsonException";
                         }
                 }
         }
 }

	/**
	 * Routes the address through the proxy's iqilu endpoint after filling the shared header map
	 * with a fixed mobile-browser header set. Without the proxy the address is stored unchanged.
	 */
	private void wrapIqiluUrl(String url) {
		if(MediaProxyServer.start()) {
			MediaProxyServer.requestHeaders.clear();
			MediaProxyServer.requestHeaders.put("X-Playback-Session-Id", "");
			MediaProxyServer.requestHeaders.put("Accept", "*/*");
			MediaProxyServer.requestHeaders.put("Accept-Language", "");
			MediaProxyServer.requestHeaders.put("Accept-Encoding", "gzip");
			MediaProxyServer.requestHeaders.put("Connection", "keep-alive");
			MediaProxyServer.requestHeaders.put("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B137 Safari/601.1");
			resultUrl = String.format("http://127.0.0.1:%d/iqilu?playUrl=%s", MediaProxyServer.port, Uri.encode(url));
		} else {
			resultUrl = url;
		}
	}

	/**
	 * Calls the signed live API for the channelid query value and follows the returned quality
	 * link to its Ref element. A missing channelid is formatted into the path as the text null.
	 */
	private void resolveAniu(String url) {
		String key = "";
		String channelid = null;
		String devId = "";
		int clientType = 1;
		String apiVer = "v3";
		Map<String, String>receiverParams = P2pPlayerUtils.parseUrlParams(url);
		channelid = receiverParams.get("channelid");
		String timestamp = TimeUtil.formatNow("");
                
		String path = String.format("/api/%s/vst/live?channelid=%s&clienttype=%s&devid=%s&time=%s", apiVer, channelid, clientType, devId, timestamp);
		// The sign is the MD5 of the path, query included, followed by the key, and it is appended
		// as the last parameter.
		String md5m = P2pPlayerUtils.md5Hex(path + key);
                
		String realUrl = String.format("http://aniuapi.dzcj.tv:8083/aniuapi%s&sign=%s", path, md5m);
		String json = HttpUtils.postText(realUrl, "");
		if(TextUtils.isEmpty(json) || !json.contains("\"msg\":\"success\"")) {
			json = HttpUtils.postText(realUrl, "");
			if(TextUtils.isEmpty(json) || !json.contains("\"msg\":\"success\"")) {
				resultUrl = "error://json=null";
				return;
			}
		}
                
		String rawUrl = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject data = jsonObject.getJSONObject("data");

			try {
				rawUrl = extractRefUrl(data.getString("highQuality"));
			} catch (Exception e) {
			}
                        
			// lowQuality is tried only when highQuality is missing, fails or yields no Ref. Errors
			// at either step are swallowed, so resultUrl may end up null.
			if(TextUtils.isEmpty(rawUrl)) {
				try {
					rawUrl = extractRefUrl(data.getString("lowQuality"));
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		resultUrl = rawUrl;
	}

	/**
	 * Reads two values from the mobile home page, fetched with a mobile browser user agent, and
	 * uses them to rewrite the requested address before scanning it for m3u8 links.
	 */
	private void resolveWasu(String url) {
		String htmlStr = HttpUtils.getTextWithUserAgent("http://m.wasu.cn", "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B137 Safari/601.1");
		String p = P2pPlayerUtils.extractFirstGroup(htmlStr, "");
		String profile = P2pPlayerUtils.extractFirstGroup(htmlStr, "profile=(.*?)\"");
		if (TextUtils.isEmpty(p) || TextUtils.isEmpty(profile)) {
			resultUrl = "error://u=null";
		} else {
			Map<String, String>receiverParams = P2pPlayerUtils.parseUrlParams(url);
			String oldProfile = receiverParams.get("profile");
			String newUrl = null;
			// The old profile value is replaced wherever its text appears in the address, and each
			// literal %s becomes p; e.g. ?profile=A&id=%s with profile B and p 7 becomes
			// ?profile=B&id=7.
			if(!TextUtils.isEmpty(oldProfile)) {
				newUrl = url.replace(oldProfile, profile);
			} else {
				newUrl = url;
			}
			newUrl = newUrl.replace("%s", p);
			String	liveUrl = matchStreamUrl(newUrl, "(http[^\"']*m3u8[^\"']*)");
			// When the proxy starts, its headers are cleared and the scan result is wrapped with a
			// mobile browser user agent.
			if (MediaProxyServer.start()) {
				MediaProxyServer.requestHeaders.clear();
				resultUrl = P2pPlayerUtils.buildLocalPlayUrl(liveUrl, null, true, false, "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B137 Safari/601.1");
			} else {
				resultUrl = liveUrl;
			}
		}
	}

	/**
	 * Builds a signed stream address from the channel's player config, probing candidates from two
	 * pattern passes over its url array. When none plays or the config cannot be read, it falls
	 * back to a name-based address.
	 */
	private void resolveCztv(String url){
		Map<String, String> params = P2pPlayerUtils.parseUrlParams(url);
		String p = params.get("");
		if (TextUtils.isEmpty(p)) {
			resultUrl = "error://id=null";
		} else {
			try {
				String str = HttpUtils.getText(String.format("http://player.cztv.com/newplayer/live/h5/mconfig/%s.json?a=123", p));
				JSONObject jsonObject = new JSONObject(str);
				// d is read once and used both in the signature and in every candidate address, so
				// the two agree.
				long d = TimeUtil.getCurrentTime();
				String mount_name = jsonObject.getString("mount_name");
				String str_ = String.format("", jsonObject.getJSONObject("playurl").getString("channel_name"), mount_name, d);
				String sig = P2pPlayerUtils.md5Hex(str_);
				String json = jsonObject.getJSONArray("url").toString();

				List<String> websites = P2pPlayerUtils.findAllMatches(json, "");
				if (websites != null&&websites.size()>0) {
					String stream = null;
					// Each candidate gets 3000 ms; the first that plays is stored and ends the
					// method.
					for (String ws : websites) {
                                                stream = String.format("", ws, sig, d);
                                                if(HttpUtils.isPlayableStream(stream, null, true, 3000)) {
                                                        resultUrl = stream;
                                                        return;
                                                }
					}
				}
                                
				websites = P2pPlayerUtils.findAllMatches(json, "");
				if (websites != null&&websites.size()>0) {
					String stream = null;
					for (String ws : websites) {
                                                stream = String.format("", ws, sig, d);
                                                if(HttpUtils.isPlayableStream(stream, null, true, 3000)) {
                                                        resultUrl = stream;
                                                        return;
                                                }
					}
				}
			} catch (Throwable t) {
                                t.printStackTrace();
			}
			// The fallback needs p to parse as an int; ids 101 to 112 map to channel names and
			// others to an empty name. The hash input is cztv/lantian/ followed by the name and
			// time, e.g. channel03 and 1500 give cztv/lantian/channel031500.
			String realId = channelName(Integer.valueOf(p));
			long d = TimeUtil.getCurrentTime();
			String k = P2pPlayerUtils.md5Hex(String.format("cztv/lantian/%s%d", realId, d));
			resultUrl = String.format("", realId, k, d);
		}
	}

	/**
	 * Downloads an XML reply and returns the href of its first Ref element when it passes the
	 * scheme check, otherwise null.
	 */
	static String extractRefUrl(String url) {
		String rawUrl = null;
		if (!TextUtils.isEmpty(url)) {
			String xmlStr = HttpUtils.getTextWithHeaders(url, null, true);
			String r = P2pPlayerUtils.extractFirstGroup(xmlStr, "<Ref href=\"(.*?)\"");
			if (!TextUtils.isEmpty(r)) {
				if (r.startsWith("http://") || r.startsWith("")) {
					rawUrl = r;
				}
			}
		}
		return rawUrl;
	}

	/**
	 * Asks for a live permission, using stream index 1 unless stream_indexs is given, and keeps
	 * the m3u8 link it points to when that link's contents pass a text check.
	 */
	private void resolveYouku(String url) {
		Map<String, String> params = P2pPlayerUtils.parseUrlParams(url);
		String p = params.get("");
		String s = params.get("stream_indexs");
		if (TextUtils.isEmpty(p)) {
			resultUrl = "error://id=null";
		} else {
			String permission = String.format("http://kudouapi.youku.com/infoapi/getlivepermission.php?ctype=74&live_id=%s&stream_indexs=%s",p, TextUtils.isEmpty(s)?"1":s);
			String mpStr = matchStreamUrl(permission, "(http[^\"']*m3u8[^\"']*)");
			String mpStr_ = HttpUtils.getText(mpStr);
			if(!TextUtils.isEmpty(mpStr_) && mpStr_.contains("")) {
				resultUrl = mpStr;
			} else {
				// Otherwise reads the programme times. Missing start or end values default to -1,
				// so a missing end counts as already over.
				String detailInfo = HttpUtils.getText(String.format("http://kudouapi.youku.com/infoapi/getlivefullinfo.php?live_id=%s", p));
				if(!TextUtils.isEmpty(detailInfo)) {
					try {
						JSONObject detailJson = new JSONObject(detailInfo);
						JSONObject data = detailJson.optJSONObject("data");
						long currentTime = TimeUtil.getCurrentTime();
						long startTime = data.optLong("start_timestamp", -1);
						long endTime = data.optLong("end_timestamp", -1);
						if(currentTime < startTime || currentTime > endTime) {
							resultUrl = "";
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Makes two requests with a desktop browser user agent: the first yields a key endpoint, a
	 * base URL and a path, and the second asks that endpoint about an address built from them.
	 */
	private void resolveIjntv(String url) {
		Map<String,String>receiverParams = P2pPlayerUtils.parseUrlParams(url);
		String channel = receiverParams.get("");
		if(TextUtils.isEmpty(channel)) {
			resultUrl = "error://id=null";
		} else {
			String liveUrl = "" + channel
							+ "&extend=&access_token=&url=http%3A%2F%2Fzhibo%2Eijntv%2Ecn%2F&first=1";

			String response = HttpUtils.getTextWithUserAgent(liveUrl, "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)");
			String key = P2pPlayerUtils.extractFirstGroup(response, "");
			String demoUrl = P2pPlayerUtils.extractFirstGroup(response, "baseUrl=\"(http://[^\"]*)");
			String url_ = P2pPlayerUtils.extractFirstGroup(response, "url=\"([^\"]*)");
			if(TextUtils.isEmpty(key) || TextUtils.isEmpty(demoUrl) ||TextUtils.isEmpty(url_)) {
				resultUrl = "error://xmlStr=null";
			} else {
				demoUrl = String.format("%s%slive.m3u8", demoUrl, url_);
				response = HttpUtils.getTextWithUserAgent(key+"?playerVersion=4%2E03&refererurl=http%3A%2F%2Fzhibo%2Eijntv%2Ecn%2F&url="+Uri.encode(demoUrl), "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)");
				// The whole response body becomes the result, and only when it contains the built
				// address.
				if(!TextUtils.isEmpty(response) && response.contains(demoUrl)) {
					resultUrl = response;
				}
			}
		}
	}

	/**
	 * Takes the page and the pattern from the url and regex query values, both percent-decoded
	 * (regex=%28m3u8%29 becomes (m3u8), and a + becomes a space), then delegates to
	 * matchStreamUrl.
	 */
	private void resolveUrlRegex(String url) {
		Map<String,String>receiverParams = P2pPlayerUtils.parseUrlParams(url);
		String u = receiverParams.get("url");
		String reg = receiverParams.get("regex");
		if (TextUtils.isEmpty(u) || TextUtils.isEmpty(reg)) {
			resultUrl = "error://urlOregex=null";
		} else {
			resultUrl = matchStreamUrl(URLDecoder.decode(u), URLDecoder.decode(reg));
		}
	}

	/**
	 * Reads the numeric ROOMID from the page, fetched with a desktop browser user agent, and scans
	 * the phone playurl API for that room.
	 */
	private void resolveBilibili(String url) {
		String htmlStr = HttpUtils.getTextWithUserAgent(url, "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)");
		if(TextUtils.isEmpty(htmlStr)||!htmlStr.contains("ROOMID")) {
			resultUrl = "error://ROOMID=null";
			return;
		}

		String roomId = P2pPlayerUtils.extractFirstGroup(htmlStr, "ROOMID = ([0-9]*)");
		String realUrl = String.format("http://api.live.bilibili.com/api/playurl?device=phone&platform=ios&scale=3&build=10000&cid=%s&otype=json&platform=h5", roomId);
		resultUrl = matchStreamUrl(realUrl, "(http[^\"']*m3u8[^\"']*)");
	}

	/**
	 * The room id comes from the last path segment when that is an integer, e.g. /10027. Parsing
	 * also normalizes it, so 007 becomes 7.
	 */
	private void resolvePanda(String url) {
		String roomId = null;
		try {
			roomId = String.valueOf(Integer.parseInt(url.substring(url.lastIndexOf("/") + 1)));
		} catch (Exception e) {
		}
		// no numeric room id in the url: read it from the page
		if(TextUtils.isEmpty(roomId)) {
			String htmlStr = HttpUtils.getTextWithUserAgent(url, "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)");
			if(TextUtils.isEmpty(htmlStr) || !htmlStr.contains("data-room-id=")) {
				resultUrl = "error://roomid=null";
				return;
			}
			roomId = P2pPlayerUtils.extractFirstGroup(htmlStr, "data-room-id=\"([0-9]*)\"");
		}
		resultUrl = matchStreamUrl(String.format("http://room.api.m.panda.tv/index.php?method=room.shareapi&roomid=%s", roomId), "(http[^\"']*m3u8[^\"']*)");
	}

	/**
	 * Decodes the name query value and looks it up by exact, case-sensitive match in the list
	 * fetched with p=1 and n=100, storing that entry's liveUrl.
	 */
	private void resolveSohu(String url) {
		Map<String,String>receiverParams = P2pPlayerUtils.parseUrlParams(url);
		String name = receiverParams.get("name") == null ? null : URLDecoder.decode(receiverParams.get("name"));
		if(TextUtils.isEmpty(name)) {
			resultUrl = "error://name=null";
		} else {
			String jsonStr = HttpUtils.getTextWithHeaders("http://api.tv.sohu.com/tv_live/live/liveBroadcast.json?p=1&n=100&", null, false);
			if(TextUtils.isEmpty(jsonStr) || !jsonStr.contains("status")) {
				jsonStr = HttpUtils.getTextWithHeaders("http://api.tv.sohu.com/tv_live/live/liveBroadcast.json?p=1&n=100&", null, false);
				if(TextUtils.isEmpty(jsonStr) || !jsonStr.contains("status")) {
					resultUrl = "error://jsonStr=null";
					return;
				}
			}
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				JSONObject data = jsonObj.optJSONObject("data");
				JSONArray channelArray = data.optJSONArray("list");
				for(int i=0;i<channelArray.length();i++) {
					JSONObject channel = channelArray.optJSONObject(i);
					if(channel != null) {
						if(TextUtils.equals(name, channel.optString("name"))) {
							resultUrl = channel.optString("liveUrl");
							break;
						}
					}
				}
			} catch (Exception e) {
				resultUrl = "error://jsonException";
			}
		}
	}

	@Override
	public final boolean isReady() {
		return !TextUtils.isEmpty(resultUrl);
	}

	/**
	 * Accepts by prefix, except that the .panda.tv test matches anywhere and two page families
	 * also need a file name in the address. ResolveTask repeats some of these tests, and its order
	 * decides which method runs.
	 */
	@Override
	public final boolean canHandle(String url) {	
		return !TextUtils.isEmpty(url)
				&&(url.startsWith("moli2-gansutv-v1://")
				||url.startsWith("moli2-guangdongtv-v1://")
				||url.startsWith("moli2-guangdongtv-v2://")
				||url.startsWith("")
				||url.startsWith("")
				||url.startsWith("ChongQing://")
				||url.startsWith("")
				||url.startsWith("moli2-regex-v1://")
				||url.startsWith("moli2-jinantv-v1://")
				||url.startsWith("")
				||url.startsWith("http://live.bilibili.com/")
				||url.contains(".panda.tv")
				||url.startsWith("moli2-kankanews-v1://")
				||url.startsWith("")
				||url.startsWith("")
				||url.startsWith("http://m.wasu.cn")
				||url.startsWith("http://ksdlive.iqilu.com/live2/")
				||url.startsWith("")
				||url.startsWith("http://lnhlslive.hongshiyun.net")
				||url.startsWith("")
				||url.startsWith("")
				||url.startsWith("")
		        ||(url.startsWith("")&&url.contains("live_ipad_player.jsp"))
		        ||(url.startsWith("http://m.miguvideo.com/")&&url.contains("Detail_live.jsp"))
		        ||(url.startsWith(""))
		        );
	}

	@Override
	public final void start(String url) {
		super.start(url);
		resultUrl = null;
		if(TextUtils.isEmpty(url)) {
			resultUrl = "error://url=null";
		} else {
			statistic.startTime = System.currentTimeMillis();
			new Thread(new ResolveTask(this, url)).start();
		}
	}

	/**
	 * Ignores its argument and returns the current result, which is null until the worker writes
	 * one.
	 */
	@Override
	public final String getUrl(String url) {
		return resultUrl;
	}

	/**
	 * Clears the result; the worker thread is not told to stop.
	 */
	@Override
	public final void stop(String url) {
		super.stop(url);
		resultUrl = null;
	}

	/**
	 * Sends the address to the method that its prefix names, in canHandle's order; any other
	 * address is read as a page.
	 */
	static class ResolveTask implements Runnable {
		/**
		 * The resolver whose resultUrl this task writes.
		 */
		private final LiveStreamResolver resolver;
		private final String url;

		ResolveTask(LiveStreamResolver resolver, String url) {
			this.resolver = resolver;
			this.url = url;
		}

		/**
		 * Tests run top to bottom and the first hit wins, e.g. an address containing
		 * live_ipad_player.jsp goes to resolveMatched even if it also passes the Detail_live.jsp
		 * test below. Only MalformedURLException is caught, so reportStats runs after a normal
		 * return or that exception, not after an unchecked one.
		 */
		@Override
		public void run() {
			try {
				if (url.startsWith("moli2-guangdongtv-v1://")) {
					resolver.resolveGdtvChannel(url);
				} else if (url.startsWith("ChongQing://")) {
					resolver.resolveCbg(url);
				} else if (url.startsWith("moli2-regex-v1://")) {
					resolver.resolveUrlRegex(url);
				} else if (url.startsWith("moli2-jinantv-v1://")) {
					resolver.resolveIjntv(url);
				} else if (url.startsWith("http://live.bilibili.com/")) {
					resolver.resolveBilibili(url);
				} else if (url.contains(".panda.tv")) {
					resolver.resolvePanda(url);
				} else if (url.startsWith("moli2-kankanews-v1://")) {
					resolver.resolveKankan(url);
				} else if (url.startsWith("http://m.wasu.cn")) {
					resolver.resolveWasu(url);
				} else if (url.startsWith("http://ksdlive.iqilu.com/live2/")) {
					resolver.wrapIqiluUrl(url);
				} else if (url.startsWith("http://lnhlslive.hongshiyun.net")) {
					resolver.signHongshiyunUrl(url);
				} else if (url.contains("live_ipad_player.jsp")) {
					resolver.resolveMatched(url);
				} else if (url.startsWith("http://m.miguvideo.com/") && url.contains("Detail_live.jsp")) {
					resolver.resolveWithMobileAgent(url);
				} else {
					resolver.resolveHtml(url);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			resolver.reportStats();
		}
	}
}
