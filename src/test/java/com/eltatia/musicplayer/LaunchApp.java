/*
 * Starts the app the way a launcher would and prints each row of the home screen's song list. If
 * /storage/ exists, it walks the tree for WAV files, reads each file's frame count and frame rate,
 * and hands the derived length in milliseconds to AppTest.decoderReports before launching. Those
 * lengths are registered first so they are in place when the launched activity's list asks for
 * durations. AppTest.rows then turns the launched activity's list into string arrays, which are
 * joined with " | ".
 */
package com.eltatia.musicplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Starts the app as Android would, from the manifest's launcher: run with
 * `mvn -q test -Dtest=LaunchApp`. The audio files are those a user put under /storage/; each
 * one's duration is read from the file (WAV) and handed to Robolectric's media shadows, as a
 * device's decoder would report it. Prints the rows that the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void start() throws Exception {
        // Files.walk throws on a missing root, so the walk is skipped when /storage/ is absent and
        // the launch still runs on an empty list.
        if (new File("/storage/").exists()) {
            try (Stream<Path> files = Files.walk(Paths.get("/storage/"))) {
                // A for-each loop needs an Iterable, so the stream's iterator method is cast to
                // one; it is called once, and the stream is closed by the try block.
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    if (!file.toString().toLowerCase().endsWith(".wav"))
                        continue;
                    AudioFileFormat format = AudioSystem.getAudioFileFormat(file.toFile());
                    // The duration is frames × 1000 / frames per second; 88200 frames at 44100 Hz
                    // gives 2000 ms. Multiplying by 1000L first keeps the arithmetic in long and
                    // avoids losing the sub-second part.
                    AppTest.decoderReports(file.toString(), (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate()));
                }
            }
        }
        List<String[]> rows = AppTest.rows(AppTest.launch().get());
        if (rows.isEmpty())
            System.out.println("No audio files under /storage/: the list is empty.");
        for (String[] row : rows)
            System.out.println(String.join(" | ", row));
    }
}
