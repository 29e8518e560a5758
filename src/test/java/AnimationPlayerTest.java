/*
 * Tests a second AnimationPlayer built beside the running game, loaded with the game's animation
 * and images before each test. play starts sequence 0 at page 0 in a given mode, and step or
 * assertFrames then advance it; the current frame is read from desc[8] and the tick count from
 * desc[13]. The pause flag is static and shared with the game's own player, so @After clears it.
 * drawLayerDrawsEachMode swaps in synthetic layers, and the last test loads a second copy of the
 * class through a loader whose streams give one byte per read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules that playing and drawing rest on, on the game's own game.jAni and png0.png: node 0
 * page 0 holds frames 5 and 6 (three ticks each), page 1 frame 7, node 1 frames 8 and 9.
 */
public class AnimationPlayerTest
{
    private AnimationPlayer player;

    @Before
    public void load() throws Exception
    {
        // Emulator.scene starts the game if needed and returns once its sprite moves; this player
        // is separate from the scene's own.
        player = new AnimationPlayer(Emulator.scene());
        assertTrue(player.loadAnimation(GameBase.GAME_RESOURCE_PATH));
        assertTrue(player.loadImages(null));
    }

    @After
    public void resume()
    {
        // Without this, a test that pauses would leave the running game frozen for every test
        // after it.
        AnimationPlayer.paused = false;
    }

    @Test
    public void advanceFrameHoldsEachFrameForItsDelayInEveryPlayMode()
    {
        short[] loop = play(AnimationPlayer.PLAY_LOOP);
        // Three ticks on frame 5, then three on 6, and the seventh view is back on 5 with one loop
        // done.
        assertFrames(loop, 5, 5, 5, 6, 6, 6, 5);
        assertEquals(1, AnimationPlayer.getLoopCount(loop));

        short[] stop = play(AnimationPlayer.PLAY_ONCE);
        // Once plays the same six ticks and then stays on 6; a finished sprite gets false from
        // advanceFrame.
        assertFrames(stop, 5, 5, 5, 6, 6, 6, 6);
        assertTrue(AnimationPlayer.isSpriteFinished(stop));
        assertFalse(player.advanceFrame(stop));

        short[] pingPong = play(AnimationPlayer.PLAY_PING_PONG);
        // With only two frames, ping-pong shows the same frame order as loop, and desc[12] still
        // holds the mode after the turn.
        assertFrames(pingPong, 5, 5, 5, 6, 6, 6, 5, 5, 5, 6);
        assertEquals(AnimationPlayer.PLAY_PING_PONG, pingPong[12]);
        assertEquals(2, pingPong[14]);

        short[] backward = play(-AnimationPlayer.PLAY_LOOP);
        // A negative mode plays backward, so it starts on the last frame, 6.
        assertFrames(backward, 6, 6, 6, 5, 5, 5, 6);

        short[] still = play(AnimationPlayer.PLAY_STILL);
        assertFrames(still, 5, 5, 5);
        assertTrue(AnimationPlayer.isSpriteFinished(still));

        // drawSpriteStep draws, and advances only when asked to.
        Image image = Emulator.screen();
        short[] stepped = play(AnimationPlayer.PLAY_LOOP);
        // With the last argument false the sprite is drawn but desc[13] stays 0; with true it
        // moves to 1. The checked pixel is the scene's dark blue at (150, 190).
        player.drawSpriteStep(image.getGraphics(), stepped, true, false);
        assertEquals(0, stepped[13]);
        player.drawSpriteStep(image.getGraphics(), stepped, true, true);
        assertEquals(1, stepped[13]);
        assertEquals(0x002040, Emulator.pixel(image, 150, 190));

        AnimationPlayer.paused = true;
        short[] held = (short[]) loop.clone();
        // While paused, advanceFrame returns false and changes no slot, which is checked against a
        // clone taken beforehand.
        assertFalse(player.advanceFrame(loop));
        assertArrayEquals(held, loop);
    }

    @Test
    public void changeDrawDescPageRejectsPagesAndFramesOutOfRange()
    {
        assertNull(player.newDrawDesc(0, 0, 10, 0, AnimationPlayer.PLAY_LOOP, 0, -1, 0));
        short[] desc = play(AnimationPlayer.PLAY_LOOP);
        // Sequence 0 has only pages 0 and 1, so 2 and -1 both fail.
        assertFalse(player.changeDrawDescPage(desc, 2, AnimationPlayer.KEEP_PLAY_MODE, 0, -1, 0));
        assertFalse(player.changeDrawDescPage(desc, -1, AnimationPlayer.KEEP_PLAY_MODE, 0, -1, 0));
        // On page 0 a start of 2 is past its two frames; a start of 1 with the next argument 0 is
        // refused as well.
        assertFalse(player.changeDrawDescPage(desc, 0, AnimationPlayer.KEEP_PLAY_MODE, 2, -1, 0));
        assertFalse(player.changeDrawDescPage(desc, 0, AnimationPlayer.KEEP_PLAY_MODE, 1, 0, 0));
        player.advanceFrame(desc);
        // After a step the change still succeeds. It restarts the tick count at 0 and keeps the
        // loop mode; page 1 shows frame 7, and the last argument lands in desc[15].
        assertTrue(player.changeDrawDescPage(desc, 1, AnimationPlayer.KEEP_PLAY_MODE, 0, -1, 3));
        assertEquals(7, desc[8]);
        assertEquals(AnimationPlayer.PLAY_LOOP, desc[12]);
        assertEquals(0, desc[13]);
        assertEquals(3, desc[15]);
    }

