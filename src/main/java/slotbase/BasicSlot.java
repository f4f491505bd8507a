package slotbase;

/** Common base of the app.uint slot types (no members). */
public abstract class BasicSlot {}
