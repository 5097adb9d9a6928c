package talviza;

import talviza.audio.SoundBank;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Owns the 17 doors; door idx always uses sprite state idx + SPRITE_COUNT in Talviza.spriteStates.
 */
public final class DoorManager {
   /**
    * Door count, and also the offset of the doors' states in spriteStates, so slots 17..33 belong
    * to doors 0..16.
    */
   private static final int SPRITE_COUNT = 17;
   /** Number of steps drawn per actor kind. */
   private static int[] frameCounts = { 3, 3, 4, 4, 3, 0 };
   /** Distance within which a sprite makes an actor turn, per actor kind. */
   private static int[] stepRange = { 2, 2, 4, 4, 2, 2 };
   /**
    * Three ints per actor kind (doorKind 0..5), stored as width, height, graphic; kind 2
    * reads entries 6..8, which are 0x08, 0x36, 0x15.
    */
   private static int[] frameTiles = {0x06, 0x28, 0x13, 0x06, 0x28, 0x14, 0x08, 0x36, 0x15, 0x0a, 0x30,
                                       0x16, 0x06, 0x28, 0x17, 0x06, 0x28, 0x18};
   /** Initial actor state, 9 ints per actor: doorBit, mode, posX, posY, posZ, reversed, fixed, open, doorKind */
   private static int[] defaultState = { 0x01, 0x01, 0x61, 0x37, 0x02, 0x01, 0x00, 0x00, 0x00,
                                          0x02, 0x02, 0xb7, 0x1e, 0x02, 0x01, 0x00, 0x00, 0x00,
                                          0x04, 0x01, 0x5e, 0x88, 0x02, 0x00, 0x00, 0x00, 0x00,
                                          0x08, 0x03, 0x9e, 0x28, 0x02, 0x01, 0x00, 0x00, 0x00,
                                          0x10, 0x03, 0x80, 0x26, 0x04, 0x00, 0x00, 0x00, 0x03,
                                          0x20, 0x03, 0x3c, 0x61, 0x02, 0x00, 0x01, 0x01, 0x05,
                                          0x40, 0x03, 0x5e, 0x93, 0x08, 0x01, 0x00, 0x00, 0x01,
                                          0x80, 0x01, 0x5f, 0xb5, 0x08, 0x01, 0x00, 0x00, 0x01,
                                          0x200, 0x02, 0x5d, 0xaf, 0x08, 0x01, 0x00, 0x00, 0x01,
                                          0x400, 0x02, 0xaa, 0x1e, 0x02, 0x01, 0x00, 0x00, 0x00,
                                          0x800, 0x00, 0x84, 0x80, 0x02, 0x00, 0x00, 0x00, 0x02,
                                          0x1000, 0x02, 0x8b, 0x80, 0x02, 0x01, 0x00, 0x00, 0x02,
                                          0x2000, 0x02, 0xc8, 0x1e, 0x02, 0x01, 0x00, 0x00, 0x00,
                                          0x4000, 0x01, 0x5f, 0x2a, 0x11, 0x01, 0x00, 0x00, 0x04,
                                          0x8000, 0x01, 0x5f, 0x2b, 0x18, 0x01, 0x00, 0x00, 0x04,
                                          0x20000, 0x00, 0x66, 0x40, 0x02, 0x00, 0x00, 0x00, 0x00,
                                          0x40000, 0x03, 0x60, 0x44, 0x00, 0x01, 0x00, 0x00, 0x00 };
   /** Per-direction offset tables (4 directions * 12 signed bytes). */
   private static byte[] directionTableA;
   /**
    * Same 4 x 12 layout as directionTableA, with different offsets for kind 2.
    */
   private static byte[] directionTableB;
   /**
    * Same 4 x 12 layout as directionTableA, with different offsets for kind 3.
    */
   private static byte[] directionTableC;
   /**
    * Indexed by doorKind; must stay six long in step with frameCounts, stepRange and the sound
    * tables.
    */
   private static byte[][] directionTables;
   /** Trigger table: per entry a trigger mask followed by two {flag byte index, bits} pairs (17 entries * 5 ints). */
   static final int[] wallTable = { 0x01, 0x35, 0x01, 0x36, 0x04, 0x02, 0x1b, 0x08, 0x2b, 0x02,
                                      0x04, 0x85, 0x01, 0x86, 0x04, 0x08, 0x29, 0x01, 0x2a, 0x04,
                                      0x10, 0x27, 0x01, 0x28, 0x04, 0x20, 0x53, 0x08, 0x63, 0x02,
                                      0x40, 0x95, 0x01, 0x96, 0x04, 0x80, 0xb5, 0x01, 0xb6, 0x04,
                                      0x200, 0xa5, 0x08, 0xb5, 0x02, 0x400, 0x1a, 0x08, 0x2a, 0x02,
                                      0x800, 0x78, 0x08, 0x88, 0x02, 0x2000, 0x1c, 0x08, 0x2c, 0x02,
                                      0x4000, 0xf5, 0x01, 0xf6, 0x04, 0x8000, 0xfd, 0x01, 0xfe, 0x04,
                                      0x10000, 0x26, 0x10, 0xf6, 0x20, 0x20000, 0x36, 0x08, 0x46, 0x02,
                                      0x40000, 0x45, 0x01, 0x46, 0x04 };
   /** Sound ids played when an actor turns on, per actor kind. */
   private static int[] turnOnSounds = { SoundBank.SOUND_DOOR_OPEN, SoundBank.SOUND_DOOR_OPEN, SoundBank.SOUND_DOOR_OPEN_2,
                                          SoundBank.SOUND_DOOR_OPEN_3, SoundBank.SOUND_DRAG_1, -1 };
   /** Sound ids played when an actor turns off, per actor kind. */
   private static int[] turnOffSounds = { SoundBank.SOUND_DOOR_CLOSE, SoundBank.SOUND_DOOR_CLOSE, SoundBank.SOUND_DOOR_CLOSE_2,
                                           SoundBank.SOUND_DOOR_CLOSE_3, SoundBank.SOUND_DRAG_2, -1 };
   /** Direction table of the actor being processed. */
   static byte[] currentTable;
   public static SpriteObject[] doors;
   /** Reference to the Talviza instance. */
   static Talviza game;

