/*
 * Stand-in for the billing service's PreviewOptions call object, which no registry serves (see MirilioService).
 */
package com.mirilio.api;

public class PreviewOptions {

    private Boolean enablePreviewMode;
    private Long numberOfPeriods;

    public Boolean getEnablePreviewMode() {
        return enablePreviewMode;
    }

    public void setEnablePreviewMode(Boolean enablePreviewMode) {
        this.enablePreviewMode = enablePreviewMode;
    }

    public Long getNumberOfPeriods() {
        return numberOfPeriods;
    }

    public void setNumberOfPeriods(Long numberOfPeriods) {
        this.numberOfPeriods = numberOfPeriods;
    }
}
