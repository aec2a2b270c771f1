package com.raltatra.headless;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Opens a local file with the desktop's default program.
 */
final class OsFileOpen {

    private OsFileOpen() {}

    /** Desktop API where there is one; else the OS's own opener command. */
    static void open(Path file) throws IOException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(file.toFile());
            return;
        }
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String f = file.toAbsolutePath().toString();
        ProcessBuilder pb = os.contains("win") ? new ProcessBuilder("cmd", "/c", "start", "", f)
                : os.contains("mac") ? new ProcessBuilder("open", f)
                : new ProcessBuilder("xdg-open", f);
        pb.start();
    }
}
