/*
 * Passes N to the base class and takes its default name from the "eq" key through Intl.
 */
package eltabex.domain.controls.LogicOps;

import eltabex.Intl;

/**
 * On when the count is N.
 */
public class IntEqualOp extends AIntCompareOp {
    static final long serialVersionUID = 1L;

    public IntEqualOp(int n) {
        super(n);
    }

    @Override
    protected String getDefaultName() {
        return Intl.intl("eq");
    }
}
