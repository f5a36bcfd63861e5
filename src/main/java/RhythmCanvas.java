/*
 * Plays a scripted 128x128 animation on an MIDP Canvas. It shows a title screen and then a fixed
 * run of play phases, after which a gameform becomes the current screen. run() is queued on the
 * event thread through Display.callSerially and advances mode, phase, position, the falling
 * pieces, the notes and the particles; paint() draws from that state, pulls pixel arrays out of
 * resource images, and also changes some state itself. Sprite pixels live in static int arrays:
 * getRGB fills them, a key color is masked out, and they are released at the end. Notes and
 * particles are fixed slot pools in which -1 marks a free slot. The constructor reads a saved
 * volume from a record store and starts looping MIDI music.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that Display.callSerially can run it. Each run() and each paint() queues
 * the next run() until stopRequested is set or the sequence finishes.
 */
public final class RhythmCanvas extends Canvas implements Runnable {

   private static final int MODE_TITLE = 0;
   private static final int MODE_PLAY = 1;
   /**
    * The values are ordered because the sinking step uses ++phase: that step takes face to belly
    * and flower to ending. Frog jumps straight to left eye, and left eye jumps to flower.
    */
   private static final int PHASE_BUILDUP = 0;
   private static final int PHASE_FACE = 1;
   private static final int PHASE_BELLY = 2;
   private static final int PHASE_FROG = 3;
   private static final int PHASE_LEFT_EYE = 4;
   private static final int PHASE_FLOWER = 5;
   private static final int PHASE_ENDING = 6;

   /**
    * Static and written only by setMode. run() and paint() use it to choose between the title
    * branch and the play branch.
    */
   private static int mode;
   /**
    * Set by the constructor and returned by getInstance().
    */
   public static Canvas instance;

   /**
    * Used only when the platform does not double-buffer. paint() then draws into this screen-sized
    * image and copies it to the real Graphics at the end.
    */
   private Image buffer;
   private boolean doubleBuffered = true;
   private Display display;
   /**
    * Holds the image decoded by the most recent loadImage call, and each call replaces it. A
    * getRGB slice must therefore come right after the loadImage of the sheet it reads from.
    */
   private Image gameSprites;
   /**
    * paint() clears this while it draws and sets it again at the end. run() does nothing while it
    * is false, and in that case it does not re-queue itself either.
    */
   private boolean running;
   /**
    * Set after each paint except a title paint with position 166. It is cleared once the skip key
    * has been handled.
    */
   private boolean skipEnabled;
   /**
    * True until the first paint has sliced the small note and particle sprites from the "bu"
    * image.
    */
   private boolean spritesPending;

   // floating notes: x, y, kind, speed
   private static int[][] notes;
   /**
    * Parallel particle arrays with 10 slots. A particleX of -1 marks a free slot; the spin is
    * added to the angle on every tick.
    */
   private static int[] particleX;
   private static int[] particleY;
   private static int[] particleDistance;
   private static short[] particleAngle;
   private static int[] particleSpin;

   // cosine * 1000 in 4 degree steps
   private int[] cosTable = new int[]{1000, 997, 990, 978, 961, 939, 913, 882, 848, 809, 766, 719, 669, 615, 559, 500, 438, 374, 309, 242, 173, 104, 34};
   // five x positions followed by five y offsets
   public static final int[] offsets = new int[]{-2, 20, 35, 49, 115, 48, 52, 44, 47, 47};

   /**
    * These three arrays are reused. From title tick 50 each holds three 64x64 frames at offsets 0,
    * 4096 and 8192, doubled from the "mi" sheet. The ending replaces them with the face, name and
    * "lipid" pictures.
    */
   private static int[] topRowSprites;
   private static int[] middleRowSprites;
   private static int[] bottomRowSprites;
   /**
    * Each strip is 16x64, a column of four 16x16 frames at pixel offsets 0, 256, 512 and 768. The
    * piece value picks the strip: 5 uses stripLeft, 3 stripMiddle and 1 stripRight.
    */
   private static int[] stripLeft;
   private static int[] stripMiddle;
   private static int[] stripRight;
   /**
    * 16x16 variants of the piece tiles, drawn while a finished stack sinks away.
    */
   private static int[] clearedLeft;
   private static int[] clearedMiddle;
   private static int[] clearedRight;
   /**
    * 32x8 label drawn at the bottom-right corner while skipping is possible.
    */
   private int[] skipLabel;

   /**
    * Current PHASE_* value while mode is MODE_PLAY. It only moves forward, except that the skip key
    * jumps straight to PHASE_ENDING. position is the per-phase position counter, read by both
    * run() and paint().
    */
   private int phase;
   private int position;
   /**
    * Set once the pieces start to fall, or in the belly phase once the poses end and the sprites
    * move down.
    */
   private boolean dropStarted;
   /**
    * Counts stacked rows. A landing adds 1, or 2 for a matched pair, which stands two tiles high.
    */
   private int filledRows;
   /**
    * Pieces are 1, 3 or 5, the same values as the three PHASE_* puzzle phases. A piece equal to
    * phase belongs to the current phase; -1 means none.
    */
   private int firstPiece;
   private int secondPiece;
   /**
    * True when both pieces equal phase. The pair then stacks vertically in one column and takes
    * two rows instead of one.
    */
   private boolean matchedPair;
   /**
    * Set once three rows are filled. The stack then sinks, and the phase advances when position
    * passes 64.
    */
   private boolean stackSinking = false;
   /**
    * x of the falling first piece. An unmatched second piece falls at pieceX + 16.
    */
   private int pieceX;
   /**
    * One entry per landing, at index filledRows - 1, with -1 for an empty slot. A matched pair
    * landing on 0 rows is stored at index 1, so index 0 stays -1 and paint() skips it.
    */
   private int[] stackedFirst;
   private int[] stackedSecond;
   /**
    * Cycles 0 to 6. Particles drift outward and upward only on ticks where it is 0, which is one
    * tick in seven.
    */
   private int frameTick;
   /**
    * Starts at 88 and drops by one per title tick. At 85 the thread sleeps, at 50 paint() loads
    * the play art, and at 49 play begins.
    */
   private int titleTimer;
   /**
    * Each holds three 16x16 frames at 0, 256 and 512, taken from the "g", "r" and "b" images.
    */
   private static int[] firstAnimSprites;
   private static int[] thirdAnimSprites;
   private static int[] secondAnimSprites;
   /**
    * Tells paint() to do the one-time loading and drawing of the title or the ending scene.
    */
   private boolean freshScene;
   /**
    * In most phases this is an animation frame from 0 to 2. In the belly phase it counts poses,
    * and in the ending it counts ticks.
    */
   private int animFrame;
   /**
    * In frog and flower paint() runs stepCounter through 1, 2, 0, so animFrame moves only on the
    * paint that finds it at 0, which is every third paint. In face it moves on every paint.
    */
   private int stepCounter;
   private int wrapLimit = 3;
   private static Random random;
   /**
    * spawnNote and spawnBigNote redraw until the new speed differs from this value.
    */
   private int lastSpeed;
   /**
    * spawnNote drops any request whose x is within 3 px of the last accepted one.
    */
   private int lastSpawnX;
   private byte scrollX = 0;
   private long lastTick = System.currentTimeMillis();
   /**
    * Once set, run() and paint() stop queuing run(), which ends the loop. No other state is reset.
    */
   private boolean stopRequested = false;

   Player player;
   VolumeControl volumeControl;
   /**
    * Read from the record store, or 100 by default. A value of 0 makes playMusicMidi do nothing.
    */
   int volume;

   /**
    * Stays true unless the "GEN4" record store could be opened. The skip label and the skip key
    * both need it to be false.
    */
   private boolean firstLaunch;
   /**
    * Note and particle sprites: 4x4, 6x6 and 8x8 sprites, plus 16x16 for the big notes.
    */
   private int[] sprite4;
   private int[] sprite6;
   private int[] sprite8;
   private int[] sprite16;

   /**
    * Only MODE_TITLE and MODE_PLAY are accepted; any other toMode returns without changes. Entering
    * MODE_PLAY frees every particle and note slot but leaves phase as it is.
    */
   private void setMode(int fromMode, int toMode) {
      // The title needs no pools reset. It only arms paint()'s one-time draw and restarts the
      // title countdown.
      if(toMode == MODE_TITLE) {
         this.freshScene = true;
         this.titleTimer = 88;
         this.running = true;
         mode = MODE_TITLE;
      } else {
         if(toMode != MODE_PLAY) {
            return;
         }

         // Each entry into play gets new stacks, so any pieces left from earlier are dropped.
         this.stackedFirst = new int[5];
         this.stackedSecond = new int[5];

         for(int i = 0; i < 5; ++i) {
            this.stackedFirst[i] = -1;
            this.stackedFirst[i] = -1;
         }

         // Frees all 10 particle slots. resetNotes then frees all 24 note slots.
         for(int i = 0; i < 10; ++i) {
            particleX[i] = -1;
            particleY[i] = -1;
            particleDistance[i] = -1;
            particleAngle[i] = -1;
            particleSpin[i] = -1;
         }

         resetNotes();
         this.freshScene = true;
         this.animFrame = 0;
         this.dropStarted = false;
         this.running = true;
         mode = MODE_PLAY;
      }
   }

