/*
 * On deserialization, readResolve puts a filled v172 SolidMsrStat in its place and copies this
 * object's surfaces into it.
 */
package eltabex.legacy.v126.domain.output;

import java.io.ObjectStreamException;
import java.util.Set;

import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.util.LinkedIdentityHashSet;

public class SolidMsrStat extends AMsrStat {
    static final long serialVersionUID = 1L;

    private Set<Surface> d_surfaces;

    private Object readResolve() throws ObjectStreamException {
        final eltabex.legacy.v172.domain.output.SolidMsrStat result = initFromLegacy(new eltabex.legacy.v172.domain.output.SolidMsrStat());
        // Copies the surfaces into a LinkedIdentityHashSet, which is the set type the v172 class
        // keeps. If d_surfaces is null, this constructor call gets null.
        result.d_surfaces = new LinkedIdentityHashSet<>(d_surfaces);
        return result;
    }
}
