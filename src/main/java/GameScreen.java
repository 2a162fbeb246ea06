/*
 * Runs a tile-based action game on a canvas, with a loop thread that calls step, repaints and then
 * sleeps out the rest of a fixed frame time. Key events change the held direction, the player's
 * action and the scene state. Levels are read from text resources into byte maps, and loadStage
 * rebuilds the player position and enemy list from the map of the chosen stage. Each step updates
 * the enemies, turns colliding enemies away, moves shots, moves the player, collects drops and
 * recentres the camera. step, keyPressed, keyReleased and paint are synchronized, so the loop
 * thread and the event thread never interleave on these shared fields.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable {
   /**
    * Values of sceneState; step does nothing unless the state is statePlay, so each of the other
    * three freezes the whole game until a key changes it.
    */
   static final int statePlay = 0;
   static final int stateMessage = 36;
   static final int stateOver = 37;
   static final int stateEnd = 38;
   /**
    * Target milliseconds per frame; run sleeps whatever is left of it after a step and repaint.
    */
   private static final int frameTime = 60;
   private static final int playerSpeed = 4;
   /**
    * The starting playerDamage and also what each power drop adds, so one drop raises damage from
    * 10 to 20.
    */
   private static final int startDamage = 10;
   private static final int shotSpeed = 4;
   private static final int shotDamage = 5;
   // health and damage of each enemy kind, 1 to 8
   private static final int[][] kindStats = new int[][]{{30, 5}, {20, 5}, {40, 8}, {30, 6}, {40, 8}, {30, 6}, {95, 10}, {10, 0}};
   // what each story event says, by triggerId
   private static final String[] messages = new String[]{"A monster blocks the way!", "The stone gives way.", "You reach the old gate.", "More monsters here!", "The guard attacks!", "The guard yields.", "A cold wind blows.", "Monsters in the cave!", "You find the bridge.", "They guard the bridge!", "", "The tower is near.", "An alarm sounds!", "", "You enter the hall.", "The guard is back!", "The guard falls back.", "", "The last door opens.", "The throne room.", "The final fight!", "The guard is beaten!"};
   /**
    * Set back to true at the start of every step and read in movePlayer, so clearing one during
    * enemy updates stops the player in that direction for that frame only.
    */
   static boolean canUp;
   static boolean canDown;
   static boolean canLeft;
   static boolean canRight;
   // facing * 3 + step + 1, facing 0 = down, 1 = left, 2 = right, 3 = up
   static int frameIndex = 1;
   /**
    * Level size in tiles, filled by readLevel: width is the length of the first line and height is
    * the tile count divided by it.
    */
   static int[] levelWidths = new int[8];
   static int[] levelHeights = new int[8];
   /**
    * Static, so each new GameScreen loads these again and replaces the previous images.
    */
   static Image spriteOne;
   static Image altSpriteOne;
   static Image spriteTwo;
   static Image spriteTwoAlt;
   static Image spriteThree;
   static Image altSpriteThree;
   static Image spriteFour;
   static Image spriteFive;
   static Image spriteSix;
   static Image spriteSeven;
   static Image spriteEight;
   static Image slashEffect;
   static Image dropIcons;
   GameMidlet midlet;
   boolean running = true;
   // one tile a byte, row after row: '#' wall, '.' floor, 'R' event region, 'P' start, '1'-'8' enemy
   byte[][] maps = new byte[8][];
   /**
    * Fixed at 32 slots, so a level may hold at most 32 enemy tiles; only the first enemyCount
    * entries are live.
    */
   Enemy[] enemies = new Enemy[32];
   int enemyCount;
   /**
    * -1 when no direction key is held, else 0 to 3 as returned by directionOf.
    */
   int heldDirection = -1;
   /**
    * Cycles 0, 1, 2 while walking and feeds frameIndex.
    */
   int walkStep;
   int playerX;
   int playerY;
   int playerScreenX;
   int playerScreenY;
   int cameraX;
   int cameraY;
   /**
    * 0 idle, 5 sword, 1, 3, 7 or 9 a special started by that number key, 6 pushed; walking only
    * happens at 0.
    */
   int playerAction;
   /**
    * Frames spent in the current action; during a push it counts the steps taken.
    */
   int animFrame;
   /**
    * Push length in pixels; the push ends once animFrame * playerSpeed reaches it.
    */
   int pushDistance;
   int actionDir;
   int playerDamage = startDamage;
   int maxGold = 100;
   /**
    * Serves as the player's health: shots and melee take it, gold drops refill it up to maxGold,
    * and step ends the game when it reaches 0.
    */
   int gold = 100;
   int attackOwner = -1;
   int pendingHits;
   int effectFrame;
   int effectTimer;
   /**
    * 50 shot slots, null when free, each {x, y, direction, frame count, colour choice}.
    */
   int[][] effects = new int[50][];
   int stage;
   int levelIndex;
   /**
    * One flag per story event of each stage; a stage is done when every flag of it is set.
    */
   boolean[][] triggered = new boolean[][]{new boolean[2], new boolean[4], new boolean[2], new boolean[2], new boolean[2], new boolean[3], new boolean[1], new boolean[3]};
   /**
    * Index into messages of the event shown while sceneState is stateMessage.
    */
   int triggerId;
   /**
    * Cleared when an event fires, which stops enemy updates; dismissing the message with fire sets
    * it again.
    */
   boolean canTrigger = true;
   int sceneState = statePlay;
   boolean aggro;
   boolean[] armed = new boolean[8];
   boolean[] queued = new boolean[8];
   boolean[] active = new boolean[8];
   boolean alert;
   int deathCount;
   /**
    * Counts gold drops collected.
    */
   int lootScore;
   int dropLevel;
   boolean powerUpDropped;
   int bonusKind;

   /**
    * Loads every image and stage 0; a missing image throws at once.
    */
   public GameScreen(GameMidlet midlet) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
      spriteOne = loadImage("spriteOne");
      altSpriteOne = loadImage("altSpriteOne");
      spriteTwo = loadImage("spriteTwo");
      spriteTwoAlt = loadImage("spriteTwoAlt");
      spriteThree = loadImage("spriteThree");
      altSpriteThree = loadImage("altSpriteThree");
      spriteFour = loadImage("spriteFour");
      spriteFive = loadImage("spriteFive");
      spriteSix = loadImage("spriteSix");
      spriteSeven = loadImage("spriteSeven");
      spriteEight = loadImage("spriteEight");
      slashEffect = loadImage("slashEffect");
      dropIcons = loadImage("dropIcons");
      this.loadStage(0);
   }

   private static Image loadImage(String name) {
      try {
         // Resources are found at the jar root as "/name.png"; an IOException becomes a
         // RuntimeException naming the image.
         return Image.createImage("/" + name + ".png");
      } catch (IOException ex) {
         throw new RuntimeException("missing image " + name);
      }
   }

   /**
    * The file holds one character per tile; newlines are not stored, so the map is the rows joined
    * in order, e.g. "#..#\n#P.#\n" gives width 4, 8 tiles and height 2.
    */
   private void readLevel(int level) {
      InputStream in = this.getClass().getResourceAsStream("/level" + level + ".txt");
      // The level may hold at most 4096 tiles; more would overflow this buffer.
      byte[] tiles = new byte[4096];
      int count = 0;
      int width = 0;
      try {
         for(int c = in.read(); c != -1; c = in.read()) {
            if (c == '\n') {
               // Only the first newline sets the width, so every row is assumed to be as long as
               // the first; a file without a newline keeps width 0 and the height division below
               // throws.
               if (width == 0) {
                  width = count;
               }
            } else if (c != '\r') {
               tiles[count++] = (byte)c;
            }
         }

         // Line ends in "\r\n" form also work, since carriage returns are skipped rather than
         // stored.
         in.close();
      } catch (IOException ex) {
         throw new RuntimeException("cannot read level " + level);
      }

      this.maps[level] = new byte[count];
      // Copies into an array of exactly count bytes, so maps[level].length is the tile count.
      System.arraycopy(tiles, 0, this.maps[level], 0, count);
      levelWidths[level] = width;
      levelHeights[level] = count / width;
   }

   // makes the stage's level anew from its file, with the player at 'P' and its enemies
   void loadStage(int stage) {
      // stage and levelIndex always get the same value here.
      this.stage = stage;
      this.levelIndex = stage;
      this.readLevel(stage);
      this.aggro = false;
      this.canTrigger = true;
      this.sceneState = statePlay;
      // a restarted stage plays its events again
      for(int event = 0; event < this.triggered[stage].length; ++event) {
         this.triggered[stage][event] = false;
      }

      // A new array drops every shot still in flight.
      this.effects = new int[50][];
      this.playerAction = this.animFrame = this.pendingHits = 0;
      this.attackOwner = -1;
      // The enemy list is rebuilt from the map, so any enemy killed or changed earlier comes back
      // as at the stage start.
      this.enemyCount = 0;
      byte[] map = this.maps[stage];

      // Tile index to pixel position: with width 20, tile 45 is column 5, row 2, at 80, 32.
      for(int i = 0; i < map.length; ++i) {
         int x = i % levelWidths[stage] * 16;
         int y = i / levelWidths[stage] * 16;
         if (map[i] == 'P') {
            this.playerX = x;
            this.playerY = y;
         } else if (map[i] >= '1' && map[i] <= '8') {
            // Digit to kind, 1 to 8; kindStats[kind - 1] gives health and damage, e.g. '3' gives
            // 40 and 8.
            int kind = map[i] - '0';
            this.enemies[this.enemyCount] = new Enemy(this, kind, x, y, 0, kindStats[kind - 1][0], kindStats[kind - 1][1], stage, this.enemyCount);
            ++this.enemyCount;
         }
      }

      // Puts the view on the new start position before the first frame.
      this.followCamera();
   }

   // true when the w x h box at x, y covers a tile of that kind; the box lies inside the level
   private boolean touches(int level, int x, int y, int w, int h, int tile) {
      // Rows run from y / 16 to (y + h - 1) / 16 inclusive, so a 32-pixel-high box at y 8 covers
      // rows 0 to 2.
      for(int row = y / 16; row <= (y + h - 1) / 16; ++row) {
         for(int column = x / 16; column <= (x + w - 1) / 16; ++column) {
            if (this.maps[level][row * levelWidths[level] + column] == tile) {
               return true;
            }
         }
      }

      return false;
   }

   private boolean blocked(int x, int y, int w, int h) {
      // Anything outside the level counts as blocked, which also keeps touches from indexing past
      // the map.
      if (x >= 0 && y >= 0 && x + w <= levelWidths[this.levelIndex] * 16 && y + h <= levelHeights[this.levelIndex] * 16) {
         return this.touches(this.levelIndex, x, y, w, h, '#');
      } else {
         return true;
      }
   }

   /**
    * Directions are 0 down, 1 left, 2 right, 3 up, as in directionOf.
    */
   private static int stepX(int direction, int speed) {
      return direction == 1 ? -speed : (direction == 2 ? speed : 0);
   }

   private static int stepY(int direction, int speed) {
      return direction == 3 ? -speed : (direction == 0 ? speed : 0);
   }

   // {newX, newY, blocked}: the 16x32 box stepped speed pixels that way, or left where it is
   public int[] resolveMove(int x, int y, int direction, int speed) {
      // A blocked step leaves the box where it was instead of moving it up to the wall, so a
      // walker at 4 pixels a frame stops at the last free multiple of 4.
      int newX = x + stepX(direction, speed);
      int newY = y + stepY(direction, speed);
      return this.blocked(newX, newY, 16, 32) ? new int[]{x, y, 1} : new int[]{newX, newY, 0};
   }

   public boolean canMove(int x, int y, int direction, int speed) {
      return this.resolveMove(x, y, direction, speed)[2] == 0;
   }

   // true when the 16x32 box at x, y touches the level's event region
   public boolean hitsRegion(int x, int y, int level) {
      return this.touches(level, x, y, 16, 32, 'R');
   }

   /**
    * Ends when running is cleared or the thread is interrupted.
    */
   public void run() {
      while(this.running) {
         long start = System.currentTimeMillis();
         this.step();
         this.repaint();
         this.serviceRepaints();
         // e.g. a frame that took 45 ms leaves 15 ms to sleep; a frame longer than frameTime still
         // sleeps 1 ms.
         long rest = frameTime - (System.currentTimeMillis() - start);

         try {
            Thread.sleep(rest > 0 ? rest : 1);
         } catch (InterruptedException ex) {
            return;
         }
      }

   }

   // one frame of the game
   synchronized void step() {
      if (this.sceneState != statePlay) {
         return;
      }

      // Cleared flags from the last frame are forgotten; only this frame's enemy updates can set
      // them again.
      canUp = canDown = canLeft = canRight = true;

      // Stops at the first enemy whose update clears canTrigger, so later enemies do not update in
      // that frame.
      for(int i = 0; i < this.enemyCount && this.canTrigger; ++i) {
         Entity entity = this.enemies[i];
         entity.update(this.playerX, this.playerY);
      }

      // an event fired: the game stops while its message is shown
      if (!this.canTrigger) {
         this.sceneState = stateMessage;
         return;
      }

      // enemies that walk into each other turn away
      for(int i = 0; i < this.enemyCount; ++i) {
         Enemy enemy = this.enemies[i];

         for(int j = 0; j < this.enemyCount; ++j) {
            Enemy other = this.enemies[j];
            // Kind 8 never turns, only enemies whose phase is 0 on both sides count, and the break
            // turns each enemy at most once a frame; an overlapping pair is checked from both
            // sides, so both turn.
            if (j != i && enemy.kind != 8 && enemy.phase == 0 && other.phase == 0 && enemy.intersects(other.posX, other.posY, other.width, other.height)) {
               enemy.turnAround();
               break;
            }
         }
      }

      // Shots move before the player, so a shot is tested against the position the player had
      // before this frame's move.
      this.moveShots();
      this.movePlayer();
      this.collectDrops();
      this.followCamera();
      // Checked after everything else in the frame, so any loss of gold in this frame can end the
      // game.
      if (this.gold <= 0) {
         this.sceneState = stateOver;
      }

   }

   // projectiles fly; one that touches the player takes gold, one at a wall or the level's edge is gone
   private void moveShots() {
      for(int slot = 0; slot < 50; ++slot) {
         int[] shot = this.effects[slot];
         if (shot != null) {
            shot[0] += stepX(shot[2], shotSpeed);
            shot[1] += stepY(shot[2], shotSpeed);
            ++shot[3];
            // The 4x4 shot overlaps the 16x32 player box; the comparisons are strict, so a shot
            // just touching an edge, such as x 60 against a player at 64, does not hit.
            if (shot[0] + 4 > this.playerX && shot[0] < this.playerX + 16 && shot[1] + 4 > this.playerY && shot[1] < this.playerY + 32) {
               this.gold -= shotDamage;
               this.effects[slot] = null;
            } else if (this.blocked(shot[0], shot[1], 4, 4)) {
               this.effects[slot] = null;
            }
         }
      }

   }

   private void movePlayer() {
      // A push comes first, then any other action, and walking only when the player is idle.
      if (this.playerAction == 6) {
         // hurt: pushed along actionDir until pushDistance pixels are covered or a wall stops it
         int[] moved = this.resolveMove(this.playerX, this.playerY, this.actionDir, playerSpeed);
         // The push takes ceil(pushDistance / 4) steps: 42 gives 11 steps, 44 pixels; a
         // pushDistance of 0 ends on the first frame without moving.
         if (this.animFrame * playerSpeed < this.pushDistance && moved[2] == 0) {
            this.playerX = moved[0];
            this.playerY = moved[1];
            ++this.animFrame;
         } else {
            this.playerAction = this.animFrame = 0;
         }
      } else if (this.playerAction != 0) {
         ++this.animFrame;
         // Action 7 lasts 24 frames and every other action 6, counted after the increment, so a
         // sword ends on its sixth frame.
         if (this.animFrame >= (this.playerAction == 7 ? 24 : 6)) {
            this.playerAction = this.animFrame = 0;
         }
      } else if (this.heldDirection >= 0) {
         int direction = this.heldDirection;
         boolean free = direction == 0 ? canDown : (direction == 1 ? canLeft : (direction == 2 ? canRight : canUp));
         if (free) {
            int[] moved = this.resolveMove(this.playerX, this.playerY, direction, playerSpeed);
            this.playerX = moved[0];
            this.playerY = moved[1];
         }

         // The walk animation advances even when the step was refused; e.g. left with walkStep 2
         // gives frameIndex 1 * 3 + 2 + 1 = 6.
         this.walkStep = (this.walkStep + 1) % 3;
         frameIndex = direction * 3 + this.walkStep + 1;
      }

   }

   // a dead enemy's drop, touched by the player, is collected and the enemy is gone
   private void collectDrops() {
      // Walks backwards so the shift below moves only entries already visited.
      for(int i = this.enemyCount - 1; i >= 0; --i) {
         Enemy enemy = this.enemies[i];
         // Only an enemy in phase 3 whose deathTimer has passed 8 can be picked up.
         if (enemy.phase == 3 && enemy.deathTimer > 8 && enemy.intersects(this.playerX, this.playerY, 16, 32)) {
            if (enemy.kind == 7 && this.levelIndex == 7) {
               // the last guard's drop gives nothing
            } else if (enemy.dropKind < 3) {
               // dropKind 0, 1 and 2 give 10, 20 and 30 gold, capped: 95 gold plus a kind 1 drop
               // gives min(100, 115) = 100.
               this.gold = Math.min(this.maxGold, this.gold + (enemy.dropKind + 1) * 10);
               ++this.lootScore;
            } else if (enemy.dropKind == 3) {
               ++this.dropLevel;
               this.playerDamage += startDamage;
               this.powerUpDropped = false;
            }

            // Closes the gap so the first enemyCount slots stay live; other drop kinds are removed
            // here without any gain.
            System.arraycopy(this.enemies, i + 1, this.enemies, i, this.enemyCount - i - 1);
            --this.enemyCount;
         }
      }

   }

   private void followCamera() {
      // The view is 176x208 pixels, centred on the player's middle and clamped to the level: in a
      // 320-pixel-wide level, x 280 gives 280 + 8 - 88 = 200, clamped to 320 - 176 = 144; a level
      // smaller than the view gives 0.
      this.cameraX = Math.max(0, Math.min(this.playerX + 8 - 88, levelWidths[this.levelIndex] * 16 - 176));
      this.cameraY = Math.max(0, Math.min(this.playerY + 16 - 104, levelHeights[this.levelIndex] * 16 - 208));
      this.playerScreenX = this.playerX - this.cameraX;
      this.playerScreenY = this.playerY - this.cameraY;
   }

   private boolean stageDone() {
      for(int event = 0; event < this.triggered[this.stage].length; ++event) {
         if (!this.triggered[this.stage][event]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Maps game actions to the 0 to 3 direction codes and anything else to -1.
    */
   private static int directionOf(int gameAction) {
      switch(gameAction) {
      case DOWN:
         return 0;
      case LEFT:
         return 1;
      case RIGHT:
         return 2;
      case UP:
         return 3;
      default:
         return -1;
      }
   }

   /**
    * '#' quits in any state; fire or 5 acts by scene state; 1, 3, 7 and 9 start a special only
    * while playing and idle.
    */
   protected synchronized void keyPressed(int keyCode) {
      if (keyCode == KEY_POUND) {
         this.running = false;
         this.midlet.quit();
         return;
      }

      int action = this.getGameAction(keyCode);
      if (action == FIRE || keyCode == KEY_NUM5) {
         // After game over, fire refills gold and restarts the same stage.
         if (this.sceneState == stateOver) {
            this.gold = this.maxGold;
            this.loadStage(this.stage);
         } else if (this.sceneState == stateMessage) {
            this.sceneState = statePlay;
            this.canTrigger = true;
            // Dismissing the last event of a stage moves on; after stage 7 the end screen stays
            // up.
            if (this.stageDone()) {
               if (this.stage == 7) {
                  this.sceneState = stateEnd;
               } else {
                  this.loadStage(this.stage + 1);
               }
            }
         } else if (this.sceneState == statePlay && this.playerAction == 0) {
            this.playerAction = 5;
         }
      } else if ((keyCode == KEY_NUM1 || keyCode == KEY_NUM3 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9) && this.sceneState == statePlay && this.playerAction == 0) {
         // Number key codes are consecutive characters, so KEY_NUM7 - KEY_NUM0 gives action 7.
         this.playerAction = keyCode - KEY_NUM0;
      }

      // Any direction is recorded in every state, so a key held while a message shows walks once
      // play resumes.
      int direction = directionOf(action);
      if (direction >= 0) {
         this.heldDirection = direction;
      }

   }

   protected synchronized void keyReleased(int keyCode) {
      // Clears only when the released key is the last one pressed: hold left, press up, release
      // left and up stays held; release up and the player stops though left is still down.
      if (directionOf(this.getGameAction(keyCode)) == this.heldDirection) {
         this.heldDirection = -1;
      }

   }

   protected synchronized void paint(Graphics g) {
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      int width = levelWidths[this.levelIndex];

      // Draws only the tiles the 176x208 view touches, bounded by the level's size.
      for(int row = this.cameraY / 16; row <= (this.cameraY + 207) / 16 && row < levelHeights[this.levelIndex]; ++row) {
         for(int column = this.cameraX / 16; column <= (this.cameraX + 175) / 16 && column < width; ++column) {
            int tile = this.maps[this.levelIndex][row * width + column];
            // Wall tiles brown, event regions blue, every other tile green.
            g.setColor(tile == '#' ? 0x604830 : (tile == 'R' ? 0x305890 : 0x3c7a3c));
            g.fillRect(column * 16 - this.cameraX, row * 16 - this.cameraY, 16, 16);
         }
      }

      for(int i = 0; i < this.enemyCount; ++i) {
         Entity entity = this.enemies[i];
         entity.paint(g);
      }

      // Shots, the player and the text are kept inside the 176x208 view.
      g.setClip(0, 0, 176, 208);

      for(int slot = 0; slot < 50; ++slot) {
         if (this.effects[slot] != null) {
            g.setColor(this.effects[slot][4] == 0 ? 0xffff00 : (this.effects[slot][4] == 1 ? 0x00ffff : 0xff00ff));
            g.fillRect(this.effects[slot][0] - this.cameraX, this.effects[slot][1] - this.cameraY, 4, 4);
         }
      }

      // the player: white, red while hurt, light blue during a special
      g.setColor(this.playerAction == 6 ? 0xff4040 : (this.playerAction == 0 || this.playerAction == 5 ? 0xffffff : 0x80c0ff));
      g.fillRect(this.playerScreenX, this.playerScreenY, 16, 32);
      // a mark on the side the player faces, the sword's length while it swings
      int facing = (frameIndex - 1) / 3;
      int reach = this.playerAction == 5 ? 12 : 0;
      g.setColor(0);
      g.fillRect(this.playerScreenX + (facing == 1 ? -reach : (facing == 2 ? 12 : 6)), this.playerScreenY + (facing == 3 ? -reach : (facing == 0 ? 28 : 12)), 4 + (facing == 1 || facing == 2 ? reach : 0), 4 + (facing == 0 || facing == 3 ? reach : 0));
      g.setColor(0xffff00);
      g.drawString("Gold " + this.gold, 2, 2, Graphics.TOP | Graphics.LEFT);
      // The overlays draw on top of the frozen scene.
      if (this.sceneState == stateOver) {
         this.drawMessage(g, "Game over");
      } else if (this.sceneState == stateMessage) {
         this.drawMessage(g, messages[this.triggerId]);
      } else if (this.sceneState == stateEnd) {
         this.drawMessage(g, "The end");
      }

   }

   /**
    * A framed band across y 150 to 189 with the text centred at x 88.
    */
   private void drawMessage(Graphics g, String text) {
      g.setColor(0);
      g.fillRect(0, 150, 176, 40);
      g.setColor(0xffffff);
      g.drawRect(0, 150, 175, 39);
      g.drawString(text, 88, 162, Graphics.TOP | Graphics.HCENTER);
   }
}
