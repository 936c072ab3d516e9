/*
 * Stand-in for the billing service's PreviewOptions call object, which no registry serves (see MirilioService).
 */
package com.mirilio.api;

public class PreviewOptions {

    private Boolean enablePreviewMode;

    public Boolean getEnablePreviewMode() {
        return enablePreviewMode;
    }

    public void setEnablePreviewMode(Boolean enablePreviewMode) {
        this.enablePreviewMode = enablePreviewMode;
    }

    /**
     * A preview covers the first billing period of each charge (see MirilioService), so the number is not kept.
     */
    public void setNumberOfPeriods(Long numberOfPeriods) {
    }
}
