/*
 * Command-line wrapper that checks three arguments (mode, target path, path to a 7z executable)
 * and runs that executable to compress or extract. Every validation failure or process failure
 * ends the JVM with exit code 1. Success returns normally from main, which gives exit code 0. The
 * mode is lower-cased first, so "C" and "Compress" are accepted too.
 */
package com.zoho.agent.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SevenZipMain {
    public static void main(String[] args) {
        if (args == null || args.length != 3) {
            System.exit(1);
        }

        String mode = args[0].toLowerCase();
        String path = args[1];
        String sevenZipPath = args[2];

        if (!isCompress(mode) && !isDecompress(mode)) {
            System.exit(1);
        }

        File pathFile = new File(path);
        if (!pathFile.exists()) {
            System.exit(1);
        }

        File sevenZipFile = new File(sevenZipPath);
        if (!sevenZipFile.exists() || !sevenZipFile.isFile()) {
            System.exit(1);
        }

        try {
            if (isCompress(mode)) {
                compress(sevenZipPath, pathFile);
            } else {
                decompress(sevenZipPath, pathFile);
            }
        }
        catch (IOException | InterruptedException e) {
            System.exit(1);  // failure
        }
    }

    // ================= HELPER METHODS ================= //

    private static boolean isCompress(String mode) {
        return "compress".equals(mode) || "c".equals(mode);
    }

    private static boolean isDecompress(String mode) {
        return "decompress".equals(mode) || "d".equals(mode);
    }

    private static void compress(String sevenZipPath, File source)
            throws IOException, InterruptedException {

        // Always generate archive in parent directory
        File parentDir = source.getParentFile() != null
                ? source.getParentFile()
                : new File(".");

        // For example, /data/logs is archived to /data/logs.7z, beside the source rather than
        // inside it.
        String archiveName = source.getName() + ".7z";
        File archiveFile = new File(parentDir, archiveName);

        List<String> command = new ArrayList<>();
        command.add(sevenZipPath);
        command.add("a");
        command.add("-t7z");                 // explicit 7z format
        command.add(archiveFile.getAbsolutePath());
        command.add(source.getAbsolutePath() + "/*");

        int exitCode = runProcess(command, parentDir);

        if (exitCode != 0) {
            throw new IOException("7z compress failed with exit code " + exitCode);
        }
    }

    private static void decompress(String sevenZipPath, File sourcePath)
            throws IOException, InterruptedException {

        File[] archives;
        File extractDir;

        // A single file must end in ".7z", ignoring case, and is extracted next to itself. A
        // directory has every ".7z" file directly inside it extracted into that same directory.
        if (sourcePath.isFile()) {
            // Single archive
            if (!sourcePath.getName().toLowerCase().endsWith(".7z")) {
                System.exit(1);
            }
            archives = new File[]{sourcePath};

            extractDir = sourcePath.getParentFile() != null
                    ? sourcePath.getParentFile()
                    : new File(".");
        } else {
            // Directory with possible multiple 7z files
            archives = sourcePath.listFiles(
                    (dir, name) -> name.toLowerCase().endsWith(".7z")
            );

            if (archives == null || archives.length == 0) {
                System.exit(1);
            }

            extractDir = sourcePath;
        }

        for (File archive : archives) {
            List<String> command = new ArrayList<>();
            command.add(sevenZipPath);
            command.add("x");
            command.add(archive.getAbsolutePath());
            // 7z expects the output folder joined to "-o" with no space.
            command.add("-o" + extractDir.getAbsolutePath());
            command.add("-y");  // overwrite without prompt

            // Archives are extracted one at a time in listFiles order. The first non-zero exit
            // throws, so later archives are not extracted.
            int exitCode = runProcess(command, extractDir);

            if (exitCode != 0) {
                throw new IOException(
                        "7z decompress failed for " + archive.getName() +
                                " with exit code " + exitCode
                );
            }
        }
    }


    private static int runProcess(List<String> command, File workingDir)
            throws IOException, InterruptedException {

        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(workingDir);
        // Merging stderr into stdout means a single stream has to be drained. Draining it fully
        // before waitFor stops the child from blocking on a full output pipe.
        pb.redirectErrorStream(true);

        Process process = pb.start();
        try (InputStream in = process.getInputStream()) {
            byte[] buf = new byte[8192];
            while (in.read(buf) != -1) {
                // output is read and discarded
            }
        }
        return process.waitFor();
    }

}
