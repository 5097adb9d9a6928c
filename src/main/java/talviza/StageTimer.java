/*
 * Keeps the global stage and step clock plus the lamp counters in shared static fields. update is
 * called once per tick: it counts the step timer down and calls nextStep when it expires. nextStep
 * wraps step into stage and reloads the timer from a table. save and load write and read a subset
 * of the fields in one fixed order, so the two must stay in step.
 */
package talviza;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class StageTimer {

   public static int stage;


   /**
    * Ranges from 0 to 6; nextStep wraps it to 0 and moves on to the next stage.
    */
   public static int step;

   public static int timer;


   public static int handledStep;

   public static boolean paused;

   public static boolean dawnSoon;

   public static boolean lampLit;

   public static boolean enabled;

   public static int lampTicks;

   public static int lampPhase;

   public static int darkCountdown;

   public static int stepOffset;

   // timer length for each stage and step; zero means the step does not advance by itself
   private static int[] timerTable = new int[49];
   static {
      timerTable[16] = 3584;
   }


   /**
    * Starts at stage 1, step 2, with the timer stopped (0), so no step advances until a timer is
    * set.
    */
   static final void reset() {
      stage = 1;
      step = 2;
      timer = 0;
      handledStep = 0;
      paused = false;
      dawnSoon = false;
      lampLit = false;
      enabled = true;
      lampTicks = 0;
      lampPhase = 0;
      darkCountdown = 0;
   }

   static final void update() {
      // A timer of 0 is stopped. When it reaches 0 while Dialogue.speaking is set, it is bumped
      // back to 1, so the step change is retried on every tick until the speech ends.
      if(timer != 0 && --timer == 0) {
         if(Dialogue.speaking) {
            ++timer;
         } else {
            nextStep();
         }
      }

      // lampTicks advances only while slot flag 128 is set, the lamp is lit and the game is
      // not halted. lampPhase moves only from 0.
      if(SlotTable.hasObjects(1, 128) && lampLit && !Talviza.halted) {
         ++lampTicks;
         if(lampPhase == 0) {
            if(lampTicks == 4096) {
               lampPhase = 1;
            } else if(lampTicks == 8192) {
               lampPhase = 2;
            }
         }
      }

      // dawnSoon is recomputed on every tick and is true only for single ticks. With step 0 and a
      // timer of 512, the low byte is 0 and bits 8 to 15 equal 2, so the flag is set.
      dawnSoon = false;
      if(timer != 0 && (timer & 255) == 0 && step == 0 && (timer >> 8 & 255) == 2) {
         dawnSoon = true;
      }

   }

   /**
    * Stage wraps from 7 back to 1 after step 6. The stage digits are redrawn only when the stage
    * changes.
    */
   static void nextStep() {
      ++step;
      if(step > 6) {
         step = 0;
         ++stage;
         if(stage > 7) {
            stage = 1;
         }

         HudRenderer.drawDigitTriplet(stage);
      }

      stepOffset = 7 * step;
      HudRenderer.scrollTimer = 9;
      // The table holds seven slots per stage: stage 3, step 2 gives index 14 + 2 = 16, which
      // loads 3584. Every other slot loads 0, which stops the timer.
      timer = timerTable[(stage - 1) * 7 + step];
   }

   /**
    * lampPhase, lampLit and dawnSoon are not written. Errors are printed and not rethrown.
    */
   static void save(DataOutputStream stream) {
      try {
         stream.writeInt(lampTicks);
         stream.writeInt(timer);
         stream.writeInt(darkCountdown);
         stream.writeInt(handledStep);
         stream.writeInt(stage);
         stream.writeInt(step);
         stream.writeBoolean(enabled);
         stream.writeBoolean(paused);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads fields in exactly the order save writes them.
    */
   static void load(DataInputStream stream) {
      try {
         lampTicks = stream.readInt();
         timer = stream.readInt();
         darkCountdown = stream.readInt();
         handledStep = stream.readInt();
         stage = stream.readInt();
         step = stream.readInt();
         enabled = stream.readBoolean();
         paused = stream.readBoolean();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