   static {
      // One 12-byte row per mode 0..3: bytes 0-1 screen offset for the camera direction, 2-3 slot
      // offset, 4-6 screen offset for the actor direction, 7 zero means flipped, 8-9 slot offset,
      // 10-11 cellX/cellY step per marked cell.
      directionTableA = new byte[] {
         2, 0, 0, -1, -1, -34, 1, 1, 0, 0, 1, 0,
         0, -4, -1, -1, -1, -42, 0, 0, 0, 0, 0, -1,
         -2, 0, -1, 0, -5, -42, 0, 1, 0, 0, -1, 0,
         0, 4, 0, 0, -5, -34, 1, 0, 1, 1, 0, 1
      };
      directionTableB = new byte[] {
         2, 0, 0, -1, 1, -42, 1, 1, 0, 0, 1, 0,
         0, -4, -1, -1, 1, -56, 0, 0, 0, 0, 0, -1,
         -3, 0, -1, 1, -6, -56, 0, 1, 0, 0, -1, 0,
         0, 4, 0, 0, -6, -42, 1, 0, 1, 1, 0, 1
      };
      directionTableC = new byte[] {
         2, 0, 0, -1, -2, -36, 1, 1, 0, 0, 1, 0,
         0, -4, -1, -1, 8, -50, 0, 0, 0, 0, 0, -1,
         -3, 0, -1, 1, -8, -50, 0, 1, 0, 0, -1, 0,
         0, 4, 0, 0, -8, -36, 1, 0, 1, 1, 0, 1
      };

      // Kinds 0, 1, 4 and 5 share table A.
      directionTables = new byte[][] {
         directionTableA,
         directionTableA,
         directionTableB,
         directionTableC,
         directionTableA,
         directionTableA
      };
   }

   /** Initialize the actor table with default state. */
   static void initDoors() {
      // Replaces the whole array, so any earlier actor references become stale; positions and
      // modes are set later by loadDoors.
      doors = new SpriteObject[SPRITE_COUNT];
      for(int idx = 0; idx < SPRITE_COUNT; idx++) {
         doors[idx] = new SpriteObject();
         doors[idx].doorBit = 0;
         doors[idx].open = false;
         doors[idx].fixed = false;
         doors[idx].reversed = false;
         doors[idx].turned = false;
         // Records the actor's slot number (17..33) as a byte.
         doors[idx].status = (byte) (idx + SPRITE_COUNT);
      }
   }

