/*
 * Extracts a zip archive into a folder, either from a file or from any input stream. The file
 * overload opens a stream and hands it to the stream overload. That overload walks the entries in
 * order, creates folders as they are needed and copies each file's bytes through one shared 8 KB
 * buffer.
 */
package net.melvirix.android.jade.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    public static void unzip(File zipFile, File destDir) throws IOException {
        unzip(new FileInputStream(zipFile), destDir);
    }

    /**
     * Extracts every entry under destDir, creating folders as needed and overwriting existing
     * files. An entry whose path leads outside destDir throws. The stream is closed.
     */
    public static void unzip(InputStream zip, File destDir) throws IOException {
        // The trailing separator makes the prefix check match whole folder names: with destDir
        // /data/out, an entry "../out2/a" resolves to /data/out2/a, which starts with /data/out
        // but not with /data/out/.
        String destPath = destDir.getCanonicalPath() + File.separator;
        ZipInputStream zis = new ZipInputStream(zip);
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while((entry = zis.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                if(!file.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("Zip entry outside of the destination: " + entry.getName());
                }
                if(entry.isDirectory()) {
                    mkdirs(file);
                } else {
                    mkdirs(file.getParentFile());
                    OutputStream out = new FileOutputStream(file);
                    try {
                        int count;
                        // On a ZipInputStream, read returns -1 at the end of the current entry,
                        // not at the end of the archive.
                        while((count = zis.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                    }
                }
                zis.closeEntry();
            }
        } finally {
            zis.close();
        }
    }

    private static void mkdirs(File dir) throws IOException {
        // Checking isDirectory first keeps an existing folder from failing, since mkdirs returns
        // false when it creates nothing.
        if(!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create folder " + dir);
        }
    }
}
