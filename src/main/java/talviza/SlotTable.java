/*
 * Tracks 18 pickable objects, each a SpriteObject in slots whose status links it to
 * spriteStates[34 + i]. Every actor records the objects it holds as bits in its objects mask, with
 * bit i standing for slot i. initSlots must run before loadInitialState, which places the objects
 * from initData. Each updateSlots call lets sprites 0 to 16 take at most one wanted object in
 * reach each, refreshes door masks, may show a hint, and redraws the slot bar when sprite 0's or
 * sprite 1's set changed. save and load persist tick and all 18 objects in the same order.
 */
package talviza;

import talviza.audio.SoundBank;
import talviza.scene.MonkAiController;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SlotTable {
    /**
     * Graphic index per slot. initSlots copies it into the slot's sprite state, where drawSlots
     * reads it to find the icon's rectangle.
     */
    static final byte[] slotIcons;
    /**
     * Box (0 to 8) of the slot bar that each slot's icon is drawn in, at x = 71 + 20 * box.
     * Several slots share a box (slots 2, 12 and 15 all use box 0), and shared icons are drawn in
     * slot order, later over earlier.
     */
    private static int[] slotBoxes = new int[]{2, 3, 0, 1, 8, 8, 8, 7, 8, 8, 4, 4, 0, 5, 5, 0, 6, 5};
    // One row per object: slot, direction, x, y, z, carrier (-1 = none)
    private static int[] initData = new int[]{
            0, 1, 0, 0, 0, -1,
            1, 0, 74, 185, 4, -1,
            2, 0, 0, 0, 0, 0,
            3, 1, 0, 0, 0, -1,
            4, 0, 0, 0, 0, -1,
            5, 0, 0, 0, 0, -1,
            6, 0, 0, 0, 11, -1,
            7, 0, 8, 8, 2, -1,
            8, 1, 0, 0, 0, 8,
            9, 1, 0, 0, 0, 10,
            10, 1, 89, 181, 6, -1,
            11, 1, 0, 0, 0, -1,
            12, 1, 0, 0, 0, -1,
            13, 1, 85, 157, 6, -1,
            14, 1, 0, 0, 0, -1,
            15, 1, 125, 72, 8, -1,
            16, 1, 42, 33, 19, -1,
            17, 1, 0, 0, 0, -1
    };
    public static SpriteObject[] slots;
    /**
     * Counter used by checkTimeout, saved and loaded with the slots.
     */
    public static int tick;

    static {
        byte[] icons = new byte[18];
        icons[0] = 1;
        icons[1] = 3;
        icons[2] = 2;
        icons[3] = 5;
        icons[4] = 4;
        icons[5] = 6;
        icons[6] = 7;
        icons[8] = 8;
        icons[9] = 9;
        icons[10] = 10;
        icons[11] = 11;
        icons[12] = 12;
        icons[13] = 13;
        icons[14] = 14;
        icons[15] = 15;
        icons[16] = 16;
        icons[17] = 17;
        slotIcons = icons;
    }

    /**
     * Drops an object at (x, y, z), free of any carrier and with mode 0, before the slot objects
     * are projected again.
     */
    public static void setSlotPosition(int slot, int x, int y, int z) {
        SpriteObject actor = slots[slot];
        actor.carried = false;
        actor.takenThisFrame = false;
        actor.carrier = 0;
        actor.posX = x;
        actor.posY = y;
        actor.posZ = z;
        actor.mode = 0;
        Talviza.projectSlotObjects();
    }

    /**
     * Replaces the slots array with 18 fresh objects and gives each state 34 + i a 4x12 size and
     * its icon. states must therefore hold at least 52 entries.
     */
    static void initSlots(int mode, ActorState[] states) {
        slots = new SpriteObject[18];
        for (int i = 0; i < 18; i++) {
            slots[i] = new SpriteObject();
            slots[i].takenThisFrame = false;
            slots[i].carried = false;
            slots[i].carrier = 0;
            slots[i].status = (byte) (i + 34);
            states[34 + i].width = 4;
            states[34 + i].height = 12;
            states[34 + i].graphic = slotIcons[i];
        }
    }

    /**
     * Reads initData six values per object, 108 values in all, so 18 objects. The first value
     * picks the slot, so rows need not be in slot order. A carrier of -1 leaves the object free,
     * while any other value marks it carried by that sprite index.
     */
    static void loadInitialState() {
        tick = 0;
        int i = 0;
        for (int entry = 0; entry < 108; entry += 6) {
            int slot = initData[i++];
            slots[slot].carried = false;
            slots[slot].takenThisFrame = false;
            slots[slot].mode = initData[i++];
            slots[slot].posX = initData[i++];
            slots[slot].posY = initData[i++];
            slots[slot].posZ = initData[i++];
            int carrier = initData[i++];
            if (carrier != -1) {
                slots[slot].carried = true;
                slots[slot].carrier = (byte) carrier;
            }
        }
    }

    /**
     * Unless currentActor is carried, shows currentState at the projected screen position, 2
     * pixels up and with depth minus 8. currentActor and currentState must already point at the
     * same object.
     */
    static void placeCursor() {
        if (!((Talviza.currentActor).carried)) {
            (Talviza.currentState).visible = true;
            (Talviza.currentState).active = true;
            (Talviza.currentState).screenX = Talviza.screenX;
            (Talviza.currentState).screenY = Talviza.screenY - 2;
            (Talviza.currentState).depth = Talviza.depth - 8;
        }
    }

    static void updateSlots() {
        int playerObjects = Talviza.sprites[0].objects;
        int companionObjects = Talviza.sprites[1].objects;
        for (int actorIndex = 0; actorIndex < 17; actorIndex++) {
            SpriteObject actor = Talviza.sprites[actorIndex];
            // pickupDelay counts down on each call, and the pickup check runs only when it drops
            // from 0 to -1, after which it is put back to 0. A pickup sets it to 32, so the next
            // attempt comes on the 33rd call after it.
            if (--(actor.pickupDelay) == -1) {
                actor.pickupDelay++;
                // objects the actor wants but does not hold yet
                int missing = (actor.wantedObjects ^ actor.objects) & actor.wantedObjects;
                // Slots are tried from 0 upward, and the loop stops at the first object taken. For
                // example, wanted 0b101 with objects 0b001 leaves missing 0b100, so only slot 2 is
                // tried.
                for (int slot = 0; slot < 18; slot++) {
                    int bit = 1 << slot;
                    if ((missing & bit) != 0) {
                        Talviza.currentActor = slots[slot];
                        Talviza.currentState = Talviza.spriteStates[Talviza.currentActor.status];
                        boolean taken;
                        check:
                        if ((Talviza.currentActor).takenThisFrame) {
                            taken = false;
                        } else {
                            int objectX = (Talviza.currentActor).posX;
                            int objectY = (Talviza.currentActor).posY;
                            int objectZ = (Talviza.currentActor).posZ;
                            // A carried object is reached at its carrier's position, and only by
                            // actors with canTakeFromOthers.
                            if ((Talviza.currentActor).carried) {
                                if (!actor.canTakeFromOthers) {
                                    taken = false;
                                    break check;
                                }
                                objectX = (Talviza.sprites[((Talviza.currentActor).carrier)]).posX;
                                objectY = (Talviza.sprites[((Talviza.currentActor).carrier)]).posY;
                                objectZ = (Talviza.sprites[((Talviza.currentActor).carrier)]).posZ;
                            }
                            int heightDiff;
                            // To be in reach, the object must be 0 to 6 above the actor and
                            // exactly two direction steps ahead. If directionSteps for the actor's
                            // mode were (1, 0), an actor at (10, 20) would reach only (12, 20).
                            if ((heightDiff = objectZ - actor.posZ) < 0 || heightDiff > 6) {
                                taken = false;
                            } else if (objectX != actor.posX + 2 * Talviza.directionSteps[actor.mode << 1]) {
                                taken = false;
                            } else if (objectY != actor.posY + 2 * Talviza.directionSteps[(actor.mode << 1) + 1]) {
                                taken = false;
                            } else {
                                if ((Talviza.currentActor).carried) {
                                    // The bit is toggled off the carrier's mask and set on the
                                    // taker's, so the object moves from one holder to the other.
                                    Talviza.sprites[((Talviza.currentActor).carrier)].objects = ((Talviza.sprites[((Talviza.currentActor).carrier)]).objects ^ bit);
                                }
                                // An object shown on screen is marked removed, and depth ordering
                                // is reset.
                                if ((Talviza.currentState).active) {
                                    (Talviza.currentState).visible = true;
                                    (Talviza.currentState).removed = true;
                                    Talviza.resetDepth();
                                }
                                (Talviza.currentActor).carrier = actor.status;
                                (Talviza.currentActor).carried = true;
                                (Talviza.currentActor).takenThisFrame = true;
                                actor.pickupDelay = 32;
                                actor.objects |= bit;
                                if (Talviza.isInGrid()) {
                                    SoundBank.playVoice(SoundBank.SOUND_SLOT_3);
                                }
                                taken = true;
                            }
                        }
                        if (taken) {
                            break;
                        }
                    }
                }
            }
        }
        // The loop leaves currentActor on the last object tried; with space pressed and autoMove
        // on, it is pointed back at sprite 0.
        if (KeyInput.spacePressed && MonkAiController.autoMove) {
            Talviza.currentActor = Talviza.sprites[0];
        }
        DoorManager.refreshDoorMasks();
        // XOR with the earlier value leaves the bits that changed this pass, including any changed
        // by refreshDoorMasks
        playerObjects ^= Talviza.sprites[0].objects;
        companionObjects ^= Talviza.sprites[1].objects;
        // The hint fires when slot 8's bit changed for sprite 0 in this pass and sprite 0 now
        // holds it, that is, when it has just gained slot 8.
        if ((playerObjects & 256) != 0 && hasObjects(0, 256)) {
            Dialogue.say(Dialogue.hintMessage);
        }
        if (playerObjects != 0 || companionObjects != 0) {
            // Only sprite 0's mask is passed here, because drawSlots adds sprite 1's itself.
            drawSlots(Talviza.sprites[0].objects);
        }
        for (int slot = 0; slot < 18; slot++) {
            (slots[slot]).takenThisFrame = false;
        }
    }

    /**
     * While sprite 0 holds slot 0's object but not slot 1's, tick advances once per call. On every
     * 256th call, when the low byte wraps to 0, sprite 0's targetZ becomes twice
     * spriteStates[0].depth, moveStep becomes -2, and the timeout message is shown. tick is not
     * reset here.
     */
    static void checkTimeout() {
        if (hasObjects(0, 1)) {
            if (!hasObjects(0, 2)) {
                if ((++tick & 0xFF) == 0) {
                    (Talviza.sprites[0]).targetZ = Talviza.spriteStates[0].depth << 1;
                    MonkAiController.moveStep = -2;
                    Talviza.inGame = true;
                    Dialogue.sayNow(Dialogue.timeoutMessage);
                }
            }
        }
    }

    /**
     * True only if every bit of mask is held, so a mask of 0 always gives true.
     */
    public static boolean hasObjects(int actorIndex, int mask) {
        return (Talviza.sprites[actorIndex].objects & mask) == mask;
    }

    /**
     * Each of these three mutators flags a redraw and plays the slot sound, even when no bit
     * changes.
     */
    public static void removeObjects(int actorIndex, int mask) {
        Talviza.sprites[actorIndex].objects &= ~mask;
        Talviza.redrawPending = true;
        SoundBank.playVoice(SoundBank.SOUND_SLOT_3);
    }

    public static void addObjects(int actorIndex, int mask) {
        Talviza.sprites[actorIndex].objects |= mask;
        Talviza.redrawPending = true;
        SoundBank.playVoice(SoundBank.SOUND_SLOT_3);
    }

    /**
     * The set mask is applied before the clear mask, so a bit present in both ends up cleared.
     */
    public static void changeObjects(int actorIndex, int setMask, int clearMask) {
        Talviza.sprites[actorIndex].objects |= setMask;
        Talviza.sprites[actorIndex].objects &= ~clearMask;
        Talviza.redrawPending = true;
        SoundBank.playVoice(SoundBank.SOUND_SLOT_3);
    }

    /**
     * First blanks all nine 16x16 boxes at x 71, 91, ..., 231 and y 188, then draws every icon in
     * the union of sprite 0's and sprite 1's masks.
     */
    public static void drawSlots(int objects) {
        int shown = objects | Talviza.sprites[1].objects;
        int slotX = 71;
        for (int box = 0; box < 9; box++) {
            Talviza.currentGraphics.setClip(slotX, 188, 16, 16);
            Talviza.currentGraphics.setColor(Color.BLACK);
            Talviza.currentGraphics.fillRect(slotX, 188, 16, 16);
            slotX += 20;
        }
        for (int slot = 0; slot < 18; slot++) {
            if ((shown & (1 << slot)) != 0) {
                // frameRects holds four ints per graphic (x, y, width, height), hence << 2; the
                // whole image is shifted so that rectangle lands at slotX, drawY and the clip
                // keeps only it
                int rect = Talviza.spriteStates[34 + slot].graphic << 2;
                int srcX = Talviza.frameRects[rect];
                int srcY = Talviza.frameRects[rect + 1];
                int width = Talviza.frameRects[rect + 2];
                int height = Talviza.frameRects[rect + 3];
                int drawY = 188;
                slotX = 71 + slotBoxes[slot] * 20;
                // Icons in box 8 get their own vertical offsets: slot 8 moves down 6, slot 5 up 4,
                // slot 6 down 1, and the others stay put.
                if (slotBoxes[slot] == 8) {
                    int offsetY = 0;
                    switch (1 << slot) {
                        case 256:
                            offsetY = 6;
                            break;
                        case 32:
                            offsetY = -4;
                            break;
                        case 64:
                            offsetY = 1;
                            break;
                    }
                    drawY = 188 + offsetY;
                }
                Talviza.currentGraphics.setClip(slotX, drawY, width, height);
                Talviza.currentGraphics.drawImage(Talviza.spriteSheet, slotX - srcX, drawY - srcY, null);
            }
        }
    }

    /**
     * Writes tick and then the 18 objects, the order load reads them in. Errors are printed rather
     * than thrown, so a failed load can leave the objects partly updated.
     */
    static void save(DataOutputStream dos) {
        try {
            dos.writeInt(tick);
            for (int i = 0; i < 18; i++) SaveState.writeActor(slots[i], dos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void load(DataInputStream dis) {
        try {
            tick = dis.readInt();
            for (int i = 0; i < 18; i++) SpriteObject.readActor(slots[i], dis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
