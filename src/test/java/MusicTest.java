/*
 * Launches in memory and checks that the music starts at level 100, that setVolume moves only the
 * player's level, and that key -11 drops and closes the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {

   @Test
   public void theMusicStartsAtTheVolumeTakesALevelAndStops() throws Exception {
      RhythmCanvas canvas = Launch.start("memory");
      // Kept locally, since key -11 clears canvas.player.
      Player player = canvas.player;
      assertEquals(Player.STARTED, player.getState());
      assertEquals(100, canvas.volumeControl.getLevel());

      canvas.setVolume(40);
      assertEquals(40, canvas.volumeControl.getLevel());
      assertEquals(100, canvas.volume);

      canvas.keyPressed(-11);
      assertNull(canvas.player);
      assertEquals(Player.CLOSED, player.getState());
   }
}
