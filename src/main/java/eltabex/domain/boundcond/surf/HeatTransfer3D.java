/*
 * Holds a surface's 3D heat transfer setting as a serializable value with final fields: a cell
 * size and a deprecated normal-direction flag. The nested enum lists the selectable heat transfer
 * models and their labels.
 */
package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import eltabex.Intl;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class HeatTransfer3D implements Serializable {

    static final long serialVersionUID = 1L;

    public enum HeatTransferModel {
        DEFAULT(Intl.intl("1D"), false, false),
        @Deprecated
        HT3D_NORMAL_ONLY(Intl.intl("1D to 3D"), true, true),
        HT3D(Intl.intl("3D"), true, false);

        public final String name;
        public final boolean ht3d;

        @Deprecated
        public final boolean normalOnly;

        /**
         * Each model pairs a label with flags; of the three, only DEFAULT has ht3d false, and only
         * the deprecated HT3D_NORMAL_ONLY has normalOnly true.
         */
        HeatTransferModel(String name, boolean ht3d, boolean normalOnly) {
            this.name = name;
            this.ht3d = ht3d;
            this.normalOnly = normalOnly;
        }

        /**
         * Shows the model by its label from Intl.intl.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    @Deprecated
    public final boolean d_normalDirectionOnly;
    public final UnitDouble d_cellSize;

    public HeatTransfer3D(UnitDouble cellSize) {
        // No constructor takes this flag, so every new instance holds false.
        d_normalDirectionOnly = false;
        d_cellSize = cellSize;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (!(obj instanceof HeatTransfer3D)) return false;
        HeatTransfer3D ht3d = (HeatTransfer3D) obj;

        // Equal only when both the flag and the cell size match.
        return d_normalDirectionOnly == ht3d.d_normalDirectionOnly && theUtil.equal(d_cellSize, ht3d.d_cellSize);
    }
}
