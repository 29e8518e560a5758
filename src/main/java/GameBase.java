/*
 * Abstract step between the canvas engine and a concrete game. It adds shared static game settings
 * and button aliases but implements none of GameCanvas's abstract callbacks, so only a further
 * subclass can be instantiated.
 */
import javax.microedition.midlet.MIDlet;

import game.core.GameCanvas;

public abstract class GameBase extends GameCanvas
{
    public static final String GAME_RESOURCE_PATH = "/res/game.jAni";
    
    /**
     * Upper end of the 0 to 100 scale that setLoadProgress and setVolume in GameCanvas work on.
     */
    static final int PERCENT_MAX = 100;
    /**
     * The soft key and arrow values are the GameCanvas BTN_ indices, so they can go straight to
     * getKeyState, consumePress and checkHold.
     */
    static final byte LEFT_SOFT_KEY_ID     = BTN_SOFT_LEFT;
    static final byte RIGHT_SOFT_KEY_ID    = BTN_SOFT_RIGHT;
    static final byte LEFT_ARROW_INDEX     = BTN_LEFT;
    static final byte RIGHT_ARROW_INDEX    = BTN_RIGHT;
    static final byte UP_ARROW_INDEX       = BTN_UP;
    static final byte ONE_INDEX            = BTN_1;
    static final byte THREE_INDEX          = BTN_3;
    static final byte FIRE_INDEX           = BTN_FIRE;
    static final byte SEVEN_INDEX          = BTN_7;
    static final byte NINE_INDEX           = BTN_9;
    public static boolean debugEnabled = false;
    
    public static byte[][] imageMasks = { {
        0
    }, null };
    public static byte sequenceIndex = 0;
    public static byte startFrame = 1;
    public static byte speedLevel = 1;
    public static byte animPhase = 1;
    public static byte stageIndex = 1;
    public static final boolean USE_CACHE = false;
    public static final byte LIFE_COUNT = 3;
    public static final boolean HAS_SOUND = false;
    
    /**
     * GameCanvas's constructor resets the engine's static flags, so creating a second canvas also
     * resets the first one's.
     */
    public GameBase(MIDlet midlet)
    {
        super(midlet);
    }
    
}
