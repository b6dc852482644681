/*
 * Models a logic output pin that reports latching by asking its source, when that source is
 * ILatchable, and that compares equal only to other LogicOutPins.
 */
package eltabex.domain.signals;

import eltabex.Intl;

public class LogicOutPin extends AOutPin implements ILogicOutPin {
    static final long serialVersionUID = 1L;

    public LogicOutPin(ISignalSource source) {
        // The default name is looked up through Intl.
        this(source, Intl.intl("OUT"));
    }

    public LogicOutPin(ISignalSource source, String name) {
        super(source, name);
    }

    @Override
    public LogicOutPin clone(ISignalSource newSource) {
        return (LogicOutPin) super.clone(newSource);
    }

    @Override
    public boolean latches() {
        // A source that is not ILatchable never latches, so the result is false.
        if (getAttachedSource() instanceof ILatchable)
            return ((ILatchable) getAttachedSource()).latches(this);
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LogicOutPin && super.equals(obj);
    }

    @Override
    public int hashCode() {
        // The added constant separates its hash from another AOutPin subclass with the same name
        // and source.
        return super.hashCode() + 7562493;
    }
}
