package com.rennotec.lyz.virus.testsupport;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A pseudo-terminal pair made by socat: the app opens {@link #appPath()}, the test plays the device
 * through {@link #in()} (what the app wrote) and {@link #out()} (what the app will read).
 */
public final class Pty implements Closeable {

    private final Path dir;
    private final Process socat;
    private final FileInputStream in;
    private final FileOutputStream out;

    public Pty() throws IOException, InterruptedException {
        dir = Files.createTempDirectory("pty");
        Path app = dir.resolve("app");
        Path dev = dir.resolve("dev");
        socat = new ProcessBuilder("socat", "-d", "-d",
                "pty,raw,echo=0,link=" + app, "pty,raw,echo=0,link=" + dev)
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("socat.log").toFile())
                .start();
        long end = System.currentTimeMillis() + 5000;
        while (!(Files.exists(app) && Files.exists(dev))) {
            if (!socat.isAlive() || System.currentTimeMillis() > end) {
                socat.destroy();
                throw new IOException("socat did not make the pty pair: "
                        + Files.readString(dir.resolve("socat.log")));
            }
            Thread.sleep(10);
        }
        in = new FileInputStream(dev.toFile());
        out = new FileOutputStream(dev.toFile());
    }

    /** The path the app opens (set it into the serial.* property). */
    public String appPath() {
        return dir.resolve("app").toString();
    }

    /** Bytes the app wrote. */
    public InputStream in() {
        return in;
    }

    /** Bytes for the app to read. */
    public OutputStream out() {
        return out;
    }

    /** Reads exactly n bytes the app wrote, failing after the timeout. */
    public byte[] read(int n, long timeoutMs) throws IOException, InterruptedException {
        byte[] b = new byte[n];
        int got = 0;
        long end = System.currentTimeMillis() + timeoutMs;
        while (got < n) {
            if (in.available() > 0) {
                got += in.read(b, got, Math.min(n - got, in.available()));
            } else if (System.currentTimeMillis() > end) {
                throw new IOException("timeout: " + got + " of " + n + " bytes");
            } else {
                Thread.sleep(5);
            }
        }
        return b;
    }

    @Override
    public void close() {
        try {
            in.close();
            out.close();
        } catch (IOException ignored) {
        }
        socat.destroy();
        try {
            socat.waitFor();
        } catch (InterruptedException ignored) {
        }
        dir.resolve("socat.log").toFile().delete();
        dir.toFile().delete();
    }
}
