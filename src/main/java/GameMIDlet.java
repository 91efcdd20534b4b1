/*
 * Entry point of the MIDlet: the first startApp creates the one GameCanvas and keeps the instance
 * for exitApp; every later start shows that same canvas again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
  static GameMIDlet instance;

  GameCanvas canvas;

  protected void startApp()
  {
    // startApp runs again after a pause, so this guard keeps the existing canvas and its game
    // instead of building a new one.
    if (this.canvas == null)
    {
      instance = this;
      this.canvas = new GameCanvas(this);
    }
    Display.getDisplay(this).setCurrent(this.canvas);
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  public static void exitApp()
  {
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }
}
