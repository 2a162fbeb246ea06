/*
 * Models one map enemy of eight kinds. Each frame, update(targetX, targetY) picks the behaviour
 * routine for the enemy's kind, and paint(g) draws the sprite that matches the state that routine
 * left behind. The routines follow one pattern: apply any damage from the player's current action,
 * compare the enemy box with a 16x32 box at the target, choose a facing and a state, then move
 * through tryMove, spawn projectiles into world.effects, or subtract damage from world.gold and
 * start player action 6. Several attack counters are advanced in update but reset only inside the
 * draw routines, so both must run every frame for an attack cycle to end. Apart from kind 8, an
 * enemy whose health reaches zero enters phase 3, plays a short burst and then shows a drop picked
 * by chooseDrop.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy implements Entity {
   /**
    * Named state values sit from 21 up, so they never collide with the literal states 1, 2 and 4
    * that the routines also store in state.
    */
   private static final int stateIdle = 21;
   private static final int stateWindup = 22;
   private static final int stateApproach = 23;
   private static final int stateStep = 24;
   private static final int stateHold = 25;
   private static final int stateStrike = 26;
   /**
    * Pixel gaps along the aligned axis. A gap above chaseRange means approach, a gap from
    * nearRange+1 to chaseRange means wind up a shot, and anything nearer makes the shooter step
    * away.
    */
   private static final int chaseRange = 72;
   private static final int nearRange = 40;
   /**
    * Shared game screen. The enemy reads player position, camera and action from it and writes
    * gold, push requests, effects and trigger flags back into it.
    */
   GameScreen world;
   int kind;
   int posX;
   int posY;
   int width;
   int height;
   int maxHealth;
   int health;
   int damage;
   int tier;
   /**
    * Drop picked by chooseDrop when the enemy dies; paint multiplies it by 24 to find the icon's
    * source x.
    */
   int dropKind;
   /**
    * Reach in pixels. Most checks divide it by 16, so range 32 gives an alignment tolerance of 2
    * pixels; range 32 also becomes the fourth argument of resolveMove and canMove.
    */
   int range;
   /**
    * Only kind 7 sets this, from world.stage. It picks the projectile pattern used in updateGuard.
    */
   int variant;
   // 0 = down, 1 = left, 2 = right, 3 = up; 3 - facing is the opposite direction
   int facing;
   /**
    * Behaviour state. The constructor starts it at 1, the routines move it between 1, 2, 4 and the
    * named constants, and the draw routines choose sprites from it.
    */
   int state;
   /**
    * Direction of the current melee attack, using the same 0 to 3 codes as facing; the draw
    * routines use it to pick the sprite row and offset.
    */
   int attackDir;
   /**
    * 0 while the enemy is alive and 3 while it is dying or showing its drop; update and paint both
    * switch on it.
    */
   int phase;
   /**
    * Counts how many times this enemy started player action 6 on a melee hit.
    */
   int hitsOnPlayer;
   int hitCount;
   /**
    * Counts frames in phase 3. The drop is chosen when it reaches 8, and paint shows the burst
    * while it is at most 8.
    */
   int deathTimer;
   /**
    * Shared by all enemies. Every roll shifts nextInt() right unsigned by one, so the value is
    * non-negative before the modulo.
    */
   static final Random random = new Random();
   /**
    * Attack animation counter. Update routines increment it and deal damage at a fixed value (6 or
    * 20); the draw routines set it back to 0 once it passes the end of the animation.
    */
   int animStep;
   /**
    * Used only by kind 7: counts moves in state 1 and frames of the attack cycle in state 2.
    * Triggers preset it to 10 so the first attack comes sooner.
    */
   int actionTimer;
   /**
    * Walk animation column, usually cycled 0, 1, 2 and added to facing * 3 to form a tile number.
    */
   int frame;
   int hitFlash;
   int hurtTimer;
   boolean alive;
   /**
    * Counts windup frames before a projectile, and also the pause in state 4 for kind 4.
    */
   private int stateTimer;
   /**
    * Half-size of the home area in 16-pixel tiles; 6 by default and 4 for kind 7. Read by the
    * constructor bounds and by withinRoam.
    */
   int tilesW;
   int tilesH;
   /**
    * Movement clamp box used by tryMove, fixed at construction as the spawn point plus or minus
    * tilesW and tilesH tiles.
    */
   int boundLeft;
   int boundRight;
   int boundTop;
   int boundBottom;
   /**
    * Spawn point. withinRoam and the scan helpers measure from here, and the ±96 checks in the
    * walker routines use it too.
    */
   int homeX;
   int homeY;
   /**
    * Counts stateStep moves of the shooter; after 9 it switches to windup and turns around.
    */
   int stepCounter;
   /**
    * Step count for chasePlayer, wrapped back to 0 once past 30.
    */
   int chaseCounter;
   int tick;
   boolean wandering;
   int idleCounter;
   /**
    * Id compared with world.attackOwner, so a sword hit and its slash effect stay tied to the
    * enemy that claimed them.
    */
   int ownerId;
   /**
    * Source rectangles {x, y, w, h} in the attack sheets, indexed by direction 0 to 3 in
    * drawFrames.
    */
   private static final int[][] frameRects = new int[][]{{0, 0, 45, 39}, {45, 0, 47, 39}, {0, 48, 46, 40}, {52, 40, 40, 48}};
   int roamWidth;
   int roamHeight;
   int spareW;
   int spareP;
   int spareF;
   int spareN;
   int spareC;
   int spareO;
   int spareB;
   int spareR;
   int spareA;
   boolean flagM;
   boolean flagS;
   private static final int[][] emptyLists = new int[][]{new int[0], new int[0], new int[0], new int[0]};

   /**
    * Sets default counters, records the spawn as home, builds a clamp box of 6 tiles (96 pixels)
    * each way, then applies per-kind reach and box size. For example, x = 200 gives boundLeft 104
    * and boundRight 296.
    */
   public Enemy(GameScreen world, int kind, int x, int y, int facing, int health, int damage, int tier, int ownerId) {
      this.attackDir = this.phase = this.hitsOnPlayer = this.hitCount = this.deathTimer = 0;
      this.state = 1;
      this.wandering = false;
      this.flagM = this.flagS = false;
      this.roamWidth = 96;
      this.roamHeight = 96;
      this.idleCounter = this.stepCounter = this.actionTimer = this.chaseCounter = this.tick = 0;
      this.variant = this.spareB = this.spareP = 0;
      this.alive = true;
      this.stateTimer = 0;
      this.ownerId = 0;
      this.world = world;
      this.kind = kind;
      this.posX = x;
      this.posY = y;
      this.homeX = x;
      this.homeY = y;
      this.facing = facing;
      this.tilesW = 6;
      this.tilesH = 6;
      // Bounds are built from tilesW before the switch, and kind 7 rebuilds them after it shrinks
      // the tile counts.
      this.boundRight = x + this.tilesW * 16;
      this.boundLeft = x - this.tilesW * 16;
      this.boundBottom = y + this.tilesH * 16;
      this.boundTop = y - this.tilesH * 16;
      this.health = health;
      this.damage = damage;
      this.tier = tier;
      this.ownerId = ownerId;
      // Kinds outside 1 to 8 fall through every case, leaving range, width and height at 0.
      switch(kind) {
      case 1:
         this.range = 32;
         this.setKindSize(kind);
         break;
      case 2:
         this.range = 64;
         this.setKindSize(kind);
         break;
      case 3:
         this.range = 32;
         this.setKindSize(kind);
         break;
      case 4:
         this.range = 16;
         this.setKindSize(kind);
         break;
      case 5:
         this.range = 32;
         // Kind 5 always starts facing left, whatever facing was passed in; drawKindFive uses it
         // to pick the sprite row.
         this.facing = 1;
         this.setKindSize(kind);
         break;
      case 6:
         this.range = 32;
         this.setKindSize(kind);
         break;
      case 7:
         this.range = 32;
         this.facing = 2;
         // Kind 7 gets a 4-tile home area, so its bounds are recomputed: x = 200 gives boundLeft
         // 136 and boundRight 264.
         this.tilesW = 4;
         this.tilesH = 4;
         this.boundRight = x + this.tilesW * 16;
         this.boundLeft = x - this.tilesW * 16;
         this.boundBottom = y + this.tilesH * 16;
         this.boundTop = y - this.tilesH * 16;
         // Stage 1 gives variant 0, the three-shot spread in updateGuard; any other stage gives
         // variant 1, the five-shot burst.
         if (world.stage == 1) {
            this.variant = 0;
         } else {
            this.variant = 1;
         }

         this.setKindSize(kind);
         break;
      case 8:
         this.range = 32;
         this.setKindSize(kind);
      }

      // The starting health becomes the full-bar value that drawHealthBar divides by.
      this.maxHealth = health;
   }

   private int abs(int value) {
      return value >= 0 ? value : -value;
   }

   /**
    * Kind 2 behaviour. Inside its roam area it blocks the player on contact or lines up on one
    * axis, then either approaches, winds up a shot or backs off. Outside the roam area it wanders
    * with random turns. A windup lasts 30 calls and ends by placing one projectile in
    * world.effects.
    */
   public void updateShooter(int targetX, int targetY) {
      // Damage is applied first, so an enemy killed this frame still runs its AI once more; update
      // moves it to phase 3 on the next call.
      this.applyAttackDamage();
      if (this.withinRoam(targetX, targetY)) {
         // On contact, one direction flag is cleared based on which side the target lies, and a
         // windup starts facing that side. The first matching test wins, so a vertical offset over
         // 16 takes priority over a horizontal one.
         if (this.intersects(targetX, targetY, 16, 32)) {
            if (this.posY < targetY - 16) {
               GameScreen.canDown = false;
               if (this.state != stateWindup) {
                  this.facing = 0;
                  this.state = stateWindup;
               }
            } else if (targetY < this.posY - 16) {
               GameScreen.canUp = false;
               if (this.state != stateWindup) {
                  this.facing = 3;
                  this.state = stateWindup;
               }
            } else if (this.posX < targetX) {
               GameScreen.canRight = false;
               if (this.state != stateWindup) {
                  this.facing = 2;
                  this.state = stateWindup;
               }
            } else if (targetX < this.posX) {
               GameScreen.canLeft = false;
               if (this.state != stateWindup) {
                  this.facing = 1;
                  this.state = stateWindup;
               }
            }
         } else if (this.abs(this.posY - targetY) < this.range / 16 && this.state != stateWindup) {
            int distance = this.abs(targetX - this.posX);
            // Example: target 90 pixels to the right gives 90 > 72, so approach; 60 pixels gives a
            // windup; 30 pixels gives a step away.
            if (distance > chaseRange) {
               if (this.posX <= targetX) {
                  this.facing = 2;
               } else {
                  this.facing = 1;
               }

               this.state = stateApproach;
            } else if (distance > nearRange) {
               this.frame = 0;
               if (this.posX <= targetX) {
                  this.facing = 2;
               } else {
                  this.facing = 1;
               }

               this.state = stateWindup;
            } else {
               // Backing off faces away from the target: the target to the right gives facing 1
               // (left).
               this.state = stateStep;
               if (this.posX <= targetX) {
                  this.facing = 1;
               } else {
                  this.facing = 2;
               }
            }
         } else if (this.abs(this.posX - targetX) < this.range / 16 && this.state != stateWindup) {
            int distance = this.abs(targetY - this.posY);
            if (distance > chaseRange) {
               if (this.posY <= targetY) {
                  this.facing = 0;
               } else {
                  this.facing = 3;
               }

               this.state = stateApproach;
            } else if (distance > nearRange) {
               this.frame = 0;
               if (this.posY <= targetY) {
                  this.facing = 0;
               } else {
                  this.facing = 3;
               }

               this.state = stateWindup;
            } else {
               this.state = stateStep;
               if (this.posY <= targetY) {
                  this.facing = 3;
               } else {
                  this.facing = 0;
               }
            }
         }

         // States stateApproach and 1 both just walk forward in the else branch; only windup and
         // step need their own handling.
         if (this.state != stateApproach && this.state != 1) {
            if (this.state == stateWindup) {
               // The windup returns early for 29 calls, then fires on the 30th with the counter
               // reset.
               ++this.stateTimer;
               if (this.stateTimer < 30) {
                  this.state = stateWindup;
                  return;
               }

               this.stateTimer = 0;
               // State returns to 1 before the slot scan, so the shooter stops winding up even
               // when all 50 slots are full and nothing spawns.
               this.state = 1;

               // spawn a projectile in the first free effect slot
               for(int slot = 0; slot < 50; ++slot) {
                  if (this.world.effects[slot] == null) {
                     // Effect layout used here: [0] x, [1] y, [2] direction, [3] set to 0, [4]
                     // projectile type, with 0 for this shooter.
                     this.world.effects[slot] = new int[5];
                     this.world.effects[slot][2] = this.facing;
                     this.world.effects[slot][4] = 0;
                     // Spawn point depends on facing: down starts at (+8, +4), left at (-4, +8),
                     // right at (+4, +8), up at (+8, -8), measured from the enemy's top-left.
                     switch(this.facing) {
                     case 0:
                        this.world.effects[slot][0] = this.posX + 8;
                        this.world.effects[slot][1] = this.posY + 4;
                        break;
                     case 1:
                        this.world.effects[slot][0] = this.posX - 4;
                        this.world.effects[slot][1] = this.posY + 8;
                        break;
                     case 2:
                        this.world.effects[slot][0] = this.posX + 4;
                        this.world.effects[slot][1] = this.posY + 8;
                        break;
                     case 3:
                        this.world.effects[slot][0] = this.posX + 8;
                        this.world.effects[slot][1] = this.posY - 8;
                     }

                     this.world.effects[slot][3] = 0;
                     return;
                  }
               }
            } else if (this.state == stateStep) {
               // After 9 step frames (the counter passes 8), the shooter turns back toward the
               // target and winds up.
               ++this.stepCounter;
               if (this.stepCounter > 8) {
                  this.stepCounter = 0;
                  this.state = stateWindup;
                  this.facing = 3 - this.facing;
               }

               this.frame = this.frame == 2 ? 0 : this.frame + 1;
               this.tryMove(this.facing, true);
            }
         } else {
            this.frame = this.frame == 2 ? 0 : this.frame + 1;
            this.tryMove(this.facing, true);
         }
      } else {
         // Outside the roam area the state is forced back to 1, so an active windup is abandoned
         // while the enemy wanders.
         this.frame = this.frame == 2 ? 0 : this.frame + 1;
         this.tryMove(this.facing, true);
         this.state = 1;
      }

   }

   /**
    * Tests the enemy box against the hit area of the player's current action and lowers health by
    * world.playerDamage on a hit. For action 5 the hit also needs the swing on its third frame
    * with no owner yet, and the enemy on the swung side; the first enemy to pass claims the swing
    * through attackOwner.
    */
   private void applyAttackDamage() {
      boolean inReach = false;
      boolean hit = false;
      if (this.world.playerAction == 5) {
         // frameIndex 1 to 3 maps to direction 0, 4 to 6 to 1, 7 to 9 to 2, and 10 to 12 to 3,
         // matching the facing codes. Each case shifts a 16x33 box 8 pixels that way from the
         // player.
         switch((GameScreen.frameIndex - 1) / 3) {
         case 0:
            if (this.intersects(this.world.playerX, this.world.playerY + 8, 16, 33)) {
               inReach = true;
            }
            break;
         case 1:
            if (this.intersects(this.world.playerX - 8, this.world.playerY, 16, 33)) {
               inReach = true;
            }
            break;
         case 2:
            if (this.intersects(this.world.playerX + 8, this.world.playerY, 16, 33)) {
               inReach = true;
            }
            break;
         case 3:
            if (this.intersects(this.world.playerX, this.world.playerY - 8, 16, 33)) {
               inReach = true;
            }
         }

         // Only one enemy can claim the swing: after the first sets attackOwner to its id, the -1
         // check fails for the others until drawSlashEffect releases it.
         if (inReach && (this.world.animFrame == 3 && this.world.attackOwner == -1)) {
            boolean inFront = false;
            switch((GameScreen.frameIndex - 1) / 3) {
            case 0:
               if (this.posY > this.world.playerY) {
                  inFront = true;
               }
               break;
            case 1:
               if (this.posX < this.world.playerX) {
                  inFront = true;
               }
               break;
            case 2:
               if (this.posX > this.world.playerX) {
                  inFront = true;
               }
               break;
            case 3:
               if (this.posY < this.world.playerY) {
                  inFront = true;
               }
            }

            if (inFront) {
               // pendingHits and attackOwner are what drawSlashEffect waits for, and what makes
               // updateWalker and updateDasher pause their AI.
               ++this.world.pendingHits;
               this.world.attackOwner = this.ownerId;
               hit = true;
            }
         }
      } else if (this.world.playerAction == 1) {
         // Action 1 tests a 20x64 strip beyond the player in the facing direction; for example,
         // facing left covers playerX-64 to playerX and playerY-10 to playerY+10.
         switch((GameScreen.frameIndex - 1) / 3) {
         case 0:
            if (this.intersects(this.world.playerX - 10, this.world.playerY + 16, 20, 64)) {
               hit = true;
            }
            break;
         case 1:
            if (this.intersects(this.world.playerX - 64, this.world.playerY - 10, 64, 20)) {
               hit = true;
            }
            break;
         case 2:
            if (this.intersects(this.world.playerX, this.world.playerY - 10, 64, 20)) {
               hit = true;
            }
            break;
         case 3:
            if (this.intersects(this.world.playerX - 10, this.world.playerY - 80, 20, 64)) {
               hit = true;
            }
         }
      } else if (this.world.playerAction == 3) {
         // Action 3 tests a single 80x96 box around the player, whatever the direction.
         if (this.intersects(this.world.playerX - 32, this.world.playerY - 32, 80, 96)) {
            hit = true;
         }
      } else if (this.world.playerAction == 7) {
         // Action 7 only hits after its animation frame passes 20, over a 144x160 box centred
         // roughly on the player.
         if (this.world.animFrame > 20 && this.intersects(this.world.playerX - 64, this.world.playerY - 64, 144, 160)) {
            hit = true;
         }
      } else if (this.world.playerAction == 9) {
         // Action 9 tests three 50-wide, 180-tall columns at x offsets 20, 70 and 120 from playerX
         // - playerScreenX, so one enemy touching two columns still takes damage once.
         for(int column = 0; column < 3; ++column) {
            if (this.intersects(this.world.playerX - this.world.playerScreenX + column * 50 + 20, this.world.playerY - this.world.playerScreenY + 10, 50, 180)) {
               hit = true;
            }
         }
      }

      // Damage is applied once per call with a hit, so a hit area that stays up for several frames
      // keeps lowering health each frame.
      if (hit) {
         if (this.kind == 7) {
            // Outside level 7, kind 7 only takes damage while aggro and while health is above
            // twice playerDamage. With playerDamage 5, health 12 drops to 7, then stops, which
            // lets checkTriggers see health ≤ 10.
            if (this.world.aggro && this.world.levelIndex != 7 && this.health > 2 * this.world.playerDamage) {
               this.health -= this.world.playerDamage;
               if (this.health < 0) {
                  this.health = 100;
               }
            } else if (this.world.aggro && this.world.levelIndex == 7) {
               this.health -= this.world.playerDamage;
            }
         } else {
            this.health -= this.world.playerDamage;
         }
      }

   }

   /**
    * Kind 7 behaviour. In state 1 it walks one step every third call and turns back when blocked;
    * after 15 steps while aggro it switches to state 2. State 2 is an 80-frame cycle that pushes
    * the player at frame 30 and fires projectiles from frame 29.
    */
   private void updateGuard(int targetX, int targetY) {
      this.applyAttackDamage();
      // Without aggro the guard skips targeting but still runs its state machine below.
      if (this.world.aggro) {
         if (this.intersects(targetX, targetY, 16, 32)) {
            if (this.posY < targetY - 16) {
               GameScreen.canDown = false;
               this.state = 2;
            } else if (this.posX < targetX) {
               GameScreen.canRight = false;
               this.state = 2;
            } else if (targetX < this.posX) {
               GameScreen.canLeft = false;
               this.state = 2;
            }
         } else if (this.abs(this.posX - targetX) < this.range / 16) {
            this.state = 2;
         } else if (this.state != 2) {
            // Facing is only updated toward the target inside the roam area; outside it the guard
            // keeps its old heading.
            if (this.withinRoam(targetX, targetY)) {
               if (this.posX < targetX) {
                  this.facing = 2;
               } else {
                  this.facing = 1;
               }
            }

            this.state = 1;
            this.actionTimer = 0;
         }
      }

      // frame cycles 0, 1, 2 and the move happens only when it wraps to 0, so the guard walks at a
      // third of the call rate.
      if (this.state == 1) {
         this.frame = this.frame == 2 ? 0 : this.frame + 1;
         if (this.frame == 0) {
            ++this.actionTimer;
            if (!this.tryMove(this.facing, false)) {
               this.facing = 3 - this.facing;
            }

            // actionTimer counts moves here, so the attack starts after 15 moves, or after 5 if a
            // trigger preset it to 10.
            if (this.actionTimer == 15 && this.world.aggro) {
               this.state = 2;
               this.actionTimer = 0;
            }
         }
      } else if (this.state == 2) {
         ++this.actionTimer;
         // The push only starts if the player is idle (action 0). It uses pushDistance 71,
         // sideways when the vertical gap is under 32 pixels, otherwise downward if the target is
         // within two heights vertically and about one width of the guard's centre.
         if (this.actionTimer == 30 && this.world.playerAction == 0) {
            if (this.abs(this.posY - targetY) < 32) {
               this.world.playerAction = 6;
               this.world.pushDistance = 71;
               if (this.posX < targetX) {
                  this.world.actionDir = 2;
               } else {
                  this.world.actionDir = 1;
               }
            } else if (this.abs(this.posY - targetY) < 2 * this.height && this.abs(this.posX + this.width / 2 - targetX) < this.width) {
               this.world.playerAction = 6;
               this.world.pushDistance = 71;
               this.world.actionDir = 0;
            }
         }

         // Variant 0 fires once at frame 29, variant 1 fires at frames 29, 34, 39, 44 and 49, and
         // both return to state 1 at frame 80.
         if (this.variant == 0) {
            if (this.actionTimer == 29) {
               // three projectiles side by side
               int spawned = 0;

               for(int slot = 0; slot < 50; ++slot) {
                  if (this.world.effects[slot] == null) {
                     this.world.effects[slot] = new int[6];
                     this.world.effects[slot][2] = 0;
                     this.world.effects[slot][4] = 2;
                     this.world.effects[slot][0] = this.posX + 32 * spawned;
                     // Three shots at x offsets 0, 32 and 64; y offsets 4*(2-|s-1|) give 4, 8 and
                     // 4, so the middle shot sits lower. Fewer appear if fewer than three slots
                     // are free.
                     this.world.effects[slot][1] = this.posY + 4 * (2 - this.abs(spawned - 1));
                     this.world.effects[slot][3] = 0;
                     this.world.effects[slot][5] = 0;
                     ++spawned;
                     if (spawned > 2) {
                        break;
                     }
                  }
               }
            }

            if (this.actionTimer == 80) {
               this.state = 1;
               this.actionTimer = 0;
            }
         } else {
            // Each burst shot starts 60 pixels left and 8 down from the guard, with type 3 in slot
            // [4] and direction 0 in [2].
            if (this.actionTimer == 29 || this.actionTimer == 34 || this.actionTimer == 39 || this.actionTimer == 44 || this.actionTimer == 49) {
               for(int slot = 0; slot < 50; ++slot) {
                  if (this.world.effects[slot] == null) {
                     this.world.effects[slot] = new int[6];
                     this.world.effects[slot][2] = 0;
                     this.world.effects[slot][4] = 3;
                     this.world.effects[slot][0] = this.posX - 60;
                     this.world.effects[slot][1] = this.posY + 8;
                     this.world.effects[slot][3] = 0;
                     this.world.effects[slot][5] = 0;
                     break;
                  }
               }
            }

            if (this.actionTimer == 80) {
               this.actionTimer = 0;
               this.state = 1;
            }
         }
      } else {
         this.state = 1;
      }

   }

   /**
    * Turns a quarter and tries to move. If that is blocked it reverses and moves with randomize
    * on, so a second block picks a random facing.
    */
   public void turnAround() {
      this.facing = this.pickDirection(this.facing, false);
      if (!this.tryMove(this.facing, false)) {
         this.facing = 3 - this.facing;
         this.tryMove(this.facing, true);
      }

   }

   /**
    * Strict overlap of the enemy box with the given rectangle, so boxes that only touch edges do
    * not count. Example: enemy at x 100, width 24; a box at x 124 fails because 124 < 124 is
    * false.
    */
   public boolean intersects(int x, int y, int w, int h) {
      return x + w > this.posX && x < this.posX + this.width && y + h > this.posY && y < this.posY + this.height;
   }

   /**
    * Kind 5 behaviour. While touching the target it winds up and lunges; otherwise it paces along
    * its facing and reverses when blocked. The windup's animStep reaches 6 to deal damage, and
    * drawKindFive resets it after 8.
    */
   public void updateCharge(int targetX, int targetY) {
      this.applyAttackDamage();
      if (this.intersects(targetX, targetY, 16, 32)) {
         if (this.posY < targetY - 16) {
            GameScreen.canDown = false;
            if (this.state != stateWindup) {
               this.state = stateWindup;
            }
         } else if (this.posX < targetX) {
            GameScreen.canRight = false;
            if (this.state != stateWindup) {
               this.facing = 2;
               this.state = stateWindup;
            }
         } else if (targetX < this.posX) {
            GameScreen.canLeft = false;
            if (this.state != stateWindup) {
               this.facing = 1;
               this.state = stateWindup;
            }
         }
      } else {
         // Not touching the target puts state back to 1 every call, so the charge only continues
         // while contact lasts.
         this.state = 1;
         if (!this.tryMove(this.facing, false)) {
            this.facing = 3 - this.facing;
         }
      }

      // At animStep 6, gold drops by this enemy's damage whether or not the player is idle, but
      // the push with pushDistance 0 only starts when the player's action is 0.
      if (this.state == stateWindup) {
         ++this.animStep;
         if (this.animStep == 6) {
            this.world.gold -= this.damage;
            if (this.world.playerAction == 0) {
               this.world.playerAction = 6;
               this.world.pushDistance = 0;
               this.world.actionDir = this.facing;
               ++this.hitsOnPlayer;
            }
         }
      }

   }

   /**
    * Kind 4 behaviour. On contact inside its roam area it strikes when aligned within range / 16 =
    * 1 pixel, otherwise it steps to line up. When aligned from a distance it approaches or winds
    * up a projectile of type 1. State 4, set by drawKindFour after a strike, holds it still for 9
    * frames.
    */
   private void updateRanged(int targetX, int targetY) {
      this.applyAttackDamage();
      boolean engaged = false;
      // The 24-pixel target width makes the contact test here 8 pixels wider than in the other
      // kinds.
      if (this.intersects(targetX, targetY, 24, 32) && this.withinRoam(targetX, targetY) && this.state != 4) {
         if (this.posY < targetY - 16) {
            if (this.abs(this.posX - targetX) < this.range / 16) {
               if (this.state != stateStrike) {
                  this.facing = 0;
                  this.attackDir = 0;
                  this.state = stateStrike;
               }
            } else {
               // A target within 96 pixels of home horizontally (minus 16 for its width) draws a
               // sideways step; otherwise the enemy faces straight at it.
               if (targetX >= this.homeX - 96 && targetX <= this.homeX + 96 - 16) {
                  if (this.posX < targetX) {
                     this.facing = 2;
                  } else {
                     this.facing = 1;
                  }
               } else {
                  this.facing = 0;
               }

               this.state = 1;
            }

            GameScreen.canDown = false;
         } else if (targetY < this.posY - 16) {
            if (this.abs(this.posX - targetX) < this.range / 16) {
               if (this.state != stateStrike) {
                  this.facing = 3;
                  this.attackDir = 3;
                  this.state = stateStrike;
               }
            } else {
               if (targetX >= this.homeX - 96 && targetX <= this.homeX + 96 - 16) {
                  if (this.posX < targetX) {
                     this.facing = 2;
                  } else {
                     this.facing = 1;
                  }
               } else {
                  this.facing = 3;
               }

               this.state = 1;
            }

            GameScreen.canUp = false;
         } else if (this.posX < targetX) {
            if (this.abs(this.posY - targetY) < this.range / 16) {
               if (this.state != stateStrike) {
                  this.facing = 2;
                  this.attackDir = 2;
                  this.state = stateStrike;
               }
            } else {
               if (this.posY < targetY) {
                  this.facing = 0;
               } else {
                  this.facing = 3;
               }

               this.state = 1;
            }

            GameScreen.canRight = false;
         } else if (targetX < this.posX) {
            if (this.abs(this.posY - targetY) < this.range / 16) {
               if (this.state != stateStrike) {
                  this.facing = 1;
                  this.attackDir = 1;
                  this.state = stateStrike;
               }
            } else {
               if (this.posY < targetY) {
                  this.facing = 0;
               } else {
                  this.facing = 3;
               }

               this.state = 1;
            }

            GameScreen.canLeft = false;
         }

         engaged = true;
      } else if (this.abs(this.posY - targetY) < this.range / 16 && this.withinRoam(targetX, targetY) && this.state != 4) {
         int distance = this.abs(targetX - this.posX);
         if (distance > chaseRange) {
            if (this.posX <= targetX) {
               this.facing = 2;
            } else {
               this.facing = 1;
            }

            this.state = 1;
         } else if (distance > nearRange) {
            this.frame = 0;
            if (this.posX <= targetX) {
               this.facing = 2;
            } else {
               this.facing = 1;
            }

            this.state = stateWindup;
         }

         engaged = true;
      } else if (this.abs(this.posX - targetX) < this.range / 16 && this.withinRoam(targetX, targetY) && this.state != 4) {
         int distance = this.abs(targetY - this.posY);
         if (distance > chaseRange) {
            if (this.posY <= targetY) {
               this.facing = 0;
            } else {
               this.facing = 3;
            }

            this.state = 1;
         } else if (distance > nearRange) {
            this.frame = 0;
            if (this.posY <= targetY) {
               this.facing = 0;
            } else {
               this.facing = 3;
            }

            this.state = stateWindup;
         }

         engaged = true;
      }

      // Only an engaged enemy moves, shoots or strikes; state 4 ticks its pause, and everything
      // else wanders.
      if (engaged) {
         if (this.state == 1) {
            this.tryMove(this.facing, true);
         } else if (this.state == stateWindup) {
            ++this.stateTimer;
            if (this.stateTimer < 30) {
               this.state = stateWindup;
               return;
            }

            this.stateTimer = 0;
            this.state = 1;

            for(int slot = 0; slot < 50; ++slot) {
               if (this.world.effects[slot] == null) {
                  this.world.effects[slot] = new int[5];
                  this.world.effects[slot][2] = this.facing;
                  this.world.effects[slot][4] = 1;
                  switch(this.facing) {
                  case 0:
                     this.world.effects[slot][0] = this.posX + 8;
                     this.world.effects[slot][1] = this.posY + 4;
                     break;
                  case 1:
                     this.world.effects[slot][0] = this.posX - 4;
                     this.world.effects[slot][1] = this.posY + 8;
                     break;
                  case 2:
                     this.world.effects[slot][0] = this.posX + 4;
                     this.world.effects[slot][1] = this.posY + 8;
                     break;
                  case 3:
                     this.world.effects[slot][0] = this.posX + 8;
                     this.world.effects[slot][1] = this.posY - 8;
                  }

                  this.world.effects[slot][3] = 0;
                  return;
               }
            }
         } else if (this.state == stateStrike) {
            // Damage comes at animStep 20, the last strike frame drawn by drawKindFour, and its
            // push uses pushDistance 42 in the facing direction.
            ++this.animStep;
            if (this.animStep == 20) {
               this.world.gold -= this.damage;
               if (this.world.playerAction == 0) {
                  this.world.playerAction = 6;
                  this.world.pushDistance = 42;
                  this.world.actionDir = this.facing;
                  ++this.hitsOnPlayer;
               }
            }
         }
      } else if (this.state == 4) {
         ++this.stateTimer;
         if (this.stateTimer > 8) {
            this.stateTimer = 0;
            this.state = 1;
         }
      } else {
         this.state = 1;
         this.tryMove(this.facing, true);
      }

   }

   /**
    * Melee attack drawing for kinds 1 and 3. animStep 0 to 2 and 8 show the facing's first walk
    * tile, 3 to 7 show the attack frame from frameRects with a per-direction offset, and passing 8
    * resets animStep so the next attack can count to 6 again.
    */
   public void drawFrames(Graphics g, int direction, int spriteKind) {
      Image attackImage = null;
      if (spriteKind == 1) {
         attackImage = GameScreen.altSpriteOne;
      } else if (spriteKind == 3) {
         attackImage = GameScreen.altSpriteThree;
      }

      // Any other spriteKind leaves attackImage null, and the walk branches draw nothing for it.
      if (this.animStep < 3) {
         if (spriteKind == 1) {
            this.drawTiledFrame(g, GameScreen.spriteOne, this.posX, this.posY, direction * 3);
         } else if (spriteKind == 3) {
            this.drawTiledFrame(g, GameScreen.spriteThree, this.posX, this.posY, direction * 3);
         }
      } else if (this.animStep < 8) {
         if (direction == 0) {
            this.drawRegion(g, attackImage, this.posX - 8 - this.world.cameraX, this.posY - this.world.cameraY, frameRects[0]);
         } else if (direction == 3) {
            this.drawRegion(g, attackImage, this.posX - 1 - this.world.cameraX, this.posY - 11 - this.world.cameraY, frameRects[3]);
         } else if (direction == 1) {
            this.drawRegion(g, attackImage, this.posX - 6 - this.world.cameraX, this.posY - 6 - this.world.cameraY, frameRects[1]);
         } else if (direction == 2) {
            this.drawRegion(g, attackImage, this.posX - 1 - this.world.cameraX, this.posY - 5 - this.world.cameraY, frameRects[2]);
         }
      } else {
         if (spriteKind == 1) {
            this.drawTiledFrame(g, GameScreen.spriteOne, this.posX, this.posY, direction * 3);
         } else if (spriteKind == 3) {
            this.drawTiledFrame(g, GameScreen.spriteThree, this.posX, this.posY, direction * 3);
         }

         // This reset is what lets the update routines deal damage again: they only act when
         // animStep equals 6, which it would never reach again without it.
         if (this.animStep > 8) {
            this.animStep = 0;
         }
      }

   }

   /**
    * Draws a 26x4 white frame with a red fill above the enemy, centred on 14/24 of its width. The
    * fill is 24 pixels wide at full health and shrinks with health / maxHealth.
    */
   public void drawHealthBar(Graphics g, int x, int y) {
      g.setClip(0, 0, 176, 208);
      g.setColor(0xffffff);
      // Example: width 31 gives 14*31/24 = 18, so the frame starts 5 pixels right of the enemy's
      // screen x and 9 pixels above it.
      g.fillRect(x - this.world.cameraX + 14 * this.width / 24 - 13, y - this.world.cameraY - 5 - 4, 26, 4);
      g.setColor(0xff0000);
      // Fill width 24 * health / maxHealth: health 15 of 30 gives 12 pixels; integer division
      // rounds down.
      g.fillRect(x - this.world.cameraX + 14 * this.width / 24 - 12, y - this.world.cameraY - 5 - 3, 24 * this.health / this.maxHealth, 2);
      g.setColor(0xffffff);
   }

   /**
    * Draws the kind 7 sprite from 48x55 cells: walking frames on row 0, attack frames on row 60.
    */
   private void drawBoss(Graphics g) {
      if (this.state == 2) {
         if (this.actionTimer < 30) {
            // Attack frames by actionTimer: 0 to 14 use source x 48 and 15 to 29 use 96.
            this.drawImageClipped(g, GameScreen.spriteSeven, this.posX - this.world.cameraX, this.posY - this.world.cameraY, 48 + this.actionTimer / 15 * 48, 60, 48, 55, 20);
         } else if (this.variant == 0) {
            this.drawImageClipped(g, GameScreen.spriteSeven, this.posX - this.world.cameraX, this.posY - this.world.cameraY, 0, 60, 48, 55, 20);
         } else {
            this.drawImageClipped(g, GameScreen.spriteSeven, this.posX - this.world.cameraX, this.posY - this.world.cameraY, 0, 60, 48, 55, 20);
         }
      } else {
         // Walking column (2 - facing) * 96 plus 48 on odd actionTimer values. Facing 2 gives x 0
         // or 48; facing 1 gives 96 or 144.
         this.drawImageClipped(g, GameScreen.spriteSeven, this.posX - this.world.cameraX, this.posY - this.world.cameraY, (2 - this.facing) * 96 + 48 * (this.actionTimer % 2), 0, 48, 55, 20);
      }

   }

   // draws tile number "tile" of a sheet laid out in width x height cells
   public void drawTiledFrame(Graphics g, Image image, int x, int y, int tile) {
      g.setClip(x - this.world.cameraX, y - this.world.cameraY, this.width, this.height);
      // Cells are width x height of this enemy. Example: a 93-wide sheet with width 31 has 3
      // columns, so tile 7 is column 1, row 2.
      int columns = image.getWidth() / this.width;
      int rows = image.getHeight() / this.height;
      int column = tile % columns;
      int row = tile / columns;
      // The whole sheet is drawn shifted by the cell's offset so that only the chosen cell shows
      // through the clip set above.
      g.drawImage(image, x - column * this.width - this.world.cameraX, y - row * this.height - this.world.cameraY, 20);
      // drawHealthBar resets the clip to the full 176x208 view, so every tiled frame also gets a
      // health bar.
      this.drawHealthBar(g, x, y);
   }

   public void drawRegion(Graphics g, Image image, int x, int y, int[] rect) {
      this.drawImageClipped(g, image, x, y, rect[0], rect[1], rect[2], rect[3], 20);
   }

   /**
    * Clips to a w x h window at (x, y) and shifts the image so that (srcX, srcY) lands at the
    * window's corner. The clip is then reset to the 176x208 view, so later drawing is not cut off.
    */
   public void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
      g.setClip(x, y, w, h);
      g.drawImage(image, x - srcX, y - srcY, anchor);
      g.setClip(0, 0, 176, 208);
   }

   /**
    * Kind 5 sprites are 34x46 cells, one row per facing at (2 - facing) * 46. A windup shows the
    * strike column 68 while animStep is 3 to 7, and walking alternates columns 0 and 34 every
    * third paint.
    */
   private void drawKindFive(Graphics g) {
      if (this.state == stateWindup) {
         if (this.animStep < 3) {
            this.drawImageClipped(g, GameScreen.spriteFive, this.posX - this.world.cameraX, this.posY - this.world.cameraY, 0, (2 - this.facing) * 46, 34, 46, 20);
         } else if (this.animStep < 8) {
            this.drawImageClipped(g, GameScreen.spriteFive, this.posX - this.world.cameraX, this.posY - this.world.cameraY, 68, (2 - this.facing) * 46, 34, 46, 20);
         } else {
            this.drawImageClipped(g, GameScreen.spriteFive, this.posX - this.world.cameraX, this.posY - this.world.cameraY, 0, (2 - this.facing) * 46, 34, 46, 20);
            // Resets animStep after the windup passes 8, letting updateCharge reach its damage
            // value 6 again.
            if (this.animStep > 8) {
               this.animStep = 0;
            }
         }
      } else {
         this.tick = (this.tick + 1) % 3;
         if (this.tick == 0) {
            this.frame = (this.frame + 1) % 2;
         }

         this.drawImageClipped(g, GameScreen.spriteFive, this.posX - this.world.cameraX, this.posY - this.world.cameraY, 34 * this.frame, (2 - this.facing) * 46, 34, 46, 20);
      }
   }

   private void drawKindFour(Graphics g) {
      if (this.state == stateWindup) {
         // Windup shows walk frames for its first 10 counts and then the still pose at facing * 3.
         if (this.stateTimer < 10) {
            this.drawTiledFrame(g, GameScreen.spriteFour, this.posX, this.posY, this.facing * 3 + 1 + this.frame);
         } else {
            this.drawTiledFrame(g, GameScreen.spriteFour, this.posX, this.posY, this.facing * 3);
         }
      } else if (this.state == stateStrike) {
         if (this.animStep < 16) {
            this.drawTiledFrame(g, GameScreen.spriteFour, this.posX, this.posY, this.facing * 3 + 1 + this.frame);
         } else if (this.animStep < 20) {
            // Strike frames 16 to 19 draw a 24x32 cell at column 48, row attackDir * 32, moved 16
            // pixels toward the target.
            switch(this.attackDir) {
            case 0:
               this.drawImageClipped(g, GameScreen.spriteFour, this.posX - this.world.cameraX, this.posY - this.world.cameraY + 16, 48, this.attackDir * 32, 24, 32, 20);
               break;
            case 1:
               this.drawImageClipped(g, GameScreen.spriteFour, this.posX - this.world.cameraX - 16, this.posY - this.world.cameraY, 48, this.attackDir * 32, 24, 32, 20);
               break;
            case 2:
               this.drawImageClipped(g, GameScreen.spriteFour, this.posX - this.world.cameraX + 16, this.posY - this.world.cameraY, 48, this.attackDir * 32, 24, 32, 20);
               break;
            case 3:
               this.drawImageClipped(g, GameScreen.spriteFour, this.posX - this.world.cameraX, this.posY - this.world.cameraY - 16, 48, this.attackDir * 32, 24, 32, 20);
            }
         } else {
            this.drawTiledFrame(g, GameScreen.spriteFour, this.posX, this.posY, this.facing * 3 + 1 + this.frame);
            // When animStep passes 20 the strike ends in state 4, the pause that updateRanged
            // counts down.
            if (this.animStep > 20) {
               this.animStep = 0;
               this.state = 4;
            }
         }
      } else {
         this.tick = (this.tick + 1) % 2;
         if (this.tick == 0) {
            this.frame = (this.frame + 1) % 2;
         }

         this.drawTiledFrame(g, GameScreen.spriteFour, this.posX, this.posY, this.facing * 3 + 1 + this.frame);
      }

   }

   /**
    * Kind 6 uses 19x27 cells. Walk and idle states draw tiles by facing and frame; state 2 draws
    * the attack row attackDir * 27, with the strike column 38 shifted 8 pixels toward the target
    * while animStep is 3 to 7.
    */
   private void drawKindSix(Graphics g) {
      switch(this.state) {
      case 1:
      case 4:
      case stateStep:
         this.drawTiledFrame(g, GameScreen.spriteSix, this.posX, this.posY, this.facing * 3 + this.frame);
         break;
      case 2:
         if (this.animStep < 3) {
            this.drawImageClipped(g, GameScreen.spriteSix, this.posX - this.world.cameraX, this.posY - this.world.cameraY, 0, this.attackDir * 27, 19, 27, 20);
         } else if (this.animStep < 8) {
            switch(this.attackDir) {
            case 0:
               this.drawImageClipped(g, GameScreen.spriteSix, this.posX - this.world.cameraX, this.posY - this.world.cameraY + 8, 38, this.attackDir * 27, 19, 27, 20);
               break;
            case 1:
               this.drawImageClipped(g, GameScreen.spriteSix, this.posX - this.world.cameraX - 8, this.posY - this.world.cameraY, 38, this.attackDir * 27, 19, 27, 20);
               break;
            case 2:
               this.drawImageClipped(g, GameScreen.spriteSix, this.posX - this.world.cameraX + 8, this.posY - this.world.cameraY, 38, this.attackDir * 27, 19, 27, 20);
               break;
            case 3:
               this.drawImageClipped(g, GameScreen.spriteSix, this.posX - this.world.cameraX, this.posY - this.world.cameraY - 8, 38, this.attackDir * 27, 19, 27, 20);
            }
         } else {
            this.drawImageClipped(g, GameScreen.spriteSix, this.posX - this.world.cameraX, this.posY - this.world.cameraY, 0, this.attackDir * 27, 19, 27, 20);
            // After the attack the enemy is left in stateStep, facing reversed and range 96, which
            // is what updateDasher's retreat branch expects.
            if (this.animStep > 8) {
               this.animStep = 0;
               this.state = 2;
               this.facing = 3 - this.facing;
               this.state = stateStep;
               this.range = 96;
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Plays the three-frame hit effect for the enemy that claimed the player's swing.
    * world.effectFrame is shared, so one paint per frame advances it, and after frame 2 the
    * pending hit is consumed and ownership released.
    */
   private void drawSlashEffect(Graphics g) {
      if (this.world.pendingHits != 0 && this.world.attackOwner == this.ownerId) {
         // The 30-pixel-wide frame is centred over the enemy by (32 - width) / 2; for width 19
         // that is 6 pixels to the left.
         this.drawImageClipped(g, GameScreen.slashEffect, this.posX - this.world.cameraX - (32 - this.width) / 2, this.posY - this.world.cameraY, 30 * this.world.effectFrame, 0, 30, 33, 20);
         ++this.world.effectFrame;
         if (this.world.effectFrame > 2) {
            this.world.effectFrame = 0;
            --this.world.pendingHits;
            this.world.attackOwner = -1;
            this.world.effectTimer = 0;
            if (this.kind == 6) {
               if (this.state == stateStep) {
                  this.state = 1;
               }

               // A kind 6 enemy turns toward the player: a swing in direction 2 (right) leaves it
               // facing 1 (left).
               this.facing = 3 - (GameScreen.frameIndex - 1) / 3;
            }
         }
      }

   }

   /**
    * States 1 and 4 draw walk tiles; state 2 draws the melee frames via drawFrames.
    */
   private void drawKindThree(Graphics g) {
      switch(this.state) {
      case 1:
      case 4:
         this.drawTiledFrame(g, GameScreen.spriteThree, this.posX, this.posY, this.facing * 3 + this.frame);
         break;
      case 2:
         this.drawFrames(g, this.attackDir, 3);
         break;
      default:
         break;
      }

   }

   /**
    * Per-frame entry. Triggers are checked first, then phase 0 runs the AI for the enemy's kind
    * and phase 3 counts the death sequence.
    */
   public void update(int targetX, int targetY) {
      this.checkTriggers(this.world.stage);
      switch(this.phase) {
      case 0:
         // Kind 8 skips this, so it never dies from health loss.
         if (this.health <= 0 && this.kind != 8) {
            this.phase = 3;
            break;
         }

         if (this.kind == 1) {
            this.updateWalker(targetX, targetY);
         } else if (this.kind == 2) {
            this.updateShooter(targetX, targetY);
         } else if (this.kind == 5) {
            this.updateCharge(targetX, targetY);
         } else if (this.kind == 4) {
            this.updateRanged(targetX, targetY);
         } else if (this.kind == 3) {
            this.updateWalker(targetX, targetY);
         } else if (this.kind == 6) {
            this.updateDasher(targetX, targetY);
         } else if (this.kind == 8) {
            this.updateBlocker(targetX, targetY);
         } else if (this.kind == 7) {
            this.updateGuard(targetX, targetY);
         }
         break;
      case 3:
         // At deathTimer 8 the world's hit effect is cleared, deathCount goes up and a drop is
         // chosen.
         ++this.deathTimer;
         if (this.deathTimer == 8) {
            this.world.effectFrame = 0;
            this.world.attackOwner = -1;
            ++this.world.deathCount;
            this.chooseDrop();
            // Moving past 8 at once keeps the equality from matching again, so the drop and
            // deathCount change happen once.
            ++this.deathTimer;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Kind 1 and 3 behaviour, shared. Contact or alignment inside the roam area gives state 2
    * (melee) or state 1 (walk to line up). Otherwise it wanders, and a blocked move drops it into
    * state 4 for 11 frames. Damage comes at animStep 6, and drawFrames resets it.
    */
   private void updateWalker(int targetX, int targetY) {
      this.applyAttackDamage();
      boolean engaged = false;
      // While this enemy owns a pending sword hit the AI pauses, which freezes it during its hit
      // effect.
      if (this.world.pendingHits == 0 || this.world.attackOwner != this.ownerId) {
         if (this.intersects(targetX, targetY, 16, 32) && this.withinRoam(targetX, targetY)) {
            if (this.posY < targetY - 16) {
               if (this.abs(this.posX - targetX) < this.range / 16) {
                  this.facing = 0;
                  this.attackDir = 0;
                  this.state = 2;
               } else {
                  // Above or below the target, a target within 96 pixels of home horizontally
                  // draws a sideways step to line up; otherwise the walker faces the target's row.
                  if (targetX >= this.homeX - 96 && targetX <= this.homeX + 96 - 16) {
                     if (this.posX < targetX) {
                        this.facing = 2;
                     } else {
                        this.facing = 1;
                     }
                  } else {
                     this.facing = 0;
                  }

                  this.state = 1;
               }

               GameScreen.canDown = false;
               engaged = true;
            } else if (targetY < this.posY - 16) {
               if (this.abs(this.posX - targetX) < this.range / 16) {
                  this.facing = 3;
                  this.attackDir = 3;
                  this.state = 2;
               } else {
                  if (targetX >= this.homeX - 96 && targetX <= this.homeX + 96 - 16) {
                     if (this.posX < targetX) {
                        this.facing = 2;
                     } else {
                        this.facing = 1;
                     }
                  } else {
                     this.facing = 3;
                  }

                  this.state = 1;
               }

               GameScreen.canUp = false;
               engaged = true;
            } else if (this.posX < targetX) {
               if (this.abs(this.posY - targetY) < this.range / 16) {
                  this.facing = 2;
                  this.attackDir = 2;
                  this.state = 2;
               } else {
                  if (this.posY < targetY) {
                     this.facing = 0;
                  } else {
                     this.facing = 3;
                  }

                  this.state = 1;
               }

               GameScreen.canRight = false;
               engaged = true;
            } else if (targetX < this.posX) {
               if (this.abs(this.posY - targetY) < this.range / 16) {
                  this.facing = 1;
                  this.attackDir = 1;
                  this.state = 2;
               } else {
                  if (this.posY < targetY) {
                     this.facing = 0;
                  } else {
                     this.facing = 3;
                  }

                  this.state = 1;
               }

               GameScreen.canLeft = false;
               engaged = true;
            }
         } else if (this.abs(this.posY - targetY) < this.range / 16 && this.withinRoam(targetX, targetY)) {
            if (this.posX <= targetX) {
               if (this.posX / 16 < targetX / 16 - 1) {
                  this.facing = 2;
                  this.wandering = true;
                  this.state = 1;
               } else {
                  this.state = 2;
                  this.attackDir = 2;
                  GameScreen.canRight = false;
               }
            } else if (this.posX / 16 > targetX / 16) {
               this.facing = 1;
               this.wandering = true;
               this.state = 1;
            } else {
               this.state = 2;
               this.attackDir = 1;
               GameScreen.canLeft = false;
            }

            engaged = true;
         } else if (this.abs(this.posX - targetX) < this.range / 16 && this.withinRoam(targetX, targetY)) {
            // Vertical closing is asymmetric: above the target it attacks within two tile rows,
            // below it within one.
            if (this.posY > targetY) {
               if (this.posY / 16 > targetY / 16 + 1) {
                  this.facing = 3;
                  this.wandering = true;
                  this.state = 1;
               } else {
                  this.state = 2;
                  this.attackDir = 3;
                  GameScreen.canUp = false;
               }
            } else if (this.posY / 16 < targetY / 16 - 2) {
               this.facing = 0;
               this.wandering = true;
               this.state = 1;
            } else {
               this.state = 2;
               this.attackDir = 0;
               GameScreen.canDown = false;
            }

            engaged = true;
         }

         if (engaged) {
            // A blocked walk turns a quarter, then tries the reverse with a random turn on a
            // further block.
            if (this.state == 1) {
               this.frame = this.frame == 2 ? 0 : this.frame + 1;
               if (!this.tryMove(this.facing, false)) {
                  this.facing = this.pickDirection(this.facing, false);
                  if (!this.tryMove(this.facing, false)) {
                     this.facing = 3 - this.facing;
                     this.tryMove(this.facing, true);
                  }
               }
            } else if (this.state == 2) {
               // Attack contact at animStep 6, the middle of the 3 to 7 window drawn by
               // drawFrames.
               ++this.animStep;
               if (this.animStep == 6) {
                  this.world.gold -= this.damage;
                  if (this.world.playerAction == 0) {
                     this.world.playerAction = 6;
                     this.world.pushDistance = 0;
                     this.world.actionDir = this.facing;
                     ++this.hitsOnPlayer;
                  }
               }
            }
         } else if (this.state == 4) {
            ++this.tick;
            if (this.tick > 10) {
               this.tick = 0;
               this.state = 1;
            }
         } else {
            this.state = 1;
            this.tick = (this.tick + 1) % 2;
            this.frame = this.frame == 2 ? 0 : this.frame + 1;
            // Wandering uses randomize, so a blocked step also picks a random facing before the
            // pause.
            if (!this.tryMove(this.facing, true)) {
               this.state = 4;
            }
         }
      }

   }

   /**
    * Sets the pixel box used by intersects, tryMove's clamp and the tile layout in drawTiledFrame.
    * Kinds 1 and 3 share the same 31x33 box.
    */
   public void setKindSize(int kind) {
      switch(kind) {
      case 1:
         this.width = 31;
         this.height = 33;
         break;
      case 2:
         this.width = 24;
         this.height = 27;
         break;
      case 3:
         this.width = 31;
         this.height = 33;
         break;
      case 4:
         this.width = 24;
         this.height = 32;
         break;
      case 5:
         this.width = 23;
         this.height = 46;
         break;
      case 6:
         this.width = 19;
         this.height = 27;
         break;
      case 7:
         this.width = 47;
         this.height = 51;
         break;
      case 8:
         this.width = 16;
         this.height = 32;
      }

   }

   // turns a quarter and, if randomize is set, may take the opposite side instead
   public int pickDirection(int direction, boolean randomize) {
      int result = 0;
      // Rotates a quarter: down to left, left to up, up to right, right to down. Any other
      // direction yields 0.
      switch(direction) {
      case 0:
         result = 1;
         break;
      case 1:
         result = 3;
         break;
      case 2:
         result = 0;
         break;
      case 3:
         result = 2;
      }

      if (randomize) {
         // An odd roll flips the result to its opposite: from 0 the turn gives 1 (left), and 3 - 1
         // = 2 turns that to right.
         int roll = random.nextInt() >>> 1;
         if (roll % 2 == 1) {
            result = 3 - result;
         }
      }

      return result;
   }

   /**
    * Kind 8 only blocks player movement on contact; it never moves, attacks or takes damage.
    */
   public void updateBlocker(int targetX, int targetY) {
      if (this.intersects(targetX, targetY, 16, 32)) {
         if (this.posY < targetY - 16) {
            GameScreen.canDown = false;
         } else if (targetY < this.posY - 16) {
            GameScreen.canUp = false;
         } else if (this.posX < targetX) {
            GameScreen.canRight = false;
         } else if (targetX < this.posX) {
            GameScreen.canLeft = false;
         }
      }

   }

   /**
    * True within 15 pixels either way: b = 100 accepts 85 to 115.
    */
   private boolean isNear(int a, int b) {
      return a > b - 16 && a < b + 16;
   }

   // true when the point lies in the home area, excluding its four corners
   private boolean withinRoam(int x, int y) {
      // Outer box from the home point, with tilesW = tilesH = 6 and home (200, 200): x between 88
      // and 296, y between 72 and 296, open ends. The corner tests then reject points like (90,
      // 100), since 90 < 104 and 100 < 104.
      if (x > this.homeX - this.tilesW * 16 - 16 && x < this.homeX + this.tilesW * 16 && y > this.homeY - this.tilesH * 16 - 32 && y < this.homeY + this.tilesH * 16) {
         if (x < this.homeX - this.tilesW * 16 && y < this.homeY - this.tilesH * 16) {
            return false;
         } else if (x < this.homeX - this.tilesW * 16 && y > this.homeY + this.tilesH * 16 - 32) {
            return false;
         } else if (x > this.homeX + this.tilesW * 16 - 16 && y < this.homeY - this.tilesH * 16) {
            return false;
         } else {
            return x <= this.homeX + this.tilesW * 16 - 16 || y <= this.homeY + this.tilesH * 16 - 32;
         }
      } else {
         return false;
      }
   }

   /**
    * Tests a point against the 176x208 view at the camera, the same size used for the clip resets.
    */
   public boolean inScreen(int x, int y) {
      return x >= this.world.cameraX && y >= this.world.cameraY && x < this.world.cameraX + 176 && y < this.world.cameraY + 208;
   }

   /**
    * Kind 6 behaviour, like updateWalker, but targeting is skipped in stateStep and blocked turns
    * use a random quarter. In stateStep, set by drawKindSix after an attack, it keeps moving with
    * range 96; once blocked while more than 48 pixels away, it returns to state 1 and range 32.
    */
   private void updateDasher(int targetX, int targetY) {
      this.applyAttackDamage();
      boolean engaged = false;
      if (this.world.pendingHits == 0 || this.world.attackOwner != this.ownerId) {
         if (this.intersects(targetX, targetY, 16, 32) && this.withinRoam(targetX, targetY) && this.state != stateStep) {
            if (this.posY < targetY - 16) {
               if (this.abs(this.posX - targetX) < this.range / 16) {
                  this.facing = 0;
                  this.attackDir = 0;
                  this.state = 2;
               } else {
                  if (targetX >= this.homeX - 96 && targetX <= this.homeX + 96 - 16) {
                     if (this.posX < targetX) {
                        this.facing = 2;
                     } else {
                        this.facing = 1;
                     }
                  } else {
                     this.facing = 0;
                  }

                  this.state = 1;
               }

               GameScreen.canDown = false;
               engaged = true;
            } else if (targetY < this.posY - 16) {
               if (this.abs(this.posX - targetX) < this.range / 16) {
                  this.facing = 3;
                  this.attackDir = 3;
                  this.state = 2;
               } else {
                  if (targetX >= this.homeX - 96 && targetX <= this.homeX + 96 - 16) {
                     if (this.posX < targetX) {
                        this.facing = 2;
                     } else {
                        this.facing = 1;
                     }
                  } else {
                     this.facing = 3;
                  }

                  this.state = 1;
               }

               GameScreen.canUp = false;
               engaged = true;
            } else if (this.posX < targetX) {
               if (this.abs(this.posY - targetY) < this.range / 16) {
                  this.facing = 2;
                  this.attackDir = 2;
                  this.state = 2;
               } else {
                  if (this.posY < targetY) {
                     this.facing = 0;
                  } else {
                     this.facing = 3;
                  }

                  this.state = 1;
               }

               GameScreen.canRight = false;
               engaged = true;
            } else if (targetX < this.posX) {
               if (this.abs(this.posY - targetY) < this.range / 16) {
                  this.facing = 1;
                  this.attackDir = 1;
                  this.state = 2;
               } else {
                  if (this.posY < targetY) {
                     this.facing = 0;
                  } else {
                     this.facing = 3;
                  }

                  this.state = 1;
               }

               GameScreen.canLeft = false;
               engaged = true;
            }
         } else if (this.abs(this.posY - targetY) < this.range / 16 && this.withinRoam(targetX, targetY) && this.state != stateStep) {
            if (this.posX <= targetX) {
               if (this.posX / 16 < targetX / 16 - 1) {
                  this.facing = 2;
                  this.wandering = true;
                  this.state = 1;
               } else {
                  this.state = 2;
                  this.attackDir = 2;
                  GameScreen.canRight = false;
               }
            } else if (this.posX / 16 > targetX / 16) {
               this.facing = 1;
               this.wandering = true;
               this.state = 1;
            } else {
               this.state = 2;
               this.attackDir = 1;
               GameScreen.canLeft = false;
            }

            engaged = true;
         } else if (this.abs(this.posX - targetX) < this.range / 16 && this.withinRoam(targetX, targetY) && this.state != stateStep) {
            if (this.posY > targetY) {
               if (this.posY / 16 > targetY / 16 + 1) {
                  this.facing = 3;
                  this.wandering = true;
                  this.state = 1;
               } else {
                  this.state = 2;
                  this.attackDir = 3;
                  GameScreen.canUp = false;
               }
            } else if (this.posY / 16 < targetY / 16 - 2) {
               this.facing = 0;
               this.wandering = true;
               this.state = 1;
            } else {
               this.state = 2;
               this.attackDir = 0;
               GameScreen.canDown = false;
            }

            engaged = true;
         }

         if (engaged) {
            if (this.state == 1) {
               this.frame = this.frame == 2 ? 0 : this.frame + 1;
               if (!this.tryMove(this.facing, false)) {
                  // Unlike the walker, the turn here is randomized, so a blocked dasher may turn
                  // either way.
                  this.facing = this.pickDirection(this.facing, true);
                  if (!this.tryMove(this.facing, false)) {
                     this.facing = 3 - this.facing;
                     this.tryMove(this.facing, true);
                  }
               }
            } else if (this.state == 2) {
               ++this.animStep;
               if (this.animStep == 6) {
                  this.world.gold -= this.damage;
                  if (this.world.playerAction == 0) {
                     this.world.playerAction = 6;
                     this.world.pushDistance = 0;
                     this.world.actionDir = this.facing;
                     ++this.hitsOnPlayer;
                  }
               }
            }
         } else if (this.state == 4) {
            ++this.tick;
            if (this.tick > 10) {
               this.tick = 0;
               this.state = 1;
            }
         } else {
            this.tick = (this.tick + 1) % 2;
            this.frame = this.frame == 2 ? 0 : this.frame + 1;
            // In stateStep the large range makes tryMove pass 96 / 16 = 6 to resolveMove, and
            // range / 16 also widens the alignment tolerance to 6 pixels.
            if (this.state == stateStep) {
               if (!this.tryMove(this.facing, false)) {
                  this.facing = this.pickDirection(this.facing, true);
                  if (!this.tryMove(this.facing, false)) {
                     this.facing = 3 - this.facing;
                     this.tryMove(this.facing, true);
                  }

                  // The Manhattan distance check only runs after a block; example: 40 pixels
                  // across and 20 down gives 60 > 48, ending the retreat.
                  if (this.abs(this.posX - targetX) + this.abs(this.posY - targetY) > 48) {
                     this.state = 1;
                     this.range = 32;
                  }
               }
            } else {
               this.state = 1;
               if (!this.tryMove(this.facing, true)) {
                  this.state = 4;
               }
            }
         }
      }

   }

   /**
    * One-shot story events keyed by stage. Each branch tests an unset flag in
    * world.triggered[stage], sets it, records triggerId and clears canTrigger. The else-if chain
    * fires at most one event per call. Every enemy calls this, so an event keyed to the player's
    * position fires from whichever enemy checks first.
    */
   public void checkTriggers(int stage) {
      if (stage == 0) {
         if (!this.world.triggered[0][0] && this.intersects(this.world.playerX, this.world.playerY, 32, 48)) {
            // The first stage-0 event is held back while the scene is in the message state, and is
            // retried on a later frame.
            if (this.world.sceneState != GameScreen.stateMessage) {
               this.world.triggered[0][0] = true;
               this.world.triggerId = 0;
               this.world.canTrigger = false;
            }
         } else if (!this.world.triggered[0][1] && this.kind == 8 && this.intersects(this.world.playerX, this.world.playerY, 32, 48)) {
            this.world.triggered[0][1] = true;
            this.world.triggerId = 1;
            this.world.canTrigger = false;
            this.world.armed[0] = false;
            this.world.queued[0] = true;
         }
      } else if (stage == 1) {
         // Most region and contact events also wait for canTrigger, which the events themselves
         // clear, so only one can be taken until something sets it again.
         if (!this.world.triggered[1][0] && this.world.hitsRegion(this.world.playerX, this.world.playerY, this.world.levelIndex)) {
            if (this.world.canTrigger) {
               this.world.triggered[1][0] = true;
               this.world.triggerId = 2;
               this.world.canTrigger = false;
               this.world.armed[1] = false;
            }
         } else if (!this.world.triggered[1][1] && this.intersects(this.world.playerX, this.world.playerY, 32, 48)) {
            if (this.world.canTrigger) {
               this.world.triggered[1][1] = true;
               this.world.triggerId = 3;
               this.world.canTrigger = false;
            }
         } else if (!this.world.triggered[1][2] && this.kind == 7 && this.inScreen(this.posX, this.posY) && this.state == 1) {
            this.world.triggered[1][2] = true;
            this.world.triggerId = 4;
            this.world.canTrigger = false;
            this.world.aggro = true;
            this.actionTimer = 10;
         } else if (!this.world.triggered[1][3] && this.kind == 7 && this.inScreen(this.posX, this.posY) && this.health <= 2 * this.world.playerDamage && this.state == 1) {
            this.world.triggered[1][3] = true;
            this.world.triggerId = 5;
            this.world.canTrigger = false;
            this.world.active[1] = false;
            this.world.queued[1] = true;
            this.world.alert = true;
            this.world.aggro = false;
         }
      } else if (stage == 2) {
         if (!this.world.triggered[2][0] && this.world.hitsRegion(this.world.playerX, this.world.playerY, this.world.levelIndex)) {
            if (this.world.canTrigger) {
               this.world.triggered[2][0] = true;
               this.world.triggerId = 6;
               this.world.canTrigger = false;
            }
         } else if (!this.world.triggered[2][1] && this.intersects(this.world.playerX, this.world.playerY, 32, 48) && this.world.canTrigger) {
            this.world.triggered[2][1] = true;
            this.world.triggerId = 7;
            this.world.canTrigger = false;
         }
      } else if (stage == 3) {
         if (!this.world.triggered[3][0] && this.world.hitsRegion(this.world.playerX, this.world.playerY, this.world.levelIndex)) {
            if (this.world.canTrigger) {
               this.world.triggered[3][0] = true;
               this.world.triggerId = 8;
               this.world.canTrigger = false;
            }
         } else if (!this.world.triggered[3][1] && this.intersects(this.world.playerX, this.world.playerY, 32, 48) && this.world.canTrigger) {
            this.world.triggered[3][1] = true;
            this.world.triggerId = 9;
            this.world.canTrigger = false;
         }
      } else if (stage == 4) {
         if (!this.world.triggered[4][0] && this.world.hitsRegion(this.world.playerX, this.world.playerY, this.world.levelIndex)) {
            if (this.world.canTrigger) {
               this.world.triggered[4][0] = true;
               this.world.triggerId = 11;
               this.world.canTrigger = false;
            }
         } else if (!this.world.triggered[4][1] && this.intersects(this.world.playerX, this.world.playerY, 32, 48) && this.world.canTrigger) {
            this.world.triggered[4][1] = true;
            this.world.triggerId = 12;
            this.world.canTrigger = false;
            this.world.active[4] = false;
            this.world.alert = true;
            this.world.aggro = false;
         }
      } else if (stage == 5) {
         if (!this.world.triggered[5][0] && this.world.hitsRegion(this.world.playerX, this.world.playerY, this.world.levelIndex)) {
            this.world.triggered[5][0] = true;
            this.world.triggerId = 14;
            this.world.canTrigger = false;
         } else if (!this.world.triggered[5][1] && this.kind == 7 && this.intersects(this.world.playerX, this.world.playerY, 32, 48) && this.state == 1) {
            this.world.triggered[5][1] = true;
            this.world.triggerId = 15;
            this.world.canTrigger = false;
            this.world.aggro = true;
            this.actionTimer = 10;
         } else if (!this.world.triggered[5][2] && this.kind == 7 && this.intersects(this.world.playerX, this.world.playerY, 32, 48) && this.health < 2 * this.world.playerDamage && this.state == 1 && this.world.playerAction == 0) {
            this.world.triggered[5][2] = true;
            this.world.triggerId = 16;
            this.world.canTrigger = false;
            this.world.active[5] = false;
            this.world.alert = true;
            this.world.aggro = false;
         }
      } else if (stage == 6) {
         if (!this.world.triggered[6][0] && this.world.hitsRegion(this.world.playerX, this.world.playerY, this.world.levelIndex)) {
            this.world.triggered[6][0] = true;
            this.world.triggerId = 18;
            this.world.canTrigger = false;
         }
      } else if (stage == 7) {
         if (!this.world.triggered[7][0] && this.world.hitsRegion(this.world.playerX, this.world.playerY, this.world.levelIndex)) {
            this.world.triggered[7][0] = true;
            this.world.triggerId = 19;
            this.world.canTrigger = false;
         } else if (!this.world.triggered[7][1] && this.kind == 7 && this.intersects(this.world.playerX, this.world.playerY, 32, 48) && this.state == 1) {
            this.world.triggered[7][1] = true;
            this.world.triggerId = 20;
            this.world.canTrigger = false;
            this.world.aggro = true;
            this.actionTimer = 10;
         } else if (!this.world.triggered[7][2] && this.kind == 7 && this.health < 0) {
            this.world.triggered[7][2] = true;
            this.world.triggerId = 21;
            this.world.canTrigger = false;
         }
      }

   }

   // moves one step and clamps to the home bounds; returns false when blocked
   public boolean tryMove(int direction, boolean randomizeOnBlock) {
      // resolveMove returns {x, y, blocked}; a 1 in slot [2] is treated as blocked. The result is
      // then clamped to the home box and counts as blocked too. Example: boundRight 296 and a move
      // to 285 gives 285 ≥ 280, so x becomes 279.
      int[] moved = this.world.resolveMove(this.posX, this.posY, direction, this.range / 16);
      this.posX = moved[0];
      this.posY = moved[1];
      // The right and bottom limits subtract 16 and 32, so the enemy's reference point stays
      // inside by that margin plus 1.
      if (this.posX < this.boundLeft) {
         this.posX = this.boundLeft;
         moved[2] = 1;
      } else if (this.posX >= this.boundRight - 16) {
         this.posX = this.boundRight - 16 - 1;
         moved[2] = 1;
      }

      if (this.posY < this.boundTop) {
         this.posY = this.boundTop;
         moved[2] = 1;
      } else if (this.posY >= this.boundBottom - 32) {
         this.posY = this.boundBottom - 32 - 1;
         moved[2] = 1;
      }

      // With randomizeOnBlock, a block also sets a random facing 0 to 3, possibly the same one.
      if (randomizeOnBlock && moved[2] == 1) {
         this.facing = (random.nextInt() >>> 1) % 4;
         return false;
      } else {
         return moved[2] != 1;
      }
   }

   /**
    * Looks down in 16-pixel steps for the first spot canMove accepts and returns its step count;
    * -1 once the step reaches home + 96 or the level's bottom limit.
    */
   private int scanDown(int direction) {
      int steps = 0;

      do {
         ++steps;
         // Example: posY 200, homeY 220: step 1 tests 216 and step 2 tests 232; step 7 reaches
         // 312, past 316? no, but step 8 reaches 328 ≥ 316, so -1 comes back by then if nothing
         // was free.
         if (this.posY + steps * 16 < this.homeY + 96 && this.posY + steps * 16 < GameScreen.levelHeights[this.world.levelIndex] * 16 - this.range / 16) {
            if (this.world.canMove(this.posX, this.posY + steps * 16, direction, this.range / 16)) {
               return steps;
            }
         } else {
            return -1;
         }
      } while(true);
   }

   private int scanLeft(int direction) {
      int steps = 0;

      do {
         ++steps;
         // Left scan stops past homeX - 96 or once x reaches 16, returning -1.
         if (this.posX - steps * 16 > this.homeX - 96 && this.posX - steps * 16 > 16) {
            if (this.world.canMove(this.posX - steps * 16, this.posY, direction, this.range / 16)) {
               return steps;
            }
         } else {
            return -1;
         }
      } while(true);
   }

   private int scanRight(int direction) {
      int steps = 0;

      do {
         ++steps;
         if (this.posX + steps * 16 < this.homeX + 96 && this.posX + steps * 16 < GameScreen.levelWidths[this.world.levelIndex] * 16 - this.range / 16) {
            if (this.world.canMove(this.posX + steps * 16, this.posY, direction, this.range / 16)) {
               return steps;
            }
         } else {
            return -1;
         }
      } while(true);
   }

   private int scanUp(int direction) {
      int steps = 0;

      do {
         ++steps;
         // The upward scan allows 32 more pixels than the others (homeY - 128), matching
         // withinRoam's extra 32 at the top.
         if (this.posY - steps * 16 >= this.homeY - 96 - 32 && this.posY - steps * 16 > 16) {
            if (this.world.canMove(this.posX, this.posY - steps * 16, direction, this.range / 16)) {
               return steps;
            }
         } else {
            return -1;
         }
      } while(true);
   }

   /**
    * Draws the enemy for its phase: the kind's sprite and any hit effect while alive, the death
    * burst for the first 9 death frames, then the drop icon.
    */
   public void paint(Graphics g) {
      switch(this.phase) {
      case 0:
         switch(this.kind) {
         case 1:
            switch(this.state) {
            case 1:
            case 4:
               this.drawTiledFrame(g, GameScreen.spriteOne, this.posX, this.posY, this.facing * 3 + this.frame);
               break;
            case 2:
               this.drawFrames(g, this.attackDir, 1);
               break;
            default:
               break;
            }
            break;
         case 2:
            if (this.state == stateWindup) {
               this.drawImageClipped(g, GameScreen.spriteTwo, this.posX - this.world.cameraX, this.posY - this.world.cameraY, 0, this.facing * 25, 21, 25, 20);
            } else {
               this.drawTiledFrame(g, GameScreen.spriteTwoAlt, this.posX, this.posY, this.facing * 3 + this.frame);
            }
            break;
         case 3:
            this.drawKindThree(g);
            break;
         case 4:
            this.drawKindFour(g);
            break;
         case 5:
            this.drawKindFive(g);
            break;
         case 6:
            this.drawKindSix(g);
            break;
         case 7:
            this.drawBoss(g);
            break;
         case 8:
            // Kind 8 is drawn as one whole image with no clip and no health bar.
            g.drawImage(GameScreen.spriteEight, this.posX - this.world.cameraX, this.posY - this.world.cameraY, 20);
            break;
         default:
            break;
         }

         // Drawn after the body so the effect sits on top, and it must run every frame to consume
         // the pending hit.
         this.drawSlashEffect(g);
         break;
      case 3:
         if (this.deathTimer <= 8) {
            int drawX = this.posX - this.world.cameraX;
            int drawY = this.posY - this.world.cameraY;
            // The burst reuses the hit effect sheet: deathTimer / 2 * 30 gives frames 0, 1, 2, 3
            // and 4 across deathTimer 0 to 8.
            this.drawImageClipped(g, GameScreen.slashEffect, drawX, drawY, this.deathTimer / 2 * 30, 0, 30, 33, 20);
         } else {
            int drawX = this.posX - this.world.cameraX + 8;
            int drawY = this.posY - this.world.cameraY + 16;
            if (this.kind == 7 && this.world.levelIndex == 7) {
               this.drawImageClipped(g, GameScreen.spriteSeven, drawX, drawY, 143, 80, 45, 26, 20);
            } else if (this.dropKind < 3) {
               this.drawImageClipped(g, GameScreen.dropIcons, drawX, drawY, this.dropKind * 24, 0, 24, 18, 20);
            } else if (this.world.playerAction == 0) {
               this.drawImageClipped(g, GameScreen.dropIcons, drawX, drawY, this.dropKind * 24, 0, 24, 18, 20);
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Follows the target while its box overlaps a square 54 pixels each way from home. Off-axis it
    * closes the smaller gap first to line up, then walks along the axis until 40 pixels away and
    * stops in state 4.
    */
   private void chasePlayer(int targetX, int targetY) {
      this.applyAttackDamage();
      if (this.homeX + 54 > targetX && this.homeX - 54 < targetX + 16 && this.homeY + 54 > targetY && this.homeY - 54 < targetY + 32) {
         if (!this.isNear(this.posX, targetX) && !this.isNear(this.posY, targetY)) {
            // Example: 50 across and 20 down gives 30 > 0, so it moves vertically to close the
            // 20-pixel gap first.
            if (this.abs(this.posX - targetX) - this.abs(this.posY - targetY) > 0) {
               if (this.posY > targetY) {
                  this.facing = 3;
               } else {
                  this.facing = 0;
               }
            } else if (this.posX > targetX) {
               this.facing = 1;
            } else {
               this.facing = 2;
            }

            this.state = 1;
         } else if (this.isNear(this.posY, targetY)) {
            if (this.abs(targetX - this.posX) > nearRange) {
               if (this.posX <= targetX) {
                  this.facing = 2;
               } else {
                  this.facing = 1;
               }

               this.state = 1;
            } else {
               this.state = 4;
            }
         } else if (this.abs(targetY - this.posY) > nearRange) {
            if (this.posY <= targetY) {
               this.facing = 0;
            } else {
               this.facing = 3;
            }

            this.state = 1;
         } else {
            this.state = 4;
         }

         // Walks with a random turn when blocked; the counter is only wrapped at 31.
         if (this.state == 1) {
            ++this.chaseCounter;
            this.tryMove(this.facing, true);
            if (this.chaseCounter > 30) {
               this.chaseCounter = 0;
            }
         }
      }

   }

   /**
    * Picks the drop. A power-up comes once the world's loot score is high enough for the current
    * level, and random drops are replaced by a gold-related choice.
    */
   private void chooseDrop() {
      // Threshold grows with the level: dropLevel 1 needs lootScore above 6, and from dropLevel 4
      // upward this branch is skipped.
      if (this.world.dropLevel < 4 && this.world.lootScore > 3 * (this.world.dropLevel + 1)) {
         if (!this.world.powerUpDropped) {
            this.dropKind = 3;
            this.world.powerUpDropped = true;
         } else {
            this.dropKind = 5;
         }
      } else {
         int roll = random.nextInt();
         // The unsigned shift keeps the roll non-negative; % 800 / 100 gives 0 to 7. Example: 437
         // gives 4.
         this.dropKind = (roll >>> 1) % 800 / 100;
         // Rolls of 3 to 7, or any roll while a bonus is active, become 2 when gold is under a
         // tenth of maxGold and 5 otherwise.
         if (this.dropKind > 2 || this.world.bonusKind != 0) {
            if (this.world.gold < this.world.maxGold / 10) {
               this.dropKind = 2;
            } else {
               this.dropKind = 5;
            }
         }
      }

   }
}
