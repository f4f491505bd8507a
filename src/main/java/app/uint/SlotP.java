/*
 * Declares an abstract subclass of BasicSlot that adds no members of its own.
 */
package app.uint;

import slotbase.BasicSlot;

public abstract class SlotP extends BasicSlot {}
