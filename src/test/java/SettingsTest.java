import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {

   // The title holds 2.5 s; the ending alone then runs 200 ticks of at least 30 ms before the
   // menu, where the whole intro takes about half a minute.
   private static final long ENDING_MILLIS = 15000;

   @Test
   public void aFirstLaunchStoresTheVolumeAndIgnoresTheSkipKey() throws Exception {
      Launch.start("memory");
      RecordStore store = RecordStore.openRecordStore("GEN4", false);
      assertEquals(100, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
      store.closeRecordStore();

      Thread.sleep(500);
      Launch.press(-7);
      assertFalse(Launch.waitFor(gameform.class, ENDING_MILLIS));
   }

   @Test
   public void onALaterLaunchTheSkipKeyLeavesTheTitleForTheEnding() throws Exception {
      Launch.laterLaunch(100);
      Thread.sleep(500);
      Launch.press(-7);
      assertTrue(Launch.waitFor(gameform.class, ENDING_MILLIS));
   }

   @Test
   public void inTheEndingTheSkipKeyHandsOverOnlyPastFiftyTicks() throws Exception {
      Launch.laterLaunch(100);
      Thread.sleep(5000);
      // In a play phase: to the ending.
      Launch.press(-7);
      Thread.sleep(300);
      // Too early in the ending: ignored.
      Launch.press(-7);
      Thread.sleep(300);
      assertTrue(Launch.display().getCurrent() instanceof RhythmCanvas);
      Thread.sleep(2500);
      // Past 50 ticks, and long before the ending's 200: the menu at once.
      Launch.press(-7);
      assertTrue(Launch.waitFor(gameform.class, 1000));
   }

   @Test
   public void aStoredVolumeOfZeroPlaysNoMusic() throws Exception {
      RhythmCanvas canvas = Launch.laterLaunch(0);
      assertEquals(0, canvas.volume);
      assertNull(canvas.player);
   }

   @Test
   public void destroyAppStopsTheTicksAndTheMusic() throws Exception {
      RhythmCanvas canvas = Launch.laterLaunch(100);
      Player player = canvas.player;
      Thread.sleep(500);
      Launch.press(-7);
      Lifelimit.getInstance().destroyApp(true);
      assertNull(canvas.player);
      assertEquals(Player.CLOSED, player.getState());
      // The skip would reach the menu if the ending kept ticking.
      assertFalse(Launch.waitFor(gameform.class, ENDING_MILLIS));
   }
}
