import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Lifelimit in MicroEmulator's windowless host, as the README's start command does in the
 * phone window.
 */
final class Launch {

   /**
    * Ends the MIDlet of an earlier launch first, as the emulator does when it starts another, so
    * that its canvas stops ticking.
    */
   static RhythmCanvas start(String rms) throws Exception {
      if(Lifelimit.getInstance() != null) {
         Lifelimit.getInstance().destroyApp(true);
      }

      Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "Lifelimit"});
      return (RhythmCanvas)RhythmCanvas.getInstance();
   }

   /**
    * A launch after the first, with file record stores: a launch makes GEN4, the store is given
    * the volume, and the MIDlet starts again.
    */
   static RhythmCanvas laterLaunch(int storedVolume) throws Exception {
      start("file");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      new DataOutputStream(bytes).writeInt(storedVolume);
      RecordStore store = RecordStore.openRecordStore("GEN4", false);
      store.setRecord(1, bytes.toByteArray(), 0, 4);
      store.closeRecordStore();
      return start("file");
   }

   static Display display() {
      return Display.getDisplay(Lifelimit.getInstance());
   }

   /** Presses a key as the phone window does, through the display's event queue. */
   static void press(int keyCode) {
      MIDletBridge.getMIDletAccess(Lifelimit.getInstance()).getDisplayAccess().keyPressed(keyCode);
   }

   /** Waits up to the given time for the display to show a screen of the given class. */
   static boolean waitFor(Class screen, long millis) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      while(!screen.isInstance(display().getCurrent()) && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      return screen.isInstance(display().getCurrent());
   }
}
