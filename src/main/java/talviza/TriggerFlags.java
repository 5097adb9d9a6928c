/*
 * Checks sprite 0 against 31 eight-value zones on each update and runs the scripted reaction of a
 * zone that fires: dialogue, flag changes, SlotTable object changes, music, or pausing StageTimer.
 * Before the scan, update may pause StageTimer on its own for some stage, step, flag and object
 * combinations. Hits are counted in hitCount, which all zones share, and a firing stays latched
 * until an update finds the sprite in no zone. Reactions that must wait for an animation or for
 * speech to end are parked in pendingAction and finished on later updates. reset must run before
 * any other call, since it allocates flags.
 */
package talviza;

import talviza.audio.MusicManager;
import talviza.scene.MonkAiController;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Tests Talviza.sprites[0] against a fixed zone table and runs at most one zone action per update. flags
 * holds one-shot state that goes into saves.
 */
public final class TriggerFlags {
    // Eight values per entry: x, y, z, actor mode (-1 = any), hits before firing,
    // range, stage (-1 = any), step (-1 = any)
    private static int[] triggerTable = new int[] {
            164, 27, 2, -1, 50, 1, -1, 0, 
            79, 67, 15, -1, 1, 2, 2, -1, 
            88, 42, 0, 0, 10, 0, 2, 4, 
            79, 69, 15, 1, 1, 0, 3, 0, 
            77, 67, 15, 0, 1, 0, 3, 0, 
            95, 41, 17, -1, 10, 2, -1, -1, 
            97, 42, 24, 2, 10, 0, -1, -1, 
            42, 35, 15, 1, 10, 0, -1, -1, 
            72, 72, 2, -1, 0, 8, 4, 0, 
            136, 168, 2, -1, 20, 3, -1, -1, 
            60, 52, 2, 0, 10, 2, -1, -1, 
            76, 52, 24, -1, 20, 2, -1, -1, 
            34, 108, 24, 2, 10, 1, -1, -1, 
            166, 16, 0, 1, 10, 1, -1, -1, 
            173, 42, 0, 0, 10, 1, -1, -1, 
            153, 63, 2, 0, 10, 1, -1, -1, 
            159, 63, 2, 2, 10, 1, -1, -1, 
            89, 89, 0, -1, 20, 6, -1, -1, 
            168, 167, 0, -1, 20, 6, -1, -1, 
            169, 32, 2, 3, 0, 6, 1, 2, 
            120, 86, 2, 1, 0, 3, -1, -1, 
            194, 164, 0, 0, 10, 3, -1, -1, 
            110, 34, 10, -1, 0, 1, -1, 0, 
            77, 74, 15, 1, 20, 0, -1, -1, 
            136, 70, 2, 1, 20, 0, -1, -1, 
            129, 84, 12, -1, 20, 1, -1, -1, 
            47, 106, 15, 0, 20, 1, -1, -1, 
            65, 106, 15, 2, 20, 1, -1, -1, 
            43, 34, 0, 1, 20, 2, -1, -1, 
            88, 100, 0, -1, 80, 1, -1, -1, 
            88, 96, 0, 1, 0, 0, -1, -1 };

    /**
     * Allocates one flag per named and unnamed slot (51 after class initialization) and clears hit
     * counting and any pending follow-up.
     */
    static void reset() {
        flags = new boolean[slotCount];
        hitCount = 0;
        pendingAction = 0;
        anyHit = false;
    }

    /**
     * Each slot constant below takes the current value and increments it, so this zero must be
     * initialized before them in source order. The static block then adds five trailing slots,
     * leaving it at 51.
     */
    private static int slotCount = 0;

    /**
     * Sets the order in which update tests zones. The static block fills it with 0..30, so the
     * switch on the scan index also matches the table entry.
     */
    private static int[] triggerOrder = new int[31];

    /**
     * Null until reset allocates it; isSet, setFlag, update, save, load and countSet all index it.
     */
    private static boolean[] flags;

    /**
     * Valid indices run from 0 to 50; any other index throws ArrayIndexOutOfBoundsException.
     */
    public static boolean isSet(int index) {
        return flags[index];
    }

