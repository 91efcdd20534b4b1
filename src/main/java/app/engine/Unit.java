package app.engine;

/** A character on a map: the hero, an enemy or a partner, animated by its sprite. */
public class Unit implements Renderable
{
  public int x;
  public int y;
  public int baseY;
  public int hp;
  public int maxHp;
  public int attack;
  public int defense;
  public int grade;
  public int barStyle;
  public int rank;
  public int nameId;
  public boolean visible = true;
  public Widget sprite;
  public Status status = new Status();

  public int kind;
  public int speed;
  public int cooldown;
  public int hurtTicks;
  public int actTicks;

  /** What is shown over a unit: markers[0] is the marker frame's index, negative for none. */
  public static class Status
  {
    public int[] markers = { -1 };
  }

  public Unit(int nameId, int anim, int x, int y)
  {
    this.nameId = nameId;
    this.x = x;
    this.y = y;
    this.baseY = y;
    this.sprite = new Widget(anim, x, y);
  }

  public void setHp(int hp)
  {
    // Keeps hp within 0..maxHp, then barStyle is hp as a percent of maxHp: 30 of 120 gives 25.
    // maxHp must be above zero, or the division throws ArithmeticException.
    this.hp = hp < 0 ? 0 : hp > this.maxHp ? this.maxHp : hp;
    this.barStyle = this.hp * 100 / this.maxHp;
  }

  /** Moves the sprite to the unit, which stands on the ground, and steps its animation. */
  public void update()
  {
    // The unit stands on the ground, so baseY follows y on every update.
    this.baseY = this.y;
    this.sprite.x = this.x;
    this.sprite.y = this.y;
    this.sprite.update();
  }

  public int[] frameData(int x, int y)
  {
    return this.sprite.frameData(x, y);
  }
}
