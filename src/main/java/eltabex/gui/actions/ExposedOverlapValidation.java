package eltabex.gui.actions;

import java.awt.Window;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.RefinementZoneUtil;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

/**
 * Validates that mesh boundaries are one-to-one where there is an exposed surface.
 */
public class ExposedOverlapValidation extends ARunFDSValidation {
	/**
	 * Supplied by the caller instead of computed here; leaf meshes are taken from these results,
	 * so they must describe the same model as d_pyroMod.
	 */
	private final RefinementZoneUtil.RefinementResults d_refinementResults;
	
	public ExposedOverlapValidation(EltaBex app, PyroMod mod, RefinementZoneUtil.RefinementResults refinementResults) {
		super(app, mod);
		d_refinementResults = refinementResults;
	}
	
	/**
	 * Finds obstructions that violate the composite mesh exposed surface condition
	 * 
	 * @param app					the EltaBex application
	 * @param pyMod					the model to evaluate
	 * @param refinementResults		the refinement results for the model under test
	 * 
	 * @return						the set of obstructions that violate the rule
	 */
	public static Collection<IPyroObject> getExposedOverlapObst(EltaBex app, PyroMod pyMod, RefinementZoneUtil.RefinementResults refinementResults) {
		// generate set of obstructions with exposed surface boundary conditions
		double tol = 1e-6;
		// Each obstruction enters at most once, because the surface loop breaks on its first
		// exposed surface.
		Collection<IObstruction> exposed = new ArrayDeque<>(); // find exposed obstructions first
		// Disabled obstructions are never checked.
		for (IObstruction obst : pyMod.getObstructions().flatten(IObstruction.class, (enabledObst) -> { return enabledObst.isEnabled(); })) {
			for (Surface surf : obst.getSurfaces()) {
				// Only layered surface descriptions carry a backing, so other surface types never
				// make an obstruction exposed.
				if (surf.getSurfDesc() instanceof LayeredSurfDesc) {
					SurfComposition surfcomp = ((LayeredSurfDesc) surf.getSurfDesc()).d_surfComp;
					if (surfcomp.d_backing instanceof Backing.Exposed) {
						exposed.add(obst);
						break;
					}
				}
			}
		}
		// Without exposed obstructions no mesh pair can cause a warning, so the pairwise mesh scan
		// is skipped.
		if(exposed.isEmpty())
			return Collections.EMPTY_SET;// no issues exist
		
		// generate set of enabled meshes that are a leaf node without children
		Deque<Grid> enabledMeshes = refinementResults.streamLeaves().collect(Collectors.toCollection(ArrayDeque::new));
		
		// iterate over pairwise combination of leaf meshes to find mismatch regions for each pair
		Deque<AABox> dangerZones = new ArrayDeque<>();
		// Removing g1 before looping over the rest visits each unordered pair once and never pairs
		// a mesh with itself; 4 leaf meshes give 6 pairs.
		while (!enabledMeshes.isEmpty()) {
			Grid g1 = enabledMeshes.removeFirst();
			
			for (Grid g2 : enabledMeshes) {
				//  check if grids are adjacent and find region(s) of adjacency
				AABox adjRegion = getAdjacentRegion(g1, g2);
				if (adjRegion != null)
					dangerZones.add(adjRegion);
			}
		}
		if(dangerZones.isEmpty())
			return Collections.EMPTY_SET; // no issues exist
		
		// use AABox test functionality to check if obstructions with exposed boundaries intersect mesh mismatch intersection box. If so, add to list.
		Collection<IPyroObject> warnFor = new HashSet<>();
		// A flagged obstruction is still tested against the remaining zones; warnFor is a set, so
		// it is listed once.
		for (IObstruction exposedObst : exposed) {
			AABox exposedObstBB = exposedObst.getBounds();
			
			// if conditions pass, add object to divergent set
			for (AABox zone : dangerZones) {
				// With the tolerance, boxes that only touch to within 1e-6 still go on to the
				// detailed test.
				if (exposedObstBB.intersects(zone, tol)) // preliminary bounding-box test failed to exclude so comprehensive test is needed
					try {
						// The cancellation ends only this search; it is caught below, so the loop
						// moves on to the next zone.
						exposedObst.getGeom().find(
							 (ITest) zone, // the mismatch zone is the search test
							 (primitive, containment) -> {
								 IGeomNode.FoundPrimitive foundPrim = (IGeomNode.FoundPrimitive) primitive;
								 // An obstruction is flagged only when one of its own primitives'
								 // bounding boxes tests positive against the zone, not merely its
								 // overall bounds.
								 if (zone.test(foundPrim.prim.getBoundingBox(new AABox())).positive) {
									 warnFor.add(exposedObst);
									 throw new CancellationException(); // stops the search once the obstruction is flagged
								 }
							});
					} catch (CancellationException ignore) {
					}
			}
		}
		
		return warnFor;
	}
	
