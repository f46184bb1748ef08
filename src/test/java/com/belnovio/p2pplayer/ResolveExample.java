/*
 * Resolves addresses by hand rather than checking anything. It splits the "url" system property on
 * whitespace and offers each address to the resolvers in order. The first resolver whose canHandle
 * accepts an address resolves it through Sites.resolve, and the result is printed along with any
 * headers. That resolver is then stopped.
 */
package com.belnovio.p2pplayer;

import com.belnovio.android.util.Utility;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host player's part:
 * mvn -q test -Dtest=ResolveExample -DsiteHosts= -Durl="URL [URL ...]"
 */
@RunWith(RobolectricTestRunner.class)
public class ResolveExample {
    @Test
    public void resolve() throws InterruptedException {
        // The resolvers read the app context through Utility, which is set here because this
        // example skips Sites.reset.
        Utility.setContext(RuntimeEnvironment.getApplication());
        // LiveStreamResolver last: its canHandle takes any address.
        BaseResolver[] resolvers = {new LocalProxyHandler(), new RecommendHandler(), new CopyrightHandler(),
                new FunshionLiveResolver(), new GxtvLiveResolver(), new HebtvLiveResolver(), new IfengLiveResolver(),
                new MgtvLinkResolver(), new LiveStreamResolver()};
        // An empty property still gives one empty string, and that string is offered to the
        // resolvers too.
        for (String url : System.getProperty("url", "").trim().split("\\s+")) {
            for (BaseResolver resolver : resolvers) {
                if (resolver.canHandle(url)) {
                    System.out.println(url + " => " + Sites.resolve(resolver, url));
                    Map headers = resolver.getHeaders(url);
                    if (headers != null) {
                        System.out.println("  headers: " + headers);
                    }
                    // The resolver is stopped before the next address, and break keeps each
                    // address to a single resolver.
                    resolver.stop(url);
                    break;
                }
            }
        }
    }
}