   /** Load animation frame definitions for all actor sprite slots. */
   static void updateSpriteFrames() {
      // Needs doors filled and every doorKind in 0..5, or the frameTiles lookup goes out of
      // bounds.
      for(int idx = 0; idx < SPRITE_COUNT; idx++) {
         int kind = doors[idx].doorKind;
         Talviza.spriteStates[idx + SPRITE_COUNT].width = frameTiles[kind * 3];
         Talviza.spriteStates[idx + SPRITE_COUNT].height = frameTiles[kind * 3 + 1];
         Talviza.spriteStates[idx + SPRITE_COUNT].graphic = frameTiles[kind * 3 + 2];
      }
   }

   /** Load initial actor state from defaultState array. */
   static void loadDoors() {
      // Advances 9 per actor, so defaultState must hold exactly 17 * 9 = 153 entries in the field
      // order listed on it.
      int ptr = 0;
      for(int idx = 0; idx < SPRITE_COUNT; idx++) {
         doors[idx].doorBit = defaultState[ptr++];
         doors[idx].mode = defaultState[ptr++];
         doors[idx].posX = defaultState[ptr++];
         doors[idx].posY = defaultState[ptr++];
         doors[idx].posZ = defaultState[ptr++];
         doors[idx].reversed = defaultState[ptr++] != 0;
         doors[idx].fixed = defaultState[ptr++] != 0;
         doors[idx].open = defaultState[ptr++] != 0;
         doors[idx].doorKind = defaultState[ptr++];
         // Same slot setup as updateSpriteFrames, done here so each actor's frames follow its
         // newly loaded doorKind.
         int kind = doors[idx].doorKind;
         Talviza.spriteStates[idx + SPRITE_COUNT].width = frameTiles[kind * 3];
         Talviza.spriteStates[idx + SPRITE_COUNT].height = frameTiles[kind * 3 + 1];
         Talviza.spriteStates[idx + SPRITE_COUNT].graphic = frameTiles[kind * 3 + 2];
      }
   }

   /** Sets actor 5 to mode 2 and lamp setting 0. */
   public static void holdDoor5Open() {
      // State is set before reloadRoom runs so that it already sees the new mode and flags.
      doors[0x5].mode = 2;
      doors[0x5].reversed = false;
      doors[0x5].fixed = true;
      doors[0x5].open = true;
      GameState.setLampSetting(0);
      Talviza.instance.reloadRoom();
   }

   /** Sets actor 7 to mode 0. */
   static void holdDoor7Open() {
      doors[0x7].mode = 0;
      doors[0x7].reversed = false;
      doors[0x7].fixed = true;
      doors[0x7].open = true;
      Talviza.instance.reloadRoom();
   }

   /** Sets actor 7 to mode 1. */
   static void releaseDoor7() {
      doors[0x7].mode = 1;
      doors[0x7].reversed = true;
      doors[0x7].fixed = false;
      doors[0x7].open = false;
      Talviza.instance.reloadRoom();
   }

   /**
    * Clears the fixed flag of actor 5, sets lamp setting 1 and plays a sound
    * when the current code is 0x1c or 0x1d.
    */
   public static void releaseDoor5() {
      doors[0x5].fixed = false;
      GameState.setLampSetting(1);
      Talviza.instance.reloadRoom();
      // The sound plays only for codes 0x1c and 0x1d; the fixed flag and lamp setting change for
      // every code.
      int lookupChar = GameState.toCode(Talviza.roomIndex);
      if(lookupChar == 0x1c || lookupChar == 0x1d) {
         SoundBank.playVoice(SoundBank.SOUND_GATE);
      }
   }

   /**
    * Update visual state based on actor flags.
    * Manages sprite visibility bits based on actor state.
    */
   static void refreshDoorMasks() {
      // Both words restart from fixed base values each call, so bits set on an earlier call do not
      // carry over.
      Talviza.sprites[0].doorMask = 0x21c28;
      Talviza.sprites[1].doorMask = 0x31c28;
      if(doors[0x7].fixed) {
         // Bit 0x80 from this check goes only on sprite 1; addDoorBits always sets both sprites.
         Talviza.sprites[1].doorMask |= 0x80;
      }
      if(TriggerFlags.isSet(TriggerFlags.flagSlot14)) {
         addDoorBits(0x10);
      }
      if(SlotTable.hasObjects(0x0, 0x100)) {
         addDoorBits(0x4);
      }
      if(SlotTable.hasObjects(0x0, 0x10)) {
         addDoorBits(0x1);
      }
      if(SlotTable.hasObjects(0x0, 0x20)) {
         addDoorBits(0x80);
      }
      if(SlotTable.hasObjects(1, 0x40)) {
         addDoorBits(0xc000);
      } else {
         Talviza.sprites[1].doorMask &= ~0xc000;
         Talviza.sprites[0].doorMask &= ~0xc000;
      }
   }