   /**
    * Only raises the flag. The current tick finishes, and then nothing queues another run().
    */
   public final void requestStop() {
      this.stopRequested = true;
   }

   public final void run() {
      // frame limiter: at most one tick every 30 ms
      long now = System.currentTimeMillis();
      // When a tick comes early, run() re-queues itself without advancing, so the state moves at
      // most once every 30 ms.
      if(now - this.lastTick < 30L) {
         if(!this.stopRequested) {
            this.display.callSerially(this);
         }
         return;
      }
      this.lastTick = now;
      // A false value means paint() is in progress. This call then neither advances nor re-queues;
      // the callSerially at the end of paint() keeps the loop going.
      if(this.running) {
         if(mode == MODE_TITLE) {
            // A skip pressed on the title sets phase to ending. The next title tick therefore goes
            // straight into play in the ending phase, and paint() loads the ending pictures
            // because freshScene is set.
            if(this.phase == PHASE_ENDING) {
               this.freshScene = true;
               this.setMode(MODE_TITLE, MODE_PLAY);
               return;
            }
            --this.titleTimer;
            // The third title tick (88 to 85) blocks the event thread for 2.5 s. The title image
            // already drawn stays on screen during that time.
            if(this.titleTimer == 85) {
               sleep(2500);
            }
            // The paint at titleTimer 50 has already loaded every play sprite, so the switch at 49
            // can draw at once.
            if(this.titleTimer == 49) {
               this.setMode(MODE_TITLE, MODE_PLAY);
               return;
            }
            this.repaint(0, 0, 128, 128);
            if(this.stopRequested) {
               return;
            }
         } else {
            if(mode != MODE_PLAY) {
               return;
            }

            // Set only when the ending completes. It skips both the repaint and the re-queue, so
            // the loop stops.
            boolean finished = false;
            ++this.frameTick;
            if(this.frameTick == 7) {
               this.frameTick = 0;
            }

            // About one tick in four spawns a note at a random x on the bottom edge. The belly
            // phase spawns its own notes in paint().
            if(this.phase != PHASE_BELLY && randomBelow(4) == 0) {
               this.spawnNote(randomBelow(128), 128, false);
            }

            if(this.phase == PHASE_BUILDUP) {
               ++this.animFrame;
               if(this.animFrame == 3) {
                  this.animFrame = 0;
               }

               // The parity of the roll picks the spin direction, and the same roll modulo 360
               // gives the start angle. The particle begins 32 px right of position at y 52, 16 px
               // from its centre, and spawnParticle keeps only about half of these requests.
               int roll = Math.abs(random.nextInt());
               int spin = roll % 2 == 0?4:-4;
               this.spawnParticle(this.position + 32, 52, 16, roll % 360, spin);
               // The buildup runs from position 0 to 244 in steps of 4, which takes 61 ticks. The
               // face phase then starts from -16.
               this.position += 4;
               if(this.position >= 244) {
                  this.position = -16;
                  this.phase = PHASE_FACE;
                  this.filledRows = 0;
                  this.dropStarted = false;
               }
            } else if(this.phase == PHASE_FACE || this.phase == PHASE_FROG || this.phase == PHASE_FLOWER) {
               // The step is 4 below position 20, in frog, or once the drop has begun. Otherwise
               // it is 2 below 48 and 1 from 48. Face, for example, goes -16, -12, …, 20, then 22,
               // …, 48, then 49, …, 56.
               this.position += this.position >= 20 && this.phase != PHASE_FROG && !this.dropStarted?(this.position < 48?2:1):4;
               if(!this.stackSinking) {
                  // Equality tests: position must hit 56 exactly (20 in the frog phase). The steps
                  // above guarantee this from a start of -16 (face) or 0 (frog, flower).
                  if((this.position == 56 && this.phase != PHASE_FROG || this.position == 20 && this.phase == PHASE_FROG) && !this.dropStarted) {
                     this.dropStarted = true;
                     // The drop restarts position at -36, above the screen. From there it counts
                     // up in 4s toward the landing row.
                     this.position = -36;

                     // Draws pairs until at least one piece equals phase. Each piece is 1, 3 or 5,
                     // so one draw succeeds with chance 1 - (2/3)^2 = 5/9.
                     while(this.secondPiece != this.phase && this.firstPiece != this.phase) {
                        this.firstPiece = 2 * randomBelow(3) + 1;
                        this.secondPiece = 2 * randomBelow(3) + 1;
                     }

                     if(this.secondPiece == this.phase && this.firstPiece == this.phase) {
                        this.matchedPair = true;
                        // Every landing target is a multiple of 4 (48, 32, 16, 0, or 92 in frog),
                        // so both -36 and -32 reach it exactly in 4 px steps.
                        this.position = -32;
                     }

                     // The matching piece always falls at x 56. When only the second matches, the
                     // pair starts at 40, so that piece at pieceX + 16 lands at 56.
                     this.pieceX = this.firstPiece == this.phase?56:40;
                  }

                  if(this.dropStarted) {
                     // y of the lowest row: 48, or 92 in frog, which the frog sprites reach by
                     // rising to 108.
                     int landing = 48;
                     if(this.phase == PHASE_FROG) {
                        landing += 44;
                     }

                     // A lone pair lands at landing - 16 * filledRows. A matched pair's top tile
                     // sits 16 above its lower tile, so it lands 16 earlier. For example, in face
                     // with one row filled a lone pair lands at position 32.
                     if(this.position == landing - 16 * this.filledRows && !this.matchedPair || this.position == landing - 16 - 16 * this.filledRows && this.matchedPair) {
                        ++this.filledRows;
                        if(this.matchedPair) {
                           ++this.filledRows;
                        }

                        this.position = -36;
                        this.matchedPair = false;
                        // The slot is filledRows - 1 after the increment. A matched pair therefore
                        // leaves the slot below it at -1.
                        this.stackedFirst[this.filledRows - 1] = this.firstPiece;
                        this.stackedSecond[this.filledRows - 1] = this.secondPiece;
                        this.firstPiece = -1;
                        this.secondPiece = -1;

                        // The next pair is drawn at once with the same rule, so a new pair starts
                        // falling on the next tick.
                        while(this.secondPiece != this.phase && this.firstPiece != this.phase) {
                           this.firstPiece = 2 * randomBelow(3) + 1;
                           this.secondPiece = 2 * randomBelow(3) + 1;
                        }

                        if(this.secondPiece == this.phase && this.firstPiece == this.phase) {
                           this.matchedPair = true;
                           this.position = -32;
                        }

                        this.pieceX = this.firstPiece == this.phase?56:40;
                        // The frog phase ends after a single landing. It spawns four big notes in
                        // a 2x2 grid and jumps to the left-eye phase, with position at -128 so its
                        // sprite enters from beyond the left edge.
                        if(this.phase == PHASE_FROG) {
                           // Blocks the event thread for 40 ms before the frog phase switches.
                           sleep(40);
                           this.spawnBigNote(56, 108);
                           this.spawnBigNote(56, 92);
                           this.spawnBigNote(72, 108);
                           this.spawnBigNote(72, 92);
                           this.phase = PHASE_LEFT_EYE;
                           this.position = -128;
                           // The belly art is no longer drawn. The ending allocates this array
                           // again for its own picture.
                           middleRowSprites = null;

                           for(int i = 0; i < 5; ++i) {
                              this.stackedFirst[i] = -1;
                              this.stackedSecond[i] = -1;
                           }

                           this.filledRows = 0;
                           this.dropStarted = false;
                           this.stackSinking = false;
                           this.matchedPair = false;
                        }
                     }
                  }

                  // Three rows filled. This runs only once, because stackSinking then skips the
                  // whole block.
                  if(this.filledRows >= 3) {
                     this.position = 0;
                     // stackSinking makes paint() draw the stack with the cleared tiles, moving 2
                     // px down per position step.
                     this.stackSinking = true;
                     int top = 72;
                     if(this.phase == PHASE_FROG) {
                        top = 116;
                     }

                     if(this.phase != PHASE_FROG) {
                        for(int i = 0; i < 4; ++i) {
                           this.spawnBigNote(56, top - 16 * i + 16);
                        }
                     }
                  }
               }

               // position restarts at 0 and grows by 4 per tick, so the sinking stack shows for 17
               // ticks before the next phase.
               if(this.stackSinking && this.position > 64) {
                  ++this.phase;
                  this.position = 0;

                  for(int i = 0; i < 5; ++i) {
                     this.stackedFirst[i] = -1;
                     this.stackedSecond[i] = -1;
                  }

                  // Stacks, counters and flags are cleared here, so the next phase starts from an
                  // empty stack.
                  if(this.phase == PHASE_BELLY) {
                     // The buildup art is no longer drawn from the belly phase on, so it is
                     // released together with the cosine table.
                     bottomRowSprites = null;
                     this.cosTable = null;
                  } else if(this.phase == PHASE_ENDING) {
                     // Arms paint()'s one-time loading of the ending pictures.
                     this.freshScene = true;
                     this.position = 0;
                     this.animFrame = 0;
                  }

                  this.filledRows = 0;
                  this.dropStarted = false;
                  this.stackSinking = false;
                  this.matchedPair = false;
               }
            } else if(this.phase == PHASE_BELLY) {
               // 2 px per tick up to 128. While the pose sequence runs, paint() pins position at
               // 64, which holds the phase there.
               this.position += 2;
               if(this.position >= 128) {
                  this.phase = PHASE_FROG;
                  this.position = 0;
                  this.dropStarted = false;
               }
            } else if(this.phase == PHASE_LEFT_EYE) {
               // Runs from -128 in steps of 4 until position passes 544, which takes 169 ticks.
               this.position += 4;
               // Left eye is the only phase that goes to flower, and flower starts from position
               // 0.
               if(this.position > 544) {
                  this.position = 0;
                  this.phase = PHASE_FLOWER;
               }
            } else if(this.phase == PHASE_ENDING) {
               // At one tick per 30 ms or more, the ending lasts at least 6 s before it ends
               // itself at 200 ticks.
               ++this.animFrame;
               ++this.position;
               if(this.animFrame == 200) {
                  finished = true;
                  this.stackedFirst = null;
                  this.stackedSecond = null;
                  stripLeft = null;
                  stripMiddle = null;
                  stripRight = null;
                  clearedLeft = null;
                  clearedMiddle = null;
                  clearedRight = null;
                  firstAnimSprites = null;
                  thirdAnimSprites = null;
                  secondAnimSprites = null;
                  middleRowSprites = null;
                  bottomRowSprites = null;
                  topRowSprites = null;
                  // Every large pixel array is released before the next screen is shown, so that
                  // screen starts without them.
                  this.display.setCurrent(new gameform());
               }
            }

            // Outside the ending a note is freed once it rises above y 0. In the ending it lives
            // on until -90.
            moveNotes(this.phase != PHASE_ENDING?0:-90);

            for(int i = 0; i < 10; ++i) {
               if(particleX[i] != -1) {
                  // The spin is ±4, so one correction is enough to bring the angle back into
                  // 0..359.
                  particleAngle[i] = (short)(particleAngle[i] + particleSpin[i]);
                  if(particleAngle[i] < 0) {
                     particleAngle[i] = (short)(360 + particleAngle[i]);
                  } else if(particleAngle[i] >= 360) {
                     particleAngle[i] = (short)(particleAngle[i] - 360);
                  }

                  if(this.frameTick == 0) {
                     // Both values are cast to byte. They stay small here: the distance starts at
                     // 16 and rises by 1 every seven ticks.
                     particleDistance[i] = (byte)(particleDistance[i] + 1);
                     particleY[i] = (byte)(particleY[i] - 4);
                  }

                  // Converts polar to screen coordinates, with cosine(90 - a) standing in for
                  // sine. For distance 16 at angle 60, cosine gives 500 and 882, so the particle
                  // sits 8 px right and 14 px below its centre.
                  int px = particleX[i] + particleDistance[i] * this.cosine(particleAngle[i]) / 1000;
                  int py = particleY[i] + particleDistance[i] * this.cosine(90 - particleAngle[i]) / 1000;

                  // A particle that has moved more than 50 px out becomes a note at its current
                  // point and frees its slot. A particle still inside the 0..128 square keeps its
                  // slot; any other is freed.
                  if(particleDistance[i] > 50) {
                     this.spawnNote(px, py, false);
                  } else if(px >= 0 && px <= 128 && py >= 0 && py <= 128) {
                     continue;
                  }

                  particleX[i] = -1;
                  particleY[i] = -1;
                  particleDistance[i] = -1;
                  particleAngle[i] = -1;
                  particleSpin[i] = -1;
               }
            }

            if(finished) {
               return;
            }

            this.repaint(0, 0, 128, 128);
            if(this.stopRequested) {
               return;
            }
         }

         this.display.callSerially(this);
      }
   }

