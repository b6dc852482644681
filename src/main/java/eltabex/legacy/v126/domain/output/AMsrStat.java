/*
 * Converts a deserialized measurement stat into a matching eltabex.legacy.v172 stat. Subclasses
 * create an empty v172 object and pass it to initFromLegacy, which copies the shared fields into
 * it. The set of stats is widened from Integer to Long on the way.
 */
package eltabex.legacy.v126.domain.output;

import java.util.Set;
import java.util.stream.Collectors;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.quantity.IQuantity;

public abstract class AMsrStat extends NamedPyroObject {
    static final long serialVersionUID = 1L;

    protected IQuantity d_msr;

    protected Set<Integer> d_stats;
    protected Object d_geom;
    protected boolean d_visible;

    protected CustomFDSProps d_customProps;

    //stats are stored as Integer here and as Long in the newer class
    protected <T extends eltabex.legacy.v172.domain.output.AMsrStat> T initFromLegacy(final T result) {
        // d_stats must be non-null. Each Integer becomes a Long of the same value, for example 3
        // becomes 3L, so no two entries collide. d_customProps is not copied, so the result keeps
        // CustomFDSProps.EMPTY from the v172 constructor.
        final Set<java.lang.Long> convertedStats = d_stats.stream().map((integer) -> integer.longValue()).collect(Collectors.toSet());

        result.setName(this.getName());
        result.setEnabled(this.isEnabled());
        result.setForceWrite(this.isForceWrite());
        result.setResultsId(this.getResultsId());
        result.d_msr = this.d_msr;
        result.d_geom = this.d_geom;
        result.d_stats = convertedStats;
        result.d_visible = this.d_visible;

        return result;
    }

}
