// Stand-in for the host platform's cache factory: a temp file cache that writes the stream to a file and gives its path.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class CacheFactory {
    private static final CacheFactory FACTORY = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return FACTORY;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }

    public static class TempFileCache {
        public String saveAsUrl(String name, InputStream in, int timeout) {
            try {
                Path file = Files.createTempDirectory("tempfile").resolve(name);
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                return file.toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
