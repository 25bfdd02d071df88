/*
 * Reads and writes a whole file as UTF-8 text in one call.
 */
package com.elvator.support.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {

    public static void writeContent(String path, String text) {
        try {
            // Files.write creates the file or truncates it. An IOException is only printed, so the
            // caller cannot tell that writing failed.
            Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getContent(File file) throws IOException {
        // Unlike writeContent, a read failure is thrown to the caller.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
