/*
 * Stand-in for the billing service's AmendRequest call object, which no registry serves (see MirilioService).
 */
package com.mirilio.api;

import com.mirilio.api.object.Amendment;

public class AmendRequest {

    private Amendment[] amendments;
    private AmendOptions amendOptions;
    private PreviewOptions previewOptions;

    public Amendment[] getAmendments() {
        return amendments;
    }

    public void setAmendments(Amendment[] amendments) {
        this.amendments = amendments;
    }

    public AmendOptions getAmendOptions() {
        return amendOptions;
    }

    public void setAmendOptions(AmendOptions amendOptions) {
        this.amendOptions = amendOptions;
    }

    public PreviewOptions getPreviewOptions() {
        return previewOptions;
    }

    public void setPreviewOptions(PreviewOptions previewOptions) {
        this.previewOptions = previewOptions;
    }
}
