package app.engine;

/** The game's static tables and texts. */
public class GameData
{
  /**
   * Indexed by chapter 0-9. GameWorld's cut scenes read this same array.
   */
  public static final String[] chapterTitles = { "第一章 瓦岗起义", "第二章 秦琼卖马", "第三章 劫取皇纲",
    "第四章 大闹花灯", "第五章 四平山", "第六章 虎牢关", "第七章 紫金关", "第八章 扬州会",
    "第九章 甘泉关", "第十章 天下归唐" };

  public static final String[] mapTitles = { "瓦岗寨", "天堂县", "长叶林", "长安城", "四平山", "虎牢关",
    "紫金关", "扬州城", "甘泉关", "洛阳城" };

  public static final String[] storyTexts = {
    "隋末天下大乱，$瓦岗寨$聚义英雄。|少年风云投奔瓦岗，誓要惩恶锄奸。",
    "秦琼落难天堂县，|山贼趁乱劫掠百姓。",
    "皇纲途经长叶林，|瓦岗好汉设伏以待。",
    "长安花灯之夜，|宇文家横行霸道。",
    "四平山下，|隋军十万围困义军。",
    "虎牢关险，|守将据关不出。",
    "紫金关前，|杨林布下阵势。",
    "扬州大会，|天下英雄齐聚。",
    "甘泉关外，|残兵四处作乱。",
    "洛阳城下，|最后一战即将开始。" };

  public static final String[] sceneTexts = { "风云：瓦岗寨就在前面了。", "风云：天堂县的百姓正受苦。",
    "风云：皇纲就要到了。", "风云：长安城好热闹。", "风云：隋军来势汹汹。", "风云：虎牢关近在眼前。",
    "风云：杨林的阵势不可小看。", "风云：扬州英雄云集。", "风云：扫清残兵！", "风云：决战洛阳！" };

  /** Heroes are 0, 2 and 4; 1 and 3 are the third token's owners; NPCs and enemies follow. */
  public static final String[] names = { "风云", "程咬金", "秦琼", "罗成", "杨林", "李靖", "铁匠", "师父",
    "药铺掌柜", "商人", "村民", "稻草人", "山贼", "野狼", "隋兵", "头目" };

  /**
   * One portrait per entry of names, looked up by name index for both sides of a dialog.
   */
  public static final short[] portraitIds = { 6, 15, 7, 15, 9, 10, 11, 12, 13, 14, 15, 15, 15, 15, 15, 15 };

  public static final String[] weaponNames = { "木剑", "铁剑", "钢剑", "青锋剑", "龙泉剑", "湛卢剑", "轩辕剑",
    "木锏", "铁锏", "钢锏", "熟铜锏", "金装锏", "虎头锏", "瓦面金锏",
    "木槊", "铁槊", "钢槊", "金槊", "虎牙槊", "九耳槊", "囚龙槊" };

  /**
   * Indexes 4-13 are the chapters' quest items (4 + chapter), 17 is the material and 21-23 are the
   * token slots. itemCounts holds one count per entry.
   */
  public static final String[] itemNames = { "金疮药", "大还丹", "回气散", "九转丹", "狼牙", "山贼令", "兽皮",
    "军令", "皇纲", "花灯", "箭矢", "战旗", "马鞭", "铠甲", "书信", "令箭", "玉佩", "精铁", "酒", "干粮", "火药",
    "秦琼马鞍", "罗成银枪", "杨林虎符" };

  /**
   * Parallel to itemNames, with one text per item.
   */
  public static final String[] itemDescriptions = { "恢复一部分生命。", "恢复大量生命。", "内力全满。",
    "生命和内力全满。", "任务道具。", "任务道具。", "任务道具。", "任务道具。", "任务道具。", "任务道具。",
    "任务道具。", "任务道具。", "任务道具。", "任务道具。", "任务道具。", "任务道具。", "可以卖钱。",
    "升级武器和功力的材料。", "可以卖钱。", "可以卖钱。", "可以卖钱。", "集齐5个获得秦琼。", "集齐5个获得罗成。",
    "集齐5个获得杨林。" };

  /** The active quest's texts: 0 title, 1 giver, 2 description, 3 where to go, 4 progress label. */
  public static String[] questTexts = { "", "", "", "", "" };

  /** Map titles 0-3, then the quest banners. */
  public static final String[] bannerTexts = { "大本营", "山道", "密林", "山寨", "任务完成！" };

  /** Per dialog its lines: a non-positive entry is the hero speaking dialogTexts[-entry]. */
  public static final short[][] dialogIndex = { { 1, 0 }, { 2, -3 }, { 4 }, { 5 }, { 6 }, { 7 }, { 8, -9 },
    { 10 }, { 11, -12 } };

