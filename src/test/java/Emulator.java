/**
 * Boots MicroEmulator without a window once per test JVM, as org.microemu.app.Headless does, on a
 * 240x320 screen with records in memory.
 */
public class Emulator {
	private static boolean booted;

	public static synchronized void boot() {
		if (!booted) {
			booted = true;
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
					"--resizableDevice", "240", "320"});
		}
	}
}