   /** Set sprite bits on both player sprites. */
   private static void addDoorBits(int bits) {
      Talviza.sprites[1].doorMask |= bits;
      Talviza.sprites[0].doorMask |= bits;
   }

   /**
    * Marks the door's cells in tileMask with tileId, from the current cell on.
    * Advances the cell along the direction table for the current mode.
    */
   static void markCells(int tileId) {
      // Uses the table of the current sprite's kind, not currentTable, so it also works outside
      // updateDoors.
      byte[] tableB = directionTables[Talviza.currentActor.doorKind];
      // Kind 5 has a count of 0, so it never writes a cell.
      int steps = frameCounts[Talviza.currentActor.doorKind];
      if(!Talviza.isInGrid()) return;
      for(int idx = 0; idx < steps; idx++) {
         // The buffer is 24 cells wide; writing starts at cellX/cellY and leaves them advanced
         // past the last cell written.
         Talviza.tileMask[Talviza.cellY * 24 + Talviza.cellX] = (byte) tileId;
         Talviza.cellX += tableB[Talviza.currentActor.mode * 12 + 10];
         Talviza.cellY += tableB[Talviza.currentActor.mode * 12 + 11];
      }
   }

   /**
    * Places the current door on screen and marks its cells.
    */
   private static void positionDoor() {
      // The camera row supplies bytes 0-3 and the actor's own direction row supplies bytes 4-9;
      // both read currentTable, so it must match currentActor.
      int cameraIdx = Talviza.relativeDir(3);
      Talviza.currentState.pixelOffsetX += currentTable[cameraIdx * 12 + 2];
      Talviza.currentState.pixelOffsetY += currentTable[cameraIdx * 12 + 3];
      int actorIdx = Talviza.relativeDir(Talviza.currentActor.mode);
      Talviza.currentState.screenX = Talviza.screenX + currentTable[cameraIdx * 12] + currentTable[(0xc * actorIdx) + 0x4];
      Talviza.currentState.screenY = Talviza.screenY + currentTable[cameraIdx * 12 + 1] + currentTable[(0xc * actorIdx) + 0x5];
      Talviza.currentState.depth = Talviza.depth + currentTable[(0xc * actorIdx) + 0x6];
      Talviza.currentState.visible = Talviza.forceRefresh | Talviza.currentActor.turned;
      Talviza.currentState.active = true;
      // Byte 7 of the direction row is 0 exactly when the sprite is drawn flipped.
      Talviza.currentActor.flipped = currentTable[(0xc * actorIdx) + 0x7] == 0;
      Talviza.currentState.pixelOffsetX += currentTable[(0xc * actorIdx) + 0x8];
      Talviza.currentState.pixelOffsetY += currentTable[(0xc * actorIdx) + 0x9];
      markCells(0xf);
   }