  public static final String[] dialogTexts = { "是，末将领命！", "来得正好，寨中正缺人手，|看看有什么任务吧。",
    "你的任务还没有完成。", "末将这就去！", "要打造更好的兵器吗？", "功力提升需要勤加修炼。",
    "客官，要买些药吗？", "一次任务内有效的好东西！", "好汉，山贼就在前面！", "放心，交给我了！",
    "任务完成了？辛苦了！", "这里的敌人很强，|小心为上。", "我会小心的。" };

  /** Per animation its frames, one part each: frame set, region, x offset, y offset, slot. */
  public static final short[][] animFrames = new short[33][];

  /**
   * Ten per map, read as five start/end pairs into the tile list: ground, the two buildings, an
   * empty layer, the rock and the tree.
   */
  public static final short[] tileRanges = new short[40];
  /**
   * Four shorts per tile: x, y, image and a fourth that stays 0.
   */
  public static final short[] tilePlacements = new short[4 * 40];
  public static final short[] tileSizes = { 240, 130, 40, 80, 80, 60, 30, 20 };

  /**
   * Row r of partData runs from partOffsets[r] to partOffsets[r + 1]. Entry 35 only closes row 34.
   */
  public static final short[] partOffsets = new short[36];
  public static short[] partData;

  /** Per map its exits: target map, left, top, right, bottom, spawn x, spawn y, 0, direction. */
  public static final short[][][] exitMarkers = {
    { { 1, 460, 180, 480, 300, 40, 240, 0, 2 } },
    { { 0, 0, 180, 20, 300, 440, 240, 0, 0 }, { 2, 700, 180, 720, 300, 40, 240, 0, 2 } },
    { { 1, 0, 180, 20, 300, 680, 240, 0, 0 }, { 3, 700, 180, 720, 300, 40, 240, 0, 2 } },
    { { 2, 0, 180, 20, 300, 680, 240, 0, 0 } } };

  /**
   * Exits sit on these edges; map 0's right exit, for example, spans x 460-480 of its 480. An
   * exit's direction follows the order of arrow parts 31-34, so left-edge exits use 0 and
   * right-edge exits use 2.
   */
  public static final short[] mapWidths = { 480, 720, 720, 480 };

