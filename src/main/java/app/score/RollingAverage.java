/*
 * Fixed-size circular buffer that keeps a running sum of the last size samples; NaN and values
 * under 0.1 are stored as 0, and average returns the sum divided by size.
 */
package app.score;

public class RollingAverage {
    public float[] values;
    public int size;
    public int index = 0;
    public double sum = 0;

    public RollingAverage(int size) {
        this.size = size;
        values = new float[size];
        for (int i = 0 ; i < size ; i++)
            values[i] = 0;
    }

    public void add(float x) {
        if (Float.isNaN(x))
            x = 0;
        if (x < 0.1)
            x = 0;
        sum -= values[index];
        values[index] = x;
        sum += x;
        index++;

        if (index == size)
            index = 0;
    }

    public float average() {
        if (Double.isNaN(sum))
            sum = 0;
        if (sum < 0.1) {
            sum = 0;
        }
        if (sum == 0)
            return 0;
        // The divisor is size even before the buffer fills, e.g. size 4 after one sample of 2
        // gives 2 / 4 = 0.5.
        return (float)(sum / size);
    }

}
