/*
 * Starts the game once: the first startApp builds the canvas, shows it and starts its loop thread;
 * destroyApp stops the loop.
 */
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet the phone starts: it shows the game's canvas and runs its loop.
 */
public final class Main extends MIDlet {
    private Game game;

    protected void startApp() throws MIDletStateChangeException {
        // startApp can be called again after a pause; the null check keeps a single canvas and
        // loop.
        if (this.game == null) {
            try {
                this.game = new Game(this);
            } catch (IOException e) {
                // A resource that fails to load is reported as a failed start.
                throw new MIDletStateChangeException(e.toString());
            }
            Display.getDisplay(this).setCurrent(this.game);
            // Set before the thread starts, so the loop does not exit at once.
            Game.running = true;
            new Thread(this.game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The loop finishes its current frame and then ends.
        Game.running = false;
    }
}
