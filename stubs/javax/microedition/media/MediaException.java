/*
 * Stand-in for MMAPI's (JSR 135) MediaException, part of the stubs/ MMAPI that replaces
 * MicroEmulator 2.0.3's own, whose MIDI player has no VolumeControl.
 */
package javax.microedition.media;

public class MediaException extends Exception {

   public MediaException(String reason) {
      super(reason);
   }
}
