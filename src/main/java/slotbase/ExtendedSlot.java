package slotbase;

/** Common base of the app.uint extended slot types (no members). */
public abstract class ExtendedSlot {}
