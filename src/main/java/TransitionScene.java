/*
 * Plays a scripted battle animation as a series of steps, drawing one step per tick. start copies
 * positions, images and fighters from a BattleScreen, lays out text lines and bar offsets through
 * initLines, and saves the tick delay. Each later update call looks up the current step's tag in
 * stageData.tags and runs the matching draw method with the shared frame counter. It moves to the
 * next step once that method returns false. All state is static and shared, including the
 * positions in points, the 24-point rings built by computePath, and the start/end/delta fields
 * whose meaning each step sets for itself.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so only one transition can run at a time; canvas is not assigned in this
 * class and has to hold a Graphics before update draws.
 */
final class TransitionScene {
	/**
	 * Per-step scratch values. In drawThrow they hold the two copies' positions and a tenth of
	 * their distance to the target; drawScatter and drawBurst reuse deltaYStart as rise per frame,
	 * deltaYEnd as fall per frame and deltaXStart as the fall limit.
	 */
	static int deltaYStart;
	static int startY;

	static int endX;
	static int endY;
	static int deltaXStart;
	static int startX;

	/**
	 * Tick delay for each of drawWalk's three frames, indexed by frame.
	 */
	static short[] durations;

	static int deltaYEnd;
	static int deltaXEnd;

	/**
	 * Tick delay in effect when start ran; update puts it back after the last step.
	 */
	static short savedFrameDelay;

	static byte otherSide;
	static Image[] spriteImages;
	static BattleScreen stage;
	static Pet[] fighters;

	/**
	 * Index of the current step into stageData.tags and stageData.effects.
	 */
	static byte stageIndex;
	static SpiritBeast stageData;

	/**
	 * x,y pairs for drawWalk frames 0, 1 and 2, multiplied by the signed speed; the last pair
	 * returns the sprite to its slot.
	 */
	static byte[] offsetsDelta;
	/**
	 * Frames drawn so far in the current step; update increments it after each drawing tick and
	 * resets it to 0 when a step ends.
	 */
	static short frame;
	/**
	 * True from start until the last step ends in update.
	 */
	static boolean active = false;
	static Image effectImage;
	static Image effectImageAlt;
	static Image[] pieceImages;
	static Image[] overlayImages;

	/**
	 * Ring of 24 screen points filled by computePath; sparkle, flick, scatter and burst each
	 * overwrite it.
	 */
	static short[][] sparkPoints;
	/**
	 * Rise per four frames in drawFlick, set there to twice the step's second effect value.
	 */
	static byte flickerStep;
	static short[][] trailPoints;
	static short[][] scatterPoints;

	static Random random;

	/**
	 * Seven x,y points of a quarter arc from (-42,0) to (0,16); computePath mirrors them into a
	 * full ring.
	 */
	static final byte[][] arcOffsetsForward;

	/**
	 * Larger quarter arc, chosen by computePath when mirrorMode is not 0.
	 */
	static final byte[][] arcOffsetsReverse;

	/**
	 * x,y spawn offset per side, read at side*2 and side*2+1: side 0 gets (0,24), side 1 gets
	 * (-2,-32).
	 */
	static byte[] spawnOffsets;
	static Graphics canvas;

	/**
	 * Current sprite positions; start and every step change reset them to Game.slotPoints, and
	 * steps move points[side] from there.
	 */
	static Point[] points;
	static Image background;
	/**
	 * Anchor per side: side 0 sprites hang from their top centre, side 1 sprites stand on their
	 * bottom centre.
	 */
	static int[] anchors;

	/**
	 * y reached by drawSwing at frame 11, around which it bobs afterwards.
	 */
	static int pivotY;
	static String iconDir;

	/**
	 * Acting side (0 or 1) and its opponent, copied from the battle; they index points, anchors,
	 * spriteImages and the per-side tables.
	 */
	static byte side;
	/**
	 * When false, drawWalk reverses the sign of speed.
	 */
	static boolean direction;
	/**
	 * Copied from stage.direction; multiplies every per-frame move, so its sign picks the
	 * direction.
	 */
	static byte speed;

	/**
	 * Per-frame moves computed on frame 0 of drawSlide and drawSwing.
	 */
	static int stepX;
	static int stepY;

	/**
	 * Alternates on each bobbing frame of drawSwing; nothing here resets it, so a later swing
	 * starts in whatever phase the last one left.
	 */
	static boolean flipFlag;

	/**
	 * Per-side text with '|' separating lines; initLines splits it, and update clears both entries
	 * to empty strings after the last step.
	 */
	static String[] labels;
	/**
	 * Number of '|' seen per side, which is also the index of that side's last line.
	 */
	static byte[] lineCounts;
	/**
	 * Text step length per side (lineCounts + 20); slot 2 holds the larger of the two and ends
	 * drawTextLines.
	 */
	static byte[] lineTimers;
	/**
	 * Per side: [0] is the y of the first line and the lower drawing limit, [1] is the upper
	 * limit.
	 */
	static short[][] textBounds;
	/**
	 * Life value drawn by drawDuel; it starts offset from the real value and is stepped back by
	 * velocities.
	 */
	static short[] shownLife;
	static short[] velocities;
	/**
	 * Frames of bar movement per side; slot 2 holds the longer one, which is drawDuel's length.
	 */
	static byte[] phaseLengths;
	static short[][] lineY;
	static String[][] textLines;
	/**
	 * Text for drawTextFade; a fixed default is filled in when it is null, and nothing here clears
	 * it afterwards.
	 */
	static String message;
	/**
	 * Per-side displacement of the shown life from its capped value; update replaces it with a
	 * zeroed array after the last step.
	 */
	static short[] offsets;

