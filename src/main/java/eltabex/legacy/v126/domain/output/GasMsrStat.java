/*
 * On deserialization, readResolve puts a v172 GasMsrStat filled from this object's fields in its
 * place.
 */
package eltabex.legacy.v126.domain.output;

import java.io.ObjectStreamException;

public class GasMsrStat extends AMsrStat {
    static final long serialVersionUID = 1L;

    private Object readResolve() throws ObjectStreamException {
        return initFromLegacy(new eltabex.legacy.v172.domain.output.GasMsrStat());
    }
}
