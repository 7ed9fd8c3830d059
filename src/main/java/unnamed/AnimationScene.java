package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drives a player animation and a ball animation that are meant to move in step. Each ball
 * sequence has as many entries as the matching player sequence, so both reach the end on the same
 * tick.
 */
public final class AnimationScene {

    static final int ANIMATION_NORMAL = 0;
    private static final int ANIMATION_SHOOT = 1;
    private static final int ANIMATION_DIRECTION = 2;
    private static final int ANIMATION_BEND = 3;
    private static final int ANIMATION_JUMP = 4;
    static final int ANIMATION_BALL_IN = 6;
    static final int ANIMATION_BALL_OUT = 7;
    private static final int ANIMATION_ACTION = 8;
    static final int ANIMATION_BEHIND_DUNE = 9;

    /**
     * These values are action codes passed to playAction, not frame numbers.
     */
    private static final int DIRECTION_SAND = 76;
    private static final int DIRECTION_LEFT = 83;
    private static final int DIRECTION_WATER = 95;
    private static final int DIRECTION_DOWN = 100;
    private static final int DIRECTION_RIGHT = 103;

    /**
     * The player animation.
     */
    public BvgAnimation playerAnimation;

    /**
     * The ball animation.
     */
    private BvgAnimation ballAnimation;

    /**
     * The actual state of the animation. Use the defined constant values to modify it.
     */
    public int state;

    /**
     * Marks the frames of the player sequence in which the ball is drawn before the player.
     */
    private boolean[] ballBehind;

    /**
     * Constructor.
     */   
    public AnimationScene() {
        // player animations
        playerAnimation = new BvgAnimation("animation_player.bvg");
        ballAnimation = new BvgAnimation("animation_ball.bvg");
    }

    /**
     * Puts the animation in initial situation.
     */    
    public final void reset() {

        // call this method to put the animation in standby position
        playerAnimation.setSequence( new int[] { 1, 37 } );
        playerAnimation.speed = 2;
        playerAnimation.setOffset(0, MenuPanel.offsetY);
        
        ballAnimation.setOffset(0, MenuPanel.offsetY);
    }

    /**
     * Shows the complete animation corresponding to the action performed by the player.
     * @param action Defines the kind of action to be performed. Use the defined constant values to set it.
     */
    public final void playAction(int action) {
        // setState runs first because ANIMATION_ACTION only sets the speed. The switch below then
        // picks the sequence. An unknown code returns early, which still leaves the state at
        // ACTION with the old sequence.
        setState(ANIMATION_ACTION);

        switch (action) {
        // Two codes share each sequence: sand and left use the same frames, and down and right use
        // the same frames.
        case DIRECTION_SAND:
            playerAnimation.setSequence(new int[] { 21, 22, 1 });
            break;

        case DIRECTION_LEFT:
            playerAnimation.setSequence(new int[] { 21, 22, 1 });
            break;

        case DIRECTION_WATER:
            playerAnimation.setSequence(new int[] { 2, 3, 1 });
            break;

        case DIRECTION_DOWN:
            playerAnimation.setSequence(new int[] { 26, 27, 1 });
            break;

        case DIRECTION_RIGHT:
            playerAnimation.setSequence(new int[] { 26, 27, 1 });
            break;

        default:
            return;
        }
    }

