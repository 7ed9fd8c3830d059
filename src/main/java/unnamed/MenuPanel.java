/*
 * Runs one play screen on a 128-pixel-wide display: update() advances a numbered state machine
 * each frame and paint() draws the scene for the current state, or for previousState while state
 * is 1. Key presses become kicks of a Ball that score points, feed a bonus counter and answer
 * randomly spawned obstacles. A four-phase sky cycle blends band colors tick by tick, and a drop
 * sequence in state 3 shifts almost every drawing by the shared static offsetY while the stage
 * advances. start() must run before update or paint, because it seeds the Random, loads images and
 * fonts and allocates the color arrays.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuPanel {
	
  /**
   * 0 is normal play, 1 is paused, 2 is a bonus animation, 3 is the drop, 4 is the stage-end
   * scroll, 5 is game over and 6 waits for the next kick; the value is -1 only inside start().
   */
  public int state;
  /**
   * Written by setState; paint draws this state while paused, and pause() and revertState() read
   * it back.
   */
  private int previousState;
  /**
   * Vertical shift added to most draw positions. updateDrop moves it and entering state 0 resets
   * it to 0.
   */
  public static int offsetY = 0;
  private Ball player;
  private Image tileImage;
  private AnimationScene board;
  /**
   * Counts consecutive kicks at target 95; any other target resets it to 0.
   */
  private int hitCount;
  private Random random;
  private boolean spikesActive;
  private boolean waveActive;
  public String resultText;
  /**
   * Cycles from 0 to 9 in state 4; the title text shows while it is below 5, so it is visible half
   * the time.
   */
  private int blinkFrame = 0;
  /**
   * Raised when the sky enters phase 1 before stage 4. It blocks spawns and comboTimer growth
   * until update() starts the drop.
   */
  private boolean alert;
  /**
   * Per-frame change of offsetY during the drop, positive while descending and negative once
   * reversing is set.
   */
  private int velocity;
  private boolean reversing;
  /**
   * Base RGB for the backdrop; bgShift, from 0 to 50, is added to each channel.
   */
  private final int[][] palettes = {
    {90, 90, 90},
    {157, 126, 87},
    {30, 104, 0}
  };
  private int[] palette = palettes[0];
  private int bgShift;
  private int bgStep;
  /**
   * Indexed by flyer slot, so flyer 0 moves 1 pixel per frame and flyer 1 moves 2.
   */
  private final int[] flyerSpeeds = {1, 2};
  private Image cloudImage;
  private int laneY;
  private int[] flyX;
  private boolean fromLeft;
  private int flyerCount;
  /**
   * Pillar positions drawn during the drop. The negative y values keep them above the screen until
   * offsetY grows.
   */
  private int[] pillarX = {20, 80, 40, 60};
  private int[] pillarY = {-50, -80, -110, -30};
  /**
   * Sky band heights from top to bottom, 57 pixels in total.
   */
  private int[] bandHeights = {11, 9, 7, 5, 4, 21};
  private final int bandCount = bandHeights.length;
  /**
   * Frames each phase holds its color before blending starts. Phase 0 holds 10 frames and then
   * blends for maxDelta 238 plus 1 frames.
   */
  private final int[] phaseDurations = {10, 140, 10, 130};
  /**
   * Top-band color at the start of each phase; phase i blends toward phase (i+1) % 4.
   */
  private int[][] colorPhases = {
    {190, 33, 10},
    {78, 122, 248},
    {190, 33, 10},
    {0, 12, 44}
  };
  private int phase;
  private int phaseTimer;
  private int phaseTick;
  private int maxDelta;
  private int[] deltas;
  private int[] deltaSign;
  private int[] bandColor;
  /**
   * Each row lists x,y pairs for slanted strokes. Rows are drawn sparkleSpacing (32) pixels apart.
   */
  private final short[][] sparkles = {
    {13, 28, 43, 28, 80, -2, 120, -5, 130, 25}, {3, 9, 34, 25, 100, 10}, {20, 0, 71, 4, 86, 20}, {12, 26, 31, 3, 50, 45}
  };
  private final int sparkleCount = sparkles.length;
  private final int sparkleSpacing = 128 / sparkleCount;
  private int sparkleIndex;
  /**
   * One size per point of the matching waveData row: 1 draws a single pixel, and 3 draws a 3-pixel
   * horizontal line crossed by a vertical one.
   */
  private final short[][] waveStyles = {
    {1, 3, 1, 1, 3, 3}, {3, 3, 1, 3, 3, 1}, {1, 1, 3, 1, 3, 3}, {3, 1, 3, 1, 3, 1}
  };
  /**
   * The first entry of each row is skipped; the remaining 12 values are six x,y points.
   */
  private final short[][] waveData = {
    {1, 4, 4, 27, 7, 47, 1, 62, 10, 83, 2, 106, 6}, {1, 8, 6, 40, 5, 57, 2, 75, 10, 98, 7, 120, 5}, {1, 4, 10, 24, 3, 52, 10, 76, 9, 95, 6, 120, 7}, {1, 12, 5, 34, 4, 55, 5, 75, 7, 95, 8, 120, 10}
  };
  private final int waveRows = waveData.length;
  private final int waveSpacing = 128 / waveData.length;
  private int waveIndex;
  private int waveOffset;
  private int waveTick;
  private int spawnCounter;
  /**
   * 0 to 5 select a pending obstacle and its label, and 7 means none.
   */
  private int nextObstacle;
  /**
   * -1 while the obstacle has not been answered. After a 95 kick it counts kicks for obstacles 0
   * to 4, or frames for obstacle 5.
   */
  private int obstacleTimer;
  private Sprite character;
  private int flickerTimer;
  /**
   * Groups of four values (x, y, width, height) for the three gray frame pieces around the bar.
   */
  private static final int[] hudRects = { 6, 32, 10, 40, 7, 31, 8, 42, 9, 30, 4, 44 };
  /**
   * Top y of the filled bar, copied from player.baseY. The bar spans barLevel to 70, so 52 gives
   * 18 pixels, and 70 or more ends the game.
   */
  private int barLevel;
  private Image shadowImage;
  private Image lightImage;
  private int lightFrame;
  private Image ballImage;
  private int ballX;
  private int ballY;
  private int rollIndex;
  private Image arrowImage;
  private int warnCounter;
  /**
   * Banner box size: fourteen 'W' widths plus 6, and one line of font 1 plus 2.
   */
  private int labelWidth;
  private int labelHeight;
  /**
   * Banner text for each obstacle 0 to 5, shown while flashing.
   */
  private final String[] labels = {
    GameResources.strings[23],
    GameResources.strings[24],
    GameResources.strings[25],
    GameResources.strings[26],
    GameResources.strings[27],
    GameResources.strings[28]
  };
  private int flashTimer;
  private boolean flashing;
  private int score;
  /**
   * Score factor, equal to the stage level plus 1 as set by applyStagePalette.
   */
  private int multiplier;
  private boolean transitionPending;
  /**
   * Advances by 3 per frame in state 4 until it reaches 400; modulo 128 it scrolls the stage
   * tiles.
   */
  private int scrollTimer;
  private int stage;
  private int blinkTimer;
  private boolean highlight;
  /**
   * Set by a 95 kick to run the ring animation, and cleared once ringRadius passes 5.
   */
  private boolean doublePress;
  private int ringRadius;
  private boolean bonusActive;
  /**
   * Counts kicks while no alert is raised. At 20 a bonus starts and it resets; during a bonus,
   * reaching 10 ends the bonus.
   */
  private int comboTimer;
  /**
   * Picks the board animation for the bonus. It cycles 2, 3, 4, 1, so the first bonus after
   * start() uses 2.
   */
  private int bonusCount;
  private int bonusTick;
	
  public MenuPanel() {
    board = new AnimationScene();
    player = new Ball();
  }
	
  /**
   * Empties the image cache and drops every reference held here, including board and player, which
   * only the constructor creates.
   */
  public final void release() {
    GameResources.clearImageCache();
    GameResources.collectGarbage();
    tileImage = null;
    character = null;
    player = null;
    board = null;
    random = null;
    deltas = null;
    deltaSign = null;
    bandColor = null;
    lightImage = null;
    shadowImage = null;
    flyX = null;
    pillarX = null;
    pillarY = null;
    cloudImage = null;
    ballImage = null;
  }
  
  /**
   * Frees font 2 and the play-only objects when entering state 4. tileImage, lightImage, board and
   * the band arrays stay, because paintStage and setPhase still use them.
   */
  private void clearAssets() {
    BitmapFontScreen.unloadFont(2);
    character = null;
    player = null;
    random = null;
    flyX = null;
    pillarX = null;
    pillarY = null;
    cloudImage = null;
  }
  
  /**
   * Levels 2 to 4 share the third palette but load their own tile image. Any other level leaves
   * every field unchanged.
   */
  private void applyStagePalette(int level) {
    switch (level) {
      case 0:
        multiplier = 1;
        tileImage = GameResources.loadImage(1);
        palette = palettes[0];
        break;
      
      case 1:
        multiplier = 2;
        tileImage = GameResources.loadImage(2);
        palette = palettes[1];
        break;
      
      case 2:
        multiplier = 3;
        tileImage = GameResources.loadImage(3);
        palette = palettes[2];
        break;
      
      case 3:
        multiplier = 4;
        tileImage = GameResources.loadImage(4);
        palette = palettes[2];
        break;
      
      case 4:
        multiplier = 5;
        tileImage = GameResources.loadImage(5);
        palette = palettes[2];
        break;
    }
  }
  
  /**
   * Caps the stage at 4 and raises the player's default speed only on reaching 2 and 4.
   */
  private void advanceStage() {
    if (stage < 4) stage++;
    switch (stage) {
      case 2:
        player.setDefaultSpeed(2);
        break;
      
      case 4:
        player.setDefaultSpeed(3);
        break;
    }
  }
  
  /**
   * Order matters here: random, the cloud image and the three color arrays must all exist before
   * beginPhase(1), which rolls random, sizes flyers and fills deltas.
   */
  public final void start() {
    previousState = state = -1;
    score = 0;
    multiplier = 1;
    resultText = null;
    
    random = new Random(System.currentTimeMillis());
    hitCount = 0;
    flashing = false;
    flickerTimer = 0;
    bonusActive = false;
    comboTimer = 10;
    bonusTick = 0;
    bonusCount = 1;
    lightImage = GameResources.getImage(7);
    shadowImage = GameResources.getImage(26);
    // cloudImage must be loaded before beginPhase(1), because spawnFlyers reads its width.
    cloudImage = GameResources.getImage(30);
    flyX = new int[2];
    stage = 0;
    tileImage = GameResources.loadImage(1);
    
    spawnCounter = -1;
    Image charImg = GameResources.getImage(22);
    // The sprite sheet is cut into 8 equal frames across its width.
    character = new Sprite(charImg, charImg.getWidth() / 8, charImg.getHeight());
    character.setRefPixelPosition(109, 15);
    
    // state is still -1 here, so resetSpawn only clears the obstacle and rolls nothing.
    resetSpawn();
    barLevel = 70 - 18;
    ballImage = GameResources.getImage(6);
    ballX = 49 + ballImage.getWidth() / 2 - 3;
    ballY = 89;
    rollIndex = 0;
    arrowImage = GameResources.getImage(29);
    
    BitmapFontScreen.loadFont(2);
    labelHeight = BitmapFontScreen.getLineHeight(1) + 2;
    labelWidth = BitmapFontScreen.getCharWidth(1, 'W') * 14 + 6;
    
    deltas = new int[3];
    deltaSign = new int[3];
    bandColor = new int[3];
    
    beginPhase(1);
    board.reset();
    player.reset();
    setState(0);
    // setState(0) stored -1 as previousState. Setting 0 here lets a pause draw the play scene and
    // lets pause() open the menu.
    previousState = 0;
  }
	
  /**
   * Restores state without running setState's entry actions.
   */
  public final void revertState() {
    state = previousState;
  }
	
  /**
   * Enters state 1 only once, so previousState keeps the running state, but the HUD message 4 is
   * shown on every call.
   */
  public final void showMenu() {
    if (state != 1) {
      setState(1);
    }
    MIDletController.getInstance().canvas.showHudMessage(4);
  }
	
  /**
   * From play, bonus, drop or waiting it opens the menu. From any other previousState, state takes
   * that value and previousState becomes 1.
   */
  public final void pause() {
    if (previousState == 0 || previousState == 2 || previousState == 3 || previousState == 6) {
      showMenu();
    } else {
      state = previousState;
      previousState = 1;
    }
  }
  
  public final void update() {
    if (state != 1) {
      // The drop starts only when the alert is raised, no bonus runs, no obstacle is pending, and
      // the player is rising at y 83 or higher on screen.
      if (alert && !bonusActive && state == 0 && nextObstacle == 7 && player.yPos <= 83 && player.rising) {
        alert = false;
        setState(3);
      }
      // The obstacle highlight lasts until blinkTimer passes 15 frames.
      if (blinkTimer > 15) {
        highlight = false;
      }
      if (highlight) {
        blinkTimer++;
      }
    }
    switch (state) {
      case 0:
        updateTimers();
        updateScroll();
        break;
      case 1:
        break;
      case 2:
        updateBonus();
        updateScroll();
        break;
      case 3:
        updateDrop();
        updateScroll();
        break;
      case 4:
        // About 134 frames of scrolling, then one switch request; transitionPending keeps the
        // request from repeating.
        if (scrollTimer < 400) {
          board.update();
          scrollTimer += 3;
          blinkFrame = (blinkFrame + 1) % 10;
        } else if (transitionPending) {
          MIDletController.getInstance().canvas.requestScreenSwitch(1, 5, -1, false, false);
          transitionPending = false;
        }
        break;
      case 5:
        // Waits for the board animation to finish, then goes to screen 3 when a result exists and
        // to screen 5 otherwise.
        if (board.update() && transitionPending) {
          if (resultText != null) {
            MIDletController.getInstance().canvas.requestScreenSwitch(1, 3, -1, false, false);
          } else {
            MIDletController.getInstance().canvas.requestScreenSwitch(1, 5, -1, false, false);
          }
          transitionPending = false;
        }
        break;
      case 6:
        updateTimers();
        updateScroll();
        break;
    }
  }
  
  /**
   * Each frame, the scene scrolls only while the player is at y 34 and velocity is nonzero. The
   * first time 15 + offsetY passes 128, the stage and palette advance and the direction reverses.
   */
  private void updateDrop() {
    int yLimit = 15 + offsetY;
    if (player.yPos == 34 && velocity != 0) {
      offsetY += velocity;
      if (yLimit > 128 && !reversing) {
        advanceStage();
        applyStagePalette(stage);
        reversing = true;
      }
      player.toggleTransform();
    } else if (board.state != AnimationScene.ANIMATION_BALL_OUT) {
      player.update();
    }
    if (board.state == AnimationScene.ANIMATION_BALL_OUT) {
      if (board.update()) {
        setState(6);
        velocity = 0;
        reversing = false;
      }
    } else {
      board.update();
    }
    // Speed falls as offsetY grows. For example, offsetY 70 gives 5, or -5 while reversing.
    if (offsetY < 67) {
      velocity = !reversing ? 6 : -6;
    } else if (offsetY < 90) {
      velocity = !reversing ? 5 : -5;
    } else if (offsetY < 101) {
      velocity = !reversing ? 3 : -3;
    } else {
      velocity = !reversing ? 2 : -2;
    }
    // On the way back up offsetY is clamped to 0. Once the player is at y 95 or lower on screen,
    // the board plays ball-out, and state 6 follows when that ends.
    if (offsetY <= 0 && reversing && board.state != AnimationScene.ANIMATION_BALL_OUT && state == 3) {
      offsetY = velocity = 0;
      if (player.yPos >= 95) {
        board.setState(AnimationScene.ANIMATION_BALL_OUT);
      }
    }
  }
  
  /**
   * Waits for the bonus animation to end, then awards 100 times the multiplier and waits for a
   * kick.
   */
  private void updateBonus() {
    bonusTick++;
    if (board.update()) {
      addScore(100 * multiplier);
      hitCount = 0;
      setState(6);
    }
  }
  
  /**
   * After phaseTimer runs out, bgShift ramps by bgStep within 0 to 50 and phaseTick counts up.
   * Past maxDelta, the next phase begins.
   */
  private void updateScroll() {

    if (phaseTimer > 0) {
      phaseTimer--;
    } else {
      bgShift += bgStep;
      if (bgShift > 50) {
        bgShift = 50;
      } else if (bgShift < 0) {
        bgShift = 0;
      }
      phaseTick++;
      if (phaseTick > maxDelta) {
        int next = (phase + 1) % 4;
        // Entering phase 1 raises the alert only below stage 4, so the drop stops repeating at the
        // last stage.
        if (next == 1 && stage < 4) {
          alert = true;
        }
        beginPhase(next);
      }
    }

    if (phase == 1) {
      moveFlyers();
    }
    if (spikesActive) {
      advanceSparkle();
    } else if (waveActive) {
      advanceWave();
    }
  }
  
  /**
   * A phase other than 1 zeroes flyerCount, so moveFlyers and paintFlyers do nothing.
   */
  private void beginPhase(int index) {
    if (index == 1) {
      spawnFlyers();
    } else {
      flyerCount = 0;
    }
    setPhase(index);
    spikesActive = false;
    waveActive = false;
    // Values 0 to 3 of 10 (a 40 percent chance) start sparkles in stages 2 and 4, or waves in
    // stage 3.
    int d = Math.abs(random.nextInt()) % 10;
    if (d < 4) {
      if (stage == 2 || stage == 4) {
        spikesActive = true;
        sparkleIndex = 0;
      } else if (stage == 3) {
        waveActive = true;
        waveIndex = waveOffset = waveTick = 0;
      }
    }
  }
  
  /**
   * Phase 0 brightens from 0 to 50, phase 1 holds 50, phase 2 darkens back, and phase 3 holds 0
   * and is the only phase with lightFrame 0.
   */
  private void setPhase(int index) {
    phase = index;
    phaseTimer = phaseDurations[index];
    phaseTick = 0;
    computeDeltas(index);
    switch (index) {
      case 0:
        bgStep = 1;
        bgShift = 0;
        lightFrame = 1;
        break;
      
      case 1:
        bgStep = 0;
        bgShift = 50;
        lightFrame = 1;
        break;
      
      case 2:
        bgStep = -1;
        bgShift = 50;
        lightFrame = 1;
        break;
      
      case 3:
        bgStep = 0;
        bgShift = 0;
        lightFrame = 0;
        break;
    }
  }
  
  /**
   * For phase 3 to 0, {0,12,44} to {190,33,10} gives deltas 190, 21 and 34, signs +1, +1 and -1,
   * and maxDelta 190.
   */
  private void computeDeltas(int index) {
    int cur = index;
    int next = (index + 1) % 4;
    maxDelta = 0;
    for (int ch = 0; ch < 3; ch++) {
      if (colorPhases[next][ch] >= colorPhases[cur][ch]) {
        deltaSign[ch] = 1;
        deltas[ch] = colorPhases[next][ch] - colorPhases[cur][ch];
      } else {
        deltaSign[ch] = -1;
        deltas[ch] = colorPhases[cur][ch] - colorPhases[next][ch];
      }
      if (deltas[ch] > maxDelta) {
        maxDelta = deltas[ch];
      }
    }
  }
  
  /**
   * targetY -1 means no target, and the kick is ignored.
   */
  private void onKick(int targetY) {
    boolean soundPlayed = false;
    if (targetY == -1) return;
    if (!alert) {
      comboTimer++;
    }
    // A kick in state 6 resumes play with the pending obstacle's player state, or state 6 when
    // none is pending.
    if (state == 6) {
      player.setState(nextObstacle == 7 ? 6 : nextObstacle);
      setState(0);
    }
    if (warnCounter < 5) {
      warnCounter++;
    }
    
    if (targetY == 95) {
      doublePress = true;
      hitCount++;
      // The third 95 in a row during a bonus plays the bonus. It makes its own onHit and
      // playAction calls, because setState(2) makes the state 0 check below false.
      if (bonusActive && hitCount >= 3) {
        MIDletController.getSoundPlayer().playTrack(2);
        soundPlayed = true;
        player.onHit(targetY);
        board.playAction(targetY);
        setState(2);
      }
      // A pending obstacle (obstacleTimer -1 and nextObstacle not 7) is answered only by 95.
      // Answering it starts obstacleTimer at 0, starts the highlight blink and starts the banner
      // flash.
      if (obstacleTimer == -1 && nextObstacle != 7) {
        highlight = true;
        obstacleTimer = blinkTimer = 0;
        if (!soundPlayed) {
          soundPlayed = true;
          MIDletController.getSoundPlayer().playTrack(5);
        }
        player.setState(nextObstacle);
        startFlash();
      }
    } else {
      // Any target other than 95 breaks the streak.
      hitCount = 0;
    }
    // The answering kick already moves obstacleTimer from 0 to 1, so obstacles 0 to 4 clear on the
    // fourth kick, counting that one.
    if (obstacleTimer != -1) {
      switch (nextObstacle) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
          obstacleTimer++;
          if (obstacleTimer > 3) {
            spawnCounter = -1;
            player.setState(6);
            resetSpawn();
          }
          break;
        case 5:
        default:
          break;
      }
    } else {
      // An unanswered obstacle is replaced on every kick that does not answer it; resetSpawn may
      // roll a new one.
      resetSpawn();
    }
    if (state == 0) {
      player.onHit(targetY);
      board.playAction(targetY);
    }
    addScoreFor(targetY);
    if (!soundPlayed) {
      MIDletController.getSoundPlayer().playTrack(1);
    }
  }
  
  /**
   * Runs each play frame: bonus start and end, kick input, board layer, obstacle 5 timeout,
   * auto-kick, game-over test, ring and flash timers.
   */
  private void updateTimers() {
    if (comboTimer >= 20 && !bonusActive) {
      bonusActive = true;
      hitCount = comboTimer = 0;
    }
    if (warnCounter < 5) {
      flickerTimer++;
    }
    MainCanvas canvas = MIDletController.getInstance().canvas;
    int keys = canvas.getKeyBits(false);
    // Bit 0x100 of the canvas key bits triggers a kick at the target the player picks.
    if ((keys & 0x100) != 0) {
      onKick(player.pickTargetY());
    }
    // The board switches layers as the player crosses y 42.
    if (player.yPos <= 42 && board.state == AnimationScene.ANIMATION_NORMAL) {
      board.setState(AnimationScene.ANIMATION_BEHIND_DUNE);
    } else if (player.yPos > 42 && board.state == AnimationScene.ANIMATION_BEHIND_DUNE) {
      board.setState(AnimationScene.ANIMATION_NORMAL);
    }
    player.update();
    board.update();
    // Obstacle 5 is timed in frames: it clears 31 frames after being answered.
    if (obstacleTimer != -1 && nextObstacle == 5) {
      obstacleTimer++;
      if (obstacleTimer > 30) {
        spawnCounter = -1;
        player.setState(6);
        resetSpawn();
      }
    }
    // At y 103 the player counts as kicked, worth 1 times the multiplier.
    if (player.yPos == 103) {
      onKick(103);
    }
    barLevel = player.baseY;
    // An empty bar ends the game: the score becomes resultText and state 5 plays the ball-in
    // animation.
    if (70 - barLevel <= 0) {
      MIDletController.getSoundPlayer().playTrack(4);
      resultText = GameResources.insertScore(score);
      setState(5);
    }
    // The ring grows 1 pixel per frame up to 5 and clears on the next frame.
    if (doublePress && ringRadius < 5) {
      ringRadius++;
    } else {
      ringRadius = 0;
      doublePress = false;
    }
    if (bonusActive && comboTimer >= 10) {
      bonusActive = false;
      comboTimer = hitCount = 0;
    }
    if (flashing) {
      flashTimer++;
      if (flashTimer == 20) {
        flashing = false;
      }
    }
  }
  
  /**
   * Starting with rollIndex 0, calls alternate between returning 0 and returning 5.
   */
  private int nextRollFrame() {
    int frame = 0;
    switch (rollIndex) {
      case 0:
        frame = 0;
        break;
      
      case 1:
        frame = 5;
        break;
      
      case 2:
        frame = 3;
        break;
      
      case 3:
        frame = 6;
        break;
    }
    rollIndex--;
    if (rollIndex < 0) {
      rollIndex = 1;
    }
    return frame;
  }
  
  /**
   * 95 pays 5, 83 and 100 pay 2, 76 and 103 pay 1, each times the multiplier; other targets pay
   * nothing.
   */
  private void addScoreFor(int targetY) {
    switch (targetY) {
      case 76:
      case 103:
        addScore(1 * multiplier);
        break;
      
      case 83:
      case 100:
        addScore(2 * multiplier);
        break;
      
      case 95:
        addScore(5 * multiplier);
        break;
    }
  }
  
  /**
   * While paused, the scene frozen at previousState is drawn.
   */
  public final void paint(Graphics g) {
    if (state == 1) {
      paintState(g, previousState);
    } else {
      paintState(g, state);
    }
  }
  
  private void paintState(Graphics g, int id) {
    switch (id) {
      case 0:
      case 6:
        paintGame(g);
        paintRoll(g);
        if (bonusActive) {
          paintHitCounter(g);
        }
        board.render(g);
        player.paint(g);
        break;
      
      case 2:
      case 5:
        paintGame(g);
        board.render(g);
        break;
      
      case 3:
        paintGame(g);
        board.render(g);
        // Once ball-out starts, the player is hidden.
        if (board.state != AnimationScene.ANIMATION_BALL_OUT) player.paint(g);
        break;
      
      case 4:
        paintStage(g);
        break;
      
      case 1:
      default:
        break;
    }
  }
  
  /**
   * Used in state 4. Four tile copies and eight lights slide right by scrollTimer % 128, so the
   * row wraps every 128 pixels.
   */
  private void paintStage(Graphics g) {
    BitmapFontScreen.fillScreenRgb(g, palette[0] + bgShift, palette[1] + bgShift, palette[2] + bgShift);
    paintBands(g);
    int wrap = scrollTimer % 128;
    g.drawImage(tileImage, -(tileImage.getWidth() * 2) + wrap, offsetY + 30, 20);
    g.drawImage(tileImage, -tileImage.getWidth() + wrap, offsetY + 30, 20);
    g.drawImage(tileImage, wrap, offsetY + 30, 20);
    g.drawImage(tileImage, tileImage.getWidth() + wrap, offsetY + 30, 20);
    for (int i = -7; i < 8; i += 2) {
      GameResources.drawImageRegion(g, lightImage, lightFrame * lightImage.getWidth() / 2, 0, lightImage.getWidth() / 2,
        lightImage.getHeight(), 0, 128 * i / 8 - lightImage.getWidth() / 4 + wrap, offsetY + 15, 20);
    }
    board.render(g);
    BitmapFontScreen.drawText(0, resultText, 128 / 2, 113, 20, g);
    // The title box needs font 0, which setState(4) loads.
    if (BitmapFontScreen.isLoaded(0)) {
      g.setColor(16777214);
      int boxW = BitmapFontScreen.measureText(0, GameResources.strings[30]) + 10;
      int boxH = BitmapFontScreen.getLineHeight(0) + 4;
      int boxX = (128 - boxW) / 2;
      g.fillRect(boxX - 1, 10 - 1, boxW + 2, boxH + 2);
      g.setColor(26112);
      g.fillRect(boxX, 10, boxW, boxH);
      if (blinkFrame < 5) {
        BitmapFontScreen.drawText(0, GameResources.strings[30], 128 / 2, 12, 17, g);
      }
    }
  }
  
  private void paintScore(Graphics g) {
    BitmapFontScreen.drawText(2, String.valueOf(score), 125, 3, 24, g);
  }
  
  /**
   * The inner disk shrinks as ringRadius grows and the outer circle widens; at radius 2 they are 7
   * and 15 pixels across.
   */
  private void paintHitCounter(Graphics g) {
    if (hitCount >= 0) {
      g.setColor(14737632);
      g.fillArc(6, 79, 10, 10, 0, 360);
      if (doublePress) {
        g.setColor(1891839);
        g.fillArc(6 + ringRadius, 79 + ringRadius, 11 - 2 * ringRadius, 11 - 2 * ringRadius, 0, 360);
        g.drawArc(6 - ringRadius, 79 - ringRadius, 11 + 2 * ringRadius, 11 + 2 * ringRadius, 0, 360);
      }
      BitmapFontScreen.drawText(1, String.valueOf(hitCount), 9, 80, 20, g);
    }
  }
  
  /**
   * Draw order: sky, bands, flyers, pillars, two tiles, shadow, lights, warning, weather, score
   * and bar, then banner and character except in state 5.
   */
  private void paintGame(Graphics g) {
    BitmapFontScreen.fillScreenRgb(g, palette[0] + bgShift, palette[1] + bgShift, palette[2] + bgShift);
    paintBands(g);
    if (phase == 1) paintFlyers(g);
    // Pillars stay drawn in the state after the drop and while paused from it.
    if (state == 3 || previousState == 3) paintPillars(g);
    GameResources.drawImageRegion(g, tileImage, 0, 0, tileImage.getWidth(), tileImage.getHeight(), 0, 0, offsetY + 30, 20);
    // Stages 1 to 3 draw the second tile with transform 2 instead of 0.
    if (stage == 1 || stage == 2 || stage == 3) {
      GameResources.drawImageRegion(g, tileImage, 0, 0, tileImage.getWidth(), tileImage.getHeight(), 2, tileImage.getWidth(), offsetY + 30, 20);
    } else {
      GameResources.drawImageRegion(g, tileImage, 0, 0, tileImage.getWidth(), tileImage.getHeight(), 0, tileImage.getWidth(), offsetY + 30, 20);
    }
    g.drawImage(shadowImage, 62, 105 + offsetY, 20);
    if (lightImage != null) {
      GameResources.drawImageRegion(g, lightImage, lightFrame * lightImage.getWidth() / 2, 0, lightImage.getWidth() / 2,
        lightImage.getHeight(), 0, 20, 15 + offsetY, 20);
      GameResources.drawImageRegion(g, lightImage, lightFrame * lightImage.getWidth() / 2, 0, lightImage.getWidth() / 2,
        lightImage.getHeight(), 0, 84, 15 + offsetY, 20);
    }
    paintWarning(g);
    if (spikesActive) {
      paintSparkles(g);
    } else if (waveActive) {
      paintWave(g);
    }
    paintScore(g);
    paintBar(g);
    if (state != 5) {
      paintBanner(g);
      paintCharacter(g);
    }
  }
  
  /**
   * Shown until five kicks have been made. The "5" flickers on two of every five frames.
   */
  private void paintWarning(Graphics g) {
    if (warnCounter < 5) {
      g.setColor(0);
      g.fillRect(26 - 1, 80 - 1 + offsetY, 15 + 2, 15 + 2);
      g.setColor(14540253);
      g.fillRect(26, 80 + offsetY, 15, 15);
      g.drawImage(arrowImage, 41, 84 + offsetY, 20);
      if (flickerTimer % 5 < 2) {
        BitmapFontScreen.drawText(2, "5", 33, 80 + offsetY + 7, 3, g);
      }
    }
  }
  
  /**
   * A pending obstacle shows in the warning box. After it is answered, the icon blinks for 15
   * frames, then sits at 7,77 unless a bonus runs. Values 6 and 7 draw nothing.
   */
  private void paintCharacter(Graphics g) {
    switch (nextObstacle) {
      case 0:
      case 1:
      case 4:
      case 2:
      case 5:
      case 3:
        character.setFrame(nextObstacle);
        if (obstacleTimer == -1) {
          g.setColor(0);
          g.fillRect(26 - 1, 80 - 1 + offsetY, 15 + 2, 15 + 2);
          g.setColor(14540253);
          g.fillRect(26, 80 + offsetY, 15, 15);
          g.drawImage(arrowImage, 41, 84 + offsetY, 20);
          character.setPosition(28, 82 + offsetY);
        } else {
          if (highlight && blinkTimer < 15) {
            g.setColor(0);
            g.fillRect(26 - 1, 80 - 1 + offsetY, 15 + 2, 15 + 2);
            g.setColor(12895428);
            g.fillRect(26, 80 + offsetY, 15, 15);
            g.drawImage(arrowImage, 41, 84 + offsetY, 20);
            // Hidden on frames 3 and 4 of every 5 during the blink.
            if (blinkTimer % 5 > 2) return;
          } else {
            if (bonusActive) return;
            character.setPosition(7, 77);
          }
        }
        character.paint(g);
        break;
      
      case 6:
      case 7:
        break;
    }
  }
  
  private void paintBar(Graphics g) {
    g.setColor(14737632);
    for (int i = 0; i < hudRects.length; i += 4) {
      g.fillRect(hudRects[i], hudRects[i + 1] + offsetY, hudRects[i + 2], hudRects[i + 3]);
    }
    g.setColor(0);
    g.fillRect(6 + 1, 33 + offsetY, 6 + 2, 36 + 2);
    // Green when barLevel is below 43, yellow below 61, and red for a nearly empty bar.
    if (barLevel < 43) {
      g.setColor(1891839);
    } else if (barLevel < 61) {
      g.setColor(16776960);
    } else {
      g.setColor(16711680);
    }
    g.fillRect(8, barLevel + offsetY, 6, 70 - barLevel);
  }
  
  private void paintRoll(Graphics g) {
    int frame = 0;
    if (state != 1) {
      frame = nextRollFrame();
    }
    GameResources.drawImageRegion(g, ballImage, 0, 0, ballImage.getWidth(), ballImage.getHeight(), frame, ballX, ballY, 3);
  }
  
  /**
   * A running bonus shows strings[29]. Otherwise an obstacle flash shows its label, or state 2
   * alternates the points, on 3 of every 5 ticks, with strings[29].
   */
  private void paintBanner(Graphics g) {
    String text = null;
    boolean draw = false;
    // One pixel below the top of the box that paintLabelBox draws.
    int y = 128 - labelHeight - 2 + 1;
    if (!bonusActive) {
      if (nextObstacle < 6 && flashing) {
        text = labels[nextObstacle];
        draw = true;
      } else if (state == 2) {
        text = bonusTick % 5 <= 2 ? ("+ " + 100 * multiplier) : GameResources.strings[29];
        draw = true;
      }
    } else {
      text = GameResources.strings[29];
      draw = true;
    }
    if (draw) {
      paintLabelBox(g);
      BitmapFontScreen.drawText(1, text, 128 / 2, y, 17, g);
    }
  }
  
  /**
   * Centered box, with a 1-pixel black border, ending 2 pixels above the bottom edge.
   */
  private void paintLabelBox(Graphics g) {
    g.setColor(0);
    g.fillRect(((128 - labelWidth) / 2) - 1, 128 - labelHeight - 2 - 1, labelWidth + 2, labelHeight + 2);
    g.setColor(14540253);
    g.fillRect((128 - labelWidth) / 2, 128 - labelHeight - 2, labelWidth, labelHeight);
  }
  
  /**
   * waveOffset runs up to 32 before wrapping, while the row index steps back by one, so the
   * pattern keeps sliding down without a jump.
   */
  private void advanceWave() {
    waveOffset++;
    if (waveOffset > waveSpacing) {
      waveOffset -= waveSpacing;
      waveIndex--;
      if (waveIndex < 0) waveIndex = waveRows - 1;
    }
  }
  
  private void paintWave(Graphics g) {
    g.setColor(16777215);
    int offset = waveOffset - waveSpacing;
    int row = waveIndex - 1;
    if (row < 0) row = waveRows - 1;
    // Five rows, starting one spacing above the top, so the band from -32 to 128 stays covered as
    // the rows slide.
    for (int r = -1; r < waveRows; r++) {
      int size = 0;
      for (int j = 1; j < waveData[row].length; j += 2) {
        if (waveStyles[row][size] == 1) {
          g.fillRect(waveData[row][j], waveData[row][j + 1] + offsetY + offset, waveStyles[row][size], waveStyles[row][size]);
        } else {
          g.drawLine(waveData[row][j], waveData[row][j + 1] + offsetY + offset,
            waveData[row][j] + waveStyles[row][size] - 1, waveData[row][j + 1] + offsetY + offset);
          g.drawLine(waveData[row][j] + waveStyles[row][size] / 2, waveData[row][j + 1] + offsetY + offset - waveStyles[row][size] / 2,
            waveData[row][j] + waveStyles[row][size] / 2, waveData[row][j + 1] + offsetY + offset + waveStyles[row][size] / 2);
        }
        size++;
      }
      offset += waveSpacing;
      row = (row + 1) % waveRows;
    }
  }
  
  /**
   * The starting row shifts by one every frame; unlike the waves, it has no offset between steps.
   */
  private void advanceSparkle() {
    sparkleIndex--;
    if (sparkleIndex < 0) {
      sparkleIndex = sparkleCount - 1;
    }
  }
  
  /**
   * Each row draws strokes from (x,y) to (x-3,y+7) at y steps of 32. A second pass adds small V
   * marks at the stroke ends of two rows, placed at 64 and 96.
   */
  private void paintSparkles(Graphics g) {
    g.setColor(16777215);
    int y = 0;
    int z = 0;
    int yy = 0;
    y = sparkleIndex;
    for (int i = 0; i < sparkleCount; i++) {
      for (int j = 0; j < sparkles[y].length; j += 2) {
        short sx = sparkles[y][j];
        int sy = sparkles[y][j + 1] + yy + offsetY;
        g.drawLine(sx, sy, sx - 3, sy + 7);
      }
      yy += sparkleSpacing;
      y = (y + 1) % sparkleCount;
    }
    // After the loop, y is back at sparkleIndex, so this picks the row before it.
    y = y - 1;
    if (y < 0) {
      y = sparkleCount - 1;
    }
    z = (sparkleCount - 2) * sparkleSpacing;
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < sparkles[y].length; j += 2) {
        short sx = sparkles[y][j];
        int sy = sparkles[y][j + 1] + z + offsetY;
        g.drawLine(sx - 3, sy + 7, sx - 3 - 2, sy + 7 - 2);
        g.drawLine(sx - 3, sy + 7, sx - 3 + 2, sy + 7 - 2);
      }
      z += sparkleSpacing;
      y = (y + 1) % sparkles.length;
    }
  }
  
  /**
   * Each channel moves phaseTick steps from the phase color toward the next and stops at its own
   * delta. Each lower band is 20 lighter per channel, capped at 255.
   */
  private void paintBands(Graphics g) {
    int pos = 0;
    for (int i = 0; i < 3; i++) {
      bandColor[i] = phaseTick;
      if (phaseTick > deltas[i]) {
        bandColor[i] = deltas[i];
      }
      bandColor[i] = colorPhases[phase][i] + bandColor[i] * deltaSign[i];
    }
    for (int i = 0; i < bandCount; i++) {
      g.setColor(bandColor[0], bandColor[1], bandColor[2]);
      // The top band reaches up by offsetY and is stretched by twice that, so no gap opens above
      // the shifted bands.
      if (i == 0) {
        g.fillRect(0, pos - offsetY, 128, bandHeights[i] + offsetY * 2);
      } else {
        g.fillRect(0, pos + offsetY, 128, bandHeights[i]);
      }
      for (int j = 0; j < 3; j++) {
        bandColor[j] += 20;
        if (bandColor[j] > 255) {
          bandColor[j] = 255;
        }
      }
      pos += bandHeights[i];
    }
  }
  
  /**
   * Records the old state, then runs entry actions for the new one. State 1 has none, so pausing
   * changes nothing else.
   */
  public final void setState(int newState) {
    previousState = state;
    state = newState;
    switch (state) {
      case 0:
        offsetY = 0;
        break;
      
      case 2:
        BitmapFontScreen.unloadFont(0);
        bonusTick = comboTimer = hitCount = 0;
        bonusActive = false;
        bonusCount = bonusCount < 4 ? bonusCount + 1 : 1;
        board.setState(bonusCount);
        break;
      
      case 3:
        BitmapFontScreen.unloadFont(0);
        hitCount = 0;
        spikesActive = false;
        waveActive = false;
        board.setState(AnimationScene.ANIMATION_BEHIND_DUNE);
        player.setState(9);
        break;
      
      // Entering the stage scroll frees play assets, loads font 0, forces the dark sky phase and
      // uses the last stage's look unless stage 4 is already set.
      case 4:
        spikesActive = waveActive = false;
        transitionPending = true;
        clearAssets();
        BitmapFontScreen.loadFont(0);
        setPhase(3);
        if (stage != 4) applyStagePalette(4);
        board.setState(10);
        break;
			
      case 5:
        transitionPending = true;
        BitmapFontScreen.unloadFont(0);
        board.setState(AnimationScene.ANIMATION_BALL_IN);
        break;
      
      case 6:
        BitmapFontScreen.unloadFont(0);
        player.setY(83);
        player.setState(8);
        break;
    }
  }
  
  /**
   * Clears the obstacle, then, in normal play with no bonus or alert and comboTimer at most 16,
   * may spawn one. Counter values 6 to 19 spawn with a 6-in-14 chance, and 20 always spawns.
   */
  private void resetSpawn() {
    obstacleTimer = -1;
    nextObstacle = 7;
    if (!bonusActive && !alert && state == 0 && comboTimer + 3 < 20) {
      if (spawnCounter > 5 && spawnCounter < 20) {
        int r = Math.abs(random.nextInt()) % 14;
        if (r < 6) {
          spawnCounter = -1;
          nextObstacle = r;
        }
      } else if (spawnCounter >= 20) {
        spawnCounter = -1;
        nextObstacle = Math.abs(random.nextInt()) % 6;
      }
      spawnCounter++;
    }
  }
  
  private void paintPillars(Graphics g) {
    for (int i = 0; i < pillarX.length; i++) {
      GameResources.drawImageRegion(g, cloudImage, 0, 0, cloudImage.getWidth(), cloudImage.getHeight(), 0, pillarX[i], pillarY[i] + offsetY, 20);
    }
  }
  
  /**
   * Flyers stack 10 pixels apart from laneY, and direction picks frame 0 or 2.
   */
  private void paintFlyers(Graphics g) {
    int y = laneY;
    int frame;
    for (int i = 0; i < flyerCount; i++) {
      if (i > 0) {
        y += 10;
      }
      frame = fromLeft ? 0 : 2;
      GameResources.drawImageRegion(g, cloudImage, 0, 0, cloudImage.getWidth(), cloudImage.getHeight(), frame, flyX[i], y + offsetY, 20);
    }
  }
  
  /**
   * Makes 0 to 2 flyers starting just off the left edge or at x 128. A single flyer gets a lane at
   * y 6 to 13, and a pair starts at 6.
   */
  private void spawnFlyers() {
    flyerCount = Math.abs(random.nextInt()) % 3;
    flyX = new int[2];
    for (int i = 0; i < 2; i++) {
      // All flyers share one direction, so the first toss places every one of them.
      if (i == 0 ? Math.abs(random.nextInt()) % 2 == 0 : fromLeft) {
        fromLeft = true;
        flyX[i] = -cloudImage.getWidth();
      } else {
        fromLeft = false;
        flyX[i] = 128;
      }
    }
    if (flyerCount == 1) {
      laneY = 6 + Math.abs(random.nextInt() % 8);
    } else if (flyerCount == 2) {
      laneY = 6;
    }
  }
  
  private void moveFlyers() {
    for (int i = 0; i < flyerCount; i++) {
      if (fromLeft) {
        flyX[i] += flyerSpeeds[i];
      } else {
        flyX[i] -= flyerSpeeds[i];
      }
    }
  }
  
  /**
   * Capped at 999999, which keeps the score to six digits.
   */
  private void addScore(int inc) {
    score += inc;
    if (score > 999999) score = 999999;
  }
  
  /**
   * The obstacle label shows for 20 frames, counted in updateTimers.
   */
  private void startFlash() {
    flashTimer = 0;
    flashing = true;
  }
  
}
