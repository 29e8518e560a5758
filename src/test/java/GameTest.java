/*
 * Drives the running game through key events, notify calls and snapshots, and each test starts
 * from the shared scene that Emulator.scene returns. press holds a key until its effect is seen,
 * nextFrame lines a tap up with the update loop, and pageChanges counts page turns by polling
 * sprite[4]. Tests that load sounds release them at the end, and a game a test has ended is
 * started again by the next Emulator.scene call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs of the running game, started by MicroEmulator as the phone starts it.
 */
public class GameTest
{
    private static final int RIGHT = -4;
    private static final int LEFT = -3;
    private static final int FIRE = -5;
    private static final int RIGHT_SOFT = -7;

    private GameScene scene;

    @Before
    public void start() throws Exception
    {
        scene = Emulator.scene();
    }

    @Test
    public void phoneStartMakesTheSceneCurrent() throws Exception
    {
        Emulator.await(() -> Display.getDisplay(Emulator.midlet).getCurrent() == scene);
    }

    @Test
    public void introShowsTheLogoOnItsFrameColourWithTheLoadingBarThenTheScene() throws Exception
    {
        scene.hideNotify();
        scene.requestInit();
        scene.showNotify();
        // Kept in an array because the lambda can capture only effectively final locals, and the
        // logo must have been seen on some poll before the scene colour ends the wait.
        final boolean[] logoSeen = new boolean[1];
        Emulator.await(() -> {
            Image shot = snapshot();
            // The logo's grey, the white frame colour in the corner and the red loading bar must
            // all show in one snapshot.
            logoSeen[0] |= Emulator.pixel(shot, 88, 104) == 0xC0C0C0 && Emulator.pixel(shot, 2, 2) == 0xFFFFFF
                && Emulator.pixel(shot, 10, 205) == 0xFF0000;
            return logoSeen[0] && Emulator.pixel(shot, 150, 190) == 0x002040;
        });
    }

    @Test
    public void loadedAnimationAndImageMakeTheScene() throws Exception
    {
        assertTrue(scene.animation.hasImage(0));
        assertEquals(GameBase.sequenceIndex, scene.sprite[3]);
        assertEquals(AnimationPlayer.PLAY_LOOP, scene.sprite[12]);
        Image shot = snapshot();
        assertEquals(0x002040, Emulator.pixel(shot, 150, 190));
        assertEquals(0xFFFFFF, Emulator.pixel(shot, 88, 48));
        assertEquals(0x000000, Emulator.pixel(shot, 2, 205));
    }

    @Test
    public void spriteLoopsItsFramesUntilPaused() throws Exception
    {
        Emulator.await(() -> scene.sprite[8] == 6);
        // Seeing 6 and then 5 shows that the loop wrapped from the last frame back to the first.
        Emulator.await(() -> scene.sprite[8] == 5);
        AnimationPlayer.paused = true;
        short tick = scene.sprite[13];
        Thread.sleep(500);
        assertEquals(tick, scene.sprite[13]);
    }

    @Test
    public void gameDrawsItsLinkedLayers() throws Exception
    {
        short[][] layers = scene.animation.layers;
        // All zeros, so only the tick count and page set below decide what the game-drawn modes
        // show.
        short[] desc = new short[AnimationPlayer.DESC_LENGTH];
        // Mode 16: node 1 runs by itself, two ticks a frame, wrapping round.
        desc[13] = 2;
        // Two ticks a frame over node 1's two frames: tick 2 gives 2 / 2 % 2 = 1, shown green, and
        // tick 4 gives 0, shown red.
        assertColours(draw(desc, layers[5]), 0x00FF00, 0x00FF00);
        desc[13] = 4;
        assertColours(draw(desc, layers[5]), 0xFF0000, 0xFF0000);
        // Mode 17: only layer 1 of that frame.
        assertColours(draw(desc, layers[11]), 0x000000, 0xFF0000);
        // Mode 19: the frame named by the page, nothing past the last one.
        desc[4] = 1;
        assertColours(draw(desc, layers[17]), 0x00FF00, 0x00FF00);
        desc[4] = 2;
        // Page 2 is past node 1's last frame index, 1, so the icon draws nothing.
        assertColours(draw(desc, layers[17]), 0x000000, 0x000000);
        // Mode 5: the line picked by the page; none past the table's end.
        desc[4] = 1;
        assertTrue(Emulator.contains(draw(desc, layers[3]), 0xFFFF00, 16, 84, 60, 16));
        desc[4] = 2;
        assertFalse(Emulator.contains(draw(desc, layers[3]), 0xFFFF00, 16, 84, 60, 16));
        // Mode 18: the tick count as a number.
        assertTrue(Emulator.contains(draw(desc, layers[4]), 0xFFFFFF, 0, 0, 12, 16));
    }

