/*
 * Keeps the per-actor fields of the game's sprites, plus static helpers that share a few class
 * fields. loadImage reads a PNG resource, scales the RGB bytes of its palette chunk by
 * colorScales, rewrites that chunk's CRC-32 and decodes the bytes into an Image. runStepActions
 * acts only when StageTimer.step differs from StageTimer.handledStep, then runs the sounds, wipes,
 * placements and scene starts chosen by step and stage. startFadeIn or startFadeOut set the fade
 * fields that each drawFade call advances and paints until stopFade. loadGame reads one slot of
 * SaveState.saveBuffer in a fixed order and hands each of 17 sprites to readActor.
 */
package talviza;

import talviza.scene.CloisterScene;
import talviza.scene.DailyRoutine;
import talviza.scene.FollowerController;
import talviza.scene.GuardBehavior;
import talviza.scene.MonkAiController;
import talviza.scene.OpeningSequence;
import talviza.scene.RoutineBase;
import talviza.scene.SceneDirector;
import talviza.scene.ScriptSceneHandler;
import talviza.scene.ScriptoriumScene;
import talviza.audio.SoundBank;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.swing.ImageIcon;

/**
 * Holds the per-actor fields used in Talviza.sprites, along with static helpers. The helpers tint
 * images through the palette, run one-off stage step actions, draw a full-screen fade overlay and
 * restore a saved game.
 */
public class SpriteObject {
    /**
     * Red, green and blue multipliers at indexes 0, 1 and 2. loadImage reads them for every
     * palette entry, so they must be set before any image is loaded.
     */
    static float[] colorScales;
    /**
     * RGB colour of the overlay, stored with its top eight bits cleared so drawFade can put the
     * alpha there.
     */
    static int fadeColor;
    /**
     * Amount fadeAlpha changes on each drawFade call while a fade is active.
     */
    static int fadeSpeed;
    /**
     * Current overlay alpha, kept within 0 to 255 by the clamps in drawFade.
     */
    static int fadeAlpha;
    /**
     * True when drawFade raises fadeAlpha toward 255, false when it lowers it toward 0.
     */
    static boolean fadingIn;
    /**
     * Decides whether drawFade paints at all. The start methods set it and only stopFade clears
     * it, so after a fade finishes the overlay is still drawn at its end alpha.
     */
    static boolean fadeActive;
    /**
     * True from a start call until drawFade clamps fadeAlpha at its end value. stopFade does not
     * change it.
     */
    static boolean fadeRunning;
    static int lightWidth;
    static int lightHeight;
    static int lampWidth;
    static int lampHeight;
    public static Image lightImage;
    public static Image lampImage;

    /**
     * Set together with the position by setActorState, and runStepActions also puts sprite 0
     * straight into mode 2.
     */
    public int mode;

    public int posX;

    public int posY;

    public int posZ;

    public int speedX;

    public int speedY;

    public boolean descending;

    public boolean visible;

    public boolean active;

    public boolean flipped;

    public int drawOffsetX;

    public int drawOffsetY;

    public int type;

    public int ammo;

    public boolean dead;

    /**
     * runStepActions clears this to 0 for sprite 3 when stage 3 reaches step 1.
     */
    public int objects;

    /**
     * Used as a bit set: runStepActions ORs in 8 or 1 for sprite 0 and leaves the other bits as
     * they are.
     */
    public int wantedObjects;

    public int pickupDelay;

    public int doorMask;

    public byte[] frameTable;

    public int width;

    public int height;

    public int routeBitCount;

    public boolean paused;

    public byte routeByte;

    public int routeByteIndex;

    /**
     * Not restored by readActor, and neither are routeByte, routeByteIndex, routeBitCount, ammo, paused, status,
     * doorKind, weight, rank, pathPoints or frameTable.
     */
    public byte[] routeBytes = new byte[48];

    public int startX;

    public int startY;

    public int savedGoal;

    public int targetY;

    public int[] pathPoints;

    /**
     * Cleared for sprites 8, 10 and 12 when stage 5 reaches step 4.
     */
    public boolean selected;

    public int coins;

