/*
 * Stand-in for the desugared java.time library (j$), which no registry here serves: only the
 * members that the files under src/main/java/j$ use.
 */
package j$;

public final class $r8$backportedMethods$utility$Math$2$multiplyExactLong {
    public static long multiplyExact(long x, long y) {
        return Math.multiplyExact(x, y);
    }
}
