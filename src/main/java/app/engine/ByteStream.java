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

    void loadFrames(int index);

    void freeFramesAndCollect(int index);

    void freeFrames(int index);

    boolean framesMissing(int index);

    /** Pic picId's first entry, with the palette of palette file paletteId in place of its own. */
    byte[] loadPicBytes(int paletteId, int picId);

    void collectGarbage();

    void exitGame();

    int bytesToInt(byte[] bytes);

    void loadRecolouredFrames(int map);

    void loadBackground(int index);

    void openWebsite();

    void loadZoneImage(int zone);

    void clearZoneImage();

    void voidAction();

    void clearScreen();
}
