/*
 * Creates the game canvas, which starts its thread at once, and shows it when the application
 * starts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {

	/**
	 * Set by the constructor so GameCanvas can end the application.
	 */
	public static Main instance;
	private GameCanvas game;
	private Display display;
	
	public final void startApp() {
		display.setCurrent(game);
	}
	public final void pauseApp() {
	}
	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
	
	public Main() {
		instance = this;
		display = Display.getDisplay(this);
		game = new GameCanvas();
	}

}