	/**
	 * Obtain the region in which two meshes are adjacent to one another and their mesh lines are not one-to-one. If there is no such region (the meshes are disjoint, only touch along edges or corners, or their mesh lines match across the shared wall), return <code>null</code>.
	 * 
	 * @param g1		the first mesh under test
	 * @param g2		the second mesh under test
	 * @return			an AABox covering the boundary cells on both sides of the shared wall of g1 and g2, or <code>null</code>
	 */
	private static AABox getAdjacentRegion(Grid g1, Grid g2) {
		// One absolute tolerance in metres is used for contact, line filtering and line matching.
		double tol = 1e-6;

		// 1) check if grids are disjoint/intersect (AABox.test(AABox)) and if so, find the overlap of both grids
		if (g1.getBounds().test(g2.getBounds(), tol) == Containment.OUTSIDE)
			return null; // grids are disjoint so no overlap exists

		// 2) determine the plane in which they overlap/intersect from the overlap amounts of the grids in each dimension
		Pair<Point3d, Point3d> overlap = getOverlap(g1, g2);

		// the dimension with the smallest distance between the sets of mins and maxes identifies the dimension orthogonal to the plane in which the overlap occurs
		Integer X = 0;
		Integer Y = 1;
		Integer Z = 2;
		List<Pair<Integer, Double>> overlaps = new ArrayList<>();
		// Extents are in metres; touching meshes give zero along the wall normal, e.g. g1 at x
		// 0..2 and g2 at x 2..4 give an X extent of 0.
		overlaps.add(new Pair(X, overlap.v2.x - overlap.v1.x));
		overlaps.add(new Pair(Y, overlap.v2.y - overlap.v1.y));
		overlaps.add(new Pair(Z, overlap.v2.z - overlap.v1.z));

		// Sorted ascending by extent; List.sort is stable, so on equal extents X is chosen before
		// Y and Y before Z.
		overlaps.sort(new Comparator<Pair<Integer, Double>>() {
			@Override
			public int compare(Pair<Integer, Double> o1, Pair<Integer, Double> o2) {
				return Double.compare(o1.v2, o2.v2);
			}
		});

		// adjacency is an int, so == against the Integer constants compares values, not
		// references.
		int adjacency = overlaps.get(0).v1;

		AABox aExpanded;
		AABox bExpanded;

		if (adjacency == X) {
			// A zero extent along either wall axis means the meshes share only an edge or corner,
			// not a face.
			if (overlap.v2.y - overlap.v1.y < tol || overlap.v2.z - overlap.v1.z < tol)
				return null; // boxes that only align corner-to-corner or along their edges cannot have valid mesh adjacent walls

			// Centres decide the order; with equal centres a is g2 and b is g1, so the two stay
			// distinct.
			Grid a = g1.getBounds().getCenter().x < g2.getBounds().getCenter().x ? g1 : g2; // a is the lower grid along the axis, b the upper
			Grid b = g1.getBounds().getCenter().x < g2.getBounds().getCenter().x ? g2 : g1;

			// Lines keep the order of the position arrays, which getLinesMatch compares index by
			// index.
			List<Double> linesM1 = getLinesInRange(a.getYLinePositions(), overlap.v1.y, overlap.v2.y, tol); // might not need to use tol
			List<Double> linesM2 = getLinesInRange(b.getYLinePositions(), overlap.v1.y, overlap.v2.y, tol); // might not need to use tol
			List<Double> linesN1 = getLinesInRange(a.getZLinePositions(), overlap.v1.z, overlap.v2.z, tol); // might not need to use tol
			List<Double> linesN2 = getLinesInRange(b.getZLinePositions(), overlap.v1.z, overlap.v2.z, tol); // might not need to use tol

			// 3) check that both grids have the same mesh lines along Y and along Z within the overlap region
			if (getLinesMatch(linesM1, linesM2, tol) && getLinesMatch(linesN1, linesN2, tol))
				return null; // the mesh lines are one-to-one across the wall

			// MESH ADJACENCY OBTAINED
			// The meshes are adjacent but are not the same scale

			// Offset both bounding boxes to set up non-zero volume intersection
			aExpanded = new AABox(a.getBounds().getMin(),
				new Point3d(a.getBounds().getMaxX() + b.getXDivisions()[0].get(SI.METER), a.getBounds().getMaxY(), a.getBounds().getMaxZ()));
			// Example: a spans x 0..2 ending in a 0.2 division, b spans x 2..4 starting with a 0.1
			// division; aExpanded reaches 2.1, bExpanded starts at 1.8, so the zone is x 1.8..2.1.
			// Both division arrays need at least one entry.
			bExpanded = new AABox(
				new Point3d(b.getBounds().getMinX() - a.getXDivisions()[a.getXDivisions().length - 1].get(SI.METER), b.getBounds().getMinY(), b.getBounds().getMinZ()), b.getBounds().getMax());
		} else if (adjacency == Y) {
			if (overlap.v2.x - overlap.v1.x < tol || overlap.v2.z - overlap.v1.z < tol)
				return null; // boxes that only align corner-to-corner or along their edges cannot have valid mesh adjacent walls

			Grid a = g1.getBounds().getCenter().y < g2.getBounds().getCenter().y ? g1 : g2; // a is the lower grid along the axis, b the upper
			Grid b = g1.getBounds().getCenter().y < g2.getBounds().getCenter().y ? g2 : g1;

			List<Double> linesM1 = getLinesInRange(a.getXLinePositions(), overlap.v1.x, overlap.v2.x, tol); // might not need to use tol
			List<Double> linesM2 = getLinesInRange(b.getXLinePositions(), overlap.v1.x, overlap.v2.x, tol); // might not need to use tol
			List<Double> linesN1 = getLinesInRange(a.getZLinePositions(), overlap.v1.z, overlap.v2.z, tol); // might not need to use tol
			List<Double> linesN2 = getLinesInRange(b.getZLinePositions(), overlap.v1.z, overlap.v2.z, tol); // might not need to use tol

			// 3) check that both grids have the same mesh lines along X and along Z within the overlap region
			if (getLinesMatch(linesM1, linesM2, tol) && getLinesMatch(linesN1, linesN2, tol))
				return null; // the mesh lines are one-to-one across the wall

			// MESH ADJACENCY OBTAINED
			// The meshes are adjacent but are not the same scale

			// Offset both bounding boxes to set up non-zero volume intersection
			aExpanded = new AABox(a.getBounds().getMin(),
				new Point3d(a.getBounds().getMaxX(), a.getBounds().getMaxY() + b.getYDivisions()[0].get(SI.METER), a.getBounds().getMaxZ()));
			// Same expansion along Y: a grows upward by b's first Y division, b grows downward by
			// a's last.
			bExpanded = new AABox(
				new Point3d(b.getBounds().getMinX(), b.getBounds().getMinY() - a.getYDivisions()[a.getYDivisions().length - 1].get(SI.METER), b.getBounds().getMinZ()), b.getBounds().getMax());
		} else if (adjacency == Z) {
			if (overlap.v2.x - overlap.v1.x < tol || overlap.v2.y - overlap.v1.y < tol)
				return null; // boxes that only align corner-to-corner or along their edges cannot have valid mesh adjacent walls

			Grid a = g1.getBounds().getCenter().z < g2.getBounds().getCenter().z ? g1 : g2; // a is the lower grid along the axis, b the upper
			Grid b = g1.getBounds().getCenter().z < g2.getBounds().getCenter().z ? g2 : g1;

			List<Double> linesM1 = getLinesInRange(a.getXLinePositions(), overlap.v1.x, overlap.v2.x, tol); // might not need to use tol
			List<Double> linesM2 = getLinesInRange(b.getXLinePositions(), overlap.v1.x, overlap.v2.x, tol); // might not need to use tol
			List<Double> linesN1 = getLinesInRange(a.getYLinePositions(), overlap.v1.y, overlap.v2.y, tol); // might not need to use tol
			List<Double> linesN2 = getLinesInRange(b.getYLinePositions(), overlap.v1.y, overlap.v2.y, tol); // might not need to use tol

			// 3) check that both grids have the same mesh lines along X and along Y within the overlap region
			if (getLinesMatch(linesM1, linesM2, tol) && getLinesMatch(linesN1, linesN2, tol))
				return null; // the mesh lines are one-to-one across the wall

			// MESH ADJACENCY OBTAINED
			// The meshes are adjacent but are not the same scale

			// Offset both bounding boxes to set up non-zero volume intersection
			aExpanded = new AABox(a.getBounds().getMin(),
				new Point3d(a.getBounds().getMaxX(), a.getBounds().getMaxY(), a.getBounds().getMaxZ() + b.getZDivisions()[0].get(SI.METER)));
			// Same expansion along Z: a grows upward by b's first Z division, b grows downward by
			// a's last.
			bExpanded = new AABox(
				new Point3d(b.getBounds().getMinX(), b.getBounds().getMinY(), b.getBounds().getMinZ() - a.getZDivisions()[a.getZDivisions().length - 1].get(SI.METER)), b.getBounds().getMax());
		} else
			throw new IllegalArgumentException("Error calculating mesh adjacency."); // edge case error

		// Get the intersection of the offset bounding boxes
		AABox intersection = new AABox(Math.max(aExpanded.getMinX(), bExpanded.getMinX()), Math.max(aExpanded.getMinY(), bExpanded.getMinY()), Math.max(aExpanded.getMinZ(), bExpanded.getMinZ()),
			Math.min(aExpanded.getMaxX(), bExpanded.getMaxX()), Math.min(aExpanded.getMaxY(), bExpanded.getMaxY()), Math.min(aExpanded.getMaxZ(), bExpanded.getMaxZ()));

		// Across the wall the result spans one division on each side; along the other two axes it
		// equals the shared face.
		return intersection.isValid() ? intersection : null;
	}

