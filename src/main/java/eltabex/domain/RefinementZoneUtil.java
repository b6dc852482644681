package eltabex.domain;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.vecmath.Point3i;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxi;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.RTreei;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.theUtil;

/**
 * Utility functions for computing refinement results.
 */
public class RefinementZoneUtil {

	// FDS requires at least 3 cells on any dimension
	private static final int FDS_MESH_MIN_DIMENSION = 3;

	/**
	 * Calculates all meshes based on the top-level grid objects and grid refinements in the PyroMod, ignoring
	 * interrupts.
	 *
	 * @param mod     the PyroMod
	 * @param addWarn a callback to report any warnings about the refinements
	 * @return a RefinementResults object with the calculated meshes and refinements
	 */
	public static RefinementResults refineMeshesNoInterrupt(PyroMod mod, Consumer<SimError> addWarn) {
		return refineMeshesNoInterrupt(mod.getGridManager().flatten(IGridObj.class), addWarn);
	}

	/**
	 * Calculates all meshes based on the top-level grid objects and grid refinements, ignoring
	 * interrupts.
	 *
	 * @param gridObjs the grid objects
	 * @param addWarn  a callback to report any warnings about the refinements
	 * @return a RefinementResults object with the calculated meshes and refinements
	 */
	public static RefinementResults refineMeshesNoInterrupt(Collection<? extends IGridObj> gridObjs, Consumer<SimError> addWarn) {
		try {
			List<Grid> grids = new ArrayList<>(theUtil.filter(gridObjs, Grid.class, APyroObject::isEnabled));
			List<GridRefinement> refinements = new ArrayList<>(theUtil.filter(gridObjs, GridRefinement.class, APyroObject::isEnabled));
			return refineMeshes(grids, refinements, addWarn);
		} catch (InterruptedException ex) {
			assert false;
			return new RefinementResults(Collections.emptyList(), Collections.emptyList(), Collections.emptyMap());
		}
	}

	/**
	 * Calculates all meshes
	 *
	 * @param grids   the list of top-level grids
	 * @param refines the list of all refinements
	 * @param addWarn a callback to report any warnings about the refinements
	 * @return a RefinementResults object with the calculated meshes and refinements
	 * @throws InterruptedException if the current thread has been interrupted
	 */
	public static RefinementResults refineMeshes(Collection<Grid> grids, Collection<GridRefinement> refines, Consumer<SimError> addWarn) throws InterruptedException {
		// initialize the search trees for faster lookups
		RTree<GridRefinement> refinementTree = new RTree<>();
		for (GridRefinement refinement : refines) {
			theUtil.throwIfInterrupted();
			refinementTree.insert(refinement.getBounds(), refinement);
		}
		RTree<Grid> gridTree = new RTree<>();
		for (Grid grid : grids) {
			theUtil.throwIfInterrupted();
			gridTree.insert(grid.getBounds(), grid);
		}

		// This set is shared across all grids, so a refinement flagged here is skipped in every
		// grid that finds it.
		Set<GridRefinement> invalidRefinements = new LinkedIdentityHashSet<>();

		// check for refinements that touch more than one mesh
		for (GridRefinement refinement : refines) {
			// refinements that intersect multiple grids cannot be merged
			Set<IPyroObject> overlaps = new LinkedIdentityHashSet<>();
			gridTree.find(refinement.getBounds(), (found, ctmt) -> overlaps.add((Grid) found));
			if (overlaps.size() > 1) {
				// The refinement is added only after the size check, so it is not counted as one
				// of the meshes. The warning lists the meshes together with the refinement.
				overlaps.add(refinement);
				addWarn.accept(new SimError(SimError.Level.MODERATE,
					String.format(Intl.intl("Refinement Zone %1$s intersects or borders on multiple meshes."), refinement.getName()),
					String.format(Intl.intl("Skipped applying Refinement Zone %1$s and any embedded Refinement Zones."), refinement.getName()), overlaps));
				invalidRefinements.add(refinement);
			}
		}

		Map<IGridObj, RefinementTree> results = new LinkedIdentityHashMap<>();

		// for all grids, apply their intersecting refinements
		for (Grid grid : grids) {
			theUtil.throwIfInterrupted();

			List<GridRefinement> refinements = new ArrayList<>();
			// A grid also finds refinements it only borders. If those were flagged above, they are
			// dropped inside refineMesh.
			refinementTree.find(grid.getBounds(), (found, ctmt) -> refinements.add((GridRefinement) found));

			// A grid with no refinements becomes a single-node tree, and no snapping is done for
			// it.
			if (!refinements.isEmpty()) {
				// find any neighbouring meshes, and snap the target mesh to their points
				SnapPositions mergedPositions = mergeBorderingMeshes(grid, gridTree);

				// recursively split the target mesh and all refinements into new meshes
				Map<IGridObj, RefinementTree> meshResults = refineMesh(grid, mergedPositions, refinements, invalidRefinements, gridTree, true,
					(msg, fix, objs) -> {
						// objs is usually an immutable List.of, so it is copied before the grid is
						// added.
						Set<IPyroObject> affectedObjs = new LinkedIdentityHashSet<>(objs);
						affectedObjs.add(grid);
						addWarn.accept(new SimError(SimError.Level.MODERATE, msg, fix, affectedObjs));
					});

				results.putAll(meshResults);
			} else {
				// Keys are compared by identity, so each Grid instance gets its own entry.
				results.put(grid, new RefinementTree(grid));
			}
		}

		return new RefinementResults(
			new LinkedIdentityHashSet<>(grids),
			new LinkedIdentityHashSet<>(refines),
			results);
	}

