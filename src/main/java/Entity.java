import javax.microedition.lcdui.Graphics;

// what GameScreen asks of every thing in the level, each frame
public interface Entity {
   void update(int targetX, int targetY);

   void paint(Graphics g);
}
