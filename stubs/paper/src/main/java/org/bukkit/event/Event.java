// Stand-in for the Paper server: the base of every event.
package org.bukkit.event;

public abstract class Event {
    /** Read and written only by the events that are Cancellable. */
    protected boolean cancelled;

    public String getEventName() { return getClass().getSimpleName(); }
}