    public static void setFlag(int index) {
        flags[index] = true;
    }
    /**
     * flagSlot01 is index 0 and flagSlot02 to flagSlot26 match their numbers. From flagSlot27 on,
     * each name is one below its index, ending with flagSlot44 at 45.
     */
    public static final int flagSlot01 = slotCount++;
    // slot 1 is left without a name
    public static final int flagSlot02 = (slotCount += 2) - 1;
    public static final int flagSlot03 = slotCount++;
    public static final int flagSlot04 = slotCount++;
    public static final int flagSlot05 = slotCount++;
    public static final int flagSlot06 = slotCount++;
    public static final int flagSlot07 = slotCount++;
    public static final int flagSlot08 = slotCount++;
    public static final int flagSlot09 = slotCount++;
    public static final int flagSlot10 = slotCount++;
    public static final int flagSlot11 = slotCount++;
    public static final int flagSlot12 = slotCount++;
    public static final int flagSlot13 = slotCount++;
    public static final int flagSlot14 = slotCount++;
    public static final int flagSlot15 = slotCount++;
    private static final int flagSlot16 = slotCount++;
    public static final int flagSlot17 = slotCount++;
    public static final int flagSlot18 = slotCount++;
    public static final int flagSlot19 = slotCount++;
    public static final int flagSlot20 = slotCount++;
    public static final int flagSlot21 = slotCount++;
    public static final int flagSlot22 = slotCount++;
    public static final int flagSlot23 = slotCount++;
    public static final int flagSlot24 = slotCount++;
    public static final int flagSlot25 = slotCount++;
    private static final int flagSlot26 = slotCount++;
    // slot 27 is left without a name
    public static final int flagSlot27 = (slotCount += 2) - 1;
    public static final int flagSlot28 = slotCount++;
    public static final int flagSlot29 = slotCount++;
    public static final int flagSlot30 = slotCount++;
    public static final int flagSlot31 = slotCount++;
    private static final int flagSlot32 = slotCount++;
    public static final int flagSlot33 = slotCount++;
    public static final int flagSlot34 = slotCount++;
    private static final int flagSlot35 = slotCount++;
    private static final int flagSlot36 = slotCount++;
    private static final int flagSlot37 = slotCount++;
    private static final int flagSlot38 = slotCount++;
    private static final int flagSlot39 = slotCount++;
    private static final int flagSlot40 = slotCount++;
    private static final int flagSlot41 = slotCount++;
    private static final int flagSlot42 = slotCount++;
    private static final int flagSlot43 = slotCount++;
    public static final int flagSlot44 = slotCount++;
    static {
        // trailing slots without a name
        slotCount += 5;
        // The identity order, 0 to 30.
        for (int i = 0; i < 31; i++) {
            triggerOrder[i] = i;
        }
    }
    /**
     * Counts consecutive in-range updates against a zone's maxHits. Several overlapping zones can
     * each add one in the same update.
     */
    private static int hitCount;
    /**
     * 0 means none. 1 waits for the overlay animation, and 2 waits for speech, then calls
     * MonkAiController.clearTarget. 3 does the same as 2, then pauses the timer and fades the
     * music.
     */
    private static int pendingAction;
    /**
     * Set when sprite 0 stood in any eligible zone during this update; if it is still false at the
     * end, counting resets.
     */
    private static boolean anyHit;
    /**
     * Set once a zone fires; it blocks counting and firing until an update with no hit.
     */
    private static boolean hitLatched;

