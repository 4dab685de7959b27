/*
 * Downloads a platform-specific zip of a product release, checks its MD5 against a value the
 * server returns, extracts it beside the download, copies the extracted tree over the install path
 * and cleans up, reporting each stage through the UpdaterGUI log and step counter. The GUI-taking
 * constructor builds the download URL and the temp-file path from the GUI's product, version,
 * platform flags and development setting. runUpdate then calls downloadFile, unzipArchive,
 * copyRecursive and deleteTree in that order. unzipFolder is filled during extraction and read by
 * copyRecursive and toInstallPath, which map extracted paths onto the install path by stripping
 * that prefix.
 */
package gui;

import java.awt.EventQueue;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Updater, used for automatic updating of products.
 * 
 */

@SuppressWarnings("deprecation")
public final class Updater {
    
    /**
     * Null only with the no-arg constructor; most methods use it unchecked, and just the logging
     * branches in unzipArchive and ensureFolder fall back to standard output when it is null.
     */
    final UpdaterGUI updaterGui;
    
    private String downloadUrl;
    
    /**
     * Absolute path of the downloaded zip in the system temp directory; it is read by unzipArchive
     * and deleted after a checksum mismatch or during cleanup.
     */
    private String localZipPath;
    
    /**
     * Set first by unzipArchive to the zip's directory, then by runUpdate to the returned top
     * folder; toInstallPath strips this value's length from extracted paths.
     */
    private String unzipFolder;
    
    private final String tempDir = System.getProperty("java.io.tmpdir");
    
    private final String fileSeparator = System.getProperty("file.separator");
    
    /**
     * Leaves the URL and paths null, so runUpdate and runTest are not usable on an instance built
     * this way.
     */
    public Updater() {
        updaterGui = null;
    }
    
    public Updater(UpdaterGUI updaterGui) {
        this.updaterGui = updaterGui;
        
        // "java" is the fallback when no platform flag is set; product "x", version "1.0" on Linux
        // gives the name x-linux-1.0.zip.
        String platform = "java";
        if (UpdaterGUI.isWindows) {
            platform = "windows";
        } else if (UpdaterGUI.isMac) {
            platform = "osx";
        } else if (UpdaterGUI.isLinux) {
            platform = "linux";
        }
        
        String server = "www";
        if (updaterGui.isDevelopment()) {
            updaterGui.log("Using Development Servers\n");
            server = "dev";
        }
        
        // The remote file and the local copy share the same product-platform-version.zip name, so
        // the checksum request can look the file up by the local file's name alone.
        downloadUrl = "http://" + server + ".updates.example/downloads/" + updaterGui.getProduct() + "-" + platform + "-"
                + updaterGui.getVersion() + ".zip";
        
        // A separator is added only when the temp directory lacks a trailing one: "/tmp" gives
        // "/tmp/x-linux-1.0.zip", and "/tmp/" is not doubled.
        localZipPath = tempDir + (tempDir.endsWith(fileSeparator) ? "" : fileSeparator) + updaterGui.getProduct() + "-" + platform + "-"
                + updaterGui.getVersion() + ".zip";
    }
    
