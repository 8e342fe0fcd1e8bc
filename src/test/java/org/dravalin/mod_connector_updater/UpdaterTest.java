/*
 * Runs Updater as a separate JVM against a local HTTP server that serves the temporary repo
 * folder, then checks the game folder's mods, its version file and the console output. Each test
 * fills game and repo first. runUpdater starts the server and reads its port from its first output
 * line. It then points both URL properties of the updater at that port, puts the stubs folder
 * first on PATH, waits up to 30 seconds and returns the merged log. Symbolic links, /bin/sleep and
 * the colon-joined PATH tie these tests to a Unix-like host.
 */
package org.dravalin.mod_connector_updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {

    /**
     * Absolute, so the PATH entry still resolves after the updater's working directory is set to
     * game.
     */
    private static final Path STUBS = Paths.get("stubs").toAbsolutePath();
    /**
     * The launcher of the JVM running the tests; it starts the server and, by default, the
     * updater.
     */
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

    /**
     * JUnit gives each test fresh empty folders: game is the updater's working directory, and repo
     * is both the served repository and the place of the updater log.
     */
    @TempDir
    Path game;
    @TempDir
    Path repo;

    @Test
    void replacesManagedModsAndRecordsVersion() throws Exception {
        Files.createDirectories(game.resolve("mods"));
        // The prefixed file counts as an earlier managed mod and must vanish, while own.jar must
        // stay unchanged.
        Files.writeString(game.resolve("mods/!connector_old.jar"), "old");
        Files.writeString(game.resolve("mods/own.jar"), "own");
        // A directory with a jar name and a non-jar file are both expected to be skipped.
        Files.createDirectories(repo.resolve("mods/folder.jar"));
        Files.write(repo.resolve("mods/a.jar"), new byte[] {1, 2, 3});
        Files.write(repo.resolve("mods/b.jar"), new byte[] {4, 5});
        Files.writeString(repo.resolve("mods/readme.txt"), "not a mod");
        Files.writeString(repo.resolve("ver.txt"), "1.4.2\n");

        runUpdater();

        try (Stream<Path> mods = Files.list(game.resolve("mods"))) {
            // Sorted because Files.list gives no fixed order.
            assertEquals(List.of("!connector_a.jar", "!connector_b.jar", "own.jar"),
                    mods.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList()));
        }
        assertEquals("own", Files.readString(game.resolve("mods/own.jar")));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(game.resolve("mods/!connector_a.jar")));
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(game.resolve("mods/!connector_b.jar")));
        assertEquals("1.4.2", Files.readString(game.resolve("current_version.txt")));
    }

    @Test
    void failsCleanlyWithoutModsFolder() throws Exception {
        // The repo has no mods folder, so the listing request gets a 404, and no version may be
        // recorded.
        Files.createDirectories(game.resolve("mods"));
        Files.writeString(repo.resolve("ver.txt"), "1.4.2");

        assertTrue(runUpdater().contains("Failed to update mods."));
        assertFalse(Files.exists(game.resolve("current_version.txt")));
    }

    @Test
    void dropsAModThatFailsToDownload() throws Exception {
        Files.createDirectories(game.resolve("mods"));
        Files.createDirectories(repo.resolve("mods"));
        // A dangling link is listed as a file with a download URL, but its raw request gets a 404
        // because isRegularFile is false for it.
        Files.createSymbolicLink(repo.resolve("mods/gone.jar"), repo.resolve("missing"));

        assertTrue(runUpdater().contains("Failed to update mods."));
        assertFalse(Files.exists(game.resolve("mods/!connector_gone.jar")));
    }

    @Test
    void waitsForTheGameToClose() throws Exception {
        Files.createDirectories(game.resolve("mods"));
        // A process started through this link runs sleep for three seconds under the path
        // javaw.exe, and it must be dead by the time the updater finishes.
        Path javaw = Files.createSymbolicLink(repo.resolve("javaw.exe"), Paths.get("/bin/sleep"));
        Process gameProcess = new ProcessBuilder(javaw.toString(), "3").start();

        String output = runUpdater();

        assertFalse(gameProcess.isAlive());
        assertTrue(output.contains("Waiting for Minecraft to exit..."));
        assertTrue(output.contains("Minecraft has exited. Proceeding with updates..."));
        assertFalse(output.contains("tasklist"));
    }

    @Test
    void doesNotWaitForItselfRunningAsJavaw() throws Exception {
        Files.createDirectories(game.resolve("mods"));
        Path javaw = Files.createSymbolicLink(repo.resolve("javaw.exe"), Paths.get(JAVA));

        assertTrue(runUpdater(javaw.toString()).contains("Minecraft has exited. Proceeding with updates..."));
    }

    private String runUpdater() throws IOException, InterruptedException {
        return runUpdater(JAVA);
    }

    private String runUpdater(String java) throws IOException, InterruptedException {
        // Port 0 lets the OS choose a free port, which the server prints as the last word of its
        // first line.
        Process standIn = new ProcessBuilder(JAVA, "stubs/GitHubStandIn.java", repo.toString(), "0").start();
        try {
            // readLine blocks until that line is printed, so the updater never starts before the
            // server listens.
            String listening = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
            String host = "http://127.0.0.1:" + listening.substring(listening.lastIndexOf(' ') + 1);
            ProcessBuilder updater = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    "-Dgithub.api.url=" + host, "-Dgithub.raw.url=" + host, Updater.class.getName())
                    .directory(game.toFile()).redirectErrorStream(true).redirectOutput(repo.resolve("updater.log").toFile());
            updater.environment().put("PATH", STUBS + ":" + System.getenv("PATH"));
            Process process = updater.start();
            boolean finished = process.waitFor(30, TimeUnit.SECONDS);
            process.destroyForcibly();
            String output = Files.readString(repo.resolve("updater.log"));
            assertTrue(finished, output);
            return output;
        } finally {
            // Stops the server even when an assertion has failed.
            standIn.destroy();
        }
    }
}