	static {
		labels = new String[] { "", "" };

		offsets = new short[2];

		iconDir = "/icons/";

		arcOffsetsForward = new byte[][] { { -42, 0 }, { -36, 7 }, { -29, 10 }, { -22, 12 }, { -15, 14 }, { -8, 15 },
				{ 0, 16 } };

		arcOffsetsReverse = new byte[][] { { -96, 0 }, { -93, 25 }, { -83, 48 }, { -68, 68 }, { -48, 83 }, { -25, 93 },
				{ 0, 96 } };

		points = new Point[] { new Point(), new Point() };

		anchors = new int[] { Graphics.TOP | Graphics.HCENTER, Graphics.BOTTOM | Graphics.HCENTER };

		offsetsDelta = new byte[] { 3, -3, -6, 6, 0, 0 };

		durations = new short[] { 40, 80, 40 };

		spawnOffsets = new byte[] { 0, 24, -2, -32 };

		sparkPoints = new short[24][2];

		flickerStep = 3;

		active = false;

		textBounds = new short[2][2];
		textLines = new String[2][6];
		lineY = new short[2][6];
		lineCounts = new byte[] { 0, 0 };
		lineTimers = new byte[] { 0, 0, 0 };

		shownLife = new short[2];
		velocities = new short[] { 0, 0 };
		phaseLengths = new byte[] { 0, 0, 0 };

		message = null;

		pieceImages = new Image[2];

		flipFlag = false;
		overlayImages = new Image[2];
	}

	/**
	 * Duel step lasting phaseLengths[2] frames. Every frame but the last draws the animated
	 * shownLife values, then moves each side by its velocity while frame is below that side's own
	 * length. The last frame draws the capped real value instead, so any remainder left by the
	 * integer steps never shows. Example: offset 30 with stat 100 gives velocity -5 and length 7,
	 * so frames 0 to 5 add -30 in total before frame 6 shows the real value. With both offsets 0,
	 * the step ends at once.
	 */
	private static boolean drawDuel() {
		if (frame >= phaseLengths[2]) {
			return false;
		}

		if (frame == 0) {
			Game.tickDelay = 40;
		}

		drawBackground();
		canvas.drawImage(spriteImages[0], points[0].x, points[0].y, anchors[0]);
		canvas.drawImage(spriteImages[1], points[1].x, points[1].y, anchors[1]);

		if (frame == phaseLengths[2] - 1) {
			// Side 0 gets three bars from stats columns 0, 2 and 1; side 1 gets only the first,
			// with zeros for the rest.
			fighters[0].drawBars(canvas, Game.origin.x + 7, Game.origin.y + 40, fighters[0].capPotential((byte) 0, stage.stats[0][0]),
					stage.stats[0][0],
					fighters[0].capPotential((byte) 2, stage.stats[0][2]), stage.stats[0][2],
					fighters[0].capPotential((byte) 1, stage.stats[0][1]), stage.stats[0][1], (byte) 0,
					stage.cooldowns[0]);
			fighters[1].drawBars(canvas, Game.origin.x - 57, Game.origin.y - 42, fighters[1].capPotential((byte) 0, stage.stats[1][0]),
					stage.stats[1][0], (short) 0, (short) 0, (short) 0, (short) 0, (byte) 1, stage.cooldowns[1]);
		} else {
			fighters[0].drawBars(canvas, Game.origin.x + 7, Game.origin.y + 40, shownLife[0], stage.stats[0][0],
					fighters[0].capPotential((byte) 2, stage.stats[0][2]), stage.stats[0][2],
					fighters[0].capPotential((byte) 1, stage.stats[0][1]), stage.stats[0][1], (byte) 0,
					stage.cooldowns[0]);
			fighters[1].drawBars(canvas, Game.origin.x - 57, Game.origin.y - 42, shownLife[1], stage.stats[1][0], (short) 0, (short) 0,
					(short) 0, (short) 0, (byte) 1, stage.cooldowns[1]);

			for (byte i = 0; i < 2; ++i) {
				if (frame < phaseLengths[i]) {
					shownLife[i] += velocities[i];
				}
			}
		}

		return true;
	}

	/**
	 * Idle step of 18 frames at delay 60. The side 0 sprite stays still, while the side 1 sprite
	 * appears only on frames 2, 3, 6, 7, 9, 11 and 13, so it blinks.
	 */
	private static boolean drawIdle() {
		if (frame >= 18) {
			return false;
		}

		if (frame == 0) {
			Game.tickDelay = 60;
		}

		drawBackground();
		canvas.drawImage(spriteImages[0], points[0].x, points[0].y, anchors[0]);
		if (frame == 2 || frame == 3 || frame == 6 || frame == 7 || frame == 9 || frame == 11 || frame == 13) {
			canvas.drawImage(spriteImages[1], points[1].x, points[1].y, anchors[1]);
		}
		return true;
	}

