/*
 * Reads the zip entry by entry and writes each file beneath location, creating folders as needed
 * and overwriting existing files. Entries that resolve outside location are skipped. Any exception
 * is logged and turns into false.
 */
package com.brametor.player.main;

import com.brametor.common.FileLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks every entry of a zip file into a folder, replacing files of the same name; unzip is false when the
 * file is no zip or holds no file.
 */
public class Decompress {

    private final String zipFile;
    private final String location;

    public Decompress(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
    }

    public boolean unzip() {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            int files = 0;
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File target = new File(location, entry.getName());
                // An entry such as "../x" resolves above location and is skipped; the trailing
                // separator also keeps a sibling folder like "out2" from matching "out".
                if (!target.getCanonicalPath().startsWith(new File(location).getCanonicalPath() + File.separator))
                    continue;
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // File entries may arrive without a directory entry for their folder.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int count;
                    // read returns -1 at the end of the current entry, not the whole zip.
                    while ((count = zin.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                }
                zin.closeEntry();
                files++;
            }
            return files > 0;
        } catch (Exception e) {
            FileLog.Logd("Decompress", "unzip %s: %s", zipFile, e.toString());
            return false;
        }
    }
}
