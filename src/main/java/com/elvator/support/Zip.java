package com.elvator.support;

import com.elvator.browser.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zip {

    /** Writes each file into zipFile under its own name, replacing what zipFile held. */
    public static void zipFiles(File[] files, File zipFile) throws IOException {
        byte[] buffer = new byte[16384];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                }
                out.closeEntry();
            }
        }
    }

    public static void upZipFile(File zipFile, String folder) throws IOException {
        try (InputStream in = new FileInputStream(zipFile)) {
            ZipUtils.extract(in, folder + File.separator);
        }
    }
}
