/*
 * Simulates a ball drawn from an eight-frame sprite strip at a fixed x of 49, moving vertically
 * between a ceiling baseY, held within 34..70, and a floor at 103. update moves the ball each
 * frame: upward while rising, with steps that shrink as it nears the limit, and downward
 * otherwise, with steps that grow. A caller asks pickTargetY which zone the falling ball is in and
 * passes the result to onHit, which picks a ring colour and a change to baseY, restarts the rise
 * and starts an expanding ring that paint draws. setState chooses the frame, divisor, speed and
 * ceiling for each state. State 5 also wobbles and draws a propeller.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Ball {

	private int xPos;
	public int yPos;
	private int ringColor;
	private int ringRadius;
	private int hitCount;
	private int ringY;
	public int baseY;
	
	private int velocity;

	public boolean rising;
	private boolean active;
	
	private boolean wobbleUp = true;
	private boolean propellerFlipped = true;
	private boolean ringVisible = true;
	
	/**
	 * When 1, update mirrors the sprite on every frame; onHit rerolls it.
	 */
	private int randomFlip;
	
	/**
	 * Alternates between 0 and 1 to choose the sprite transform.
	 */
	private int frameIndex;
	
	private int state;
	
	private int speed;
	private int defaultSpeed;
	/**
	 * Divides the distance to the limit, which is added to speed to form each vertical step.
	 */
	private int divisor;
	
	private Sprite sprite;
	
	private Random random;
	
	private Image propellerImage;

	public final void reset() {
		// Speed 1, ceiling 52, state 6; state 6 leaves the ceiling at 52.
		initialize(1, 52, 6);
	}

	private void initialize(int spd, int by, int state) {
		active = true;
		rising = true;

		hitCount = 0;

		xPos = 49;
		yPos = 103;
		speed = spd;
		defaultSpeed = spd;
		baseY = by;
		ringY = -1;
		ringRadius = 0;

		frameIndex = 0;
		randomFlip = 0;
		
		// A new generator is seeded from the clock on every reset.
		random = new Random(System.currentTimeMillis());
		propellerImage = GameResources.getImage(24);
		Image ballhits = GameResources.getImage(22);
		sprite = new Sprite(ballhits, ballhits.getWidth() / 8, ballhits.getHeight()); // Ширина фрейма =  общая ширина ballhits / 8
		// The reference pixel is the left edge at mid-height, so yPos marks the ball's vertical
		// middle.
		sprite.defineReferencePixel(0, ballhits.getHeight() / 2);

		setState(state);
	}

	public final void setState(int state) {
		// State 7 is ignored entirely and keeps the previous state and all of its settings.
		if (state == 7) {
			return;
		}

		this.state = state;

		switch (this.state) {
		case 0:
			sprite.setFrame(0);
			this.divisor = 2;
			this.speed = defaultSpeed;
			// A larger baseY is lower on screen: state 0 lowers the peak by 10, for example from
			// 52 to 62, and state 1 raises it by 10.
			this.baseY += 10;
			ringVisible = true;
			break;
		case 1:
			sprite.setFrame(1);
			this.divisor = 5;
			this.speed = 1;
			this.baseY -= 10;
			ringVisible = true;
			break;
		case 2:
			sprite.setFrame(2);
			this.divisor = 5;
			this.speed = defaultSpeed;
			ringVisible = true;
			break;
		case 3:
			sprite.setFrame(7);
			this.divisor = 3;
			this.speed = defaultSpeed;
			ringVisible = true;
			break;
		case 4:
			sprite.setFrame(4);
			this.divisor = 2;
			this.speed = defaultSpeed;
			ringVisible = true;
			break;
		case 5:
			sprite.setFrame(6);
			this.divisor = 3;
			this.speed = 1;
			// -10 is always clamped up to 34 below, which puts the peak at its highest.
			this.baseY = -10;
			ringVisible = true;
			break;
		case 6:
			sprite.setFrame(6);
			this.divisor = 3;
			this.speed = defaultSpeed;
			ringVisible = true;
			break;
		case 8:
			sprite.setFrame(6);
			this.divisor = 3;
			this.speed = defaultSpeed;
			ringVisible = false;
			rising = true;
			break;
		case 9:
			sprite.setFrame(6);
			this.divisor = 2;
			this.speed = 6;
			ringVisible = false;
			rising = true;
			break;
		}

		// Every call clamps the ceiling, including calls with a state that has no case, which only
		// clamp.
		if (this.baseY < 34) {
			this.baseY = 34;
		} else if (this.baseY > 70) {
			this.baseY = 70;
		}

		// Moves a ball that is above the new ceiling down to it.
		if (this.yPos < this.baseY)
			this.yPos = this.baseY;
	}

	public final int pickTargetY() {
		int posY = 103;

		// A target is given only while the ball is falling and at y 67 or lower on screen;
		// otherwise the result is -1. At y 100 or more the target is 103.
		if (!rising && yPos >= 67) {

			// State 3 always targets 95, and states 5 and 9 never target. Otherwise a falling ball
			// at y 80 in state 6 gets 83.
			if (state == 3) {
				posY = 95;
			} else if (state == 5) {
				posY = -1;
			} else if (state == 9) {
				posY = -1;
			} else if (this.yPos < 76) {
				posY = 76;
			} else if (this.yPos < 83) {
				posY = 83;
			} else if (this.yPos < 95) {
				posY = 95;
			} else if (this.yPos < 100) {
				posY = 100;
			} else {
				return posY;
			}
		} else {
			posY = -1;
		}
		
		return posY;
	}

	public final void onHit(int posY) {

		// 76 and 103 lower the peak by 5, and 83 and 100 lower it by 3. With 95, the third hit in
		// a row and each one after it raise the peak by 3, for example hitCount 1, 2, 3 giving
		// velocity 0, 0, -3. Any other value keeps the previous velocity and colour.
		switch (posY) {
		case 76:
		case 103:
			hitCount = 0;
			velocity = 5;
			ringColor = 0xff0000;
			break;
		case 95:
			hitCount++;
			velocity = hitCount >= 3 ? -3 : 0;
			ringColor = 0x1cddff;
			break;
		case 83:
		case 100:
			hitCount = 0;
			velocity = 3;
			ringColor = 0xffff00;
			break;
		}

		// The ring starts at the sprite's top edge.
		ringY = yPos - sprite.getHeight() / 2;
		ringRadius = 0;
		rising = true;
		baseY += velocity;

		if (this.baseY < 34) {
			this.baseY = 34;
		} else if (this.baseY > 70) {
			this.baseY = 70;
		}

		if (this.yPos < this.baseY)
			this.yPos = this.baseY;

		// Only states 2, 3, 4 and 6 can get a random mirror flicker after a hit.
		randomFlip = state == 6 || state == 4 || state == 2 || state == 3 ? Math.abs(random.nextInt()) % 2 : 0; 
		frameIndex = 0;
	}

	public final void update() {
		
		if (!active) {
			return;
		}

		int limit = baseY;
		// States 8 and 9 rise all the way to 34, whatever baseY is.
		if (state == 8 || state == 9) {
			limit = 34;
		}

		if (state == 5) {
			// In state 5, the ball moves up on every frame. The first time it passes baseY while
			// rising, it snaps there. On every other frame, it alternately shifts by -2 and +2.
			this.yPos -= speed + (yPos - limit) / divisor;
			propellerFlipped = !propellerFlipped;
			if (this.yPos < baseY && rising) {
				yPos = baseY;
				rising = false;
				
			} else if (wobbleUp) {
				this.yPos -= 2;
				wobbleUp = false;
			} else {
				this.yPos += 2;
				wobbleUp = true;
			}
			
		} else if (rising) {
			// With speed 1, divisor 3, limit 52 and yPos 103, the step is 1 + 51 / 3 = 18, giving
			// 85.
			this.yPos -= speed + (yPos - limit) / divisor;
			if (this.yPos <= limit) {
				this.yPos = limit;
				rising = false;
			}
		} else {
			// Falling from 52 toward a limit of 52, the first step is 1; from 85, it is 1 + 33 / 3
			// = 12.
			this.yPos += speed + (yPos - limit) / divisor;
			// The ball rests on the floor until onHit, reset or states 8 and 9 set rising again.
			if (this.yPos >= 103) {
				this.yPos = 103;
			}
		}

		sprite.setRefPixelPosition(xPos, yPos);
		
		if (randomFlip == 1 || state == 9) {
			toggleTransform();
		}
		
		// After a hit, the radius grows from 1 to 5 over five updates, and the sixth update clears
		// the ring.
		if (ringY != -1 && ringRadius < 5) {
			ringRadius++;
		} else {
			ringY = -1;
			ringRadius = 0;
		}
	}
	
	public final int toggleTransform() {

		this.frameIndex++;
		if (this.frameIndex > 1) {
			this.frameIndex = 0;
		}
		// Sprite transform 0 is none and 2 is a mirror.
		int transform = this.frameIndex == 0 ? 0 : 2;
		sprite.setTransform(transform);
		
		return transform;
	}

	public final void setY(int posY) {

		this.yPos = posY;
		// Keeps the current reference x and changes only y.
		sprite.setRefPixelPosition(sprite.getRefPixelX(), this.yPos);
	}

	public final void paint(Graphics g) {
		if (!active) {
			return;
		}

		// yPos is the ball's vertical middle, as for the ring, which starts half a height above it.
		sprite.setPosition(xPos, yPos - sprite.getHeight() / 2);
		sprite.paint(g);

		int y;
		if (ringY != -1 && ringVisible) {
			g.setColor(ringColor);
			y = ringRadius;
			
			// The filled disc shrinks by the radius on each side, while the outline grows by it.
			// At radius 2, the disc is 4 px narrower and the outline 4 px wider than the sprite.
			g.fillArc(xPos + y, ringY + y, sprite.getWidth() - y * 2, sprite.getHeight() - y * 2, 0, 360);
			g.drawArc(xPos - y, ringY - y, sprite.getWidth() + y * 2, sprite.getHeight() + y * 2, 0, 360);
		}

		if (state == 5) {

			int ix = sprite.getX() + sprite.getWidth() / 2;
			int iy = sprite.getY();
			
			// The string is half the propeller's height plus 2 px long.
			int lineLength = (propellerImage.getHeight() / 2) + 2;
			
			g.setColor(0x999999);
			g.drawLine(ix, iy, ix, iy - lineLength);
			
			// Alternates between transform 3 and 0 on each update while in state 5.
			int transform = propellerFlipped ? 3 : 0;
			GameResources.drawImageRegion(g, propellerImage, 0, 0,
					propellerImage.getWidth(), propellerImage.getHeight(), transform, ix,
					iy - lineLength, 3);
		}
	}

	public final void setDefaultSpeed(int spd) {
		// Values above 3 are ignored. The new value reaches speed only on a later setState that
		// copies defaultSpeed.
		if (spd <= 3) {
			this.defaultSpeed = spd;
		}
	}
}
