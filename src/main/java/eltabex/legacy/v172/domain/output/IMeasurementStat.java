package eltabex.legacy.v172.domain.output;

import eltabex.domain.IPyroObject;
import eltabex.domain.quantity.IQuantity;

/**
 * Common type of the measurement stats
 */
public interface IMeasurementStat extends IPyroObject {
    static final long serialVersionUID = 7173967221677950372L;

    /**
     * Shared accessor, so StatisticMgr can hold gas and solid stats alike.
     */
    IQuantity getQuantity();
}
