/*
 * Declares an abstract subclass of ExtendedSlot that adds no members of its own.
 */
package app.uint;

import slotbase.ExtendedSlot;

public abstract class SlotE1 extends ExtendedSlot {}