   /**
    * Turns and places all doors.
    * Handles direction changes and animation.
    */
   static void updateDoors() {
      for(int idx = 0; idx < SPRITE_COUNT; idx++) {
         // currentActor, currentState and currentTable are globals read by isNear, tryTurn,
         // markCells and positionDoor, so all three must be set first.
         Talviza.currentActor = doors[idx];
         Talviza.currentState = Talviza.spriteStates[idx + SPRITE_COUNT];
         currentTable = directionTables[Talviza.currentActor.doorKind];
         // Cleared every pass; only a turn that is not blocked leaves it true for this frame.
         Talviza.currentActor.turned = false;
         // Actors with fixed set skip all turning and are only positioned.
         if(!Talviza.currentActor.fixed) {
            // Bit 0x10 is always allowed; the door's doorBit selects which bits matter. An
            // actor whose doorBit is 0x10 always gets mask 0x10.
            int adjMask = (Talviza.triggerMask | 0x10) & Talviza.currentActor.doorBit;
            outer:
            {
               // Check the two player sprites first
               for(int half = 0; half < 2; half++) {
                  // Sprites 0 and 1 win first: if neither carries a masked bit and either is
                  // within 2 cells on each axis, the actor turns counterclockwise.
                  if(((Talviza.sprites[half].doorMask | Talviza.sprites[half ^ 1].doorMask) & adjMask) == 0
                          && isNear(Talviza.sprites[half], 2)) {
                     if(!tryTurn(false)) {
                        // A blocked turn drops the movement keys so the blocked move does not
                        // continue.
                        KeyInput.wPressed = false;
                        KeyInput.downPressed = false;
                        KeyInput.upPressed = false;
                        KeyInput.rightHeld = false;
                        KeyInput.leftHeld = false;
                     }
                     break outer;
                  }
               }
               for(int j = 0; j < SPRITE_COUNT; j++) {
                  // isInGrid reads currentActor, so sprite j is swapped in for that check and
                  // the actor restored before isNear runs.
                  SpriteObject tempSprite = Talviza.currentActor;
                  Talviza.currentActor = Talviza.sprites[j];
                  if(Talviza.isInGrid()) {
                     Talviza.markTile(Talviza.currentActor.type);
                  }
                  Talviza.currentActor = tempSprite;
                  // The first sprite carrying a masked bit within the kind's stepRange turns the
                  // actor clockwise and ends the search.
                  if((Talviza.sprites[j].doorMask & adjMask) != 0
                          && isNear(Talviza.sprites[j], stepRange[Talviza.currentActor.doorKind])) {
                     tryTurn(true);
                     break outer;
                  }
               }
               // No trigger found: fall back to counterclockwise; this does nothing when open
               // is already false.
               tryTurn(false);
            }
         }
         // A frame index of -1 hides the slot instead of drawing it.
         if(Talviza.projectActor() != -1) {
            positionDoor();
         } else {
            Talviza.currentState.active = false;
         }
         // Copied in both branches, so a hidden slot still keeps the sprite's flip state.
         Talviza.currentState.flipped = Talviza.currentActor.flipped;
      }
   }

   /**
    * Test whether a sprite is within the given distance of the current sprite on all three axes.
    * @param targetActor sprite to test against
    * @param dist maximum distance per axis
    * @return true if within range, false if not
    */
   private static boolean isNear(final SpriteObject targetActor, int dist) {
      // Range is inclusive on each axis: with dist 2, a difference of 2 passes and 3 fails. Z is
      // tested first.
      int zDist;
      // The < 0 test catches Math.abs(Integer.MIN_VALUE), which stays negative.
      if((zDist = Math.abs(targetActor.posZ - Talviza.currentActor.posZ)) < 0 || zDist > dist) {
         return false;
      }
      int xDist;
      if((xDist = Math.abs(targetActor.posX - Talviza.currentActor.posX)) < 0 || xDist > dist) {
         return false;
      }
      int yDist;
      if((yDist = Math.abs(targetActor.posY - Talviza.currentActor.posY)) < 0 || yDist > dist) {
         return false;
      }
      return true;
   }

