/*
 * Animates one sprite whose bitmap is a horizontal strip of equal-width frames. Each render call
 * does the following in order: it wraps or bounces the sprite at the field edges according to its
 * SpriteType, advances the frame on a timer, moves the position by xDelta/yDelta plus any
 * temporary push, adjusts the angles and direction, applies canvas transforms, draws, and restores
 * the canvas. The first constructor starts the sprite at a given point with a velocity taken from
 * a previous point. The second places it from SpriteParameters, either as a percentage of the
 * field or at random. Temporary pushes come from the setTemp* setters and fade one step per
 * render.
 */
package com.fennovio.summerdreamslwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Random;

public class Sprite {

	/**
	 * PRESS phase flag: true while expansion grows and false while it shrinks.
	 */
	private boolean expand;
	private boolean isActive;
	/**
	 * Set by the FIREWORK behavior; once true, the single plain draw at the end of render is
	 * skipped from then on.
	 */
	private boolean isDrawed;
	private boolean pendulum;
	private boolean rotate;
	private boolean trajectoryRandom;

	/**
	 * angleCurrent accumulates degrees across renders, angleRatio is its sign (±1), and angleDelta
	 * is the pumpkin step. sx is the SCALE horizontal factor, moved by sxdelta each render.
	 */
	private float angleCurrent, angleDelta, angleRatio, expansion, expansionDelta, scaleRatio, sx, sxdelta;

	private Bitmap spriteBitmap;
	private Paint paint;
	private Paint paintSpider;
	private Point position;
	private Random randomGenerator;
	private Rect drawRect;
	private SpriteParameters spriteParameters;

	/**
	 * Indexed with nextInt(2) to pick a random sign.
	 */
	private int[] signs;
	private int displayHeight;
	private int displayWidth;
	private int frameCount;
	private int frameCurrent;
	private int index;
	private int layerID;
	private int spriteHeight;
	private int spriteWidth;
	/**
	 * A temporary push: while tempCounter > 0, each render adds direction*counter and then
	 * decrements. For example, counter 3 and direction 1 give 3+2+1 = 6 extra pixels over three
	 * renders.
	 */
	private int tempCounter;
	private int tempXDirection;
	private int tempYDirection;
	private int xDelta;
	private int xDirection;
	private int yDelta;

	/**
	 * Minimum milliseconds between frame changes.
	 */
	private long frameLifeTime;
	/**
	 * Time a spider last stopped at its lowest point; it waits 3000 ms from here before climbing
	 * again.
	 */
	private long spiderStop;
	/**
	 * Set only by the first constructor; it stays 0 for sprites built by the second.
	 */
	private long started;
	/**
	 * Time of the last frame change; starting at 0 makes the first render advance immediately.
	 */
	private long timer;

	/**
	 * Velocity is the old point minus the new point. A zero axis gets a random speed, and xOffset
	 * < 6 gives x the larger range. displayHeight must be at least 300, or nextInt receives a
	 * bound of 0 and throws. frameLifeTime stays 0 and layerID stays 0 here.
	 */
	public Sprite(Context context, Bitmap bitmap, SpriteParameters sparkParams, int displayWidth, int displayHeight, float xOffset, int xPosOld, int yPosOld, int xPos, int yPos) {

		spriteWidth = 0;
		spriteHeight = 0;
		timer = 0;
		trajectoryRandom = false;

		randomGenerator = new Random();

		spriteParameters = sparkParams;

		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;

		signs = new int[] {-1 ,1};

		paint = new Paint();

		frameCurrent = 0;
		frameCount = sparkParams.getFrames();
		drawRect = new Rect(0, 0, 0, 0);
		spriteBitmap = bitmap;
		spriteHeight = spriteBitmap.getHeight();
		// Frame width is the strip width over the frame count, rounded half up: 500 / 3 = 166.67
		// gives 167.
		double width = (double) spriteBitmap.getWidth() / frameCount;
		spriteWidth = round(width);
		drawRect = new Rect(0, 0, spriteWidth, spriteHeight);

		xDelta = xPosOld - xPos;
		yDelta = yPosOld - yPos;
		if (xDelta == 0) {
			if (xOffset < 6) {
				// With displayHeight 1200 this gives a magnitude of 4 + 0..3, so 4 to 7. The other
				// branch gives nextInt(12), so 0 to 11.
				xDelta = (displayHeight/300 + randomGenerator.nextInt(displayHeight/300)) * signs[randomGenerator.nextInt(2)];
			}
			else { 
				xDelta = (randomGenerator.nextInt(displayHeight/100)) * signs[randomGenerator.nextInt(2)];
			}
		}
		if (yDelta == 0) {
			if (xOffset < 6) {
				yDelta = (randomGenerator.nextInt(displayHeight/100)) * signs[randomGenerator.nextInt(2)];
			}
			else {
				yDelta = (displayHeight/300 + randomGenerator.nextInt(displayHeight/300)) * signs[randomGenerator.nextInt(2)];
			}
		}

		angleRatio = signs[randomGenerator.nextInt(2)];

		// events
		for (SpriteBehavior s : sparkParams.getBehaviors()) {
			if (s != null && s.equals(SpriteBehavior.ROTATE)) {
				rotate = true;
			}
			else if (s != null && s.equals(SpriteBehavior.PENDULUM)) {
				pendulum = true;
			}
		}

		position = new Point(xPos, yPos);
		started = System.currentTimeMillis();
		// FIREWORK draws index - 1 trail copies, so starting at 1 means the first render draws
		// none.
		index = 1;
	}

