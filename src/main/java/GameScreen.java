import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable {
   private static final int statePlay = 0;
   private static final int frameTime = 60;
   private static final int playerSpeed = 4;
   // health and damage of each enemy kind, 1 to 8
   private static final int[][] kindStats = new int[][]{{30, 5}, {20, 5}, {40, 8}, {30, 6}, {40, 8}, {30, 6}, {95, 10}, {10, 0}};
   static boolean canUp;
   static boolean canDown;
   static boolean canLeft;
   static boolean canRight;
   // facing * 3 + step + 1, facing 0 = down, 1 = left, 2 = right, 3 = up
   static int frameIndex = 1;
   static int[] levelWidths = new int[8];
   static int[] levelHeights = new int[8];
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
   Enemy[] enemies = new Enemy[32];
   int enemyCount;
   int heldDirection = -1;
   int walkStep;
   int playerX;
   int playerY;
   int playerScreenX;
   int playerScreenY;
   int cameraX;
   int cameraY;
   int playerAction;
   int animFrame;
   int actionCode;
   int actionDir;
   int playerDamage = 10;
   int maxGold = 100;
   int gold = 100;
   int attackOwner = -1;
   int pendingHits;
   int effectFrame;
   int effectTimer;
   int[][] effects = new int[50][];
   int difficulty;
   int levelIndex;
   boolean[][] triggered = new boolean[][]{new boolean[2], new boolean[4], new boolean[2], new boolean[2], new boolean[2], new boolean[3], new boolean[1], new boolean[3]};
   int triggerId;
   boolean canTrigger = true;
   int sceneState = statePlay;
   boolean aggro;
   boolean[] armed = new boolean[8];
   boolean[] queued = new boolean[8];
   boolean[] active = new boolean[8];
   boolean alert;
   int deathCount;
   int lootScore;
   int dropLevel;
   boolean bossSpawned;
   int bonusKind;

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
         return Image.createImage("/" + name + ".png");
      } catch (IOException ex) {
         throw new RuntimeException("missing image " + name);
      }
   }

   private void readLevel(int level) {
      InputStream in = this.getClass().getResourceAsStream("/level" + level + ".txt");
      byte[] tiles = new byte[4096];
      int count = 0;
      int width = 0;
      try {
         for(int c = in.read(); c != -1; c = in.read()) {
            if (c == '\n') {
               if (width == 0) {
                  width = count;
               }
            } else if (c != '\r') {
               tiles[count++] = (byte)c;
            }
         }

         in.close();
      } catch (IOException ex) {
         throw new RuntimeException("cannot read level " + level);
      }

      this.maps[level] = new byte[count];
      System.arraycopy(tiles, 0, this.maps[level], 0, count);
      levelWidths[level] = width;
      levelHeights[level] = count / width;
   }

   // makes the stage's level anew from its file, with the player at 'P' and its enemies
   void loadStage(int stage) {
      this.difficulty = stage;
      this.levelIndex = stage;
      this.readLevel(stage);
      this.aggro = false;
      this.enemyCount = 0;
      byte[] map = this.maps[stage];

      for(int i = 0; i < map.length; ++i) {
         int x = i % levelWidths[stage] * 16;
         int y = i / levelWidths[stage] * 16;
         if (map[i] == 'P') {
            this.playerX = x;
            this.playerY = y;
         } else if (map[i] >= '1' && map[i] <= '8') {
            int kind = map[i] - '0';
            this.enemies[this.enemyCount] = new Enemy(this, kind, x, y, 0, kindStats[kind - 1][0], kindStats[kind - 1][1], stage, this.enemyCount);
            ++this.enemyCount;
         }
      }

      this.followCamera();
   }

   // true when the w x h box at x, y covers a tile of that kind; the box lies inside the level
   private boolean touches(int level, int x, int y, int w, int h, int tile) {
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
      if (x >= 0 && y >= 0 && x + w <= levelWidths[this.levelIndex] * 16 && y + h <= levelHeights[this.levelIndex] * 16) {
         return this.touches(this.levelIndex, x, y, w, h, '#');
      } else {
         return true;
      }
   }

   // {newX, newY, blocked}: the 16x32 box stepped speed pixels that way, or left where it is
   public int[] resolveMove(int x, int y, int direction, int speed) {
      int newX = direction == 1 ? x - speed : (direction == 2 ? x + speed : x);
      int newY = direction == 3 ? y - speed : (direction == 0 ? y + speed : y);
      return this.blocked(newX, newY, 16, 32) ? new int[]{x, y, 1} : new int[]{newX, newY, 0};
   }

   public boolean canMove(int x, int y, int direction, int speed) {
      return this.resolveMove(x, y, direction, speed)[2] == 0;
   }

   // true when the 16x32 box at x, y touches the level's event region
   public boolean hitsRegionQ(int x, int y, int level) {
      return this.touches(level, x, y, 16, 32, 'R');
   }

   public void run() {
      while(this.running) {
         long start = System.currentTimeMillis();
         this.step();
         this.repaint();
         this.serviceRepaints();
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

      canUp = canDown = canLeft = canRight = true;

      for(int i = 0; i < this.enemyCount; ++i) {
         Entity entity = this.enemies[i];
         entity.update(this.playerX, this.playerY);
      }

      // enemies that walk into each other turn away
      for(int i = 0; i < this.enemyCount; ++i) {
         Enemy enemy = this.enemies[i];

         for(int j = 0; j < this.enemyCount; ++j) {
            Enemy other = this.enemies[j];
            if (j != i && enemy.kind != 8 && enemy.phase == 0 && other.phase == 0 && enemy.intersects(other.posX, other.posY, other.width, other.height)) {
               enemy.turnAround();
               break;
            }
         }
      }

      this.movePlayer();
      this.followCamera();
   }

   private void movePlayer() {
      if (this.playerAction == 0 && this.heldDirection >= 0) {
         int direction = this.heldDirection;
         boolean free = direction == 0 ? canDown : (direction == 1 ? canLeft : (direction == 2 ? canRight : canUp));
         if (free) {
            int[] moved = this.resolveMove(this.playerX, this.playerY, direction, playerSpeed);
            this.playerX = moved[0];
            this.playerY = moved[1];
         }

         this.walkStep = (this.walkStep + 1) % 3;
         frameIndex = direction * 3 + this.walkStep + 1;
      }

   }

   private void followCamera() {
      this.cameraX = Math.max(0, Math.min(this.playerX + 8 - 88, levelWidths[this.levelIndex] * 16 - 176));
      this.cameraY = Math.max(0, Math.min(this.playerY + 16 - 104, levelHeights[this.levelIndex] * 16 - 208));
      this.playerScreenX = this.playerX - this.cameraX;
      this.playerScreenY = this.playerY - this.cameraY;
   }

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

   protected synchronized void keyPressed(int keyCode) {
      if (keyCode == KEY_POUND) {
         this.running = false;
         this.midlet.quit();
         return;
      }

      int direction = directionOf(this.getGameAction(keyCode));
      if (direction >= 0) {
         this.heldDirection = direction;
      }

   }

   protected synchronized void keyReleased(int keyCode) {
      if (directionOf(this.getGameAction(keyCode)) == this.heldDirection) {
         this.heldDirection = -1;
      }

   }

   protected synchronized void paint(Graphics g) {
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      int width = levelWidths[this.levelIndex];

      for(int row = this.cameraY / 16; row <= (this.cameraY + 207) / 16 && row < levelHeights[this.levelIndex]; ++row) {
         for(int column = this.cameraX / 16; column <= (this.cameraX + 175) / 16 && column < width; ++column) {
            int tile = this.maps[this.levelIndex][row * width + column];
            g.setColor(tile == '#' ? 0x604830 : (tile == 'R' ? 0x305890 : 0x3c7a3c));
            g.fillRect(column * 16 - this.cameraX, row * 16 - this.cameraY, 16, 16);
         }
      }

      for(int i = 0; i < this.enemyCount; ++i) {
         Entity entity = this.enemies[i];
         entity.paint(g);
      }

      g.setClip(0, 0, 176, 208);
      g.setColor(0xffffff);
      g.fillRect(this.playerScreenX, this.playerScreenY, 16, 32);
      // a mark on the side the player faces
      int facing = (frameIndex - 1) / 3;
      g.setColor(0);
      g.fillRect(this.playerScreenX + (facing == 1 ? 0 : (facing == 2 ? 12 : 6)), this.playerScreenY + (facing == 3 ? 0 : (facing == 0 ? 28 : 12)), 4, 4);
   }
}