    public byte status;

    public int delay;

    public int waypointIndex;

    public boolean alerting;

    public boolean takenThisFrame;

    public boolean carried;

    /**
     * Stored and read as a single signed byte, unlike the int fields around it, so a saved value
     * above 127 comes back negative.
     */
    public byte carrier;

    public int doorBit;

    public int doorKind;

    public boolean open;

    public boolean reversed;

    public boolean fixed;

    public boolean turned;

    public int weight;

    public int rank;

    public boolean canTakeFromOthers;

    public int targetZ;

    public int resumeGoal;

    /**
     * Loads a PNG resource with its palette recoloured by colorScales, changing only the palette
     * chunk and its CRC and leaving the pixel data as stored. The chunk type must appear within
     * the first 1000 bytes, and not at offset 0 or 1, because the length is read from the two
     * bytes before it.
     */
    static Image loadImage(String name) {
        byte[] dataArray = ResourceLoader.readResource(name);
        int paletteStart = 0;
        int paletteLength = 0;
        int startSearch = 0;
        // Locate the PNG palette chunk ("PLTE") and read its length
        while (startSearch < 1000) {
            if (dataArray[startSearch] == 80 && dataArray[startSearch + 1] == 76 && dataArray[startSearch + 2] == 84 && dataArray[startSearch + 3] == 69) {
                // Only the low two bytes of the four-byte big-endian chunk length are used. For a
                // 16-entry palette the bytes before the type are 0, 0, 0, 48, which gives 48.
                paletteLength = (dataArray[startSearch - 1] & 255) + ((dataArray[startSearch - 2] & 255) << 8);
                // Skips the four type bytes, so paletteStart points at the first red byte.
                paletteStart = startSearch + 4;
                break;
            }
            startSearch++;
        }
        int paletteEnd = paletteStart + paletteLength;
        int curPos = paletteStart;
        // Scale every RGB palette entry by the colour factors
        while (curPos < paletteEnd) {
            // Each entry is three bytes in red, green, blue order. For example, a red of 200 with
            // colorScales[0] of 0.5 gives 100.0, which is stored as byte 100. Negative products
            // are raised to 0 before the cast.
            float red = (dataArray[curPos] & 255) * colorScales[0];
            float green = (dataArray[curPos + 1] & 255) * colorScales[1];
            float blue = (dataArray[curPos + 2] & 255) * colorScales[2];
            if (red < 0.0f) {
                red = 0.0f;
            }
            if (green < 0.0f) {
                green = 0.0f;
            }
            if (blue < 0.0f) {
                blue = 0.0f;
            }
            dataArray[curPos] = (byte) red;
            dataArray[curPos + 1] = (byte) green;
            dataArray[curPos + 2] = (byte) blue;
            curPos += 3;
        }
        // Recompute the CRC-32 over the chunk type and the modified palette
        int chunkStart = paletteStart - 4;
        // A PNG chunk CRC covers the four type bytes and the data but not the length field. That
        // is why the copy starts four bytes before paletteStart and is four bytes longer than the
        // palette.
        int chunkLength = paletteLength + 4;
        byte[] pngData = new byte[chunkLength];
        System.arraycopy(dataArray, chunkStart, pngData, 0, chunkLength);
        long crc;
        // The CRC register starts with all 32 bits set, as standard CRC-32 requires.
        long c = 4294967295L;
        long[] crcTable = new long[256];
        // Builds the 256-entry lookup table for the reflected polynomial 0xEDB88320 on every call.
        // Each byte value is shifted eight times, and the polynomial is XORed in whenever the low
        // bit is 1.
        for (int n = 0; n < 256; n++) {
            long c2 = n;
            for (int k = 0; k < 8; k++) {
                if ((c2 & 1) == 1) {
                    c2 = 0xedb88320L ^ (c2 >> 1);
                } else {
                    c2 >>= 1;
                }
            }
            crcTable[n] = c2;
        }
        int n2 = 0;
        while (n2 < pngData.length) {
            // c never goes above 32 bits, so the signed shift acts as an unsigned one. The sign
            // extension of pngData[n2] is removed by the & 255 after the XOR.
            c = (c >> 8) ^ crcTable[(int) ((c ^ pngData[n2]) & 255)];
            n2++;
        }
        // XOR with -1 flips all 64 bits of the long, so the upper 32 become ones. The byte writes
        // below take only bits 0 to 31.
        crc = c ^ (-1);
        // The CRC is written big-endian in the four bytes that directly follow the palette data.
        // For example, 16 entries give paletteLength 48 and chunkLength 52, so the CRC starts at
        // paletteStart + 48.
        int crcPos = chunkStart + chunkLength;
        dataArray[crcPos] = (byte) ((crc >> 24) & 255);
        dataArray[crcPos + 1] = (byte) ((crc >> 16) & 255);
        dataArray[crcPos + 2] = (byte) ((crc >> 8) & 255);
        dataArray[crcPos + 3] = (byte) (crc & 255);
        // ImageIcon decodes the patched bytes, new palette included, into the returned Image.
        return new ImageIcon(dataArray).getImage();
    }

