/*
 * Stand-in for MMAPI's (JSR 135) Player, part of the stubs/ MMAPI that replaces MicroEmulator
 * 2.0.3's own, whose MIDI player has no VolumeControl.
 */
package javax.microedition.media;

public interface Player extends Controllable {

   int UNREALIZED = 100;
   int REALIZED = 200;
   int PREFETCHED = 300;
   int STARTED = 400;
   int CLOSED = 0;

   void realize() throws MediaException;

   /**
    * The number of times the media plays, -1 for ever.
    */
   void setLoopCount(int count);

   void start() throws MediaException;

   void stop() throws MediaException;

   void close();

   int getState();
}
