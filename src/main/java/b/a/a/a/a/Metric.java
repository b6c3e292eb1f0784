package b.a.a.a.a;

/**
 * Marker for distance measures; R is the result type, Integer here.
 */
public interface Metric<R> {
}
