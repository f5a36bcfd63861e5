import javax.microedition.lcdui.Form;

/**
 * The menu that follows the intro, in its plainest form: a Form titled with the MIDlet's name.
 */
public final class gameform extends Form {

   public gameform() {
      super("Lifelimit");
   }
}
