package app.engine;

/** Something GameCanvas.drawSpriteList can draw: one frame of an animation at a place. */
public interface Renderable
{
  /**
   * Returns {animation, first part, end part, screen x, screen y, flip 0/1}; the parts are
   * 5 entries each of GameData.animFrames[animation].
   */
  int[] frameData(int x, int y);
}
