/*
 * Gathers the game's state into one byte snapshot and copies it into one of seven equal slots of a
 * shared save buffer. saveGame writes each subsystem's data in a fixed order to a DataOutputStream
 * over a byte array, then copies the bytes to the active slot. writeActor writes one sprite's
 * fields in a fixed layout; saveGame and DoorManager.writeDoors both use it. The byte layout is
 * set purely by the order of the writes, so moving, adding or removing a write shifts every later
 * field.
 */
package talviza;

import talviza.scene.FollowerController;
import talviza.scene.GuardBehavior;
import talviza.scene.MonkAiController;
import talviza.scene.OpeningSequence;
import talviza.scene.SceneDirector;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class SaveState {
   /** Save buffer holding 7 slots of equal size. */
   static byte[] saveBuffer = null;

   /** Save all game state to a DataOutputStream and store it in the active slot of the buffer. */
   static void saveGame() {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         // Any exception inside this block ends the remaining writes without a message. The bytes
         // written so far are still closed, copied and stored below.
         try {
            StageTimer.save(dos);
            TargetSelector.save(dos);
            try {
               // This write is wrapped on its own, so a failure here does not stop the writes that
               // follow.
               dos.writeInt(GrowableByteArray.flags);
            } catch (Exception ex) {
               ex.printStackTrace();
            }
            TriggerFlags.save(dos);
            GameState.save(dos);
            MapView.saveRevealed(dos);
            try {
               dos.writeBoolean(ActorState.frozen);
            } catch (Exception ex) {
               ex.printStackTrace();
            }
            // Writes the 17 door actors in index order, each with the same layout as writeActor.
            DoorManager.writeDoors(dos);
            SlotTable.save(dos);
            TriggerFlags.save(dos);
            AnimationOverlay.save(dos);
            dos.writeBoolean(MonkAiController.alertSounded);
            dos.writeBoolean(FollowerController.finished);
            dos.writeBoolean(Talviza.playing);
            dos.writeBoolean(Talviza.sceneFlag);
            dos.writeInt(Talviza.sceneTicks);
            dos.writeBoolean(SceneDirector.paused);
            dos.writeBoolean(SceneDirector.active);
            dos.writeBoolean(Talviza.eventFlag);
            dos.writeInt(OpeningSequence.tick);
            dos.writeInt(SceneDirector.idleTicks);
            dos.writeInt(SceneDirector.matchLevel);
            dos.writeInt(GuardBehavior.waitTicks);
            dos.writeInt(GuardBehavior.tick);
            // The trigger mask that DoorManager combines with each door's doorBit is saved here,
            // so doors react the same way after a load.
            dos.writeInt(Talviza.triggerMask);
            dos.writeBoolean(Talviza.stateFlag);
            dos.writeInt(Talviza.stateValue);
            // All 17 entries of Talviza.sprites use the same per-sprite layout as the actors.
            for(int i = 0; i < 17; i++) {
               writeActor(Talviza.sprites[i], dos);
            }
            dos.writeBoolean(MonkAiController.paused);
            dos.writeBoolean(FollowerController.waiting);
            dos.writeBoolean(MonkAiController.autoMove);
            dos.writeBoolean(Talviza.classicControls);
            dos.writeInt(MonkAiController.forcedState);
            Dialogue.save(dos);
         } catch (Exception ignored) { // ignored exception
         }
         dos.close();

         byte[] buf = baos.toByteArray();
         if(saveBuffer == null) {
            // The buffer is sized only once, from the first snapshot's length times seven. For
            // example, a 500-byte snapshot gives 3500 bytes, and slot 2 then starts at byte 1000.
            saveBuffer = new byte[buf.length * 7];
         }
         // Each slot's offset is the current snapshot length times MainMenu.activeSlot, so that
         // slot must be in 0..6 to fit in the buffer.
         System.arraycopy(buf, 0, saveBuffer, buf.length * MainMenu.activeSlot, buf.length);
      } catch (Exception ignored) {
      }
   }

   /**
    * Writes one sprite as a fixed run of ints and booleans, with carrier as a single byte; an
    * exception ends that sprite's fields silently.
    */
   static void writeActor(SpriteObject sprite, DataOutputStream stream) {
      // The fields are written in the order below with no count or marker. Strings of ints and
      // booleans can only be read back in this same order.
      try {
         stream.writeInt(sprite.mode);
         stream.writeInt(sprite.posX);
         stream.writeInt(sprite.posY);
         stream.writeInt(sprite.posZ);
         stream.writeInt(sprite.height);
         stream.writeInt(sprite.speedX);
         stream.writeInt(sprite.speedY);
         stream.writeBoolean(sprite.descending);
         stream.writeBoolean(sprite.visible);
         stream.writeBoolean(sprite.active);
         stream.writeBoolean(sprite.flipped);
         stream.writeInt(sprite.drawOffsetX);
         stream.writeInt(sprite.drawOffsetY);
         stream.writeInt(sprite.type);
         stream.writeBoolean(sprite.dead);
         stream.writeInt(sprite.objects);
         stream.writeInt(sprite.wantedObjects);
         stream.writeInt(sprite.pickupDelay);
         stream.writeInt(sprite.doorMask);
         stream.writeInt(sprite.width);
         stream.writeInt(sprite.startX);
         stream.writeInt(sprite.startY);
         stream.writeInt(sprite.savedGoal);
         stream.writeInt(sprite.targetY);
         stream.writeBoolean(sprite.selected);
         stream.writeInt(sprite.coins);
         stream.writeInt(sprite.delay);
         stream.writeInt(sprite.waypointIndex);
         stream.writeBoolean(sprite.alerting);
         stream.writeBoolean(sprite.takenThisFrame);
         stream.writeBoolean(sprite.carried);
         // writeByte stores only the low 8 bits of the value. For example, 0x1ff would be written
         // as 0xff.
         stream.writeByte(sprite.carrier);
         stream.writeInt(sprite.doorBit);
         stream.writeBoolean(sprite.open);
         stream.writeBoolean(sprite.reversed);
         stream.writeBoolean(sprite.fixed);
         stream.writeBoolean(sprite.turned);
      } catch (Exception ignored) {
      }
   }
}
