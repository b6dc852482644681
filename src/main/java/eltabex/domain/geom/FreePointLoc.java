/*
 * Describes where a free point sits: a geometry, a direction it faces and a spin angle about that
 * direction, all held in final fields. setGeom and transform return new instances rather than
 * changing this one, and both keep the orientation and rotation unchanged. toTransform turns the
 * default downward direction (0,0,-1) onto the orientation and adds the spin. Bounds come only
 * from the geometry's bounding box, reported in Geometry.LU.
 */
package eltabex.domain.geom;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;

public class FreePointLoc implements Serializable {
	static final long serialVersionUID = 1;
	
	public final IGeom d_geom;
	public final Vector3d d_orientation;
	public final UnitDouble d_rotation;
	@Deprecated
	public final int d_numPoints = 0;
	
	/**
	 * Default is a point at Geometry.UP3D_ZERO in LU units, facing (0,0,-1) with a zero-degree
	 * spin.
	 */
	public FreePointLoc() {
		this(new Point(Geometry.UP3D_ZERO.getPoint3dValue(Geometry.LU)));
	}

	public FreePointLoc(IGeom g) {
		this(g, new Vector3d(0,0,-1));
	}
	public FreePointLoc(IGeom g, Vector3d orientation) {
		this(g, orientation, new UnitDouble(0, NonSI.DEGREE_ANGLE));
	}
	public FreePointLoc(IGeom g, Vector3d orientation, UnitDouble rotation) {
		d_geom = g;
		d_orientation = orientation;
		d_rotation = rotation;
	}
	
	public FreePointLoc setGeom(IGeom p) {
		return new FreePointLoc(p, d_orientation, d_rotation);
	}
	public FreePointLoc setGeom(IGeom p, Vector3d orientation) {
		return new FreePointLoc(p, orientation, d_rotation);
	}
	
	private static final Vector3d s_baseRotVec = new Vector3d(0, 0, -1);
	
	public Matrix4d toTransform() {
		final Matrix4d xform = new Matrix4d();
		xform.setIdentity();
		// Vector3d.equals compares components exactly, so only an orientation of exactly (0,0,-1)
		// skips the turn.
		if (!s_baseRotVec.equals(d_orientation)) {
			// rotate the base direction onto the orientation, about the axis perpendicular to both
			final Vector3d axis = Util3D.cross(s_baseRotVec, d_orientation);
			// An orientation opposite the base, such as (0,0,1), gives a zero cross product; the x
			// axis then lets the angle of pi flip z.
			if (axis.lengthSquared() == 0)
				axis.set(1, 0, 0);
			final double angle = s_baseRotVec.angle(d_orientation);
			xform.mul(Util.rotMat(axis.x, axis.y, axis.z, angle));
		}
		// the rotation spins about the base direction, before the orientation turns it
		xform.mul(Util.rotMat(s_baseRotVec.x, s_baseRotVec.y, s_baseRotVec.z, Math.toRadians(d_rotation.getValue(NonSI.DEGREE_ANGLE))));
		return xform;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof FreePointLoc))
			return false;
		final FreePointLoc p = (FreePointLoc)obj;
		return Objects.equals(d_geom, p.d_geom) && Objects.equals(d_orientation, p.d_orientation) && Objects.equals(d_rotation, p.d_rotation);
	}
	
	public int hashCode() {
		// Sums the same three fields that equals compares, so equal instances hash equally.
		return 16851725 + d_geom.hashCode() + d_orientation.hashCode() + d_rotation.hashCode();
	}
	
	public void getBounds(AABox bb, Unit u) {
		d_geom.getBoundingBox(bb);
	}

	public UnitAABox getBounds() {
		final AABox b = new AABox();
		getBounds(b, Geometry.LU);
		return new UnitAABox(b, Geometry.LU);
	}
	
	public FreePointLoc transform(Matrix4d xform) {
		final IGeom newGeom = d_geom.transform(new TransformInfo(xform), 1);
		return new FreePointLoc(newGeom, d_orientation, d_rotation);
	}

}