   /**
    * Try to turn actor in a direction; test collision.
    * Tests collision in the new direction and reverts if blocked.
    * @param clockwise If true, turns clockwise; otherwise counterclockwise
    * @return false if the turn was blocked and reverted, true otherwise
    */
   private static boolean tryTurn(boolean clockwise) {
      // open holds which of two states the actor is in, true after a clockwise turn; asking for
      // the state it is already in returns true and changes nothing.
      if(clockwise) {
         if(Talviza.currentActor.open) {
            return true;
         }
      } else {
         if(!Talviza.currentActor.open) {
            return true;
         }
      }
      // The new state is set before the collision test and is reverted below if the turn is
      // blocked.
      Talviza.currentActor.open = clockwise;
      Talviza.currentActor.turned = true;
      markCells(Talviza.currentActor.posZ - Talviza.floorOf(Talviza.currentActor.posZ));
      int direction = clockwise ? 1 : -1;
      // reversed reverses the sense of rotation; & 3 wraps the mode, so mode 0 minus 1 gives 3.
      Talviza.currentActor.mode = Talviza.currentActor.reversed ? ((Talviza.currentActor.mode - direction) & 3) : ((Talviza.currentActor.mode + direction) & 3);  // the mod 4 operation to wrap around 360 degrees
      // Away from the player the turn is accepted with no collision test and no sound.
      if(Talviza.isInGrid()) {
         // Checks the cells after the first; kind 5 gives -1, so the loop is skipped and the turn
         // always succeeds.
         int iterations = frameCounts[Talviza.currentActor.doorKind] - 1;
         int collision = 0;
         for(int idx = 0; idx < iterations; idx++) {
            Talviza.cellX += currentTable[Talviza.currentActor.mode * 12 + 10];
            Talviza.cellY += currentTable[Talviza.currentActor.mode * 12 + 11];
            try {
               // Any cell with a bit in 0xf0 blocks; values below 0x10, such as tile 0xf, never
               // do.
               if((Talviza.tileMask[Talviza.cellY * 24 + Talviza.cellX] & 0xf0) != 0) {
                  collision = 1;
                  break;
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }
         if(collision == 0) {
            if(clockwise) {
               SoundBank.playVoice(turnOnSounds[Talviza.currentActor.doorKind]);
            } else {
               SoundBank.playVoice(turnOffSounds[Talviza.currentActor.doorKind]);
            }
            return true;
         } else {
            // Undoes every change from the turn: state, turned, and the mode step, applied in
            // the opposite direction.
            Talviza.currentActor.open = !clockwise;
            Talviza.currentActor.turned = false;
            Talviza.currentActor.mode = Talviza.currentActor.reversed ? ((Talviza.currentActor.mode + direction) & 3) : ((Talviza.currentActor.mode - direction) & 3);  // the mod 4 operation to wrap around 360 degrees
            markCells(Talviza.currentActor.posZ);
            return false;  // collision detected, revert turn
         }
      } else {
         return true;
      }
   }

   /**
    * Places all doors on screen.
    */
   static void positionDoors() {
      // Same positioning as the end of updateDoors, with no turning and no flip copy.
      for(int idx = 0; idx < SPRITE_COUNT; idx++) {
         Talviza.currentActor = doors[idx];
         Talviza.currentState = Talviza.spriteStates[idx + SPRITE_COUNT];
         currentTable = directionTables[Talviza.currentActor.doorKind];
         if(Talviza.projectActor() != -1) {
            positionDoor();
         } else {
            Talviza.currentState.active = false;
         }
      }
   }

   /**
    * Apply trigger flags to flagBytes.
    * Parses wall table entries, applying bit masks based on trigger flags.
    */
   static void applyTriggers(int triggerBits) {
      // Requires currentActor to be set; only trigger bits present in triggerMask or that actor's
      // startX count.
      int active = triggerBits & (Talviza.triggerMask | Talviza.currentActor.startX);
      // 0x11 = 17 entries of 5 ints, which must match the 85 ints in wallTable.
      for(int entry = 0; entry < 0x11; entry++) {
         int entryOffset = entry * 0x5;
         int wallMask = wallTable[entryOffset];
         for(int half = 0; half < 2; half++) {
            // Pair 0 uses entry ints 1-2 and pair 1 uses ints 3-4; the byte indexes go up to 0xfe,
            // so flagBytes needs at least 255 entries.
            int siblingIdx = wallTable[entryOffset + (half << 1) + 0x1];
            byte oldSiblingValue = Talviza.exitTable[siblingIdx];
            int newMask = wallTable[entryOffset + (half << 1) + 0x2];
            int result = wallMask & active;
            // Bits of 0x10 or more invert the test, so those bits are cleared while the trigger is
            // inactive rather than active.
            if(newMask >= 0x10) {
               result ^= wallMask;
            }
            // Example: entry 0 has mask 0x01 and byte 0x35 with bits 0x01. When bit 0x01 is
            // active, flagBytes[0x35] loses bit 0x01; otherwise it gains it.
            if(result != 0) {
               Talviza.exitTable[siblingIdx] = (byte) (oldSiblingValue &~ newMask);
            } else {
               Talviza.exitTable[siblingIdx] = (byte) (oldSiblingValue | newMask);
            }
         }
      }
   }

   /** Write all 17 actors to DataOutputStream. */
   static void writeDoors(DataOutputStream dos) {
      // Actors are written in index order; an exception stops the remaining actors and is only
      // printed.
      try {
         for(int idx = 0; idx < SPRITE_COUNT; idx++) {
            SaveState.writeActor(doors[idx], dos);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /** Read all 17 actors from DataInputStream. */
   static void readDoors(DataInputStream dis) {
      // The stream must hold the actors in the order writeDoors wrote them.
      try {
         for(int idx = 0; idx < SPRITE_COUNT; idx++) {
            SpriteObject.readActor(doors[idx], dis);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
}
