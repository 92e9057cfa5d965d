/*
 * Checks the order of ZipUtils.unZip's listener events. It builds a zip with two random 4 MiB
 * entries, extracts it, and expects start first, then progress, and success last with both files
 * written in full.
 */
package com.iflytek.croods.zip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

    /**
     * 4 << 20 is 4,194,304 bytes, 4 MiB.
     */
    private static final int SIZE = 4 << 20;

    @Test
    public void unZipReportsProgressAndSucceedsOnlyWhenEveryFileIsOut() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File zip = new File(dir, "lessons.zip");
        byte[] data = new byte[SIZE];
        // Seed 1 makes the bytes repeatable, and random bytes barely compress, so each entry stays
        // close to its full size in the archive.
        new Random(1).nextBytes(data);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"a.bin", "b.bin"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(data);
            }
        }

        final File dest = new File(dir, "out");
        final List<String> events = new ArrayList<>();
        ZipUtils.unZip(ZipUtils.getValidZipFile(zip.getPath()), null, dest.getPath(), new UnzipListener() {
            @Override
            public void start() {
                events.add("start");
            }

            @Override
            public void progress(int percent) {
                events.add("progress");
            }

            @Override
            public void success(String destPath) {
                // everything is out by now
                events.add("success " + new File(destPath, "a.bin").length() + " " + new File(destPath, "b.bin").length());
            }

            @Override
            public void fail() {
                events.add("fail");
            }
        });
        // The events arrive through the main looper, so each round lets 20 ms of looper work run
        // and sleeps 5 ms, until success is the last event or 500 rounds pass.
        for (int i = 0; i < 500 && !events.get(events.size() - 1).startsWith("success"); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }

        assertEquals("start", events.get(0));
        assertEquals("progress", events.get(1));
        // Both extracted files must match the written size, 4,194,304 bytes each.
        assertEquals("success " + SIZE + " " + SIZE, events.get(events.size() - 1));
    }
}
