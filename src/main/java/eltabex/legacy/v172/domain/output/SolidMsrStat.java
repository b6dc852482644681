/*
 * A measurement stat that holds the surfaces it covers. It keeps them in a LinkedIdentityHashSet,
 * both after construction and after deserialization.
 */
package eltabex.legacy.v172.domain.output;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Set;

import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Stats on surfaces
 */
public class SolidMsrStat extends AMsrStat {
    static final long serialVersionUID = 1L;

    public Set<Surface> d_surfaces;

    /**
     * AMsrStat's constructor has already run its own private initLegacy. This call runs the
     * surfaces version, which leaves d_surfaces as an empty identity set.
     */
    public SolidMsrStat() {
        initLegacy();
    }

    /**
     * Java serialization runs AMsrStat's readObject first, then this one, so both defaults are
     * applied after a load.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        initLegacy();
    }

    //makes sure the surfaces are held in an identity set
    private void initLegacy() {
        // A null set becomes an empty identity set. Any other set type is copied into a new
        // identity set. An existing LinkedIdentityHashSet is kept as is.
        if (!(d_surfaces instanceof LinkedIdentityHashSet)) {
            d_surfaces = new LinkedIdentityHashSet<>(d_surfaces != null ? d_surfaces : List.<Surface>of());
        }
    }

}