	/**
	 * Refines the given grid based on the given refinements.
	 *
	 * @param targetGrid      the grid to refine
	 * @param parentPos       the mesh line positions that the refinements are snapped to
	 * @param refinements     the refinements to apply
	 * @param invalidRefines  any already-calculated invalidated refinements that should not be considered
	 * @param borderingMeshes the meshes to check for bordering meshes, or null if there are none to check
	 * @param rootLevel       true if this is calculating refinements for a root mesh, false if calculating a nested refinement
	 * @param addWarn         a callback to report any warnings about the refinements
	 * @return a map representing all meshes and refinements, with the source grid objects as keys and their refinement trees as values
	 * @throws InterruptedException if the current thread has been interrupted
	 */
	private static Map<IGridObj, RefinementTree> refineMesh(
			Grid targetGrid, SnapPositions parentPos,
			Collection<GridRefinement> refinements,
			Set<GridRefinement> invalidRefines,
			RTree<Grid> borderingMeshes,
			boolean rootLevel,
			TriConsumer<String, String, Collection<IPyroObject>> addWarn) throws InterruptedException {
		// the target mesh's own gridline positions
		SnapPositions positions = new SnapPositions(targetGrid.getXLinePositions(), targetGrid.getYLinePositions(), targetGrid.getZLinePositions());

		// snap all refinements to this mesh
		RTreei<SnappedRefinement> snaps = new RTreei<>();
		Set<SnappedRefinement> invalidSnaps = new LinkedIdentityHashSet<>();
		for (GridRefinement refinement : refinements) {
			theUtil.throwIfInterrupted();

			// snap the bounding points to the parent positions
			Point3i snappedMin = snapGridPosition(parentPos, refinement.getMinPoint());
			Point3i snappedMax = snapGridPosition(parentPos, refinement.getMaxPoint());
			AABoxi snappedBounds = new AABoxi(snappedMin, snappedMax);
			// There are six faces, each a flat box on one side of the snapped bounds. Area is
			// counted in snapped cells. For bounds spanning 4 x 2 x 3, the X faces have area 6,
			// the Y faces 12 and the Z faces 8.
			SnappedRefinementFace[] faces = new SnappedRefinementFace[]{
					new SnappedRefinementFace(Geometry.Axis.X, snappedBounds.getMinX(), snappedBounds.getDepth() * snappedBounds.getHeight(),
						new AABoxi(snappedBounds.getMinX(), snappedBounds.getMinY(), snappedBounds.getMinZ(), snappedBounds.getMinX(), snappedBounds.getMaxY(), snappedBounds.getMaxZ())),
					new SnappedRefinementFace(Geometry.Axis.X, snappedBounds.getMaxX(), snappedBounds.getDepth() * snappedBounds.getHeight(),
						new AABoxi(snappedBounds.getMaxX(), snappedBounds.getMinY(), snappedBounds.getMinZ(), snappedBounds.getMaxX(), snappedBounds.getMaxY(), snappedBounds.getMaxZ())),
					new SnappedRefinementFace(Geometry.Axis.Y, snappedBounds.getMinY(), snappedBounds.getWidth() * snappedBounds.getHeight(),
						new AABoxi(snappedBounds.getMinX(), snappedBounds.getMinY(), snappedBounds.getMinZ(), snappedBounds.getMaxX(), snappedBounds.getMinY(), snappedBounds.getMaxZ())),
					new SnappedRefinementFace(Geometry.Axis.Y, snappedBounds.getMaxY(), snappedBounds.getWidth() * snappedBounds.getHeight(),
						new AABoxi(snappedBounds.getMinX(), snappedBounds.getMaxY(), snappedBounds.getMinZ(), snappedBounds.getMaxX(), snappedBounds.getMaxY(), snappedBounds.getMaxZ())),
					new SnappedRefinementFace(Geometry.Axis.Z, snappedBounds.getMinZ(), snappedBounds.getWidth() * snappedBounds.getDepth(),
						new AABoxi(snappedBounds.getMinX(), snappedBounds.getMinY(), snappedBounds.getMinZ(), snappedBounds.getMaxX(), snappedBounds.getMaxY(), snappedBounds.getMinZ())),
					new SnappedRefinementFace(Geometry.Axis.Z, snappedBounds.getMaxZ(), snappedBounds.getWidth() * snappedBounds.getDepth(),
						new AABoxi(snappedBounds.getMinX(), snappedBounds.getMinY(), snappedBounds.getMaxZ(), snappedBounds.getMaxX(), snappedBounds.getMaxY(), snappedBounds.getMaxZ())),
				};
			SnappedRefinement snap = new SnappedRefinement(refinement, snappedBounds, faces);
			// The snap is inserted before the validity checks. Invalid snaps stay in the tree
			// during the pair checks and are removed further down.
			snaps.insert(snappedBounds, snap);

			// check that the refinement bounds have at least the minimum cells
			int minWidth = (int) Math.ceilDiv(FDS_MESH_MIN_DIMENSION, refinement.getRefinementAmount().getCellMultiplier());

			// retarget the snapped points onto the target mesh's gridlines to check cell counts and edge distances
			Point3i targetSnappedMin = retargetSnapPosition(parentPos, positions, snappedMin);
			Point3i targetSnappedMax = retargetSnapPosition(parentPos, positions, snappedMax);
			AABoxi targetSnappedBounds = new AABoxi(targetSnappedMin, targetSnappedMax);
			int[] distToTargetEdges = new int[]{
				targetSnappedMin.x, targetSnappedMin.y, targetSnappedMin.z,
				positions.x.length - 1 - targetSnappedMax.x,
				positions.y.length - 1 - targetSnappedMax.y,
				positions.z.length - 1 - targetSnappedMax.z
			};

			// check if any previous errors propagated to this
			if (invalidRefines.contains(snap.original)) {
				// A refinement already flagged by refineMeshes is marked invalid without a second
				// warning. Its embedded zones are then discarded along with it.
				invalidSnaps.add(snap);
				continue;
			}

			// minWidth is the mesh minimum divided by the multiplier, rounded up. With a minimum
			// of 3 and a multiplier of 2, the zone must span 2 target cells, which become 4
			// refined cells.
			if (targetSnappedBounds.getWidth() < minWidth || targetSnappedBounds.getHeight() < minWidth || targetSnappedBounds.getDepth() < minWidth) {
				// the contained cells are too low
				addWarn.accept(
					String.format(Intl.intl("Refinement Zone %1$s must enclose at least %2$d cell(s) in each dimension in Mesh %3$s."), refinement.getName(), minWidth, targetGrid.getName()),
					String.format(Intl.intl("Skipped applying Refinement Zone %1$s and any embedded Refinement Zones to Mesh %2$s."), refinement.getName(), targetGrid.getName()),
					List.of(refinement));
				invalidSnaps.add(snap);
				continue;
			}

			// At the root a zone may lie flush with the mesh border (distance 0). Otherwise the
			// leftover strip must be at least 3 cells wide.
			if (rootLevel && !Arrays.stream(distToTargetEdges).allMatch(e -> e == 0 || e >= FDS_MESH_MIN_DIMENSION)) {
				addWarn.accept(
					String.format(Intl.intl("There must be either 0 or at least %1$d mesh cell(s) between Refinement Zone %2$s and the border of Mesh %3$s."), FDS_MESH_MIN_DIMENSION, refinement.getName(), targetGrid.getName()),
					String.format(Intl.intl("Skipped applying Refinement Zone %1$s and any embedded Refinement Zones to Mesh %2$s."), refinement.getName(), targetGrid.getName()),
					List.of(refinement));
				invalidSnaps.add(snap);
				continue;
			} else if (!rootLevel && !Arrays.stream(distToTargetEdges).allMatch(e -> e >= FDS_MESH_MIN_DIMENSION)) {
				// A nested zone may never touch the border of its enclosing zone.
				addWarn.accept(
					String.format(Intl.intl("There must be at least %1$d mesh cell(s) between Refinement Zone %2$s and the border of it's surrounding Refinement Zone."), FDS_MESH_MIN_DIMENSION, refinement.getName()),
					String.format(Intl.intl("Skipped applying Refinement Zone %1$s and any embedded Refinement Zones."), refinement.getName()),
					List.of(refinement));
				invalidSnaps.add(snap);
				continue;
			}

			// check if this refinement is too close to any other neighbouring grids
			if (bordersOtherMesh(targetSnappedBounds, positions, targetGrid, borderingMeshes)) {
				// This check only has an effect at the root level, because nested calls pass null
				// for borderingMeshes.
				addWarn.accept(
					String.format(Intl.intl("There must be at least %1$d mesh cell(s) between Refinement Zone %2$s in Mesh %3$s and any other meshes."), FDS_MESH_MIN_DIMENSION, refinement.getName(), targetGrid.getName()),
					String.format(Intl.intl("Skipped applying Refinement Zone %1$s and any embedded Refinement Zones to Mesh %2$s."), refinement.getName(), targetGrid.getName()),
					List.of(refinement));
				// This is the last check, so no continue is needed.
				invalidSnaps.add(snap);
			}
		}

		final Map<SnappedRefinement, Set<SnappedRefinement>> refinementParents = new LinkedIdentityHashMap<>();
		final Map<SnappedRefinement, Set<SnappedRefinement>> refinementChildren = new LinkedIdentityHashMap<>();
		// check for invalid combinations of refinements
		snaps.getAll((o, ctmt) -> {
			SnappedRefinement a = (SnappedRefinement) o;
			// The search window is widened by 3 snapped indices so that disjoint zones close to a
			// are also compared with it.
			AABoxi expandedBounds = new AABoxi(a.snappedBounds);
			expandedBounds.expandEq(FDS_MESH_MIN_DIMENSION);
			snaps.find(expandedBounds, (o2, ctmt2) -> {
				SnappedRefinement b = (SnappedRefinement) o2;
				// Each pair is visited twice, as (a, b) and (b, a). Once a conflict marks both
				// invalid, the mirrored visit returns here, so the pair is reported only once.
				if (a == b || invalidSnaps.containsAll(List.of(a, b))) {
					// skip self-comparisons and pairs that are both already invalid
					return;
				}
				if (a.snappedBounds.equals(b.snappedBounds)) {
					// refinement has the exact same bounds as another refinement
					addWarn.accept(
						String.format(Intl.intl("Refinement Zone %1$s has identical bounds to Refinement Zone %2$s."), a.original.getName(), b.original.getName()),
						String.format(Intl.intl("Skipped applying Refinement Zones %1$s and %2$s and any embedded Refinement Zones ."), a.original.getName(), b.original.getName()),
						List.of(a.original, b.original));
					invalidSnaps.add(a);
					invalidSnaps.add(b);
					return;
				} else if (a.snappedBounds.intersectsInner(b.snappedBounds)) {
					// refinement intersects another, ensure that one refinement is fully enclosed by the other
					if (a.snappedBounds.test(b.snappedBounds) != Containment.INSIDE && b.snappedBounds.test(a.snappedBounds) != Containment.INSIDE) {
						addWarn.accept(
							String.format(Intl.intl("Refinement Zone %1$s intersects Refinement Zone %2$s, but neither fully contains the other."), a.original.getName(), b.original.getName()),
							String.format(Intl.intl("Skipped applying Refinement Zones %1$s and %2$s and any embedded Refinement Zones."), a.original.getName(), b.original.getName()),
							List.of(a.original, b.original));
						invalidSnaps.add(a);
						invalidSnaps.add(b);
						return;
					}
					// test(x) == INSIDE means x lies inside the receiver, so here b is enclosed by
					// a. On the mirrored visit (b, a) this test fails, so each relation is
					// recorded once. The children sets gather enclosed zones at every depth, and
					// the nested refineMesh call sorts them into levels again.
					if (a.snappedBounds.test(b.snappedBounds) == Containment.INSIDE) {
						addMultiMap(refinementParents, b, a, LinkedIdentityHashSet::new);
						addMultiMap(refinementChildren, a, b, LinkedIdentityHashSet::new);
						return;
					}
				} else if (!a.snappedBounds.intersects(b.snappedBounds)) {
					// refinement is disjoint with another, ensure that they are not too close to each other
					AABoxi targetSnappedA = new AABoxi(retargetSnapPosition(parentPos, positions, a.snappedBounds.getMin()), retargetSnapPosition(parentPos, positions, a.snappedBounds.getMax()));
					// Closeness is measured in the target mesh's own cells, not in parent snapped
					// indices.
					targetSnappedA.expandEq(2);
					AABoxi targetSnappedB = new AABoxi(retargetSnapPosition(parentPos, positions, b.snappedBounds.getMin()), retargetSnapPosition(parentPos, positions, b.snappedBounds.getMax()));
					if (targetSnappedA.intersects(targetSnappedB)) {
						addWarn.accept(
							String.format(Intl.intl("Refinement Zone %1$s must be either embedded in or at least %3$s cells from Refinement Zone %2$s."), a.original.getName(), b.original.getName(), FDS_MESH_MIN_DIMENSION),
							String.format(Intl.intl("Skipped applying Refinement Zones %1$s and %2$s and any embedded Refinement Zones."), a.original.getName(), b.original.getName()),
							List.of(a.original, b.original));
						invalidSnaps.add(a);
						invalidSnaps.add(b);
						return;
					}
				}
			});
		});
		// discard any invalid refinements
		Set<SnappedRefinement> invalidChildren = new LinkedIdentityHashSet<>();
		// The enclosing zones are collected in a separate set so that invalidSnaps is not changed
		// while it is being iterated. Because the children sets hold all depths, grandchildren are
		// caught in this single pass.
		for (SnappedRefinement invalid : invalidSnaps) {
			Set<SnappedRefinement> children = refinementChildren.get(invalid);
			if (children != null) {
				invalidChildren.addAll(children);
				for (SnappedRefinement child : children) {
					addWarn.accept(
						String.format(Intl.intl("Refinement Zone %1$s is embedded in invalid Refinement Zone %2$s."), child.original.getName(), invalid.original.getName()),
						String.format(Intl.intl("Skipped applying Refinement Zone %1$s and any embedded Refinement Zones."), child.original.getName()),
						List.of(child.original));
				}
			}
		}
		invalidSnaps.addAll(invalidChildren);
		// Each invalid zone is removed from the tree, from both maps as a key, and from every
		// other zone's parent and child sets, so no relation still points at it.
		for (SnappedRefinement invalid : invalidSnaps) {
			snaps.remove(invalid);
			refinementChildren.remove(invalid);
			refinementParents.remove(invalid);
			for (Map.Entry<SnappedRefinement, Set<SnappedRefinement>> entry : refinementParents.entrySet()) {
				entry.getValue().remove(invalid);
			}
			for (Map.Entry<SnappedRefinement, Set<SnappedRefinement>> entry : refinementChildren.entrySet()) {
				entry.getValue().remove(invalid);
			}
		}

		// remove embedded refinements from this level; they are applied recursively within their parent
		for (Map.Entry<SnappedRefinement, Set<SnappedRefinement>> entry : refinementParents.entrySet()) {
			// A zone that still has a valid enclosing zone is built inside that zone's recursive
			// call rather than at this level.
			if (!entry.getValue().isEmpty()) {
				snaps.remove(entry.getKey());
			}
		}

		// If there are no refinements, return a trivial solution.
		if (snaps.isEmpty()) {
			// The returned map is immutable. Callers only read it or copy it with putAll.
			return Map.of(targetGrid, new RefinementTree(targetGrid));
		}

		// Now that these refinements have been sanity checked, and gridlines have been snapped and
		// all parent relationships have been established, the refinements may now be split off into new
		// grids based on their orientation and relation to other refinements.

		// collect the final split regions of the target mesh
		List<SnappedGrid> finalSplits = new ArrayList<>();

		// Splitting works in parentPos indices. At the root these come from the merged neighbour
		// lines, so pieces can end on lines of the neighbouring meshes. They are converted to the
		// target's lines later.
		SnappedGrid rootSplit = new SnappedGrid(new AABoxi(0, 0, 0, parentPos.x.length - 1, parentPos.y.length - 1, parentPos.z.length - 1));
		Deque<SnappedGrid> overlappingSplits = new ArrayDeque<>(List.of(rootSplit));
		while (!overlappingSplits.isEmpty()) {
			theUtil.throwIfInterrupted();

			SnappedGrid splitGrid = overlappingSplits.pop();

			// find the largest refinement face that cuts through this split
			SnappedRefinementFace[] bestSplit = new SnappedRefinementFace[]{null};
			snaps.find(splitGrid.box, (found, ctmt) -> {
				SnappedRefinement refinement = (SnappedRefinement) found;
				for (SnappedRefinementFace face : refinement.faces) {
					// find all faces of all refinements, and ignore ones that are not within this splitter
					if (splitGrid.box.intersectsInner(face.box) && (bestSplit[0] == null || face.area > bestSplit[0].area)) {
						bestSplit[0] = face;
					}
				}
			});

			if (bestSplit[0] == null) {
				// There are no refinements intersecting this grid, so there are no more splits to be made.
				finalSplits.add(splitGrid);
			} else {
				// Split this grid
				overlappingSplits.addAll(splitMesh(splitGrid, bestSplit[0]));
			}
		}

		// Remove any grids that are contained entirely inside a refinement.
		List<SnappedGrid> toRemove = new ArrayList<>();
		for (SnappedGrid candidate : finalSplits) {
			theUtil.throwIfInterrupted();
			snaps.getAll((found, ctmt) -> {
				SnappedRefinement refinement = (SnappedRefinement) found;
				if (refinement.snappedBounds.test(candidate.box) == Containment.INSIDE) {
					// This piece becomes part of the zone's refined grid instead. A piece inside
					// several zones is listed more than once, which removeAll handles.
					toRemove.add(candidate);
				}
			});
		}
		finalSplits.removeAll(toRemove);

		Map<IGridObj, RefinementTree> results = new LinkedIdentityHashMap<>();
		RefinementTree gridSplits = new RefinementTree(targetGrid);
		results.put(targetGrid, gridSplits);
		for (int i = 0; i < finalSplits.size(); i++) {
			theUtil.throwIfInterrupted();

			SnappedGrid split = finalSplits.get(i);

			// This happens only if no face crossed the whole box.
			if (split == rootSplit) {
				// this grid was not split, so just return this grid
				gridSplits.branches.add(new RefinementTree(targetGrid));
			} else {
				// otherwise, generate a new grid that represents this split
				Point3i minTarget = retargetSnapPosition(parentPos, positions, split.box.getMin());
				Point3i maxTarget = retargetSnapPosition(parentPos, positions, split.box.getMax());
				UnitPoint3D min = unsnapGridPosition(positions, minTarget);
				UnitPoint3D max = unsnapGridPosition(positions, maxTarget);
				// The clone keeps the target's other settings. Pieces are named with a two-digit
				// suffix, so the third piece of "M" becomes "M-03".
				Grid splitGrid = (Grid) targetGrid.clone();
				splitGrid.setName(String.format("%s-%02d", targetGrid.getName(), i + 1));
				splitGrid.setGeom(new Grid.GridGeom(
					min, max,
					getRefinedCellWidths(positions.x, minTarget.getX(), maxTarget.getX(), 1),
					getRefinedCellWidths(positions.y, minTarget.getY(), maxTarget.getY(), 1),
					getRefinedCellWidths(positions.z, minTarget.getZ(), maxTarget.getZ(), 1)));

				gridSplits.branches.add(new RefinementTree(splitGrid));
			}
		}

		CollResult<SnappedRefinement, SnappedRefinement> validRefinements = new CollResult<>(SnappedRefinement.class);
		snaps.getAll(validRefinements);
		for (SnappedRefinement refinement : validRefinements.coll) {
			theUtil.throwIfInterrupted();

			AABoxi snappedBounds = refinement.snappedBounds;
			int cellMult = refinement.original.getRefinementAmount().getCellMultiplier();

			// retrieve the cell widths and generate a new embedded mesh
			Point3i minTarget = retargetSnapPosition(parentPos, positions, snappedBounds.getMin());
			Point3i maxTarget = retargetSnapPosition(parentPos, positions, snappedBounds.getMax());
			UnitPoint3D min = unsnapGridPosition(positions, minTarget);
			UnitPoint3D max = unsnapGridPosition(positions, maxTarget);
			Grid refinedGrid = new Grid(
				refinement.original.getName(),
				min, max,
				getRefinedCellWidths(positions.x, minTarget.getX(), maxTarget.getX(), cellMult),
				getRefinedCellWidths(positions.y, minTarget.getY(), maxTarget.getY(), cellMult),
				getRefinedCellWidths(positions.z, minTarget.getZ(), maxTarget.getZ(), cellMult));
			Color color = refinement.original.getColor();
			if (color == null) {
				color = GridRefinement.DEF_COLOR;
			}
			// The color is copied through its RGB value, which includes alpha, so the new grid
			// never shares the instance.
			refinedGrid.setColor(new Color(color.getRGB()));
			refinedGrid.setFYI(refinement.original.getFYI());
			refinedGrid.setTags(refinement.original.getTags());

			// merge custom FDS properties from the main grid and refinements
			Map<String, String> mergedProps = new LinkedHashMap<>();
			// On a duplicate key the refinement's value overrides the mesh's value.
			mergedProps.putAll(targetGrid.getCustomFDSProps().getProps());
			mergedProps.putAll(refinement.original.getCustomFDSProps().getProps());
			refinedGrid.setCustomFDSProps(CustomFDSProps.get(mergedProps));

			Set<SnappedRefinement> childRefinements = refinementChildren.get(refinement);
			if (childRefinements != null && !childRefinements.isEmpty()) {
				// If this refinement needs to have other refinements embedded within it, then
				// recursively create their new refinements, and return the child refinements
				// instead of this grid.

				List<GridRefinement> unsnappedChildren = childRefinements.stream()
					.map(c -> c.original)
					.toList();
				// The target's own lines become the parent positions. The invalid set is empty and
				// there are no bordering meshes, so the child zones are only checked against this
				// refined grid.
				Map<IGridObj, RefinementTree> embeddedRefinements = refineMesh(
					refinedGrid, positions,
					unsnappedChildren,
					Collections.emptySet(), null,
					false, addWarn);

				for (Map.Entry<IGridObj, RefinementTree> entry : embeddedRefinements.entrySet()) {
					// refinedGrid is the key here by identity.
					if (entry.getKey() == refinedGrid) {
						// result for the refined grid itself; store it under the refinement
						if (entry.getValue().isLeaf()) {
							// no refinements were made, so return the refined grid
							results.put(refinement.original, new RefinementTree(refinedGrid));
						} else {
							// just un-nest the leaf root grid
							results.put(refinement.original, new RefinementTree(refinement.original, entry.getValue().branches));
						}
					} else {
						// results of the embedded refinements
						results.put(entry.getKey(), entry.getValue());
					}
				}
			} else {
				// replace the refinement with a grid since no more refinements need to be made
				results.put(refinement.original, new RefinementTree(refinement.original, List.of(new RefinementTree(refinedGrid))));
			}

			// This links the zone's tree under the target mesh's tree.
			gridSplits.branches.add(results.getOrDefault(refinement.original, new RefinementTree(refinement.original)));
		}

		return results;
	}

