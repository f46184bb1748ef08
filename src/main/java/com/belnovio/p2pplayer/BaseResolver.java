package com.belnovio.p2pplayer;

import java.util.Map;

/**
 * The base of every resolver: the player asks canHandle, calls start, polls isReady, then reads
 * getUrl and getHeaders, and calls stop when it is done with the address.
 */
public abstract class BaseResolver {
    protected Statistic statistic = null;

    public abstract boolean isReady();

    public abstract boolean canHandle(String url);

    public abstract String getUrl(String url);

    /**
     * Gives a fresh statistic record; subclasses set its startTime.
     */
    public void start(String url) {
        this.statistic = new Statistic();
    }

    public Map getHeaders(String url) {
        return null;
    }

    public void stop(String url) {
    }

    public void release() {
    }

    /**
     * What one resolution did, filled in by the subclass when it reports.
     */
    public static class Statistic {
        public long startTime;
        public long finishTime;
        public String result;
        public String tag;
        public String handlerName;
    }
}