    // Runs the one-off actions of a step of the current stage when the step changes
    static void runStepActions() {
        // StageTimer.handledStep remembers the last step handled, so each branch runs once per step
        // change, not once per frame. Scene ticks and the scene handler are reset before any step
        // action runs.
        if (StageTimer.step != StageTimer.handledStep) {
            StageTimer.handledStep = StageTimer.step;
            Talviza.sceneTicks = 0;
            Talviza.instance.weather.reset();
            // Steps 0 to 6 have branches. Any other step value gets only the resets above.
            switch (StageTimer.step) {
                case 0:
                    switch (StageTimer.stage) {
                        case 2:
                            // The stage start lines are spoken only when GameState.toCode maps the
                            // room to 62. Stages 3 and 7 set their sprite 0 bits whatever the
                            // room.
                            if (GameState.toCode(Talviza.roomIndex) == 62) {
                                Dialogue.say(Dialogue.stage2Start);
                                break;
                            }
                            break;
                        case 3:
                            if (GameState.toCode(Talviza.roomIndex) == 62) {
                                Dialogue.say(Dialogue.stage3Start);
                            }
                            Talviza.sprites[0].wantedObjects |= 8;
                            break;
                        case 7:
                            if (GameState.toCode(Talviza.roomIndex) == 62) {
                                Dialogue.say(Dialogue.stage7Start);
                            }
                            Talviza.sprites[0].wantedObjects |= 1;
                            OpeningSequence.start();
                            break;
                    }
                    break;
                case 1:
                    // Odd steps play SOUND_BELLS. Even steps play SOUND_TRIANGLE and start a
                    // screen wipe. Step 1 also wipes.
                    SoundBank.playSound(SoundBank.SOUND_BELLS);
                    ScreenWipeEffect.start();
                    TargetSelector.clearTarget();
                    Talviza.forceRefresh = true;
                    // Steps 1 and 6 each overwrite the whole trigger mask with a fixed value
                    // rather than changing single bits.
                    Talviza.triggerMask = 524271;
                    // Door 5 is held open at step 1 of every stage and at step 3 of stage 1. It is
                    // released at step 2 of stage 1 and at step 6 of stage 6.
                    DoorManager.holdDoor5Open();
                    GameState.setCounter(0);
                    GameState.setClockSetting(0);
                    // For stage 3 and above, StageTimer.enabled works as a one-shot marker inside
                    // this block. It always ends false. When lampTicks is nonzero, slot 7 is
                    // cleared and then placed only if flagSlot08 is set.
                    if (StageTimer.stage >= 3) {
                        if (StageTimer.lampTicks == 0) {
                            StageTimer.enabled = false;
                        } else {
                            StageTimer.lampTicks = 0;
                            StageTimer.lampLit = false;
                            SlotTable.removeObjects(1, 128);
                            StageTimer.enabled = true;
                            SlotTable.slots[7].carried = false;
                            SlotTable.slots[7].takenThisFrame = false;
                            SlotTable.slots[7].carrier = 0;
                            SlotTable.slots[7].posX = 0;
                            SlotTable.slots[7].posY = 0;
                            SlotTable.slots[7].posZ = 0;
                            SlotTable.slots[7].mode = 0;
                        }
                        if (StageTimer.enabled) {
                            StageTimer.enabled = false;
                            if (TriggerFlags.isSet(TriggerFlags.flagSlot08)) {
                                SlotTable.setSlotPosition(7, 90, 42, 4);
                            }
                        }
                    }
                    // Stages without a branch here, such as 1 and 7, get only the shared step 1
                    // actions above.
                    switch (StageTimer.stage) {
                        case 2:
                            ScriptoriumScene.start();
                            ScriptoriumScene.openDoors();
                            GameState.setMainSetting(1);
                            TargetSelector.reset();
                            break;
                        case 3:
                            SlotTable.setSlotPosition(0, 74, 179, 4);
                            DailyRoutine.removeFromScene();
                            Talviza.sprites[3].objects = 0;
                            break;
                        case 4:
                            RoutineBase.resetSprite(12);
                            GameState.setTertiarySetting(1);
                            SlotTable.setSlotPosition(12, 65, 165, 4);
                            break;
                        case 5:
                            SlotTable.setSlotPosition(5, 81, 131, 4);
                            CloisterScene.start();
                            break;
                        case 6:
                            RoutineBase.resetSprite(13);
                            break;
                    }
                    break;
                case 2:
                    switch (StageTimer.stage) {
                        case 2:
                            // Stage 2 regroups sprites 0, 5 and 1 only when flagSlot05 is set.
                            // Stage 4 does the same placement under flagSlot19 with different
                            // settings. Both set FollowerController.waiting, which step 3 of stage
                            // 2 clears again.
                            if (TriggerFlags.isSet(TriggerFlags.flagSlot05)) {
                                GameState.setMainSetting(2);
                                GameState.setSecondarySetting(1);
                                setActorState(Talviza.sprites[0], 87, 185, 0, 2);
                                setActorState(Talviza.sprites[5], 87, 183, 0, 2);
                                setActorState(Talviza.sprites[1], 85, 187, 0, 1);
                                FollowerController.waiting = true;
                                MonkAiController.setScriptMode(0);
                                Talviza.sprites[0].mode = 2;
                                Talviza.clearRoute(1);
                                Talviza.clearRoute(5);
                                GameState.setMainSetting(2);
                                break;
                            }
                            break;
                        case 4:
                            if (TriggerFlags.isSet(TriggerFlags.flagSlot19)) {
                                GameState.setTertiarySetting(2);
                                GameState.setSecondarySetting(3);
                                setActorState(Talviza.sprites[0], 87, 185, 0, 2);
                                setActorState(Talviza.sprites[5], 87, 183, 0, 2);
                                setActorState(Talviza.sprites[1], 85, 187, 0, 1);
                                FollowerController.waiting = true;
                                MonkAiController.setScriptMode(0);
                                Talviza.sprites[0].mode = 2;
                                Talviza.clearRoute(1);
                                Talviza.clearRoute(5);
                                break;
                            }
                            break;
                        case 5:
                            // Sprites 5 and 15 are placed and door 7 is held only while
                            // SceneDirector reports the subject as not done. Stage 5 step 4
                            // releases door 7.
                            if (!SceneDirector.isSubjectDone()) {
                                DoorManager.holdDoor7Open();
                                Talviza.clearRoute(5);
                                Talviza.clearRoute(15);
                                setActorState(Talviza.sprites[5], 87, 184, 0, 2);
                                setActorState(Talviza.sprites[15], 87, 182, 0, 2);
                                break;
                            }
                            break;
                        case 6:
                            GameState.setAlertSetting(1);
                            GameState.setFlag(1);
                            break;
                        case 1:
                            DoorManager.releaseDoor5();
                            break;
                    }
                    // The sound and wipe come after the stage switch, so they run for every stage,
                    // including stages with no branch.
                    SoundBank.playSound(SoundBank.SOUND_TRIANGLE);
                    ScreenWipeEffect.start();
                    break;
                case 3:
                    SoundBank.playSound(SoundBank.SOUND_BELLS);
                    switch (StageTimer.stage) {
                        case 1:
                            DoorManager.holdDoor5Open();
                            break;
                        case 2:
                            FollowerController.waiting = false;
                            MonkAiController.clearTarget();
                            break;
                        case 4:
                            ScriptSceneHandler.enableSprite7();
                            CloisterScene.start();
                            break;
                    }
                    break;
                case 4:
                    SoundBank.playSound(SoundBank.SOUND_TRIANGLE);
                    ScreenWipeEffect.start();
                    switch (StageTimer.stage) {
                        case 1:
                            if (Talviza.roomIndex == 3) {
                                Dialogue.say(Dialogue.stage1Notice);
                                break;
                            }
                            break;
                        case 2:
                            GameState.setSecondarySetting(2);
                            GameState.setPhase(1);
                            break;
                        case 3:
                            break;
                        case 4:
                            GameState.setSecondarySetting(0);
                            GameState.setPhase(2);
                            break;
                        case 5:
                            GameState.setAlertSetting(1);
                            // Sprites 8, 10 and 12 line up at x 183 with y 123, 121 and 119, two
                            // apart, and sprite 15 goes to 179, 125 in mode 1. All four get posZ
                            // 2.
                            setActorState(Talviza.sprites[8], 183, 123, 2, 0);
                            setActorState(Talviza.sprites[10], 183, 121, 2, 0);
                            setActorState(Talviza.sprites[12], 183, 119, 2, 0);
                            setActorState(Talviza.sprites[15], 179, 125, 2, 1);
                            Talviza.sprites[12].selected = false;
                            Talviza.sprites[10].selected = false;
                            Talviza.sprites[8].selected = false;
                            Talviza.clearRoute(8);
                            Talviza.clearRoute(10);
                            Talviza.clearRoute(15);
                            DoorManager.releaseDoor7();
                            GameState.setSecondarySetting(5);
                            SlotTable.setSlotPosition(1, 84, 185, 4);
                            break;
                    }
                    break;
                case 5:
                    SoundBank.playSound(SoundBank.SOUND_BELLS);
                    break;
                case 6:
                    switch (StageTimer.stage) {
                        case 5:
                            if (TriggerFlags.isSet(TriggerFlags.flagSlot28)) {
                                // Slot 11 is placed only when flagSlot28 is set, but the door
                                // setting and the monk target are reset at stage 5 step 6 either
                                // way.
                                SlotTable.setSlotPosition(11, 161, 25, 6);
                            }
                            GameState.setDoorSetting(0);
                            MonkAiController.clearTarget();
                            break;
                        case 6:
                            DoorManager.releaseDoor5();
                            break;
                    }
                    // Step 6 sets the clock setting to 1, the counterpart of step 1 setting it to
                    // 0.
                    GameState.setClockSetting(1);
                    SoundBank.playSound(SoundBank.SOUND_TRIANGLE);
                    ScreenWipeEffect.start();
                    Talviza.triggerMask = 393183;
                    break;
            }
        }
    }

