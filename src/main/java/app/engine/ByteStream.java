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
    void writeInt2();
    void end();
    void handshake();
    void selectCase();
    void validate();
    void fill();
    void pause();
    void mark();
    void elseBranch();
    void zero();
    void drain();

    void sync();

    void ifBranch2();

    void bind();

    void execute();

    void skip();

    void gotoOffset();

    void truncate();

    void doLoop2();

    void unlock();

    void next();

    void lock();

    void jump();

    void close();

    void yieldSlot();

    void init();

    void commit();

    void discard();

    void tryRead2(int size);

    void seekTo(int offset);

    void newBuffer(int capacity);

    boolean hasInt(int decodedOffset);

    /**
     * Both parameters are plain ints with no range enforced here; each implementation must decide
     * how to handle negative or oversized values.
     */
    byte[] readBytes(int size, int length);

    void wrap();

    void writeByte();

    int computeChecksum(byte[] headerBytes);

    void forCount2(int i);

    void doSkip(int distance);

    void forEach();

    void ifFlag(int flag);

    void tryRead();

    void voidAction();

    void beginBatch();
}