    @Test
    public void arrowsDigitsAndFireDriveTheSceneAndOtherKeysDoNothing() throws Exception
    {
        // From page 0 of two: right goes to 1, key 6 wraps to 0, left wraps down to 1, and key 4
        // goes back to 0. Each press waits for its effect before the release.
        press(RIGHT, () -> scene.sprite[4] == 1);
        press(Canvas.KEY_NUM6, () -> scene.sprite[4] == 0);
        press(LEFT, () -> scene.sprite[4] == 1);
        press(Canvas.KEY_NUM4, () -> scene.sprite[4] == 0);
        press(FIRE, () -> AnimationPlayer.paused);
        press(Canvas.KEY_NUM5, () -> !AnimationPlayer.paused);
        int[] others = { -1, -2, -6, Canvas.KEY_NUM1, Canvas.KEY_STAR, Canvas.KEY_POUND };
        for (int i = 0; i < others.length; i++)
        {
            scene.keyPressed(others[i]);
            scene.keyReleased(others[i]);
        }
        // Leaves time for several update frames; the page, the pause flag and the loaded layers
        // must all be as they were, so none of these keys ended the game.
        Thread.sleep(500);
        assertEquals(0, scene.sprite[4]);
        assertFalse(AnimationPlayer.paused);
        assertTrue(scene.animation.layers != null);
    }

    @Test
    public void heldArrowRepeatsAndATapCountsOnce() throws Exception
    {
        // Starting just after an update has read the keys, the press and the release both land
        // before the next update, and the tap must count once within 0.8 s.
        nextFrame();
        scene.keyPressed(RIGHT);
        scene.keyReleased(RIGHT);
        assertEquals(1, pageChanges(800));
        scene.keyPressed(RIGHT);
        int changes = pageChanges(1400);
        scene.keyReleased(RIGHT);
        // Over a 1.4 s hold, the first press plus the repeats give 2 or 3 page turns.
        assertTrue("held for 7 frames: " + changes, changes >= 2 && changes <= 3);
    }

    @Test
    public void hideStopsLoopsAndMusicAndShowStartsThemAgain() throws Exception
    {
        scene.loadSounds(new String[] { "/sound/track" });
        scene.setPendingTrack(0);
        Emulator.await(() -> scene.isMusicPlaying());
        // The phone hides the canvas on its event thread while the timer loop, painting being
        // suspended, repaints and waits for that thread.
        scene.setPaintSuspended(true);
        final boolean[] hidden = new boolean[1];
        Display.getDisplay(Emulator.midlet).callSerially(() -> {
            scene.hideNotify();
            hidden[0] = true;
        });
        // The wait ends only if hideNotify returns while painting is suspended, so a deadlock
        // between the two threads fails the test by time-out.
        Emulator.await(() -> hidden[0]);
        scene.setPaintSuspended(false);
        // Once the canvas is hidden, neither the update loop nor the timer loop is counted.
        assertEquals(0, scene.updateDepth + scene.timerDepth);
        // Loops that start and end at the same time leave the count of running loops at 0.
        Thread[] loops = new Thread[4];
        for (int i = 0; i < loops.length; i++)
        {
            loops[i] = new Thread(() -> {
                for (int j = 0; j < 100000; j++)
                {
                    scene.run();
                }
            });
            loops[i].start();
        }
        for (int i = 0; i < loops.length; i++)
        {
            // Joining all four threads means the count is read only after all 400000 run calls
            // have returned.
            loops[i].join();
        }
        assertEquals(0, GameScene.activeThreads);
        assertFalse(scene.isMusicPlaying());
        assertTrue(AnimationPlayer.paused);
        scene.showNotify();
        // Showing starts exactly one of each loop again, but the scene stays paused until fire is
        // pressed.
        Emulator.await(() -> scene.updateDepth == 1 && scene.timerDepth == 1);
        press(FIRE, () -> !AnimationPlayer.paused);
        scene.releaseSounds();
    }

