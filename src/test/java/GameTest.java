/*
 * JUnit tests for the game, run against a headless MicroEmulator host. Class setup starts the
 * MIDlet through the host, and the two app tests, fixed to run first by name order, check that
 * MIDlet's running loop and its quit. Every other test takes the canvas of a new GameMidlet and
 * drives it directly, calling step and paint once per frame and calling the key handlers, while
 * reading and setting its fields. Helpers place the player, swap in a custom enemy list and find
 * enemies by kind. frameIndex and the can flags are static, so tests set frameIndex themselves
 * before a sword hit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

// the two app tests run first, in name order: they see the MIDlet that the host started, and the second ends it
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
   /**
    * The MIDlet the host made current at startup; only the two app tests use it.
    */
   static GameMidlet started;
   GameScreen screen;
   /**
    * An off-screen 176x208 image, so paint runs without a display.
    */
   Graphics g = Image.createImage(176, 208).getGraphics();

   @BeforeClass
   public static void startHost() {
      // Starts the emulator host without a window, with GameMidlet as the MIDlet to launch.
      Headless.main(new String[]{"--appclassloader", "system", "GameMidlet"});
      started = (GameMidlet)MIDletBridge.getCurrentMIDlet();
   }

   @Before
   public void newGame() {
      // Frames of this screen come only from the frames helper.
      screen = new GameMidlet().canvas;
   }

   /**
    * One step and one paint per frame, as in run but with no sleep or repaint.
    */
   void frames(int count) {
      for (int i = 0; i < count; ++i) {
         screen.step();
         screen.paint(g);
      }
   }

   /**
    * The first enemy of that kind in list order, or null when none is left.
    */
   Enemy enemyOfKind(int kind) {
      for (int i = 0; i < screen.enemyCount; ++i) {
         if (screen.enemies[i].kind == kind) {
            return screen.enemies[i];
         }
      }
      return null;
   }

   /**
    * Sets only the world position; the camera and screen position follow at the next step.
    */
   void placePlayer(int x, int y) {
      screen.playerX = x;
      screen.playerY = y;
   }

   /**
    * A snapshot of every live enemy's position, compared as a string.
    */
   static String positions(GameScreen screen) {
      String positions = "";
      for (int i = 0; i < screen.enemyCount; ++i) {
         positions += screen.enemies[i].posX + "," + screen.enemies[i].posY + " ";
      }
      return positions;
   }

   @Test
   public void appStartShowsLevelZeroAndRunsTheLoop() throws Exception {
      GameScreen shown = started.canvas;
      assertSame(shown, Display.getDisplay(started).getCurrent());
      assertEquals(0, shown.levelIndex);
      assertEquals(4, shown.enemyCount);
      String before = positions(shown);
      Thread.sleep(1000);
      // A second of the running loop must move at least one of level 0's four enemies.
      assertNotEquals("enemies move while the loop runs", before, positions(shown));

      started.startApp(); // the platform resumes the MIDlet
      Thread.sleep(100);
      int loops = 0;
      // Counts stack frames inside GameScreen.run across all threads, one for each running game
      // loop.
      for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
         for (StackTraceElement frame : stack) {
            if (frame.getClassName().equals("GameScreen") && frame.getMethodName().equals("run")) {
               ++loops;
            }
         }
      }
      assertEquals("a resume starts no second game loop", 1, loops);
      assertSame(shown, Display.getDisplay(started).getCurrent());
   }

   @Test
   public void appStartedQuitsOnHash() {
      // Runs second by name order and ends the shared MIDlet, so the current MIDlet must differ
      // afterward.
      started.canvas.keyPressed(Canvas.KEY_POUND);
      assertFalse(started.canvas.running);
      assertNotSame(started, MIDletBridge.getCurrentMIDlet());
   }

   @Test
   public void heldArrowWalksUntilAWallOrAnEnemyStopsIt() {
      only(new int[0][]);
      // From x 32, four pixels a frame, the player stops at 16, next to the wall column.
      placePlayer(32, 16);
      screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
      frames(1);
      assertEquals(28, screen.playerX);
      frames(10);
      assertEquals("the wall stops the player", 16, screen.playerX);
      screen.keyReleased(screen.getKeyCode(Canvas.LEFT));

      screen.enemyCount = 1;
      // A kind 8 enemy, right of the player on the same row.
      screen.enemies[0] = new Enemy(screen, 8, 64, 16, 0, 10, 0, 0, 0);
      screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
      frames(20);
      int stoppedAt = screen.playerX;
      frames(1);
      assertEquals("the blocker's flag stops the player", stoppedAt, screen.playerX);
      assertFalse(GameScreen.canRight);
      // The player stopped before reaching the blocker's x of 64 plus 16.
      assertTrue(stoppedAt < 80);

      screen.enemyCount = 0;
      // 280 + 8 - 88 = 200, clamped to the level's right edge at 144.
      placePlayer(280, 16);
      frames(1);
      assertEquals("the camera follows, kept inside the level", 144, screen.cameraX);
   }

   // only these enemies in level 0, whose events have fired, the player at 64, 64
   Enemy[] only(int[][] enemies) {
      // Both stage 0 events are marked fired so no message stops the frames; each row is kind, x,
      // y, health, damage.
      screen.triggered[0][0] = screen.triggered[0][1] = true;
      screen.enemyCount = enemies.length;
      for (int i = 0; i < enemies.length; ++i) {
         screen.enemies[i] = new Enemy(screen, enemies[i][0], enemies[i][1], enemies[i][2], 0, enemies[i][3], enemies[i][4], 0, i);
      }
      placePlayer(64, 64);
      return screen.enemies;
   }

   @Test
   public void enemiesActAndTurnAwayFromEachOther() {
      Enemy[] enemies = only(new int[][]{{1, 200, 150, 30, 5}, {1, 200, 150, 30, 5}});
      frames(1);
      // Two walkers at the same spot: the first steps from 150 to 152, then turns because it
      // overlaps the other.
      assertEquals("the walker steps the way it faces", 152, enemies[0].posY);
      assertEquals("and turns from the other", 1, enemies[0].facing);
   }

   @Test
   public void swordHurtsTheEnemyInFrontOnlyOnce() {
      Enemy[] enemies = only(new int[][]{{5, 64, 80, 40, 0}, {5, 60, 30, 40, 0}});
      Enemy front = enemies[0], behind = enemies[1];
      // Faces down, toward the enemy at y 80 below the player.
      GameScreen.frameIndex = 1;
      screen.keyPressed(Canvas.KEY_NUM5);
      assertEquals(5, screen.playerAction);
      frames(6);
      assertEquals(30, front.health);
      // The second enemy at 60, 30 is above the player, so a downward swing misses it.
      assertEquals("in reach but behind", 40, behind.health);
      assertEquals("the sword lasts 6 frames", 0, screen.playerAction);
   }

   @Test
   public void specialSevenHitsWhatItReachesAfterTwentyFrames() {
      Enemy[] enemies = only(new int[][]{{5, 64, 80, 40, 0}, {5, 250, 200, 40, 0}});
      screen.keyPressed(Canvas.KEY_NUM7);
      // The special does no damage through frame 21 and has hit once by frame 24.
      frames(21);
      assertEquals(40, enemies[0].health);
      frames(3);
      assertEquals(10, enemies[0].health);
      assertEquals("out of reach", 40, enemies[1].health);
      assertEquals(0, screen.playerAction);
   }

   @Test
   public void meleeTakesGoldAndThePushFollowsPushDistance() {
      only(new int[][]{{1, 64, 90, 30, 5}});
      frames(6);
      assertEquals(95, screen.gold);
      // Kind 1 deals 5 gold, and a push of 0 pixels ends at once, leaving the player at 64.
      assertEquals("the walker's push is 0 pixels: over at once", 0, screen.playerAction);
      assertEquals(64, screen.playerY);

      only(new int[][]{{4, 64, 90, 30, 6}});
      frames(20);
      assertEquals(89, screen.gold);
      assertEquals(6, screen.playerAction);
      frames(11);
      // The kind 4 push carries the player from 64 up to 20.
      assertEquals("pushed up 42 pixels, 4 a frame", 20, screen.playerY);
      assertEquals(0, screen.playerAction);
   }

   @Test
   public void projectilesFlyHitThePlayerOrVanishAtAWall() {
      only(new int[][]{{2, 64, 64, 20, 5}});
      placePlayer(124, 64);
      int shotX = -1;
      // Until the shot hits or 60 frames pass; each new sighting of slot 0 must be further right
      // than the last.
      for (int i = 0; i < 60 && screen.gold == 100; ++i) {
         frames(1);
         if (screen.effects[0] != null) {
            assertTrue("it flies", screen.effects[0][0] > shotX);
            shotX = screen.effects[0][0];
         }
      }
      assertTrue(shotX > 64);
      // One hit costs shotDamage, 100 - 5.
      assertEquals(95, screen.gold);
      assertNull(screen.effects[0]);

      screen.enemyCount = 0;
      // A shot flying left: 20 after one frame, 16 after two, then 12 lies in tile column 0 and
      // the shot is removed.
      screen.effects[0] = new int[]{24, 40, 1, 0, 0};
      frames(1);
      assertNotNull(screen.effects[0]);
      frames(2);
      assertNull("gone at the wall", screen.effects[0]);
   }

   @Test
   public void gameOverAtNoGoldAndFireRestartsTheStage() {
      only(new int[0][]);
      screen.gold = 5;
      // Direction 0 moves it down to 66, 64, inside the player's box, taking the last 5 gold.
      screen.effects[0] = new int[]{66, 60, 0, 0, 0};
      frames(1);
      assertEquals(0, screen.gold);
      screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
      frames(2);
      // Game over freezes walking.
      assertEquals("the game stops", 64, screen.playerX);
      screen.keyReleased(screen.getKeyCode(Canvas.RIGHT));
      screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
      assertEquals(100, screen.gold);
      assertEquals(4, screen.enemyCount);
      // Restarted at level 0's start tile.
      assertEquals(16, screen.playerX);
      assertFalse("the stage's events play again", screen.triggered[0][0]);
      frames(1);
      screen.keyPressed(Canvas.KEY_NUM5);
      assertEquals("playing again", 5, screen.playerAction);
   }

   @Test
   public void killedEnemiesLeaveDropsThatThePlayerCollects() {
      // Health 10, so one sword hit at playerDamage 10 kills each.
      Enemy[] enemies = only(new int[][]{{5, 64, 80, 10, 0}, {5, 60, 30, 10, 0}});
      Enemy gold = enemies[0], power = enemies[1];
      screen.gold = 5;
      GameScreen.frameIndex = 1;
      screen.keyPressed(Canvas.KEY_NUM5);
      frames(15);
      assertEquals(1, screen.enemyCount);
      assertTrue(gold.dropKind < 3);
      assertEquals(5 + 10 * (gold.dropKind + 1), screen.gold);
      assertEquals(1, screen.lootScore);

      screen.lootScore = 4;
      // (10 - 1) / 3 is 3, facing up toward the second enemy.
      GameScreen.frameIndex = 10;
      screen.keyPressed(Canvas.KEY_NUM5);
      frames(15);
      assertEquals(0, screen.enemyCount);
      assertEquals("a power drop", 1, screen.dropLevel);
      assertEquals(20, screen.playerDamage);
      assertFalse(screen.powerUpDropped);
   }

   void fire() {
      screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
   }

   // twelve hits on what stands around the player
   void specialThreeTwice() {
      // Two special 3 actions of 6 frames each.
      for (int i = 0; i < 2; ++i) {
         screen.keyPressed(Canvas.KEY_NUM3);
         frames(6);
      }
   }

   // the stage's guard alone in its level
   Enemy onlyTheGuard(int stage) {
      // Reloads the stage and keeps only its first kind 7 enemy, in slot 0.
      screen.loadStage(stage);
      screen.enemies[0] = enemyOfKind(7);
      screen.enemyCount = 1;
      return screen.enemies[0];
   }

   @Test
   public void stageZeroEventsShowTheirMessagesThenStageOneLoads() {
      Enemy blocker = enemyOfKind(8);
      // Just left of the blocker, so the first frame fires event 0.
      placePlayer(blocker.posX - 8, blocker.posY);
      frames(1);
      assertEquals(0, screen.triggerId);
      assertEquals(GameScreen.stateMessage, screen.sceneState);
      screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
      frames(2);
      // While the message shows, step returns at once and the held key moves nothing.
      assertEquals("the game stops while the message shows", blocker.posX - 8, screen.playerX);
      screen.keyReleased(screen.getKeyCode(Canvas.LEFT));
      fire();
      assertTrue(screen.canTrigger);
      frames(1);
      assertEquals(1, screen.triggerId);
      assertEquals(0, screen.stage);
      // All stage 0 events have fired, so dismissing this one loads stage 1.
      fire();
      assertEquals(1, screen.stage);
      assertEquals(1, screen.levelIndex);
      assertEquals(GameScreen.statePlay, screen.sceneState);
      assertFalse(screen.aggro);
      assertEquals("the guard of stage 1", 0, enemyOfKind(7).variant);
   }

   @Test
   public void enteringTheRegionFiresItsEvent() {
      screen.loadStage(2);
      // A spot the test expects to lie in stage 2's event region, which fires event 6.
      placePlayer(64, 176);
      frames(1);
      assertEquals(6, screen.triggerId);
      assertTrue(screen.triggered[2][0]);
   }

   @Test
   public void guardOnScreenFightsAndBeatenDownFiresEventFive() {
      Enemy guard = onlyTheGuard(1);
      // Close enough that two frames fire the guard's event and set aggro.
      placePlayer(176, 24);
      frames(2);
      assertEquals(4, screen.triggerId);
      assertTrue(screen.aggro);
      fire();
      specialThreeTwice();
      // Twelve hits at playerDamage 10 leave the guard at 15 rather than below it.
      assertEquals("no lower than twice playerDamage", 15, guard.health);
      placePlayer(100, 16);
      // Steps until an event clears canTrigger, at most 100 frames.
      for (int i = 0; i < 100 && screen.canTrigger; ++i) {
         frames(1);
      }
      assertEquals(5, screen.triggerId);
      assertFalse(screen.aggro);
   }

   @Test
   public void theLastGuardFallsAndTheEndIsShown() {
      Enemy guard = onlyTheGuard(7);
      // The first spot fires event 19 and the second, 176, 150, fires event 20.
      placePlayer(16, 48);
      frames(1);
      assertEquals(19, screen.triggerId);
      fire();
      placePlayer(176, 150);
      frames(1);
      assertEquals(20, screen.triggerId);
      fire();
      specialThreeTwice();
      assertTrue(guard.health < 0);
      frames(1);
      assertEquals(21, screen.triggerId);
      // Every stage 7 event has now fired, so dismissing this one shows the end.
      fire();
      assertEquals(GameScreen.stateEnd, screen.sceneState);
      assertEquals(7, screen.stage);
   }
}
