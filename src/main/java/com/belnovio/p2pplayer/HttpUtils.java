/*
 * Static HTTP helpers that fetch URLs as bytes or text, probe redirects, cookies and reachability,
 * check whether a URL serves a playable stream, and download to a file. Requests go out through
 * one of two stacks: HttpURLConnection, where https URLs get a fresh TLS SSLContext and the
 * class's hostname verifier, or the Apache DefaultHttpClient, created anew for each call. Bodies
 * from both stacks pass through readDecoded, which buffers the whole stream and unwraps deflate or
 * gzip through inflateBytes or gunzipBytes, falling back to the raw bytes. The only shared state
 * is two user-agent fields: cachedUserAgent, filled lazily from a system property, and
 * webViewUserAgent, filled by UserAgentLoader on the UI thread. Failures are mostly caught and
 * printed, and the caller gets null, false, an empty string or a fallback value instead of an
 * exception.
 */
package com.belnovio.p2pplayer;

import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.util.Utility;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and each request builds its own client or connection, so calls share
 * nothing but the two user-agent fields below.
 */
public final class HttpUtils {
	public static final String UA_IPAD = "Mozilla/5.0 (iPad; CPU OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B137 Safari/601.1";
	public static final String UA_IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B137 Safari/601.1";
	public static final String UA_APPLE_CORE_MEDIA = "AppleCoreMedia/1.0.0.9A405 (iPad; U; CPU OS 5_0_1 like Mac OS X; zh_cn)";
	public static final String UA_SUPERNODE = "SuperNode Downloader/1.0.71";
	public static final String UA_MSIE = "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)";
	public static final String UA_CBOX = "Cbox/4 CFNetwork/758.3.15 Darwin/15.4.0";
	public static final String HEADER_USER_AGENT = "User-Agent";
	// null: SSLContext.init takes the platform's default trust managers
	public static final TrustManager[] TRUST_MANAGERS = null;
	/**
	 * Captured once when the class initialises, so a default verifier installed later is not seen
	 * by connections configured here.
	 */
	public static final HostnameVerifier HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
	/**
	 * Set by getDefaultUserAgent on first use and looked up again only while it is still empty.
	 */
	private static String cachedUserAgent = null;
	/**
	 * Package-visible so UserAgentLoader can write it from the UI thread; it stays null until that
	 * runnable has run, and getUserAgent reads it.
	 */
	static String webViewUserAgent = null;
	
