/*
 * Static wrappers over System. now, currentTimeMillis and randomSeed all return wall-clock
 * milliseconds. copy, copyBytes and arraycopy all end in System.arraycopy.
 */
import java.io.PrintStream;

/**
 * Small platform helpers: the message streams, the clock and array copies.
 */
public final class SysUtil {
    public static PrintStream out = System.out;
    /**
     * log gets the stream object that out holds at class load, so assigning out later leaves log
     * unchanged.
     */
    public static PrintStream log = out;

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return now();
    }

    public static void tick() {
        Thread.yield();
    }

    public static void flush() {
        out.flush();
    }

    public static void reportError() {
        out.println("sound error");
    }

    public static long randomSeed() {
        return now();
    }

    public static void copy(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    public static void copyBytes(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        copy(src, srcPos, dst, dstPos, length);
    }

    public static void arraycopy(Object src, int srcPos, Object dst, int dstPos, int length) {
        copy(src, srcPos, dst, dstPos, length);
    }
}
