/*
 * Launches Sample as a separate JVM in a temporary folder that holds the two sample images. It
 * then checks the exit code, a set of lines in the combined output, and the two files the run
 * leaves behind.
 */
package com.bribetra.idkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the Sample as the README does: its own JVM, in a folder with the two sample images. */
public class SampleTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void sampleRunsToTheEnd() throws Exception {
    File dir = tmp.getRoot();
    for (String name : new String[] {"01_li.bmp", "01_ri.bmp"}) {
      // The images are copied from the sample folder, which is resolved against this JVM's working
      // directory.
      Files.copy(new File("sample", name).toPath(), new File(dir, name).toPath());
    }
    // The child gets this JVM's java binary, class path and jna.library.path, and runs in the
    // temporary folder; stderr is merged into stdout so error text appears in the captured output.
    Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Djna.library.path=" + System.getProperty("jna.library.path"),
        "-cp", System.getProperty("java.class.path"), Sample.class.getName())
        .directory(dir).redirectErrorStream(true).start();
    // waitFor returns false if the child is still running after 60 seconds.
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    String out = new String(readAll(process));
    // The output is the assertion message, so a failure shows what Sample printed.
    assertEquals(out, 0, process.exitValue());
    // Lines ending in ': ' are matched only up to their label, because the numbers that follow
    // them are not asserted.
    for (String line : new String[] {"IDKit version: 1.0", "Similarity threshold: 12000",
        "User was registered under id 1", "Custom data length: 6 bytes", "Custom data string: Hello",
        "Number of users currently registered in the database: 2",
        "ID list of users registered in the database: 1 555", "Total minutiae count: ",
        "Coordinates and angle of the first minutiae (x, y, angle): "}) {
      assertTrue(out, out.contains(line));
    }
    // File.length is 0 for a file that does not exist, so these checks also confirm that Sample
    // created both files.
    assertTrue(new File(dir, "idkit.db").length() > 0);
    assertTrue(new File(dir, "01_ri_minutiae.bmp").length() > 0);
  }

  private static byte[] readAll(Process process) throws Exception {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // read returns -1 at the end of the stream, which ends the loop.
    for (int n; (n = process.getInputStream().read(buffer)) > 0; ) {
      bytes.write(buffer, 0, n);
    }
    return bytes.toByteArray();
  }
}
