/*
 * Application entry point that makes a GameScene current and forwards start, pause and destroy to
 * it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
    /**
     * Built in the field initializer, which runs before the constructor body shows it.
     */
    GameScene screen = new GameScene(this);

    public GameMidlet() {
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void startApp() throws MIDletStateChangeException {
        screen.startGame();
    }
    protected void pauseApp() {
        screen.onPause();
    }
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        screen.destroy();
    }
}
