import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The start: sets up the platform and the fonts, creates the game screen and the canvas, and runs
 * the loop. All text is white with a black shadow.
 */
public class GameMidlet extends MIDlet {
	private AppCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new AppCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			GameUtil.init(this, canvas);
			try {
				TextLabel large = new TextLabel(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE), 0, 0xFFFFFF);
				TextLabel medium = new TextLabel(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0, 0xFFFFFF);
				TextLabel small = new TextLabel(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, 0xFFFFFF);
				canvas.start(new GameScreen(new SaveSlots(), large, medium, small));
			} catch (IOException e) {
			}
			Session.getSession().start();
		} else {
			canvas.showNotify();
		}
	}

	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
		Session.getSession().stop();
	}
}
