package app.engine;

/**
 * What the game world drives the canvas through: a painter for each screen, and the loading and
 * freeing of the images those screens draw.
 */
public interface ByteStream {
    void drawSplash();
    void drawStartupLoading();
    void drawSoundPrompt();
    void drawTitle();
    void drawMainMenu();
    void drawNewGameConfirm();
    void drawSettings();
    void drawHelp();
    void drawStatusMenu();
    void drawAbout();
    void drawPortal();
    void drawPauseMenu();
    void drawDeath();
    void drawStory();
    void drawCredits();
    void drawQuestReward();
    void drawMoreGames();
    void drawLogo();
    void drawDialog();

    void drawTutorial();

    void drawTitleBanner();

    void drawChapterSelect();

    void drawMiniMap();

    void drawHeroSelect();

    void drawWeaponSmith();

    void drawQuestBoard();

    void drawUpgradePage();

    void drawPotionShop();

    void drawBuffShop();

    void drawLevelUp();

    void drawPlay();

    void drawCutscene();

    void drawProgressPage();

    void drawEventPage();

    void drawBottomText();

    void drawExitConfirm();

    void loadFrames(int size);

    void seekTo(int offset);

    void newBuffer(int capacity);

    boolean hasInt(int decodedOffset);

    /**
     * Both parameters are plain ints with no range enforced here; each implementation must decide
     * how to handle negative or oversized values.
     */
    byte[] loadPicBytes(int size, int length);

    void wrap();

    void writeByte();

    int bytesToInt(byte[] headerBytes);

    void loadHeroFrames(int i);

    void loadBackground(int distance);

    void openWebsite();

    void loadZoneImage(int flag);

    void clearZoneImage();

    void voidAction();

    void clearScreen();
}