	/**
	 * Calculates the cell widths within the given line positions at the given offsets, taking
	 * into account any additional cell refinements.
	 *
	 * @param lines   an array containing all gridline positions
	 * @param from    the offset in the array to begin calculating widths at
	 * @param to      the offset in the array to stop calculating widths at
	 * @param cellMul the cell refinement factor
	 * @return an array containing the cell widths between the provided line positions
	 */
	private static UnitDouble[] getRefinedCellWidths(UnitDouble[] lines, int from, int to, int cellMul) {
		assert (from >= 0);
		assert (to < lines.length);
		int cellDim = to - from;
		UnitDouble[] widths = new UnitDouble[cellDim * cellMul];
		for (int i = 0; i < cellDim; i++) {
			// Calculate the width of this grid and refinement.
			UnitDouble start = lines[from + i];
			UnitDouble end = lines[from + i + 1];
			UnitDouble width = end.sub(start);
			UnitDouble refinedWidth = new UnitDouble(width.getRawValue() / cellMul, width.getUnit());
			// each source cell is divided into cellMul cells, starting at (i * cellMul)
			Arrays.fill(widths, i * cellMul, i * cellMul + cellMul, refinedWidth);
		}

		return widths;
	}

	/**
	 * Splits the given SnappedGrid along the given face, and returns the resulting sub-splitters.
	 *
	 * @param grid the grid to split
	 * @param face the SnappedRefinementFace to split the grid along
	 * @return a list of the two halves on either side of the face
	 */
	private static List<SnappedGrid> splitMesh(SnappedGrid grid, SnappedRefinementFace face) {
		// Both halves share the plane at face.coord. The caller passes only faces crossing the
		// box's interior, so neither half is empty.
		List<SnappedGrid> splits = new ArrayList<>();

		// split the grid along the split face
		switch (face.axis) {
			case X -> {
				splits.add(new SnappedGrid(new AABoxi(
					grid.box.getMinX(), grid.box.getMinY(), grid.box.getMinZ(),
					face.coord, grid.box.getMaxY(), grid.box.getMaxZ())));
				splits.add(new SnappedGrid(new AABoxi(
					face.coord, grid.box.getMinY(), grid.box.getMinZ(),
					grid.box.getMaxX(), grid.box.getMaxY(), grid.box.getMaxZ())));
			}
			case Y -> {
				splits.add(new SnappedGrid(new AABoxi(
					grid.box.getMinX(), grid.box.getMinY(), grid.box.getMinZ(),
					grid.box.getMaxX(), face.coord, grid.box.getMaxZ())));
				splits.add(new SnappedGrid(new AABoxi(
					grid.box.getMinX(), face.coord, grid.box.getMinZ(),
					grid.box.getMaxX(), grid.box.getMaxY(), grid.box.getMaxZ())));
			}
			case Z -> {
				splits.add(new SnappedGrid(new AABoxi(
					grid.box.getMinX(), grid.box.getMinY(), grid.box.getMinZ(),
					grid.box.getMaxX(), grid.box.getMaxY(), face.coord)));
				splits.add(new SnappedGrid(new AABoxi(
					grid.box.getMinX(), grid.box.getMinY(), face.coord,
					grid.box.getMaxX(), grid.box.getMaxY(), grid.box.getMaxZ())));
			}
		}

		return splits;
	}

