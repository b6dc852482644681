/*
 * Serializable geometry holders for measurement stats: a grid reference, and line segments with a
 * point count. The volume form adds a Point3d delta.
 */
package eltabex.legacy.v172.domain.output;

import java.io.Serializable;

import javax.vecmath.Point3d;

import eltabex.domain.Grid;

import thunderheadeng.geometry.objs.LineSeg;

public class StatGeom {
    public static class GridGeom implements Serializable {
        static final long serialVersionUID = 1L;

        public Grid grid;
    }

    public static class LinearArrayGeom extends LineSeg implements Serializable {
        static final long serialVersionUID = 1L;

        public int d_numPoints;

        /**
         * Passes null for both ends of the segment. Being private, this constructor can be called
         * only within StatGeom, including by the nested subclasses.
         */
        private LinearArrayGeom() {
            super(null, null);
        }
    }

    public static class LinearPointArrayGeom extends LinearArrayGeom implements Serializable {
        static final long serialVersionUID = 1L;
        //no difference to superclass
    }

    public static class LinearVolumeArrayGeom extends LinearArrayGeom implements Serializable {
        static final long serialVersionUID = 1L;
        public Point3d d_delta;
    }

}
