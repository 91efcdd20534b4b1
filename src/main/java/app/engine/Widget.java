package app.engine;

/** An animated sprite: one part of GameData.animFrames per frame, advanced by update(). */
public class Widget implements Renderable
{
  public boolean visible = true;
  public boolean hidden = false;
  public int anim;
  public int frame;
  public int x;
  public int y;
  public int flip;
  public boolean loop = true;
  private int[] data = new int[6];

  public Widget(int anim, int x, int y)
  {
    this.anim = anim;
    this.x = x;
    this.y = y;
  }

  public void play(int anim, boolean loop)
  {
    // Replaying the running animation keeps its frame and only changes loop.
    if (this.anim != anim)
    {
      this.anim = anim;
      this.frame = 0;
    }
    this.loop = loop;
  }

  public int frameCount()
  {
    return GameData.animFrames[this.anim].length / 5;
  }

  /** Steps one frame; a one-shot animation stops on its last frame and returns true there. */
  public boolean update()
  {
    // Each frame is 5 entries, so 20 entries make frames 0..3.
    if (this.frame + 1 < frameCount())
    {
      this.frame++;
      return false;
    }
    if (this.loop)
    {
      this.frame = 0;
      return false;
    }
    // A one-shot animation stays on its last frame and returns true on every later call.
    return true;
  }

  public int[] frameData(int x, int y)
  {
    this.data[0] = this.anim;
    // Frame 2 spans entries 10 up to 15. The one data array is reused, so each call overwrites the
    // last result.
    this.data[1] = this.frame * 5;
    this.data[2] = this.frame * 5 + 5;
    this.data[3] = this.x + x;
    this.data[4] = this.y + y;
    this.data[5] = this.flip;
    return this.data;
  }
}
