import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
         this.saveSettings();
      }

      Display.getDisplay(this).setCurrent(this.canvas);
   }

   /**
    * On a first launch there is no GEN4 yet. It is made with one record that holds the volume the
    * canvas has read, so that every later launch finds it. An existing store is left as it is.
    */
   private void saveSettings() {
      try {
         RecordStore store = RecordStore.openRecordStore("GEN4", true);
         if(store.getNumRecords() == 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(this.canvas.volume);
            output.close();
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
         }

         store.closeRecordStore();
      } catch (Exception ex) {
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      this.canvas.requestStop();
      this.canvas.stopMusic();
   }
}
