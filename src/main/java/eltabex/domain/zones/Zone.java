/*
 * Models a zone as a named point location with a display color, a visibility flag and a set of
 * tags, and serves that point as scene geometry. Setters that change visible state fire changedEvt
 * so listeners see edits. Geometry comes in through setGeom, which accepts a point or reduces an
 * axis-aligned box to its center, and goes out through getGeom wrapped in a node. Deserialization
 * turns a zone stored with only a box into the point form and fills in a missing tag set, while
 * dependency snapshot, replacement and update all delegate to the tag helpers in ITaggable.
 */
package eltabex.domain.zones;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.geom.Geometry;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.util.Task;

/**
 * Describes a zone in the scene: a named, colored point location.
 *
 */
public class Zone extends NamedPyroObject implements IPyroGeomSrc, ITaggable {

	static final long serialVersionUID = 1L;

	public static final Color DEF_COLOR = new Color(0.8f, 0.1f, 0.1f);

	// the box must remain axis-aligned. It defines the 'inside' of the volume.
	// only kept so that older serialized zones can be converted to a point
	@Deprecated
	private UnitAABox d_box;
	/**
	 * Current location; equals, display and toString all read it, and readObject rebuilds it from
	 * d_box when a stream leaves it null.
	 */
	private Point d_geom;

	private boolean d_visible;
	private Color d_color;
	private Set<Tag> d_tags;

	public Zone(String name, Point geom)
	{
		super(name);
		d_geom = geom;
		d_visible = true;
		d_color = DEF_COLOR;
		// Starts as the immutable empty set, so tags are changed by replacing the set through
		// setTags rather than by adding to it.
		d_tags = Collections.emptySet();
	}

	/**
	 * Always false in this class; equals compares it, so an instance reporting true never equals
	 * one reporting false.
	 */
	public boolean isOuter() { return false; }

	/////////////////////////////////
	// OVERRIDE Object
	/////////////////////////////////
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Zone)) {
			return false;
		}
		Zone zone = (Zone)obj;

		// Visibility and d_box are not part of equality; tags are compared through
		// Util.identitySetsEqual rather than Set.equals.
		return getName().equals(zone.getName()) &&
				d_geom.equals(zone.d_geom) &&
				d_color.equals(zone.d_color) &&
				Util.identitySetsEqual(getTags(), zone.getTags()) &&
				isOuter() == zone.isOuter();
	}

	@Override
	public Object clone()
	{
		// Nothing is copied here beyond what the superclass clone does.
		Zone clone = (Zone)super.clone();
		return clone;
	}

	/////////////////////////////////
	// ACCESSORS
	/////////////////////////////////
	@Deprecated
	public UnitAABox getBox()	{ return d_box; }
	@Deprecated
	public void setBox(UnitAABox box)
	{
		// Objects.equals tolerates a null box on either side, and the event fires only on a real
		// change.
		if (!Objects.equals(d_box, box)) {
			d_box = box;
			changedEvt();
		}
	}
	public Point getLocation() { return d_geom; }
	public void setLocation(Point loc)
	{
		d_geom = loc;
		// TODO: how about changedEvt?
	} 
	
	
	public Color getColor() { return d_color; }
	public void setColor(Color color)
	{
		// Setting the same color again fires no event.
		if (!d_color.equals(color)) {
			d_color = color;
			changedEvt();
		}
	}

	/////////////////////////////////
	// IMPLEMENT IPyroGeomSrc
	/////////////////////////////////
	@Override
	public IGeomNode getGeom()
	{
		// Wraps the bare point in a fresh node on each call.
		return GeomNodeUtil.newNode(getZoneGeom());
	}
	public IGeom getZoneGeom() { return d_geom; }

	@Override
	public void setGeom(IGeomNode geom)
	{
		// Collapses the node to a single local geometry and hands it to the IGeom overload, which
		// picks point or box handling.
		setGeom(geom.flatten().getLocalGeom());
	}
	
	/* accepts a point, or an axis-aligned box which is reduced to its center point */
	public void setGeom(IGeom geom) {
		// Geometry that is neither a box nor a point leaves the zone unchanged and fires no event.
		if (geom instanceof AABoxGeom) {
			assert(false);
			AABoxGeom bg = (AABoxGeom)geom;
			// Center is the per-axis midpoint: a box from (0,0,0) to (4,2,6) places the zone at
			// (2,1,3).
			d_geom = new Point(new Point3d((bg.max.x + bg.min.x) / 2, (bg.max.y + bg.min.y) / 2, (bg.max.z + bg.min.z) / 2));
			changedEvt();
		} else if (geom instanceof Point) {
			d_geom = (Point)geom;
			changedEvt();
		}
		
	}
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
	{
		// Drawn as a single vertex primitive in the zone's color.
		return new DisplayGeom(getGeom(), new IPrimProps.Vertex(d_color, 10.0));
	}

	/////////////////////////////////
	// IMPLEMENT IPyroVisual
	/////////////////////////////////
	@Override
	public boolean isVisible() { return d_visible; }
	@Override
	public void setVisible(boolean visible)
	{
		if (d_visible != visible) {
			d_visible = visible;
			changedEvt();
		}
	}

	//////////////////////////////
	// OVERRIDE Object
	//////////////////////////////
	@Override
	public String toString()
	{
		return String.format("Zone[name=\"%s\", location=%s", getName(), d_geom.toString());
	}

	/////////////////////////////////
	// CONVERT ZONE FROM BOX TO POINT
	/////////////////////////////////
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException	{
		// default deserialization
		in.defaultReadObject();
		
		// A stream carrying only a box leaves d_geom null; the box center, read in Geometry.LU
		// units, becomes the point and the box is dropped.
		if (d_geom == null) {
			d_geom = new Point(d_box.getCenter().getPoint3dValue(Geometry.LU));
			d_box = null;
		}
		
		// A stream without a tag set leaves d_tags null, so it is reset to the empty set that
		// getTags and equals rely on.
		if (d_tags == null) {
			d_tags = Collections.emptySet();
		}
	}
	
	
	@Override
	public void takeDepSnapshot(DepList deps)
	{
		ITaggable.addTagsToDepSnapshot(this, deps);
	}

	@Override public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		ITaggable.removeInvalidTagReplacements(old, objs);
	}
	
	/** {@inheritDoc} */
	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		return ITaggable.taskReplaceTagDep(old, replacement, this);
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		// Returns the shared tag update task whatever the dependency or the changes are.
		return ITaggable.getTagUpdateDep();
	}
	
	
	//////////////////////////
	// IMPLEMENT ITaggable
	//////////////////////////
	@Override public Set<Tag> getTags() { return d_tags; }
	@Override public void setTags(Set<Tag> tags)
	{
		// Stores the set as given and fires changedEvt even when the same set is passed again.
		d_tags = tags;
	    changedEvt();
	}
}
