import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp makes the RhythmCanvas once and shows it; the canvas then runs the intro
 * and hands the display to gameform.
 */
public final class Lifelimit extends MIDlet {

   private static Lifelimit instance;

   private RhythmCanvas canvas;

   public Lifelimit() {
      instance = this;
   }

   public static Lifelimit getInstance() {
      return instance;
   }

   protected void startApp() {
      if(this.canvas == null) {
         this.canvas = new RhythmCanvas();
      }

      Display.getDisplay(this).setCurrent(this.canvas);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