   /**
    * Any exception is swallowed, which can leave the music silent with player null. The previous
    * player is stopped and closed first, so only one plays at a time.
    */
   private void playMusicMidi(String initialMusic) {
      if(this.volume != 0) {
         try {
            if(this.player != null) {
               this.player.stop();
               this.player.close();
            }

            this.player = null;
            // The loop count of 1000 makes the MIDI resource repeat almost without end.
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(initialMusic), "audio/midi");
            this.player.realize();
            this.player.setLoopCount(1000);
            this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            this.volumeControl.setLevel(this.volume);
            this.player.start();
         } catch (Exception ex) {
         }
      }
   }

   /**
    * Must run before the canvas is shown. It sets up the display, the volume, the pools and the
    * music, then enters the title mode.
    */
   public RhythmCanvas() {
      setFullScreenMode(true);
      this.display = Display.getDisplay(Lifelimit.getInstance());
      this.spritesPending = true;
      this.running = false;
      this.skipEnabled = false;
      this.firstLaunch = true;
      RecordStore store = null;

      try {
         // With createIfNecessary false, a missing store throws, so the catch sets volume 100 and
         // firstLaunch stays true.
         store = RecordStore.openRecordStore("GEN4", false);
         if(store != null) {
            this.firstLaunch = false;
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            byte[] data = records.nextRecord();
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(bytes);
            // The volume is the first int of the first record the enumeration returns.
            this.volume = input.readInt();
            input.close();
         } else {
            this.volume = 100;
         }

         store.closeRecordStore();
         store = null;
      } catch (Exception ex) {
         this.volume = 100;
      }

      try {
         // A second close covers paths where the first one was not reached. Any exception it
         // throws, including one for a null store, is ignored.
         store.closeRecordStore();
      } catch (Exception ex) {
      }

      random = new Random();
      // Off-screen buffering is done by hand only when the platform does not provide it.
      if(!this.isDoubleBuffered()) {
         this.buffer = Image.createImage(this.getWidth(), this.getHeight());
         this.doubleBuffered = false;
      }

      // Each note is x, y, kind and speed. Slots 0 to 19 are small notes and 20 to 23 are big
      // ones. They hold zeros until setMode(PLAY) sets them to -1.
      notes = new int[24][4];
      particleX = new int[10];
      particleY = new int[10];
      particleDistance = new int[10];
      particleAngle = new short[10];
      particleSpin = new int[10];
      this.sprite4 = new int[16];
      this.sprite6 = new int[36];
      this.sprite8 = new int[64];
      this.sprite16 = new int[256];
      instance = this;

      this.playMusicMidi("/1.mid");

      this.setMode(-1, MODE_TITLE);
   }

   private void spawnNote(int xPos, int yPos, boolean isNarrow) {
      // Besides the x-spacing rule, a request is also dropped when all 20 small slots are busy.
      if(Math.abs(xPos - this.lastSpawnX) > 3) {
         for(int slot = 0; slot < 20; ++slot) {
            if(notes[slot][0] == -1) {
               // Coordinates are cast to byte, and 128 is stored as -128. The first moveNotes step
               // then wraps it to 128 - speed, for example 126 at speed 2, so the note enters at
               // the bottom edge.
               notes[slot][0] = (byte)xPos;
               this.lastSpawnX = xPos;
               notes[slot][1] = (byte)yPos;

               // pick a speed different from the previous one
               // Starting at lastSpeed forces at least one draw. Speeds are 2..4 and never repeat
               // twice in a row.
               int speed = this.lastSpeed;
               while(speed == this.lastSpeed) {
                  speed = randomBelow(3) + 2;
               }

               notes[slot][3] = (byte)speed;
               // The kind is speed + 2 minus 0 or 1, which gives 3 to 6. Narrow notes are forced
               // to 4, and the other notes never keep 4, so only narrow notes get the 8x8 sprite
               // that paint() draws for kind 4.
               notes[slot][2] = (byte)(speed - randomBelow(2) + 2);
               if(isNarrow) {
                  notes[slot][2] = 4;
               }

               if(!isNarrow && notes[slot][2] == 4) {
                  notes[slot][2] = 3;
               }

               this.lastSpeed = speed;
               return;
            }
         }
      }
   }

   /**
    * Uses only slots 20 to 23, with kind always 4 and no x-spacing check. A request is dropped
    * when all four slots are taken.
    */
   private void spawnBigNote(int xPos, int yPos) {
      for(int slot = 20; slot < 24; ++slot) {
         if(notes[slot][0] == -1) {
            notes[slot][0] = (byte)xPos;
            notes[slot][1] = (byte)yPos;

            int speed = this.lastSpeed;
            while(speed == this.lastSpeed) {
               speed = randomBelow(3) + 2;
            }

            this.lastSpeed = speed;
            notes[slot][3] = (byte)speed;
            notes[slot][2] = 4;
            return;
         }
      }
   }

   private void spawnParticle(int xPos, int yPos, int distance, int angle, int spin) {
      // Only about half of all requests are kept, and a kept one goes into the first free slot.
      if(randomBelow(2) == 0) {
         for(int slot = 0; slot < 10; ++slot) {
            if(particleX[slot] == -1) {
               particleX[slot] = (byte)xPos;
               particleY[slot] = (byte)yPos;
               particleDistance[slot] = (byte)distance;
               particleAngle[slot] = (short)angle;
               particleSpin[slot] = (byte)spin;
               return;
            }
         }
      }
   }

   // makes every pixel of the key color transparent by dropping its alpha
   private static void maskColor(int color, int[] pixels, int length) {
      for(int i = 0; i < length; ++i) {
         if(pixels[i] == color) {
            pixels[i] &= 0xffffff;
         }
      }
   }

   /**
    * paint() also advances state: it pins position in the belly phase, steps animFrame and
    * stepCounter, and writes note slots. The paint rate therefore affects the timing.
    */
   public final void paint(Graphics g) {
      // Blocks run() from advancing while the frame is drawn.
      this.running = false;
      Graphics output = null;

      if(!this.doubleBuffered) {
         output = g;
         g = this.buffer.getGraphics();
      }

      // The first paint slices the four note and particle sprites from the top of the "bu" image,
      // then masks them all with the 8x8 sprite's corner color.
      if(this.spritesPending) {
         this.loadImage("bu");
         this.gameSprites.getRGB(this.sprite8, 0, 8, 0, 0, 8, 8);
         this.gameSprites.getRGB(this.sprite6, 0, 6, 8, 0, 6, 6);
         this.gameSprites.getRGB(this.sprite4, 0, 4, 14, 0, 4, 4);
         this.gameSprites.getRGB(this.sprite16, 0, 16, 0, 16, 16, 16);
         int keyColor = this.sprite8[0];
         maskColor(keyColor, this.sprite8, 64);
         maskColor(keyColor, this.sprite6, 36);
         maskColor(keyColor, this.sprite4, 16);
         maskColor(keyColor, this.sprite16, 256);
         this.spritesPending = false;
      }

      if(mode == MODE_TITLE) {
         // The title image is drawn only once and later title paints don't clear the screen, so
         // the dots drawn below pile up.
         if(this.freshScene) {
            this.loadImage("n");
            g.setColor(16777215);
            g.fillRect(0, 0, 128, 128);
            g.drawImage(this.gameSprites, 14, 19, 0);
            this.freshScene = false;
         }

         // From titleTimer 84 on, each paint adds 300 random 3x3 dots in the play background
         // color.
         if(this.titleTimer < 85) {
            g.setColor(16742152);

            for(int i = 0; i < 300; ++i) {
               g.fillRect(randomBelow(125), randomBelow(125), 3, 3);
            }
         }

         // All play art is loaded on this one paint. Each getRGB reads from the sheet of the
         // loadImage just before it, so reordering these lines reads the wrong image.
         if(this.titleTimer == 50) {
            this.loadAnimSprites();
            this.loadImage("tab");
            stripLeft = new int[1040];
            clearedLeft = new int[272];
            stripMiddle = new int[1056];
            clearedMiddle = new int[256];
            stripRight = new int[1040];
            clearedRight = new int[256];
            this.skipLabel = new int[256];
            this.gameSprites.getRGB(this.skipLabel, 0, 32, 0, 80, 32, 8);
            maskColor(this.skipLabel[0], this.skipLabel, 256);
            this.gameSprites.getRGB(clearedLeft, 0, 16, 0, 64, 16, 16);
            maskColor(clearedLeft[0], clearedLeft, 256);
            this.gameSprites.getRGB(clearedMiddle, 0, 16, 16, 64, 16, 16);
            maskColor(clearedMiddle[0], clearedMiddle, 256);
            this.gameSprites.getRGB(clearedRight, 0, 16, 32, 64, 16, 16);
            maskColor(clearedRight[0], clearedRight, 256);
            this.gameSprites.getRGB(stripLeft, 0, 16, 0, 0, 16, 64);
            maskColor(stripLeft[0], stripLeft, 1024);
            this.gameSprites.getRGB(stripMiddle, 0, 16, 16, 0, 16, 64);
            maskColor(stripMiddle[0], stripMiddle, 1024);
            this.gameSprites.getRGB(stripRight, 0, 16, 32, 0, 16, 64);
            maskColor(stripRight[0], stripRight, 1024);
            int[] tile = new int[1088];
            this.loadImage("mi");
            middleRowSprites = new int[12352];
            bottomRowSprites = new int[12352];
            topRowSprites = new int[12352];

            // Column i of the 96x96 "mi" sheet becomes frame i. The sheet rows at y 0, 32 and 64
            // go to the top, middle and bottom arrays.
            for(int i = 0; i < 3; ++i) {
               this.gameSprites.getRGB(tile, 0, 32, 32 * i, 0, 32, 32);
               doubleSize(i, tile, topRowSprites, 32);
               this.gameSprites.getRGB(tile, 0, 32, 32 * i, 32, 32, 32);
               doubleSize(i, tile, middleRowSprites, 32);
               this.gameSprites.getRGB(tile, 0, 32, 32 * i, 64, 32, 32);
               doubleSize(i, tile, bottomRowSprites, 32);
            }

            maskColor(topRowSprites[0], topRowSprites, 12352);
            maskColor(middleRowSprites[0], middleRowSprites, 12352);
            maskColor(bottomRowSprites[0], bottomRowSprites, 12352);
         }
      } else if(mode == MODE_PLAY) {
         // One-time ending setup. The lower 128x34 part of "lipid" is drawn at y 94 only here.
         // Later ending paints clear only down to y 94, so the band at 94..128 keeps what was
         // drawn.
         if(this.phase == PHASE_ENDING && this.freshScene) {
            middleRowSprites = null;
            middleRowSprites = new int[8240];
            this.loadImage("face");
            this.gameSprites.getRGB(middleRowSprites, 0, 103, 0, 0, 103, 80);
            int keyColor = middleRowSprites[0];
            maskColor(keyColor, middleRowSprites, 8240);
            topRowSprites = new int[4480];
            this.loadImage("name");
            this.gameSprites.getRGB(topRowSprites, 0, 128, 0, 0, 128, 35);
            maskColor(topRowSprites[0], topRowSprites, 4480);
            this.freshScene = false;
            bottomRowSprites = null;
            bottomRowSprites = new int[4352];
            this.loadImage("lipid");
            this.gameSprites.getRGB(bottomRowSprites, 0, 128, 0, 32, 128, 34);
            maskColor(keyColor, bottomRowSprites, 4352);
            g.setColor(16742152);
            g.fillRect(0, 94, 128, 34);
            g.drawRGB(bottomRowSprites, 0, 128, 0, 94, 128, 34, true);
            // The same array then receives the upper 128x32 part of "lipid", which later paints
            // draw at the top.
            this.gameSprites.getRGB(bottomRowSprites, 0, 128, 0, 0, 128, 32);
            maskColor(keyColor, bottomRowSprites, 4096);
         }

         g.setColor(16742152);
         // The ending leaves the band below y 94 as it is.
         g.fillRect(0, 0, 128, this.phase != PHASE_ENDING?128:94);

         for(int i = 0; i < 20; ++i) {
            // Notes still at y 0 or below are not drawn, which includes the freshly spawned ones
            // stored as -128.
            if(notes[i][0] != -1 && notes[i][1] > 0 && this.phase != PHASE_ENDING) {
               g.drawRGB(this.sprite6, 0, 6, notes[i][0] + this.scrollX, notes[i][1], 6, 6, true);
            }
         }

         if(this.phase == PHASE_BUILDUP) {
            for(int i = 0; i < 10; ++i) {
               if(particleX[i] != -1) {
                  g.drawRGB(this.sprite4, 0, 4,
                        particleX[i] + particleDistance[i] * this.cosine(particleAngle[i]) / 1000,
                        particleY[i] + particleDistance[i] * this.cosine(90 - particleAngle[i]) / 1000,
                        4, 4, true);
               }
            }
         }

         if(this.phase == PHASE_BUILDUP) {
            if(this.animFrame == 3) {
               this.animFrame = 0;
            }

            // The bob is 30 ± 14, since 1000/70 is 14. Example: position 15 gives cosine(60) = 500,
            // so y is 37.
            int bobY = 30 + this.cosine(this.position * 4) / 70;

            if(this.position >= 0) {
               g.drawRGB(bottomRowSprites, this.animFrame * 4096, 64, this.position, bobY, 64, 64, true);
            } else {
               // Left-edge clipping: for x < 0, skip -x pixels of each row and draw 64 + x wide at
               // x 0. Example: position -10 starts 10 pixels in and draws 54 wide. The 16-wide
               // draws below use the same rule.
               g.drawRGB(bottomRowSprites, this.animFrame * 4096 - this.position, 64, 0, bobY, 64 + this.position, 64, true);
            }

            // Six small sprites follow the big one at fixed lags (35 + 50k, 50 + 70k and 20 + 55k
            // px for k 0 and 1). Each bobs on its own cosine curve and is clipped at the left edge
            // in the same way.
            for(int k = 0; k < 2; ++k) {
               if(this.position - 35 - 50 * k >= 0) {
                  g.drawRGB(secondAnimSprites, 256 * this.animFrame, 16, this.position - 35 - 50 * k, 75 + this.cosine((this.position - 20) / 2) / 90, 16, 16, true);
               } else if(this.position - 35 - 50 * k > -16) {
                  g.drawRGB(secondAnimSprites, 256 * this.animFrame - (this.position - 35 - 50 * k), 16, 0, 75 + this.cosine((this.position - 20) / 2) / 90, 16 + (this.position - 35 - 50 * k), 16, true);
               }

               if(this.position - 50 - 70 * k >= 0) {
                  g.drawRGB(secondAnimSprites, 256 * this.animFrame, 16, this.position - 50 - 70 * k, 51 - 10 * k + this.cosine((this.position - 60) * 2 - 45 * k) / (110 - 30 * k), 16, 16, true);
               } else if(this.position - 50 - 70 * k > -16) {
                  g.drawRGB(secondAnimSprites, 256 * this.animFrame - (this.position - 50 - 70 * k), 16, 0, 51 - 10 * k + this.cosine((this.position - 60) * 2 - 45 * k) / (110 - 30 * k), 16 + (this.position - 50 - 70 * k), 16, true);
               }

               if(this.position - 20 - 55 * k >= 0) {
                  g.drawRGB(secondAnimSprites, 256 * this.animFrame, 16, this.position - 20 - 55 * k, 23 + this.cosine(this.position - 45 - 30 * k) / 120, 16, 16, true);
               } else if(this.position - 20 - 55 * k > -16) {
                  g.drawRGB(secondAnimSprites, 256 * this.animFrame - (this.position - 20 - 55 * k), 16, 0, 23 + this.cosine(this.position - 45 - 30 * k) / 120, 16 + this.position - 20 - 55 * k, 16, true);
               }
            }
         } else if(this.phase == PHASE_BELLY) {
            // Rising part: the sprites are drawn at 128 - position, so they climb from the bottom
            // edge.
            if(this.position < 64) {
               for(int i = 0; i < 5; ++i) {
                  if(offsets[i] >= 0) {
                     g.drawRGB(firstAnimSprites, 0, 16, offsets[i], 128 - this.position + offsets[5 + i], 16, 16, true);
                  } else {
                     // offsets[0] is -2, so this sprite loses its 2 leftmost columns and is drawn
                     // 14 wide at x 0.
                     g.drawRGB(firstAnimSprites, -offsets[i], 16, 0, 128 - this.position + offsets[5 + i], 16 + offsets[i], 16, true);
                  }
               }

               g.drawRGB(middleRowSprites, 8192, 64, 55, 128 - this.position, 64, 64, true);
            } else if(this.position <= 66 && !this.dropStarted) {
               ++this.animFrame;
               this.position = 64;
               int roll = randomBelow(4);
               int spawnX;
               int spawnY;
               if(roll == 0) {
                  spawnX = 10;
                  spawnY = 112;
               } else if(roll == 1) {
                  spawnX = 23;
                  spawnY = 114;
               } else if(roll == 2) {
                  spawnX = 38;
                  spawnY = 116;
               } else {
                  spawnX = 45;
                  spawnY = 113;
               }

               // Each pose also adds a narrow note at one of four fixed spots near the bottom
               // left.
               this.spawnNote(spawnX, spawnY, true);
               int pose = this.animFrame;
               if(pose == 1 || pose == 3 || pose == 5 || pose == 7) {
                  pose = 1;
                  // Pose notes go straight into slot animFrame and overwrite whatever note is
                  // there. They are kind 4, at x 62..101 and y 64..88.
                  notes[this.animFrame][0] = (byte)(62 + randomBelow(40));
                  notes[this.animFrame][1] = (byte)(88 - randomBelow(25));
                  notes[this.animFrame][2] = 4;
                  notes[this.animFrame][3] = (byte)(2 + randomBelow(3));
               } else if(pose == 2 || pose == 6) {
                  pose = 0;
               } else if(pose == 4) {
                  pose = 2;
                  notes[this.animFrame][0] = (byte)(62 + randomBelow(40));
                  notes[this.animFrame][1] = (byte)(88 - randomBelow(25));
                  notes[this.animFrame][2] = 4;
                  notes[this.animFrame][3] = (byte)(2 + randomBelow(3));
               } else if(pose >= 8 && pose <= 13) {
                  pose = 2;
                  if(randomBelow(2) == 0) {
                     notes[this.animFrame][0] = (byte)(62 + randomBelow(40));
                     notes[this.animFrame][1] = (byte)(88 - randomBelow(20));
                     notes[this.animFrame][2] = 4;
                     notes[this.animFrame][3] = (byte)(2 + randomBelow(3));
                  }
               } else if(pose >= 13) {
                  // Past 13 the sequence ends. dropStarted lets position grow again, and the else
                  // branch below draws the sprites moving down.
                  pose = 2;
                  // animFrame is set back to 2 because the drop has started. The next paints skip
                  // this window and use the sinking branch below.
                  this.animFrame = 2;
                  this.dropStarted = true;
                  this.position = 64;
               }

               // At position 64 this y, 128 - position, equals the y of the sinking branch, so the
               // switch causes no jump.
               g.drawRGB(middleRowSprites, pose * 4096, 64, 55, 128 - this.position, 64, 64, true);

               for(int i = 0; i < 5; ++i) {
                  if(offsets[i] >= 0) {
                     g.drawRGB(firstAnimSprites, 256 * pose, 16, offsets[i], this.position + offsets[i + 5], 16, 16, true);
                  } else {
                     g.drawRGB(firstAnimSprites, 256 * pose - offsets[i], 16, 0, this.position + offsets[i + 5], 16 + offsets[i], 16, true);
                  }
               }
            } else {
               g.drawRGB(middleRowSprites, 8192, 64, 55, this.position, 64, 64, true);

               for(int i = 0; i < 5; ++i) {
                  if(offsets[i] >= 0) {
                     g.drawRGB(firstAnimSprites, 0, 16, offsets[i], this.position + offsets[i + 5], 16, 16, true);
                  } else {
                     g.drawRGB(firstAnimSprites, -offsets[i], 16, 0, this.position + offsets[i + 5], 16 + offsets[i], 16, true);
                  }
               }
            }

            // Big notes are drawn with the 16x16 sprite, skipping those at y 0 or above the top.
            for(int i = 20; i < 24; ++i) {
               if(notes[i][1] > 0) {
                  g.drawRGB(this.sprite16, 0, 16, notes[i][0] + this.scrollX, notes[i][1], 16, 16, true);
               }
            }
         } else if(this.phase == PHASE_LEFT_EYE) {
            // Only kind-4 notes are drawn here, with the 8x8 sprite.
            for(int i = 0; i < 20; ++i) {
               if(notes[i][0] != -1 && notes[i][2] == 4) {
                  g.drawRGB(this.sprite8, 0, 8, notes[i][0] + this.scrollX, notes[i][1], 8, 8, true);
               }
            }

            // Forward pass up to 268, with frame 1 at 56 and frame 2 at 68..84. position moves from
            // -128 in steps of 4, so these exact values are reached.
            if(this.position <= 268) {
               if(this.position == 68 || this.position == 72 || this.position == 80 || this.position == 84) {
                  g.drawRGB(topRowSprites, 8192, 64, this.position, 39, 64, 64, true);
               } else if(this.position == 56) {
                  g.drawRGB(topRowSprites, 4096, 64, this.position, 39, 64, 64, true);
               } else if(this.position >= 0) {
                  g.drawRGB(topRowSprites, 0, 64, this.position, 39, 64, 64, true);
               } else if(this.position > -64) {
                  g.drawRGB(topRowSprites, 0 - this.position, 64, 0, 39, 64 + this.position, 64, true);
               }

               // The strips move at 4/5, 3/4 and 5/6 of position, each with a fixed lag. The +16
               // copies draw the neighbouring frame 16 px to the right.
               if(this.position * 4 / 5 - 50 >= 0) {
                  // For example, position 100 puts this strip at 100 * 4 / 5 - 50 = 30.
                  g.drawRGB(stripMiddle, 768, 16, this.position * 4 / 5 - 50, 32, 16, 16, true);
               } else if(this.position * 4 / 5 - 50 > -16) {
                  g.drawRGB(stripMiddle, 768 - (this.position * 4 / 5 - 50), 16, 0, 32, 16 + (this.position * 4 / 5 - 50), 16, true);
               }

               if(this.position * 3 / 4 - 70 >= 0) {
                  g.drawRGB(stripRight, 768, 16, this.position * 3 / 4 - 70, 64, 16, 16, true);
               } else if(this.position * 3 / 4 - 70 > -16) {
                  g.drawRGB(stripRight, 768 - (this.position * 3 / 4 - 70), 16, 0, 64, 16 + (this.position * 3 / 4 - 70), 16, true);
               }

               if(this.position * 5 / 6 - 60 >= 0) {
                  g.drawRGB(stripMiddle, 768, 16, this.position * 5 / 6 - 60, 90, 16, 16, true);
               } else if(this.position * 5 / 6 - 60 > -16) {
                  g.drawRGB(stripMiddle, 768 - (this.position * 5 / 6 - 60), 16, 0, 90, 16 + (this.position * 5 / 6 - 60), 16, true);
               }

               if(this.position * 4 / 5 - 50 + 16 >= 0) {
                  g.drawRGB(stripRight, 256, 16, this.position * 4 / 5 - 50 + 16, 32, 16, 16, true);
               } else if(this.position * 4 / 5 - 50 + 16 > -16) {
                  g.drawRGB(stripRight, 256 - (this.position * 4 / 5 - 50 + 16), 16, 0, 32, 16 + (this.position * 4 / 5 - 50 + 16), 16, true);
               }

               if(this.position * 3 / 4 - 70 + 16 >= 0) {
                  g.drawRGB(stripMiddle, 256, 16, this.position * 3 / 4 - 70 + 16, 64, 16, 16, true);
               } else if(this.position * 3 / 4 - 70 + 16 > -16) {
                  g.drawRGB(stripMiddle, 256 - (this.position * 3 / 4 - 70 + 16), 16, 0, 64, 16 + (this.position * 3 / 4 - 70 + 16), 16, true);
               }

               if(this.position * 5 / 6 - 60 + 16 >= 0) {
                  g.drawRGB(stripMiddle, 256, 16, this.position * 5 / 6 - 60 + 16, 90, 16, 16, true);
               } else if(this.position * 5 / 6 - 60 + 16 > -16) {
                  g.drawRGB(stripMiddle, 256 - (this.position * 5 / 6 - 60 + 16), 16, 0, 90, 16 + (this.position * 5 / 6 - 60 + 16), 16, true);
               }
            } else {
               // Return pass: x is 448 - position. Example: position 380 puts the sprite at 68, and
               // by 544 it is at -96, fully off-screen.
               if(this.position == 380 || this.position == 388 || this.position == 384 || this.position == 392) {
                  // The return pass shows frame 2 at positions 380 to 392 and frame 1 at 276.
                  g.drawRGB(topRowSprites, 8192, 64, 128 - this.position + 320, 39, 64, 64, true);
               } else if(this.position == 276) {
                  g.drawRGB(topRowSprites, 4096, 64, 128 - this.position + 320, 39, 64, 64, true);
               } else if(128 - this.position + 320 >= 0) {
                  g.drawRGB(topRowSprites, 0, 64, 128 - this.position + 320, 39, 64, 64, true);
               } else if(128 - this.position + 320 > -64) {
                  g.drawRGB(topRowSprites, 0 - (128 - this.position + 320), 64, 0, 39, 64 + (128 - this.position + 320), 64, true);
               }

               // The return strips use the inverse ratios on x = 448 - position. At position 544,
               // x is -96, so this strip sits at -120 + 110 = -10 and is drawn 6 px wide.
               if((128 - this.position + 320) * 5 / 4 + 110 >= 0) {
                  g.drawRGB(stripMiddle, 768, 16, (128 - this.position + 320) * 5 / 4 + 110, 32, 16, 16, true);
               } else if((128 - this.position + 320) * 5 / 4 + 110 > -16) {
                  g.drawRGB(stripMiddle, 768 - ((128 - this.position + 320) * 5 / 4 + 110), 16, 0, 32, 16 + ((128 - this.position + 320) * 5 / 4 + 110), 16, true);
               }

               if((128 - this.position + 320) * 4 / 3 + 130 >= 0) {
                  g.drawRGB(stripRight, 768, 16, (128 - this.position + 320) * 4 / 3 + 130, 64, 16, 16, true);
               } else if((128 - this.position + 320) * 4 / 3 + 130 > -16) {
                  g.drawRGB(stripRight, 768 - ((128 - this.position + 320) * 4 / 3 + 130), 16, 0, 64, 16 + ((128 - this.position + 320) * 4 / 3 + 130), 16, true);
               }

               if((128 - this.position + 320) * 6 / 5 + 120 >= 0) {
                  g.drawRGB(stripMiddle, 768, 16, (128 - this.position + 320) * 6 / 5 + 120, 90, 16, 16, true);
               } else if((128 - this.position + 320) * 6 / 5 + 120 > -16) {
                  g.drawRGB(stripMiddle, 768 - ((128 - this.position + 320) * 6 / 5 + 120), 16, 0, 90, 16 + ((128 - this.position + 320) * 6 / 5 + 120), 16, true);
               }

               if((128 - this.position + 320) * 5 / 4 + 110 + 16 >= 0) {
                  g.drawRGB(stripRight, 256, 16, (128 - this.position + 320) * 5 / 4 + 110 + 16, 32, 16, 16, true);
               } else if((128 - this.position + 320) * 5 / 4 + 110 + 16 > -16) {
                  g.drawRGB(stripRight, 256 - ((128 - this.position + 320) * 5 / 4 + 110 + 16), 16, 0, 32, 16 + ((128 - this.position + 320) * 5 / 4 + 110 + 16), 16, true);
               }

               if((128 - this.position + 320) * 4 / 3 + 130 + 16 >= 0) {
                  g.drawRGB(stripMiddle, 256, 16, (128 - this.position + 320) * 4 / 3 + 130 + 16, 64, 16, 16, true);
               } else if((128 - this.position + 320) * 4 / 3 + 130 + 16 > -16) {
                  g.drawRGB(stripMiddle, 256 - ((128 - this.position + 320) * 4 / 3 + 130 + 16), 16, 0, 64, 16 + ((128 - this.position + 320) * 4 / 3 + 130 + 16), 16, true);
               }

               if((128 - this.position + 320) * 6 / 5 + 120 + 16 >= 0) {
                  g.drawRGB(stripMiddle, 256, 16, (128 - this.position + 320) * 6 / 5 + 120 + 16, 90, 16, 16, true);
               } else if((128 - this.position + 320) * 6 / 5 + 120 + 16 > -16) {
                  g.drawRGB(stripMiddle, 256 - ((128 - this.position + 320) * 6 / 5 + 120 + 16), 16, 0, 90, 16 + ((128 - this.position + 320) * 6 / 5 + 120 + 16), 16, true);
               }
            }

            for(int i = 20; i < 24; ++i) {
               if(notes[i][1] > 0) {
                  g.drawRGB(this.sprite16, 0, 16, notes[i][0] + this.scrollX, notes[i][1], 16, 16, true);
               }
            }
         } else if(this.phase == PHASE_ENDING) {
            // If bottomRowSprites is null, the screen gets a plain fill instead.
            if(bottomRowSprites != null) {
               g.drawRGB(bottomRowSprites, 0, 128, 0, 0, 128, 32, true);

               // Only notes between y 0 and 88 are drawn, and the face and name are drawn after
               // them, on top.
               for(int i = 0; i < 20; ++i) {
                  if(notes[i][1] < 88 && notes[i][1] > 0) {
                     g.drawRGB(this.sprite6, 0, 6, notes[i][0] + this.scrollX, notes[i][1], 6, 6, true);
                  }
               }

               g.drawRGB(middleRowSprites, 0, 103, 13, 8, 103, 80, true);
               g.drawRGB(topRowSprites, 0, 128, 0, 86, 128, 35, true);
            } else {
               g.setColor(16742152);
               g.fillRect(0, 0, 128, 128);
            }
         } else if(this.phase == PHASE_FACE || this.phase == PHASE_FROG || this.phase == PHASE_FLOWER) {
            if(this.phase != PHASE_FACE && this.stepCounter != 0) {
               ++this.stepCounter;
               if(this.stepCounter >= this.wrapLimit) {
                  this.stepCounter = 0;
               }
            } else {
               // In flower, frame 0 is held until a 1-in-5 roll, so that phase pauses on its first
               // frame at random.
               if(this.phase != PHASE_FLOWER || this.animFrame != 0 || randomBelow(5) == 1) {
                  ++this.animFrame;
               }

               if(this.animFrame == 3) {
                  this.animFrame = 0;
               }

               ++this.stepCounter;
            }

            // The phase sprite comes in before the drop and then stays at x 56. Face slides in
            // from x 112 - position, frog rises to y 128 - 20 = 108, and flower moves in from the
            // left with the usual clipping.
            if(!this.stackSinking) {
               if(this.phase == PHASE_FACE) {
                  if(!this.dropStarted) {
                     g.drawRGB(secondAnimSprites, 256 * this.animFrame, 16, 112 - this.position, 64, 16, 16, true);
                  } else {
                     g.drawRGB(secondAnimSprites, 256 * this.animFrame, 16, 56, 64, 16, 16, true);
                  }
               }

               if(this.phase == PHASE_FROG) {
                  if(!this.dropStarted) {
                     g.drawRGB(firstAnimSprites, 256 * this.animFrame, 16, 72, 128 - this.position, 16, 16, true);
                  } else {
                     g.drawRGB(firstAnimSprites, 256 * this.animFrame, 16, 72, 108, 16, 16, true);
                     g.drawRGB(firstAnimSprites, 256 * ((this.animFrame + 2) % 3), 16, 56, 108, 16, 16, true);
                  }
               }

               if(this.phase == PHASE_FLOWER) {
                  if(!this.dropStarted) {
                     if(this.position < 0) {
                        g.drawRGB(thirdAnimSprites, 256 * this.animFrame - this.position, 16, 0, 64, 16 + this.position, 16, true);
                     } else {
                        g.drawRGB(thirdAnimSprites, 256 * this.animFrame, 16, this.position, 64, 16, 16, true);
                     }
                  } else {
                     g.drawRGB(thirdAnimSprites, 256 * this.animFrame, 16, 56, 64, 16, 16, true);
                  }
               }
            }

            int row = 0;
            int clip;
            // During the drop in frog this branch always wins. The drawn top runs 20 px ahead of
            // position and stops at 92, the frog landing row.
            if(this.phase == PHASE_FROG && this.dropStarted) {
               clip = 0;
               int top = this.position + 20;
               if(top > 92) {
                  top = 92;
               }

               if(top < 0) {
                  // clip is negative here. For example, top -6 skips 6 rows (96 pixels) of the
                  // frame and draws the remaining 10 rows at y 0.
                  clip = top;
               }

               g.drawRGB(stripMiddle, 768 - 16 * clip, 16, 56, top - clip, 16, 16 + clip, true);
               g.drawRGB(stripMiddle, 256 - 16 * clip, 16, 72, top - clip, 16, 16 + clip, true);
            } else if(!this.matchedPair && this.dropStarted && !this.stackSinking) {
               clip = 0;
               if(this.position > -16) {
                  if(this.position <= 0) {
                     clip = this.position;
                  }

                  if(this.firstPiece == PHASE_FLOWER) {
                     g.drawRGB(stripLeft, 768 - clip * 16, 16, this.pieceX, this.position - clip, 16, 16 + clip, true);
                  } else if(this.firstPiece == PHASE_FROG) {
                     g.drawRGB(stripMiddle, 768 - clip * 16, 16, this.pieceX, this.position - clip, 16, 16 + clip, true);
                  } else if(this.firstPiece == PHASE_FACE) {
                     g.drawRGB(stripRight, 768 - clip * 16, 16, this.pieceX, this.position - clip, 16, 16 + clip, true);
                  }

                  if(this.secondPiece == PHASE_FLOWER) {
                     g.drawRGB(stripLeft, 256 - clip * 16, 16, this.pieceX + 16, this.position - clip, 16, 16 + clip, true);
                  } else if(this.secondPiece == PHASE_FROG) {
                     g.drawRGB(stripMiddle, 256 - clip * 16, 16, this.pieceX + 16, this.position - clip, 16, 16 + clip, true);
                  } else if(this.secondPiece == PHASE_FACE) {
                     g.drawRGB(stripRight, 256 - clip * 16, 16, this.pieceX + 16, this.position - clip, 16, 16 + clip, true);
                  }
               }
            } else if(this.matchedPair && this.dropStarted && !this.stackSinking) {
               clip = 0;
               if(this.position > -16) {
                  if(this.position <= 0) {
                     clip = this.position;
                  }

                  if(this.firstPiece == PHASE_FLOWER) {
                     g.drawRGB(stripLeft, 0 - 16 * clip, 16, this.pieceX, this.position - clip, 16, 16 + clip, true);
                  } else if(this.firstPiece == PHASE_FACE) {
                     g.drawRGB(stripRight, 0 - 16 * clip, 16, this.pieceX, this.position - clip, 16, 16 + clip, true);
                  }
               }

               clip = 0;
               if(this.position + 16 > -16) {
                  if(this.position + 16 <= 0) {
                     clip = this.position + 16;
                  }

                  if(this.secondPiece == PHASE_FLOWER) {
                     g.drawRGB(stripLeft, 512 - 16 * clip, 16, this.pieceX, this.position + 16 - clip, 16, 16 + clip, true);
                  } else if(this.secondPiece == PHASE_FACE) {
                     g.drawRGB(stripRight, 512 - 16 * clip, 16, this.pieceX, this.position + 16 - clip, 16, 16 + clip, true);
                  }
               }
            }

            // row collects the height of the rows already drawn: 1 for a lone pair and 2 for a
            // matched pair. Empty -1 slots add nothing, so a gap left by a matched pair doesn't
            // shift the stack.
            for(int slot = 0; slot < 5; ++slot) {
               if(this.stackedFirst[slot] != -1) {
                  // A pair whose first piece matches phase sits at 56 with its partner at 72.
                  // Otherwise it sits at 40, which puts the matching second piece at 56.
                  int column = this.stackedFirst[slot] == this.phase?56:40;
                  int base = 48;
                  if(this.phase == PHASE_FROG) {
                     base += 44;
                  }

                  if(this.stackedFirst[slot] != this.stackedSecond[slot] && this.dropStarted && !this.stackSinking) {
                     if(this.stackedFirst[slot] == PHASE_FLOWER) {
                        g.drawRGB(stripLeft, 768, 16, column, base - 16 * row, 16, 16, true);
                     } else if(this.stackedFirst[slot] == PHASE_FROG) {
                        g.drawRGB(stripMiddle, 768, 16, column, base - 16 * row, 16, 16, true);
                     } else if(this.stackedFirst[slot] == PHASE_FACE) {
                        g.drawRGB(stripRight, 768, 16, column, base - 16 * row, 16, 16, true);
                     }

                     if(this.stackedSecond[slot] == PHASE_FLOWER) {
                        g.drawRGB(stripLeft, 256, 16, column + 16, base - 16 * row, 16, 16, true);
                     } else if(this.stackedSecond[slot] == PHASE_FROG) {
                        g.drawRGB(stripMiddle, 256, 16, column + 16, base - 16 * row, 16, 16, true);
                     } else if(this.stackedSecond[slot] == PHASE_FACE) {
                        g.drawRGB(stripRight, 256, 16, column + 16, base - 16 * row, 16, 16, true);
                     }

                     ++row;
                  } else if(this.stackedFirst[slot] == this.stackedSecond[slot] && this.dropStarted && !this.stackSinking) {
                     if(this.stackedFirst[slot] == PHASE_FLOWER) {
                        g.drawRGB(stripLeft, 0, 16, column, base - 16 - 16 * row, 16, 16, true);
                     } else if(this.stackedFirst[slot] == PHASE_FROG) {
                        g.drawRGB(stripMiddle, 0, 16, column, base - 16 - 16 * row, 16, 16, true);
                     } else if(this.stackedFirst[slot] == PHASE_FACE) {
                        g.drawRGB(stripRight, 0, 16, column, base - 16 - 16 * row, 16, 16, true);
                     }

                     if(this.stackedSecond[slot] == PHASE_FLOWER) {
                        g.drawRGB(stripLeft, 512, 16, column, base - 16 * row, 16, 16, true);
                     } else if(this.stackedSecond[slot] == PHASE_FROG) {
                        g.drawRGB(stripMiddle, 512, 16, column, base - 16 * row, 16, 16, true);
                     } else if(this.stackedSecond[slot] == PHASE_FACE) {
                        g.drawRGB(stripRight, 512, 16, column, base - 16 * row, 16, 16, true);
                     }

                     row += 2;
                  }
               }
            }

            // Pieces equal to phase are no longer drawn. The rest switch to the cleared sprites
            // and sink 2 px per position step.
            if(this.stackSinking) {
               // The loop above draws nothing while stackSinking is set, so row starts again from
               // 0 here. y grows by 2 * position. For example, row 0 in face reaches y 128 at
               // position 40.
               for(int slot = 0; slot < 5; ++slot) {
                  if(this.stackedFirst[slot] != -1) {
                     int column = this.stackedFirst[slot] == this.phase?56:40;
                     int base = 48;
                     if(this.phase == PHASE_FROG) {
                        base += 44;
                     }

                     if(this.stackedFirst[slot] != this.stackedSecond[slot] && this.dropStarted) {
                        if(this.stackedFirst[slot] == PHASE_FLOWER && this.phase != PHASE_FLOWER) {
                           g.drawRGB(clearedLeft, 0, 16, column, base - 16 * row + 2 * this.position, 16, 16, true);
                        } else if(this.stackedFirst[slot] == PHASE_FROG && this.phase != PHASE_FROG) {
                           g.drawRGB(clearedMiddle, 0, 16, column, base - 16 * row + 2 * this.position, 16, 16, true);
                        } else if(this.stackedFirst[slot] == PHASE_FACE && this.phase != PHASE_FACE) {
                           g.drawRGB(clearedRight, 0, 16, column, base - 16 * row + 2 * this.position, 16, 16, true);
                        }

                        if(this.stackedSecond[slot] == PHASE_FLOWER && this.phase != PHASE_FLOWER) {
                           g.drawRGB(clearedLeft, 0, 16, column + 16, base - 16 * row + 2 * this.position, 16, 16, true);
                        } else if(this.stackedSecond[slot] == PHASE_FROG && this.phase != PHASE_FROG) {
                           g.drawRGB(clearedMiddle, 0, 16, column + 16, base - 16 * row + 2 * this.position, 16, 16, true);
                        } else if(this.stackedSecond[slot] == PHASE_FACE && this.phase != PHASE_FACE) {
                           g.drawRGB(clearedRight, 0, 16, column + 16, base - 16 * row + 2 * this.position, 16, 16, true);
                        }

                        ++row;
                     } else if(this.stackedFirst[slot] == this.stackedSecond[slot] && this.dropStarted) {
                        if(this.stackedFirst[slot] == PHASE_FLOWER && this.phase != PHASE_FLOWER) {
                           g.drawRGB(clearedLeft, 0, 16, column, base - 32 - 16 * row + 2 * this.position, 16, 16, true);
                        } else if(this.stackedFirst[slot] == PHASE_FROG && this.phase != PHASE_FROG) {
                           g.drawRGB(clearedMiddle, 0, 16, column, base - 32 - 16 * row + 2 * this.position, 16, 16, true);
                        } else if(this.stackedFirst[slot] == PHASE_FACE && this.phase != PHASE_FACE) {
                           g.drawRGB(clearedRight, 0, 16, column, base - 32 - 16 * row + 2 * this.position, 16, 16, true);
                        }

                        if(this.stackedSecond[slot] == PHASE_FLOWER && this.phase != PHASE_FLOWER) {
                           g.drawRGB(clearedLeft, 0, 16, column, base - 16 * row + 2 * this.position, 16, 16, true);
                        } else if(this.stackedSecond[slot] == PHASE_FROG && this.phase != PHASE_FROG) {
                           g.drawRGB(clearedMiddle, 0, 16, column, base - 16 * row + 2 * this.position, 16, 16, true);
                        } else if(this.stackedSecond[slot] == PHASE_FACE && this.phase != PHASE_FACE) {
                           g.drawRGB(clearedRight, 0, 16, column, base - 16 * row + 2 * this.position, 16, 16, true);
                        }

                        row += 2;
                     }
                  }
               }
            }

            for(int i = 20; i < 24; ++i) {
               if(notes[i][1] > 0) {
                  g.drawRGB(this.sprite16, 0, 16, notes[i][0] + this.scrollX, notes[i][1], 16, 16, true);
               }
            }
         }

         // In the belly phase the kind-4 pose notes are drawn as 8x8 sprites on top of everything
         // else.
         if(this.phase == PHASE_BELLY) {
            for(int i = 0; i < 20; ++i) {
               if(notes[i][0] != -1 && notes[i][2] == 4) {
                  g.drawRGB(this.sprite8, 0, 8, notes[i][0] + this.scrollX, notes[i][1], 8, 8, true);
               }
            }
         }

         if(this.phase != PHASE_ENDING && this.skipEnabled && !this.firstLaunch) {
            g.drawRGB(this.skipLabel, 0, 32, 95, 119, 32, 8, true);
         }
      }

      // Copies the finished off-screen frame to the real Graphics in a single draw.
      if(!this.doubleBuffered) {
         output.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      this.running = true;

      // Every paint in play enables skipping again. On the title this happens only when position
      // is not 166.
      if(mode != MODE_TITLE || this.position != 166) {
         this.skipEnabled = true;
      }

      if(!this.stopRequested) {
         this.display.callSerially(this);
      }
   }

   /**
    * Subtracts each note's speed from y, with a byte cast that wraps. A note that drops below
    * limit loses its x and y, which frees the slot for the spawn methods.
    */
   private static void moveNotes(int limit) {
      for(int i = 0; i < 24; ++i) {
         if(notes[i][0] != -1) {
            notes[i][1] = (byte)(notes[i][1] - notes[i][3]);
            if(notes[i][1] < limit) {
               notes[i][0] = -1;
               notes[i][1] = -1;
            }
         }
      }
   }

   /**
    * Fills the three animation arrays from "g", "b" and "r". From each image it takes the 16x16
    * frames at x 8, 24 and 40 and places them at 0, 256 and 512. The arrays are longer, but only
    * the first 768 pixels are masked and used.
    */
   private void loadAnimSprites() {
      this.loadImage("g");
      firstAnimSprites = new int[816];
      secondAnimSprites = new int[816];
      thirdAnimSprites = new int[768];
      int[] frame = new int[256];

      for(int i = 0; i < 3; ++i) {
         this.gameSprites.getRGB(frame, 0, 16, 8 + i * 16, 0, 16, 16);
         System.arraycopy(frame, 0, firstAnimSprites, i * 256, 256);
      }

      maskColor(firstAnimSprites[0], firstAnimSprites, 768);
      this.loadImage("b");

      for(int i = 0; i < 3; ++i) {
         this.gameSprites.getRGB(frame, 0, 16, 8 + i * 16, 0, 16, 16);
         System.arraycopy(frame, 0, secondAnimSprites, i * 256, 256);
      }

      maskColor(secondAnimSprites[0], secondAnimSprites, 768);
      this.loadImage("r");

      for(int i = 0; i < 3; ++i) {
         this.gameSprites.getRGB(frame, 0, 16, 8 + 16 * i, 0, 16, 16);
         System.arraycopy(frame, 0, thirdAnimSprites, i * 256, 256);
      }

      maskColor(thirdAnimSprites[0], thirdAnimSprites, 768);
   }

   // scales a size x size tile up 2x into the given 4096-pixel frame slot
   private static void doubleSize(int frame, int[] source, int[] target, int size) {
      for(int row = 0; row < size; ++row) {
         for(int col = 0; col < size; ++col) {
            int pixel = source[size * row + col];
            target[frame * 4096 + size * 4 * row + 2 * col] = pixel;
            target[frame * 4096 + size * 4 * row + 2 * col + 1] = pixel;
            target[frame * 4096 + size * 2 * (2 * row + 1) + 2 * col + 1] = pixel;
            target[frame * 4096 + size * 2 * (2 * row + 1) + 2 * col] = pixel;
         }
      }
   }

   /**
    * Returns cos × 1000 for any integer angle by folding it into (0, 90). From 0 to 89 the index
    * is degrees / 4, so 59 reads the entry for 56 (559). Angles above 90 use -cosine(180 - d): 120
    * gives -500 and 200 gives -939. Negative angles are mirrored, and 0 and 90 return 1000 and 0
    * directly.
    */
   private int cosine(int degrees) {
      if(degrees > 0 && degrees < 90) {
         return this.cosTable[degrees / 4];
      } else if((degrees <= 90 || degrees >= 180) && degrees < 180) {
         if(degrees < 0) {
            return this.cosine(-degrees);
         } else {
            return degrees == 0?1000:0;
         }
      } else {
         return -this.cosine(180 - degrees);
      }
   }

   public final void keyPressed(int keyCode) {
      // Key -11 only stops the music and never reaches the skip logic.
      if(keyCode == -11) {
         this.stopMusic();
         return;
      }
      if(this.skipEnabled && !this.firstLaunch && keyCode == -7) {
         // In the ending a skip counts only after 50 ticks. It then releases the pixel arrays and
         // shows the gameform. An earlier press in the ending does nothing except clear
         // skipEnabled.
         if(mode != MODE_TITLE && this.phase == PHASE_ENDING) {
            if(this.animFrame > 50) {
               this.skipEnabled = false;
               this.stackedFirst = null;
               this.stackedSecond = null;
               stripLeft = null;
               stripMiddle = null;
               stripRight = null;
               clearedLeft = null;
               clearedMiddle = null;
               clearedRight = null;
               firstAnimSprites = null;
               thirdAnimSprites = null;
               secondAnimSprites = null;
               this.skipLabel = null;
               middleRowSprites = null;
               bottomRowSprites = null;
               topRowSprites = null;
               this.display.setCurrent(new gameform());
            }
         } else {
            // From any other phase, skipping jumps to the ending with position and animFrame at 0.
            // The stacks and the note pool are left as they are.
            this.position = 0;
            this.animFrame = 0;
            this.phase = PHASE_ENDING;
         }

         this.skipEnabled = false;
      }
   }

   public static Canvas getInstance() {
      return instance;
   }

   /**
    * Frees all 24 note slots, both the small and the big range.
    */
   private static void resetNotes() {
      for(int i = 0; i < 24; ++i) {
         notes[i][0] = -1;
         notes[i][1] = -1;
         notes[i][2] = -1;
         notes[i][3] = -1;
      }
   }

   /**
    * Blocks the calling thread, which is the event thread when called from run(). An interrupt
    * simply ends the wait early.
    */
   private static void sleep(int duration) {
      try {
         Thread.sleep(duration);
      } catch (InterruptedException ex) {
      }
   }

   /**
    * Returns a value from 0 to n - 1; n must be positive.
    */
   private static int randomBelow(int n) {
      return Math.abs(random.nextInt()) % n;
   }

   /**
    * Returns null on any error, and gameSprites then keeps the previous image. Callers don't check
    * the result, so they go on reading the old sheet.
    */
   private Image loadImage(String imgName) {
      try {
         InputStream stream = this.getClass().getResourceAsStream("/" + imgName + ".ime");
         // The length comes from available(), and a single read must fill it. The data is read at
         // offset 4, which leaves room for the four bytes written below.
         int length = stream.available();
         byte[] data = new byte[length + 4];
         stream.read(data, 4, length);
         stream.close();

         // restore the PNG signature bytes left out of the resource
         data[0] = -119;
         data[1] = 80;
         data[2] = 78;
         data[3] = 71;

         this.gameSprites = Image.createImage(data, 0, length + 4);
         return this.gameSprites;
      } catch (Exception ex) {
         return null;
      }
   }

   /**
    * Ignores every exception, including the case where no player exists.
    */
   public final void stopMusic() {
      try {
         this.player.stop();
         this.player.close();
         this.player = null;
      } catch (Exception ex) {
      }
   }

   /**
    * Sets the level on the current player's VolumeControl only. Errors, such as a missing player,
    * are ignored.
    */
   public final void setVolume(int level) {
      try {
         this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
         this.volumeControl.setLevel(level);
      } catch (Exception ex) {
      }
   }
}
