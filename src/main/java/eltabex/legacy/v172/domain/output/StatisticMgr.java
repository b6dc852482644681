/*
 * Composite that holds IMeasurementStat children under an empty name.
 */
package eltabex.legacy.v172.domain.output;

import eltabex.domain.Composite;

/**
 * Container of measurement stats
 */
public class StatisticMgr extends Composite<IMeasurementStat> {
    static final long serialVersionUID = 1L;

    public StatisticMgr() {
        super("", IMeasurementStat.class);
    }

}
