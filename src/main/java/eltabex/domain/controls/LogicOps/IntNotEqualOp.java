package eltabex.domain.controls.LogicOps;

import eltabex.Intl;

/**
 * On when the count is not N.
 */
public class IntNotEqualOp extends AIntCompareOp {
    static final long serialVersionUID = 1L;

    public IntNotEqualOp(int n) {
        super(n);
    }

    @Override
    protected String getDefaultName() {
        return Intl.intl("neq");
    }
}
