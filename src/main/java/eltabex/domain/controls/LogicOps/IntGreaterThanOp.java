package eltabex.domain.controls.LogicOps;

import eltabex.Intl;

/**
 * On when the count is greater than N.
 */
public class IntGreaterThanOp extends AIntCompareOp {
    static final long serialVersionUID = 1L;

    public IntGreaterThanOp(int n) {
        super(n);
    }

    @Override
    protected String getDefaultName() {
        return Intl.intl("gt");
    }
}
