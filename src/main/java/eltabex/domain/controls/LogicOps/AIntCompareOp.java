/*
 * Holds a fixed whole-number threshold N for a logic control and gives it one input pin that
 * accepts only IDoubleOutPin sources. The control never latches its logic output. Subclasses
 * supply the name; the comparison itself is not defined here.
 */
package eltabex.domain.controls.LogicOps;

import eltabex.domain.controls.ALogicOutCtrl;
import eltabex.domain.signals.AOneInPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;

/**
 * Compares a count (the output of a CountOp) with a whole number.
 */
public abstract class AIntCompareOp extends ALogicOutCtrl implements ILatchable {
    static final long serialVersionUID = 1L;

    /**
     * Threshold the incoming count is compared with. It is set once in the constructor and has no
     * setter.
     */
    private int d_n;

    public AIntCompareOp(int n) {
        d_n = n;
    }

    public int getN() {
        return d_n;
    }

    @Override
    protected IInPin newInputPin() {
        // Replaces the base input pin with CountInPin, so only double-valued outputs can be wired
        // in.
        return new CountInPin(this);
    }

    @Override
    public boolean latches(ILogicOutPin pin) {
        // Returns false for every pin, so the output never latches.
        return false;
    }

    /** Takes the count. */
    private static class CountInPin extends AOneInPin {
        static final long serialVersionUID = 1L;

        CountInPin(ISignalSink sink) {
            super(sink);
        }

        @Override
        public boolean isCompatible(IOutPin pin) {
            // Rejects any source that is not an IDoubleOutPin, including other logic outputs.
            return pin instanceof IDoubleOutPin;
        }
    }
}
