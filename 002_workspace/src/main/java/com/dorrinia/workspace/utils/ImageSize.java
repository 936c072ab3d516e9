package com.dorrinia.workspace.utils;

/**
 * Width and height of an image in pixels.
 */
public class ImageSize {

    public int width;
    public int height;

    public ImageSize() {
    }

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public double getRatio() {
        // A height of zero gives Infinity or NaN, not an exception.
        return (double) width / height;
    }

    /**
     * Scales this size, keeping its ratio, to the largest that fits into target. The side that
     * fills the target is exact and the other is rounded up, as ImageSizeStepper does, so a size
     * from the stepper fits to itself.
     */
    public ImageSize calculateNewToFit(ImageSize target) {
        ImageSize result = new ImageSize();
        // Cross-multiplies in long instead of dividing, so there is no rounding and no int
        // overflow. For example, 400x300 into 200x200: 200*300=60000 <= 200*400=80000, so the
        // result is 200 wide and ceil(300*0.5)=150 high.
        if ((long) target.width * height <= (long) target.height * width) {
            result.width = target.width;
            result.height = (int) Math.ceil(height * ((double) target.width / width));
        } else {
            result.height = target.height;
            result.width = (int) Math.ceil(width * ((double) target.height / height));
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ImageSize)) {
            return false;
        }
        ImageSize other = (ImageSize) obj;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal width and height give equal hashes.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
