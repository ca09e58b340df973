/*
 * Holds a ZIP archive in memory as a map from entry name to entry bytes, starting empty or filled
 * by a readArchive overload. Every overload ends in the InputStream version. getContent returns
 * the field itself, so callers edit the archive by changing that map. toBytes then deflates every
 * entry into a new archive, and save writes that archive to disk.
 */
package de.taldania.pd.common.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipFile {
    private static final Logger LOGGER = LoggerFactory.getLogger(ZipFile.class);

    /**
     * Each key is an entry name and each value holds that entry's full bytes. HashMap order means
     * entries are written back in no fixed order.
     */
    private final HashMap<String, byte[]> content;

    public ZipFile() {
        this(new HashMap<String, byte[]>());
    }

    private ZipFile(final HashMap<String, byte[]> content) {
        this.content = content;
    }

    public static ZipFile readArchive(String archive) throws IOException {
        return readArchive(Paths.get(archive));
    }

    /**
     * The stream from Files.newInputStream is closed along with the ZipInputStream that wraps it
     * in zipFileToByteArray.
     */
    public static ZipFile readArchive(Path archive) throws IOException {
        return readArchive(Files.newInputStream(archive));
    }

    public static ZipFile readArchive(byte[] archive) throws IOException {
        return readArchive(new ByteArrayInputStream(archive));
    }

    public static ZipFile readArchive(InputStream archive) throws IOException {
        HashMap<String, byte[]> entries = zipFileToByteArray(archive);
        return new ZipFile(entries);
    }

    public HashMap<String, byte[]> getContent() {
        return content;
    }

    /**
     * An empty map is refused before the file is touched. The whole archive is built in memory
     * first, so a failure in toBytes leaves the target unchanged. FileUtils.touch creates the file
     * and any missing parent directories, and Files.write then replaces the file's contents.
     */
    public void save(final Path target) throws IOException {
        if (content.isEmpty()) {
            throw new IllegalStateException("ZIP archive is empty!");
        }
        final byte[] archiveBytes = toBytes();

        LOGGER.debug("Save .zip archive {} in {}", this, target);

        FileUtils.touch(target.toFile());
        Files.write(target, archiveBytes);
    }

    public byte[] toBytes() throws IOException {
        final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the archive's trailing directory, so toByteArray must
        // run after this block or the bytes would form an incomplete archive.
        try (final ZipOutputStream zout = new ZipOutputStream(byteOut)) {
            zout.setMethod(ZipOutputStream.DEFLATED);
            for (Map.Entry<String, byte[]> file : content.entrySet()) {
                ZipFile.zipEntry(file.getKey(), file.getValue(), zout);
            }
        }
        return byteOut.toByteArray();
    }

    private static void zipEntry(final String assetName, final byte[] bytes, final ZipOutputStream zout) throws IOException {
        final ZipEntry entry = new ZipEntry(assetName);
        // putNextEntry closes any entry still open, so no closeEntry call is needed between
        // entries.
        zout.putNextEntry(entry);
        IOUtils.write(bytes, zout);
    }

    private static HashMap<String, byte[]> zipFileToByteArray(final InputStream inputZipFile) throws IOException {
        final HashMap<String, byte[]> result = new HashMap<>();
        ZipEntry entry = null;
        try (final ZipInputStream zis = new ZipInputStream(inputZipFile)) {
            // getNextEntry positions the stream at the entry's data, and IOUtils.toByteArray reads
            // until that entry ends. Directory entries are skipped, so empty folders are lost on a
            // round trip. For a duplicate name, the bytes of the last occurrence win.
            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    result.put(entry.getName(), IOUtils.toByteArray(zis));
                }
            }
        }
        return result;
    }
}
