package b.a.a.a.a;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BoundedLevenshteinDistanceTest {

    @Test
    public void distanceCountsEdits() {
        BoundedLevenshteinDistance metric = new BoundedLevenshteinDistance();
        assertEquals(Integer.valueOf(3), metric.distance("kitten", "sitting"));
        assertEquals(Integer.valueOf(4), metric.distance("", "abcd"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullIsRefused() {
        new BoundedLevenshteinDistance().distance("abc", null);
    }
}
