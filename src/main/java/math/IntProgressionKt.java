/*
 * Computes the last value that an arithmetic progression from start toward end actually reaches,
 * using a modulo that never goes negative.
 */
package math;

public abstract class IntProgressionKt {
    private static final int moduloDistance(int value, int other, int step) {
        return positiveModulo(positiveModulo(value, step) - positiveModulo(other, step), step);
    }

    private static final int positiveModulo(int dividend, int number) {
        int result = dividend % number;
        return result < 0 ? result + number : result;
    }

    public static final int getProgressionLastElement(int start, int end, int step) {
        if (step > 0) {
            // start 1, end 10, step 4: moduloDistance gives (2 - 1) mod 4 = 1, so the last element
            // is 9, as in 1, 5, 9.
            return start >= end ? end : end - moduloDistance(end, start, step);
        } else if (step < 0) {
            // start 10, end 1, step -3: moduloDistance(10, 1, 3) gives (1 - 1) mod 3 = 0, so the
            // last element is 1, as in 10, 7, 4, 1.
            return start <= end ? end : end + moduloDistance(start, end, -step);
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
    }
}
