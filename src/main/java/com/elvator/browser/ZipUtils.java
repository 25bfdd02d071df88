/*
 * Unpacks each file entry of a zip stream under a target folder, creating parent folders as needed
 * and rejecting entries whose resolved path leaves that folder. Returns true when the stream ends;
 * failures surface as IOException.
 */
package com.elvator.browser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
    public static boolean extract(InputStream inputStream, String decompressFilePath)
            throws IOException {
        return extractZipEntries(inputStream, decompressFilePath);
    }

    public static boolean extractZipEntries(InputStream inputStream, String targetFolder)
            throws IOException {
        byte[] buffer = new byte[16384];
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        // The trailing separator makes the prefix check exact: with base /data/out, a path in
        // /data/out2 does not pass.
        String basePath = (new File(targetFolder)).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }

        while(true) {
            ZipEntry nextEntry = zipInputStream.getNextEntry();
            if (nextEntry == null) {
                return true;
            }

            // Directory entries are skipped; folders come from the mkdirs call made for each file.
            if (nextEntry.isDirectory()) {
                continue;
            }

            // targetFolder must end with a separator: /data/out plus a.txt gives /data/outa.txt,
            // which fails the check and throws.
            String destFilePath = (new File(targetFolder + nextEntry.getName())).getCanonicalPath();
            if (!destFilePath.startsWith(basePath)) {
                throw new IOException("Zip entry outside target folder: " + nextEntry.getName());
            }
            String destFileName = destFilePath.substring(destFilePath.lastIndexOf("/") + 1);
            String destFileFolder = destFilePath.substring(0, destFilePath.lastIndexOf("/"));
            (new File(destFileFolder)).mkdirs();
            File file = new File(destFileFolder, destFileName);
            file.createNewFile();

            FileOutputStream fileOutputStream = new FileOutputStream(file);

            try {
                int length;
                // read returns -1 at the end of the current entry only.
                while((length = zipInputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, length);
                }
            } finally {
                fileOutputStream.close();
            }
        }
    }
}
