/*
 * Boots MicroEmulator headless with the Main MIDlet, waits up to 1200 × 25 ms for the loop to run,
 * then stops the loop so tests own the static state. Before each test the counters and pickups are
 * reset and the level is rebuilt.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host (lcdui needs its device). Each test
 * class runs in a JVM of its own, so each gets a MIDlet of its own. A test class that extends
 * this one drives the frames itself, with the game's loop stopped, on a level built afresh.
 */
public abstract class Emulator {
    static void start() throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Main"});
        // The loop's second frame is the first to measure frameTime.
        for (int i = 0; i < 1200 && Game.frameTime == 0; i++) {
            Thread.sleep(25);
        }
    }

    @BeforeClass
    public static void startWithTheLoopStopped() throws Exception {
        start();
        // The pause lets the loop's frame in progress, with its 50 ms sleep, finish before tests
        // touch the statics.
        Game.running = false;
        Thread.sleep(300);
    }

    @Before
    public void buildTheLevel() {
        freshLevel();
    }

    static void freshLevel() {
        Game.gameState = 0;
        Game.stage = 1;
        Game.deadCount = 0;
        Game.hitTotal = 0;
        // Tests step frames as if the loop ran at its 50 ms pace.
        Game.frameTime = 50;
        // A new array keeps pickups left by an earlier test from taking slots.
        Game.pickups = new Effect[16];
        Overlay.count = 0;
        Game.buildLevel();
    }
}
