/*
 * Tracks an operation's progress with volatile flags and a percentage, so one thread can update it
 * while others poll it or serialize it with toJSON. A new or reset instance reads as finished and
 * successful at 0 percent, and setProgressRate marks it as running.
 */
package com.dorrinia.workspace.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for monitoring and representing progress of some operation.
 */

public class Status {
    /**
     * A single shared, mutable instance, so a change made to it through any reference is seen by
     * all users.
     */
    public static final Status IDDLE = new Status();
    public static final float MAX_PERCENT = 100f;

    private volatile boolean finished = true;
    private volatile boolean succeed = true;
    private volatile float percent = 0;

    public void reset() {
        this.finished = true;
        this.succeed = true;
        this.percent = 0;
    }

    protected void setProgressRate(float percentage) {
        this.percent = percentage;
        this.finished = false;
    }

    public float getPercentage() 
    {
        return percent;
    }

    public void failed()
    {
        succeed = false;
        finished = true;
    }

    public boolean hasFailed() {
        return !succeed;
    }

    public void finish()
    {
        this.finished = true;
    }

    /**
     *  @return True if finished flag is setted and percentage reach a maximum, i.e MAX_PERCENT.
     */
    public boolean isFinished()
    {
        // Both the flag and a full 100 percent are needed, so calling finish or failed before
        // progress reaches 100 still reads as unfinished; toJSON exports the raw flag instead.
        return finished && (percent >= MAX_PERCENT);
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
            .put("finished", finished)
            .put("succeed", succeed)
            .put("percent", getPercentage());
    }
}
