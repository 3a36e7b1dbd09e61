package com.lorvenia.tripschedule;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Android's DefaultHttpClient routes through the platform's proxy selector; httpclient 4.0.3's,
 * which loopj uses here, does not. This restores the platform's routing, so that loopj honours
 * the proxy setting as Volley does.
 */
@Implements(DefaultHttpClient.class)
public class ShadowDefaultHttpClient {

    @RealObject
    private DefaultHttpClient realClient;

    @Implementation
    protected HttpRoutePlanner createHttpRoutePlanner() {
        return new ProxySelectorRoutePlanner(realClient.getConnectionManager().getSchemeRegistry(), null);
    }
}
