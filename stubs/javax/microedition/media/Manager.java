/*
 * Stand-in for MMAPI's (JSR 135) Manager, part of the stubs/ MMAPI that replaces MicroEmulator
 * 2.0.3's own, whose MIDI player has no VolumeControl. It makes MIDI players only.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;

public final class Manager {

   /**
    * Reads the stream as a standard MIDI file; the type is taken to be "audio/midi".
    */
   public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
      try {
         return new MidiPlayer(MidiSystem.getSequence(new BufferedInputStream(stream)));
      } catch (InvalidMidiDataException ex) {
         throw new MediaException(ex.getMessage());
      }
   }
}