	/**
	 * Checks if the given refinement bounds within the target mesh touch any other meshes.
	 *
	 * @param refinementBounds the refinement zone bounds to check, with values in terms of gridline positions within the target mesh
	 * @param positions        the gridline positions of the target mesh
	 * @param targetGrid       the target grid
	 * @param borderingMeshes  an RTree containing the meshes to check against, or null
	 * @return true if the refinement zone bounds touch another mesh
	 */
	private static boolean bordersOtherMesh(AABoxi refinementBounds, SnapPositions positions, Grid targetGrid, RTree<Grid> borderingMeshes) {
		if (borderingMeshes == null || borderingMeshes.isEmpty()) {
			return false;
		}

		// unsnap the refinement bounds and create a world AABox with tolerance
		UnitPoint3D globalMin = unsnapGridPosition(positions, refinementBounds.getMin());
		// A 1e-06 margin makes meshes that only touch the zone count as bordering it.
		globalMin = globalMin.sub(new UnitPoint3D(1e-06, 1e-06, 1e-06, Geometry.LU));
		UnitPoint3D globalMax = unsnapGridPosition(positions, refinementBounds.getMax());
		globalMax = globalMax.add(new UnitPoint3D(1e-06, 1e-06, 1e-06, Geometry.LU));
		AABox globalBounds = new AABox(globalMin.getPoint3dValue(Geometry.LU), globalMax.getPoint3dValue(Geometry.LU));

		// test for intersections
		boolean[] hasBordering = new boolean[]{false};
		borderingMeshes.find(globalBounds, (found, ctmt) -> {
			Grid borderingGrid = (Grid) found;
			// if we found another grid
			if (borderingGrid != targetGrid) {
				// The target grid itself is always found, so it is skipped.
				hasBordering[0] = true;
			}
		});

		return hasBordering[0];
	}

