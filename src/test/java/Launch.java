import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts Lifelimit in MicroEmulator's windowless host, as the README's start command does in the
 * phone window.
 */
final class Launch {

   static Lifelimit start(String rms) {
      Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "Lifelimit"});
      return Lifelimit.getInstance();
   }

   static Display display() {
      return Display.getDisplay(Lifelimit.getInstance());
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