	/**
	 * Throw step of 23 frames. Frames 0 to 7 split the acting sprite into two copies that move
	 * apart 4 px diagonally for five frames, 20 px each way. Frame 8 aims both copies at the
	 * opponent, covering a tenth of the distance per frame, and later frames draw effect images
	 * travelling along that line while the opponent recoils on frames 17 to 20.
	 */
	private static boolean drawThrow() {
		if (frame >= 23) {
			return false;
		}

		if (frame == 0) {
			Game.tickDelay = 40;

			startX = Game.slotPoints[side].x;
			startY = Game.slotPoints[side].y;
			endX = Game.slotPoints[side].x;
			endY = Game.slotPoints[side].y;
			try {
				// The image name is the hex of (first effect value + side) masked to 12 bits,
				// since + binds tighter than &; a failed load leaves the previous effectImage in
				// place.
				effectImage = Image.createImage(iconDir + Integer
						.toHexString(stageData.effects[stageIndex][0] + side & 0xFFF) + ".png");
			} catch (IOException ignored) {
			}
		}

		drawBackground();

		if (frame < 8) {  // Spread apart first
			canvas.drawImage(spriteImages[otherSide], points[otherSide].x, points[otherSide].y, anchors[otherSide]);
			canvas.drawImage(spriteImages[side], startX, startY, anchors[side]);
			canvas.drawImage(spriteImages[side], endX, endY, anchors[side]);

			if (frame < 5) {
				startX -= 4;
				startY -= 4;

				endX += 4;
				endY += 4;
			}
		} else {  // Then move toward the other side
			if (frame == 8) {
				// Side 1 aims 50 px below the opponent's point, side 0 aims 10 px right and 50 px
				// above it; the division by 10 truncates toward zero.
				if (side == 1) {
					deltaXStart = (points[otherSide].x - startX) / 10;
					deltaYStart = (points[otherSide].y + 50 - startY) / 10;

					deltaXEnd = (points[otherSide].x - endX) / 10;
					deltaYEnd = (points[otherSide].y + 50 - endY) / 10;
				} else {
					deltaXStart = (points[otherSide].x + 10 - startX) / 10;
					deltaYStart = (points[otherSide].y - 50 - startY) / 10;

					deltaXEnd = (points[otherSide].x + 10 - endX) / 10;
					deltaYEnd = (points[otherSide].y - 50 - endY) / 10;
				}
			}
			// On frames 17 to 20 the opponent is pushed 0 to 3 steps along the start copy's
			// direction.
			if (frame >= 17 && frame < 21) {
				canvas.drawImage(spriteImages[otherSide],
						points[otherSide].x + deltaXStart * (frame - 17),
						points[otherSide].y + deltaYStart * (frame - 17),
						anchors[otherSide]);
			} else {
				canvas.drawImage(spriteImages[otherSide], points[otherSide].x, points[otherSide].y,
						anchors[otherSide]);
			}
			// Side 0 draws the effects under its copies and side 1 draws them over; the effect's y
			// lags its x by four frames for side 0 and by two for side 1.
			if (side == 0 && frame > 9 && frame < 21) {
				canvas.drawImage(effectImage, startX + deltaXStart * (frame - 8), startY
						+ deltaYStart * (frame - 12), anchors[side]);
				canvas.drawImage(effectImage, endX + deltaXEnd * (frame - 8), endY
						+ deltaYEnd * (frame - 12), anchors[side]);
			}
			// Frames 8 and 9 show the copies half a step back and then half a step forward. From
			// frame 10 they drift 1 px per frame, the start copy right and down and the end copy
			// left and up, and the post-increments draw the old values.
			if (frame == 8) {
				canvas.drawImage(spriteImages[side], startX - deltaXStart / 2, startY - deltaYStart / 2, anchors[side]);
				canvas.drawImage(spriteImages[side], endX - deltaXEnd / 2, endY - deltaYEnd / 2, anchors[side]);
			} else if (frame == 9) {
				canvas.drawImage(spriteImages[side], startX + deltaXStart / 2, startY + deltaYStart / 2, anchors[side]);
				canvas.drawImage(spriteImages[side], endX + deltaXEnd / 2, endY + deltaYEnd / 2, anchors[side]);
			} else {
				canvas.drawImage(spriteImages[side], startX++, startY++, anchors[side]);
				canvas.drawImage(spriteImages[side], endX--, endY--, anchors[side]);
			}
			if (side == 1 && frame > 9 && frame < 21) {
				canvas.drawImage(effectImage, startX + deltaXStart * (frame - 8), startY
						+ deltaYStart * (frame - 10), anchors[side]);
				canvas.drawImage(effectImage, endX + deltaXEnd * (frame - 8), endY
						+ deltaYEnd * (frame - 10), anchors[side]);
			}
		}
		return true;
	}