	/**
	 * For the given target mesh, this method merges the target mesh's gridline positions with any
	 * bordering meshes according to the target mesh's bounds.
	 *
	 * @param targetMesh      the target mesh
	 * @param borderingMeshes the collection of bordering meshes
	 * @return the merged gridline positions for the target mesh
	 */
	private static SnapPositions mergeBorderingMeshes(Grid targetMesh, RTree<Grid> borderingMeshes) {
		UnitDouble[][] targetPositions = new UnitDouble[][]{targetMesh.getXLinePositions(), targetMesh.getYLinePositions(), targetMesh.getZLinePositions()};
		UnitPoint3D targetMin = targetMesh.getMinPoint();
		UnitPoint3D targetMax = targetMesh.getMaxPoint();

		UnitPoint3D expandedMin = targetMin;
		// The same margin finds meshes that only share a face with the target.
		expandedMin = expandedMin.sub(new UnitPoint3D(1e-06, 1e-06, 1e-06, Geometry.LU));
		UnitPoint3D expandedMax = targetMax;
		expandedMax = expandedMax.add(new UnitPoint3D(1e-06, 1e-06, 1e-06, Geometry.LU));
		AABox expandedBounds = new AABox(expandedMin.getPoint3dValue(Geometry.LU), expandedMax.getPoint3dValue(Geometry.LU));

		borderingMeshes.find(expandedBounds, (f, c) -> {
			Grid borderingMesh = (Grid) f;
			if (borderingMesh == targetMesh) {
				return;
			} // always expect to encounter the target mesh, ignore it

			UnitPoint3D borderingMin = borderingMesh.getMinPoint();
			UnitPoint3D borderingMax = borderingMesh.getMaxPoint();

			// Positions along an axis are merged only when the neighbour starts at or after the
			// target's start or ends at or before its end on that axis, within 1e-06.
			if (borderingMin.xu().ge(targetMin.xu(), 1e-06) || borderingMax.xu().le(targetMax.xu(), 1e-06)) {
				// add the cell lines orthogonal to the X axis
				targetPositions[0] = mergeAxisPositions(targetPositions[0], borderingMesh.getXLinePositions());
			}
			if (borderingMin.yu().ge(targetMin.yu(), 1e-06) || borderingMax.yu().le(targetMax.yu(), 1e-06)) {
				// add the cell lines orthogonal to the Y axis
				targetPositions[1] = mergeAxisPositions(targetPositions[1], borderingMesh.getYLinePositions());
			}
			if (borderingMin.zu().ge(targetMin.zu(), 1e-06) || borderingMax.zu().le(targetMax.zu(), 1e-06)) {
				// add the cell lines orthogonal to the Z axis
				targetPositions[2] = mergeAxisPositions(targetPositions[2], borderingMesh.getZLinePositions());
			}
		});

		return new SnapPositions(targetPositions[0], targetPositions[1], targetPositions[2]);
	}