	/**
	 * Returns the server's clock in seconds from a time endpoint, or the local clock in seconds
	 * when the request or its JSON fails.
	 */
	public static long getServerTime() {
		HashMap headers = new HashMap();
		headers.put("Accept", "*/*");
	    headers.put("Connection", "close");
		// Local seconds serve twice: as the query parameter and as the fallback result.
		long nowTime = System.currentTimeMillis() / 1000L;
		// Passing false makes getTextWithHeaders add the default User-Agent; Connection is already
		// in the map, so a second Connection header is not added.
		String response = getTextWithHeaders(String.format("http://api.letv.com/time?timestamp=%s", nowTime), headers, false);
		
		long result = -1L;
		if (response != null && response.length() > 0) {
			JSONObject json = null;
			try {
				json = new JSONObject(response);
				result = json.getLong("stime");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		// Covers a null or empty response, a JSON error (result is still -1) and a non-positive
		// stime; for example, stime 0 yields currentTimeMillis()/1000.
		if (result <= 0L) {
			result = nowTime;
		}
		
		return result;
	}
	
	/**
	 * Delegates to fetchSetCookie, which returns null only for an empty url and an empty string
	 * when no cookie was found or the request failed.
	 */
	public static String getCookie2(String url) {
		return fetchSetCookie(url);
	}
	
	/**
	 * The map gets a User-Agent entry only for a non-empty agent. The body then comes from
	 * getString over HttpURLConnection and is decoded with the platform charset.
	 */
	public static String getTextWithUserAgent(String url, String userAgent) {
		Map header = new HashMap(1);
		if (!TextUtils.isEmpty(userAgent)) {
			header.put(HEADER_USER_AGENT, userAgent);
		}
		
		return getString(url, header);
	}
	/**
	 * Makes a single GET with redirects disabled and returns that response's Location header. The
	 * result is null when the url is empty, the header is absent or anything throws.
	 */
	public static String resolveRedirect(String url, HashMap header) {
		String result = null;
		HttpURLConnection urlConnection = null;
		try {
			if (!TextUtils.isEmpty(url)) {
				URL _url = new URL(url);
				// Only an https scheme, compared in lower case, gets the TLS socket factory and
				// the hostname verifier; other schemes use the plain connection.
				if (_url.getProtocol().toLowerCase().equals("https")) {
					SSLContext sslContext = SSLContext.getInstance("TLS");
					// Null key managers and the null TRUST_MANAGERS make init fall back to the
					// installed default managers.
					sslContext.init(null, TRUST_MANAGERS, new SecureRandom());
					urlConnection = (HttpsURLConnection)_url.openConnection();
					((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
					((HttpsURLConnection) urlConnection).setHostnameVerifier(HOSTNAME_VERIFIER);
					urlConnection.setRequestMethod("GET");
					// With following disabled, the first hop's Location stays readable instead of
					// being followed.
					urlConnection.setInstanceFollowRedirects(false);
				} else {
					urlConnection = (HttpURLConnection)_url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setInstanceFollowRedirects(false);
				}
				// Caller headers are applied before connect, because request properties cannot be
				// changed once the connection is made.
				if (header != null && header.size() > 0) {
					 Iterator it = header.entrySet().iterator();
					 while (it.hasNext()) {
						 Map.Entry entry = (Map.Entry)it.next();
						 urlConnection.setRequestProperty((String)entry.getKey(),(String)entry.getValue());
					 }
				 }
				urlConnection.connect();
				// getHeaderField returns null when the response carries no Location.
				result = urlConnection.getHeaderField("Location");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including an empty url where the connection is still null;
			// disconnectQuietly ignores null.
			disconnectQuietly(urlConnection);
		}
		return result;
	}
	
	/**
	 * Apache GET with caller headers, using the same timeout for both connecting and reading.
	 * Unlike getTextWithHeaders, it adds no default User-Agent or Connection header, and it
	 * decodes the body as UTF-8 whatever charset the server declares.
	 */
	public static String getTextWithTimeout(String url, Map header, long time) {
		String result = null;
		try {
			if (!TextUtils.isEmpty(url)) {
				HttpGet get = new HttpGet(url);
				if (header != null && header.size() > 0) {
					 Iterator it = header.entrySet().iterator();
					 while (it.hasNext()) {
						 Map.Entry entry = (Map.Entry)it.next();
						 get.addHeader((String)entry.getKey(),(String)entry.getValue());
					 }
				 }
				DefaultHttpClient client = new DefaultHttpClient();
				// The long is cast to int, so 5000L becomes 5000 ms; values beyond the int range
				// wrap. In HttpClient a timeout of 0 means waiting without limit.
				client.getParams().setIntParameter("http.connection.timeout", (int)time);
				client.getParams().setIntParameter("http.socket.timeout", (int)time);
				HttpResponse response = client.execute(get);
				// Without a Content-Encoding header the encoding passed is null and readDecoded
				// returns the bytes undecoded.
				byte[] bytes = HttpUtils.readDecoded(response.getEntity().getContent(), response.getEntity().getContentEncoding() != null ? response.getEntity().getContentEncoding().getValue() : null);
				if (bytes != null) {
					result = new String(bytes,"UTF-8");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Apache GET with caller headers and no explicit timeouts. When withDefaultUA is false, it
	 * also adds the default User-Agent and Connection: close unless the map already has those
	 * exact keys; when true, it sends only the caller's headers.
	 */
	public static String getTextWithHeaders(String url, Map header, boolean withDefaultUA) {
        String result = null;
        try
        {
            if(!TextUtils.isEmpty(url))
            {
                HttpGet get = new HttpGet(url);
                if(header != null && header.size() > 0)
                {
                    Iterator it = header.entrySet().iterator();
                    // The do/while with break walks every entry once, the same as a plain while
                    // loop.
                    do
                    {
                        if(!it.hasNext())
                            break;
                        java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
                        get.addHeader((String)entry.getKey(), (String)entry.getValue());
                    } while(true);
                }
                DefaultHttpClient client = new DefaultHttpClient();
                // containsKey matches the key spelling exactly, so a map key written in another
                // case does not count as present.
                if(!withDefaultUA && (header == null || !header.containsKey("User-Agent")))
                    get.addHeader("User-Agent", getDefaultUserAgent());
                if(!withDefaultUA && (header == null || !header.containsKey("Connection")))
                    get.addHeader("Connection", "close");
                HttpResponse response = client.execute(get);
                // Content-Encoding selects the decoding, while the text is always built as UTF-8.
                byte bytes[] = readDecoded(response.getEntity().getContent(), response.getEntity().getContentEncoding() != null ? response.getEntity().getContentEncoding().getValue() : null);
                if(bytes != null)
                    result = new String(bytes, "UTF-8");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
	
	private static ArrayList buildCdnUrls(String origUrl, ArrayList domainGroup) {
	        if(domainGroup != null && domainGroup.size() >= 2)
	        {
	            String domain = Utility.getDomain(origUrl);
	            // The domain must also appear wrapped in slashes; the "//a.com/" after the scheme
	            // supplies the leading slash.
	            if(!Utility.stringIsEmpty(domain) && domainGroup.contains(domain) && origUrl.contains((new StringBuilder("/")).append(domain).append("/").toString()))
	            {
	                ArrayList urlList = new ArrayList();
	                String newDomain;
	                // The update clause runs after the body has set newDomain, so each pass adds
	                // one url in group order, the url's own domain included. String.replace
	                // changes every "/domain/" occurrence in the url.
	                for(Iterator iterator = domainGroup.iterator(); iterator.hasNext(); urlList.add(origUrl.replace((new StringBuilder("/")).append(domain).append("/").toString(), (new StringBuilder("/")).append(newDomain).append("/").toString())))
	                    newDomain = (String)iterator.next();

	                return urlList;
	            }
	        }
	        return null;
	    }
	
	/**
	 * Starts one new thread per call and returns at once; the callback runs on that worker thread.
	 * An empty url starts no thread, so the callback is never invoked.
	 */
	private static void getAsync(String url, Map header, ResultCallback callBack) {
	        if(!TextUtils.isEmpty(url))
	        {
	            HttpGet get = new HttpGet(url);
	            if(header != null && header.size() > 0)
	            {
	                Iterator it = header.entrySet().iterator();
	                do
	                {
	                    if(!it.hasNext())
	                        break;
	                    java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
	                    get.addHeader((String)entry.getKey(), (String)entry.getValue());
	                } while(true);
	            }
	            Thread thread = new Thread(new AsyncGetTask(get, callBack));
	            thread.start();
	        }
	    }
	
	/**
	 * Only HttpURLConnection instances are disconnected, and any Throwable is swallowed, so the
	 * call can sit in finally blocks without masking the original exception.
	 */
	private static void disconnectQuietly(URLConnection conn) {
		try {
			if (conn != null && (conn instanceof HttpURLConnection)) {
				((HttpURLConnection)conn).disconnect();
			}
		} catch (Throwable e) {}
	}
	
	/**
	 * Returns true only when a TCP connect to the port on the address InetAddress.getLocalHost
	 * resolves succeeds. Refusals and lookup failures both give false.
	 */
	private static boolean isPortOpen(int port) {
		boolean result = false;
		Socket socket = null;
		try {
			socket = new Socket(InetAddress.getLocalHost(), port);
			socket.close();
			result = true;
		} catch (Throwable e) {
			
		}
		return result;
	}
	
	/**
	 * GET that writes the body to oFile on status 200 or 206 and returns true only once the whole
	 * body has been copied. Redirects are followed, within HttpURLConnection's rule of not
	 * switching between http and https.
	 */
	private static boolean downloadToFile(String url, File oFile) {
		boolean ret = false;
		HttpURLConnection urlConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;
		// Removing the old file first means an earlier download never survives a failed attempt.
		if (oFile.exists())
			oFile.delete();
		try {
			URL _url = new URL(url);
			if (_url.getProtocol().toLowerCase().equals("https")) {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, TRUST_MANAGERS, new SecureRandom());
				urlConnection = (HttpsURLConnection)_url.openConnection();
				((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
				((HttpsURLConnection) urlConnection).setHostnameVerifier(HOSTNAME_VERIFIER);
			} else {
				urlConnection = (HttpURLConnection)_url.openConnection();
			}
			urlConnection.setUseCaches(false);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)");
			urlConnection.setRequestProperty("Connection", "close");
			urlConnection.connect();
			int responseCode = urlConnection.getResponseCode();
			// Any other status, such as 404, leaves ret false and creates no file. A failure
			// during copying leaves the partly written file in place and returns false.
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
				byte buf[] = new byte[1024];
				int len = 0;
				fos = new FileOutputStream(oFile);
				is = urlConnection.getInputStream();
				while ((len = is.read(buf)) != -1) {
					fos.write(buf, 0, len);
				}
				ret = true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			ret = false;
		} finally {
			// The input and output streams are closed before disconnecting, and each close
			// swallows its own error so the remaining cleanup still runs.
			if (is != null) {
				try {
					is.close();
				} catch (Throwable e) {}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Throwable e) {}
			}
			disconnectQuietly(urlConnection);
		}
		return ret;
	}
	
	
	/**
	 * Apache GET that returns true when the start of the body contains "#EXTM3U" (HLS playlist) or
	 * "FLV" (FLV signature). The default headers follow the same rule as in getTextWithHeaders,
	 * and the timeout is used for both connecting and reading.
	 */
	public static boolean isPlayableStream(String url, Map header, boolean withDefaultUA, int nTimeoutMS) {
		boolean result = false;
		try {
			if (!TextUtils.isEmpty(url)) {
				HttpGet get = new HttpGet(url);
				if (header != null && header.size() > 0) {
					 Iterator it = header.entrySet().iterator();
					 while (it.hasNext()) {
						 Map.Entry entry = (Map.Entry)it.next();
						 get.addHeader((String)entry.getKey(),(String)entry.getValue());
					 }
				 }
				DefaultHttpClient client = new DefaultHttpClient();
				client.getParams().setIntParameter("http.connection.timeout", nTimeoutMS);
				client.getParams().setIntParameter("http.socket.timeout", nTimeoutMS);
				if(!withDefaultUA && (header == null || !header.containsKey("User-Agent"))) {
					get.addHeader("User-Agent", getDefaultUserAgent());
				}
				if(!withDefaultUA && (header == null || !header.containsKey("Connection"))) {
					get.addHeader("Connection", "close");
				}
				HttpResponse response = client.execute(get);
				InputStream is = response.getEntity().getContent();
				byte[] buffer = new byte[1024];
				// Only the bytes from this single read, at most 1024, are examined, so a marker
				// placed later in the body is never seen.
				is.read(buffer);
				is.close();
				String data = new String(buffer);
				// A body starting "#EXTM3U\n#EXT-X-VERSION:3" matches, and so does one starting
				// with the bytes F, L, V; an HTML error page does not.
				if(!TextUtils.isEmpty(data) && (data.contains("#EXTM3U") || data.contains("FLV"))) {
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads the whole stream and decodes it according to the deflate or gzip content encoding.
	 */
	public static byte[] readDecoded(InputStream is, String encoding) throws IOException {
		// A null stream gives null without reading anything.
		byte[] result = null;
		if (is != null) {
			ByteArrayOutputStream bo = null;
			try {
				int length;
				byte[] buffer = new byte[1024];
				bo = new ByteArrayOutputStream();
				// The entire body is held in memory before any decoding starts.
				while ((length = is.read(buffer)) != -1)
				{
					bo.write(buffer, 0, length);
				}
				// The encoding is matched case-insensitively by substring and deflate is tested
				// first, so "x-gzip" selects gunzip and an unknown value returns the raw bytes.
				if(encoding != null && encoding.toLowerCase().contains("deflate"))
					result = inflate(bo.toByteArray());
				else if(encoding != null && encoding.toLowerCase().contains("gzip"))
					result = gunzip(bo.toByteArray());
				else
					result = bo.toByteArray();
			} finally {
				if (bo != null) {
					try {
						bo.close();
					}
					catch (Exception e) {
					}
				}
				// The caller's stream is closed here as well, so callers must not read from it
				// afterwards.
				if (is != null) {
					try {
						is.close();
					}
					catch (Exception e) {
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * HttpURLConnection GET with caller headers, no explicit timeouts and the default redirect
	 * following. The body is decoded according to Content-Encoding, and null is returned for an
	 * empty url or on any exception.
	 */
	public static byte[] getBytes(String url, Map header) {
		byte[] result = null;
		HttpURLConnection urlConnection = null;
		if (!TextUtils.isEmpty(url)) {
			try {
				URL _url = new URL(url);
				if (_url.getProtocol().toLowerCase().equals("https")) {
					SSLContext sslContext = SSLContext.getInstance("TLS");
					sslContext.init(null, TRUST_MANAGERS, new SecureRandom());
					urlConnection = (HttpsURLConnection)_url.openConnection();
					((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
					((HttpsURLConnection) urlConnection).setHostnameVerifier(HOSTNAME_VERIFIER);
				} else {
					urlConnection = (HttpURLConnection)_url.openConnection();
				}
				
				if (header != null && header.size() > 0) {
					 Iterator it = header.entrySet().iterator();
					 while (it.hasNext()) {
						 Map.Entry entry = (Map.Entry)it.next();
						 urlConnection.setRequestProperty((String)entry.getKey(),(String)entry.getValue());
					 }
				}
				urlConnection.connect();
				// getInputStream throws for error statuses such as 404; that exception lands in
				// the catch and yields null.
				result = readDecoded(urlConnection.getInputStream(), urlConnection.getContentEncoding());
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			} finally {
				disconnectQuietly(urlConnection);
			}
		}
		return result;
	}
	
	/**
	 * Decodes zlib-wrapped deflate data, because a default InflaterInputStream expects the zlib
	 * header.
	 */
	private static byte[] inflate(byte[] data) {
        return inflateBytes(data, data.length);
    }
	
	private static byte[] inflateBytes(byte array[], int len) {
	        InflaterInputStream gis;
	        ByteArrayOutputStream out;
	        byte buffer[];
	        byte result[];
	        gis = null;
	        out = null;
	        buffer = null;
	        result = null;

	       try {
	    	 int size;
	    	 // Only the first len bytes of the array are fed to the inflater.
	    	 gis = new InflaterInputStream(new ByteArrayInputStream(array, 0, len));
	    	 buffer = new byte[1024];
	         out = new ByteArrayOutputStream();
	         while((size = gis.read(buffer)) != -1)  {
	             out.write(buffer, 0, size);
	         }
	         result = out.toByteArray();
	       } catch(Exception e) {
	    	   e.printStackTrace();
	    	   try {
	                if(out != null)
	                    out.close();
	                if(gis != null)
	                    gis.close();
	                result = null;
	            }
	            catch(Exception e1) {
	                e1.printStackTrace();
	                result = null;
	            }
	       }
	       finally {
	    	   try {
	                if(out != null)
	                    out.close();
	                if(gis != null)
	                    gis.close();
	            }
	            catch(Exception e1) {
	                e1.printStackTrace();
	            }
	       }
	        // fall back to the raw data when nothing could be decoded
	        return result == null || result.length <= 0 ? array : result;
	}
	
	/**
	 * Returns the WebView user agent once UserAgentLoader has stored it; until then it returns a
	 * fixed fallback string. Every call made while the value is still empty posts another loader
	 * to the UI thread, so the first call in a process always gets the fallback.
	 */
	public static String getUserAgent() {
		String userAgent = null;
		if(TextUtils.isEmpty(webViewUserAgent)) {
			Utility.runInUIThread(new UserAgentLoader());
			userAgent = "Mozilla/5.0 (Linux; Android 4.4.2; MiBOX2 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Safari/537.36";
		} else {
			userAgent = webViewUserAgent;
		}
		return userAgent;
	}
	
	/**
	 * Apache POST that attaches data only when it is non-empty, with no extra headers and no
	 * timeouts. The response is decoded as UTF-8, and null comes back for an empty url or any
	 * Throwable.
	 */
	public static String postText(String strUrl, String data) {
		String result = null;
		if (!TextUtils.isEmpty(strUrl)) {
			try {
				HttpPost httpPost = new HttpPost(strUrl);
				if(!TextUtils.isEmpty(data)) {
					// StringEntity(String) encodes the body as ISO-8859-1 and labels it
					// text/plain.
					StringEntity entity = new StringEntity(data);
					httpPost.setEntity(entity);
				}
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(httpPost);
				byte[] bytes = HttpUtils.readDecoded(response.getEntity().getContent(), response.getEntity().getContentEncoding() != null ? response.getEntity().getContentEncoding().getValue() : null);
				if (bytes != null) {
					result = new String(bytes,"UTF-8");
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Apache GET with redirects disabled, so Set-Cookie headers on a redirect response are
	 * captured. Each header is stored in the WebView CookieManager under url, and the return is
	 * every cookie the manager then holds for url, including ones stored earlier.
	 */
	public static String getCookies(String url, HashMap header) {
		String result = null;
		try {
			if (!TextUtils.isEmpty(url)) {
				HttpGet get = new HttpGet(url);
				if (header != null && header.size() > 0) {
					 Iterator it = header.entrySet().iterator();
					 while (it.hasNext()) {
						 Map.Entry entry = (Map.Entry)it.next();
						 get.addHeader((String)entry.getKey(),(String)entry.getValue());
					 }
				 }
				DefaultHttpClient client = new DefaultHttpClient();
				client.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, Boolean.valueOf(false));
				HttpResponse response = client.execute(get);
				for (Header cookieHeader : response.getHeaders("Set-Cookie")) {
					try {
						// Storing a single cookie may fail without stopping the loop over the
						// remaining headers.
						CookieManager.getInstance().setCookie(url, cookieHeader.getValue());
					} catch (Exception e) {
						
					}
				}
				// The result can be null when the manager holds no cookies for url.
				result = CookieManager.getInstance().getCookie(url);
			}
		} catch (Exception e) {
			result = null;
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Fetches through getBytes and decodes with the platform default charset, unlike the UTF-8
	 * used on the Apache paths. An empty body gives null instead of "".
	 */
	public static String getString(String url, Map header) {
		byte[] bytes = getBytes(url, header);
		String result = null;
		if (bytes != null && bytes.length > 0) {
			try {
				result = new String(bytes);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Same as getBytes with no request headers.
	 */
	public static byte[] getBytesDefault(String url) {
		return getBytes(url, null);
	}
	
	/**
	 * Same decode-or-fallback shape as inflate, here for gzip. Input without a gzip header throws
	 * inside and comes back unchanged.
	 */
	private static byte[] gunzip(byte array[]) {
        return gunzipBytes(array, array.length);
    }
	
	/**
	 * If decoding fails or produces nothing, the compressed input array itself is returned, so
	 * callers cannot tell whether decoding succeeded.
	 */
	private static byte[] gunzipBytes(byte array[], int len) {
	        GZIPInputStream gis;
	        ByteArrayOutputStream out;
	        byte buffer[];
	        byte result[];
	        gis = null;
	        out = null;
	        buffer = null;
	        result = null;

	       try {
	    	 int size;
	    	 gis = new GZIPInputStream(new ByteArrayInputStream(array, 0, len));
	    	 buffer = new byte[1024];
	         out = new ByteArrayOutputStream();
	         while((size = gis.read(buffer)) != -1)  {
	             out.write(buffer, 0, size);
	         }
	         result = out.toByteArray();
	       } catch(Exception e) {
	    	   e.printStackTrace();
	    	   try {
	                if(out != null)
	                    out.close();
	                if(gis != null)
	                    gis.close();
	                result = null;
	            }
	            catch(Exception e1) {
	                e1.printStackTrace();
	                result = null;
	            }
	       }
	       finally {
	    	   try {
	                if(out != null)
	                    out.close();
	                if(gis != null)
	                    gis.close();
	            }
	            catch(Exception e1) {
	                e1.printStackTrace();
	            }
	       }
	        // fall back to the raw data when nothing could be decoded
	        return result == null || result.length <= 0 ? array : result;
	}
	
	/**
	 * An empty map makes getBytes skip its header loop, so only the connection's own default
	 * headers are sent.
	 */
	public static String getText(String url) {
		return getString(url, new HashMap(0));
	}
	
	/**
	 * Apache GET with caller headers and redirects disabled that returns the first Location
	 * header. Without one, getFirstHeader returns null, the value lookup throws, and the catch
	 * returns null.
	 */
	public static String getLocation(String url, HashMap header) {
		String result = null;
		try {
			if (!TextUtils.isEmpty(url)) {
				HttpGet get = new HttpGet(url);
				if (header != null && header.size() > 0) {
					 Iterator it = header.entrySet().iterator();
					 while (it.hasNext()) {
						 Map.Entry entry = (Map.Entry)it.next();
						 get.addHeader((String)entry.getKey(),(String)entry.getValue());
					 }
				 }
				DefaultHttpClient client = new DefaultHttpClient();
				client.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, Boolean.valueOf(false));
				HttpResponse response = client.execute(get);
				result = response.getFirstHeader("Location").getValue();
			}
		} catch (Exception e) {
			result = null;
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Uses the http.agent system property, or a fixed string when the property is unset, and keeps
	 * the first non-empty value for later calls.
	 */
	private static String getDefaultUserAgent()
	    {
	        if(TextUtils.isEmpty(cachedUserAgent))
	            cachedUserAgent = System.getProperty("http.agent", "Dalvik/1.6.0 (Linux; U; Android 4.4.4; M353 Build/KTU84P)");
	        return cachedUserAgent;
	    }
	
	/**
	 * Same as resolveRedirect with no headers.
	 */
	public static String resolveRedirectUrl(String url) {
		return resolveRedirect(url, null);
	}
	
	/**
	 * Apache POST without a body and with redirects disabled; the Location handling matches
	 * getLocation.
	 */
	private static String postForLocation(String url, HashMap header) {
		String result = null;
		try {
			if (!TextUtils.isEmpty(url)) {
				HttpPost post = new HttpPost(url);
				if (header != null && header.size() > 0) {
					 Iterator it = header.entrySet().iterator();
					 while (it.hasNext()) {
						 Map.Entry entry = (Map.Entry)it.next();
						 post.addHeader((String)entry.getKey(),(String)entry.getValue());
					 }
				 }
				DefaultHttpClient client = new DefaultHttpClient();
				client.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, Boolean.valueOf(false));
				HttpResponse response = client.execute(post);
				result = response.getFirstHeader("Location").getValue();
			}
		} catch (Exception e) {
			result = null;
			e.printStackTrace();
		}
		return result;
	}
	
	// Config "cdndomain": groups separated by ';', domains within a group separated by ','
	private static ArrayList loadCdnDomains()
    {
        // For "a.com, b.com; c.com" the result is [[a.com, b.com], [c.com]]. Blank groups are
        // dropped, but a group whose entries are all blank, such as " , ", still adds an empty
        // list.
        ArrayList domainGroupList = new ArrayList();
        String configDomains = BaseSetting.getConfig("cdndomain", "");
        if(!Utility.stringIsEmpty(configDomains))
        {
            String groups[] = configDomains.split(";");
            int length = groups.length;
            int index = 0;
            do
            {
                if(index >= length)
                    break;
                String group = groups[index];
                String trimmedGroup = group.trim();
                if(!Utility.stringIsEmpty(trimmedGroup))
                {
                    ArrayList domainList = new ArrayList();
                    String domains[] = trimmedGroup.split(",");
                    int dlength = domains.length;
                    for(int n = 0; n < dlength; n++)
                    {
                        String domain = domains[n];
                        domain = domain.trim();
                        if(!Utility.stringIsEmpty(domain))
                            domainList.add(domain);
                    }

                    domainGroupList.add(domainList);
                }
                index++;
            } while(true);
        }
        return domainGroupList;
    }
	
	/**
	 * GET with 2-second connect and read timeouts that follows redirects and returns true only for
	 * a final 2xx status. For example, 301 followed by 200 gives true, while 404 or an exception
	 * (code still 0) gives false.
	 */
	public static boolean isUrlReachable(String strUrl) {
		HttpURLConnection connection = null;
		URL url = null;
	    int code = 0;
	    try {
            url = new URL(strUrl);
            // openConnection returns an https connection for https URLs, so this method uses the
            // platform defaults instead of the custom SSLContext the other helpers build.
            connection = (HttpURLConnection)url.openConnection();
            connection.setUseCaches(false);
            connection.setReadTimeout(2000);
            connection.setConnectTimeout(2000);
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            code = connection.getResponseCode();
            if(connection != null) {
                connection.disconnect();
            }
        } catch (Throwable throwable) {
	    	disconnectQuietly(connection);
	    }
	    
	    return code >= 200 && code < 300;
	}
	
	/**
	 * Delegates unchanged to checkM3u8Playlist.
	 */
	private static boolean isValidM3u8(String url) {
        return checkM3u8Playlist(url);
    }
	
	/**
	 * Returns true when the status is below 400, the first line starts with "#EXTM3U" and a line
	 * not starting with "#" follows. "#EXTM3U\n#EXTINF:10,\nseg0.ts" passes;
	 * "#EXTM3U\n#EXT-X-ENDLIST" fails.
	 */
	private static boolean checkM3u8Playlist(String url) {
		 boolean isOk = false;
		 HttpURLConnection urlConnection = null;
		 try {
			 URL _url = new URL(url);
			 if (_url.getProtocol().toLowerCase().equals("https")) {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, TRUST_MANAGERS, new SecureRandom());
				urlConnection = (HttpsURLConnection)_url.openConnection();
				((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
				((HttpsURLConnection) urlConnection).setHostnameVerifier(HOSTNAME_VERIFIER);
			} else {
				urlConnection = (HttpURLConnection)_url.openConnection();
			}
			 urlConnection.connect();
			 if (urlConnection.getResponseCode() >= 400) {
				 isOk = false;
			 } else {
				 BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				 // An empty body makes readLine return null, startsWith then throws, and the catch
				 // reports false.
				 String line = reader.readLine();
				 if (line.startsWith("#EXTM3U")) {
					 int n = 0;
					 // skip tag lines; a playlist is valid if at least one entry line follows
					 while(line != null && line.startsWith("#") && (line = reader.readLine()) != null) {
	            	 }
					 // The loop leaves line non-null only when it stopped on a non-tag line; a
					 // blank line also counts as an entry.
					 if(line != null) {
						 n = 1;
					 }
					 if (n > 0) {
						isOk = true;
					 }
				 } else {
					 isOk = false;
				 }
				 reader.close();
			 }
		 } catch (Exception e) {
			 e.printStackTrace();
			 isOk = false;
		 } finally {
			 if (urlConnection != null) {
				 // Disconnecting also runs on the exception path; the reader is closed only on the
				 // success path.
				 urlConnection.disconnect();
		  	}
		 }
		 return isOk;
	}
	
	 /**
	  * Returns the name=value part of the Set-Cookie value getHeaderField reports, with a trailing
	  * ";". For example, "sid=abc; Path=/; HttpOnly" becomes "sid=abc;". Redirects are followed by
	  * default, so the cookie comes from the final response.
	  */
	 private static String fetchSetCookie(String strUrl) {
	        if (TextUtils.isEmpty(strUrl)) {
	        	return null;
	        }
	        HttpURLConnection urlConnection = null;
		 	URL url = null;
	        String setCookie = "";
	    	try {
    	         url = new URL(strUrl);
    	         if (url.getProtocol().toLowerCase().equals("https")) {
					SSLContext sslContext = SSLContext.getInstance("TLS");
					sslContext.init(null, TRUST_MANAGERS, new SecureRandom());
					urlConnection = (HttpsURLConnection)url.openConnection();
					((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
					((HttpsURLConnection) urlConnection).setHostnameVerifier(HOSTNAME_VERIFIER);
				} else {
					urlConnection = (HttpURLConnection)url.openConnection();
				}
    	         urlConnection.connect();
    	         String itemHead = urlConnection.getHeaderField("Set-Cookie");
    	         setCookie = "";
    	         if (!TextUtils.isEmpty(itemHead)) {
    	        	 // split with limit 2 keeps only the text before the first semicolon;
    	        	 // appending "; " and then trimming leaves the trailing semicolon.
    	        	 setCookie = (new StringBuilder()).append(itemHead.split(";", 2)[0]).append("; ").toString();
    	         }
    	         if (!TextUtils.isEmpty(setCookie)) {
    	        	 setCookie = setCookie.trim();
    	         }
	        } catch (Exception e) {
	        	// Any failure yields "", the same value as "no cookie", so callers cannot tell the
	        	// two apart.
	        	setCookie = "";
			} finally {
				disconnectQuietly(urlConnection);
			}
			return setCookie;
	    }
	 

	    /**
	     * Delegates unchanged to fetchPost.
	     */
	    private static byte[] fetchPostBytes(String strUrl)
	    {
	        return fetchPost(strUrl);
	    }

	    /**
	     * Identical to fetchPostBytes; both call fetchPost.
	     */
	    private static byte[] fetchPostBytesAlt(String strUrl)
	    {
	        return (fetchPost(strUrl));
	    }

	    /**
	     * Sends an empty-bodied POST over HttpURLConnection and returns the decoded response. It
	     * returns null for an empty url and silently returns null on any exception.
	     */
	    private static byte[] fetchPost(String strUrl) {
	    	HttpURLConnection urlConnection = null;
	    	URL url = null;
	        byte oByte[] = null;
	        OutputStreamWriter writer = null;
	        try {
	        if(TextUtils.isEmpty(strUrl)) {
	        	return null;
	        }
	         url = new URL(strUrl);
	         if (url.getProtocol().toLowerCase().equals("https")) {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, TRUST_MANAGERS, new SecureRandom());
				urlConnection = (HttpsURLConnection)url.openConnection();
				((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
				((HttpsURLConnection) urlConnection).setHostnameVerifier(HOSTNAME_VERIFIER);
			} else {
				urlConnection = (HttpURLConnection)url.openConnection();
			}
	         // Enabling output makes HttpURLConnection send POST instead of GET.
	         urlConnection.setDoOutput(true);
	         urlConnection.setDoInput(true);
	         urlConnection.connect();
	         // The request body must be written and flushed before getInputStream, which completes
	         // the request and reads the response.
	         writer = new OutputStreamWriter(urlConnection.getOutputStream());
	         writer.write("");
	         writer.flush();
	         InputStream inputstream = urlConnection.getInputStream();
	         String enc = urlConnection.getContentEncoding();
	         oByte = readDecoded(inputstream, enc);
	        } catch (Exception e) {
	        	
			} finally {
				disconnectQuietly(urlConnection);
				if (writer != null) {
					try {
						writer.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return oByte;
	    }
	    
	    /**
	     * Delegates unchanged to fetchPostString.
	     */
	    private static String postString(String strUrl)
	    {
	        return fetchPostString(strUrl);
	    }

	    /**
	     * Identical to postString; both call fetchPostString.
	     */
	    private static String postStringAlt(String strUrl)
	    {
	        return fetchPostString(strUrl);
	    }

	    /**
	     * Decodes fetchPost's bytes with the platform charset; null or empty bytes give null.
	     */
	    private static String fetchPostString(String strUrl)
	    {
	        String result = null;
	        try
	        {
	            byte bytes[] = fetchPost(strUrl);
	            result = (bytes == null || bytes.length <= 0) ? null : new String(bytes);
	        }
	        catch(Exception e) { }
	        return result;
	    }
	    
	    // Returns the url rewritten for every domain of the first configured CDN group that serves it
	    private static ArrayList findCdnUrl(String url) {
	        // Parses the "cdndomain" config the same way as loadCdnDomains; an empty url returns
	        // null without reading the config.
	        if(!Utility.stringIsEmpty(url))
	        {
	            ArrayList domainGroupList = new ArrayList();
	            String configDomains = BaseSetting.getConfig("cdndomain", "");
	            if(!Utility.stringIsEmpty(configDomains))
	            {
	                String groups[] = configDomains.split(";");
	                int length = groups.length;
	                int index = 0;
	                do
	                {
	                    if(index >= length)
	                        break;
	                    String group = groups[index];
	                    String trimmedGroup = group.trim();
	                    if(!Utility.stringIsEmpty(trimmedGroup))
	                    {
	                        ArrayList domainList = new ArrayList();
	                        String domains[] = trimmedGroup.split(",");
	                        int dlength = domains.length;
	                        for(int n = 0; n < dlength; n++)
	                        {
	                            String domain = domains[n];
	                            domain = domain.trim();
	                            if(!Utility.stringIsEmpty(domain))
	                                domainList.add(domain);
	                        }

	                        domainGroupList.add(domainList);
	                    }
	                    index++;
	                } while(true);
	            }
	            // Groups are tried in config order and the first one for which buildCdnUrls
	            // returns a list wins. Groups with fewer than two domains, or without the url's
	            // domain, return null there and are skipped.
	            Iterator iterator = domainGroupList.iterator();
	            ArrayList urlList;
	            do
	            {
	                if(!iterator.hasNext())
	                    return null;
	                ArrayList domains = (ArrayList)iterator.next();
	                urlList = buildCdnUrls(url, domains);
	            } while(urlList == null);
	            return urlList;
	        } else
	        {
	            return null;
	        }
	    }
	
	/**
	 * Always writes to the same cache file name, so each call replaces the previous download.
	 */
	private static boolean downloadTempFile(String strUrl) {
		return downloadToFile(strUrl, new File(Utility.getContext().getCacheDir(), "down.tmp"));
	}

	/**
	 * Receives the decoded body, or null on failure, on the worker thread started by getAsync.
	 */
	interface ResultCallback {
		void onResult(String text);
	}

	/** Runs the request on its own thread and hands the decoded text, or null, to the callback. */
	static class AsyncGetTask implements Runnable {
		private final HttpGet get;
		private final ResultCallback callBack;

		AsyncGetTask(HttpGet get, ResultCallback callBack) {
			this.get = get;
			this.callBack = callBack;
		}

		@Override
		public void run() {
			String result = null;
			try {
				// A new client per task, with no timeouts, so a stalled server keeps the thread
				// waiting.
				HttpResponse response = new DefaultHttpClient().execute(get);
				byte[] bytes = readDecoded(response.getEntity().getContent(), response.getEntity().getContentEncoding() != null ? response.getEntity().getContentEncoding().getValue() : null);
				if (bytes != null) {
					result = new String(bytes, "UTF-8");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached on both success and failure, so the callback always fires once when it is
			// non-null.
			if (callBack != null) {
				callBack.onResult(result);
			}
		}
	}

	/** Runs on the UI thread: reads the WebView's user agent for getUserAgent. */
	static class UserAgentLoader implements Runnable {
		@Override
		public void run() {
			// Requires a valid context from Utility.getContext; the value is visible to
			// getUserAgent on its next call.
			webViewUserAgent = WebSettings.getDefaultUserAgent(Utility.getContext());
		}
	}
}