    /**
     * Walks the GUI through every step with a five-second pause before each, touching no files,
     * then queues StartupTask on the event dispatch thread; the calling thread blocks five seconds
     * per step.
     */
    public final void runTest() {
        for (int i = 0; i < updaterGui.getSteps().length; i++) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            updaterGui.completeStep();
        }
        EventQueue.invokeLater(new StartupTask(this));
    }
    
    //this is the main driver of the Updater-- it downloads, unzips
    //and installs the new files.
    public final void runUpdate() {
        try {
            updaterGui.log("Checking proxy settings: [proxyHost=" + System.getProperty("http.proxyHost") + "] [proxyPort="
                    + System.getProperty("http.proxyPort") + "]");
            updaterGui.log("\n\n\nDOWNLOADING\n\n\n");
            
            // The length comes from a HEAD request and is -1 when unavailable, which only affects
            // the progress text.
            long fileSizeInBytes = XmlWriter.getContentLength(downloadUrl);
            // The digest is computed from the same bytes as they are written, so the zip need not
            // be read a second time.
            byte[] md5checksum = downloadFile(downloadUrl, localZipPath, fileSizeInBytes);
            
            String md5 = toHex(md5checksum);
            
            //check MD5 checksum before proceeding
            updaterGui.log("MD5 Checksum of Downloaded Zip: " + md5 + "\n");
            Md5ChecksumRequest md5Request = new Md5ChecksumRequest(updaterGui, new File(localZipPath).getName());
            md5Request.send();
            updaterGui.log("Contacted the server.");
            String md5FromDatabase = md5Request.getResult().getChild("response").getAttributeValue("md5");
            
            updaterGui.log("MD5 Checksum from Database: " + md5FromDatabase + "\n");
            // On a mismatch the zip is deleted and the process exits before anything is extracted
            // or installed.
            if (!md5FromDatabase.equals(md5)) {
                updaterGui.log("MD5 Checksums do not match! Terminating.\n");
                JOptionPane.showMessageDialog(null, "Updater cannot validate the download and is terminating.", "MD5 Checksum Error",
                        JOptionPane.ERROR_MESSAGE, new ImageIcon(UpdaterGUI.errorIconUrl));
                new File(localZipPath).delete();
                updaterGui.dispose();
                System.exit(0);
                return;
            }
            
            // Each completeStep advances the GUI by one step; the one-second sleeps only pace the
            // display.
            updaterGui.completeStep();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            updaterGui.completeStep();
            updaterGui.log("\n\n\nUNZIPPING\n\n\n");
            // The returned top folder is what copyRecursive walks and deleteTree later removes.
            unzipFolder = unzipArchive(localZipPath);
            updaterGui.log("UNZIPPED TOP FOLDER: " + unzipFolder + "\n");

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            updaterGui.completeStep();
            
            // On macOS the existing app bundle is removed first so files dropped from the new
            // version do not linger; deleteRecursive throws on any failed delete, which aborts the
            // update through the catch below.
            if (UpdaterGUI.isMac) {
                //remove the old app first
                updaterGui.log("DELETING ChemDoodle.app\n");
                File chemdoodleApp = new File(updaterGui.getPath() + "ChemDoodle.app");
                updaterGui.log("ChemDoodle.app exists before? " + chemdoodleApp.exists() + "\n");
                if (chemdoodleApp.exists()) {
                    deleteRecursive(chemdoodleApp);
                    updaterGui.log("ChemDoodle.app exists after? " + chemdoodleApp.exists() + "\n");
                }
            }
            
            updaterGui.log("\n\n\nUPDATING\n\n\n");
            copyRecursive(new File(unzipFolder));
            
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            updaterGui.completeStep();
            
            // With the no-delete option both the zip and the extracted tree stay in the temp
            // directory.
            if (!updaterGui.isNoDelete()) {
                updaterGui.log("\n\n\nDELETING\n\n\n");
                boolean deleted = new File(localZipPath).delete();
                updaterGui.log("Deleted " + localZipPath + ": " + deleted + "\n\n\n");
                deleteTree(new File(unzipFolder));
            } else {
                updaterGui.log("\n\n\nSKIPPING DELETE\n\n\n");
            }
            
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            updaterGui.completeStep();
            
            updaterGui.log("\n\n\nCOMPLETE\n\n\n");
            EventQueue.invokeLater(new CompletionTask(this));
        } catch (Exception e) {
            e.printStackTrace();
            updaterGui.log("EXCEPTION: " + e.getMessage() + "\n\n\n");
            JOptionPane.showMessageDialog(null,
                    "Updater encountered an exception. You will need to manually update from the product download page.",
                    "Updater Error", JOptionPane.ERROR_MESSAGE, new ImageIcon(UpdaterGUI.errorIconUrl));
        } catch (Error e) {
            e.printStackTrace();
            updaterGui.log("ERROR: " + e.getMessage() + "\n\n\n");
            JOptionPane.showMessageDialog(null,
                    "Updater encountered an error. You will need to manually update from the product download page.",
                    "Updater Error", JOptionPane.ERROR_MESSAGE, new ImageIcon(UpdaterGUI.errorIconUrl));
        }
    }
    
    /**
     * Deletes children depth-first so each directory is empty when its own delete runs; the first
     * failed delete throws and stops the rest.
     */
    private void deleteRecursive(File file) throws FileNotFoundException {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursive(child);
            }
        }
        if (!file.delete()) {
            throw new FileNotFoundException("Failed to delete file: " + file);
        }
    }
    
    /**
     * macOS opens a new instance of the bundle, Windows picks the beta executable when the version
     * string contains "b", and every other platform runs the plain executable in the install path.
     */
    public final String[] getLaunchCommand() {
        if (UpdaterGUI.isMac) {
            return new String[] { "open", "-n", updaterGui.getPath() + "ChemDoodle.app" };
        } else if (UpdaterGUI.isWindows) {
            return new String[] { updaterGui.getPath() + (updaterGui.getVersion().contains("b") ? "ChemDoodle-beta.exe" : "ChemDoodle.exe") };
        }
        return new String[] { updaterGui.getPath() + "ChemDoodle" };
    }
    
    /**
     * Walks the extracted tree, creating each directory under the install path before recursing
     * into it, and copying each file with a channel transfer.
     */
    private void copyRecursive(final File from) throws IOException {
        if (from.isDirectory()) {
            // The top folder itself maps to the install path with nothing appended, so it and any
            // path contained in unzipFolder are skipped; with unzipFolder "/tmp/App", "/tmp/App"
            // is skipped while "/tmp/App/lib" is created.
            if (!unzipFolder.contains(from.getPath())) {
                updaterGui.log("Checking if folder " + from.getPath() + " exists as " + toInstallPath(from.getPath()) + "\n");
                ensureFolder(toInstallPath(from.getPath()));
            }
            for (File child : from.listFiles()) {
                copyRecursive(child);
            }
        } else {
            try {
                updaterGui.log("Trying to copy: " + from.getPath() + " to " + toInstallPath(from.getPath()) + "\n");
                File installFile = new File(toInstallPath(from.getPath()));
                boolean exists = installFile.exists();
                File to = installFile;
                // The updater's own jar always goes to the top of the install path, wherever it
                // sits in the archive.
                if (from.getName().equals("iChemLabsUpdater.jar")) {
                    to = new File(updaterGui.getPath() + "iChemLabsUpdater.jar");
                    updaterGui.log("Redirecting updater copy to location to: " + updaterGui.getPath() + "iChemLabsUpdater.jar\n");
                }
                FileInputStream in = new FileInputStream(from);
                FileChannel src = in.getChannel();
                FileOutputStream out = new FileOutputStream(to);
                FileChannel dst = out.getChannel();
                try {
                    // Copies the whole file in one call, from position 0 up to the source size.
                    src.transferTo(0, src.size(), dst);
                } catch (IOException e) {
                    in.close();
                    if (src != null) {
                        src.close();
                    }
                    out.close();
                    if (dst != null) {
                        dst.close();
                    }
                    throw e;
                }
                in.close();
                if (src != null) {
                    src.close();
                }
                out.close();
                if (dst != null) {
                    dst.close();
                }
                updaterGui.log("Copied to: " + to.getPath() + "\n");
                // Files placed in the bundle's Contents/MacOS folder get mode 0755 so they can
                // run; the chmod process is started but not awaited.
                if (UpdaterGUI.isMac && to.getAbsolutePath().contains("ChemDoodle.app/Contents/MacOS")) {
                    // make the app's executables runnable
                    updaterGui.log("chmod 0755 " + to.getPath() + "\n");
                    Runtime.getRuntime().exec(new String[] { "chmod", "0755", to.getPath() });
                }
                // exists was captured before the copy, so the log can tell new files from replaced
                // ones.
                updaterGui.log((exists ? "Replaced: " : "Added: ") + installFile.getPath() + "\n");
            } catch (IOException e) {
                updaterGui.log("Could not copy: " + from.getPath() + "\n");
                updaterGui.log(e.toString() + "\n");
                throw e;
            }
        }
    }
    
    /**
     * Unlike deleteRecursive, failures are logged rather than thrown, and the result reports only
     * whether the top directory itself was removed.
     */
    private boolean deleteTree(File dirPath) {
        if (dirPath.exists()) {
            File[] files = dirPath.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteTree(file);
                } else {
                    boolean deleted = file.delete();
                    updaterGui.log("Deleted " + file.getPath() + ": " + deleted + "\n");
                }
            }
        }
        return (dirPath.delete());
    }
    
    /**
     * Appends whatever follows the unzipFolder prefix to the install path: unzipFolder "/tmp/App"
     * and "/tmp/App/lib/a.jar" append "/lib/a.jar"; the path must start with unzipFolder.
     */
    private String toInstallPath(String path) {
        return updaterGui.getPath() + path.substring(unzipFolder.length());
    }
    
    /**
     * 
     * @param url
     * @param fileName
     * @param fileSizeInBytes
     * @return MD5 checksum of file.
     */
    private byte[] downloadFile(String url, String fileName, long fileSizeInBytes) {
        updaterGui.log("downloading from: " + url + "\n");
        updaterGui.log("downloading to: " + fileName + "\n");
        updaterGui.log("file size: " + fileSizeInBytes + "bytes\n");
        OutputStream outStream = null;
        InputStream inStream = null;
        MessageDigest md5Instance = null;
        URLConnection conn = null;
        long readKb = 0;
        // Sizes are shown in units of 1000 bytes; an unknown length of -1 divides to a total of 0.
        long fileKb = fileSizeInBytes / 1000;
        try {
            md5Instance = MessageDigest.getInstance("MD5");
            URL downloadURL = new URL(url);
            outStream = new BufferedOutputStream(new FileOutputStream(fileName));
            conn = downloadURL.openConnection();
            inStream = conn.getInputStream();
            byte[] buffer = new byte[8192];
            int numRead;
            long numWritten = 0;
            // Each chunk feeds the digest and the file in the same pass, and the progress text is
            // refreshed after every chunk.
            while ((numRead = inStream.read(buffer)) != -1) {
                if (numRead > 0) {
                    md5Instance.update(buffer, 0, numRead);
                }
                outStream.write(buffer, 0, numRead);
                numWritten += numRead;
                readKb = numWritten / 1000;
                updaterGui.getSpinner().setProgressText(readKb + " of " + fileKb + "Kb");
            }
            updaterGui.log(fileName + "\t" + numWritten + "\n");
        } catch (Exception exception) {
            // Failures are printed and the method carries on, so the returned digest covers only
            // the bytes read before the failure.
            exception.printStackTrace();
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ioe) {
            }
        }
        
        // clear the progress text once the download is done
        updaterGui.getSpinner().setProgressText(null);
        
        updaterGui.log("Finished Download.\n");
        // digest() finishes the hash over everything fed in and resets the MessageDigest.
        return md5Instance.digest();
    }
    
    /**
     * Extracts every entry into the zip's own directory and returns a top folder name built from
     * the version (with a "-beta" suffix when the version contains "b"), not one read from the
     * archive.
     */
    private String unzipArchive(String archivePath) throws IOException {
        String unzipFolder = parentDirectory(archivePath);
        // Records the extraction root; runUpdate later overwrites the field with the returned top
        // folder.
        this.unzipFolder = unzipFolder;
        try (ZipFile zipFile = new ZipFile(archivePath)) {
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() && !entry.getName().endsWith(".app")) {
                    File f = new File(unzipFolder + entry.getName());
                    if (!f.exists()) {
                        if (updaterGui != null) {
                            updaterGui.log("Extracting directory: " + unzipFolder + entry.getName() + "\n");
                        } else {
                            System.out.println("Extracting directory: " + unzipFolder + entry.getName());
                        }
                        f.mkdir();
                    }
                } else {
                    // create the appropriate folder before copying
                    ensureFolder(parentDirectory(unzipFolder + entry.getName()));
                    if (updaterGui != null) {
                        updaterGui.log("Extracting file: " + unzipFolder + entry.getName() + "\n");
                    } else {
                        System.out.println("Extracting file: " + unzipFolder + entry.getName());
                    }
                    copyStream(zipFile.getInputStream(entry),
                            new BufferedOutputStream(new FileOutputStream(unzipFolder + entry.getName())));
                }
            }
        } catch (IOException e) {
            System.out.println("There was an error during zip extraction.");
            e.printStackTrace();
            throw e;
        }
        return unzipFolder + "ChemDoodle" + (updaterGui.getVersion().contains("b") ? "-beta" : "");
    }
    
    /**
     * Cuts the file name off the end, keeping the trailing separator: "/tmp/x.zip" gives "/tmp/".
     */
    private static String parentDirectory(String filePath) {
        File f = new File(filePath);
        return f.getPath().substring(0, f.getPath().length() - f.getName().length());
    }
    
    /**
     * Copies in 8192-byte chunks until read returns -1, then closes both streams, so callers hand
     * over ownership of both.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
    }
    
    /**
     * Creates the folder and any missing parents; an existing folder is left as is and returned.
     */
    private File ensureFolder(String path) {
        File folder = new File(path);
        if (!folder.exists()) {
            if (updaterGui != null) {
                updaterGui.log("Added folder: " + path + "\n");
            } else {
                System.out.println("Added folder: " + path);
            }
            folder.mkdirs();
        }
        return folder;
    }
    
    /**
     * Renders each byte as two lowercase hex digits, high nibble first, so byte -1 (0xFF) gives
     * "ff"; masking before the shift keeps sign extension out, and null or empty input gives null.
     */
    private static String toHex(byte[] b) {
        if (b == null || b.length <= 0) {
            return null;
        }
        String[] hexChar = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };
        StringBuffer buffer = new StringBuffer(b.length << 1);
        for (byte v : b) {
            int high = (0xF0 & v) >>> 4;
            int low = 0x0F & v;
            buffer.append(hexChar[high & 0xF]);
            buffer.append(hexChar[low & 0xF]);
        }
        return buffer.toString();
    }
}
