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

// job1 and job2 run first: they see the MIDlet that the host started, and job2 ends it
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
   static GameMidlet started;
   GameScreen screen;
   Graphics g = Image.createImage(176, 208).getGraphics();

   @BeforeClass
   public static void startHost() {
      Headless.main(new String[]{"--appclassloader", "system", "GameMidlet"});
      started = (GameMidlet)MIDletBridge.getCurrentMIDlet();
   }

   @Before
   public void newGame() {
      screen = new GameMidlet().canvas;
   }

   void frames(int count) {
      for (int i = 0; i < count; ++i) {
         screen.step();
         screen.paint(g);
      }
   }

   Enemy enemyOfKind(int kind) {
      for (int i = 0; i < screen.enemyCount; ++i) {
         if (screen.enemies[i].kind == kind) {
            return screen.enemies[i];
         }
      }
      return null;
   }

   void placePlayer(int x, int y) {
      screen.playerX = x;
      screen.playerY = y;
   }

   @Test
   public void job1StartShowsLevelZeroAndRunsTheLoop() throws Exception {
      GameScreen shown = started.canvas;
      assertSame(shown, Display.getDisplay(started).getCurrent());
      assertEquals(0, shown.levelIndex);
      assertNotNull(shown.enemies[0]);
      int before = 0;
      for (int i = 0; i < shown.enemyCount; ++i) {
         before += shown.enemies[i].posX + shown.enemies[i].posY;
      }
      Thread.sleep(1000);
      int after = 0;
      for (int i = 0; i < shown.enemyCount; ++i) {
         after += shown.enemies[i].posX + shown.enemies[i].posY;
      }
      assertTrue("enemies move while the loop runs", before != after);
   }

   @Test
   public void job2HashQuits() {
      started.canvas.keyPressed(Canvas.KEY_POUND);
      assertFalse(started.canvas.running);
      assertNotSame(started, MIDletBridge.getCurrentMIDlet());
   }

   @Test
   public void job3HeldArrowWalksUntilAWallOrAnEnemyStopsIt() {
      screen.enemyCount = 0;
      placePlayer(32, 16);
      screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
      frames(1);
      assertEquals(28, screen.playerX);
      frames(10);
      assertEquals("the wall stops the player", 16, screen.playerX);
      screen.keyReleased(screen.getKeyCode(Canvas.LEFT));

      screen.enemyCount = 1;
      screen.enemies[0] = new Enemy(screen, 8, 64, 16, 0, 10, 0, 0, 0);
      screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
      frames(20);
      int stoppedAt = screen.playerX;
      frames(1);
      assertEquals("the blocker's flag stops the player", stoppedAt, screen.playerX);
      assertFalse(GameScreen.canRight);
      assertTrue(stoppedAt < 80);

      screen.enemyCount = 0;
      placePlayer(280, 16);
      frames(1);
      assertEquals("the camera follows, kept inside the level", 144, screen.cameraX);
   }
}
