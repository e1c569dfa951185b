/*
 * Stand-in for the platform's optional legacy HTTP client (org.apache.http.legacy), which is not
 * in android-all 15 nor in the package registries reached here. Only the members the app calls.
 * It performs the real request with java.net.HttpURLConnection. The system property ftv1.server
 * (for example http://127.0.0.1:8080) swaps the scheme, host and port of every request for that
 * server, keeping path, query and headers; unset, the URL goes out as written.
 */
package android.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

public final class AndroidHttpClient {

    private final String userAgent;

    private AndroidHttpClient(String userAgent) {
        this.userAgent = userAgent;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        URI uri = request.getURI();
        String server = System.getProperty("ftv1.server");
        String target = uri.toString();
        if (server != null && !server.isEmpty()) {
            target = server + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        try {
            conn.setRequestMethod(request.getMethod());
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("User-Agent", userAgent);
            for (Header h : request.getAllHeaders()) {
                conn.setRequestProperty(h.getName(), h.getValue());
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(body);
                in.close();
            }
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, conn.getResponseMessage());
            response.setEntity(new ByteArrayEntity(body.toByteArray()));
            return response;
        } finally {
            conn.disconnect();
        }
    }

    public void close() {
    }
}
