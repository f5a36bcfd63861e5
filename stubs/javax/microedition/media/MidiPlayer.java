/*
 * Stand-in for an MMAPI (JSR 135) MIDI player, part of the stubs/ MMAPI that replaces
 * MicroEmulator 2.0.3's own. It plays on a javax.sound.midi Sequencer and is its own
 * VolumeControl.
 */
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

final class MidiPlayer implements Player, VolumeControl {

   private final Sequence sequence;
   private Sequencer sequencer;
   /**
    * Null when no synthesizer opens, as on a machine without a sound device. The sequencer then
    * plays unconnected.
    */
   private Synthesizer synthesizer;
   private int state = UNREALIZED;
   private int loopCount = 1;
   private int level = 100;

   MidiPlayer(Sequence sequence) {
      this.sequence = sequence;
   }

   public void realize() throws MediaException {
      try {
         this.sequencer = MidiSystem.getSequencer(false);
         this.sequencer.open();
         this.sequencer.setSequence(this.sequence);
      } catch (Exception ex) {
         throw new MediaException(ex.toString());
      }

      try {
         this.synthesizer = MidiSystem.getSynthesizer();
         this.synthesizer.open();
         this.sequencer.getTransmitter().setReceiver(this.synthesizer.getReceiver());
      } catch (MidiUnavailableException ex) {
         this.synthesizer = null;
      }

      this.state = REALIZED;
   }

   public void setLoopCount(int count) {
      this.loopCount = count;
   }

   public void start() {
      // MIDP counts plays, the Sequencer counts repeats after the first.
      this.sequencer.setLoopCount(this.loopCount < 0?Sequencer.LOOP_CONTINUOUSLY:this.loopCount - 1);
      this.sequencer.start();
      this.state = STARTED;
   }

   public void stop() {
      this.sequencer.stop();
      this.state = PREFETCHED;
   }

   public void close() {
      this.sequencer.close();
      if(this.synthesizer != null) {
         this.synthesizer.close();
      }

      this.state = CLOSED;
   }

   public int getState() {
      return this.state;
   }

   public Control getControl(String controlType) {
      return "VolumeControl".equals(controlType)?this:null;
   }

   /**
    * The level reaches the synthesizer as channel volume (controller 7) on all its channels.
    */
   public int setLevel(int level) {
      this.level = Math.max(0, Math.min(100, level));
      if(this.synthesizer != null) {
         MidiChannel[] channels = this.synthesizer.getChannels();
         for(int i = 0; i < channels.length; ++i) {
            channels[i].controlChange(7, this.level * 127 / 100);
         }
      }

      return this.level;
   }

   public int getLevel() {
      return this.level;
   }
}
