/*
 * Keeps running sums and counts for download-rate samples and screenshot durations, plus a
 * separate float counter that is bumped per recorded screenshot. The getters return integer or
 * float averages, and the averages are 0 when nothing has been counted yet. The sums are plain
 * ints.
 */
package app.metrics;

public class NetworkCounter{
    public int netCounter = 0;
    public int sumOfBitsPerMs = 0;

    public int screenshotCounter = 0;
    public int screenshotDurationSum = 0;

    public float screenshotDurationFloatSum = 0;

    /**
     * Returns 0 rather than dividing by a zero count.
     */
    public final float safeDivideFloat(float sum, int count) {
        return (count == 0) ? 0f : sum/count;
    }

    public int getAvgBitsPerMs(){
        return safeDivideInt(sumOfBitsPerMs, netCounter);
    }

    public final int safeDivideInt(int sum, int count) {
        // Integer division truncates, e.g. a sum of 7 over 2 samples gives 3.
        return (count == 0) ? 0 : sum/count;
    }

    public void addBitsPerMs(int bitsPerMs){
        if(bitsPerMs > 0){
            sumOfBitsPerMs += bitsPerMs;
            netCounter++;
        }
    }

    public void addScreenshotDuration(long duration){
        // The compound assignment narrows the long duration to int.
        screenshotDurationSum += duration;
        screenshotCounter++;
    }

    public int getAvgScreenshotDuration(){
        return safeDivideInt(screenshotDurationSum, screenshotCounter);
    }

    public int getNetCounter(){
        return netCounter;
    }

    public float getAvgScreenshotFloat(){
        return safeDivideFloat(screenshotDurationFloatSum, screenshotCounter);
    }

    public void incrementScreenshotDurationFloat(){
        // Grows by one per call, independent of screenshotCounter; getAvgScreenshotFloat divides
        // this sum by that counter.
        screenshotDurationFloatSum += 1;
    }

    @Override
    public String toString() {
        return String.format("[netCounter=%d; sumOfBitsPerMs=%d; screenshotCounter=%d; screenshotDurationSum=%d]",
                netCounter, sumOfBitsPerMs, screenshotCounter, screenshotDurationSum);
    }
}