    /**
     * Sets the scene to a new state of animation. Cases are used to set the corresponding values to the
     * animations, the constant values to be used are the ANIMATION_* ones.
     * @param state The number to set the value to the state variable. 
     */
    public final void setState(int state) {
        switch (state) {

        case ANIMATION_NORMAL:
            playerAnimation.setSequence( new int[] { 1, 37 } );
            playerAnimation.speed = 2;
            break;

        case ANIMATION_SHOOT:

            playerAnimation.setSequence( new int[] { 2, 3, 1, 1, 4, 3, 1, 10, 11, 10, 10, 12, 13, 12, 12, 10, 11, 10, 10, 12,
                    13, 12, 12, 10, 11, 11, 1, 1, 1, 6, 5, 1, 2 });
            ballAnimation.setSequence( new int[] { 1, 3, 31, 9, 10, 8, 7, 13, 14, 15, 16, 17, 18, 17, 16, 15, 14, 15, 16, 17,
                    18, 17, 16, 15, 14, 13, 7, 8, 9, 11, 31, 3, 1 });
            playerAnimation.speed = 2;
            ballAnimation.speed = 2;
            // ballBehind must be rebuilt at the length of the new player sequence, because render
            // indexes it by playerAnimation.frameIndex.
            ballBehind = new boolean[playerAnimation.getFrameCount()];
            break;

        case ANIMATION_DIRECTION:

            playerAnimation.setSequence( new int[] { 2, 3, 1, 23, 24, 24, 25, 24, 24, 24, 24, 24, 25, 24, 24, 24, 24, 24, 25, 24, 24, 24,
                    24, 24, 25, 24, 24, 23, 1, 1, 2 });
            ballAnimation.setSequence( new int[] { 1, 3, 57, 58, 59, 60, 61, 60, 59, 58, 59, 60, 61, 60, 59, 58, 59, 60, 61, 60, 59, 58,
                    59, 60, 61, 60, 59, 58, 57, 3, 1 });
            playerAnimation.speed = 2;
            ballAnimation.speed = 2;
            ballBehind = new boolean[playerAnimation.getFrameCount()];
            break;

        case ANIMATION_BEND:

            playerAnimation.setSequence( new int[] { 2, 3, 1, 1, 6, 5, 1, 19, 20, 19, 10, 11, 10, 10, 17, 18, 17, 10, 11, 10, 10,
                    19, 20, 19, 10, 11, 10, 10, 17, 18, 17, 10, 11, 10, 10, 19, 20, 19, 1, 5, 1, 1, 1, 2 });
            ballAnimation.setSequence( new int[] { 1, 3, 31, 9, 11, 9, 8, 54, 23, 24, 25, 14, 15, 43, 27, 26, 27, 43, 14, 15, 25, 24,
                    23, 24, 25, 14, 15, 43, 27, 26, 27, 43, 14, 15, 25, 24, 23, 22, 9, 12, 10, 31, 3, 1 });
            playerAnimation.speed = 2;
            ballAnimation.speed = 2;
            ballBehind = new boolean[playerAnimation.getFrameCount()];
            // These indexes are positions in the player sequence of 44 entries. Each one must stay
            // below that length if the sequence is edited.
            ballBehind[7] = ballBehind[8] = ballBehind[9] = ballBehind[10] = ballBehind[20]
                    = ballBehind[21] = ballBehind[22] = ballBehind[23] = ballBehind[24]
                    = ballBehind[34] = ballBehind[35] = ballBehind[36] = ballBehind[37] = true;
            break;

        case ANIMATION_JUMP:

            playerAnimation.setSequence( new int[] { 2, 26, 26, 26, 28, 29, 30, 26, 26, 28, 29, 31, 26, 26, 28, 29, 30, 26, 26, 28,
                    29, 31, 26, 26, 28, 29, 30, 26, 26, 28, 29, 31, 26, 26, 26, 2 });
            ballAnimation.setSequence( new int[] { 1, 28, 28, 28, 29, 30, 30, 29, 28, 29, 30, 30, 29, 28, 29, 30, 30, 29, 28, 29, 30,
                    30, 29, 28, 29, 30, 30, 29, 28, 29, 30, 30, 29, 28, 28, 1 });
            playerAnimation.speed = 2;
            ballAnimation.speed = 2;
            ballBehind = new boolean[playerAnimation.getFrameCount()];
            // These indexes refer to positions in the 36-entry jump sequence.
            ballBehind[6] = ballBehind[7] = ballBehind[8] = ballBehind[9] = ballBehind[10]
                    = ballBehind[16] = ballBehind[17] = ballBehind[18] = ballBehind[19] = ballBehind[20]
                    = ballBehind[26] = ballBehind[27] = ballBehind[28] = ballBehind[29] = ballBehind[30] = true;
            break;

        case ANIMATION_BALL_IN:

            playerAnimation.setSequence( new int[] { 26, 27, 32, 32, 32, 32, 32 });
            ballAnimation.setSequence( new int[] { 0, 32, 33, 34, 35, 49, 50 });
            playerAnimation.speed = 2;
            ballAnimation.speed = 2;
            ballBehind = new boolean[playerAnimation.getFrameCount()];
            break;

        case ANIMATION_BALL_OUT:

            playerAnimation.setSequence( new int[] { 2, 3, 1, 38, 38, 38, 33, 33, 33, 33, 33, 34, 1, 1, 36, 1, 2 });
            ballAnimation.setSequence( new int[] { 1, 3, 4, 55, 7, 36, 51, 37, 37, 37, 38, 37, 40, 52, 41, 56, 1 });
            playerAnimation.speed = 2;
            ballAnimation.speed = 2;
            ballBehind = new boolean[playerAnimation.getFrameCount()];
            // These indexes refer to positions in the 17-entry ball-out sequence.
            ballBehind[4] = ballBehind[5] = ballBehind[6] = ballBehind[7] = ballBehind[8]
                    = ballBehind[9] = ballBehind[10] = ballBehind[11] = ballBehind[12] = ballBehind[13] = ballBehind[14] = true;
            break;

        /** 
         * the sequence is set afterwards by playAction
         */
        case ANIMATION_ACTION:

            playerAnimation.speed = 2;
            break;

        case ANIMATION_BEHIND_DUNE:

            playerAnimation.setSequence( new int[] { 38 });
            playerAnimation.speed = 2;
            break;
        // State 10 swaps in a different file and drops the ball. update and render treat 10 as
        // player-only so the null ball is never touched.
        case 10:

            // final animation, drawn without the ball
            playerAnimation = new BvgAnimation("animation_win.bvg");
            playerAnimation.setOffset(0, MenuPanel.offsetY);
            ballAnimation = null;
            playerAnimation.setSequence( new int[] {0,1,2,1} );
            playerAnimation.speed = 3;
            break;
        }

        // The state is saved last, so cases that call setSequence still see the old state while
        // they run.
        this.state = state;
    }

