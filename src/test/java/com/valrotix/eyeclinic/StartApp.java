/*
 * Order matters: the Host is built from all system properties before any call is posted, and pause
 * runs after the last line, also when no calls file is named.
 */
package com.valrotix.eyeclinic;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: runs the app under Robolectric and posts each web-layer call of the file named by
 *  the system property "calls" (one JSON object a line) through the bridge; then pauses the app. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void run() throws Exception {
    Host host = new Host(System.getProperties());
    String calls = System.getProperty("calls");
    if (calls != null && !calls.isEmpty()) {
      for (String line : Files.readAllLines(Path.of(calls))) {
        // Blank lines, such as a trailing empty one, are skipped rather than posted.
        if (!line.isBlank()) host.post(line);
      }
    }
    host.pause();
  }
}
