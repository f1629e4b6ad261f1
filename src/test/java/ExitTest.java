import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it runs in a JVM of its own (reuseForks is off). */
public class ExitTest {

	@Test
	public void rightSoftKeyEndsTheMIDlet() {
		GameCanvas game = GameTest.start();
		// Main.instance must be the running MIDlet before the exit key is sent.
		assertSame(Main.instance, MIDletBridge.getCurrentMIDlet());
		// -7 is the right soft key's code; pressing it should destroy the MIDlet.
		game.keyPressed(-7);
		GameTest.waitUntil("the MIDlet is destroyed", () -> MIDletBridge.getMIDletContext(Main.instance) == null);
	}
}
