/*
 * Loads an animation and its stage images, makes one looping draw descriptor and paints it over
 * black each frame, while updateGame turns keys into actions: the right soft key ends the scene,
 * fire flips the pause flag that every AnimationPlayer shares, and a held left or right arrow
 * steps through the sequence's pages, wrapping at both ends. The sprite field is the state these
 * methods share. It is null until loading succeeds and null again after onDestroy, and painting
 * and updating skip their sprite work while it is null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's own canvas: loads the game animation once the logos are read, plays its scene
 * sprite and draws the layers that AnimationPlayer hands to the game (modes 5 and 16 to 19).
 */
public class GameScene extends GameBase
{
    /**
     * Built with this scene, so the player has the game to hand its game-drawn layer modes to; its
     * data is freed in onDestroy.
     */
    AnimationPlayer animation = new AnimationPlayer(this);

    /**
     * The scene's draw descriptor; null until the animation has loaded.
     */
    short[] sprite;

    public GameScene(MIDlet midlet)
    {
        super(midlet);
    }

    public int getFrameColor(int index)
    {
        return 0xFFFFFF;
    }

    /**
     * Does the actual loading in this order: the animation, half progress, the current stage's
     * images, then full progress. Images load even when the animation failed, but the descriptor
     * is made only on success, so sprite then stays null.
     */
    public void onLoadFailed()
    {
        boolean loaded = animation.loadAnimation(GAME_RESOURCE_PATH);
        setLoadProgress(PERCENT_MAX / 2);
        animation.loadImages(imageMasks[stageIndex]);
        setLoadProgress(PERCENT_MAX);
        if (loaded)
        {
            sprite = animation.newDrawDesc(0, 0, sequenceIndex, 0, AnimationPlayer.PLAY_LOOP, 0, -1, 0);
        }
    }

    public void paintGame(Graphics g)
    {
        paintScreen(g);
        // Read once, so an onDestroy on another thread that nulls sprite between the check and the
        // draw cannot pass null to drawSprite.
        short[] desc = sprite;
        if (desc != null)
        {
            animation.drawSprite(g, desc);
        }
    }

    public void tickGame()
    {
        // Nothing to do: the sprite advances as paintGame draws it.
    }

    public void paintScreen(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    public void updateGame()
    {
        // Checked first, and returns at once, so nothing else runs on the frame that ends the
        // scene.
        if (consumePress(RIGHT_SOFT_KEY_ID))
        {
            destroy();
            return;
        }
        if (consumePress(FIRE_INDEX))
        {
            AnimationPlayer.paused = !AnimationPlayer.paused;
        }
        if (sprite == null)
        {
            return;
        }
        // getFrameCount gives the last page index, so one is added: sequence 0 has pages 0 and 1,
        // getFrameCount is 1, and pages is 2.
        int pages = animation.getFrameCount(sprite[3]) + 1;
        if (checkHold(LEFT_ARROW_INDEX, 3))
        {
            // Adding pages before subtracting keeps the dividend non-negative: on page 0 of 2, (0
            // + 2 - 1) % 2 = 1, the last page; going right from page 1, (1 + 1) % 2 = 0.
            animation.changeDrawDescPage(sprite, (sprite[4] + pages - 1) % pages, AnimationPlayer.KEEP_PLAY_MODE, 0, -1, 0);
        }
        if (checkHold(RIGHT_ARROW_INDEX, 3))
        {
            animation.changeDrawDescPage(sprite, (sprite[4] + 1) % pages, AnimationPlayer.KEEP_PLAY_MODE, 0, -1, 0);
        }
    }

    public void onHide()
    {
        AnimationPlayer.paused = true;
    }

    public void onShow()
    {
        // GameCanvas restarts the loops; the scene stays paused until fire is pressed.
    }

    public void onDestroy()
    {
        // Cleared before the data is released, so paint and update stop using the descriptor
        // first.
        sprite = null;
        animation.releaseData();
        releaseSounds();
    }

    /**
     * Mode 5: the lines of a string table, starting firstLine plus the sprite value desc[curLine]
     * further on.
     */
    public void drawDynamicText(Graphics g, int table, short[] desc, int x, int y, int dx, int dy, int firstLine, int lineCount, int shadowMode, int shadowOffset, int textColor, int shadowColor, int curLine)
    {
        if (animation.strings == null || table >= animation.strings.length)
        {
            return;
        }
        animation.drawTextLines(g, animation.strings[table], x + dx, y + dy, firstLine + desc[curLine], lineCount, shadowMode, shadowOffset, textColor, shadowColor, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Mode 16: the sub-node plays by itself, df ticks a frame.
     */
    public void drawLinkedAnimation(Graphics g, short[] desc, int x, int y, int index, int df, int node, int subNode)
    {
        animation.drawNode(g, desc, x, y, node, subNode, getLinkedFrame(desc, df, node, subNode));
    }

    /**
     * Mode 17: only layer level of the frame that mode 16 would draw.
     */
    public void drawLinkedAnimationPart(Graphics g, short[] desc, int x, int y, int index, int df, int dup, int level, int node, int subNode)
    {
        animation.drawLinkedFrame(g, desc, x, y, node, subNode, getLinkedFrame(desc, df, node, subNode), level);
    }

    /**
     * Mode 18: the sprite value desc[df] as a number.
     */
    public void drawLinkedValue(Graphics g, short[] desc, int x, int y, int df, int shadowMode, int shadowOffset)
    {
        animation.drawText(g, String.valueOf(desc[df]), x, y, shadowMode, shadowOffset, 0xFFFFFF, 0x000000, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Mode 19: the frame of the sub-node that the sprite value desc[df] names.
     */
    public void drawLinkedIcon(Graphics g, short[] desc, int x, int y, int df, int node, int subNode)
    {
        int frame = desc[df];
        // Frame counts are last indices, so a frame equal to the count is still drawn: with a
        // count of 1, frames 0 and 1 draw and 2 does not.
        if (frame < 0 || frame > animation.getNodeFrameCount(node, subNode))
        {
            return;
        }
        animation.drawNode(g, desc, x, y, node, subNode, frame);
    }

    private int getLinkedFrame(short[] desc, int df, int node, int subNode)
    {
        // A df of 0 would divide by zero, so it counts as 1, which gives one tick a frame.
        if (df == 0)
        {
            df = 1;
        }
        // The tick count desc[13] is divided by the ticks per frame and wrapped by the number of
        // frames: with df 2 and two frames, tick 2 gives 2 / 2 % 2 = 1 and tick 4 gives 0.
        return desc[13] / df % (animation.getNodeFrameCount(node, subNode) + 1);
    }
}
