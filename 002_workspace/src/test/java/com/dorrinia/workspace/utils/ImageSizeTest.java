package com.dorrinia.workspace.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ImageSizeTest {

    @Test
    public void fitsIntoTargetKeepingRatio() {
        // 1000x500 into 800x800: the width limits, scale 0.8, giving 800x400.
        assertEquals(new ImageSize(800, 400), new ImageSize(1000, 500).calculateNewToFit(new ImageSize(800, 800)));
        // 1000x1500 into 800x400: the height limits, scale 400/1500, width 266.7 rounded to 267.
        assertEquals(new ImageSize(267, 400), new ImageSize(1000, 1500).calculateNewToFit(new ImageSize(800, 400)));
    }

    /**
     * A preview request is redirected until the size it asks for is the size it gets, so a stepped
     * size must fit to itself.
     */
    @Test
    public void steppedSizeIsStable() {
        ImageSize original = new ImageSize(3000, 1997);
        ImageSize stepped = ImageSizeStepper.limit(original.calculateNewToFit(new ImageSize(700, 700)), original);
        // Fitting to the stepped size and stepping again must give the same size, or the redirects
        // never end.
        assertEquals(stepped, ImageSizeStepper.limit(original.calculateNewToFit(stepped), original));
    }
}