    /**
     * Starts an overlay that goes from transparent to opaque by speed on each drawFade call. For
     * example, speed 16 gives alpha 16, 32 and so on up to 240, then 256 is clamped to 255 on the
     * sixteenth call, which ends the run. Bits of color above 23 are dropped.
     */
    public static void startFadeIn(int color, int speed) {
        fadeColor = color & 16777215;
        fadeRunning = true;
        fadingIn = true;
        fadeAlpha = 0;
        fadeSpeed = speed;
        fadeActive = true;
    }

    /**
     * Counterpart of startFadeIn: the overlay starts opaque at 255 and loses speed on each call.
     * With speed 16, the sixteenth call reaches -1 and is clamped to 0.
     */
    public static void startFadeOut(int color, int speed) {
        fadeColor = color & 16777215;
        fadeRunning = true;
        fadingIn = false;
        fadeAlpha = 255;
        fadeSpeed = speed;
        fadeActive = true;
    }

    /**
     * fadeAlpha is advanced before painting, so the first frame after a start is already one step
     * in. Nothing is drawn once stopFade has cleared fadeActive.
     */
    public static void drawFade(Graphics graphics) {
        if (fadeActive) {
            Talviza.forceRefresh = true;
            if (fadingIn) {
                fadeAlpha += fadeSpeed;
                if (fadeAlpha > 255) {
                    fadeAlpha = 255;
                    fadeRunning = false;
                }
            } else {
                fadeAlpha -= fadeSpeed;
                if (fadeAlpha < 0) {
                    fadeAlpha = 0;
                    fadeRunning = false;
                }
            }
            // Color with hasAlpha true takes the alpha from bits 24 to 31, which is why fadeColor
            // was masked to 24 bits. An alpha of 255 shifted left by 24 is negative as an int but
            // still sets those bits.
            graphics.setColor(new Color(fadeColor | (fadeAlpha << 24), true));
            // The clip stays at 320 by 208 after this call for any later drawing with the same
            // Graphics.
            graphics.setClip(0, 0, 320, 208);
            graphics.fillRect(0, 0, 320, 208);
        }
    }

