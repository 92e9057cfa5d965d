package com.iflytek.logger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UnicLogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(handler);
		UnicLog.init(new UnicLog.Builder());
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void writesToItsFileWhenEnabledAndCrashesGoThroughFreakOut() throws Exception {
		File log = new File(folder.getRoot(), "log/log.txt");
		// no handler behind UnicLog's, so the test process lives on
		Thread.setDefaultUncaughtExceptionHandler(null);
		UnicLog.init(new UnicLog.Builder().setDestPath(log.getPath()).setWriteType(3)
				.setCrashLogEnable(true).setGlobalEnable(true));

		UnicLog.i("JavaScript", "页面已加载");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("boom", new RuntimeException("root cause")));

		String text = read(log);
		assertTrue(text.contains("I/JavaScript: 页面已加载"));
		assertTrue(text.contains("E/CROODS_CRASH: java.lang.IllegalStateException: boom"));
		assertTrue(text.contains("root cause"));
	}

	@Test
	public void writesNothingWhenDisabled() {
		File log = new File(folder.getRoot(), "off.txt");
		UnicLog.init(new UnicLog.Builder().setDestPath(log.getPath()).setWriteType(2).setGlobalEnable(false));

		UnicLog.e("tag", "hidden", new RuntimeException());

		assertFalse(log.exists());
	}
}
