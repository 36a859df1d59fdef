/*
 * Extracts a zip held in memory into a folder. It rejects any entry whose resolved path falls
 * outside that folder and fails if the folder doesn't exist afterwards.
 */
package com.batch.android.e;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers
 */
public final class FileUtils
{
    /**
     * Expand a downloaded resource, a zip of the ad's files, into its folder
     */
    public static void unzipToFolder(byte[] data, File folder) throws IOException
    {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
        try {
            // The canonical form with a trailing separator means that an entry such as ../x, or
            // one reaching a sibling folder whose name starts the same way, fails the prefix test.
            String root = folder.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(folder, entry.getName());
                // Entries can't leave the folder
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Bad zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // File entries may come without their directory entries, so the parent folders are
                // made here.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 at the end of the current entry, not at the end of the whole
                    // zip.
                    while ((n = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
        // If the folder didn't exist before and no entry created it, this throws.
        if (!folder.isDirectory()) {
            throw new IOException("No file in resource");
        }
    }
}
