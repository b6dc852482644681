package eltabex.domain.controls.LogicOps;

import eltabex.Intl;

/**
 * On when the count is less than N.
 */
public class IntLessThanOp extends AIntCompareOp {
    static final long serialVersionUID = 1L;

    public IntLessThanOp(int n) {
        super(n);
    }

    @Override
    protected String getDefaultName() {
        return Intl.intl("lt");
    }
}
