/*
 * Keeps the most recent samples in a fixed-size ring buffer with a running sum, for an overall
 * mean and for mean and deviation over a sub-range. add writes at index and then wraps index to 0.
 * count grows until it reaches size and then stays there. windowAverage and stdDevOver read slots
 * by position, so end is a ring index such as the current index. The fields are public and nothing
 * here is synchronized.
 */
package app.incident;

public class MovingAverage {

    /**
     * index is the next slot to write; count is the number of filled slots, capped at size.
     */
    public int size, index;
    public float[] window;
    public double sum;
    public int count = 0;


    public MovingAverage(int size) {
        this.sum = 0.0;
        this.index = 0;
        this.size = size;
        this.window = new float[size];
        for (int i = 0; i < size; i++) {
            this.window[i] = 0.0F;
        }
    }

    public void add(float num) {
        // NaN and values below 0.01 in magnitude are stored as 0. This keeps NaN out of sum, and
        // stdDevOver treats zeros as missing samples.
        if (Float.isNaN(num)) num = 0;
        if (Math.abs(num) < 0.01F) {
            num = 0;
        }

        // The overwritten sample is removed before the new one is added, so sum always matches the
        // buffer contents without a re-sum.
        this.sum -= this.window[index];

        this.window[index] = num;

        this.sum += num;

        if (++this.index == this.size)
            this.index = 0;

        if (this.count < this.size) this.count += 1;
    }

    // Average of the window_size samples before end, wrapping around the ring buffer.
    public float windowAverage(int end, int window_size) {
        if (window_size > this.size) return 0;

        int i = 0;
        int n = 0;
        double sum = 0.0f;
        // Example: size 10, end 3, window_size 5. Slots 0..2 are summed, then slots 8..9 when the
        // buffer is full, with n = 5. If the buffer is not yet full, only slots 0..2 are summed,
        // with n = 3.
        if ((end - window_size) >= 0) {
            n = window_size;
            for (i = end - window_size; i < end; i++) {
                sum += this.window[i];
            }
        } else {
            n = window_size;
            for (i = 0; i < end; i++) {
                sum += this.window[i];
            }
            if (this.count == this.size) {
                for (i = this.count - (n - end); i < this.count; i++) {
                    sum += this.window[i];
                }
            } else {
                n = end;
            }
        }

        return (float) (sum / n);
    }


    // Standard deviation over the same range; 0 when too many samples are zero.
    public float stdDevOver(int end, int window_size) {
        int i, n, missing;
        float mean;
        double var = 0.0f;

        if (window_size > this.size) return 0;

        mean = windowAverage(end, window_size);
        // Example: window_size 40 allows 2 zero samples; a third zero makes the method return 0.
        int missing_fraction = window_size / 20;

        i = 0;
        missing = 0;
        n = end;
        if ((end - window_size) >= 0) {
            for (i = end - window_size; i < end; i++) {
                if (this.window[i] == 0.0F) {
                    missing++;
                }
                var += Math.pow(((double) mean - (double) this.window[i]), 2);
            }
            if (missing > missing_fraction) {
                return 0;
            }
            var = Math.sqrt(var / (window_size));
        } else {
            n = window_size - end;
            for (i = 0; i < end; i++) {
                if (this.window[i] == 0.0F) {
                    missing++;
                }
                var += Math.pow(((double) mean - (double) this.window[i]), 2);
            }

            if (this.count == this.size) {
                for (i = this.count - n; i < this.count; i++) {
                    if (this.window[i] == 0.0F) {
                        missing++;
                    }
                    var += Math.pow(((double) mean - (double) this.window[i]), 2);
                }

                if (missing > missing_fraction) {
                    return 0;
                }

                var = Math.sqrt(var / window_size);

            } else {

                // Example: window_size 20, end 5 gives n = 15, which allows 1 zero. The divisor is
                // end, the number of slots actually read.
                missing_fraction = n / 10;
                if (missing > missing_fraction) {
                    return 0;
                }
                var = Math.sqrt(var / (end));
            }
        }
        return (float) var;
    }


    /**
     * Divides by count, not size, so the mean is correct before the buffer fills. Resetting a NaN
     * or tiny sum writes to the field itself.
     */
    public float average() {
        if (Double.isNaN(this.sum)) this.sum = 0;
        if (Math.abs(this.sum) < 0.01) {
            this.sum = 0;
        }
        if(this.sum == 0) return 0;
        if(this.count == 0) return 0;
        else {
            float av = (float) (this.sum / this.count);
            if (Math.abs(av) < 0.01) {
                return 0;
            }
            return av;
        }
    }
}