	/**
	 * From here on, unqualified displayWidth refers to the parameter, not the field set from
	 * backWidth. That parameter is what random placement and the backWidth <= 0 percent mapping
	 * use.
	 */
	public Sprite(Context context, int layerID, Bitmap spriteBitmap, SpriteParameters spriteParams, int displayWidth, int displayHeight, int backWidth, int backHeight) {

		yDelta = 0;
		xDelta = 0;
		timer = 0;
		frameLifeTime = 0;
		spriteWidth = 0;
		spriteHeight = 0;
		sx = 1;
		tempYDirection = 0;
		tempXDirection = 0;
		tempCounter = 0;

		randomGenerator = new Random();

		paintSpider = new Paint();
		paintSpider.setColor(Color.BLACK);
		paintSpider.setStrokeWidth(2);
		paint = new Paint();

		// the field width comes from the background, the height from the display
		this.displayWidth = backWidth;
		this.displayHeight = displayHeight;

		signs = new int[] {-1 ,1};

		this.layerID = layerID;
		scaleRatio = 1f;
		angleDelta = randomGenerator.nextInt(5) + 3;
		// Gives a pumpkin swing step of 0.3 to 0.7 degrees per render.
		angleDelta = angleDelta / 10;

		spriteParameters = spriteParams;

		if (spriteParameters.getType().equals(SpriteType.SPIDER)) {
			// Writes a random spider gravity of 5 to 8 into the parameters object itself.
			spriteParameters.setGravity(randomGenerator.nextInt(4) + 5);
		}

		// A fixed position is a percentage offset from the centre; it is converted to pixels once
		// the sprite size is known, further down.
		if (spriteParameters.getPosition() != null) {
			trajectoryRandom = false;
			position = new Point(spriteParameters.getPosition().x, spriteParameters.getPosition().y);
			yDelta = spriteParameters.getGravity();
			xDelta = spriteParameters.getWind();
			frameLifeTime = spriteParameters.getDelay();
		}
		else {
			if (spriteParameters.getType().equals(SpriteType.CLOUD) || spriteParameters.getType().equals(SpriteType.BIRD)) {
				// Clouds and birds start in the top quarter of the display.
				position = new Point(randomGenerator.nextInt(displayWidth), randomGenerator.nextInt(displayHeight/4));
			}
			else {
				position = new Point(randomGenerator.nextInt(displayWidth), randomGenerator.nextInt(displayHeight));
			}

			if (spriteParameters.isTrajectoryRandom()) {
				trajectoryRandom = true;
				// Random-trajectory sprites are drawn at 0.5 to 1.0 scale.
				scaleRatio = (float) (randomGenerator.nextInt(6) + 5) / 10;
				if (spriteParameters.getType().equals(SpriteType.RAIN)) {
					yDelta = spriteParameters.getGravity();
					xDelta = spriteParameters.getWind();
				}
				else {
					// Speeds are multiplied by 1 to 2 and truncated, so gravity 3 becomes 3 to 5.
					yDelta = (int) (spriteParameters.getGravity() * (1 + randomGenerator.nextDouble()));
					xDelta = (int) (spriteParameters.getWind() * (1 + randomGenerator.nextDouble()));
				}
				// Faster sprites change frames sooner: delay 200 with deltas 2 and 4 gives 200 -
				// 60 = 140 ms.
				frameLifeTime = spriteParameters.getDelay() - (xDelta + yDelta) * 10;
			}
			else {
				trajectoryRandom = false;
				// Both deltas are still 0 at this point, so frameLifeTime equals the delay.
				frameLifeTime = spriteParameters.getDelay() - (xDelta + yDelta) * 10;
				if (spriteParameters.getType().equals(SpriteType.FISH) || spriteParameters.getType().equals(SpriteType.BIRD)) {
					yDelta = spriteParameters.getGravity();
					if (yDelta > 0) {
						// The magnitude grows by 0 to 2 while the sign is kept; a zero speed stays
						// zero.
						yDelta = yDelta + randomGenerator.nextInt(3);
					}
					else if (yDelta < 0) {
						yDelta = yDelta - randomGenerator.nextInt(3);
					}
					xDelta = spriteParameters.getWind();
					if (xDelta > 0) {
						xDelta = xDelta + randomGenerator.nextInt(3);
					}
					else if (xDelta < 0) {
						xDelta = xDelta - randomGenerator.nextInt(3);
					}
				}
				else {
					yDelta = spriteParameters.getGravity();
					xDelta = spriteParameters.getWind();
				}
			}
		}
		// Ties the SCALE flip speed to vertical speed: yDelta 5 gives a step of 0.05, and yDelta 0
		// keeps sx at 1.
		sxdelta = -0.01f * yDelta;

		// The base horizontal sign, which render compares with the push direction to mirror birds.
		if (xDelta > 0) {
			xDirection = 1;
		}
		else if (xDelta < 0) {
			xDirection = -1;
		}
		else {
			xDirection = 0;
		}
		angleRatio = signs[randomGenerator.nextInt(2)];
		expansion = 0;
		expand = true;
		// nextInt(3)/10 is integer division and yields 0, so PRESS steps by 0.02.
		expansionDelta = 0.02f + randomGenerator.nextInt(3) / 10;
		frameCurrent = 0;

		// events
		for (SpriteBehavior s : spriteParams.getBehaviors()) {
			if (s != null && s.equals(SpriteBehavior.ROTATE)) {
				rotate = true;
			}
			else if (s != null && s.equals(SpriteBehavior.PENDULUM)) {
				pendulum = true;
			}
		}

		index = 1;

		frameCount = spriteParams.getFrames();
		drawRect = new Rect(0, 0, 0, 0);
		this.spriteBitmap = spriteBitmap;
		spriteHeight = spriteBitmap.getHeight();
		double width = (double) spriteBitmap.getWidth() / frameCount;
		spriteWidth = round(width);
		drawRect = new Rect(0, 0, spriteWidth, spriteHeight);

		if (spriteParameters.getPosition() != null) {
			if (backWidth > 0) {
				// Maps the percent to background pixels around its centre and centres the sprite
				// on it, then lifts it by half the background's extra height. For example, width
				// 2000, x = 10 and sprite width 100 give 200 + 1000 - 50 = 1150.
				position = new Point((position.x * backWidth) / 100 + backWidth/2 - spriteWidth/2, (position.y * backHeight) / 100 + backHeight/2 - spriteHeight/2 - (backHeight - displayHeight)/2);	
			}
			else {
				int xShift = 0;
				int yShift = 0;
				// A name suffix moves the sprite by half its size so that its matching edge,
				// rather than its centre, sits on the point. Only the first matching suffix
				// applies.
				if (spriteParameters.getName().contains("_left")) {
					xShift = spriteWidth/2;
				}
				else if (spriteParameters.getName().contains("_right")) {
					xShift = -spriteWidth/2;
				}
				else if (spriteParameters.getName().contains("_top")) {
					yShift = spriteHeight/2;
				}
				else if (spriteParameters.getName().contains("_bottom")) {
					yShift = -spriteHeight/2;
				}

				position = new Point((position.x * displayWidth) / 100 + displayWidth/2 - spriteWidth/2 + xShift, (position.y * displayHeight) / 100 + displayHeight/2 - spriteHeight/2 + yShift);
			}
		}
	}

