/*
 * Base for the v172 measurement stats: the measured quantity, the selected stats as Long codes,
 * geometry, visibility, custom properties and tags. The constructor and readObject both call
 * initLegacy, so d_customProps and d_tags are never null, whether the object was built or loaded.
 */
package eltabex.legacy.v172.domain.output;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.Set;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.tags.Tag;

import thunderheadeng.geometry.objs.AARectangle;

public abstract class AMsrStat extends NamedPyroObject implements IMeasurementStat {
    static final long serialVersionUID = 1L;

    /**
     * The quantity returned by getQuantity. It is not set by this class and may be null.
     */
    public IQuantity d_msr;

    /**
     * Filled by the v126 classes with Long copies of their Integer values.
     */
    public Set<java.lang.Long> d_stats;
    public Object d_geom;
    public boolean d_visible;

    public CustomFDSProps d_customProps;
    public java.util.Set<Tag> d_tags;

    protected AMsrStat() {
        initLegacy();
    }

    /**
     * The default read sets fields that are missing from the stream to null. initLegacy then fills
     * those fields, so each is set after each load.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        initLegacy();
    }

    //fills in defaults for fields missing from older data
    private void initLegacy() {
        if (d_customProps == null) {
            d_customProps = CustomFDSProps.EMPTY;
        }
        if (d_tags == null) {
            d_tags = Collections.emptySet();
        }

    }

    /**
     * Gets the underlying quantity of the stat
     */
    @Override
    public IQuantity getQuantity() {
        return d_msr;
    }

    /**
     * Copy of an axis-aligned rectangle.
     */
    public static class RestrictedRect extends AARectangle {
        static final long serialVersionUID = 1L;

        public RestrictedRect(final AARectangle baseRect) {
            // Copies the plane, the plane value, the x and y bounds and the flipped flag of the
            // base rectangle.
            super(baseRect.d_plane, baseRect.d_planeVal, baseRect.d_minx, baseRect.d_miny, baseRect.d_maxx, baseRect.d_maxy, baseRect.flipped);
        }
    }
}
