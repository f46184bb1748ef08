/*
 * Stand-in for the app's delegate to its P2P streaming engine, a vendor's native engine that
 * can't be had here. It plays no stream: it keeps which channels are started and answers a
 * local play address for each, so that the code that calls it runs.
 */
package com.belnovio.p2pplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class P2PPlayerDelegate {
    private static final String P2P_SCHEME = "p2p://";
    private static final P2PPlayerDelegate INSTANCE = new P2PPlayerDelegate();
    /** Whether this build is the CIBN edition; the host sets it. */
    public static volatile boolean cibn = false;
    private final Set<String> startedChannels = ConcurrentHashMap.newKeySet();

    private P2PPlayerDelegate() {
    }

    public static P2PPlayerDelegate getInstance() {
        return INSTANCE;
    }

    public static boolean isCIBN() {
        return cibn;
    }

    public boolean isP2PUrl(String url) {
        return url != null && url.startsWith(P2P_SCHEME);
    }

    public void startChannel(String url) {
        startedChannels.add(url);
    }

    public boolean isP2PUrlReady(String url) {
        return startedChannels.contains(url);
    }

    public String getP2PUrl(String url) {
        return "http://127.0.0.1/p2p/" + url.substring(P2P_SCHEME.length());
    }

    public void stopChannel(String url) {
        startedChannels.remove(url);
    }

    public Map<String, String> getHttpHeader(String url) {
        return new HashMap<>();
    }
}
