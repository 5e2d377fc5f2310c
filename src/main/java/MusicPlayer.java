/*
 * Wraps one MIDI Player set to loop without end and realized up front, so play can start it at
 * once. Any failure while creating it leaves player null, and play and stop then do nothing;
 * errors from start and stop are ignored too.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Loops one MIDI resource. A phone without sound gets no player, and the game runs silent.
 */
public class MusicPlayer {
    Player player;

    public MusicPlayer(GameMidlet midlet, String path) {
        try {
            player = Manager.createPlayer(midlet.getClass().getResourceAsStream(path), "audio/midi");
            player.setLoopCount(-1);
            player.realize();
        } catch (Throwable e) {
            player = null;
        }
    }

    public void play() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {}
    }

    public void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {}
    }
}