    /**
     * Only hides the overlay. fadeRunning keeps its value, so isFadeRunning can still report true
     * after a fade is stopped midway.
     */
    public static void stopFade() {
        fadeActive = false;
    }

    /**
     * Reports whether the alpha is still moving, not whether the overlay is shown. Once the alpha
     * reaches its end this is false, even though drawFade keeps painting.
     */
    public static boolean isFadeRunning() {
        return fadeRunning;
    }

    static boolean showsLampLight() {
        // The lamp light shows only when the extras option is on, slot flag 128 is set and the step is
        // 0. The game must also be playing, not in the mode whose code is 62, and not frozen.
        return MainMenu.extrasEnabled && SlotTable.hasObjects(1, 128) && StageTimer.step == 0 && Talviza.playing && GameState.toCode(Talviza.roomIndex) != 62 && !ActorState.frozen;
    }

    // Restores the game state from the active slot of the save buffer
    static void loadGame() {
        try {
            // With no save buffer, nothing is changed.
            if (SaveState.saveBuffer == null) {
                return;
            }
            // The buffer holds seven equal slots. With a 7000-byte buffer each slot is 1000 bytes,
            // and activeSlot 2 copies bytes 2000 to 2999. Any remainder from the division is never
            // read.
            byte[] dataArray = new byte[SaveState.saveBuffer.length / 7];
            System.arraycopy(SaveState.saveBuffer, dataArray.length * MainMenu.activeSlot, dataArray, 0, dataArray.length);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(dataArray, 0, dataArray.length));
            // The read order below is the slot layout and must match whatever wrote it. Moving or
            // dropping one read shifts every later value.
            StageTimer.load(stream);
            TargetSelector.load(stream);
            // This read and the frozen read have their own handlers, so a failure there is printed
            // and loading goes on. Any other failure jumps to the empty outer handler, and every
            // value read so far stays in place.
            try {
                GrowableByteArray.flags = stream.readInt();
            } catch (Exception e) {
                e.printStackTrace();
            }
            TriggerFlags.load(stream);
            GameState.load(stream);
            MapView.loadRevealed(stream);
            try {
                ActorState.frozen = stream.readBoolean();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            DoorManager.readDoors(stream);
            SlotTable.load(stream);
            TriggerFlags.load(stream);
            AnimationOverlay.load(stream);
            MonkAiController.alertSounded = stream.readBoolean();
            FollowerController.finished = stream.readBoolean();
            Talviza.playing = stream.readBoolean();
            Talviza.sceneFlag = stream.readBoolean();
            Talviza.sceneTicks = stream.readInt();
            SceneDirector.paused = stream.readBoolean();
            SceneDirector.active = stream.readBoolean();
            Talviza.eventFlag = stream.readBoolean();
            OpeningSequence.tick = stream.readInt();
            SceneDirector.idleTicks = stream.readInt();
            SceneDirector.matchLevel = stream.readInt();
            GuardBehavior.waitTicks = stream.readInt();
            GuardBehavior.tick = stream.readInt();
            Talviza.triggerMask = stream.readInt();
            Talviza.stateFlag = stream.readBoolean();
            Talviza.stateValue = stream.readInt();
            // focus comes from TargetSelector.currentTarget, which was read near the start of the
            // stream, so this must follow TargetSelector.load.
            Talviza.focus = Talviza.sprites[TargetSelector.currentTarget];
            Dialogue.speaking = false;
            // Each actor takes 106 bytes (23 ints, 13 booleans and one byte), so this loop reads
            // 1802 bytes.
            for (int i = 0; i < 17; i++) {
                readActor(Talviza.sprites[i], stream);
            }
            MonkAiController.paused = stream.readBoolean();
            FollowerController.waiting = stream.readBoolean();
            MonkAiController.autoMove = stream.readBoolean();
            Talviza.classicControls = stream.readBoolean();
            MonkAiController.forcedState = stream.readInt();
            Dialogue.load(stream);
            stream.close();
        } catch (Exception exception) {
        }
    }

