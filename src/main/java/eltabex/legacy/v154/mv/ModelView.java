/*
 * Holds the stored form of a model view's filter settings as thirteen boolean flags. On
 * deserialization, readResolve turns the flags into the EnumSet of eltabex.mv.ModelView.Filter
 * values that the current ModelViewFilterProps takes. Each flag maps to exactly one Filter
 * constant. The returned object replaces this one in the object graph, so callers never see this
 * class after loading.
 */
package eltabex.legacy.v154.mv;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import thunderheadeng.util.theUtil;

public class ModelView {
    /**
     * Filter flags of a saved model view, converted on load into the current filter set.
     */
    public static class ModelViewFilterProps implements Serializable {
        static final long serialVersionUID = 1L;
        public final boolean showFdsPreview;
        public final boolean showObstructions;
        public final boolean showHoles;
        public final boolean showVents;
        public final boolean showInit;
        public final boolean showClouds;
        public final boolean showDevices;
        public final boolean showHvac;
        public final boolean showZones;
        public final boolean showSlices;
        public final boolean showLabels;
        public final boolean showCad;
        public final boolean showCameras;

        /**
         * Default flags: preview, HVAC, zones, CAD and cameras are off, and the other eight are
         * on. readResolve turns such an instance into a set of eight filters.
         */
        public ModelViewFilterProps() {
            this(false, true, true, true, true, true, true, false, false, true, true, false, false);
        }

        /**
         * The argument order matches the field order. The no-argument constructor and any caller
         * passing positional booleans depend on that order.
         */
        public ModelViewFilterProps(boolean showFdsPreview, boolean showObstructions, boolean showHoles, boolean showVents, boolean showInit, boolean showClouds, boolean showDevices, boolean showHvac, boolean showZones, boolean showSlices, boolean showLabels, boolean showCad, boolean showCam) {
            this.showFdsPreview = showFdsPreview;
            this.showObstructions = showObstructions;
            this.showHoles = showHoles;
            this.showVents = showVents;
            this.showInit = showInit;
            this.showClouds = showClouds;
            this.showDevices = showDevices;
            this.showHvac = showHvac;
            this.showZones = showZones;
            this.showSlices = showSlices;
            this.showLabels = showLabels;
            this.showCad = showCad;
            this.showCameras = showCam;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ModelViewFilterProps)) {
                return false;
            }
            final ModelViewFilterProps mvfObj = (ModelViewFilterProps) obj;

            // Two instances are equal only when all thirteen flags match one for one.
            return this.showFdsPreview == mvfObj.showFdsPreview && this.showObstructions == mvfObj.showObstructions
                    && this.showHoles == mvfObj.showHoles && this.showVents == mvfObj.showVents
                    && this.showInit == mvfObj.showInit && this.showClouds == mvfObj.showClouds
                    && this.showDevices == mvfObj.showDevices && this.showHvac == mvfObj.showHvac
                    && this.showZones == mvfObj.showZones && this.showSlices == mvfObj.showSlices
                    && this.showLabels == mvfObj.showLabels && this.showCad == mvfObj.showCad
                    && this.showCameras == mvfObj.showCameras;
        }

        /**
         * Each true flag adds its Filter in field order. An all-false instance passes an empty
         * array to toEnumSet.
         */
        private Object readResolve() throws ObjectStreamException {
            final List<eltabex.mv.ModelView.Filter> filters = new ArrayList<>();
            if (this.showFdsPreview) filters.add(eltabex.mv.ModelView.Filter.FDSPREVIEW);
            if (this.showObstructions) filters.add(eltabex.mv.ModelView.Filter.OBSTRUCTIONS);
            if (this.showHoles) filters.add(eltabex.mv.ModelView.Filter.HOLES);
            if (this.showVents) filters.add(eltabex.mv.ModelView.Filter.VENTS);
            if (this.showInit) filters.add(eltabex.mv.ModelView.Filter.INIT);
            // The clouds flag maps to the PARTCLOUDS constant, not to a constant named CLOUDS.
            if (this.showClouds) filters.add(eltabex.mv.ModelView.Filter.PARTCLOUDS);
            if (this.showDevices) filters.add(eltabex.mv.ModelView.Filter.DEVICES);
            if (this.showHvac) filters.add(eltabex.mv.ModelView.Filter.HVAC);
            if (this.showZones) filters.add(eltabex.mv.ModelView.Filter.ZONES);
            if (this.showSlices) filters.add(eltabex.mv.ModelView.Filter.SLICES);
            if (this.showLabels) filters.add(eltabex.mv.ModelView.Filter.LABELS);
            if (this.showCad) filters.add(eltabex.mv.ModelView.Filter.CAD);
            if (this.showCameras) filters.add(eltabex.mv.ModelView.Filter.CAMERAS);

            return new eltabex.mv.ModelView.ModelViewFilterProps(theUtil.toEnumSet(eltabex.mv.ModelView.Filter.class, filters.toArray(new eltabex.mv.ModelView.Filter[0])));
        }
    }

}
