/*
 * Wraps a log's bytes in a one-entry ZIP archive built in memory and returns the archive bytes.
 */
package cn.cmgame.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Encodes a game log for the log server: a ZIP archive holding one entry, named by the encoder's
 * name, with the log text.
 */
public class GameLogEncoder {

    private final String name;

    public GameLogEncoder(String name) {
        this.name = name;
    }

    public byte[] encode(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
        // close() writes the ZIP central directory, so the bytes are taken only after it; taken
        // earlier, the archive would be incomplete.
        zip.close();
        return out.toByteArray();
    }
}
