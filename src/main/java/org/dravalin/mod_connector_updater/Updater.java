/*
 * Updates a Minecraft mods folder from a remote repository. It polls Windows `tasklist` until no
 * other javaw.exe process remains, then deletes every jar in the working directory's mods folder
 * whose name starts with the connector prefix. Next it lists the remote mods directory through the
 * GitHub contents API and downloads each jar under that prefix, checks that each saved file
 * exists, and finally writes a version string fetched from a raw text file to current_version.txt.
 * The prefix is the only link between cleaning and downloading, so only files this code saved are
 * ever deleted. Any IOException or InterruptedException ends the run, so the version file is
 * written only after every download succeeds.
 */
package org.dravalin.mod_connector_updater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Updater {

    /**
     * The host part can be overridden with the github.api.url system property; the repository path
     * is always appended to it.
     */
    private static final String GITHUB_API_URL = System.getProperty("github.api.url", "https://api.github.com") + "/repos/example-owner/modConnector/contents/mods";
    /**
     * Resolved once from user.dir when the class loads, so the mods folder depends on the
     * directory the updater is started from.
     */
    private static final Path MINECRAFT_MODS_FOLDER = Paths.get(System.getProperty("user.dir"), "mods");
    private static final Path VERSION_FILE = Paths.get(System.getProperty("user.dir"), "current_version.txt");
    /**
     * Marks a mod as managed by this updater: downloads are saved with this prefix and cleaning
     * deletes only jars that carry it.
     */
    private static final String CONNECTOR_PREFIX = "!connector_";

    public static void main(String[] args) {
        System.out.println("Mod Updater is running...");

        // Cleaning runs before downloading, so if a download fails the old managed mods are
        // already gone and the version file keeps its previous value.
        try {
            // Wait for Minecraft to close
            waitForMinecraftToExit();

            // Clean managed mods
            cleanManagedMods();

            // Download and verify new mods
            List<String> downloadedMods = downloadAllMods();
            verifyDownloads(downloadedMods);

            // Fetch and save the remote version
            String remoteVersion = fetchVersionFromGitHub();
            saveVersion(remoteVersion);

            System.out.println("Mod updates complete. Please restart Minecraft.");
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            System.err.println("Failed to update mods.");
        }
    }

    private static void waitForMinecraftToExit() {
        System.out.println("Waiting for Minecraft to exit...");

        // There is no timeout; the loop ends only when isMinecraftRunning reports false or the
        // thread is interrupted.
        while (isMinecraftRunning()) {
            try {
                Thread.sleep(1000); // Check every second
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // Restore the interrupted status
                // A RuntimeException is not caught by main's catch clause, so an interrupt here
                // propagates out of main.
                throw new RuntimeException("Updater interrupted while waiting for Minecraft to exit", e);
            }
        }

        System.out.println("Minecraft has exited. Proceeding with updates...");
    }


    private static boolean isMinecraftRunning() {
        String processName = "javaw.exe"; // On Windows, Minecraft runs as javaw.exe

        try {
            // Leave out this updater's own process, which runs as javaw.exe when its jar is double-clicked
            Process process = Runtime.getRuntime().exec(new String[] {"tasklist", "/FI", "PID ne " + ProcessHandle.current().pid()});
            // Reads the tasklist output line by line until a match is found or the output ends.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A plain substring match, so any javaw.exe process other than this one counts
                    // as Minecraft.
                    if (line.contains(processName)) {
                        return true; // Process found
                    }
                }
            }
        } catch (IOException e) {
            // If tasklist cannot be started, the method reports false and the wait ends at once.
            e.printStackTrace();
        }

        return false; // Process not found
    }



    private static void cleanManagedMods() throws IOException {
        System.out.println("Cleaning managed mods...");

        // Get a DirectoryStream and ensure it is closed automatically
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(MINECRAFT_MODS_FOLDER, "*.jar")) {
            // The glob limits the stream to jar files; the prefix test then keeps non-managed jars
            // untouched.
            for (Path file : stream) {
                if (file.getFileName().toString().startsWith(CONNECTOR_PREFIX)) {
                    Files.deleteIfExists(file);
                    System.out.println("Deleted managed mod: " + file.getFileName());
                }
            }
        }
    }



    private static List<String> downloadAllMods() throws IOException, InterruptedException {
        List<String> downloadedFiles = new ArrayList<>();
        System.out.println("Fetching list of mods from GitHub...");

        HttpClient httpClient = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(GITHUB_API_URL))
                .header("Accept", "application/vnd.github.v3+json")
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        // Any status other than 200 aborts before cleaning results are replaced, with the response
        // body in the message.
        if (response.statusCode() != 200) {
            throw new IOException("Failed to fetch mods list from GitHub: " + response.body());
        }

        // Parse the response
        String[] entries = response.body().split("\\},\\{");

        // Each chunk between "},{" separators is treated as one entry and searched for its name
        // and download URL.
        for (String entry : entries) {
            String fileName = extractValue(entry, "\"name\":\"");
            String downloadUrl = extractValue(entry, "\"download_url\":\"");

            // Entries without a ".jar" name or without a quoted download URL are skipped.
            if (fileName != null && fileName.endsWith(".jar") && downloadUrl != null) {
                String managedFileName = CONNECTOR_PREFIX + fileName;
                System.out.println("Downloading mod: " + managedFileName);
                Path savePath = MINECRAFT_MODS_FOLDER.resolve(managedFileName);

                // Download and save the file
                downloadFile(downloadUrl, savePath);
                downloadedFiles.add(savePath.toString());
            }
        }

        return downloadedFiles;
    }


    /**
     * Keys include the colon and opening quote with no whitespace, so only compact JSON matches.
     * Example: entry `"name":"a.jar","path"` with key `"name":"` gives start just after the key
     * and end at the next quote, returning "a.jar".
     */
    private static String extractValue(String entry, String key) {
        int startIndex = entry.indexOf(key);
        if (startIndex == -1) {
            return null;
        }
        startIndex += key.length();
        int endIndex = entry.indexOf("\"", startIndex);
        if (endIndex == -1) {
            return null;
        }
        return entry.substring(startIndex, endIndex);
    }

    private static void downloadFile(String url, Path savePath) throws IOException, InterruptedException {
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(url)).build();
        // The body is streamed straight into savePath, overwriting any file already there.
        HttpResponse<Path> response = httpClient.send(request, HttpResponse.BodyHandlers.ofFile(savePath));

        if (response.statusCode() != 200) {
            Files.deleteIfExists(savePath); // The error body was saved in place of the mod
            throw new IOException("Failed to download file from: " + url);
        }
        System.out.println("Downloaded: " + savePath.getFileName());
    }


    /**
     * Checks existence only; file size and content are not examined.
     */
    private static void verifyDownloads(List<String> downloadedMods) throws IOException {
        System.out.println("Verifying downloaded mods...");
        for (String modPath : downloadedMods) {
            Path modFile = Paths.get(modPath);
            if (!Files.exists(modFile)) {
                throw new IOException("Failed to verify mod: " + modFile.getFileName());
            }
            System.out.println("Verified: " + modFile.getFileName());
        }
    }

    /**
     * An InterruptedException is wrapped in IOException so main's single catch path handles it.
     */
    private static String fetchVersionFromGitHub() throws IOException {
        System.out.println("Fetching remote version...");
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(System.getProperty("github.raw.url", "https://raw.githubusercontent.com") + "/example-owner/modConnector/main/ver.txt"))
                .build();
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IOException("Failed to fetch remote version: " + response.body());
            }
            // Trimming drops the trailing newline of the text file before the version is saved.
            return response.body().trim();
        } catch (InterruptedException e) {
            System.out.println("HTTP request interrupted while fetching remote version.");
            Thread.currentThread().interrupt(); // Restore interrupted status
            throw new IOException("Fetching remote version was interrupted.", e); // Wrap in IOException
        }
    }


    private static void saveVersion(String version) throws IOException {
        // Creates the file or replaces its previous contents.
        Files.writeString(VERSION_FILE, version);
        System.out.println("Saved current version: " + version);
    }
}
