/*
 * Plays WAV resource number sound through an MMAPI Player, repeating as loops asks; any failure, a
 * missing resource included, leaves the phone silent.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound effects. Sound n is the WAV resource numbered n.
 */
public final class Audio {
    public static void play(int sound, int loops) {
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(Game.readBytes(sound)), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            // A phone without sound stays silent.
        }
    }
}