    /**
     * Updates the animation values in order to make the update to the next frame. 
     * @return True if the scene has already done a complete loop in the order of animations or false in the other case.
     */  
    public final boolean update() {
        boolean loop = false;
        if (playerAnimation != null) {
            // The offset is reapplied on every update, so a change to MenuPanel.offsetY shows up,
            // and the player created for state 10 also gets it.
            playerAnimation.setOffset(0, MenuPanel.offsetY);
        }
        if (ballAnimation != null) {
            ballAnimation.setOffset(0, MenuPanel.offsetY);
        }
        if (((this.state == ANIMATION_NORMAL) || (this.state == ANIMATION_BEHIND_DUNE)) || (this.state == 10)) {
            if (playerAnimation.advanceFrame()) {
                loop = true;
            }
        } else if (this.state == ANIMATION_ACTION) {

            if (playerAnimation.advanceFrame()) {
                loop = true;
                setState(ANIMATION_NORMAL);
            }

        } else {

            // Advancing the ball before the player keeps the two in step. When the player
            // finishes, a ball-in animation is held on its final frames, and a ball-out animation
            // returns to normal.
            if ((this.state == ANIMATION_BALL_IN) || (this.state == ANIMATION_BALL_OUT)) {
                ballAnimation.advanceFrame();
                if (playerAnimation.advanceFrame()) {
                    // finishes both animations not to freeze the ball in the
                    // hole
                    loop = true;
                    if (this.state == ANIMATION_BALL_IN) {
                        // Single-entry sequences hold the last pose. advanceFrame then reports a
                        // finish on every tick that changes frame, so loop becomes true again and
                        // again.
                        this.playerAnimation.setSequence( new int[] { 32 });
                        this.ballAnimation.setSequence( new int[] { 50 });
                    } else {
                        //  back to the normal state
                        setState(ANIMATION_NORMAL);
                    }
                }
            } else {
                if (playerAnimation.advanceFrame()) {
                    loop = true;
                    setState(ANIMATION_NORMAL);
                }
                // The ball advances even after setState has reset the player. In NORMAL state the
                // ball is not drawn, so its position there does not matter.
                ballAnimation.advanceFrame();
            }
        }
        return loop;
    }

    /** 
     * Renders the actual frame of the animation. In the marked frames the ball
     * is drawn first, otherwise the player is drawn first.
     * @param g The graphics where the animation will be drawn.
     */  
    public final void render(Graphics g) {
        // These states draw only the player, so ballBehind and ballAnimation are not read and may
        // be stale or null.
        if ((this.state == ANIMATION_NORMAL) || (this.state == ANIMATION_ACTION)
                || (this.state == ANIMATION_BEHIND_DUNE) || (this.state == 10)) {
            this.playerAnimation.draw(g);
        } else if ((this.state != ANIMATION_BALL_IN) && (this.state != ANIMATION_BALL_OUT)) {
            if (!ballBehind[playerAnimation.frameIndex]) {
                this.playerAnimation.draw(g);
                this.ballAnimation.draw(g);
            } else {
                this.ballAnimation.draw(g);
                this.playerAnimation.draw(g);
            }
        } else {
            if (!ballBehind[playerAnimation.frameIndex]) {
                this.playerAnimation.draw(g);
                this.ballAnimation.draw(g);
            } else {
                this.ballAnimation.draw(g);
                this.playerAnimation.draw(g);
            }
        }
    }    
}
