/**
 * The running game: a loop that ticks the canvas with the time each frame took. Outside live play
 * the screen changes slowly, so flush lets the loop rest longer after that frame; onResume starts
 * the clock over after an interruption, so the time away is not played. skipTransition quits the
 * game without drawing a last frame.
 */
public class Session implements Runnable {
	private static final Session session = new Session();
	private static boolean idle;
	public boolean skipTransition;
	private boolean running;
	private long last;

	public static Session getSession() {
		return session;
	}

	public static void flush() {
		idle = true;
	}

	public void onResume() {
		last = System.currentTimeMillis();
	}

	public void start() {
		running = true;
		onResume();
		new Thread(this).start();
	}

	public void stop() {
		running = false;
	}

	public void run() {
		while (running) {
			long now = System.currentTimeMillis();
			idle = false;
			AppCanvas.getInstance().tick((int) (now - last));
			last = now;
			try {
				Thread.sleep(idle ? 60 : 20);
			} catch (InterruptedException e) {
			}
		}
	}
}