    static void update() {
        anyHit = false;
        // These pause checks run on every update, whether or not any zone is hit. Stage 3 step 4
        // needs flagSlot15 and hasObjects(1, 64); stage 6 step 2 needs flagSlot30 with bits 0x100
        // and 0x20 under index 0, and step 4 needs bits 0x4 and 0x2.
        switch (StageTimer.stage) {
            case 3:
                if (4 == StageTimer.step) {
                    if ((flags[flagSlot15]) && (SlotTable.hasObjects(1, 64))) {
                        StageTimer.paused = true;
                    }
                }
                break;
            case 6:
                if (2 == StageTimer.step) {
                    if ((flags[flagSlot30]) && (SlotTable.hasObjects(0, 0x0100))
                            && (SlotTable.hasObjects(0, 0x0020))) {
                        StageTimer.paused = true;
                    }
                }
                if ((4 == StageTimer.step) && (SlotTable.hasObjects(0, 0x0004))
                        && (SlotTable.hasObjects(0, 0x0002))) {
                    StageTimer.paused = true;
                }
                break;
        }
        int triggerIdx = 0;
        while (triggerIdx < 31) {
            int i = triggerOrder[triggerIdx];
            boolean triggered = false;
            SpriteObject actor = Talviza.sprites[0];
            // Each entry is eight ints, so entry i starts at i*8; entry 5, for example, starts at
            // 40.
            int off = i << 3;
            int posX = triggerTable[(off++)];
            int posY = triggerTable[(off++)];
            int posZ = triggerTable[(off++)];
            int actorMode = triggerTable[(off++)];
            int maxHits = triggerTable[(off++)];
            int hitRange = triggerTable[(off++)];
            int stage = triggerTable[(off++)];
            int step = triggerTable[(off++)];
            if ((stage == -1) || (stage == StageTimer.stage)) {
                if ((step == -1) || (step == StageTimer.step)) {
                    if (posZ == actor.posZ) {
                        int dx;
                        // Adding the range shifts the window to start at 0, so each axis passes
                        // when the distance is at most range. For entry 1 (x 79, range 2), sprite
                        // x 77 gives 0 and passes, while 82 gives 5 > 4 and fails. Range 0 needs
                        // an exact match.
                        if ((dx = actor.posX - posX + hitRange) >= 0) {
                            if (dx <= (hitRange << 1)) {
                                int dy;
                                if ((dy = actor.posY - posY + hitRange) >= 0) {
                                    if (dy <= (hitRange << 1)) {
                                        if ((actorMode == -1) || (actor.mode == actorMode)) {
                                            anyHit = true;
                                            if (!hitLatched) {
                                                // A zone fires on the update after hitCount reaches
                                                // maxHits. With maxHits 10 and one zone in range,
                                                // updates 1–10 count up and the 11th fires; maxHits
                                                // 0 fires at once.
                                                if (hitCount < maxHits) {
                                                    hitCount += 1;
                                                } else if (!Dialogue.speaking) {
                                                    hitLatched = true;
                                                    triggered = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A triggered zone ends the scan through the break after the action switch, so later
            // zones are not tested and at most one reaction runs per update.
            if (!triggered) {
                triggerIdx++;
            } else {
                switch (triggerIdx) {
                    case 0:
                        // Entry 0 fires at any stage on step 0 after 50 hits. At stage 3 it speaks
                        // only while flagSlot10 (set by entries 3 and 4) is clear. At stage 4,
                        // with flagSlot18 (set by entry 8), it plays TRACK_PIANOLA and queues
                        // action 3. At stage 7 it speaks. Every other case, including stages 3 and
                        // 4 when their flag test fails, pauses StageTimer.
                        if (StageTimer.stage == 3) {
                            if (!flags[flagSlot10]) {
                                Dialogue.say(Dialogue.PHRASE_ZONE0_STAGE3);
                                break;
                            }
                        }
                        if (StageTimer.stage == 4) {
                            if (flags[flagSlot18]) {
                                MonkAiController.setScriptMode(0);
                                Dialogue.say(Dialogue.PHRASE_ZONE0_STAGE4);
                                Talviza.music.play(MusicManager.TRACK_PIANOLA);
                                pendingAction = 3;
                                break;
                            }
                        }
                        if (StageTimer.stage == 7) {
                            Dialogue.say(Dialogue.PHRASE_ZONE0_STAGE7);
                        } else {
                            StageTimer.paused = true;
                        }
                        break;
                    case 1:
                        if (!Dialogue.speaking) {
                            Dialogue.say(Dialogue.PHRASE_ZONE1);
                        }
                        break;
                    case 2:
                        // Speaks only when flagSlot08 is set, hasObjects(1, 128) is false and
                        // SlotTable.slots[7].posX is 90.
                        if ((flags[flagSlot08]) && (!SlotTable.hasObjects(1, 128))) {
                            if (SlotTable.slots[7].posX == 90) {
                                Dialogue.say(Dialogue.PHRASE_ZONE2);
                            }
                        }
                        break;
                    case 3:
                    case 4:
                        // Entries 3 and 4 only set flagSlot10, which silences entry 0's stage 3
                        // line.
                        flags[flagSlot10] = true;
                        break;
                    case 5:
                    case 6:
                        if (!SlotTable.hasObjects(1, 64)) {
                            Dialogue.say(Dialogue.PHRASE_ZONE5);
                        }
                        break;
                    case 7:
                        // Gives sprite 1 bit 65536 and speaks; flagSlot16 stops this from
                        // repeating even if the bit is later removed.
                        if (!SlotTable.hasObjects(1, 0x10000)) {
                            if (!flags[flagSlot16]) {
                                Talviza.sprites[1].objects |= 65536;
                                Dialogue.say(Dialogue.PHRASE_ZONE7);
                                flags[flagSlot16] = true;
                            }
                        }
                        break;
                    case 8:
                        // Entry 8 fires on first contact (maxHits 0) at stage 4 step 0 and enables
                        // entry 0's stage 4 branch.
                        if (!flags[flagSlot18]) {
                            flags[flagSlot18] = true;
                        }
                        break;
                    case 9:
                        // With bit 8192 under index 0, it starts overlay animation 4 and defers
                        // the object swap to pendingAction 1. Otherwise a reminder plays only when
                        // flagSlot01 is set and neither 16384 nor 0x20000 is held.
                        if (SlotTable.hasObjects(0, 8192)) {
                            MonkAiController.setScriptMode(0);
                            AnimationOverlay.loadAnimation(4, 100);
                            pendingAction = 1;
                        } else if ((flags[flagSlot01]) && (!SlotTable.hasObjects(0, 16384))) {
                            if (!SlotTable.hasObjects(0, 0x20000)) {
                                Dialogue.say(Dialogue.PHRASE_ZONE9);
                            }
                        }
                        break;
                    case 10:
                        // The first visit holding 16384 consumes it, calls setSlotPosition(14, 60,
                        // sprite 0's posY, 8) and sets pickupDelay to 64. The inner break skips
                        // the reminder, which plays only while flagSlot24 is clear.
                        if (SlotTable.hasObjects(0, 16384)) {
                            if (!flags[flagSlot24]) {
                                flags[flagSlot24] = true;
                                Dialogue.say(Dialogue.PHRASE_ZONE10_ITEM);
                                SlotTable.removeObjects(0, 16384);
                                SlotTable.setSlotPosition(14, 60, Talviza.sprites[0].posY, 8);
                                Talviza.sprites[0].pickupDelay = 64;
                                break;
                            }
                        }
                        if ((!flags[flagSlot24])) {
                            Dialogue.say(Dialogue.PHRASE_ZONE10);
                        }
                        break;
                    case 11:
                        if ((!flags[flagSlot26]) && (!SlotTable.hasObjects(0, 2048))
                                && (SlotTable.hasObjects(0, 131072))
                                && (SlotTable.hasObjects(1, 65536))) {
                            sayOnce(flagSlot26, Dialogue.PHRASE_ZONE11);
                        }
                        break;
                    case 12:
                        // flagSlot34 silences this zone. Otherwise the first line plays once, then
                        // a second line plays once, but only at stage 7.
                        if (flags[flagSlot34]) {
                            break;
                        }
                        if (!flags[flagSlot32]) {
                            sayOnce(flagSlot32, Dialogue.PHRASE_ZONE12);
                        }
                        else if ((!flags[flagSlot33]) && (StageTimer.stage == 7)) {
                            sayOnce(flagSlot33, Dialogue.PHRASE_ZONE12_STAGE7);
                        }
                        break;
                    case 13:
                        Dialogue.say(Dialogue.PHRASE_ZONE13);
                        break;
                    case 14:
                        Dialogue.say(Dialogue.PHRASE_ZONE14);
                        break;
                    case 15:
                    case 16:
                        Dialogue.say(Dialogue.PHRASE_ZONE15);
                        break;
                    case 17:
                        // Each phase's line plays once, and phase 0 also needs flagSlot01; other
                        // phases do nothing.
                        switch (GameState.phase) {
                            case 0:
                                if (flags[flagSlot01]) {
                                    sayOnce(flagSlot38, Dialogue.PHRASE_ZONE17_PHASE0);
                                }
                                break;
                            case 1:
                                sayOnce(flagSlot39, Dialogue.PHRASE_ZONE17_PHASE1);
                                break;
                            case 2:
                                sayOnce(flagSlot40, Dialogue.PHRASE_ZONE17_PHASE2);
                        }
                        break;
                    case 18:
                        if (flags[flagSlot01]) {
                            // Acts only when flagSlot01 is set and sprite 1's startY is 1000.
                            // mainSetting 0 and 2 each get a one-shot line, and 2 also needs
                            // flagSlot05.
                            if (Talviza.sprites[1].startY == 1000) {
                                switch (GameState.mainSetting) {
                                    case 0:
                                        sayOnce(flagSlot36, Dialogue.PHRASE_ZONE18_SETTING0);
                                        break;
                                    case 2:
                                        if (flags[flagSlot05]) {
                                            sayOnce(flagSlot37, Dialogue.PHRASE_ZONE18_SETTING2);
                                        }
                                        break;
                                }
                            }
                        }
                        break;
                    case 19:
                        if ((flags[flagSlot01])) {
                            sayOnce(flagSlot35, Dialogue.PHRASE_ZONE19);
                        }
                        break;
                    case 20:
                        if (StageTimer.stage < 6) {
                            Dialogue.say(Dialogue.PHRASE_ZONE20);
                        }
                        break;
                    case 21:
                        Dialogue.say(Dialogue.PHRASE_ZONE21);
                        break;
                    case 22:
                        sayOnce(flagSlot41, Dialogue.PHRASE_ZONE22);
                        break;
                    case 23:
                        sayOnce(flagSlot42, Dialogue.PHRASE_ZONE23);
                        break;
                    case 24:
                        if (Talviza.sprites[3].speedX != 17) {
                            sayOnce(flagSlot43, Dialogue.PHRASE_ZONE24);
                        }
                        break;
                    case 25:
                        Dialogue.say(Dialogue.PHRASE_ZONE25);
                        break;
                    case 26:
                        Dialogue.say(Dialogue.PHRASE_ZONE26);
                        break;
                    case 27:
                        Dialogue.say(Dialogue.PHRASE_ZONE27);
                        break;
                    case 28:
                        Dialogue.say(Dialogue.PHRASE_ZONE28);
                        break;
                    case 29:
                        // Entries 29 and 30 act only at steps 2 and 4. Entry 29 needs 80 hits
                        // within range 1 of (88,100); it then places sprite 1, speaks, plays
                        // TRACK_ORIGINAL and queues action 2.
                        if ((StageTimer.step != 2)&&(StageTimer.step != 4)) {
                            break;
                        }
                        MonkAiController.setScriptMode(0);
                        SpriteObject.setActorState(Talviza.sprites[1], 88, 97, 0, 3);
                        Dialogue.say(Dialogue.PHRASE_ZONE29);
                        Talviza.music.play(MusicManager.TRACK_ORIGINAL);
                        pendingAction = 2;
                        break;
                    case 30:
                        // Entry 30 needs mode 1 exactly at (88,96). It stops the music, calls
                        // clearRoute(1), places sprite 1 and restarts music for the current state.
                        if ((StageTimer.step != 2)&&(StageTimer.step!=4)) {
                            break;
                        }
                        Talviza.music.stopCurrent();
                        Talviza.clearRoute(1);
                        SpriteObject.setActorState(Talviza.sprites[1], 90, 95, 0, 1);
                        Talviza.music.playForState();
                }
                break;
            }
        }
        // Follow-ups run on every update, whether or not a zone fired, and clear themselves when
        // done.
        switch (pendingAction) {
            case 1:

                // Waits for the animation started by entry 9, then swaps bit 8192 for 16384 under
                // index 0.
                if (AnimationOverlay.getAnimTicks() == 0) {
                    Dialogue.say(Dialogue.PHRASE_ANIMATION_DONE);
                    SlotTable.removeObjects(0, 8192);
                    SlotTable.addObjects(0, 16384);
                    MonkAiController.clearTarget();
                    pendingAction = 0;
                }
                break;
            case 2:
                if (!Dialogue.speaking) {
                    MonkAiController.clearTarget();
                    pendingAction = 0;
                }
                break;
            case 3:
                // Like case 2, but it also pauses StageTimer and fades the music with 0.2f,
                // completing entry 0's stage 4 branch.
                if (!Dialogue.speaking) {
                    MonkAiController.clearTarget();
                    StageTimer.paused = true;
                    Talviza.music.fadeOut(0.2f);
                    pendingAction = 0;
                }
        }
        // Leaving every zone clears the count and the latch, so re-entering counts from 0.
        if (!anyHit) {
            hitCount = 0;
            hitLatched = false;
        }
    }

    /**
     * The flag is set only when Dialogue.say returns true, so a refused line is tried again the
     * next time the zone fires.
     */
    private static void sayOnce(int slot, int phrase) {
        if ((!flags[slot]) && (Dialogue.say(phrase))) {
            flags[slot] = true;
        }
    }

    /**
     * Writes every flag, then anyHit, hitLatched and hitCount, which with 51 slots is 53 booleans
     * and one int. Adding or removing a slot changes this format. Errors are printed, not thrown.
     */
    public static void save(DataOutputStream dataOutputStream) {
        try {
            for (int i=0;i<flags.length;i++) {
                dataOutputStream.writeBoolean(flags[i]);
            }

            dataOutputStream.writeBoolean(anyHit);
            dataOutputStream.writeBoolean(hitLatched);
            dataOutputStream.writeInt(hitCount);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads in save's order into the existing flags array, whose length sets how many booleans are
     * read. If an exception occurs, values already read stay and the rest keep their old values.
     */
    public static void load(DataInputStream dataInputStream) {
        try {
            for (int i=0;i<flags.length;i++) {
                flags[i] = dataInputStream.readBoolean();
            }

            anyHit = dataInputStream.readBoolean();
            hitLatched = dataInputStream.readBoolean();
            hitCount = dataInputStream.readInt();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts across all 51 slots, unnamed ones included.
     */
    public static int countSet() {
        int count = 0;

        for (int i=0;i<flags.length;i++) {
            if (flags[i]) {
                count++;
            }
        }

        return count;
    }
}
