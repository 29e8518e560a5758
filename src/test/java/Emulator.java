/*
 * Holds one game, started through MicroEmulator's headless entry, for every test, and gives the
 * tests its scene, a timed wait and image helpers: a black screen-sized image, a single layer
 * drawn on it, a pixel read and a region search. The midlet field is static and shared by all test
 * classes, so the game starts once and starts again only after a test has ended it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test run the way the phone does, through MicroEmulator's headless
 * start with the real GameMidlet, and reads what the running game shows.
 */
final class Emulator
{
    interface Condition
    {
        boolean holds() throws Exception;
    }

    static GameMidlet midlet;

    /**
     * The running scene, unpaused, once the intro is over and its sprite moves.
     */
    static GameScene scene() throws Exception
    {
        // Started at the first call, and again once a test has ended the game.
        if (midlet == null || midlet.screen.sprite == null && midlet.screen.updateDepth == 0)
        {
            // Reached when no game has started yet, or when sprite is null and no update loop
            // runs, as after onDestroy; && binds tighter than ||.
            Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        }
        final GameScene scene = midlet.screen;
        // An earlier test may have left the shared flag paused.
        AnimationPlayer.paused = false;
        await(() -> scene.sprite != null);
        final short tick = scene.sprite[13];
        // A changed tick shows that the loop is advancing the sprite, not only that the sprite was
        // built.
        await(() -> scene.sprite != null && scene.sprite[13] != tick);
        return scene;
    }

    static void await(Condition condition) throws Exception
    {
        // Waits five seconds at most, polling every 20 ms; on time-out the test fails with "timed
        // out".
        long end = System.currentTimeMillis() + 5000;
        while (!condition.holds())
        {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * A black screen-sized image, drawn on by draw.
     */
    static Image screen()
    {
        Image image = Image.createImage(GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        return image;
    }

    /**
     * One layer drawn by player on a black screen.
     */
    static Image draw(AnimationPlayer player, short[] desc, short[] layer)
    {
        Image image = screen();
        player.drawLayer(image.getGraphics(), desc, 0, 0, layer);
        return image;
    }

    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so results compare with plain 0xRRGGBB colours.
        return rgb[0] & 0xFFFFFF;
    }

    static boolean contains(Image image, int color, int x, int y, int width, int height)
    {
        for (int i = x; i < x + width; i++)
        {
            for (int j = y; j < y + height; j++)
            {
                if (pixel(image, i, j) == color)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