  static
  {
    // Heroes 0-2 use frame sets 7, 14 and 18: stand, walk, attack, hurt, special (anims 5h+0..4).
    short[] heroSets = { 7, 14, 18 };
    // Hero h owns animations 5h to 5h + 4, and GameWorld finds them as heroIndex * 5 + offset.
    for (int h = 0; h < 3; h++)
    {
      animFrames[h * 5] = anim(heroSets[h], new int[] { 0 }, 40, 60);
      animFrames[h * 5 + 1] = anim(heroSets[h], new int[] { 1, 2 }, 40, 60);
      // Repeating a region holds that pose for more frames; the strike, for example, ends on
      // region 5 twice.
      animFrames[h * 5 + 2] = anim(heroSets[h], new int[] { 3, 4, 5, 5 }, 40, 60);
      animFrames[h * 5 + 3] = anim(heroSets[h], new int[] { 6, 6, 6, 6 }, 40, 60);
      animFrames[h * 5 + 4] = anim(heroSets[h], new int[] { 7, 7, 7, 7, 7, 7 }, 40, 60);
    }
    // Enemy kinds 0-3 use the recoloured sets 15, 16, 17 and 21: stand/walk, attack, hurt (15 + 3k).
    short[] enemySets = { 15, 16, 17, 21 };
    for (int k = 0; k < 4; k++)
    {
      // For enemy kind k, 15 + 3k stands, 16 + 3k attacks and 17 + 3k is hurt, which is how
      // GameWorld computes them.
      animFrames[15 + k * 3] = anim(enemySets[k], new int[] { 0, 1 }, 40, 56);
      animFrames[16 + k * 3] = anim(enemySets[k], new int[] { 2, 3, 3, 3, 3, 3 }, 40, 56);
      animFrames[17 + k * 3] = anim(enemySets[k], new int[] { 4, 4, 4, 4, 4, 4 }, 40, 56);
    }
    animFrames[27] = anim(20, new int[] { 0, 1 }, 30, 56);
    // 27 NPCs (set 20), 28 hit spark (set 22), 29 item on the ground (set 23), 30 special wave
    // (set 25), 31 finishing flash (set 33), 32 scarecrow (set 47).
    animFrames[28] = anim(22, new int[] { 0, 1, 2, 3 }, 30, 30);
    animFrames[29] = anim(23, new int[] { 0, 1 }, 16, 16);
    animFrames[30] = anim(25, new int[] { 0, 1, 2 }, 40, 30);
    animFrames[31] = anim(33, new int[] { 0, 1, 2, 3, 3, 3, 3, 3 }, 120, 80);
    animFrames[32] = anim(47, new int[] { 0, 1 }, 40, 60);

    // Tiles: each map a row of ground, two houses or trees under the units and a rock and tree over them.
    int n = 0;
    for (int m = 0; m < 4; m++)
    {
      int w = mapWidths[m];
      // Map 0, 480 wide, as an example: ground tiles 0-1, buildings 2-3, rock 4 and tree 5, so the
      // next map starts at tile 6.
      tileRanges[m * 10] = (short)n;
      // One ground tile per 240 px step: two for a 480 map, three for a 720 map.
      for (int x = 0; x < w; x += 240) n = tile(n, x, 190, 0);
      tileRanges[m * 10 + 1] = (short)n;
      tileRanges[m * 10 + 2] = (short)n;
      // Map 0 draws its buildings with image 2, and the other maps use image 1.
      n = tile(n, 60, 130, m == 0 ? 2 : 1);
      n = tile(n, w - 160, 130, m == 0 ? 2 : 1);
      tileRanges[m * 10 + 3] = (short)n;
      // These equal ends leave the third pair empty.
      tileRanges[m * 10 + 4] = (short)n;
      tileRanges[m * 10 + 5] = (short)n;
      tileRanges[m * 10 + 6] = (short)n;
      n = tile(n, w / 2, 300, 3);
      tileRanges[m * 10 + 7] = (short)n;
      tileRanges[m * 10 + 8] = (short)n;
      n = tile(n, w - 60, 250, 1);
      tileRanges[m * 10 + 9] = (short)n;
    }

    // Parts: rows 0-19 the title animation, 20 the chapter map, 21-30 the chapters' mini maps,
    // 31-34 the exit arrows (left, up, right, down).
    short[] p = new short[(20 + 10 + 10 * 8 + 8) * 5 + 30 * 5];
    // The buffer is an upper bound of 740 shorts. The rows below use 128 parts, which is 640
    // shorts, and partData keeps only those.
    n = 0;
    for (int r = 0; r < 20; r++)
    {
      partOffsets[r] = (short)n;
      n = part(p, n, 36, r < 19 ? r % 7 : 0, 20, 20 + (r < 10 ? r * 8 : 80));
      // Rows 10-19 add a second part that climbs from y 230 by 8 per row.
      if (r >= 10) n = part(p, n, 36, r == 19 ? 6 : r % 7, 20, 230 - (r - 10) * 8);
    }
    partOffsets[20] = (short)n;
    // Ten nodes, five to a row; chapter 7, for example, sits at x 106, y 140.
    for (int c = 0; c < 10; c++) n = part(p, n, 34, 3, 30 + c % 5 * 38, 70 + c / 5 * 70);
    for (int c = 0; c < 10; c++)
    {
      partOffsets[21 + c] = (short)n;
      for (int k = 0; k < 4; k++)
      {
        // (k + c) % 2 staggers the pairs up and down and flips the pattern between neighbouring
        // chapters.
        n = part(p, n, 34, 8, -120 + k * 100, 20 + (k + c) % 2 * 130);
        n = part(p, n, 34, 10, -120 + k * 100, 44 + (k + c) % 2 * 130);
      }
    }
    // Each arrow lists its region, then the x and y of its step. The second part is drawn half a
    // step out, for example (-4, 0) for the left arrow.
    short[][] arrows = { { 10, -8, 0 }, { 11, 0, -8 }, { 12, 8, 0 }, { 13, 0, 8 } };
    for (int d = 0; d < 4; d++)
    {
      partOffsets[31 + d] = (short)n;
      n = part(p, n, 27, arrows[d][0], 0, 0);
      n = part(p, n, 27, arrows[d][0], arrows[d][1] / 2, arrows[d][2] / 2);
    }
    partOffsets[35] = (short)n;
    // Trimmed to the length used, so the last offset equals partData.length.
    partData = new short[n];
    System.arraycopy(p, 0, partData, 0, n);
  }

  private static short[] anim(int set, int[] regions, int w, int h)
  {
    // Each frame takes five shorts. The offset (-w/2, -h) hangs the image centred above its
    // anchor: 40 by 60 gives (-20, -60).
    short[] a = new short[regions.length * 5];
    for (int i = 0; i < regions.length; i++)
    {
      part(a, i * 5, set, regions[i], -w / 2, -h);
    }
    return a;
  }

  /**
   * Writes one five-short part at n and returns the next free offset. The slot is always 0.
   */
  private static int part(short[] a, int n, int set, int region, int x, int y)
  {
    a[n] = (short)set;
    a[n + 1] = (short)region;
    a[n + 2] = (short)x;
    a[n + 3] = (short)y;
    a[n + 4] = 0;
    return n + 5;
  }

  /**
   * n counts tiles, not shorts, and the fourth short of each tile stays 0.
   */
  private static int tile(int n, int x, int y, int image)
  {
    tilePlacements[n * 4] = (short)x;
    tilePlacements[n * 4 + 1] = (short)y;
    tilePlacements[n * 4 + 2] = (short)image;
    return n + 1;
  }
}