    static void readActor(SpriteObject spriteObject, DataInputStream dataInputStream) {
        // The field order is the save format, so height is read after posZ and width after
        // doorMask. A failed read leaves the remaining fields unchanged, and the caller keeps
        // reading from the same stream.
        try {
            spriteObject.mode = dataInputStream.readInt();
            spriteObject.posX = dataInputStream.readInt();
            spriteObject.posY = dataInputStream.readInt();
            spriteObject.posZ = dataInputStream.readInt();
            spriteObject.height = dataInputStream.readInt();
            spriteObject.speedX = dataInputStream.readInt();
            spriteObject.speedY = dataInputStream.readInt();
            spriteObject.descending = dataInputStream.readBoolean();
            spriteObject.visible = dataInputStream.readBoolean();
            spriteObject.active = dataInputStream.readBoolean();
            spriteObject.flipped = dataInputStream.readBoolean();
            spriteObject.drawOffsetX = dataInputStream.readInt();
            spriteObject.drawOffsetY = dataInputStream.readInt();
            spriteObject.type = dataInputStream.readInt();
            spriteObject.dead = dataInputStream.readBoolean();
            spriteObject.objects = dataInputStream.readInt();
            spriteObject.wantedObjects = dataInputStream.readInt();
            spriteObject.pickupDelay = dataInputStream.readInt();
            spriteObject.doorMask = dataInputStream.readInt();
            spriteObject.width = dataInputStream.readInt();
            spriteObject.startX = dataInputStream.readInt();
            spriteObject.startY = dataInputStream.readInt();
            spriteObject.savedGoal = dataInputStream.readInt();
            spriteObject.targetY = dataInputStream.readInt();
            spriteObject.selected = dataInputStream.readBoolean();
            spriteObject.coins = dataInputStream.readInt();
            spriteObject.delay = dataInputStream.readInt();
            spriteObject.waypointIndex = dataInputStream.readInt();
            spriteObject.alerting = dataInputStream.readBoolean();
            spriteObject.takenThisFrame = dataInputStream.readBoolean();
            spriteObject.carried = dataInputStream.readBoolean();
            spriteObject.carrier = dataInputStream.readByte();
            spriteObject.doorBit = dataInputStream.readInt();
            spriteObject.open = dataInputStream.readBoolean();
            spriteObject.reversed = dataInputStream.readBoolean();
            spriteObject.fixed = dataInputStream.readBoolean();
            spriteObject.turned = dataInputStream.readBoolean();
        } catch (Exception exception) {
        }
    }

    /**
     * Places an actor and clears visible, active and descending. Nothing is redrawn here. Callers in
     * this file follow with Talviza.refreshActor for the actors whose display must update.
     */
    public static void setActorState(SpriteObject spriteObject, int posX, int posY, int posZ, int mode) {
        spriteObject.posX = posX;
        spriteObject.posY = posY;
        spriteObject.posZ = posZ;
        spriteObject.mode = mode;
        spriteObject.visible = false;
        spriteObject.active = false;
        spriteObject.descending = false;
    }
}
