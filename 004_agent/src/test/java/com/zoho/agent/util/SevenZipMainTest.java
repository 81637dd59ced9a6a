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
        new Random(7).nextBytes(data);
        Files.write(dir.resolve("agent.log"), data);

        SevenZipMain.main(new String[] {"C", dir.toString(), SEVEN_ZIP});
        File archive = tmp.resolve("logs.7z").toFile();
        assertTrue(archive.isFile());

        Files.delete(dir.resolve("agent.log"));
        assertFalse(Files.exists(dir.resolve("agent.log")));
        SevenZipMain.main(new String[] {"decompress", archive.getPath(), SEVEN_ZIP});
        assertArrayEquals(data, Files.readAllBytes(tmp.resolve("agent.log")));
    }
}