	private static UnitDouble[] mergeAxisPositions(UnitDouble[] targetPositions, UnitDouble[] borderingPositions) {
		List<UnitDouble> results = new ArrayList<>(targetPositions.length);
		int targetIndex = 0;
		int borderingIndex = 0;
		// keep the target positions before the start of the bordering mesh
		while (targetIndex < targetPositions.length && targetPositions[targetIndex].lt(borderingPositions[0], 1e-06)) {
			results.add(targetPositions[targetIndex++]);
		}
		// in the overlapping range, keep only target positions that match a bordering position
		while (targetIndex < targetPositions.length && borderingIndex < borderingPositions.length) {
			UnitDouble targetPos = targetPositions[targetIndex];
			UnitDouble borderingPos = borderingPositions[borderingIndex];
			if (targetPos.eq(borderingPos, 1e-06)) {
				results.add(targetPos);
				targetIndex++;
			} else if (targetPos.lt(borderingPos, 1e-06)) {
				targetIndex++;
			} else {
				borderingIndex++;
			}
		}
		// keep any remaining target positions
		while (targetIndex < targetPositions.length) {
			results.add(targetPositions[targetIndex++]);
		}
		// Target lines before and after the neighbour's range are kept unchanged, while lines
		// within that range survive only where they coincide with a neighbour line.
		return results.toArray(new UnitDouble[0]);
	}

