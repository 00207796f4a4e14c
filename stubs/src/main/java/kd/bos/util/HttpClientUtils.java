// Stand-in for the host platform's HTTP helpers: posts a JSON body and answers the response text.
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.common.io.ByteStreams;

public final class HttpClientUtils {

    private HttpClientUtils() {
    }

    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        if (header != null) {
            header.forEach(connection::setRequestProperty);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
