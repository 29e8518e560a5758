/*
 * Full-screen canvas engine that runs a logo intro, worker threads, per-button key state and MIDI
 * playback, and leaves drawing and game logic to abstract callbacks. showNotify starts an update
 * thread (game update, repaint, music and key aging each frame) and a timer thread (a tick about
 * every 100 ms and tickGame). On the first show, or once needsInit is set again, it also starts a
 * loader that reads numbered logo images. The update thread shows each logo for ten ticks, and
 * once the loader has stopped and the queue is empty, introFinished takes paint out of the loading
 * view. Most flags are static and shared across instances, and hideNotify waits on the
 * activeThreads count before touching audio.
 */
package game.core;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends FullCanvas implements Runnable
{

    private static final boolean DEBUG_FLAG = false;
    public static final String MANUFACTURER = "NOKIA";
    public static final String MODEL_NAME = "N60M2";
    /**
     * Nokia soft-key codes. keyPressed and keyReleased test these before any game action, so soft
     * keys never map to directions.
     */
    public static final int SOFT_LEFT_CODE = -6;
    public static final int SOFT_RIGHT_CODE = -7;
    public static final int STATE_NONE = 0x0000;
    public static final int FLAG_NONE = 0x0000;
    public static final int DEFAULT_NONE = 0x0000;
    public static final int FIRE_CODE = -10;
    public static final int BACK_CODE = -11;
    /**
     * Fixed drawing area used by paintLoading for the background fill, the centred logo and the
     * bottom progress bar.
     */
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 208;

    /**
     * Lower bound on every worker sleep, so a loop whose work overran its frame still pauses 25 ms
     * instead of spinning.
     */
    private static final int MIN_FRAME_MS = 25;

    public static final boolean SHOW_LOADING = true;
    public static final boolean SKIP_INTRO = false;
    private MIDlet midlet;
    /**
     * Target length in milliseconds of one update-loop pass, sleep included; setFrameTime changes
     * it.
     */
    private int frameTime = 200;
    public int updateDepth = 0;
    public int loaderDepth = 0;
    public int timerDepth = 0;
    public int tickCount = 0;

    private Thread loaderThread;
    private Thread updateThread;
    private Thread timerThread;
    /**
     * These flags are static, so every instance shares them; the constructor resets all of them
     * except imagesReady, visible and started.
     */
    private static boolean imagesReady = false;
    private static boolean gameRunning = false;
    private static boolean introFinished = false;
    private static boolean loadFailed = false;
    private static boolean paintSuspended = false;
    private static boolean visible;
    private static boolean started = false;
    /**
     * Set by the constructor, destroy and requestInit, and cleared by showNotify when it starts
     * the loader; the update loop takes it as a request to stop audio and exit.
     */
    private static boolean needsInit;
    public static final int NO_SLOT = -1;
    public static int pendingMode = NO_SLOT;
    private static Vector pendingCommands;
    private static Vector logoFrames;
    /**
     * Count of threads currently inside run, changed under the class lock and polled by
     * hideNotify.
     */
    public static volatile int activeThreads = 0;
    /**
     * Incremented by the timer thread about every 100 ms; logo timing in nextLogoFrame is counted
     * in these ticks.
     */
    public static long tickTime = 0;
    public static final byte BTN_0 = 0;
    public static final byte BTN_1 = 1;
    public static final byte BTN_2 = 2;
    public static final byte BTN_3 = 3;
    public static final byte BTN_4 = 4;
    public static final byte BTN_5 = 5;
    public static final byte BTN_6 = 6;
    public static final byte BTN_7 = 7;
    public static final byte BTN_8 = 8;
    public static final byte BTN_9 = 9;
    public static final byte BTN_POUND = 10;
    public static final byte BTN_STAR = 11;
    public static final byte BTN_UP = 12;
    public static final byte BTN_DOWN = 13;
    public static final byte BTN_LEFT = 14;
    public static final byte BTN_RIGHT = 15;
    public static final byte BTN_FIRE = 16;
    public static final byte BTN_SOFT_LEFT = 17;
    public static final byte BTN_SOFT_RIGHT = 18;

    /**
     * State per BTN_ index: 0 idle, 1 just pressed, 2 and up frames held (capped at 127), and -2
     * then -1 for a press released before any frame aged it, which returns to 0 on the next frame.
     */
    static byte[] keyStates = {
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0,
        0
    };

    // Digit keys mapped to directions/fire when keyLayout is 0
    static byte[] keyMap = {
        -1, -1, BTN_UP, -1, BTN_LEFT, BTN_FIRE, BTN_RIGHT, -1, BTN_DOWN, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };

    public static final int STATE_INTRO = 0;
    public static final int STATE_GAME = 1;
    /**
     * 0 sends the digits listed in keyMap to directions and fire; any other value keeps each digit
     * on its own BTN_ index.
     */
    private int keyLayout = 0;

    static final int FORMAT_TWO = 2;
    private Image currentImage;
    private int backgroundColor = -1;
    private int loadProgress;
    /**
     * Tick at which the update thread shows the next logo frame. 0 means at once, and the large
     * value set in showNotify holds the intro until the loader resets it.
     */
    private long nextTickAt;
    private int frameIndex;

    public abstract void onLoadFailed();

    public abstract void onHide();

    public abstract void onShow();

    public abstract void onDestroy();

    public GameCanvas(MIDlet parent) {
        midlet = parent;
        needsInit = true;
        gameRunning = false;
        introFinished = false;
        loadFailed = false;
        paintSuspended = false;
        pendingMode = NO_SLOT;
    }

    /**
     * Silent while the static vibrationEnabled is false, its default; otherwise vibrates at level
     * 100 for duration ms, with a negative duration becoming 0.
     */
    public void vibrate(int duration) {
        if (!vibrationEnabled) {
            return;
        }
        if (duration < 0) {
            duration = 0;
        }
        int intensity = 100;
        DeviceControl.startVibra(intensity, duration);
    }

    /**
     * Unlike vibrate, this is not gated by any flag.
     */
    public void flashLights(int duration) {
        if (duration < 0) {
            duration = 0;
        }
        DeviceControl.flashLights(duration);
    }
    public MIDlet getMidlet() {
        return midlet;
    }

    /**
     * While the update loop runs, this makes it stop audio and call notifyDestroyed after its next
     * sleep. While hidden, it makes the next showNotify start the logo loader again.
     */
    public void requestInit() {
        needsInit = true;
    }

    public Display getDisplay() {
        return Display.getDisplay(midlet);
    }

    /**
     * While hidden the repaint is only requested: hideNotify may run on the thread that services
     * repaints and waits for the loops that call this, so waiting for it then would never end.
     */
    public void repaintNow() {
        repaint();
        if (visible) {
            serviceRepaints();
        }
    }

    public void setFrameTime(int ms) {
        frameTime = ms;
    }

    /**
     * While suspended, paint uses paintScreen, and the timer thread repaints each tick instead of
     * calling tickGame.
     */
    public void setPaintSuspended(boolean suspended) {
        if (paintSuspended != suspended) {
            paintSuspended = suspended;
            repaintNow();
        }
    }

    private void notifyDestroy() {
        onDestroy();
    }

    // Virtual paint dispatch — subclasses implement paintGame()
    public void paint(Graphics g) {
        if (!introFinished) {
            paintLoading(g);
        } else if (paintSuspended || !imagesReady) {
            paintScreen(g);
        } else {
            paintGame(g);
        }
    }

    public abstract void paintGame(Graphics g);

    private void queueTask(int mode) {
        pendingCommands.addElement(new int[] { mode });
        new Thread(this).start();
    }

    /**
     * Timer and update threads are started on every show because both loops end once hideNotify
     * clears visible.
     */
    public void showNotify() {
        visible = true;
        if (needsInit) {
            needsInit = false;
            logoFrames = new Vector();
            loaderThread = new Thread(this);
            introFinished = false;
            loadFailed = false;
            // Holds the update thread off the logo queue until the loader begins and sets this to
            // 0.
            nextTickAt = 10000000;
            loaderThread.start();
        } else {
            onShow();
        }
        timerThread = new Thread(this);
        timerThread.start();
        updateThread = new Thread(this);
        updateThread.start();
    }
    public void hideNotify() {
        visible = false;
        // Waits for every worker, including a loader still reading logo images, to see visible
        // false and return before audio is touched. After destroy nothing is touched, and the
        // update thread that calls notifyDestroyed may be the caller, so nothing is waited for.
        while (!needsInit && activeThreads > 0) {
            Thread.yield();
        }
        if (!needsInit) {
            // The selected track's player is only stopped, while the pending track's player is also
            // rewound to the start.
            stopPlayer(trackPlayer);
            stopAndRewind(pendingPlayer);
            onHide();
        }
    }

    public void startGame() {
        gameRunning = true;
    }

    public void onPause() {
    }

    /**
     * Every thread started on this Runnable enters here. Each one finds its role by comparing
     * itself with the thread fields, then nulls that field, so a role is claimed once per start.
     */
    public void run() {
        synchronized (GameCanvas.class) {
            activeThreads++;
        }
        if (Thread.currentThread() == updateThread) {
            updateThread = null;
            updateDepth++;
            while (visible) {
                // Example: with frameTime 200 and 30 ms of work, the sleep below is 170 ms. With
                // 190 ms of work, the 10 ms left is under MIN_FRAME_MS, so it sleeps 25 ms.
                long frameEnd = System.currentTimeMillis() + frameTime;
                if (gameRunning) {
                    if (!introFinished) {
                        // Each logo stays until the tick counter reaches nextTickAt, here 10 ticks
                        // of about 100 ms.
                        if (nextTickAt <= tickTime) {
                            nextLogoFrame(0, 10);
                        }
                    } else if (imagesReady) {
                        updateGame();
                        repaintNow();
                        updateMusic();
                    }
                }
                // Aging after updateGame means a press that arrives between frames is read as
                // state 1 once before it becomes 2.
                advanceKeyStates();
                long sleepMs = frameEnd - System.currentTimeMillis();
                try {
                    if (sleepMs <= MIN_FRAME_MS) {
                        Thread.sleep(MIN_FRAME_MS);
                    } else {
                        Thread.sleep(sleepMs);
                    }
                } catch (Exception ex) {
                }
                // Set by destroy: audio stops and visible turns false, which ends this loop and
                // the timer loop, before the MIDlet reports itself destroyed.
                if (needsInit) {
                    stopAndRewind(pendingPlayer);
                    stopAndRewind(trackPlayer);
                    visible = false;
                    midlet.notifyDestroyed();
                }
            }
            updateDepth--;
        }
        else if (Thread.currentThread() == loaderThread) {
            loaderThread = null;
            loaderDepth++;
            int frameIdx = 1;
            try {
                // Lets the update thread show the first logo as soon as one is queued; until then
                // nextLogoFrame finds none and keeps trying each frame.
                nextTickAt = 0;
                // Loads numbered logo images until the next one cannot be created
                while (true) {
                    Image frame = Image.createImage(new StringBuffer().append("/png/logo-").append(frameIdx).append(".png").toString());
                    logoFrames.addElement(frame);
                    frameIdx++;
                }
            } catch (Exception e) {
                loadFailed = true;
                onLoadFailed();
                imagesReady = true;
                loaderDepth--;
            }
        }
        else if (Thread.currentThread() == timerThread) {
            timerThread = null;
            timerDepth++;
            while (visible) {
                // The two clock reads nearly cancel, so this is about 100 ms, and tickTime counts
                // roughly tenths of a second.
                long sleepMs = System.currentTimeMillis() + 100 - System.currentTimeMillis();
                try
                {
                    if (sleepMs <= MIN_FRAME_MS) {
                        Thread.sleep(MIN_FRAME_MS);
                    } else {
                        Thread.sleep(sleepMs);
                    }
                }
                catch(Exception ex)
                {}

                tickTime++;
                // Before the intro ends, or while painting is suspended, a tick only repaints,
                // which drives the loading view.
                if (!paintSuspended && introFinished) {
                    if (imagesReady) {
                        tickGame();
                    }
                } else {
                    repaintNow();
                }
            }
            timerDepth--;
        }
        synchronized (GameCanvas.class) {
            activeThreads--;
        }
    }

    public abstract void updateGame();

    public abstract void tickGame();

    public void destroy() {
        needsInit = true;
        notifyDestroy();
    }

    public void setKeyLayout(int layout)
    {
        keyLayout = layout;
    }

    private void pressKey(int key)
    {
        keyStates[key] = 1;
    }

    /**
     * A key released while still at 1 becomes -2, so the tap survives two agings (-2, then -1) for
     * checkHold to see it. A key that has already been aged is simply cleared.
     */
    private void releaseKey(int key)
    {
        if(keyStates[key] > 0 && keyStates[key] < 2) {
            keyStates[key] = -2;
        } else {
            keyStates[key] = 0;
        }
    }

    /**
     * Runs once per update frame, after updateGame has read the keys. A held key stops counting at
     * Byte.MAX_VALUE, so it never wraps round to a release or a tap.
     */
    private void advanceKeyStates()
    {
        for(int i = 0; i < keyStates.length; i++) {
            if(keyStates[i] != 0 && keyStates[i] < Byte.MAX_VALUE)
                keyStates[i]++;
        }
    }

    /**
     * Released taps (negative states) count too, and every button is cleared whether or not it was
     * set.
     */
    public boolean consumeAnyKey()
    {
        boolean pressed = false;
        for(int i = 0; i < keyStates.length; i++)
        {
            pressed |= keyStates[i] != 0;
            keyStates[i] = 0;
        }

        return pressed;
    }

    public int getKeyState(int key)
    {
        return keyStates[key];
    }

    /**
     * Any nonzero state, including a tap already released, counts as one press and is cleared.
     */
    public boolean consumePress(int key)
    {
        if(keyStates[key] != 0) {
            keyStates[key] = 0; return true;
        } else {
            return false;
        }
    }

    /**
     * Gives key repeat. A new press (1 or 2) fires and is reset to 2, then fires again once aging
     * brings it to 2 + min. Example with min 3: it fires at 2, ages to 3, 4 and 5 over the next
     * frames, and fires again at 5, three frames later. A released tap fires once, when it has
     * aged to -1.
     */
    public boolean checkHold(int key, int min)
    {
        if((keyStates[key] >= 1 && keyStates[key] <= 2) || keyStates[key] >= 2 + min)
        {
            keyStates[key] = 2; return true;
        }
        if(keyStates[key] == -1)
        {
            keyStates[key] = 0; return true;
        }
        return false;
    }

    public void clearKeys()
    {
        for(int i = 0; i < keyStates.length; i++) {
            keyStates[i] = 0;
        }
    }

    /**
     * getGameAction may throw for codes the device does not recognise; the action then stays 0 and
     * only the code tests apply.
     */
    public void keyPressed(int code)
    {
        int act = 0;
        try {
            act = getGameAction(code);
        } catch(Exception e) {
        }
        if(code == SOFT_LEFT_CODE) {
            pressKey(BTN_SOFT_LEFT);
        } else if(code == SOFT_RIGHT_CODE) {
            pressKey(BTN_SOFT_RIGHT);
        } else if(code >= KEY_NUM0 && code <= KEY_NUM9) {
            int digit = code - KEY_NUM0;
            if(keyLayout == 0 && keyMap[digit] != -1)
            {
                pressKey(keyMap[digit]);
            } else {
                pressKey(digit);
            }
        } else {
            if(act == UP) {
                pressKey(BTN_UP);
            } else if(act == DOWN) {
                pressKey(BTN_DOWN);
            }

            // A separate if from up and down, so star and pound are reached only when the action
            // is none of left, right or fire.
            if(act == LEFT) {
                pressKey(BTN_LEFT);
            } else if(act == RIGHT) {
                pressKey(BTN_RIGHT);
            } else if(act == FIRE) {
                pressKey(BTN_FIRE);
            } else if(code == KEY_STAR) {
                pressKey(GameCanvas.BTN_STAR);
            } else if(code == KEY_POUND) {
                pressKey(GameCanvas.BTN_POUND);
            }
        }
    }

    /**
     * Mirrors keyPressed, so under the same layout a release lands on the same index as its press.
     */
    public void keyReleased(int code)
    {
        int act = 0;
        try {
            act = getGameAction(code);
        } catch(Exception e) {
        }
        if(code == SOFT_LEFT_CODE) {
            releaseKey(BTN_SOFT_LEFT);
        } else if(code == SOFT_RIGHT_CODE) {
            releaseKey(BTN_SOFT_RIGHT);
        } else if(code >= KEY_NUM0 && code <= KEY_NUM9) {
            int digit = code - KEY_NUM0;
            if(keyLayout == 0 && keyMap[digit] != -1)
            {
                releaseKey(keyMap[digit]);
            } else {
                releaseKey(digit);
            }
        } else {
            if(act == UP || code == KEY_NUM2) { //2
                releaseKey(BTN_UP);
            } else if(act == DOWN || code == KEY_NUM8) { //8
                releaseKey(BTN_DOWN);
            }

            if(act == LEFT || code == KEY_NUM4) { //4
                releaseKey(BTN_LEFT);
            } else if(act == RIGHT || code == KEY_NUM6) { //6
                releaseKey(BTN_RIGHT);
            } else if(act == FIRE || code == KEY_NUM5) { //5
                releaseKey(BTN_FIRE);
            } else if(code == KEY_STAR) {
                releaseKey(GameCanvas.BTN_STAR);
            } else if(code == KEY_POUND) {
                releaseKey(GameCanvas.BTN_POUND);
            }
        }
    }

    public abstract int getFrameColor(int index);

    /**
     * Frames are shown in load order, and frame n gets its backdrop from getFrameColor(n). If the
     * queue is empty while the loader still runs, nextTickAt stays 0, so the next update frame
     * tries again.
     */
    private boolean nextLogoFrame(int mode, int duration)
    {
        nextTickAt = 0;
        if(logoFrames.size() > 0) {
            backgroundColor = getFrameColor(frameIndex);
            currentImage = (Image)logoFrames.firstElement();
            logoFrames.removeElement(currentImage);
            repaintNow();
            nextTickAt = tickTime + duration;
            frameIndex++;
            return true;
        } else {
            if(loadFailed)
            {
                currentImage = null;
                // The intro ends only once loading has stopped and every queued frame has been
                // shown; frameIndex restarts for the next intro.
                introFinished = true;
                frameIndex = 0;
                repaintNow();
            }
            return false;
        }
    }
    /**
     * Percent from 0 to 100 for the bar in paintLoading; 0 hides it.
     */
    public void setLoadProgress(int percent)
    {
        loadProgress = percent;
        repaintNow();
    }

    private void paintLoading(Graphics g) {
        if (currentImage != null) {
            g.setColor(backgroundColor);
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.drawImage(currentImage, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            paintScreen(g);
        }
        if (loadProgress > 0) {
            int barHeight = 5;
            int barTop = SCREEN_HEIGHT - barHeight;
            g.setColor(0xFFFFFF);
            g.fillRect(0, barTop, SCREEN_WIDTH, barHeight);
            g.setColor(0xFF0000);
            // Example: at 50 percent the red fill is 176 * 50 / 100 - 2 = 86 px wide from x 1
            // inside the white strip; at 100 percent it is 174 px.
            g.fillRect(1, barTop + 1, SCREEN_WIDTH * loadProgress / 100 - 2, barHeight - 2);
        }
    }

    public abstract void paintScreen(Graphics g);

    private static final String MIDI_SUFFIX = ".mid";
    /**
     * Players at the same positions as the paths given to loadSounds; an entry is null when
     * creating that player failed.
     */
    private Vector sounds = null;
    /**
     * -1 leaves each player's level untouched; otherwise 0 to 100.
     */
    private int volume = -1;
    private boolean soundEnabled = true;
    /**
     * pendingTrack is the index queued by setPendingTrack, which updateMusic turns into
     * pendingPlayer; currentTrack and trackPlayer hold the selected track.
     */
    private Player pendingPlayer = null;
    private Player trackPlayer = null;
    private int pendingTrack = -1;
    private int currentTrack = -1;

    /**
     * Appends .mid to each path. A player is still added when realize or prefetch fails, and null
     * when creation fails, so each position matches its path.
     */
    public void loadSounds(String[] paths) {
        sounds = new Vector();
        for (int index = 0; index < paths.length; index++) {
            Player p = null;
            try {
                p = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append(paths[index]).append(MIDI_SUFFIX).toString()), "audio/midi");
                p.realize();
                p.prefetch();
            } catch (Exception e) {
            }
            sounds.addElement(p);
        }
    }

    /**
     * Unrealized players are not closed. All references are dropped, so a later selectTrack needs
     * loadSounds to run again.
     */
    public void releaseSounds() {
        if (sounds != null) {
            for (int i = 0; i < sounds.size(); i++) {
                Player p = (Player) sounds.elementAt(i);
                if ((p != null) && (p.getState() != Player.UNREALIZED)) {
                    p.close();
                }
            }
            sounds = null;
            pendingPlayer = null;
            trackPlayer = null;
        }
    }

    /**
     * Out-of-range values such as 150 or -5 become -1, so no level is set. A value reaches a
     * player only when playLooped next starts it.
     */
    public void setVolume(int value) {
        if ((value < 0) || (value > 100)) {
            value = -1;
        }
        volume = value;
    }

    private void updateMusic() {
        // A pending track wins: both players are stopped and it plays once on its own. While it
        // runs nothing else starts; after it ends, the selected track's player is restarted
        // whenever it is not playing.
        if (pendingTrack != -1)	{
            stopAndRewind(pendingPlayer);
            stopAndRewind(trackPlayer);
            pendingPlayer = (Player)sounds.elementAt(pendingTrack);
            // A count of 1 plays once. After it ends, the next call clears pendingPlayer and the
            // call after that restarts the selected track.
            playLooped(pendingPlayer, 1, true);
            pendingTrack = -1;
            return;
        }
        if (pendingPlayer != null) {
            if (pendingPlayer.getState() != Player.STARTED) {
                pendingPlayer = null;
            }
            return;
        }
        if ((trackPlayer != null) && (trackPlayer.getState() != Player.STARTED)) {
            // The track also plays with count 1, so it repeats only because this poll restarts it
            // an update frame after each play ends.
            playLooped(trackPlayer, 1, true);
        }
    }

    /**
     * Choosing the current track again does nothing. The chosen player starts only on a later
     * updateMusic, and only while no pending track's player is set.
     */
    public void selectTrack(int trackIndex) {
        if (currentTrack != trackIndex) {
            stopTrack();
            currentTrack = trackIndex;
            trackPlayer = (Player) sounds.elementAt(currentTrack);
        }
    }

    public void stopTrack() {
        currentTrack = -1;
        if (trackPlayer != null) {
            stopAndRewind(trackPlayer);
            trackPlayer = null;
        }
    }

    public void setPendingTrack(int track) {
        pendingTrack = track;
    }

    /**
     * MMAPI errors are swallowed, so callers can stop a null or failing player without checks.
     */
    private void stopAndRewind(Player p) {
        try {
            if (p != null) {
                p.stop();
                p.setMediaTime(0L);
            }
        } catch (Exception e) {
        }
    }

    /**
     * With exclusive set, both known players are stopped and rewound first. That also rewinds p
     * when it is one of them, so it starts from the beginning. A count of 0 or less becomes -1,
     * which MMAPI takes as looping forever.
     */
    private void playLooped(Player p, int loopCount, boolean exclusive) {
        if ((p == null) || (!isSoundEnabled())) {
            return;
        }
        if (exclusive) {
            stopAndRewind(pendingPlayer);
            stopAndRewind(trackPlayer);
        }
        try {
            applyVolume(p);
            if (loopCount <= 0) {
                loopCount = -1;
            }
            p.setLoopCount(loopCount);
            p.start();
        } catch (Exception e) {
        }
    }

    /**
     * Leaves the media time where playback stopped, unlike stopAndRewind.
     */
    private void stopPlayer(Player p) {
        try {
            if (p != null) {
                p.stop();
            }
        } catch (Exception e) {
        }
    }

    private void startPlayer(Player p) {
        try {
            if (p != null) {
                p.start();
            }
        } catch (Exception e) {
        }
    }

    public int getVolume() {
        return volume;
    }

    /**
     * Reports only the pending player; a selected track playing on its own gives false.
     */
    public boolean isMusicPlaying() {
        return (pendingPlayer != null) && (pendingPlayer.getState() == Player.STARTED);
    }

    private void applyVolume(Player p) {
        // Volume is applied to whichever player p is being started.
        if (p != null) {
            try {
                VolumeControl vol = (VolumeControl) ((Controllable) p).getControl("VolumeControl");
                if ((vol != null) && (volume != -1)) {
                    vol.setLevel(volume);
                }
            } catch (Exception e) {
            }
        }
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * Turning sound back on starts nothing here. The next updateMusic drops a stopped pending
     * player and restarts the selected track, since its player is not STARTED.
     */
    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!soundEnabled) {
            stopAndRewind(pendingPlayer);
            stopAndRewind(trackPlayer);
        }
    }



    /**
     * Static and false by default, so vibrate does nothing until some caller sets it.
     */
    public static boolean vibrationEnabled = false;
}
