/*
 * Tracks the progress of a directory synchronization as a done count against an expected quantity
 * of work. After every change it recomputes a percentage into the inherited progress rate, and
 * reset() zeroes all three values.
 */
package com.dorrinia.workspace.directory;

public class Status extends com.dorrinia.workspace.utils.Status {
  
    public Status() {
        this(0);
    }
    
    public Status(int quantity) {
        this.quantity = quantity;
        this.done = 0;
    }
    
    private volatile int quantity;
    private volatile int done;
    
    
    public void setDone(int done) {
        this.done = done;
        recount();
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
        recount();
    }

    public void increment() {
        done++;
        recount();
    }
    
    public void increment(int done) {
        this.done += done;
        recount();
    }
    
    public void addQuantity(int quantity) {
        this.quantity += quantity;
        recount();
    }
    
    private void recount() {
        // Done as a percentage of quantity. For example, done 50 and quantity 200 gives 25.0, and
        // a zero quantity yields 0 instead of dividing by zero.
        setProgressRate(quantity == 0 ? 0 : (float) done / quantity * 100);
    }

    @Override
    public void reset() {
        super.reset();
        this.done = 0;
        this.quantity = 0;
        this.setProgressRate(0);
    }
    
}
