import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host (lcdui needs its device). Each test
 * class runs in a JVM of its own, so each gets a MIDlet of its own.
 */
final class Emulator {
    static void start() throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Main"});
        // The loop's second frame is the first to measure frameTime.
        for (int i = 0; i < 1200 && Game.frameTime == 0; i++) {
            Thread.sleep(25);
        }
    }

    /** Stops the game's loop, so that a test drives the frames itself on a level built afresh. */
    static void stopLoop() throws Exception {
        Game.running = false;
        Thread.sleep(300);
    }

    static void freshLevel() {
        Game.gameState = 0;
        Game.stage = 1;
        Game.deadCount = 0;
        Game.hitTotal = 0;
        Game.updating = true;
        Game.pickups = new Effect[16];
        Overlay.count = 0;
        Game.buildLevel();
    }
}
