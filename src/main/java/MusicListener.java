/*
 * Keeps the game reference and a ready flag set true when built; player events are ignored.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MusicListener implements PlayerListener {
	
	private OlsenBanden game;
	public boolean ready;
	
	public MusicListener(OlsenBanden owner) {
		game = owner;
		ready = true;
	}

	public void playerUpdate(Player player, String event, Object eventData) {
	}

}
