/*
 * Checks that SevenZipMain round-trips a folder through an external 7-Zip binary, taken from the
 * sevenzip.path property. The first test packs logs into logs.7z beside it, deletes the source
 * file, extracts the archive and compares the bytes. The modes are given as "C", "decompress" and
 * "c", so both cases of the letter are exercised. The second test wraps the binary in a script
 * that prints 300000 bytes first, checking that the command does not hang when its output exceeds
 * a pipe buffer.
 */
package com.zoho.agent.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SevenZipMainTest {

    static final String SEVEN_ZIP = System.getProperty("sevenzip.path", "/usr/bin/7zz");

    @Test
    void compressesFolderAndExtractsSameBytes(@TempDir Path tmp) throws Exception {
        Path dir = Files.createDirectory(tmp.resolve("logs"));
        byte[] data = new byte[50_000];
        // Seed 7 makes the 50000 bytes the same on every run; random bytes barely compress.
        new Random(7).nextBytes(data);
        Files.write(dir.resolve("agent.log"), data);

        SevenZipMain.main(new String[] {"C", dir.toString(), SEVEN_ZIP});
        File archive = tmp.resolve("logs.7z").toFile();
        assertTrue(archive.isFile());

        Files.delete(dir.resolve("agent.log"));
        assertFalse(Files.exists(dir.resolve("agent.log")));
        SevenZipMain.main(new String[] {"decompress", archive.getPath(), SEVEN_ZIP});
        // Extraction lands in tmp, the archive's own directory, not inside logs.
        assertArrayEquals(data, Files.readAllBytes(tmp.resolve("agent.log")));
    }

    @Test
    void compressesWhenSevenZipWritesMuchOutput(@TempDir Path tmp) throws Exception {
        Path dir = Files.createDirectory(tmp.resolve("logs"));
        Files.writeString(dir.resolve("agent.log"), "started\n");
        // a 7z that reports more than a pipe buffer holds before it packs
        Path sevenZip = tmp.resolve("7z-verbose");
        // head -c 300000 limits the output, then exec hands the same arguments to the real binary.
        Files.writeString(sevenZip, "#!/bin/sh\nyes 'progress line' | head -c 300000\nexec " + SEVEN_ZIP + " \"$@\"\n");
        assertTrue(sevenZip.toFile().setExecutable(true));
        // Runs on a daemon thread with a 60-second join, so a hang fails isAlive instead of
        // blocking the build.
        Thread run = new Thread(() -> SevenZipMain.main(new String[] {"c", dir.toString(), sevenZip.toString()}));
        run.setDaemon(true);
        run.start();
        run.join(60_000);
        assertFalse(run.isAlive());
        assertTrue(tmp.resolve("logs.7z").toFile().isFile());
    }
}