	/**
	 * Converts the point to an integer-based snapped position relative to the source mesh, then it is converted to an actual snapped position relative to the new mesh.
	 *
	 * @param currPositions the current mesh line positions that the provided snapped point is tied to
	 * @param newPositions  the new mesh line positions that the point should be converted to a snapped point of
	 * @param point         the snapped point
	 * @return a position converted to the new mesh line positions
	 */
	private static Point3i retargetSnapPosition(SnapPositions currPositions, SnapPositions newPositions, Point3i point) {
		// The conversion goes through world coordinates, so the result is the nearest line in
		// newPositions.
		UnitPoint3D unsnapped = unsnapGridPosition(currPositions, point);
		return snapGridPosition(newPositions, unsnapped);
	}

	/**
	 * Converts the given snapped point to an actual gridline-based point.
	 *
	 * @param positions the mesh line positions to use
	 * @param point     the snapped point
	 * @return a UnitPoint3D with values equal to the gridline positions at the snapped point
	 */
	private static UnitPoint3D unsnapGridPosition(SnapPositions positions, Point3i point) {
		// Out-of-range indices are clamped to the first or last line instead of failing.
		int x = Math.clamp(point.x, 0, positions.x.length - 1);
		int y = Math.clamp(point.y, 0, positions.y.length - 1);
		int z = Math.clamp(point.z, 0, positions.z.length - 1);
		return new UnitPoint3D(positions.x[x], positions.y[y], positions.z[z]);
	}

	/**
	 * Converts the position to an integer-based position that is snapped to the nearest positions provided.
	 *
	 * @param positions the positions to snap to
	 * @param unsnapped the position
	 * @return a point with values equal to the new index-based snapped positions
	 */
	private static Point3i snapGridPosition(SnapPositions positions, UnitPoint3D unsnapped) {
		return new Point3i(
			snapAxisPosition(positions.x, unsnapped.xu()),
			snapAxisPosition(positions.y, unsnapped.yu()),
			snapAxisPosition(positions.z, unsnapped.zu()));
	}

	/**
	 * Converts the given value to an integer-based snapped value relative to the given positions.
	 *
	 * @param positions the positions to snap to
	 * @param unsnapped the value
	 * @return a value with values equal to the new index-based snapped positions
	 */
	private static int snapAxisPosition(UnitDouble[] positions, UnitDouble unsnapped) {
		// perform a binary search to find an index that matches the unsnapped value
		int ix = Arrays.binarySearch(positions, unsnapped);

		if (ix >= 0) {
			// we found one directly, so just return it
			return ix;
		} else {
			// The value was not found, so it can be snapped to the nearest valid value.
			// First, get the inserted point, and snap to the nearest value.
			ix = -(ix + 1);
			// A value below the first line or above the last one snaps to that end line.
			int prevIx = Math.clamp(ix - 1, 0, positions.length - 1);
			int nextIx = Math.clamp(ix, 0, positions.length - 1);
			UnitDouble prev = positions[Math.clamp(ix - 1, 0, positions.length - 1)];
			UnitDouble next = positions[Math.clamp(ix, 0, positions.length - 1)];

			UnitDouble prevDist = prev.sub(unsnapped).abs();
			UnitDouble nextDist = next.sub(unsnapped).abs();
			if (prevDist.lt(nextDist, 1e-06)) {
				return prevIx;
			} else {
				return nextIx;
			}
		}
	}

	private static <K, V> void addMultiMap(Map<K, Set<V>> multiMap, K key, V value, Supplier<Set<V>> emptySet) {
		multiMap.compute(key, (newKey, set) -> {
			if (set == null) {
				set = emptySet.get();
			}
			set.add(value);
			return set;
		});
	}