    @Test
    public void getLayerValueFollowsAliasesAndReferences()
    {
        short[][] layers = player.layers;
        // Layer 6 is an alias of layer 0, a rectangle.
        assertEquals(6, player.getLayerValue(layers[6], 0));
        assertEquals(160, player.getLayerValue(layers[6], 3));
        // Layer 19 takes values from 5 on from layer 18.
        assertEquals(6, player.getLayerValue(layers[19], 0));
        assertEquals(104, player.getLayerValue(layers[19], 1));
        assertEquals((short) 0xFF00, player.getLayerValue(layers[19], 5));
        // An index past the layer's values, or a null layer, reads as 0.
        assertEquals(0, player.getLayerValue(layers[4], 9));
        assertEquals(0, player.getLayerValue(null, 1));
    }

    @Test
    public void missingAnimationFailsAndImagesPastTheMaskAreNotWanted()
    {
        // Loading needs no scene; a missing file gives false and leaves no layers and no images.
        AnimationPlayer missing = new AnimationPlayer(null);
        assertFalse(missing.loadAnimation("/res/missing.jAni"));
        assertNull(missing.layers);
        assertFalse(missing.hasImage(0));
        // png0.png holds one image; an empty mask wants none of it.
        assertTrue(player.loadImages(new byte[0]));
        assertFalse(player.hasImage(0));
        assertTrue(player.loadImages(new byte[] { 1 }));
        assertTrue(player.hasImage(0));
    }

    /**
     * Each row: a point that the layer colours, its colour, a point it leaves black, the layer.
     */
    private static final int[][] SHAPES = {
        { 88, 48, 0xFFFFFF, 97, 48,     1, 0, 80, 40, 0, 0, 16, 16 },
        { 40, 8, 0xFFFFFF, 50, 8,       2, 0, 0, 0, 0, 0, 16, 16, 3, 1 },
        { 5, 5, 0x123456, 12, 5,        6, 0, 0, 10, 10, 0x1234, 0x56 },
        { 0, 7, 0x200000, 12, 7,        7, 0, 0, 10, 10, 0x1010, 0, 0, 5 },
        { 7, 0, 0x200000, 7, 12,        8, 0, 0, 10, 10, 0x1010, 0, 0, 5 },
        { 2, 2, 0x00FF00, 1, 0,         9, 0, 0, 10, 10, 0x00FF, 0 },
        { 5, 3, 0x00FF00, 5, 4,         10, 0, 0, 10, 10, 0x00FF, 0, 3 },
        { 5, 3, 0x200000, 5, 4,         11, 0, 0, 10, 10, 0x1010, 0, 0, 3 },
        { 3, 5, 0x00FF00, 4, 5,         12, 0, 0, 10, 10, 0x00FF, 0, 3 },
        { 3, 5, 0x200000, 4, 5,         13, 0, 0, 10, 10, 0x1010, 0, 0, 3 },
        { 5, 5, 0x123456, 12, 5,        1024, 2 },
        { 88, 48, 0x000000, 88, 48,     1, 1, 80, 40, 0, 0, 16, 16 },
    };

    @Test
    public void drawLayerDrawsEachMode()
    {
        short[] desc = play(AnimationPlayer.PLAY_LOOP);
        // Replaces the whole layer table, because rows refer to one another by index: row 10
        // (1024, 2) expects the same colour at the same points as row 2, the layer it names.
        player.layers = new short[SHAPES.length][];
        for (int i = 0; i < SHAPES.length; i++)
        {
            // The first five columns hold the test's points and colour, so only the rest becomes
            // layer data.
            player.layers[i] = new short[SHAPES[i].length - 5];
            for (int j = 5; j < SHAPES[i].length; j++)
            {
                player.layers[i][j - 5] = (short) SHAPES[i][j];
            }
        }
        for (int i = 0; i < SHAPES.length; i++)
        {
            // Each layer is drawn alone at (0, 0) on a fresh black screen. Its first point must
            // take the row's colour and its second must stay black; row 11 expects black at both.
            Image image = Emulator.draw(player, desc, player.layers[i]);
            String mode = "mode " + SHAPES[i][5];
            assertEquals(mode, SHAPES[i][2], Emulator.pixel(image, SHAPES[i][0], SHAPES[i][1]));
            assertEquals(mode, 0, Emulator.pixel(image, SHAPES[i][3], SHAPES[i][4]));
        }
        // Text: white, with a red shadow.
        player.layers = new short[][] { { 4, 0, 16, 64, 0, 1, 0, 1, (short) 0xFFFF, (short) 0xFF00, 0x00FF } };
        Image image = Emulator.draw(player, desc, player.layers[0]);
        assertTrue(Emulator.contains(image, 0xFFFFFF, 16, 64, 40, 16));
        assertTrue(Emulator.contains(image, 0xFF0000, 16, 64, 40, 16));
    }

