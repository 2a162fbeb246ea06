/*
 * MIDlet entry point: it shows one GameScreen canvas and runs that canvas on a background thread,
 * which is started only on the first call to startApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
    public Display display = Display.getDisplay(this);
    public GameScreen canvas = new GameScreen(this);
    private Thread gameThread;

    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }

    public void quit()
    {
        try
        {
            destroyApp(false);
            notifyDestroyed();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void pauseApp() {}

    public void startApp()
    {
        this.display.setCurrent(this.canvas);
        // The platform can call startApp again after a pause, so this null check keeps a second
        // game thread from starting.
        if (gameThread == null)
        {
            gameThread = new Thread(this.canvas);
            gameThread.start();
        }
    }

}
