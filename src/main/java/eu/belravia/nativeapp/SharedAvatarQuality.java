/*
 * Chooses a centered square crop and the largest power-of-two sample size that keeps the sampled
 * square at least as large as the output. target buckets requested sizes into 256, 512 or 768, and
 * plan never targets more than the image's shorter side.
 */
package eu.belravia.nativeapp;

/**
 * Chooses a centered square portrait crop that can be decoded at a power-of-two sample size.
 */
public final class SharedAvatarQuality {
    public static final int MAX_DIMENSION = 4096;

    private SharedAvatarQuality() {
    }

    public static final class Plan {
        public final int left;
        public final int top;
        public final int side;
        public final int sampleSize;
        public final int outputSize;
        public final int decodedUpperBound;

        private Plan(int left, int top, int side, int sampleSize, int outputSize) {
            this.left = left;
            this.top = top;
            this.side = side;
            this.sampleSize = sampleSize;
            this.outputSize = outputSize;
            // Ceiling division: side 1000 at sample 2 gives 500, the largest size a decoder may
            // return.
            decodedUpperBound = (side + sampleSize - 1) / sampleSize;
        }
    }

    public static int target(int requestedSize) {
        if (requestedSize <= 256) return 256;
        return requestedSize <= 512 ? 512 : 768;
    }

    public static Plan plan(int width, int height, int requestedSize) {
        if (width < 1 || height < 1 || width > MAX_DIMENSION || height > MAX_DIMENSION) return null;
        int shortSide = Math.min(width, height);
        int target = Math.min(shortSide, target(requestedSize));
        int sample = 1;
        while (shortSide / (sample * 2) >= target) sample *= 2;
        return new Plan((width - shortSide) / 2, (height - shortSide) / 2,
                shortSide, sample, target);
    }
}