	/**
	 * Counts all refined cells created by a grid object, in all child refinements as well.
	 *
	 * @param refinementResults a RefinementResults object returned from {@link #refineMeshes}
	 * @param source            the source object to retrieve the cell count based on
	 * @return the number of cells in all refined meshes created by the source object, or zero if the object could not be retrieved
	 */
	public static long countCells(RefinementResults refinementResults, IGridObj source) {
		RefinementTree sourceTree = refinementResults.results.get(source);
		if (sourceTree == null) {
			return 0;
		}

		if (sourceTree.isLeaf()) {
			// A leaf holding something other than a Grid counts as zero.
			return sourceTree.grid() instanceof Grid grid ? grid.getCellCount() : 0;
		} else {
			// Cells are counted in every leaf grid at every depth.
			return sourceTree.streamLeaves().<Grid>mapMulti((grid, consumer) -> {
					if (grid instanceof Grid finalGrid) {
						consumer.accept(finalGrid);
					}
				})
				.mapToLong(Grid::getCellCount)
				.sum();
		}
	}

	/**
	 * Counts all refined cells created by a grid object, without including child refinements.
	 *
	 * @param refinementResults a RefinementResults object returned from {@link #refineMeshes}
	 * @param source            the source object to retrieve the cell count based on
	 * @return the number of cells in all refined meshes created by the source object, not including child refinements, or zero if the object could not be retrieved
	 */
	public static long countUnrefinedCells(RefinementResults refinementResults, IGridObj source) {
		RefinementTree sourceTree = refinementResults.results.get(source);
		if (sourceTree == null) {
			return 0;
		}

		if (sourceTree.isLeaf()) {
			return sourceTree.grid() instanceof Grid grid ? grid.getCellCount() : 0;
		} else {
			// Only direct leaf branches are counted, meaning the mesh pieces. A zone's branch
			// always holds its refined grid, so it is never a leaf and is left out.
			return sourceTree.branches().stream()
				.filter(RefinementTree::isLeaf)
				.map(RefinementTree::grid)
				.<Grid>mapMulti((grid, consumer) -> {
					if (grid instanceof Grid finalGrid) {
						consumer.accept(finalGrid);
					}
				})
				.mapToLong(Grid::getCellCount)
				.sum();
		}
	}

	/**
	 * Counts all refined cells created by all grid objects combined.
	 *
	 * @param refinementResults a RefinementResults object returned from {@link #refineMeshes}
	 * @return the sum of all individual refined grids' cells
	 */
	public static long countAllCells(RefinementResults refinementResults) {
		// Refinement trees hang under their root trees, so each cell is counted once through the
		// roots.
		return refinementResults.rootGrids.stream()
			.mapToLong(root -> countCells(refinementResults, root))
			.sum();
	}

	/**
	 * Provides spatial information on all line positions orthogonal to each cardinal axis, within a Grid.
	 * This information is used to calculate where meshes and their refinements should be split.
	 */
	private record SnapPositions(UnitDouble[] x, UnitDouble[] y, UnitDouble[] z) {
	}

	/**
	 * Provides all information for a refinement as well as snapping information.
	 */
	private record SnappedRefinement(GridRefinement original, AABoxi snappedBounds, SnappedRefinementFace[] faces) {
	}

	/**
	 * Represents a face of a snapped refinement to search for and split grids.
	 */
	private record SnappedRefinementFace(Geometry.Axis axis, int coord, int area, AABoxi box) {
	}

	/**
	 * Represents a partial grid bound to split from.
	 */
	private record SnappedGrid(AABoxi box) {
	}

	/**
	 * Represents a tree of grid objects that have been returned from {@link RefinementZoneUtil#refineMeshes}.
	 *
	 * @param grid     the source grid object that created these mesh(es), or the root grid object that was provided to the {@link RefinementZoneUtil#refineMeshes} method
	 * @param branches the list of all immediate child RefinementTree objects generated from the source object; may be empty if no refinements were made
	 */
	public record RefinementTree(IGridObj grid, List<RefinementTree> branches) {
		public RefinementTree(IGridObj grid) {
			// The list is mutable because refineMesh adds branches after construction.
			this(grid, new ArrayList<>());
		}

		/**
		 * Returns whether this RefinementTree has no branches.
		 *
		 * @return false if this RefinementTree has branches, otherwise true
		 */
		public boolean isLeaf() {
			// A refinement whose tree has no branches is also a leaf.
			return branches.isEmpty();
		}

		/**
		 * Streams all grids that are under this RefinementTree. These represent all of the refined mesh(es) that
		 * do not have any further refinements.
		 *
		 * @return a stream of all of the refined mesh(es) under this RefinementTree
		 */
		public Stream<Grid> streamLeaves() {
			if (isLeaf()) {
				if (grid instanceof Grid finalGrid) {
					return Stream.of(finalGrid);
				}

				assert false;
				return Stream.empty();
			}
			return branches.stream().flatMap(RefinementTree::streamLeaves);
		}

		/**
		 * Streams all of the parent (or root) RefinementTree objects that arise from this RefinementTree.
		 *
		 * @return a stream of all of the parent (or root) RefinementTree objects under this RefinementTree
		 */
		public Stream<RefinementTree> streamParents() {
			if (isLeaf()) {
				return Stream.empty();
			}
			// The order is post-order: children come before this node.
			return Stream.concat(
				branches.stream().flatMap(RefinementTree::streamParents),
				Stream.of(this));
		}
	}

	/**
	 * Provides all cell refinement calculations, organized by which top-level grid objects they correspond to.
	 *
	 * @param rootGrids       the list of all meshes that were provided to {@link RefinementZoneUtil#refineMeshes} to be refined
	 * @param rootRefinements the list of all refinements that were provided to {@link RefinementZoneUtil#refineMeshes} to be applied
	 * @param results         the mapping of all grid objects and their refinements, according to the source type
	 */
	public record RefinementResults(Collection<Grid> rootGrids,
	                                Collection<GridRefinement> rootRefinements,
	                                Map<IGridObj, RefinementTree> results) {
		public RefinementTree getTree(IGridObj root) {
			// Objects missing from the results are treated as unrefined single-node trees.
			return results.getOrDefault(root, new RefinementTree(root));
		}

		public Stream<Grid> streamLeaves() {
			return rootGrids.stream().flatMap(root -> results
				.getOrDefault(root, new RefinementTree(root))
				.streamLeaves());
		}

		public Stream<RefinementTree> streamParents() {
			return rootGrids.stream().flatMap(root -> results
				.getOrDefault(root, new RefinementTree(root))
				.streamParents());
		}
	}
}
