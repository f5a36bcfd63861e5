/*
 * Stand-in for MMAPI's (JSR 135) Control, part of the stubs/ MMAPI that replaces MicroEmulator
 * 2.0.3's own, whose MIDI player has no VolumeControl.
 */
package javax.microedition.media;

/**
 * A control that a Controllable hands out by name.
 */
public interface Control {
}
