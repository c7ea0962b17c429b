/*
 * Plays a timed intro on a MIDP screen. Its images load over ten calls, and it then runs through
 * six timed scenes. The caller calls loadStage, showing progress with drawLoading, until isLoaded
 * is true, then calls update and paint each frame. update returns true once the last scene has run
 * its course, and release drops the arrays and images. update and paint share the stage number,
 * the fade level, an animation clock and parallel arrays for ships, space objects, explosions,
 * clouds, sparks and flashes, most of them positioned in fixed point with 9 fractional bits. One
 * fixed-seed Random, reached through nextRandom, supplies every random choice, including frame
 * picks made during paint.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class IntroScreen
{
      /**
       * Static and seeded with a constant, so positions, types and timings follow the same
       * sequence on every run, and all instances draw from this one sequence.
       */
      private static Random random = new Random(177L);

      /**
       * Also acts as the flag that the intro text is ready: update wraps the text only while this
       * is null, and paint draws text only once it is set.
       */
      private Font font = null;

      /**
       * Wrapped lines of both intro texts, first text above second, built once during stage 1.
       */
      private String[] textLines;

      /**
       * Fade level from 0 to 300, read differently per stage: in stage 1 it darkens the text
       * toward black, in stage 5 any positive value whitens the whole screen, and in stage 6 it
       * slides the logo from off-screen left to the centre.
       */
      private int fade;

      private Image sceneImage;

      private Image logoImage;

      private Image flameImage;

      private Image exhaustImage;

      private Image[] explosionImages;

      private Image[] thrusterImages;

      private Image trailImage;

      private Image foregroundImage;

      private Image[] shipImages;

      private Image[] cloudImages;

      private Image[] flashImages;

      private Image[] spaceImages;

      /**
       * Animation clock that update keeps between 0 and 999; paint uses it to pick thruster frames
       * every 100 units and flame frames every third of 500.
       */
      private int animTime;

      // positions and speeds below are fixed-point values with 9 fractional bits
      private int[] shipX;

      private int[] shipY;

      private int[] shipDx;

      private int[] shipDy;

      /**
       * Current scene, 1 to 6; it stays 0 until the last load step sets it to 1, and both update
       * and paint branch on it.
       */
      private int stage;

      private int[] flashX;

      private int[] flashY;

      private int[] spaceDx;

      private int[] spaceDy;

      /**
       * Round-robin index over the seven flash slots; it also passes over slot 6, which random
       * flashes never start.
       */
      private int nextFlash;

      /**
       * Explosion positions are plain pixels, unlike the ship, space, cloud and spark positions,
       * which are fixed point.
       */
      private int[] explosionX;

      private int[] explosionY;

      /**
       * Remaining life of each explosion; at 0 or below the slot is not drawn and is free for a
       * new random explosion.
       */
      private int[] explosionTime;

      /**
       * Index into explosionImages; random explosions use 0 to 2, and 3 is set only for the
       * explosion under ship 0 when stage 4 begins.
       */
      private int[] explosionType;

      private int[] explosionDuration;

      /**
       * Remaining life per flash slot: slots 0 to 5 get 200 from random flashes, and slot 6 gets
       * 1000 when ship 3 crosses the ground line.
       */
      private int[] flashTimes;

      /**
       * Write position in the 30-slot spark ring; bursts fill slots in order and wrap back to 0.
       */
      private int nextSpark;

      private int[] cloudX;

      private int[] cloudY;

      private int[] cloudSpeed;

      private int[] cloudType;

      private int[] sparkX;

      private int[] sparkY;

      /**
       * Remaining life per spark; only sparks with positive life move and are drawn.
       */
      private int[] sparkLife;

      private int[] sparkDx;

      private int[] sparkDy;

      private int[] spaceX;

      private int[] spaceY;

      /**
       * Time at which the current stage began, compared with update's time argument; the timing of
       * stage 1 counts from whatever this holds on the first update call.
       */
      public int lastTime;

      /**
       * Counts completed load steps; drawLoading scales its bar by it, and isLoaded treats 10 as
       * done.
       */
      private int loadStep = 0;

      public IntroScreen() {}

      /**
       * True after ten loadStage calls, by which point every array and image has been created and
       * stage is 1.
       */
      public final boolean isLoaded() {
            if (this.loadStep >= 10)
                  return true;
            return false;
      }

      /**
       * Draws a centred outlined bar half the screen wide and an eighth of that high, filled in
       * proportion to loadStep. On a 176-pixel-wide screen the bar is 88 by 11, and after five
       * steps the fill is 5 * 85 / 10 = 42 pixels.
       */
      public final void drawLoading(Graphics graphics) {
            int barWidth;
            int barHeight = (barWidth = GameMIDlet.screenWidth / 2) / 8;
            int barX = (GameMIDlet.screenWidth - barWidth) / 2;
            int barY = (GameMIDlet.screenHeight - barHeight) / 2;
            int fillWidth = this.loadStep * (barWidth - 3) / 10;
            // The clip is reset first so a clip narrowed by an earlier draw cannot hide part of
            // the bar.
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(16777215);
            graphics.drawRect(barX, barY, barWidth, barHeight);
            graphics.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 3);
      }

      /**
       * Does one slice of setup per call, chosen by loadStep, so the work can be spread across
       * frames; every call then advances loadStep, and calls after the tenth only increment it.
       * The steps must run in order: step 0 creates the arrays that later steps fill, and step 9
       * measures sceneImage and spaceImages, which earlier steps loaded.
       */
      public final void loadStage() {
            switch (this.loadStep) {
                case 0:
                  this.shipX = new int[4];
                  this.shipY = new int[4];
                  this.shipDx = new int[4];
                  this.shipDy = new int[4];
                  this.explosionX = new int[5];
                  this.explosionY = new int[5];
                  this.explosionTime = new int[5];
                  this.explosionType = new int[5];
                  this.explosionDuration = new int[5];
                  this.cloudX = new int[10];
                  this.cloudY = new int[10];
                  this.cloudSpeed = new int[10];
                  this.cloudType = new int[10];
                  this.sparkX = new int[30];
                  this.sparkY = new int[30];
                  this.sparkLife = new int[30];
                  this.sparkDx = new int[30];
                  this.sparkDy = new int[30];
                  this.spaceX = new int[6];
                  this.spaceY = new int[6];
                  this.spaceDx = new int[6];
                  this.spaceDy = new int[6];
                  this.shipImages = new Image[4];
                  this.flashTimes = new int[7];
                  this.flashX = new int[7];
                  this.flashY = new int[7];
                  this.explosionImages = new Image[4];
                  for (int i = 0; i < 7; i++)
                        this.flashTimes[i] = 0;
                  this.flashImages = new Image[7];
                  break;
                case 1:
                  this.cloudImages = new Image[3];
                  this.cloudImages[0] = ResourceLoader.loadImage(65556);
                  this.cloudImages[1] = ResourceLoader.loadImage(65557);
                  this.cloudImages[2] = ResourceLoader.loadImage(65558);
                  break;
                case 2:
                  this.spaceImages = new Image[3];
                  this.spaceImages[0] = ResourceLoader.loadImage(65565);
                  this.spaceImages[1] = ResourceLoader.loadImage(65568);
                  break;
                case 3:
                  this.spaceImages[2] = ResourceLoader.loadImage(65569);
                  this.explosionImages[0] = ResourceLoader.loadImage(65559);
                  break;
                case 4:
                  this.explosionImages[1] = ResourceLoader.loadImage(65560);
                  this.explosionImages[2] = ResourceLoader.loadImage(65561);
                  this.explosionImages[3] = ResourceLoader.loadImage(65570);
                  break;
                case 5:
                  this.shipImages[0] = ResourceLoader.loadImage(65562);
                  this.shipImages[1] = ResourceLoader.loadImage(65563);
                  this.shipImages[2] = ResourceLoader.loadImage(65564);
                  break;
                case 6:
                  this.sceneImage = ResourceLoader.loadImage(65547);
                  this.logoImage = ResourceLoader.loadImage(-2147483638);
                  this.flameImage = ResourceLoader.loadImage(65572);
                  this.exhaustImage = ResourceLoader.loadImage(65571);
                  break;
                case 7:
                  this.thrusterImages = new Image[2];
                  this.thrusterImages[0] = ResourceLoader.loadImage(65566);
                  this.thrusterImages[1] = ResourceLoader.loadImage(65567);
                  this.trailImage = ResourceLoader.loadImage(65549);
                  this.foregroundImage = ResourceLoader.loadImage(65573);
                  break;
                case 8:
                  this.flashImages[6] = ResourceLoader.loadImage(65548);
                  this.flashImages[0] = ResourceLoader.loadImage(65550);
                  break;
                case 9:
                  this.flashImages[1] = ResourceLoader.loadImage(65551);
                  this.flashImages[2] = ResourceLoader.loadImage(65552);
                  this.flashImages[3] = ResourceLoader.loadImage(65553);
                  this.flashImages[4] = ResourceLoader.loadImage(65554);
                  this.flashImages[5] = ResourceLoader.loadImage(65555);
                  // Places the six space objects, each starting at screenWidth/4 on both axes. On
                  // a 176 by 208 screen, object 0 ends at (44+88, 44+52) = (132, 96) pixels and
                  // object 1 at (44+146, 44+104) = (190, 148). Speeds shrink with the index, from
                  // (-20, -60) for object 0 to (-14, -42) for object 3. Objects 4 and 5 move at
                  // (-10, -30), and object 5 is offset diagonally by one image height.
                  for (int i = 0; i < 6; i++) {
                        this.spaceX[i] = (GameMIDlet.screenWidth << 9) / 4;
                        this.spaceY[i] = this.spaceX[i];
                        if (i == 5) {
                              this.spaceX[i] += this.spaceImages[1].getHeight() << 9;
                              this.spaceY[i] += this.spaceImages[1].getHeight() << 9;
                        }
                        if (i < 4) {
                              this.spaceDx[i] = -20 + i * 2;
                              this.spaceDy[i] = -60 + i * 6;
                              // The shift binds after the multiplication and division, so the
                              // pixel offset is computed first and only then converted to fixed
                              // point.
                              this.spaceY[i] += (i + 1) * GameMIDlet.screenHeight / 4 << 9;
                              this.spaceX[i] += ((i % 2) * 2 + 3) * GameMIDlet.screenWidth / 6 << 9;
                        } else {
                              this.spaceDx[i] = -10;
                              this.spaceDy[i] = -30;
                        }
                  }
                  for (int i = 0; i < 30; i++)
                        this.sparkLife[i] = 0;
                  // Random explosions start idle with time 0, so they appear only when update's
                  // random check activates them, and each then lasts 300 units.
                  for (int i = 0; i < 5; i++) {
                        this.explosionX[i] = nextRandom(GameMIDlet.screenWidth);
                        this.explosionY[i] = nextRandom(GameMIDlet.screenHeight);
                        this.explosionTime[i] = 0;
                        this.explosionType[i] = nextRandom(3);
                        this.explosionDuration[i] = 300;
                  }
                  // One cloud per tenth of the screen width, with a jitter of up to a twentieth,
                  // placed between a quarter and half of the scene band's height below its top.
                  // Speed is (type + 2) times 4 to 6, so type 2 with a draw of 1 moves 20
                  // fixed-point units, about 1/25 of a pixel, per unit of delta.
                  for (int i = 0; i < 10; i++) {
                        this.cloudX[i] = ((GameMIDlet.screenWidth * i / 10) + nextRandom(GameMIDlet.screenWidth / 10 / 2));
                        this.cloudX[i] <<= 9;
                        this.cloudY[i] = ((GameMIDlet.screenHeight - this.sceneImage.getHeight()) / 2 + this.sceneImage.getHeight() / 4 + nextRandom(this.sceneImage.getHeight() / 4));
                        this.cloudY[i] <<= 9;
                        this.cloudType[i] = nextRandom(3);
                        this.cloudSpeed[i] = (this.cloudType[i] + 2) * (4 + nextRandom(3));
                  }
                  // Ships 0 to 2 start at fixed fractions of the screen. Ship 0 drifts slowly down
                  // and right, while ships 1 and 2 move up and left, vertically at three times
                  // their horizontal speed.
                  this.shipX[0] = GameMIDlet.screenWidth / 4 << 9;
                  this.shipY[0] = GameMIDlet.screenHeight / 3 << 9;
                  this.shipX[1] = GameMIDlet.screenWidth / 9 << 9;
                  this.shipY[1] = GameMIDlet.screenHeight / 2 << 9;
                  this.shipX[2] = 2 * GameMIDlet.screenWidth / 3 << 9;
                  this.shipY[2] = GameMIDlet.screenHeight / 2 << 9;
                  this.shipDx[0] = 1;
                  this.shipDy[0] = 3;
                  this.shipDx[1] = -4;
                  this.shipDy[1] = -12;
                  this.shipDx[2] = -3;
                  this.shipDy[2] = -9;
                  // Until this runs, stage is 0, and update and paint both pass over it without
                  // doing anything.
                  this.stage = 1;
            }
            this.loadStep++;
      }

      /**
       * Returns a value in [0, bound) by drawing from the shared Random and discarding draws whose
       * remainder is negative, since Java's % keeps the sign of the dividend. For bound 3, a draw
       * of -7 gives -1 and is redrawn, while 8 gives 2. A bound of 0 or less returns 0 rather than
       * dividing by zero.
       */
      public final int nextRandom(int bound) {
            if (bound <= 0)
                  return 0;
            int value;
            for (value = -1; value < 0; value = random.nextInt() % bound) {
                  /* empty */
            }
            return value;
      }

      /**
       * Drops references to every array and image so they can be collected; update and paint
       * dereference these fields, so neither should run after this.
       */
      public final void release() {
            this.shipX = null;
            this.shipY = null;
            this.shipDx = null;
            this.shipDy = null;
            this.explosionX = null;
            this.explosionY = null;
            this.explosionTime = null;
            this.explosionType = null;
            this.explosionDuration = null;
            this.cloudX = null;
            this.cloudY = null;
            this.cloudSpeed = null;
            this.cloudType = null;
            this.sparkX = null;
            this.sparkY = null;
            this.sparkLife = null;
            this.sparkDx = null;
            this.sparkDy = null;
            this.spaceX = null;
            this.spaceY = null;
            this.spaceDx = null;
            this.spaceDy = null;
            this.shipImages = null;
            this.flashTimes = null;
            this.flashX = null;
            this.flashY = null;
            this.explosionImages = null;
            this.cloudImages = null;
            this.spaceImages = null;
            this.sceneImage = null;
            this.logoImage = null;
            this.flameImage = null;
            this.exhaustImage = null;
            this.thrusterImages = null;
            this.trailImage = null;
            this.foregroundImage = null;
            this.flashImages = null;
      }

      /**
       * Advances the intro by delta and returns true once stage 6 has lasted over 2000 units of
       * time. time is compared with lastTime to decide stage changes, while delta drives motion,
       * countdowns and the animation clock. The switch first handles stage changes, then one
       * branch animates the current stage: ships, space objects and explosions for 3 and 4, the
       * text fade for 1, the logo fade for 6, and sparks, clouds, ship 3 and flashes for 2 and 5.
       */
      public final boolean update(int delta, int time) {
            boolean finished = false;
            int step = delta;
            int elapsed = time - this.lastTime;
            this.animTime += delta;
            // A single subtraction keeps animTime within 0 to 999 as long as delta is below 1000.
            if (this.animTime >= 1000)
                  this.animTime -= 1000;
            // step is clamped to at least 1 so the division below cannot divide by zero; movement
            // still uses the unclamped delta.
            if (step < 1)
                  step = 1;
            // random events get likelier as frames get longer
            int chance;
            // chance is the denominator of the per-frame odds for random events. With delta 50 it
            // is 8, so a check fires about one frame in eight; for delta 200 or more it stays at
            // 2, an even chance.
            if ((chance = 400 / step) < 2)
                  chance = 2;
            switch (this.stage) {
                case 1:
                  // Each change zeroes elapsed as well as moving lastTime, so the animation code
                  // later in this same call treats the new stage as just begun. Stages 1 to 5 last
                  // 2000, 3500, 2000, 3000 and 3000 units.
                  if (elapsed > 2000) {
                        elapsed = 0;
                        this.stage = 2;
                        this.lastTime = time;
                  }
                  break;
                case 2:
                  if (elapsed > 3500) {
                        elapsed = 0;
                        this.stage = 3;
                        this.lastTime = time;
                  }
                  break;
                case 3:
                  // When stage 3 ends, ship 0 turns to move straight left. Explosion slot 0 is
                  // placed at the bottom centre of its sprite with type 3 and twice the normal
                  // duration, so it runs for 600 units before the random respawn can reuse the
                  // slot.
                  if (elapsed > 2000) {
                        elapsed = 0;
                        this.stage = 4;
                        this.shipDx[0] = -3;
                        this.shipDy[0] = 0;
                        this.lastTime = time;
                        this.explosionX[0] = (this.shipX[0] >> 9) + this.shipImages[0].getWidth() / 2;
                        this.explosionY[0] = (this.shipY[0] >> 9) + this.shipImages[0].getHeight();
                        this.explosionTime[0] = this.explosionDuration[0] * 2;
                        this.explosionType[0] = 3;
                  }
                  break;
                case 4:
                  // Ship 3 is placed for stage 5 at a quarter of the scene width and a third of
                  // the way down the centred scene band, moving down and right at (18, 20).
                  if (elapsed > 3000) {
                        elapsed = 0;
                        this.shipX[3] = this.sceneImage.getWidth() / 4 << 9;
                        this.shipY[3] = (this.sceneImage.getHeight() / 3 + (GameMIDlet.screenHeight - this.sceneImage.getHeight()) / 2) << 9;
                        this.shipDx[3] = 18;
                        this.shipDy[3] = 20;
                        this.stage = 5;
                        this.lastTime = time;
                  }
                  break;
                case 5:
                  if (elapsed > 3000) {
                        elapsed = 0;
                        // fade restarts at 0 so the logo slide in stage 6 begins off-screen.
                        this.stage = 6;
                        this.fade = 0;
                        this.lastTime = time;
                  }
                  break;
                case 6:
                  // The stage does not advance past 6, and later calls keep returning true because
                  // elapsed only grows.
                  if (elapsed > 2000)
                        finished = true;
                  break;
            }
            // Stages 3 and 4 move only ships 0 to 2; ship 3 moves only in stage 5.
            if (this.stage == 3 || this.stage == 4) {
                  for (int i = 0; i < 3; i++) {
                        this.shipX[i] += this.shipDx[i] * delta;
                        this.shipY[i] += this.shipDy[i] * delta;
                  }
                  for (int i = 0; i < 6; i++) {
                        this.spaceX[i] += this.spaceDx[i] * delta;
                        this.spaceY[i] += this.spaceDy[i] * delta;
                  }
                  // Live explosions count down. A finished slot restarts with odds of 1 in chance,
                  // at a random screen position with a random type from 0 to 2 and the full
                  // 300-unit duration.
                  for (int i = 0; i < 5; i++) {
                        if (this.explosionTime[i] > 0)
                              this.explosionTime[i] -= delta;
                        else if (nextRandom(chance) == 0) {
                              this.explosionX[i] = nextRandom(GameMIDlet.screenWidth);
                              this.explosionY[i] = nextRandom(GameMIDlet.screenHeight);
                              this.explosionTime[i] = this.explosionDuration[i];
                              this.explosionType[i] = nextRandom(3);
                        }
                  }
            } else {
                  if (this.stage == 1) {
                        // Both texts are wrapped to the screen width in the same font paint uses
                        // and joined into one array. Doing this only while font is null keeps the
                        // work out of later frames.
                        if (this.font == null) {
                              this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                              String[] firstLines = TextRenderer.wrap(ResourceLoader.getText(156), GameMIDlet.screenWidth, this.font);
                              String[] secondLines = TextRenderer.wrap(ResourceLoader.getText(157), GameMIDlet.screenWidth, this.font);
                              this.textLines = new String[firstLines.length + secondLines.length];
                              for (int i = 0; i < firstLines.length + secondLines.length; i++) {
                                    if (i < firstLines.length)
                                          this.textLines[i] = new String(firstLines[i]);
                                    else
                                          this.textLines[i] = new String(secondLines[i - firstLines.length]);
                              }
                        }
                        // Fade falls from 300 to 0 over the first 300 units and rises again over
                        // the last 300 before the stage ends at 2000. For elapsed 1850 it is 300 -
                        // 150 = 150, halfway to dark text.
                        if (elapsed > 1700)
                              this.fade = 300 - (2000 - elapsed);
                        else if (elapsed < 300)
                              this.fade = 300 - elapsed;
                        else
                              this.fade = 0;
                  } else if (this.stage == 6) {
                        // Fade climbs with elapsed to 300 and then holds, which paint turns into
                        // the logo sliding in from the left.
                        if (elapsed < 300)
                              this.fade = elapsed;
                        else
                              this.fade = 300;
                  } else if (this.stage == 2 || this.stage == 5) {
                        // A burst starts only when the slot at nextSpark has burned out and the
                        // random check passes, so a live spark at that ring position blocks new
                        // bursts.
                        if (this.sparkLife[this.nextSpark] <= 0 && nextRandom(chance) == 0) {
                              // count is 0 to 11, and 0 or 1 yields only the lead spark. The lead
                              // starts at a random x on the bottom edge of the scene band, lives
                              // 700 to 1099 units and moves upward, with dx from -35 to 34 and dy
                              // from -70 to -36.
                              int count = nextRandom(12);
                              int first = this.nextSpark;
                              this.sparkX[this.nextSpark] = nextRandom(GameMIDlet.screenWidth) << 9;
                              this.sparkY[this.nextSpark] = (GameMIDlet.screenHeight - (GameMIDlet.screenHeight - this.sceneImage.getHeight()) / 2) << 9;
                              this.sparkLife[this.nextSpark] = 700 + nextRandom(400);
                              this.sparkDx[this.nextSpark] = nextRandom(70) - 35;
                              this.sparkDy[this.nextSpark] = -35 - nextRandom(35);
                              this.nextSpark++;
                              if (this.nextSpark >= 30)
                                    this.nextSpark = 0;
                              // trailing sparks follow the first one along its path
                              int i = 1;
                              for (; i < count; i++) {
                                    // Each follower starts where the lead would have been i * 50
                                    // delta-units earlier along its path, lives 30 * i longer, and
                                    // takes the lead's velocity scaled by 28/30 to 32/30.
                                    // Followers wrap around the ring and may overwrite live
                                    // sparks.
                                    this.sparkX[this.nextSpark] = (this.sparkX[first] - i * 50 * this.sparkDx[first]);
                                    this.sparkY[this.nextSpark] = (this.sparkY[first] - i * 50 * this.sparkDy[first]);
                                    this.sparkLife[this.nextSpark] = this.sparkLife[first] + i * 30;
                                    this.sparkDx[this.nextSpark] = (30 + nextRandom(5) - 2) * this.sparkDx[first] / 30;
                                    this.sparkDy[this.nextSpark] = (30 + nextRandom(5) - 2) * this.sparkDy[first] / 30;
                                    this.nextSpark++;
                                    if (this.nextSpark >= 30)
                                          this.nextSpark = 0;
                              }
                              // fade is recomputed only here, when a burst spawns. In stage 2 it
                              // rises over the first 300 units. In stage 5, after 2700 units it
                              // becomes elapsed - 1700, for example 1100 at 2800, and paint
                              // whitens the screen for any positive value.
                              if (elapsed < 300 && this.stage == 2)
                                    this.fade = elapsed;
                              else if (this.stage == 5 && elapsed > 2700)
                                    this.fade = 300 - (2000 - elapsed);
                              else
                                    this.fade = 0;
                        }
                        // Live sparks move by velocity times delta and age by delta; dead sparks
                        // stay where they are until reused.
                        for (int i = 0; i < 30; i++) {
                              if (this.sparkLife[i] > 0) {
                                    this.sparkX[i] += this.sparkDx[i] * delta;
                                    this.sparkY[i] += this.sparkDy[i] * delta;
                                    this.sparkLife[i] -= delta;
                              }
                        }
                        if (this.stage == 5) {
                              // oldY is taken before the move, so the test below fires only on the
                              // frame where ship 3's top first passes groundY, the bottom edge of
                              // the centred scene band. Later frames start below it and cannot
                              // trigger it again.
                              int oldY = this.shipY[3] >> 9;
                              int groundY = (GameMIDlet.screenHeight + this.sceneImage.getHeight()) / 2;
                              this.shipX[3] += this.shipDx[3] * delta;
                              this.shipY[3] += this.shipDy[3] * delta;
                              // crossing the ground line triggers the long flash
                              if ((this.shipY[3] >> 9) > groundY && oldY <= groundY)
                                    this.flashTimes[6] = 1000;
                        }
                        // Clouds drift right. Once a cloud's left edge passes the right screen
                        // edge, it gets a new type and speed and moves back by the screen width, a
                        // random gap of up to an eighth of it, and its new image width. On a
                        // 176-pixel screen, a cloud at 177 with gap 10 and a 40-pixel image lands
                        // at -49, fully off the left edge.
                        for (int i = 0; i < 10; i++) {
                              this.cloudX[i] += this.cloudSpeed[i] * delta;
                              if ((this.cloudX[i] >> 9) > GameMIDlet.screenWidth) {
                                    this.cloudType[i] = nextRandom(3);
                                    this.cloudSpeed[i] = (this.cloudType[i] + 2) * (4 + nextRandom(3));
                                    this.cloudX[i] -= (GameMIDlet.screenWidth + nextRandom(GameMIDlet.screenWidth / 8) + this.cloudImages[this.cloudType[i]].getWidth()) << 9;
                              }
                        }
                        // Random flashes take the slots in turn. When the turn reaches 6, nothing
                        // starts but the index still advances, so slot 6 is left for the
                        // ground-crossing flash.
                        if (nextRandom(chance) == 0) {
                              if (this.nextFlash != 6) {
                                    this.flashTimes[this.nextFlash] = 200;
                                    int top = (GameMIDlet.screenHeight - this.sceneImage.getHeight()) / 2;
                                    int x = 0;
                                    int y = 0;
                                    // Each flash slot has a fixed pixel offset from the top-left
                                    // of the scene band and lasts 200 units.
                                    switch (this.nextFlash) {
                                        case 0:
                                          x = 69;
                                          y = 113;
                                          break;
                                        case 1:
                                          x = 8;
                                          y = 97;
                                          break;
                                        case 2:
                                          x = 89;
                                          y = 85;
                                          break;
                                        case 3:
                                          x = 41;
                                          y = 60;
                                          break;
                                        case 4:
                                          x = 8;
                                          y = 29;
                                          break;
                                        case 5:
                                          x = 69;
                                          y = 5;
                                    }
                                    y += top;
                                    this.flashX[this.nextFlash] = x;
                                    this.flashY[this.nextFlash] = y;
                                    if (x + this.sceneImage.getWidth() < GameMIDlet.screenWidth) {
                                          if (nextRandom(2) == 0)
                                                x += this.sceneImage.getWidth();
                                    }
                              }
                              this.nextFlash++;
                              if (this.nextFlash >= 7)
                                    this.nextFlash = 0;
                        }
                        // Flash lifetimes count down by delta; paint draws a slot only while its
                        // value is positive.
                        for (int i = 0; i < 7; i++) {
                              if (this.flashTimes[i] > 0)
                                    this.flashTimes[i] -= delta;
                        }
                  }
            }
            return finished;
      }

      /**
       * Draws the current stage from the state set by update and loadStage. It also calls
       * nextRandom to pick some frames, so painting advances the shared random sequence. Stage 6
       * clears to black, draws the logo and returns early; stage 1 draws text, stages 2 and 5 the
       * scene, and stages 3 and 4 space.
       */
      public final void paint(Graphics graphics, GameMIDlet midlet) {
            if (this.stage == 6) {
                  int x = (GameMIDlet.screenWidth - this.logoImage.getWidth()) / 2;
                  int y = (GameMIDlet.screenHeight - this.logoImage.getHeight()) / 2;
                  // At fade 0 the logo is shifted a full screen width to the left, at 150 by half
                  // a width, and at 300 it sits centred. Anchor 20 is TOP | LEFT in MIDP Graphics.
                  x -= GameMIDlet.screenWidth * (300 - this.fade) / 300;
                  graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                  graphics.drawImage(this.logoImage, x, y, 20);
                  return;
            }
            if (this.stage == 1) {
                  // level maps fade 0 to 300 onto brightness 255 to 0: fade 150 gives 255 - 127 =
                  // 128, and fade 300 draws black text on black.
                  int level = 255 - 255 * this.fade / 300;
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                  graphics.setColor(255 * level / 255, 255 * level / 255, 255 * level / 255);
                  if (this.font != null) {
                        graphics.setFont(this.font);
                        // Lines are stacked with 2 pixels of spacing. The block is centred
                        // vertically and each line horizontally.
                        int y = (GameMIDlet.screenHeight - this.textLines.length * (this.font.getHeight() + 2)) / 2;
                        for (int i = 0; i < this.textLines.length; i++) {
                              graphics.drawString(this.textLines[i], (GameMIDlet.screenWidth - this.font.stringWidth(this.textLines[i])) / 2, y, 20);
                              y += this.font.getHeight() + 2;
                        }
                  }
            } else if (this.stage == 2 || this.stage == 5) {
                  int top = (GameMIDlet.screenHeight - this.sceneImage.getHeight()) / 2;
                  graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                  // Clipping to the band keeps the tiled scene, flashes, clouds and sparks inside
                  // the scene rows, leaving the black strips above and below.
                  graphics.setClip(0, top, GameMIDlet.screenWidth, this.sceneImage.getHeight());
                  for (int x = 0; x < GameMIDlet.screenWidth; x += this.sceneImage.getWidth())
                        graphics.drawImage(this.sceneImage, x, top, 20);
                  // Slot 6 is tiled along the bottom of the band. While it is active, flashes in
                  // slots 0 to 3 are hidden and only 4 and 5 still show.
                  for (int i = 0; i < 7; i++) {
                        if (this.flashTimes[i] > 0) {
                              if (i == 6) {
                                    for (int x = 0; x < GameMIDlet.screenWidth; x += this.flashImages[i].getWidth())
                                          graphics.drawImage(this.flashImages[i], x, top + this.sceneImage.getHeight() - this.flashImages[i].getHeight(), 20);
                              } else if (this.flashTimes[6] <= 0 || i > 3) {
                                    graphics.drawImage(this.flashImages[i], this.flashX[i], this.flashY[i], 20);
                              }
                        }
                  }
                  for (int i = 0; i < 10; i++) {
                        int x = this.cloudX[i] >> 9;
                        int y = this.cloudY[i] >> 9;
                        graphics.drawImage(this.cloudImages[this.cloudType[i]], x, y, 20);
                  }
                  // Ship 3's image holds two frames side by side. A random frame is shown on each
                  // paint by clipping to one frame width and shifting the image left. The visible
                  // height is cut at the band's bottom, so the ship sinks out of view, and nothing
                  // is drawn once it is fully below.
                  if (this.stage == 5) {
                        int x = this.shipX[3] >> 9;
                        int y = this.shipY[3] >> 9;
                        int frame = nextRandom(2);
                        int frameWidth = this.shipImages[2].getWidth() / 2;
                        int frameHeight = this.shipImages[2].getHeight();
                        if (y + frameHeight > top + this.sceneImage.getHeight())
                              frameHeight = top + this.sceneImage.getHeight() - y;
                        if (frameHeight > 0) {
                              graphics.setClip(x, y, frameWidth, frameHeight);
                              graphics.drawImage(this.shipImages[2], x - frame * frameWidth, y, 20);
                        }
                        // The trail is also a two-frame strip, drawn up and to the left of the
                        // ship with the same frame index and the same cut at the band's bottom.
                        int trailWidth = this.trailImage.getWidth() / 2;
                        int trailHeight = this.trailImage.getHeight();
                        int trailX = x - trailWidth;
                        int trailY = y - trailHeight;
                        if (trailY + trailHeight > top + this.sceneImage.getHeight())
                              trailHeight = top + this.sceneImage.getHeight() - trailY;
                        if (trailHeight > 0) {
                              graphics.setClip(trailX, trailY, trailWidth, trailHeight);
                              graphics.drawImage(this.trailImage, trailX - frame * trailWidth, trailY, 20);
                        }
                        // Restores the band clip that the two sprite clips replaced.
                        graphics.setClip(0, top, GameMIDlet.screenWidth, this.sceneImage.getHeight());
                  }
                  for (int i = 0; i < 30; i++) {
                        if (this.sparkLife[i] > 0) {
                              int x = this.sparkX[i] >> 9;
                              int y = this.sparkY[i] >> 9;
                              // Line direction comes from the velocity shifted down by 9 bits, and
                              // the shift rounds toward negative infinity. Speeds from -35 to 34
                              // therefore give -1 or 0, so a lead spark is a one-pixel stroke
                              // straight up or up and to the left.
                              int dx = this.sparkDx[i] >> 9;
                              int dy = this.sparkDy[i] >> 9;
                              // Sparks whose far end lies at or below the band's bottom are
                              // skipped.
                              if (y + dy < top + this.sceneImage.getHeight()) {
                                    int alpha = 255;
                                    // Over the last 200 units of life the colour dims linearly:
                                    // with 100 left, alpha is 127, giving (127, 127, 63).
                                    if (this.sparkLife[i] <= 200)
                                          alpha = 255 * this.sparkLife[i] / 200;
                                    graphics.setColor(255 * alpha / 255, 255 * alpha / 255, 128 * alpha / 255);
                                    graphics.drawLine(x, y, x + dx, y + dy);
                              }
                        }
                  }
                  // While the ground flash is active, the foreground shifts by 0 to 2 pixels both
                  // right and down. The first nextRandom result is discarded and only advances the
                  // sequence.
                  int shake = 0;
                  if (this.flashTimes[6] > 0) {
                        nextRandom(2);
                        shake = nextRandom(3);
                  }
                  // Foreground tiles are aligned to the band's bottom edge.
                  for (int x = shake; x < GameMIDlet.screenWidth; x += this.foregroundImage.getWidth())
                        graphics.drawImage(this.foregroundImage, x, shake + top + this.sceneImage.getHeight() - this.foregroundImage.getHeight(), 20);
                  // Any positive fade in stage 5 covers everything in full white, with no partial
                  // blend.
                  if (this.fade > 0 && this.stage == 5) {
                        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                  }
            } else if (this.stage == 3 || this.stage == 4) {
                  graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                  graphics.setColor(3074);
                  graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                  // Drawn from 5 down to 0, so objects 0 to 3 end up on top. Objects 0 to 3 share
                  // spaceImages[0], object 4 uses [1] and object 5 uses [2], each centred on its
                  // position because anchor 3 is HCENTER | VCENTER.
                  for (int i = 5; i >= 0; i--) {
                        int index = 0;
                        if (i >= 4)
                              index = i - 3;
                        if (index < 0)
                              index = 0;
                        graphics.drawImage(this.spaceImages[index], this.spaceX[i] >> 9, this.spaceY[i] >> 9, 3);
                  }
                  for (int i = 0; i < 5; i++) {
                        if (this.explosionTime[i] > 0) {
                              int type = this.explosionType[i];
                              // Explosion images are strips of 3 frames for types 0 and 2, 2 for
                              // type 1 and 1 for type 3, and the frame follows the life used so
                              // far: a type 0 explosion with 100 of 300 left shows frame 3 * 200 /
                              // 300 = 2. For the doubled type 3 explosion, 300 - time is negative
                              // and Java division truncates toward zero, so at time 450 the frame
                              // is 0.
                              int frames = 3;
                              if (type == 1)
                                    frames = 2;
                              else if (type == 3)
                                    frames = 1;
                              int frame = frames * (this.explosionDuration[i] - this.explosionTime[i]) / this.explosionDuration[i];
                              int frameWidth = this.explosionImages[type].getWidth() / frames;
                              int frameHeight = this.explosionImages[type].getHeight();
                              graphics.setClip(this.explosionX[i], this.explosionY[i], frameWidth, frameHeight);
                              graphics.drawImage(this.explosionImages[type], this.explosionX[i] - frame * frameWidth, this.explosionY[i], 20);
                        }
                  }
                  // Ships are drawn from 2 down to 0 so ship 0 overlaps the others. Ship 0 uses
                  // image and thruster set 0; ships 1 and 2 both use set 1.
                  for (int i = 2; i >= 0; i--) {
                        int x = this.shipX[i] >> 9;
                        int y = this.shipY[i] >> 9;
                        int type = i;
                        if (i > 1)
                              type = 1;
                        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                        graphics.drawImage(this.shipImages[type], x, y, 20);
                        // The thruster strip is overlaid at a fixed offset from the ship's corner,
                        // (37, 47) for set 0 and (23, 30) for set 1, and alternates its two frames
                        // every 100 units of animTime.
                        int partX = x;
                        int partY = y;
                        if (type == 0) {
                              partX += 37;
                              partY += 47;
                        } else {
                              partX += 23;
                              partY += 30;
                        }
                        int partWidth = this.thrusterImages[type].getWidth() / 2;
                        int partHeight = this.thrusterImages[type].getHeight();
                        int frame = this.animTime % 200 / 100;
                        graphics.setClip(partX, partY, partWidth, partHeight);
                        graphics.drawImage(this.thrusterImages[type], partX - partWidth * frame, partY, 20);
                        // In stage 4, ship 0 also shows a three-frame flame that cycles every 500
                        // units of animTime and a two-frame exhaust picked at random, both placed
                        // around the point (51, 56) from the ship's corner.
                        if (this.stage == 4 && type == 0) {
                              partWidth = this.flameImage.getWidth() / 3;
                              partHeight = this.flameImage.getHeight();
                              int flameFrame = 3 * (this.animTime % 500) / 500;
                              partX = x + 51 - partWidth / 2;
                              partY = y + 56 - 2 * partHeight / 3;
                              graphics.setClip(partX, partY, partWidth, partHeight);
                              graphics.drawImage(this.flameImage, partX - partWidth * flameFrame, partY, 20);
                              partWidth = this.exhaustImage.getWidth() / 2;
                              partHeight = this.exhaustImage.getHeight();
                              int exhaustFrame = nextRandom(2);
                              partX = x + 51 - partWidth;
                              partY = y + 56 - partHeight;
                              partX += 4;
                              partY -= 3;
                              graphics.setClip(partX, partY, partWidth, partHeight);
                              graphics.drawImage(this.exhaustImage, partX - partWidth * exhaustFrame, partY, 20);
                        }
                  }
                  // Black bars over the top and bottom eighths are drawn last so they cover any
                  // sprite reaching into them.
                  graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight / 8);
                  graphics.fillRect(0, 7 * GameMIDlet.screenHeight / 8, GameMIDlet.screenWidth, GameMIDlet.screenHeight / 8);
            }
      }
}