	/**
	 * Filter the mesh lines to be within a supplied range.
	 * 
	 * @param lines		the mesh lines to filter
	 * @param min		the minimum mesh line value to capture
	 * @param max		the maximum mesh line value to capture
	 * @param tol		the absolute tolerance for inclusion
	 * @return			the subset of lines that are inclusively within the range min to max
	 */
	private static List<Double> getLinesInRange(UnitDouble[] lines, double min, double max, double tol) {
		List<Double> linesInRange = new ArrayList<>();
		for (UnitDouble line : lines) {
			Double value = line.get(SI.METER);
			// Inclusive with slack: with min 1 and tol 1e-6, a line at 0.9999995 is kept.
			if (min - tol <= value && value <= max + tol)
				linesInRange.add(value);
		}
		return linesInRange;
	}

	/**
	 * Compare two lists of mesh lines to determine if they represent the same set of mesh lines to within a certain tolerance.
	 * 
	 * @param aLines	the first set of mesh lines
	 * @param bLines	the second set of mesh lines
	 * @param tol		the absolute tolerance for a single set of mesh lines not to match
	 * @return			the overall test of whether or not A and B represent the same mesh lines to within the tolerance
	 */
	private static boolean getLinesMatch(List<Double> aLines, List<Double> bLines, double tol) {
		// A different line count inside the overlap means at least one line has no partner.
		if (aLines.size() != bLines.size())
			return false;

		int n = aLines.size();
		for (int i = 0; i < n; i++) {
			// Lines are paired by index, so both lists must be in the same order; two empty lists
			// count as matching.
			if (tol < Math.abs(aLines.get(i) - bLines.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Create a pair of points that represent the containing minimum and maximum corners of the grid intersection box.
	 * 
	 * @param g1	the first mesh under test
	 * @param g2	the second mesh under test
	 * @return		the min and max containing corner points that represent a minimal bounding box on the overlap area
	 */
	private static Pair<Point3d, Point3d> getOverlap(Grid g1, Grid g2) {
		// ensure that a minimum bounding box surrounds the overlap area using the smallest maximums of these points and the greatest minimums of these points
		Point3d maxOfMins = new Point3d(Math.max(g1.getMinPoint().x(SI.METER), g2.getMinPoint().x(SI.METER)), Math.max(g1.getMinPoint().y(SI.METER), g2.getMinPoint().y(SI.METER)),
			Math.max(g1.getMinPoint().z(SI.METER), g2.getMinPoint().z(SI.METER)));
		// For meshes already known to intersect, each extent (max minus min) is zero or more
		// within tolerance, and zero along the axis where they only touch.
		Point3d minOfMaxs = new Point3d(Math.min(g1.getMaxPoint().x(SI.METER), g2.getMaxPoint().x(SI.METER)), Math.min(g1.getMaxPoint().y(SI.METER), g2.getMaxPoint().y(SI.METER)),
			Math.min(g1.getMaxPoint().z(SI.METER), g2.getMaxPoint().z(SI.METER)));
		return new Pair<>(maxOfMins, minOfMaxs);
	}
	
	@Override
	public Collection<IPyroObject> validateModel() {
		// Uses the refinement results given at construction, not a fresh refinement.
		return getExposedOverlapObst(d_app, d_pyroMod, d_refinementResults);
	}

	@Override
	public Prompt getPrompt(Window owner, int issueSize) {
		// issueSize fills the %d in the message.
		String instructions = String.format(
			Intl.intl("Obstructions that use a layered surface with the backing type EXPOSED\ncan only occupy the boundary cells of a mesh when all adjacent mesh\ncells are one-to-one. This model contains %d obstructions that violate\nthis requirement.\n\nPress OK to select affected obstructions."), issueSize);
		Prompt p = new Prompt(owner, instructions);
		// Button 8 is relabelled to read Ignore.
		p.overrideButtonDesc(8, Intl.intl("Ignore"));
		return p;
	}

	@Override
	public String getValidationDescription() {
		return Intl.intl("Exposed Overlap Validation");
	}
}