    @Test
    public void rightSoftKeyOrDestroyAppEndsTheGame() throws Exception
    {
        scene.keyPressed(RIGHT_SOFT);
        scene.keyReleased(RIGHT_SOFT);
        awaitEnded();
        // Emulator.scene sees the ended game and starts a new one, which destroyApp then ends as
        // well.
        scene = Emulator.scene();
        nextFrame();
        Emulator.midlet.destroyApp(true);
        awaitEnded();
    }

    @Test
    public void musicPlaysOnlyWhileSoundIsOn() throws Exception
    {
        scene.setVolume(40);
        assertEquals(40, scene.getVolume());
        scene.setVolume(101);
        assertEquals(-1, scene.getVolume());
        scene.loadSounds(new String[] { "/sound/track" });
        scene.setSoundEnabled(false);
        scene.setPendingTrack(0);
        // Half a second with sound off, during which the pending track must not start.
        Thread.sleep(500);
        assertFalse(scene.isMusicPlaying());
        scene.setSoundEnabled(true);
        scene.setPendingTrack(0);
        Emulator.await(() -> scene.isMusicPlaying());
        scene.setSoundEnabled(false);
        // Checked without waiting, because turning sound off stops the music at once.
        assertFalse(scene.isMusicPlaying());
        scene.setSoundEnabled(true);
        scene.releaseSounds();
    }

    private Image snapshot()
    {
        Image image = Emulator.screen();
        // paint draws a whole frame into the image, so the test reads what the game would show
        // without going through the display.
        scene.paint(image.getGraphics());
        return image;
    }

    private Image draw(short[] desc, short[] layer)
    {
        return Emulator.draw(scene.animation, desc, layer);
    }

    /**
     * The left and right squares that node 1 draws.
     */
    private static void assertColours(Image image, int left, int right)
    {
        assertEquals(left, Emulator.pixel(image, 56, 136));
        assertEquals(right, Emulator.pixel(image, 120, 136));
    }

    private void press(int code, Emulator.Condition seen) throws Exception
    {
        scene.keyPressed(code);
        Emulator.await(seen);
        scene.keyReleased(code);
    }

    /**
     * Returns just after an update frame has read the keys, so a press and release that follow
     * both land before the next one.
     */
    private void nextFrame() throws Exception
    {
        final short tick = scene.sprite[13];
        Emulator.await(() -> scene.sprite[13] != tick);
        // The extra 50 ms lets that update finish reading the keys before the caller presses.
        Thread.sleep(50);
    }

    private int pageChanges(long ms) throws Exception
    {
        int changes = 0;
        short page = scene.sprite[4];
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            if (scene.sprite[4] != page)
            {
                page = scene.sprite[4];
                changes++;
            }
        }
        return changes;
    }

    private void awaitEnded() throws Exception
    {
        // Both loop depths back at 0, the scene's data cleared and the MIDlet no longer current
        // together show that the game has fully ended.
        Emulator.await(() -> scene.updateDepth == 0 && scene.timerDepth == 0);
        assertNull(scene.sprite);
        assertNull(scene.animation.layers);
        assertTrue(MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
    }
}
