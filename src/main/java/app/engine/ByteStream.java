package app.engine;

/**
 * Every member is abstract, so implementations supply all behavior. Most operations take no
 * arguments and return nothing, so any state they change lives in the implementing object.
 */
public interface ByteStream {
    void writeLong();
    void reset();
    void flush();
    void rewind();
    void startNewBlock();
    void writeChar();
    void begin();
    void abort();
    void drawStatusMenu();
    void end();
    void handshake();
    void selectCase();
    void validate();
    void fill();
    void drawCredits();
    void drawQuestReward();
    void elseBranch();
    void zero();
    void drain();

    void sync();

    void drawTitleBanner();

    void bind();

    void execute();

    void skip();

    void gotoOffset();

    void truncate();

    void drawUpgradePage();

    void drawStatsPage();

    void drawSkillPage();

    void drawLevelUp();

    void drawInfo();

    void drawSplash();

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