    @Test
    public void queriesReadTheLoadedTables()
    {
        // With the last argument 2, three steps leave the sprite unfinished, and twelve make two
        // 6-tick loops, after which getLoopCount is 2 and the sprite counts as finished.
        short[] desc = player.newDrawDesc(0, 0, 0, 0, AnimationPlayer.PLAY_LOOP, 0, -1, 2);
        assertEquals(1, player.getFrameCount(0));
        assertEquals(1, player.getNodeFrameCount(1, 0));
        assertEquals(6, player.getLeafFrameCount(0, 0, 0));
        assertEquals(3, player.getCurrentFrameDuration(desc));
        assertEquals(0, player.getCurrentFrameFlag(desc));
        step(desc, 3);
        assertEquals(1, player.getCurrentFrameFlag(desc));
        // After three steps desc[8] is frame 6, the second frame of page 0, and both queries give
        // 1.
        assertEquals(1, player.getFrameOffset(desc, desc[8]));
        assertFalse(AnimationPlayer.isSpriteFinished(desc));
        step(desc, 9);
        assertEquals(2, AnimationPlayer.getLoopCount(desc));
        assertTrue(AnimationPlayer.isSpriteFinished(desc));
        assertEquals(AnimationPlayer.DESC_LENGTH + 4, player.newDrawDescWithSize(0, 0, 0, 1, 0, 0, -1, 0, 4).length);
        player.freeImage(0);
        assertFalse(player.hasImage(0));
        player.releaseData();
        assertNull(player.layers);
        assertNull(player.images);
    }

    @Test
    public void resourcesHandedOverAByteAtATimeLoadInFull() throws Exception
    {
        // A stream inflated from the game's jar may give fewer bytes than a read asks for.
        ClassLoader jar = new ClassLoader(getClass().getClassLoader())
        {
            // Only AnimationPlayer is defined anew in this loader, from its own class-file bytes;
            // every other class comes from the parent, so GameScene and GameBase stay the ones the
            // test already uses.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
            {
                if (!name.equals("AnimationPlayer"))
                {
                    return super.loadClass(name, resolve);
                }
                ByteArrayOutputStream code = new ByteArrayOutputStream();
                try (InputStream in = getParent().getResourceAsStream("AnimationPlayer.class"))
                {
                    for (int b = in.read(); b != -1; b = in.read())
                    {
                        code.write(b);
                    }
                }
                catch (IOException e)
                {
                    throw new ClassNotFoundException(name, e);
                }
                // The copy is a different class from the test's AnimationPlayer, so it can be
                // reached only through reflection.
                return defineClass(name, code.toByteArray(), 0, code.size());
            }

            public InputStream getResourceAsStream(String name)
            {
                // Wraps every resource stream so that a bulk read hands back at most one byte;
                // single-byte read() is left unchanged.
                return new FilterInputStream(super.getResourceAsStream(name))
                {
                    public int read(byte[] b, int off, int len) throws IOException
                    {
                        return super.read(b, off, Math.min(len, 1));
                    }
                };
            }
        };
        Class<?> type = jar.loadClass("AnimationPlayer");
        Object trickled = type.getConstructor(GameScene.class).newInstance((Object) null);
        assertEquals(true, type.getMethod("loadAnimation", String.class).invoke(trickled, GameBase.GAME_RESOURCE_PATH));
        Field delays = type.getDeclaredField("frameDelays");
        delays.setAccessible(true);
        // A load that stopped at the first short read would leave these delays different from
        // those of the normally loaded player.
        assertArrayEquals(player.frameDelays, (byte[]) delays.get(trickled));
        assertEquals(true, type.getMethod("loadImages", byte[].class).invoke(trickled, (Object) null));
    }

    private short[] play(int mode)
    {
        return player.newDrawDesc(0, 0, 0, 0, mode, 0, -1, 0);
    }

    private void step(short[] desc, int count)
    {
        for (int i = 0; i < count; i++)
        {
            player.advanceFrame(desc);
        }
    }

    /**
     * The first frame is the one before any step, each next one follows one advanceFrame.
     */
    private void assertFrames(short[] desc, int... frames)
    {
        for (int i = 0; i < frames.length; i++)
        {
            // desc[8] holds the frame on show, so each view is checked before the next advance.
            assertEquals("step " + i, frames[i], desc[8]);
            player.advanceFrame(desc);
        }
    }
}
