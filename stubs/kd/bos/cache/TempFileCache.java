// Stand-in for the host platform: the temporary file service. Files are kept under target/tempfile/ID/NAME
// and named by a URL "tempfile/download.do?configKey=redis.serversForCache&id=tempfile-ID".
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TempFileCache {
    private static final Path ROOT = Paths.get("target", "tempfile");
    private static final Pattern ID = Pattern.compile("id=tempfile-([0-9a-f-]+)");
    private String last;

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString();
        try {
            Path dir = Files.createDirectories(ROOT.resolve(id));
            Files.copy(in, dir.resolve(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        last = "tempfile/download.do?configKey=redis.serversForCache&id=tempfile-" + id;
        return last;
    }

    /** The stored file a URL names (any URL that carries the id), or null. */
    public File getFile(String url) {
        Matcher m = url == null ? null : ID.matcher(url);
        if (m == null || !m.find()) {
            return null;
        }
        File[] files = ROOT.resolve(m.group(1)).toFile().listFiles();
        return files == null || files.length == 0 ? null : files[0];
    }

    /** The file stored last (for the console), or null. */
    public File getLast() {
        return last == null ? null : getFile(last);
    }

    public InputStream getInputStream(String url) {
        File f = getFile(url);
        if (f == null) {
            throw new IllegalArgumentException("no temp file " + url);
        }
        try {
            return Files.newInputStream(f.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
