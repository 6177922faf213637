/*
 * Checks that ConfigReader maps each word of a line to the line's first word, skips comment lines,
 * joins a line ended by a backslash with the next, and reads a file by path. It also checks that
 * the main program prints every entry and then a looked-up value. The program test starts the
 * reader in a separate JVM and compares its whole console output.
 */
package com.app.common.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigReaderTest {

    /**
     * A comment line, a colour line carried onto "  blue" by its trailing backslash, and a size
     * line; "blue" can only be reached through the continuation.
     */
    private static final String SAMPLE = "# colours\ncolour red green \\\n  blue\nsize small large\n";

    @Test
    void parsesListLinesCommentsAndContinuations() {
        ConfigReader reader = new ConfigReader();
        reader.parse(SAMPLE);
        assertEquals("colour", reader.getValue("red"));
        assertEquals("colour", reader.getValue("blue"));
        assertEquals("size", reader.getValue("large"));
        // Neither the comment marker nor the word after it becomes an entry.
        assertNull(reader.getEntry("#"));
        assertNull(reader.getEntry("colours"));
        assertNull(reader.getValue("missing"));
    }

    @Test
    void readsAFile(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("sample.conf");
        Files.writeString(file, SAMPLE);
        assertEquals("size", new ConfigReader(file.toString()).getValue("small"));
    }

    @Test
    void programPrintsEntriesThenTheValue(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("sample.conf");
        Files.writeString(file, "size small large\n");
        // Each word is printed with its key, then the asked word followed directly by its value,
        // or by "null" when no line holds it.
        assertEquals("small size\nlarge size\nlargesize\n", run(file, "large"));
        assertEquals("small size\nlarge size\nhugenull\n", run(file, "huge"));
    }

    private static String run(Path file, String word) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Errors are merged into the same stream, so they show up in the compared output.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                ConfigReader.class.getName(), file.toString(), word).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Waiting only after all output is read keeps the child from stalling on a full pipe; a
        // nonzero exit fails the test.
        assertEquals(0, process.waitFor());
        return output;
    }
}
