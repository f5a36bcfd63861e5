/*
 * Stand-in for MMAPI's (JSR 135) VolumeControl, part of the stubs/ MMAPI that replaces
 * MicroEmulator 2.0.3's own, whose MIDI player has no VolumeControl.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control {

   /**
    * Sets the level, kept within 0..100, and returns the level set.
    */
   int setLevel(int level);

   int getLevel();
}
