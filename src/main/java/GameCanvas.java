/*
 * Runs a small arcade game on a full-screen canvas: the player sprite sweeps sideways across a
 * coloured strip while the user steers it up and down to dodge one falling block and one
 * vertically bouncing block. A thread started by the constructor advances positions, the
 * background colour and a four-digit counter each frame, then requests a repaint. paint draws the
 * frame, tests collisions and applies the held key. Both the thread and paint read the single key
 * code stored by the key handlers.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
	
	
    private Image image0;
    private Image image1;
    private Image cub0Image;
    private Image cub1Image;
    private Image scoreImage;
    private Image bestImage;
	
	private Sprite upSprite;
	private Sprite downSprite;
	private Sprite cub0Sprite; 
	private Sprite cub1Sprite; 
	private Sprite player;
	
	private int playerX;
	private int playerY;
	private int step;
	private int speed;
	private int cub0X;
	private int cub0Y;
	private int cub1X;
	private int cub1Y;
	
	private int width;
	private int height;
	
	private int bgRed;
	private int bgGreen;
	private int bgBlue;
	
	private int frameDelay;
	
	/**
	 * Holds the last pressed key, or 0 after release, so movement in paint repeats on every
	 * repaint while a key is held.
	 */
	private int keyCode;
	private int minX;
	private int maxX;
	
	private Random random;
	
	private boolean playerForward;
	private boolean cub1Forward;
	
	private Player music;

	private static Image timeImage;
	private static Image[] digitImages = new Image[10];
	private static int loadIndex;
	
	/**
	 * Each counter holds one decimal digit from 0 to 9 and is used directly as an index into
	 * digitImages.
	 */
	private static int counterOnes;
	private static int counterTens;
	private static int counterHundreds;
	private static int counterThousands;
	
	private static int bestOnes;
	private static int bestTens;
	private static int bestHundreds;
	private static int bestThousands;
	
	private static int score;
	private static int bestScore;

	public final void keyPressed(int keyCode) {
		this.keyCode = keyCode;
	}
	
	public final void keyReleased(int keyCode) {
		this.keyCode = 0;
	}
	
	public final void run() {
		// Masking with Integer.MAX_VALUE clears the sign bit so the remainder is never negative;
		// with minX 60 and maxX 168 a block starts at an x from 60 to 167.
		cub0X = minX + ((random.nextInt() & Integer.MAX_VALUE) % (maxX - minX));
		cub1X = minX + ((random.nextInt() & Integer.MAX_VALUE) % (maxX - minX));
		
		while (true) {
			
			// The falling block moves speed pixels per frame; starting from (150, 0, 0), each of
			// the six colour phases below takes 150 frames, so the background completes a cycle
			// every 900 frames.
			cub0Y += speed;
			
			// cycle the background colour through red, green and blue
			if (bgRed == 150 & bgBlue == 0 & bgGreen < 150)			bgGreen++;
			else if (bgGreen == 150 & bgRed > 0)					bgRed--;
			else if (bgGreen == 150 & bgRed == 0 & bgBlue < 150)	bgBlue++;
			else if (bgBlue == 150 & bgGreen > 0)					bgGreen--;
			else if (bgBlue == 150 & bgGreen == 0 & bgRed < 150)	bgRed++;
			else if (bgRed == 150 & bgBlue > 0)						bgBlue--;
			
			if (cub0Y > height) {
				cub0X = minX + ((random.nextInt() & Integer.MAX_VALUE) % (maxX - minX));
				cub0Y = 0;
			}
			
			// The bouncing block reverses at 0 and at height, moving step pixels per frame.
			if (cub1Y <= 0)		cub1Forward = true;
			if (cub1Y >= height) cub1Forward = false;
			if (cub1Forward)	cub1Y += step;
			else 				cub1Y -= step;
			
			// The player turns back when playerX + 20 equals width - 60 and again at x 60,
			// switching frame to match its direction; both tests are exact, so they are met only
			// when the travel distance is a multiple of step.
			if ((playerX + 20) == (width - 60)) {
				playerForward = false;
				player.setFrame(1);
			}
			if (playerX == 60) {
				playerForward = true;
				player.setFrame(0);
			}
			if (playerForward)	playerX += step;
			else 				playerX -= step;
			
			// The counter gains one unit per frame with decimal carries, so 1234 means 1234 frames
			// since the last reset.
			if (counterOnes >= 0)		counterOnes++;
			if (counterOnes >= 10) {
				counterOnes = 0;
				counterTens++;
			}
			// key 0 pauses the game until key 5 or the select key is pressed
			if (keyCode == Canvas.KEY_NUM0) {
				while (keyCode != Canvas.KEY_NUM5 & keyCode != -5) {
					try {
						Thread.sleep(5);
					}
					catch (Exception e) {}
				}
			}
			if (counterTens >= 10) {
				counterTens = 0;
				counterHundreds++;
			}
			if (counterHundreds >= 10) {
				counterHundreds = 0;
				counterThousands++;
			}
			// When thousands reaches 10, the current and best digits all return to zero, keeping
			// every digit a valid index for paint.
			if (counterThousands >= 10) {
				counterOnes = 0;
				counterTens = 0;
				counterHundreds = 0;
				counterThousands = 0;
				
				bestOnes = 0;
				bestTens = 0;
				bestHundreds = 0;
				bestThousands = 0;
			}
				
			// Digits are recombined only for comparison; for example 0, 3, 2, 5 gives 325, and a
			// current value above the best copies its digits into the best fields.
			score = counterThousands * 1000 + counterHundreds * 100 + counterTens * 10 + counterOnes;
			bestScore = bestThousands * 1000 + bestHundreds * 100 + bestTens * 10 + bestOnes;
			if (score > bestScore) {
				bestOnes = counterOnes;
				bestTens = counterTens;
				bestHundreds = counterHundreds;
				bestThousands = counterThousands;
			}
			repaint();
			System.gc();
			
			try {
				// With frameDelay 80, each frame sleeps 20 ms.
				Thread.sleep(100 - frameDelay);
			}
			catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
		
	}

	/**
	 * On contact the player returns to x 60 at mid-height, this block respawns at the top with a
	 * new random x, and the current counter restarts while the best is kept.
	 */
	private void checkCub0Collision() {
		if (player.collidesWith(cub0Sprite, true)) {
			playerX = 60;
			playerY = height / 2;
			cub0X = minX + ((random.nextInt() & Integer.MAX_VALUE) % (maxX - minX));
			cub0Y = 0;
			
			counterOnes = 0;
			counterTens = 0;
			counterHundreds = 0;
			counterThousands = 0;
		}
	}
	 
	/**
	 * Same reset as checkCub0Collision; setting cub1Y to 0 also makes the bouncing block head
	 * downward on the next frame.
	 */
	private void checkCub1Collision() {
		if (player.collidesWith(cub1Sprite, true)) {
			playerX = 60;
			playerY = height / 2;
			cub1X = minX + ((random.nextInt() & Integer.MAX_VALUE) % (maxX - minX));
			cub1Y = 0;
			
			counterOnes = 0;
			counterTens = 0;
			counterHundreds = 0;
			counterThousands = 0;
		}
	}

	public final void paint(Graphics g) {
		g.fillRect(0, 0, width, height);
		g.setColor(bgRed, bgGreen, bgBlue);
		g.fillRect(60, 0, width - 120, height);
		
		g.setColor(255, 255, 255);
		g.drawLine(64, 0, 64, height);
		g.drawLine(width - 64, 0, width - 64, height);

		// Sprites take positions from the fields run updates; collisions are tested after drawing,
		// so a reset shows on the next frame.
		player.setPosition(playerX, playerY);
		player.paint(g);
		cub0Sprite.setPosition(cub0X, cub0Y);
		cub1Sprite.setPosition(cub1X, cub1Y);
		cub0Sprite.paint(g);
		cub1Sprite.paint(g);
		
		checkCub0Collision();
		checkCub1Collision();
		
		// The current count runs down the right edge with thousands on top and the separator image
		// between hundreds and tens; the best count mirrors it from the bottom.
		g.drawImage(scoreImage, width - 7, 1, Graphics.TOP | Graphics.LEFT);
		g.drawImage(digitImages[counterThousands], width - 30, 2, Graphics.TOP | Graphics.LEFT);
		g.drawImage(digitImages[counterHundreds], width - 30, 17, Graphics.TOP | Graphics.LEFT);
		g.drawImage(timeImage, width - 30, 35, Graphics.TOP | Graphics.LEFT);
		g.drawImage(digitImages[counterTens], width - 30, 44, Graphics.TOP | Graphics.LEFT);
		g.drawImage(digitImages[counterOnes], width - 30, 59, Graphics.TOP | Graphics.LEFT);
		
		g.drawImage(bestImage, width - 7, height - 71, Graphics.TOP | Graphics.LEFT);
		g.drawImage(digitImages[bestThousands], width - 30, height - 75, Graphics.TOP | Graphics.LEFT);
		g.drawImage(digitImages[bestHundreds], width - 30, height - 60, Graphics.TOP | Graphics.LEFT);
		g.drawImage(timeImage, width - 30, height - 42, Graphics.TOP | Graphics.LEFT);
		g.drawImage(digitImages[bestTens], width - 30, height - 33, Graphics.TOP | Graphics.LEFT);
		g.drawImage(digitImages[bestOnes], width - 30, height - 18, Graphics.TOP | Graphics.LEFT);
		
		
		// Each repaint with the key held moves the player step pixels and swaps in the matching
		// sprite; going above the top wraps to height - 10, and going below the bottom wraps to 0.
		if (keyCode == Canvas.KEY_NUM2 | keyCode == -1) {
			player = upSprite;
			playerY -= step;
			if (playerY < 0) playerY = height - 10;
		}
		// Key code -7 ends the application through the static Main instance.
		if (keyCode == -7) {
			Main.instance.destroyApp(true);
		}
		if (keyCode == Canvas.KEY_NUM8 | keyCode == -2) {
			player = downSprite;
			playerY += step;
			if (playerY > height) playerY = 0;
		}
	}
	
	public GameCanvas() {
		setFullScreenMode(true);
		
		playerX = 60;
		playerY = getHeight() / 2;
		cub0Y = 0;
		cub1Y = 0;
		step = 2;
		speed = 3;
		frameDelay = 80;
		minX = 60;
		maxX = 168;
		bgRed = 150;
		bgGreen = 0;
		bgBlue = 0;
		random = new Random();
		width = getWidth();
		height = getHeight();
		
		playerForward = true;
		cub1Forward = true;
		
		// Digit images load from /res/time/0.png to 9.png; one that fails leaves its slot null.
		loadIndex = 0;
		while (loadIndex != 10) {
			try {
				digitImages[loadIndex] = Image.createImage("/res/time/" + Integer.toString(loadIndex) + ".png");
			}
			catch (IOException e) {
			}
		loadIndex++;
		}
		try {
			timeImage = Image.createImage("/res/time/t.png");
		}
		catch (IOException e) {
		}
		
		counterOnes = 0;
		counterTens = 0;
		counterHundreds = 0;
		counterThousands = 0;
		bestOnes = 0;
		bestTens = 0;
		bestHundreds = 0;
		bestThousands = 0;
		score = 0;
		bestScore = 0;
		
		// Player sprites use 21 by 10 frames; a failure here skips every later load in this block,
		// including the music, which loops without end once started.
		try {
			image0 = Image.createImage("/res/0.png");
			upSprite = new Sprite(image0, 21, 10);
			image1 = Image.createImage("/res/1.png");
			downSprite = new Sprite(image1, 21, 10);
			player = downSprite;
			player.setFrame(0);
			cub0Image = Image.createImage("/res/cub0.png");
			cub0Sprite = new Sprite(cub0Image, cub0Image.getWidth(), cub0Image.getHeight());
			cub1Image = Image.createImage("/res/cub1.png");
			cub1Sprite = new Sprite(cub1Image, cub1Image.getWidth(), cub1Image.getHeight());
			scoreImage = Image.createImage("/res/time/score.png");
			bestImage = Image.createImage("/res/time/best.png");
			music = Manager.createPlayer(getClass().getResourceAsStream("/soung.mid"), "audio/midi");
			music.realize();
			music.prefetch();
			music.setLoopCount(-1);
			music.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// The thread starts last, after every field that run reads has been set.
		new Thread(this).start();
	}
}
