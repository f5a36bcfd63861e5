/*
 * Stand-in for MMAPI's (JSR 135) Controllable, part of the stubs/ MMAPI that replaces
 * MicroEmulator 2.0.3's own, whose MIDI player has no VolumeControl.
 */
package javax.microedition.media;

public interface Controllable {

   /**
    * Returns the control of the given type, such as "VolumeControl", or null when there is none.
    */
   Control getControl(String controlType);
}