	/**
	 * Rounds half up for non-negative values: 2.5 gives 3 and 2.49 gives 2.
	 */
	private int round(double i) {
		int j = (int) i;
		if (i-j < 0.5) {
			return j;
		}
		return ++j;
	}

	/**
	 * Returns the direction of travel in degrees, with 0 pointing up the screen and angles growing
	 * clockwise, since y grows downward. While a push is active, its direction is used instead of
	 * the velocity. For example, (0, 5) gives 90 + 90 = 180, and (-1, -1) gives -135 + 90 = -45,
	 * which becomes 315.
	 */
	private int getHeading() {
		double angle = 0;

		if (tempCounter > 0) {
			angle = Math.atan2(tempYDirection * tempCounter, tempXDirection * tempCounter);
		}
		else {
			angle = Math.atan2(yDelta, xDelta);
		}
		angle = (int) Math.toDegrees(angle) + 90;
		if (angle < 0) {
			angle = 360 + angle;
		}

		return (int) angle;
	}

	/**
	 * dx is a horizontal scroll offset; it is added only to drawn coordinates and never stored in
	 * position.
	 */
	public void render(Canvas canvas, int dx) {

		double angle = 0;

		// A bat heading down turns back up once it passes half the display height.
		if (spriteParameters.getType().equals(SpriteType.BAT) && position.y > displayHeight/2 && yDelta > 0) {
			yDelta = -yDelta;
		}
		if (position.y > displayHeight && yDelta > 0) {
			if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) {
				yDelta = -yDelta;
			}
			else if (spriteParameters.getType().equals(SpriteType.BAT)) {
				yDelta = -yDelta;
			}
			else {
				// Other types respawn above the top, between about -1.5 and -0.5 display heights,
				// at a random x.
				setYPosition(-randomGenerator.nextInt(displayHeight) - displayHeight/2);
				setXPosition(randomGenerator.nextInt(displayWidth));
			}
		}
		else if (position.y < -spriteHeight && yDelta < 0) {
			if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) { 
				yDelta = -yDelta;
			}
			else if (spriteParameters.getType().equals(SpriteType.BAT)) {
				yDelta = -yDelta;
			}
			else if (spriteParameters.getType().equals(SpriteType.SPIDER)) {
				// A spider that climbs off the top is deactivated and given a downward speed of 5
				// to 8. setActive(false) leaves that speed, so the spider descends again.
				yDelta = randomGenerator.nextInt(4) + 5;
				setActive(false);
			}
			else {
				setYPosition(displayHeight);
				setXPosition(randomGenerator.nextInt(displayWidth)); 
			}

		}

		if (position.x > displayWidth && xDelta > 0) {
			if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) {
				xDelta = -xDelta;
			}
			else if (spriteParameters.getType().equals(SpriteType.BIRD)) {
				// Birds re-enter from a random point up to one field width left of the edge.
				setXPosition(-randomGenerator.nextInt(displayWidth));
			}
			else if (spriteParameters.getType().equals(SpriteType.RAIN)) {
				// Rain restarts above the top, anywhere from half a width left of the field.
				setYPosition(-randomGenerator.nextInt(displayHeight) - spriteHeight);
				setXPosition(-displayWidth/2 + randomGenerator.nextInt(displayWidth));
			}
			else if (spriteParameters.getType().equals(SpriteType.SNOWFALL)) {
				setYPosition(-randomGenerator.nextInt(displayHeight) - displayHeight/2);
				setXPosition(randomGenerator.nextInt(displayWidth));
			}
			else if (spriteParameters.getType().equals(SpriteType.BAT)) {
				setXPosition(-spriteWidth);
				setYPosition(randomGenerator.nextInt(displayHeight/2));
			}
			else {
				setXPosition(-spriteWidth);
				if (isTrajectoryRandom()) {
					setYPosition(randomGenerator.nextInt(displayHeight));
				}
			}
		}
		else if (position.x < -spriteWidth && xDelta < 0) {
			if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) {
				xDelta = -xDelta;
			}
			else if (spriteParameters.getType().equals(SpriteType.BIRD)) {
				// Left-moving sprites that exit re-enter at the right edge, corrected by the
				// scroll offset.
				setXPosition(displayWidth - dx);
			}
			else if (spriteParameters.getType().equals(SpriteType.BAT)) {
				setXPosition(displayWidth - dx);
				setYPosition(randomGenerator.nextInt(displayHeight/2));
			}
			else {
				setXPosition(displayWidth - dx);
				if (isTrajectoryRandom()) {
					setYPosition(randomGenerator.nextInt(displayHeight));
				}
			}
		}

		long currentTime = System.currentTimeMillis();
		// Spider frames animate only while the spider is active.
		if (spriteParameters.getType().equals(SpriteType.SPIDER)) {
			if (isActive) {
				if (currentTime > timer + frameLifeTime) {
					timer = currentTime;
					frameCurrent++;
					if (frameCurrent >= frameCount) {
						frameCurrent = 0;
					}
				}
			}
		}
		else {
			if (currentTime > timer + frameLifeTime) {
				timer = currentTime;
				frameCurrent++;
				if (frameCurrent >= frameCount) {
					frameCurrent = 0;
				}
			}
		}

		// Selects the current frame's column in the strip.
		drawRect.left = frameCurrent * spriteWidth;
		drawRect.right = drawRect.left + spriteWidth;

		if (tempCounter > 0) {
			position.x += (tempXDirection * tempCounter);
			position.y += (tempYDirection * tempCounter);
			tempCounter--;
		}
		else if (tempCounter == 0) {
			tempXDirection = 0;
			tempYDirection = 0;
		}

		position.x += xDelta;
		position.y += yDelta;

		// The swing reverses at ±10 degrees for pumpkins and ±30 for others. The check runs before
		// the increment further down, so the angle can pass the limit by one step.
		if (pendulum) {
			if (spriteParameters.getType().equals(SpriteType.PUMPKIN)) {
				if (angleCurrent >= 10) {
					angleRatio = -1;
				}
				else if (angleCurrent <= -10) {
					angleRatio = 1;
				}
			}
			else {
				if (angleCurrent >= 30) {
					angleRatio = -1;
				}
				else if (angleCurrent <= -30) {
					angleRatio = 1;
				}
			}
		}

		if (rotate) {
			// Resets after a full turn so the angle stays within ±360.
			if (angleCurrent >= 360 || angleCurrent <= -360) {
				angleCurrent = 0;
			}
		}

		if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) {
			trajectoryButterfly();
		}
		else if (spriteParameters.getType().equals(SpriteType.FISH)) {
			trajectoryFish();
		}
		else if (spriteParameters.getType().equals(SpriteType.BUBBLE)) {
			trajectoryBubble();
		}
		else if (spriteParameters.getType().equals(SpriteType.FIREFLY) || spriteParameters.getType().equals(SpriteType.FLOWER) || spriteParameters.getType().equals(SpriteType.HEART) || spriteParameters.getType().equals(SpriteType.LEAF)  || spriteParameters.getType().equals(SpriteType.SNOW) || spriteParameters.getType().equals(SpriteType.STAR)) {
			trajectoryRandom();
		}

		Rect dest = new Rect(position.x + dx, position.y, position.x + dx + spriteWidth, position.y+ spriteHeight);

		canvas.save();

		if (trajectoryRandom) {
			// Scales around the sprite's centre, so a smaller sprite does not drift toward the
			// origin.
			canvas.scale(scaleRatio, scaleRatio, position.x + dx + (spriteWidth / 2), position.y + (spriteHeight / 2));
		}

		if (pendulum || rotate) {
			if (spriteParameters.getType().equals(SpriteType.PUMPKIN)) {
				// Pumpkins pivot at their bottom centre; other sprites turn 0.2 degrees per render
				// around their centre.
				angleCurrent = angleCurrent + angleRatio * angleDelta;
				canvas.rotate(angleCurrent, position.x + dx + (spriteWidth / 2), position.y + spriteHeight);
			}
			else {
				angleCurrent = angleCurrent + angleRatio * 0.2f;
				canvas.rotate(angleCurrent, position.x + dx + (spriteWidth / 2), position.y + (spriteHeight / 2));
			}
		}

		  
		if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) {
			angle = getHeading();
			canvas.rotate((float) angle, position.x + dx + (spriteWidth / 2), position.y + (spriteHeight / 2));
		}
		else if (spriteParameters.getType().equals(SpriteType.BIRD) && tempCounter > 0 && tempXDirection != xDirection) {
			canvas.scale(-1, 1, position.x + dx + (spriteWidth / 2), position.y + (spriteHeight / 2));
		}
		else if (spriteParameters.getType().equals(SpriteType.RAIN)) {
			angle = getHeading();
			// Rain is turned by its heading minus 180.
			canvas.rotate((float) angle - 180, position.x + dx + (spriteWidth / 2), position.y + (spriteHeight / 2));
		}
		else if (spriteParameters.getType().equals(SpriteType.METEOR)) {
			angle = getHeading();
			canvas.rotate((float) angle, position.x + dx + (spriteWidth / 2), position.y + (spriteHeight / 2));
		}
		else if (spriteParameters.getType().equals(SpriteType.LEAF)) {

		}
		else if (spriteParameters.getType().equals(SpriteType.BAT)) {
			trajectoryBat();
			angle = getHeading();
			canvas.rotate((float) angle, position.x + dx + (spriteWidth / 2), position.y + (spriteHeight / 2));
		}
		else if (spriteParameters.getType().equals(SpriteType.FISH)) {
			// The fish is mirrored and/or rotated depending on whether the push opposes its base
			// horizontal direction, so it faces the way it is moving.
			if (xDelta > 0) {
				if (tempXDirection < 0) {
					canvas.scale(-1, 1, position.x + dx + (spriteWidth / 2), position.y + (spriteHeight / 2));
					if (tempYDirection > 0) {
						angle = getHeading();
						canvas.rotate((float) angle - 180, position.x + dx + (spriteWidth / 2), position.y + (spriteHeight / 2));
					}
					else {
						angle = getHeading();
						canvas.rotate((float) angle, position.x + dx + (spriteWidth / 2), position.y + (spriteHeight / 2));
					}
				}
				else {
					angle = getHeading();
					canvas.rotate((float) angle - 90, position.x + dx + (spriteWidth / 2), position.y + (spriteHeight / 2));
				}
			}
			else if (xDelta < 0) {
				if (tempXDirection > 0) {
					angle = getHeading();
					canvas.rotate((float) angle - 90, position.x + dx + (spriteWidth / 2), position.y + (spriteHeight / 2));
				}
				else {
					canvas.scale(-1, 1, position.x + dx + (spriteWidth / 2), position.y + (spriteHeight / 2));
				}
			}
		}

		for (SpriteBehavior s : spriteParameters.getBehaviors()) {
			if (s != null && s.equals(SpriteBehavior.SCALE)) {
				// sx swings between about -1 and 1, so the sprite narrows through zero width and
				// appears flipped before widening again.
				canvas.scale(sx, 1, position.x + dx + (spriteWidth / 2), position.y + (spriteHeight / 2));
				if (sx >= 1) {
					sxdelta = -Math.abs(sxdelta);
				}
				else if (sx <= -1){
					sxdelta = Math.abs(sxdelta);
				}
				sx = sx + sxdelta;
			}
			else if (s != null && s.equals(SpriteBehavior.PRESS)) {
				// Squashes the width while stretching the height, with x scale 1 - e and y scale
				// 0.8 + e, as e moves between about 0.01 and 0.19.
				canvas.scale(1 - expansion, 0.8f + expansion, position.x + dx + (spriteWidth / 2), position.y + (spriteHeight / 2));
				if (expand) {
					expansion = expansion + expansionDelta;
					if (expansion > 0.19f) {
						expand = false;
					}
				}
				else {
					expansion = expansion - expansionDelta;
					if (expansion < 0.01f) {
						expand = true;
					}
				}
			}
			else if (s != null && s.equals(SpriteBehavior.FIREWORK)) {
				// Draws trail copies from i = index down to 2, each offset along the velocity by
				// 1.3·i·delta. Alpha is (255/index)·i, so index 5 gives 255, 204, 153 and 102. The
				// scale calls compound, because the canvas is not restored inside the loop.
				for (int i = index; i > 1; i--) { 
					paint.setAlpha(255/index * i);
					dest = new Rect(position.x + dx + (int) ((xDelta * i) * 1.3f), position.y + (int) ((yDelta * i) * 1.3f), position.x + dx + spriteWidth + (int) ((xDelta * i) * 1.3f), position.y + spriteHeight + (int) ((yDelta * i) * 1.3f));
					canvas.scale((float) i/index, (float) i/index, position.x + dx + xDelta * i + (spriteWidth / 2), position.y + yDelta * i + (spriteHeight / 2));
					canvas.drawBitmap(spriteBitmap, drawRect, dest, paint);
				}
				// The trail stops growing at 50 renders.
				if (index < 50) {
					index++;
				}
				isDrawed = true;
			}
		}

		if (spriteParameters.getType().equals(SpriteType.SPIDER)) {
			// Draws the spider's thread from the top of the screen to its middle, at 60% of its
			// width.
			canvas.drawLine(getXPosition() + dx + (spriteWidth * 0.6f), 0, getXPosition() + dx + (spriteWidth * 0.6f), getYPosition() + (spriteHeight / 2), paintSpider);
			// Below 35% of the height the spider stops, and the stop time is recorded on the first
			// such render. An active spider immediately climbs at 5 to 8. An inactive one waits
			// 3000 ms and is then activated.
			if (position.y > displayHeight * 0.35f) {
				if (yDelta != 0) {
					spiderStop = System.currentTimeMillis();
				}
				yDelta = 0;
				if (isActive) {
					yDelta = -(randomGenerator.nextInt(4) + 5);
				}
				else {
					if (spiderStop < (System.currentTimeMillis() - 3000)) {
						setActive(true);
						yDelta = -(randomGenerator.nextInt(4) + 5);
					}
				}
			}
		}

		if (!isDrawed) {
			canvas.drawBitmap(spriteBitmap, drawRect, dest, null);
		}

		// Undoes every scale and rotate from this render so they do not carry over to other
		// sprites.
		canvas.restore();
	}

	/**
	 * Only layers 0 to 49 can match. A hit picks a random sign, so half the hits keep the
	 * direction, giving a 1-in-100 flip per render.
	 */
	private void trajectoryRandom() {
		if (trajectoryRandom) {
			if (randomGenerator.nextInt(50) == layerID) {
				xDelta = xDelta * signs[randomGenerator.nextInt(2)];
			}
		}
	}

	private void trajectoryBubble() {
		if (trajectoryRandom) {
			// Only layers 0 to 9 can match; the flip chance is 1 in 20 per render.
			if (randomGenerator.nextInt(10) == layerID) {
				xDelta = xDelta * signs[randomGenerator.nextInt(2)];
			}
		}
	}

	private void trajectoryBat() {
		if (randomGenerator.nextInt(15) == layerID) {
			yDelta = yDelta * signs[randomGenerator.nextInt(2)];
		}
	}

	private void trajectoryButterfly() {
		if (randomGenerator.nextInt(15) == layerID) {
			// xDelta becomes -wind, 0 or +wind. With no horizontal speed, the sprite moves
			// vertically at ±gravity; otherwise y becomes -gravity, 0 or +gravity.
			xDelta = spriteParameters.getWind() * (randomGenerator.nextInt(3) - 1);
			if(xDelta == 0) {
				yDelta = spriteParameters.getGravity() * signs[randomGenerator.nextInt(2)];
			}
			else {
				yDelta = spriteParameters.getGravity() * (randomGenerator.nextInt(3) - 1);
			}
		}
	}

	private void trajectoryFish() {
		randomGenerator.nextInt(15);
	}

	public int getID() {
		return layerID;
	}

	/**
	 * Returns the live Point, so changing it moves the sprite.
	 */
	public Point getPosition() {
		return position;
	}

	public void setPosition(Point p) {
		position = p;
	}

	public int getYPosition() {
		return position.y;
	}

	public int getXPosition() {
		return position.x;
	}

	public void setYPosition(int y) {
		position.y = y;
	}

	public void setXPosition(int x) {
		position.x = x;
	}

	public int getWidth() {
		return spriteWidth;
	}

	public int getHeight() {
		return spriteHeight;
	}

	/**
	 * Works together with setTempXDirection and setTempCounter to start a push that fades over the
	 * following renders.
	 */
	public void setTempYDirection(int tempGravityDirection) {
		tempYDirection = tempGravityDirection;
	}

	public void setTempXDirection(int tempWindDirection) {
		tempXDirection = tempWindDirection;
	}

	public void setTempCounter(int c) {
		tempCounter = c;
	}

	/**
	 * Activation starts an upward climb at 5 to 8 pixels per render; deactivation leaves yDelta
	 * unchanged.
	 */
	public void setActive(boolean active) {
		isActive = active;
		if (active) {
			yDelta = -(randomGenerator.nextInt(4) + 5);
		}
	}

	public int getXDelta() {
		return xDelta;
	}

	public int getYDelta() {
		return yDelta;
	}

	public boolean isTrajectoryRandom() {
		return trajectoryRandom;
	}

	public SpriteType getSpriteType() {
		return spriteParameters.getType();
	}

	public int getLayerID() {
		return layerID;
	}

	public long getStarted() {
		return started;
	}
}
