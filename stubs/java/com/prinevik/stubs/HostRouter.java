/*
 * Stand-in for the internet's routing: installed as the JVM's URLStreamHandlerFactory, it sends
 * every https URL to the local StandInServer as http://127.0.0.1:<port>/<host><path?query>, so
 * the app's code keeps its real URLs. Other protocols keep the JDK's own handlers.
 */
package com.prinevik.stubs;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

final class HostRouter extends URLStreamHandler {
    private HostRouter() {}

    static void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HostRouter() : null);
        } catch (Error alreadySet) {
            // A factory can be set once per JVM; an earlier install reads the same port property.
        }
    }

    static URL local(URL u) throws IOException {
        String port = System.getProperty(StandInServer.PORT_PROPERTY);
        return new URL("http://127.0.0.1:" + port + "/" + u.getHost() + u.getFile());
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return local(u).openConnection();
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
        return local(u).openConnection(Proxy.NO_PROXY);
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}
