// Stand-in for the host platform's temp-file cache: uploaded files kept in memory under an id; a
// file's download url carries its configKey and id as query parameters.
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.io.ByteStreams;

public class TempFileCacheDownloadable {

    private static final String CONFIG_KEY = "tempfile";
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the file and answers its download url. */
    public String saveAsUrl(String name, byte[] data) {
        String id = "tempfile-" + UUID.randomUUID();
        files.put(id, data);
        return "http://localhost/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    /** Keeps the file read from the stream (for the given seconds in the host; here while the program runs). */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            return saveAsUrl(name, ByteStreams.toByteArray(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The file kept under the id, or null. */
    public Content get(String configKey, String id) {
        byte[] data = CONFIG_KEY.equals(configKey) ? files.get(id) : null;
        return data == null ? null : new Content(data);
    }

    /** A kept file. */
    public static class Content {

        private final byte[] data;

        Content(byte[] data) {
            this.data = data;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }
    }
}