	/**
	 * Draws the saved frame centred on Game.origin, or clears the screen to black when start found
	 * no frame buffer.
	 */
	private static void drawBackground() {
		if (background != null) {
			canvas.drawImage(background, Game.origin.x, Game.origin.y, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			canvas.setColor(0x000000);
			canvas.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		}
	}

	/**
	 * Slide step of 12 frames at delay 60 that moves points[side] by the frame-0 step before every
	 * draw, showing pieceImages rather than the battle sprites. Ending replaces pieceImages with
	 * an empty array, so a later slide draws whatever is stored there after that.
	 */
	private static boolean drawSlide() {
		if (frame >= 12) {
			pieceImages = new Image[2];
			return false;
		}

		if (frame == 0) {
			// stepX is the per-frame x step. The +1 keeps the step non-zero when
			// the position is under 12 px. For x = 60 it gives 6 * speed px per frame, or 72 *
			// speed over 12 frames.
			stepX = (Game.slotPoints[0].x / 12 + 1) * -speed;  // delta over 12 frames
			// Same size rule for y, but with the opposite sign, so a positive speed moves left and
			// down.
			stepY = (Game.slotPoints[0].y / 12 + 1) * speed;
			Game.tickDelay = 60;
		}

		drawBackground();
		points[side].x += stepX;
		points[side].y += stepY;
		canvas.drawImage(pieceImages[1], points[1].x, points[1].y, anchors[1]);
		canvas.drawImage(pieceImages[0], points[0].x, points[0].y, anchors[0]);
		return true;
	}

	/**
	 * Sparkle step of 30 frames at delay 20. It rebuilds the ring around the acting slot every
	 * frame at a growing scale, and after frame 10 the opponent slides 2 px per frame on each
	 * axis.
	 */
	private static boolean drawSparkle() {
		if (frame >= 30) {
			return false;
		}
		if (frame == 0) {
			Game.tickDelay = 20;
			try {
				effectImage = Image.createImage(
						iconDir + Integer.toHexString(stageData.effects[stageIndex][0] & 0xFFF) + ".png");
			} catch (IOException ignored) {
			}
		}
		drawBackground();

		// Scale is (100 + 30f + 3f(f+1))/100, so frame 0 gives 1x, frame 10 gives 7.3x and frame
		// 29 gives about 35.8x, with the growth speeding up.
		computePath((short) (Game.slotPoints[side].x + spawnOffsets[side * 2]),
				(short) (Game.slotPoints[side].y + spawnOffsets[side * 2 + 1]), sparkPoints, (short) (100 + 30 * frame + frame * (frame + 1) * 3),
				(short) 100, (byte) 0);

		if (frame > 10) {
			points[otherSide].x += 2 * speed;
			points[otherSide].y += -2 * speed;
		}

		canvas.drawImage(spriteImages[otherSide], points[otherSide].x, points[otherSide].y, anchors[otherSide]);

		// Indices 23 to 13, the upper half of the ring, are drawn before the acting sprite and 12
		// to 0 after it, so the ring wraps around the sprite; anchor 0 means top-left in MIDP.
		for (int i = 23; i >= 0; --i) {
			if (i == 12) {
				canvas.drawImage(spriteImages[side], points[side].x, points[side].y, anchors[side]);
			}
			canvas.drawImage(effectImage, sparkPoints[i][0], sparkPoints[i][1], 0);
		}

		return true;
	}

	/**
	 * Flick step of 30 frames. The ring is built once at scale 1. Each frame lights only the
	 * points whose index mod 4 matches frame mod 4, reversed as 3 minus that for side 0, so the
	 * lit quarter rotates; it also lifts them by flickerStep every four frames. Example: side 1 at
	 * frame 9 lights indices 1, 5, ..., 21, raised by 2 * flickerStep.
	 */
	private static boolean drawFlick() {
		if (frame >= 30) {
			return false;
		}

		if (frame == 0) {
			computePath((short) (points[side].x + spawnOffsets[side * 2]),
					(short) (points[side].y + spawnOffsets[side * 2 + 1]), sparkPoints, (short) 1,
					(short) 1, (byte) 0);

			try {
				effectImage = Image.createImage(
						iconDir + Integer.toHexString(stageData.effects[stageIndex][0] & 0xFFF) + ".png");
			} catch (IOException ignored) {
			}

			flickerStep = (byte) (stageData.effects[stageIndex][1] * 2);
		}

		// The delay shrinks by one per frame, from 40 at frame 0 to 11 at frame 29.
		Game.tickDelay = (short) (40 - frame);
		drawBackground();

		canvas.drawImage(spriteImages[otherSide], points[otherSide].x, points[otherSide].y, anchors[otherSide]);

		byte flash = (byte) (frame % 4);
		if (side == 0) {
			flash = (byte) (3 - flash);
		}

		for (int i = 23; i >= 0; --i) {
			if (i % 4 == flash) {
				canvas.drawImage(effectImage, sparkPoints[i][0], sparkPoints[i][1] - flickerStep * (frame / 4), 0);
			}

			// Here the effect at index 12 is drawn before the sprite, so indices 23 to 12 sit
			// behind it.
			if (i == 12) {
				canvas.drawImage(spriteImages[side], points[side].x, points[side].y, anchors[side]);
			}
		}

		return true;
	}

	/**
	 * Text step of 20 frames at delay 60. The message rises 6 px per frame from the acting side's
	 * first-line y, reaching 114 px by frame 19.
	 */
	private static boolean drawTextFade() {
		if (frame >= 20) {
			return false;
		}

		if (frame == 0) {
			if (message == null) {
				message = "原地休息";
			}
			Game.tickDelay = 60;
		}

		drawBackground();
		canvas.setColor(0xffffff);
		canvas.drawImage(spriteImages[0], points[0].x, points[0].y, anchors[0]);
		canvas.drawImage(spriteImages[1], points[1].x, points[1].y, anchors[1]);
		canvas.drawString(message, Game.slotPoints[side].x, textBounds[side][0] - 6 * frame, Graphics.HCENTER | Graphics.BOTTOM);
		return true;
	}

	/**
	 * Text step lasting lineTimers[2] frames. Each frame draws a line only while its y lies
	 * between textBounds [1] and [0], then raises every line by half a row, so lines laid out
	 * below the lower limit scroll into view one after another. Only indices below lineCounts are
	 * visited, so a side with no '|' draws nothing.
	 */
	private static boolean drawTextLines() {
		if (frame >= lineTimers[2]) {
			return false;
		}

		if (frame == 0) {
			Game.tickDelay = 60;
		}

		drawBackground();
		canvas.setColor(0xffffff);
		canvas.drawImage(spriteImages[0], points[0].x, points[0].y, anchors[0]);
		canvas.drawImage(spriteImages[1], points[1].x, points[1].y, anchors[1]);

		for (byte j = 0; j < 2; ++j) {
			for (byte k = 0; k < lineCounts[j]; ++k) {
				if (lineY[j][k] <= textBounds[j][0] && lineY[j][k] >= textBounds[j][1]) {
					canvas.drawString(textLines[j][k], Game.slotPoints[j].x, lineY[j][k],
							Graphics.HCENTER | Graphics.BOTTOM);
				}
				lineY[j][k] -= Game.rowHeight / 2;
			}
		}
		return true;
	}

	/**
	 * Flash step of 16 frames that keeps the previous step's delay and skips the background. It
	 * fills the screen white and centres gf.png; on frames 12 to 15, white bars 10 px apart grow
	 * 0, 2, 4 and 6 px tall over the image. On the tick it ends, it sets stage.state to 16.
	 */
	private static boolean drawFlash() {
		if (frame >= 16) {
			stage.state = 16;
			return false;
		}

		try {
			if (frame == 0) {
				effectImage = Image.createImage(iconDir + "gf.png");
			}
		} catch (IOException ignored) {
		}

		canvas.setColor(0xffffff);
		canvas.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		canvas.drawImage(effectImage, Game.origin.x, Game.origin.y, Graphics.HCENTER
				| Graphics.VCENTER);

		if (frame > 11 && frame <= 16) {
			for (short i = 0; i < Game.screenHeight + 10; i = (short) (i + 10)) {
				canvas.fillRect(0, i, Game.screenWidth, (frame - 12) * 2);
			}
		}

		return true;
	}

	/**
	 * Returns at once when the beast has no step tags, leaving active and all other state
	 * unchanged. Otherwise it copies sides, speed, images and fighters from the battle and resets
	 * the positions. It runs initLines unless battle.state is 10, saves the current delay, and
	 * uses MapScene.frameBuffer as the background.
	 */
	static void start(SpiritBeast beast, BattleScreen battle) {
		if (beast.tags == null) {
			return;
		}

		stage = battle;

		TransitionScene.stageData = beast;
		stageIndex = 0;
		frame = 0;
		side = stage.activeSide;
		otherSide = stage.otherSide;
		TransitionScene.speed = stage.direction;

		points[0].set(Game.slotPoints[0]);
		points[1].set(Game.slotPoints[1]);
		spriteImages = stage.images;
		fighters = stage.fighters;

		// When battle.state is 10, the text and duel tables keep their current values.
		if (battle.state != 10) {
			initLines();
		}

		savedFrameDelay = Game.tickDelay;
		active = true;
		background = MapScene.frameBuffer;
	}

	/**
	 * Swing step of 19 frames at delay 40, moving opposite to drawSlide. Frame 0 pulls
	 * points[side] back by twelve steps, and frames 0 to 11 move it forward one step each, so it
	 * lands exactly where it began. Frames 12 to 18 then bob it 4 px against pivotY. Example: slot
	 * x 60 with speed 1 gives stepX 6 and a 72 px pull-back; overlayImages is emptied at the end.
	 */
	private static boolean drawSwing() {
		if (frame >= 19) {
			overlayImages = new Image[2];
			return false;
		}

		if (frame == 0) {
			stepX = (Game.slotPoints[0].x / 12 + 1) * speed;
			stepY = -(Game.slotPoints[0].y / 12 + 1) * speed;

			points[side].x -= stepX * 12;
			points[side].y -= stepY * 12;
			Game.tickDelay = 40;
		}

		drawBackground();

		if (frame < 12) {
			points[side].x = points[side].x + stepX;
			points[side].y = points[side].y + stepY;

			if (frame == 11) {
				pivotY = points[side].y;  // Turning point
			}
		} else {
			points[side].y = !flipFlag ? pivotY - 4 : pivotY;
			flipFlag = !flipFlag;
		}
		canvas.drawImage(overlayImages[1], points[1].x, points[1].y, anchors[1]);
		canvas.drawImage(overlayImages[0], points[0].x, points[0].y, anchors[0]);
		return true;
	}

	/**
	 * Scatter step of 54 frames at delay 40, in three phases. Frames 0 to 11 reveal the odd ring
	 * points around the acting sprite, one per frame. Frames 12 to 31 raise those points in a
	 * stagger. Frames 32 to 53 drop twelve jittered points of a half-size ring, centred on x endX
	 * at y -20, toward the opponent, who shakes from frame 43. The working arrays and the Random
	 * are dropped when the step ends.
	 */
	private static boolean drawScatter() {
		if (frame >= 54) {
			trailPoints = null;
			scatterPoints = null;
			random = null;
			return false;
		}

		if (frame == 0) {
			Game.tickDelay = 40;

			trailPoints = new short[24][2];
			scatterPoints = new short[12][2];
			random = new Random();
			endY = -20;

			// Per side this sets the ring's start point, the fall ring's x, the rise per frame
			// (deltaYStart), the fall per frame (deltaYEnd) and the fall limit (deltaXStart), all
			// derived from the slots and Game.origin.
			if (side == 1) {
				startX = points[1].x;
				startY = points[1].y - 10;
				endX = points[0].x + 10;
				deltaYStart = Game.origin.y / 7;
				deltaYEnd = (Game.origin.y + 32) / 7;
				deltaXStart = points[1].y + 64;
			} else {
				startX = points[0].x + 10;
				startY = points[0].y + 50;
				endX = points[1].x;
				deltaYStart = (Game.origin.y + 32) / 8;
				deltaYEnd = Game.origin.y / 9;
				deltaXStart = points[1].y;
			}

			computePath((short) startX, (short) startY, sparkPoints, (short) 1,
					(short) 1, (byte) 0);
			computePath((short) endX, (short) endY, trailPoints, (short) 50,
					(short) 100, (byte) 0);

			// Every other trail point gets the same jitter on x and y, k % 8, which lies in -7..7
			// because nextInt can be negative.
			for (int j = 0, k = 0; j < 12; ++j) {
				k = random.nextInt();
				scatterPoints[j][0] = (short) (trailPoints[j * 2][0] + k % 8);
				scatterPoints[j][1] = (short) (trailPoints[j * 2][1] + k % 8);
			}

			try {
				effectImage = Image.createImage(
						iconDir + Integer.toHexString(stageData.effects[stageIndex][0] & 0xFFF) + ".png");
				effectImageAlt = Image.createImage(
						iconDir + Integer.toHexString(stageData.effects[stageIndex][1] & 0xFFF) + ".png");
			} catch (IOException ignored) {
			}
		}

		drawBackground();

		if (frame < 12) {
			canvas.drawImage(spriteImages[otherSide], points[otherSide].x, points[otherSide].y, anchors[otherSide]);
			int k = 23;
			// Frame f draws points 23 down to 23-2f, adding one odd index per frame. The acting
			// sprite is drawn inside the loop once index 11 is reached (frame 6 onward) and after
			// the loop before that, so it appears once per frame, 4 px higher on frame 11.
			while (k >= 23 - 2 * frame) {
				if (k == 11) {
					if (frame == 11) {
						canvas.drawImage(spriteImages[side], points[side].x, points[side].y - 4, anchors[side]);
					} else {
						canvas.drawImage(spriteImages[side], points[side].x, points[side].y, anchors[side]);
					}
				}
				canvas.drawImage(effectImage, sparkPoints[k][0], sparkPoints[k][1], anchors[1]);
				k -= 2;
			}
			if (frame < 6) {
				canvas.drawImage(spriteImages[side], points[side].x, points[side].y, anchors[side]);
			}

			return true;
		} else if (frame >= 12 && frame < 32) {
			// k counts down per point, so the highest index rises k steps, the next k-1 and so on;
			// at frame 15, points 23, 21 and 19 rise 3, 2 and 1 steps.
			int k = frame - 12;
			canvas.drawImage(spriteImages[otherSide], points[otherSide].x, points[otherSide].y, anchors[otherSide]);

			for (int j = 23; j >= 0; j -= 2) {
				if (j == 11) {
					canvas.drawImage(spriteImages[side], points[side].x, points[side].y, anchors[side]);
				}
				if (k > 0) {
					canvas.drawImage(effectImage, sparkPoints[j][0], sparkPoints[j][1] - k * deltaYStart, anchors[1]);
					--k;
				} else {
					canvas.drawImage(effectImage, sparkPoints[j][0], sparkPoints[j][1], anchors[1]);
				}
			}
			return true;
		} else if (frame >= 32 && frame < 54) {
			// j drops by one per point, so each later point starts falling a frame later, sitting
			// at a negative offset until then, and stops at deltaXStart.
			int j = frame - 32;
			canvas.drawImage(spriteImages[side], points[side].x, points[side].y, anchors[side]);
			for (int i = 11; i >= 0; --i) {
				if (j * deltaYEnd < deltaXStart) {
					canvas.drawImage(effectImageAlt, scatterPoints[i][0], scatterPoints[i][1] + j * deltaYEnd, anchors[1]);
				} else {
					canvas.drawImage(effectImageAlt, scatterPoints[i][0], scatterPoints[i][1] + deltaXStart, anchors[1]);
				}
				--j;
			}

			// After frame 42, odd frames draw the opponent 4 px lower, giving a shake.
			if (frame > 42) {
				canvas.drawImage(spriteImages[otherSide], points[otherSide].x, points[otherSide].y + frame % 2 * 4, anchors[otherSide]);
			} else {
				canvas.drawImage(spriteImages[otherSide], points[otherSide].x, points[otherSide].y, anchors[otherSide]);
			}
			return true;
		}
		return true;
	}

	/**
	 * Burst step of 52 frames with the same setup as drawScatter but one effect image. Frames 0 to
	 * 9 raise all odd ring points together, and frames 10 to 19 drop scatter points 11, 7 and 3.
	 * Frames 20 to 41 drop all twelve in a stagger that stops at deltaXStart, and frames 42 to 51
	 * drop them together again from their base with no limit. The opponent dips 4 px on frames 19
	 * and 51 and shakes after frame 30.
	 */
	private static boolean drawBurst() {
		if (frame >= 52) {
			trailPoints = null;
			scatterPoints = null;
			random = null;
			return false;
		}

		if (frame == 0) {
			Game.tickDelay = 40;

			trailPoints = new short[24][2];
			scatterPoints = new short[12][2];
			random = new Random();
			endY = -20;

			if (side == 1) {
				startX = points[1].x;
				startY = points[1].y - 10;
				endX = points[0].x + 10;
				deltaYStart = Game.origin.y / 7;
				deltaYEnd = (Game.origin.y + 32) / 7;
				deltaXStart = points[1].y + 64;
			} else {
				startX = points[0].x + 10;
				startY = points[0].y + 50;
				endX = points[1].x;
				deltaYStart = (Game.origin.y + 32) / 8;
				deltaYEnd = Game.origin.y / 9;
				deltaXStart = points[1].y;
			}

			computePath((short) startX, (short) startY, sparkPoints, (short) 1,
					(short) 1, (byte) 0);
			computePath((short) endX, (short) endY, trailPoints, (short) 50,
					(short) 100, (byte) 0);

			for (int j = 0, k = 0; j < 12; ++j) {
				k = random.nextInt();
				scatterPoints[j][0] = (short) (trailPoints[j * 2][0] + k % 8);
				scatterPoints[j][1] = (short) (trailPoints[j * 2][1] + k % 8);
			}

			try {
				effectImage = Image.createImage(
						iconDir + Integer.toHexString(stageData.effects[stageIndex][0] & 0xFFF) + ".png");
			} catch (IOException ignored) {
			}
		}

		drawBackground();

		if (frame < 10) {
			canvas.drawImage(spriteImages[otherSide], points[otherSide].x, points[otherSide].y, anchors[otherSide]);
			for (int i = 23; i >= 0; i -= 2) {
				if (i == 11) {
					if (frame == 0) {
						canvas.drawImage(spriteImages[side], points[side].x, points[side].y - 4, anchors[side]);
					} else {
						canvas.drawImage(spriteImages[side], points[side].x, points[side].y, anchors[side]);
					}
				}
				canvas.drawImage(effectImage, sparkPoints[i][0], sparkPoints[i][1] - frame * deltaYStart, anchors[1]);
			}
			return true;
		} else if (frame >= 10 && frame < 20) {
			canvas.drawImage(spriteImages[side], points[side].x, points[side].y, anchors[side]);
			for (int i = 11; i >= 0; i = (byte) (i - 4)) {
				canvas.drawImage(effectImage, scatterPoints[i][0], scatterPoints[i][1] + (frame - 10) * deltaYEnd, anchors[1]);
			}
			if (frame == 19) {
				canvas.drawImage(spriteImages[otherSide], points[otherSide].x, points[otherSide].y + 4, anchors[otherSide]);
			} else {
				canvas.drawImage(spriteImages[otherSide], points[otherSide].x, points[otherSide].y, anchors[otherSide]);
			}
			return true;
		} else if (frame >= 20 && frame < 42) {
			int j = frame - 20;
			canvas.drawImage(spriteImages[side], points[side].x, points[side].y, anchors[side]);

			for (int i = 11; i >= 0; --i) {
				if (j * deltaYEnd < deltaXStart) {
					canvas.drawImage(effectImage, scatterPoints[i][0], scatterPoints[i][1] + j * deltaYEnd, anchors[1]);
				} else {
					canvas.drawImage(effectImage, scatterPoints[i][0], scatterPoints[i][1] + deltaXStart, anchors[1]);
				}
				--j;
			}
			if (frame > 30) {
				canvas.drawImage(spriteImages[otherSide], points[otherSide].x, points[otherSide].y + frame % 2 * 4, anchors[otherSide]);
			} else {
				canvas.drawImage(spriteImages[otherSide], points[otherSide].x, points[otherSide].y, anchors[otherSide]);
			}
			return true;
		} else if (frame >= 42 && frame < 52) {
			canvas.drawImage(spriteImages[side], points[side].x, points[side].y, anchors[side]);
			for (int i = 11; i >= 0; --i) {
				canvas.drawImage(effectImage, scatterPoints[i][0], scatterPoints[i][1] + (frame - 42) * deltaYEnd, anchors[1]);
			}
			if (frame == 51) {
				canvas.drawImage(spriteImages[otherSide], points[otherSide].x, points[otherSide].y + 4, anchors[otherSide]);
			} else {
				canvas.drawImage(spriteImages[otherSide], points[otherSide].x, points[otherSide].y, anchors[otherSide]);
			}
			return true;
		}
		return true;
	}

	/**
	 * Builds a closed 24-point ring around (x0, y0). The chosen quarter arc gives points 0 to 6,
	 * its mirror in x gives 7 to 11, and 12 to 23 repeat 0 to 11 turned half a turn, so
	 * consecutive indices walk around the ring. Each offset is scaled by scaleNum/scaleDen with
	 * integer division before the centre is added; every call here passes mirrorMode 0. Example at
	 * scale 50/100: point 3 (-22,12) becomes (x0-11, y0+6), and point 15 becomes (x0+11, y0-6).
	 */
	private static void computePath(short x0, short y0, short[][] out, short scaleNum, short scaleDen,
	                                byte mirrorMode) {
		byte[][] path = new byte[24][2];
		byte[][] source = mirrorMode == 0 ? arcOffsetsForward : arcOffsetsReverse;

		// First half: the arc, then its mirror across the vertical axis
		for (byte b = 0; b < 7; ++b) {
			path[b][0] = source[b][0];
			path[b][1] = source[b][1];
		}
		for (byte b = 7; b < 12; ++b) {
			path[b][0] = (byte) -source[12 - b][0];
			path[b][1] = source[12 - b][1];
		}

		// Second half: the first half mirrored through the origin
		for (byte b = 12; b < 24; ++b) {
			path[b][0] = (byte) -path[b - 12][0];
			path[b][1] = (byte) -path[b - 12][1];
		}

		for (byte b = 0; b < 24; ++b) {
			out[b][0] = (short) (path[b][0] * scaleNum / scaleDen + x0);
			out[b][1] = (short) (path[b][1] * scaleNum / scaleDen + y0);
		}
	}

	/**
	 * Lays out the text lines and bar animation before the first step. For each side whose label
	 * is longer than one character, it clears the six line slots and splits the label at '|',
	 * placing line n at textBounds[i][0] + n*(rowHeight+1); with rowHeight 12, lines land at y,
	 * y+13 and y+26. At most five '|' fit in the six slots. It then offsets the shown life, picks
	 * a velocity back toward the real value, derives the frames needed, and sets the text timers
	 * and both overall lengths.
	 */
	private static void initLines() {
		byte i, j;
		short[] textYStart = new short[2];
		textYStart[0] = textBounds[0][0];
		textYStart[1] = textBounds[1][0];

		for (i = 0; i < 2; ++i) {
			int l = labels[i].length();
			int pos = 0;
			if (l > 1) {
				for (j = 0; j < textLines[i].length; ++j) {
					textLines[i][j] = "";
				}

				// lineCounts is not reset here; layout starts from its current value, which update
				// zeroes after each finished run.
				lineY[i][lineCounts[i]] = (short) (textYStart[i] + Game.rowHeight * lineCounts[i]
						+ lineCounts[i]);
				char ch;

				// '|' starts a new line
				while (l > 0) {
					if ((ch = labels[i].charAt(pos)) == '|') {
						++lineCounts[i];
						lineY[i][lineCounts[i]] = (short) (textYStart[i] + Game.rowHeight * lineCounts[i]
								+ lineCounts[i]);
					} else {
						textLines[i][lineCounts[i]] = new StringBuffer().append(textLines[i][lineCounts[i]]).append(ch).toString();
					}
					l--;
					pos++;
				}
			}
		}

		for (i = 0; i < 2; ++i) {
			shownLife[i] = (short) (fighters[i].capPotential((byte) 0, stage.stats[i][0]) + offsets[i]);
			if (offsets[i] != 0) {
				if (offsets[i] > 0) {
					// Velocity opposes the offset, with size stat/50*2 + 1, which is never 0. The
					// length is the offset divided by the velocity plus one: offset -20 with stat
					// 60 gives velocity 3 and 7 frames.
					velocities[i] = (short) -(stage.stats[i][0] / 50 * 2 + 1);
				} else {
					velocities[i] = (short) (stage.stats[i][0] / 50 * 2 + 1);
				}
				phaseLengths[i] = (byte) (-offsets[i] / velocities[i] + 1);
			}
		}
		for (i = 0; i < 2; ++i) {
			if (lineCounts[i] > 0) {  // Allow a 20 step wait buffer before exiting
				lineTimers[i] = (byte) (lineCounts[i] + 20);
			}
		}

		// Slot 2 takes the longer side, so the step runs until both sides are done.
		lineTimers[2] = (byte) Math.max(lineTimers[0], lineTimers[1]);
		phaseLengths[2] = (byte) Math.max(phaseLengths[0], phaseLengths[1]);
	}

	/**
	 * Runs one tick by drawing the current step. If the step is still running, frame advances; if
	 * it reports it is finished, update either moves to the next tag with frame 0 and positions
	 * reset, or tears down after the last tag. Tag values outside 1..13 leave result false, so
	 * such a step is skipped in a single tick without drawing.
	 */
	static void update() {
		boolean result = false;

		// Animation kind of the current step
		switch (stageData.tags[stageIndex]) {
			case 1:
				result = drawWalk();
				break;
			case 2:
				result = drawTextLines();
				break;
			case 3:
				result = drawDuel();
				break;
			case 4:
				result = drawTextFade();
				break;
			case 5:
				result = drawFlick();
				break;
			case 6:
				result = drawSparkle();
				break;
			case 7:
				result = drawSlide();
				break;
			case 8:
				result = drawSwing();
				break;
			case 9:
				result = drawIdle();
				break;
			case 10:
				result = drawFlash();
				break;
			case 11:
				result = drawThrow();
				break;
			case 12:
				result = drawBurst();
				break;
			case 13:
				result = drawScatter();
				break;
		}

		if (!result) {
			if (stageIndex >= stageData.tags.length - 1) {
				// initLines counts from lineCounts and adds to it, so the tables go back to zero
				// here before any next start.
				lineTimers[1] = lineTimers[0] = lineCounts[1] = lineCounts[0] = 0;
				phaseLengths[1] = phaseLengths[0] = 0;
				velocities[1] = velocities[0] = 0;
				phaseLengths[2] = lineTimers[2] = 0;

				Game.tickDelay = savedFrameDelay;
				active = false;
				effectImage = effectImageAlt = null;
				stage = null;
				labels[0] = labels[1] = "";
				offsets = new short[2];
				background = null;
				return;
			} else {
				++stageIndex;
				// Each step begins from the slot positions, undoing any movement from the previous
				// step.
				points[0].set(Game.slotPoints[0]);
				points[1].set(Game.slotPoints[1]);
				frame = 0;
			}
		} else {
			++frame;
		}
	}

	/**
	 * Walk step of three frames. Each frame puts the acting sprite back on its slot, offsets it by
	 * offsetsDelta times the signed speed, and sets the next tick's delay from durations. Example:
	 * speed 1 with direction true moves it by (3,-3), then (-6,6), then back to the slot, at
	 * delays 40, 80 and 40.
	 */
	private static boolean drawWalk() {
		if (frame >= 3) {
			return false;
		}

		drawBackground();
		byte jump = speed;
		if (!direction) {
			jump *= -1;
		}

		points[side].set(Game.slotPoints[side]);
		points[side].x += offsetsDelta[frame * 2] * jump;
		points[side].y += offsetsDelta[frame * 2 + 1] * jump;
		canvas.drawImage(spriteImages[1], points[1].x, points[1].y, anchors[1]);
		canvas.drawImage(spriteImages[0], points[0].x, points[0].y, anchors[0]);
		Game.tickDelay = durations[frame];
		return true;
	}
}
