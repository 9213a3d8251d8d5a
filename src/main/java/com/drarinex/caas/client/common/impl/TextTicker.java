/*
 * Draws a progress bar of '*' characters under a fixed 0–100 header. The stars are spread across
 * maxTicks increments so that the bar ends flush with the header. Call start first, then increment
 * once per unit of work, then complete to fill any remaining width and end the line.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.Ticker;

import java.io.PrintStream;

import static com.drarinex.caas.client.common.impl.utils.ValidationUtils.checkGreaterThan;
import static com.drarinex.caas.client.common.impl.utils.ValidationUtils.checkNotNull;

/**
 * Prints a text progress bar to a stream.
 */
public class TextTicker implements Ticker {

    private final PrintStream out;
    private final long maxTicks;
    private long ticks = 0L;

    protected static final char PROGRESS_CHAR = '*';
    protected static final String HEADER = "|0----------25-----------50----------75---------100|";

    public TextTicker(PrintStream out, long maxTicks) {
        checkNotNull(out, "out");
        // A maxTicks of zero passes this check; increment then prints nothing, and complete draws
        // the whole bar at once.
        checkGreaterThan(maxTicks, -1L, "maxTicks");

        this.out = out;
        this.maxTicks = maxTicks;
    }

    public void start() {
        out.println(HEADER);
        out.flush();
    }

    public void increment() {
        long width = HEADER.length();
        if (maxTicks > 0L) {
            // Stars are placed in proportion to the header's 52 characters. With maxTicks 4, the
            // first tick has printed 0*52/4=0 and goal 1*52/4=13, so it draws 13 stars; the fourth
            // tick draws stars 39 through 52.
            long printed = (ticks * width) / maxTicks;
            long goal = ((ticks + 1) * width) / maxTicks;
            // Extra increments past maxTicks would push goal beyond the header width, so it is
            // capped and no further stars appear.
            if (goal > width)
                goal = width;
            while (printed < goal) {
                out.print(PROGRESS_CHAR);
                printed++;
            }
            out.flush();
            ticks++;
        }
    }

    public void complete() {
        long width = HEADER.length();
        // Only the stars the ticks have not already drawn are added here, so the total is always
        // exactly the header width.
        long printed = (0L == maxTicks ? 0L : (ticks * width) / maxTicks);
        for (long i = printed; i < width; i++)
            out.print(PROGRESS_CHAR);
        out.println();
        out.flush();
    }
}
