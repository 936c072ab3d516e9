package com.dorrinia.workspace.utils;

import java.util.Arrays;

public class ImageSizeStepper {

    private static final int[] limits = new int[]{
        1920, // HD
        1600, // HD+
        1440,
        1368,
        1280,
        1200,
        1080,
        1024,
        900,
        800,
        768,
        640,
        600,
        512,
        384,
        256,
        192,
        128,
        64,
        32 //Sometime used as favicon
    };

    static {
        // binarySearch below needs ascending order, so the list is sorted here even though it is
        // written descending.
        Arrays.sort(limits);
    }

    /**
     * Returns size stepped to the next limit. Limiting is done on longer size
     * parameter - height in case the image is portrait and width in opposite
     * case.
     *
     * size above highest limit 1920 is stepped to new limit by 1024
     *
     * @param newSize image size from request
     * @param originalSize original image size
     * @return new size
     */
    public static ImageSize limit(ImageSize newSize, ImageSize originalSize) {
        ImageSize result = new ImageSize();

        final int aboveMaxLimitStep = 1024;
        final int max = limits[limits.length - 1];
        final int min = limits[0];
        final double ratio = originalSize.getRatio();

        // get size that will be limited and original size on this parameter
        // in case of square original/new size from height dimension is used
        boolean closeToOriginal = false;
        // Landscape images step their width; square and portrait images step their height.
        boolean usingWidthParam = ratio > 1;
        int size = usingWidthParam ? newSize.width : newSize.height;
        int originalSizeForParam = ratio > 1 ? originalSize.width : originalSize.height;

        int limit = Arrays.binarySearch(limits, size);
        if (limit >= 0) {
            limit = limits[limit]; //size is already limited
        } else {
            // A negative search result encodes the insertion point as -(point+1). Here it is the
            // index of the smallest limit above size.
            limit = -(limit + 1);
            if (limit < limits.length) {
                //not already limited
                limit = limits[limit];
                // limitDiff is the gap to the next lower limit. Example: limit 800 gives
                // 800-768=32. For the smallest limit the gap is the limit itself.
                int limitDiff = limit > min ? limit - limits[Arrays.binarySearch(limits, limit) - 1] : min;
                //don't zoom if the limit is close to size of the original
                closeToOriginal = Math.abs(limit - originalSizeForParam) < limitDiff;

            } else {
                //out of range
                int next = size - max;
                // Sizes above 1920 round up in steps of 1024. Example: 2000 gives ceil(80/1024)=1,
                // so the limit is 2944.
                int steps = (int) Math.ceil((double) next / aboveMaxLimitStep);
                limit = max + steps * aboveMaxLimitStep;
                // we don't want to increase in cases where
                // it would increase image width/height less than aboveMaxLimitStep because of limit
                closeToOriginal = limit >= max && Math.abs(limit - originalSizeForParam) < aboveMaxLimitStep;
            }

        }

        if (limit == size) {
            result.width = newSize.width;
            result.height = newSize.height;
            return result;
        }

        // keep the original size if the limit is close to it
        if (closeToOriginal) {
            result.width = originalSize.width;
            result.height = originalSize.height;
            return result;
        }

        // The other side is scaled with the original aspect ratio and rounded up. Example: a
        // 1000x500 original at limit 800 gives 800x400.
        double scale = (double) limit / originalSizeForParam;
        result.width = ratio >= 1 ? limit : (int) Math.ceil(originalSize.width * scale);
        result.height = ratio <= 1 ? limit : (int) Math.ceil(originalSize.height * scale);
        return result;
    }
}
