/*
 * Drives the game through MicroEmulator's headless host. start launches the MIDlet on a 240 by 320
 * device, waits for the canvas, and returns it. The tests then press and release keys on that one
 * shared canvas and read or write its private fields by reflection. The canvas's loop thread keeps
 * running, so tests fix its state first with parkCubes and pause. They then use waitUntil, which
 * polls every 5 ms for up to 5 seconds, until the loop catches up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** What the game does, through the real MIDlet as MicroEmulator's headless mode hosts it. */
public class GameTest {

	/**
	 * Set once before any test, so whatever one test leaves in the canvas carries into the next.
	 */
	static GameCanvas game;

	@BeforeClass
	public static void startGame() {
		game = start();
	}

	static GameCanvas start() {
		// Asks for a resizable 240 by 320 device, which startShowsTheCanvasAndRunsTheLoop checks,
		// and names Main as the MIDlet class.
		Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "Main"});
		waitUntil("the canvas is shown", () -> Display.getDisplay(Main.instance).getCurrent() != null);
		return (GameCanvas) Display.getDisplay(Main.instance).getCurrent();
	}

	static Field field(String name) throws NoSuchFieldException {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Reflection failures become AssertionError, so callers need no checked exceptions.
	 */
	static Object get(String name) {
		try {
			return field(name).get(game);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The cast unboxes, so this works only for int fields; any other field type throws
	 * ClassCastException.
	 */
	static int value(String name) {
		return (Integer) get(name);
	}

	static void set(String name, int value) {
		try {
			field(name).setInt(game, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The condition is checked before the deadline on each pass, and assertTrue fails the test
	 * once 5000 ms pass with it still false.
	 */
	static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue(what, System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Puts both cubes far above the screen, so that no collision comes while a test runs. */
	static void parkCubes() {
		set("cub0Y", -1000);
		set("cub1Y", -1000);
	}

	/** Pauses the game with 0, so that no loop thread changes the counter while a test sets it. */
	static void pause() {
		game.keyPressed(Canvas.KEY_NUM0);
		sleep(100);
		game.keyReleased(Canvas.KEY_NUM0);
	}

	/**
	 * The key stays down until the condition holds, so the loop keeps acting on it as long as
	 * needed; if waitUntil fails, the key is never released.
	 */
	static void hold(int keyCode, String what, BooleanSupplier condition) {
		game.keyPressed(keyCode);
		waitUntil(what, condition);
		game.keyReleased(keyCode);
	}

	@Test
	public void startShowsTheCanvasAndRunsTheLoop() {
		assertEquals(240, game.getWidth());
		assertEquals(320, game.getHeight());
		int playerX = value("playerX"), cub0Y = value("cub0Y"), cub1Y = value("cub1Y"), score = value("score");
		waitUntil("the loop runs", () -> value("playerX") != playerX && value("cub0Y") != cub0Y && value("cub1Y") != cub1Y
				&& value("score") != score);
		// Counts live threads whose stack contains GameCanvas.run; a count of one means starting
		// created exactly one loop.
		assertEquals("one loop runs", 1, Thread.getAllStackTraces().values().stream()
				.filter(stack -> Arrays.stream(stack).anyMatch(frame -> (frame.getClassName() + "." + frame.getMethodName()).equals("GameCanvas.run"))).count());
	}

	@Test
	public void keysSteerThePlayerAndWrapAtTheEdges() {
		parkCubes();
		set("playerY", 160);
		hold(Canvas.KEY_NUM2, "2 moves up", () -> value("playerY") < 160 && get("player") == get("upSprite"));
		hold(-2, "Down moves down", () -> value("playerY") > 160 && get("player") == get("downSprite"));
		set("playerY", 1);
		// From y 1, moving up passes 0, so the player must come back near the 320 px bottom, below
		// 300.
		hold(-1, "past the top comes in at the bottom", () -> value("playerY") > 300);
		set("playerY", 319);
		hold(Canvas.KEY_NUM8, "past the bottom comes in at the top", () -> value("playerY") < 20);
		set("playerY", 160);
		game.keyPressed(Canvas.KEY_NUM7);
		sleep(200);
		game.keyReleased(Canvas.KEY_NUM7);
		// After 7 is held for 200 ms, playerY must still be exactly 160.
		assertEquals("7 moves nothing", 160, value("playerY"));
	}

	@Test
	public void touchingEitherCubeSendsThePlayerBackAndZeroesTheCounter() {
		for (String cube : new String[] {"cub0", "cub1"}) {
			pause();
			parkCubes();
			set("counterThousands", 5);
			set("counterHundreds", 5);
			set("playerX", 140);
			set("playerY", 40);
			hold(Canvas.KEY_NUM5, "best follows the counter", () -> value("playerX") != 140 && value("bestThousands") == 5);
			// Copies the player's position into the cube on every poll, so the loop meets a
			// collision even while the player moves.
			waitUntil(cube + " hits", () -> {
				set(cube + "X", value("playerX"));
				set(cube + "Y", value("playerY"));
				return value("counterThousands") == 0;
			});
			assertEquals("counter zeroed", 0, value("counterHundreds"));
			assertTrue("back at the left", value("playerX") < 100);
			assertEquals(160, value("playerY"));
			// After the hit, best still holds 5 thousands although the counter is back at 0.
			assertEquals("best keeps the old value", 5, value("bestThousands"));
		}
	}

	@Test
	public void counterAndBestCountUpAndGoBackToZeroAt10000() {
		pause();
		parkCubes();
		set("counterThousands", 9);
		set("counterHundreds", 9);
		set("counterTens", 9);
		// The counter starts at 9990, with thousands, hundreds and tens each at 9, and best must
		// reach 9 thousands and 9 tens with it.
		hold(Canvas.KEY_NUM5, "best follows the counter",
				() -> value("score") >= 9990 && value("bestThousands") == 9 && value("bestTens") == 9);
		// Past 9999 both the counter and best wrap to 0.
		waitUntil("both go back to 0", () -> value("counterThousands") == 0 && value("bestThousands") == 0);
	}

	@Test
	public void zeroPausesAndFiveOrSelectResumes() {
		parkCubes();
		for (int resume : new int[] {Canvas.KEY_NUM5, -5}) {
			pause();
			int score = value("score");
			sleep(200);
			// An unchanged score over 200 ms shows the pause took hold.
			assertEquals("paused", score, value("score"));
			hold(resume, "resumes", () -> value("score") != score);
		}
	}

	@Test
	public void musicLoopsFromTheStart() {
		assertEquals(Player.STARTED, ((Player) get("music")).getState());
	}
}
