/*
 * Turns FDS objects into lists of axis-aligned boxes, each paired with the face properties of its
 * sides, by drawing them into one raster per computational grid. Public rasterize calls group
 * objects by fragment generator and collect their distinct face properties into an indexed cache.
 * Each flattened geometry piece is drawn into every enabled grid's raster with cell ids that pack
 * object index and face-property index. The raster listings are then decoded, optionally merged
 * into larger blocks, and objects that end up sharing geometry are bundled together. Grid rasters
 * are built lazily and cached until update sees a model or grid change, and they are cleared after
 * each grid pass, so the cache holds empty rasters between calls.
 */
package eltabex.domain.rasterization;

import static eltabex.domain.GeomUtil.toPolys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IGridObj;
import eltabex.domain.RefinementZoneUtil;
import eltabex.domain.RefinementZoneUtil.RefinementResults;
import eltabex.domain.geom.FDSObject;
import eltabex.geom.Geometry;
import eltabex.geom.Util;
import eltabex.geom.rasterization.IRaster3D;
import eltabex.geom.rasterization.Raster3D_V2;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.node.GeomNodeUtil.QuickFlatten;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.AdjacencyMerger;
import thunderheadeng.util.AdjacencyMerger.Dir;
import thunderheadeng.util.AdjacencyMerger.IMergeQuery;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.MergedCell;
import thunderheadeng.util.Pair;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.theUtil;
import thunderheadeng.util.theUtil.DoubleComparator;

public class FDSRasterization {
	
	/**
	 * Sentinel group for cells with no single face property, such as the interior of a solid whose
	 * faces differ. It survives encoding: with shift 2 and object 3, encodeId gives -4|3 = -1, and
	 * decodeId yields object -1&3 = 3 and property -1>>2 = -1, because the right shift is
	 * arithmetic.
	 */
	private static final int		 				 			INTERIOR_GROUP = -1;
	
	private final PyroMod																		d_domain; 
	/**
	 * Grid-to-raster map rebuilt on demand from d_getGrids and dropped by reset; the same rasters
	 * are reused by every rasterize call until then.
	 */
	private final CachedValue<Map<Grid, IRaster3D>>	 											d_gridRasterMap = new CachedValue<>();
	private final Supplier<? extends Collection<? extends Grid>>								d_getGrids;
	
	public FDSRasterization (PyroMod mediator) {
		// The supplier runs only when the raster cache is rebuilt, so every rebuild refines the
		// grid manager's current grids again and keeps only the leaf grids; refinement errors are
		// ignored, and a null mediator yields no grids.
		this (mediator, (mediator == null) ? (() -> List.of()) : 
												() -> {
													Collection<IGridObj> grids = mediator.getGridManager().flatten(IGridObj.class);
													RefinementResults results = RefinementZoneUtil.refineMeshesNoInterrupt (grids, err -> {});
													return results.streamLeaves().toList();															 
												});
	}
	
	/**
	 * The given collection is returned on every rebuild, so changes made to it show up after the
	 * next reset.
	 */
	public FDSRasterization (PyroMod mediator, Collection<? extends Grid> grids) {
		this (mediator, () -> grids);
	}
	
	private FDSRasterization (PyroMod mediator, Supplier<? extends Collection<? extends Grid>> getGrids) {
		d_domain = mediator;
		d_getGrids = getGrids;
	}
	
	private static IRaster3D createRaster (double[] xDiv, double[] yDiv, double[] zDiv) {
		return new Raster3D_V2 (xDiv, yDiv, zDiv);
	}
	
	public RasterizationOptions getRastOptions() {
		return d_domain.getRastOptions();
	}
	
	/**
	 * Builds the ordered set of distinct face properties over every face of each object that will
	 * be rasterized. The position of a property in the returned cache is the face-property id
	 * packed into raster cell ids, and getProp later uses it to look the property back up. Objects
	 * for which retrieveRasterProps gives null contribute nothing.
	 */
	private SortCache<FaceProps> getFaceProps (Collection<? extends FDSObject> objs) {
		Set<FaceProps> faceProps = new LinkedHashSet<>();
		if (!objs.isEmpty()) {
			Map<Grid, IRaster3D> gridRasterMap = getGridRasterMap();
			for (FDSObject obj : objs) {
				IFDSObjProps fragGen = retrieveRasterProps(obj, gridRasterMap.values());
				if (fragGen == null) continue;
				int numFaces = obj.getGeom().getNumPrims(1);
				for (int m = 0; m < numFaces; m++) {
					faceProps.add(fragGen.getFace (m));
				}
			}
		}
		return new SortCache<> (faceProps, false);
	}
	
	/**
	 * Returns null when retrieveRasterProps rejects the object, as for an object without a
	 * fragment generator or an aligned block that needs no rasterizing.
	 */
	public FDSObjectRasterization rasterize (FDSObject obj) {
		FDSObjectRasterization[] rast = rasterize (Arrays.asList(obj));
		return (rast.length > 0) ? rast[0] : null;
	}
		
	public FDSObjectRasterization[] rasterize (FDSObject... objs) {
		return rasterize (Arrays.asList(objs));		
	}
		
	/**
	 * One pass per fragment-generator group, in first-seen order; rejected objects produce
	 * nothing, so the array can be shorter than the input.
	 */
	public FDSObjectRasterization[] rasterize (Collection <? extends FDSObject> objs) {
		Map<IFragGenerator, List<FDSObject>> separated = separateByFragGen (objs);
		
		List<FDSObjectRasterization> rast = new ArrayList<>(separated.size());
		for (Map.Entry<IFragGenerator, List<FDSObject>> entry : separated.entrySet()) {			
			rasterize (rast, entry.getKey(), entry.getValue());
		}
		
		return rast.toArray (new FDSObjectRasterization[rast.size()]);
	}
	
	/**
	 * Keys are compared with the generators' equals and hashCode, so objects whose props yield
	 * equal generators under the current options are rasterized together.
	 */
	private Map<IFragGenerator, List<FDSObject>> separateByFragGen (Collection <? extends FDSObject> objs) {
		Map<IFragGenerator, List<FDSObject>> map = new LinkedHashMap<>();
		
		if (objs.isEmpty()) return map;
		Map<Grid, IRaster3D> gridRasterMap = getGridRasterMap();
		for (FDSObject obj : objs) {			
			IFDSObjProps rastProps = retrieveRasterProps (obj, gridRasterMap.values());
			if (rastProps == null) continue;
			
			IFragGenerator fragGen = rastProps.getFragGenerator (getRastOptions());
			List<FDSObject> simObjs = map.get (fragGen);
			if (simObjs == null) {
				simObjs = new ArrayList<>(2);
				map.put (fragGen, simObjs);
			}
			simObjs.add (obj);			
		}
		
		return map;
	}
	
	/**
	 * @param objs - all objects that will be represented by this rasterization.
	 */
	protected void rasterize (List<FDSObjectRasterization> rasts, IFragGenerator fragGen, List<? extends FDSObject> objs) {					
		// An empty face-property cache means no object here survived retrieveRasterProps, so
		// nothing is added to rasts.
		SortCache<FaceProps> faceProps = getFaceProps (objs);		
		if (faceProps.size() == 0) return;
		if (objs.isEmpty()) return;
		
		RasterizationOptions rastProps = d_domain.getRastOptions();
		AABox tempBounds = new AABox();
		// Number of low bits reserved for the object index in encoded cell ids; see
		// calculateShift.
		int encodeShift = calculateShift (objs.size());
		// Per-object box lists indexed like objs. A slot stays null when the object yields nothing
		// on any grid, and several slots may point at one shared list after getGeomList joins
		// objects that appear in the same cell listing.
		List<Pair<IGeom, FaceProps[]>>[] result = new List[objs.size()];	
		
		Map<Grid, IRaster3D> gridRasterMap = getGridRasterMap();
		
		for (Map.Entry<Grid, IRaster3D> entry : gridRasterMap.entrySet()) {
			Grid grid = entry.getKey();
			IRaster3D finalRaster = entry.getValue();			
			IRaster3D currRaster = null;
			if (!grid.isEnabled()) continue;
			AABox gridBounds = grid.getGeom().getBoundingBox (new AABox ());			
			
			final int rastCount;
			{
				int rastCount_t = 0;
				for (int n = 0; n < objs.size(); n++) {
					FDSObject obj = objs.get (n);			
					
					// Evacuation value 2 restricts the object to evacuation grids and 1 to
					// non-evacuation grids; any other value draws on both.
					int evac = obj.getEvac().evacuation;			
					if (evac == 2 && !grid.getEvacuation()) continue;
					if (evac == 1 && grid.getEvacuation()) continue;
					
					IFDSObjProps objProps = retrieveRasterProps (obj, gridRasterMap.values());
					if (objProps == null) continue;			
					
					List<QuickFlatten> rastObjs = obj.getGeom().quickFlatten (5);
					
					// Running count of faces over the flattened pieces, so face m of a piece is
					// face m+faceOffset of the whole object. It must also advance for skipped
					// pieces, or later pieces would read the wrong face properties.
					int faceOffset = 0;
					for (QuickFlatten rastObj : rastObjs) {
						IGeom geom = rastObj.geom;
						
						tempBounds.reset();
						AABox objBounds = rastObj.ti.getBounds(geom, tempBounds);
						if (outsideMesh (gridBounds, objBounds)) {
							faceOffset += geom.getNumPrims (1);
							continue;
						}
						++rastCount_t;
						
						// The first piece on a grid draws straight into the grid's raster. From
						// the second piece on, one scratch raster with the same lines is created
						// and reused; it is cleared before each piece and merged into the grid
						// raster afterwards, so every piece is drawn alone and combined through
						// merge.
						if (currRaster == null) {
							currRaster = finalRaster;
						} else if (currRaster == finalRaster) {
							currRaster = createRaster (grid);
						}
						currRaster.clear();
						
						rasterize (rastProps, currRaster, objProps, rastObj.ti, geom, faceProps, faceOffset, encodeShift, n, result);					
						if (currRaster != finalRaster) {
							finalRaster.merge(currRaster);
						}
						faceOffset += geom.getNumPrims (1);
					}
				}
				
				rastCount = rastCount_t;
			}
			
			finalRaster.finalizeData();
			
			// Splitting into disconnected regions is only requested when at least two pieces were
			// drawn on this grid.
			boolean separateDisconnected = getRastOptions().separateDisconnected && rastCount > 1;
			retrieveRasterizations (finalRaster, faceProps, rastProps.largeBlocks, separateDisconnected, encodeShift, result);
			// Leaves the cached raster empty for the next grid pass or call.
			finalRaster.clear();
		}
		
		List<FDSObject> nonRastObjs = new ArrayList<>();
		// Keyed by list identity, since a list's equals and hashCode follow its mutable contents;
		// objects whose slots hold the same shared list end up in one rasterization.
		Map<List<Pair<IGeom, FaceProps[]>>, List<FDSObject>> map = new LinkedIdentityHashMap<>();
		
		for (int m = 0; m < objs.size(); m++) {
			FDSObject obj = objs.get(m);			
			List<Pair<IGeom, FaceProps[]>> geomList = result[m];			
			if (geomList != null) {
				List<FDSObject> objList = map.get (geomList);
				if (objList == null) {
					objList = new ArrayList<>();
					map.put (geomList, objList);
				}
				objList.add (obj);
			} else {
				nonRastObjs.add (obj);
			}			
		}
		
		// Objects that produced no boxes on any grid are still reported, together in one
		// rasterization with an empty geometry array.
		if (!nonRastObjs.isEmpty()) {									
			FDSObjectRasterization rast = new FDSObjectRasterization (fragGen, nonRastObjs, new Pair[0]);
			rasts.add (rast);
		}
		
		// Each shared list becomes one rasterization covering every object that points to it.
		for (Map.Entry<List<Pair<IGeom, FaceProps[]>>, List<FDSObject>> entry : map.entrySet()) {
			List<Pair<IGeom, FaceProps[]>> list = entry.getKey();
			Pair<IGeom, FaceProps[]>[] arr = list.toArray (new Pair[list.size()]);	
			FDSObjectRasterization rast = new FDSObjectRasterization (fragGen, entry.getValue(), arr);
			rasts.add (rast);
		}
	}
	
	/**
	 * True when, on any axis, the piece only touches the grid from outside at a face; see the
	 * per-axis test.
	 */
	private static boolean outsideMesh (AABox gridBounds, AABox objBounds) {
		return outsideMesh (gridBounds.getMinX(), gridBounds.getMaxX(), objBounds.getMinX(), objBounds.getMaxX()) ||
			   outsideMesh (gridBounds.getMinY(), gridBounds.getMaxY(), objBounds.getMinY(), objBounds.getMaxY()) ||
			   outsideMesh (gridBounds.getMinZ(), gridBounds.getMaxZ(), objBounds.getMinZ(), objBounds.getMaxZ());
	}
	
	/**
	 * Example with tolerance 1E-9: grid x 0..10 and piece x 10..12 gives true, so the piece is
	 * skipped. A flat piece at x 10..10 gives false on that axis, so a zero-thickness piece lying
	 * on the boundary is still drawn.
	 */
	private static boolean outsideMesh (double gridMin, double gridMax, double objMin, double objMax) {
		return !theUtil.eq (objMin, objMax, 1E-9) &&
			   (theUtil.eq (objMin, gridMax, 1E-9) || theUtil.eq (objMax, gridMin, 1E-9)); 
	}
	
	/**
	 * With one source, returns that object's list, creating it if needed. With several, it picks
	 * the largest existing list, appends the others' entries to it and points every source slot at
	 * it, so the objects share one list from then on. Example: slot 0 holds 3 entries and slot 2
	 * holds 1; sources {0, 2} append slot 2's entry to slot 0's list, and both slots then
	 * reference that list of 4.
	 */
	private static List<Pair<IGeom, FaceProps[]>> getGeomList (List<Pair<IGeom, FaceProps[]>>[] allGeoms, int... sources) {
		if (sources.length == 1) {
			List<Pair<IGeom, FaceProps[]>> objGeoms = allGeoms[sources[0]];
			if (objGeoms == null) {
				objGeoms = new ArrayList<>(2);
				allGeoms[sources[0]] = objGeoms;
			}
			return objGeoms;
		} else {
			List<Pair<IGeom, FaceProps[]>> objGeoms = null;
			for (int source : sources) {
				List<Pair<IGeom, FaceProps[]>> list = allGeoms[source];
				if (objGeoms==null || 
					(list != null && list.size() > objGeoms.size())) {
					objGeoms = list;
				}
			}
			
			if (objGeoms==null) objGeoms = new ArrayList<>();
			
			for (int source : sources) {
				List<Pair<IGeom, FaceProps[]>> list = allGeoms[source];
				if (list != null && list != objGeoms) {
					objGeoms.addAll (list);
				}
				allGeoms[source] = objGeoms;
			}
			return objGeoms;
		}
	}
	
	private void rasterize (RasterizationOptions rastProps, IRaster3D raster, IFDSObjProps fragGen,
							TransformInfo ti, IGeom geom, SortCache<FaceProps> faceProps, int faceOffset, 
							int encodeShift, int objid, List<Pair<IGeom, FaceProps[]>>[] rastGeom) {
		// Callers pass pieces from quickFlatten, which are not groups.
		assert !(geom instanceof GeomGroup);
						
		// Pieces that need no raster are reported as a single box straight into this object's
		// list, bypassing the raster.
		if (!shouldRasterize (ti, geom, Arrays.asList(raster))) {
			AABoxGeom aaGeom = (geom instanceof AABoxGeom) ? (AABoxGeom) geom : 
															 new AABoxGeom (ti.getBounds(geom, new AABox ()));
			// Six face properties in the piece's face order, offset into the whole object's faces.
			// When all six are equal, one entry stands for every side, the same form getProps
			// produces.
			FaceProps[] props = new FaceProps[6];
			for (int m = 0; m < 6; m++) {
				props[m] = fragGen.getFace (m + faceOffset);
			}
			if (areAllEqual(props)) {
				props = new FaceProps[] { props[0] };
			}
			
			getGeomList (rastGeom, objid).add (new Pair<> (aaGeom, props));			
		} else {
			boolean thicken = rastProps.forceThicken || fragGen.thickenEnabled();
			List<IFace> faces = GeomUtil.explode (geom.transform (ti, 0), IFace.class);
			
			// Non-shell pieces are drawn as solids: every polygon from a face carries that face's
			// property index, and the interior gets the common index when all polygons agree or
			// INTERIOR_GROUP otherwise, both packed with the object index.
			if (!geom.isShell()) {				
				List<Integer> faceGroups = new ArrayList<>(faces.size());
				List<Point3d[]> polys = new ArrayList<>(faces.size());
				for (int m = 0; m < faces.size(); m++) {
					int faceGroup = faceProps.indexOf (fragGen.getFace (m + faceOffset));
					IFace face = faces.get(m);
					List<IPolygon> facePolys = toPolys(face, 0.1, true);
					for (IPolygon poly : facePolys) {
						polys.add (PolyUtil.getAllVerts (poly, false));
						faceGroups.add (faceGroup);
					}					
				}
				
				int[] fGroups = theUtil.toIntArray (faceGroups);
				int intGroup = getInteriorGroup (fGroups);							
				intGroup = encodeId (encodeShift, objid, intGroup);
				for (int m = 0; m < fGroups.length; m++) {
					fGroups[m] = encodeId (encodeShift, objid, fGroups[m]);
				}
				
				raster.rasterizeSolid (thicken, intGroup, fGroups, polys.toArray (new Point3d[polys.size()][]));
			} else {
				// Shells get the same per-polygon ids, but their interior is always
				// INTERIOR_GROUP.
				List<Point3d[]> polys = new ArrayList<>(faces.size());
				List<Integer> faceIds = new ArrayList<>(faces.size());
				
				for (int m = 0; m < faces.size(); m++) {
					int fg = faceProps.indexOf (fragGen.getFace (m + faceOffset));
					int id = encodeId (encodeShift, objid, fg);
					
					IFace face = faces.get(m);
					List<IPolygon> facePolys = toPolys(face, 0.1, true);
					
					for (IPolygon poly : facePolys) {
						Point3d[] verts = PolyUtil.getAllVerts (poly, false);
						polys.add (verts);
						faceIds.add (id);
					}
				}
				
				raster.rasterizeShell (thicken, encodeId(encodeShift, objid, INTERIOR_GROUP), 
									   theUtil.toIntArray (faceIds), theUtil.toArray (polys, Point3d[].class));
			}
		}
	}
	
	/**
	 * Bits needed to hold object indices 0..numObjs-1. For example, 5 objects need ceil(log2 5) =
	 * 3 bits, while one object needs 0, so its ids are then just the face-property index.
	 */
	private static int calculateShift (int numObjs) {
		if (numObjs == 0) return 0;
		return (int) Math.ceil (Math.log (numObjs) / Math.log(2));
	}
	
	/**
	 * Packs the face-property index above the object bits. Example: shift 3, object 4 and property
	 * 2 give 2<<3 | 4 = 20. Decoding holds only while objid fits in shift bits.
	 */
	private static int encodeId (int shift, int objid, int facePropId) {
		int result = facePropId << shift;
		result |= objid;
		return result;
	}
	
	/**
	 * Reverse of encodeId: 20 with shift 3 gives object 20&7 = 4 and property 20>>3 = 2.
	 */
	private static int[] decodeId (int shift, int groupId) {
		int objMask = (1 << shift) - 1;
		int objid = groupId & objMask;
		int facePropId = groupId >> shift;
		return new int[] { objid, facePropId };
	}
	
	/**
	 * Returns the single group shared by all entries, else INTERIOR_GROUP; an empty array also
	 * gives INTERIOR_GROUP. Example: [3, 3, 3] gives 3, and [3, 4] gives -1.
	 */
	private static int getInteriorGroup (int[] faceGroups) {
		if (faceGroups.length > 0) { 
			int group = faceGroups[0];
			for (int m = 1; m < faceGroups.length; m++) {
				if (faceGroups[m] != group) {
					return INTERIOR_GROUP;
				}
			}
			return group;
		} else {
			return INTERIOR_GROUP;
		}
	}
	
	/**
	 * For each listing, finds the objects it came from, then appends boxes to their shared list.
	 * Full cells span one cell on every axis and carry six face ids. The xy, xz and yz listings
	 * are zero-thickness plates spanning one cell in two axes, whose two ids go to faces 4–5, 2–3
	 * and 0–1, the faces normal to Z, Y and X. When merge is set, adjacent compatible cells are
	 * first combined into larger boxes.
	 */
	private void retrieveRasterizations (IRaster3D raster, SortCache<FaceProps> faceProps, boolean merge, 
										 boolean separateDisconnected, int encodeShift,
										 List<Pair<IGeom, FaceProps[]>>[] rastGeom) {
		double[] divx = raster.getXDiv();
		double[] divy = raster.getYDiv();
		double[] divz = raster.getZDiv();
		
		IRaster3D.CellListing[] listings = raster.getListings (separateDisconnected);
		for (IRaster3D.CellListing listing : listings) {
			// Must run before getGeomList and getFragGeom, since it also rewrites the listing ids
			// from packed ids to face-property indices.
			int[] sources = extractSources (listing, encodeShift);
			List<Pair<IGeom, FaceProps[]>> geoms = getGeomList (rastGeom, sources);
			
			if (merge) {
				getFragGeom (mergeCells (listing.cell, new MultiPropMerger ()), new int[] { 1, 1, 1 }, new int[] { 0, 1, 2, 3, 4, 5 }, divx, divy, divz, faceProps, geoms);
				getFragGeom (mergeCells (listing.xy, new PlaneMultiPropMerger (Dir.Z)), new int[] { 1, 1, 0 }, new int[] { 4, 5 }, divx, divy, divz, faceProps, geoms);
				getFragGeom (mergeCells (listing.xz, new PlaneMultiPropMerger (Dir.Y)), new int[] { 1, 0, 1 }, new int[] { 2, 3 }, divx, divy, divz, faceProps, geoms);
				getFragGeom (mergeCells (listing.yz, new PlaneMultiPropMerger (Dir.X)), new int[] { 0, 1, 1 }, new int[] { 0, 1 }, divx, divy, divz, faceProps, geoms);
			} else {
				getFragGeom (listing.cell, new int[] { 1, 1, 1 }, new int[] { 0, 1, 2, 3, 4, 5 }, divx, divy, divz, faceProps, geoms);
				getFragGeom (listing.xy, new int[] { 1, 1, 0 }, new int[] { 4, 5 }, divx, divy, divz, faceProps, geoms);
				getFragGeom (listing.xz, new int[] { 1, 0, 1 }, new int[] { 2, 3 }, divx, divy, divz, faceProps, geoms);
				getFragGeom (listing.yz, new int[] { 0, 1, 1 }, new int[] { 0, 1 }, divx, divy, divz, faceProps, geoms);
			}
		}
	}
	
	private static int[] extractSources (IRaster3D.CellListing listing, int shift) {
		Set<Integer> sources = new HashSet<>();
		
		extractSources (listing.cell, sources, shift);
		extractSources (listing.xy, sources, shift);
		extractSources (listing.xz, sources, shift);
		extractSources (listing.yz, sources, shift);
		
		return theUtil.toIntArray (sources);
	}
	
	/**
	 * Decodes in place: each id is replaced by its face-property index, and its object index is
	 * added to sources; a cell whose ids then all match is reduced to one id. Example with shift
	 * 2: ids [9, 13] decode to object 1 with properties 2 and 3, leaving [2, 3] and sources {1}.
	 */
	private static void extractSources (Pair<Point3i, int[]>[] cellListings, Set<Integer> sources, int shift) {
		for (int m = 0; m < cellListings.length; m++) {
			Pair<Point3i, int[]> pair = cellListings[m];
			for (int n = 0; n < pair.v2.length; n++) {
				int[] decoded = decodeId (shift, pair.v2[n]);
				sources.add (decoded[0]);
				pair.v2[n] = decoded[1];				
			}
			
			if (areAllSame(pair.v2)) {
				cellListings[m] = new Pair<> (pair.v1, new int[] { pair.v2[0] });
			}
		}
	}
	
	/**
	 * Box corners come from the grid line at the cell index and the line adds further on; an add
	 * of 0 keeps both corners on one line, giving a flat plate.
	 */
	private void getFragGeom (Pair<Point3i, int[]>[] rast, int[] adds, int[] facePositions,
			  				double[] divx, double[] divy, double[] divz,
			  				SortCache<FaceProps> faceProps, List<Pair<IGeom, FaceProps[]>> rastGeom) {	
				for (Pair<Point3i, int[]> cell : rast) {
					Point3i loc = cell.v1;
					int[] groups = cell.v2;
					
					AABoxGeom geom = new AABoxGeom(new Point3d (divx [loc.x], divy [loc.y], divz [loc.z]),
												   new Point3d (divx [loc.x+adds[0]], divy [loc.y+adds[1]], divz [loc.z+adds[2]]));
	
					FaceProps[] props = getProps (faceProps, groups, facePositions);
					rastGeom.add (new Pair<> (geom, props));
				}						
			}
	
			/**
			 * Same as the cell form, but the box spans from line x1 to line x2 plus adds, covering
			 * every cell the merger combined.
			 */
			private void getFragGeom (Collection<MergedCell<MultiProps>> rast, int[] adds, int[] facePositions, 
						  			  double[] divx, double[] divy, double[] divz, SortCache<FaceProps> faceProps, 
						  			  List<Pair<IGeom, FaceProps[]>> rastGeom) {					
				for (MergedCell<MultiProps> cell : rast) {
					IGeom geom = new AABoxGeom(new Point3d (divx [cell.x1], divy [cell.y1], divz [cell.z1]),
											   new Point3d (divx [cell.x2+adds[0]], divy [cell.y2+adds[1]], divz [cell.z2+adds[2]]));
										
					FaceProps[] props = getProps (faceProps, cell.val.props, facePositions);					
					rastGeom.add (new Pair<> (geom, props));
				}
			}
	
			/**
			 * Returns one shared entry when all ids agree. Otherwise it returns six entries,
			 * filled with the first id's property and then overwritten at the listed face
			 * positions. Example: an xy plate with ids [4, 7] and positions {4, 5} gives prop(4)
			 * on faces 0–4 and prop(7) on face 5.
			 */
			private FaceProps[] getProps (SortCache<FaceProps> faceProps, int[] groups, int[] facePositions) {
				final FaceProps[] props;
				if (areAllSame(groups)) {				
					props = new FaceProps[] { getProp (faceProps, groups, groups[0]) };
				} else {				
					props = new FaceProps[6];
					Arrays.fill (props, getProp (faceProps, groups, groups[0]));
					for (int m = 0; m < Math.min (facePositions.length, 6); m++) {
						props[facePositions[m]] = getProp (faceProps, groups, groups[m]);
					}				
				}
				return props;
			}
	
			private FaceProps getProp (SortCache<FaceProps> props, int[] allGroups, int groupid) {
				if (groupid == INTERIOR_GROUP) {
					// Interior group is only set for 100% 'fragmented' cells.
					// We must assign a value outside of there, though.  So we look
					// up each corresponding group and put the first non-sentinel
					// value. If interior cell, all groups should map to the same value.
					for (int group : allGroups) {
						if (group != INTERIOR_GROUP) {
							return props.get (group);
						}
					}
					
					// Return a default value to prevent failure down the line.
					return new FaceProps (d_domain.getDefaultSurface(), null);
				} else {
					// Other ids index the face-property cache built by getFaceProps.
					return props.get (groupid);
				}
			}	
			
			private static boolean areAllSame (int[] vals) {
				if (vals.length == 1) return true;
				
				int val = vals[0];
				for (int m = 1; m < vals.length; m++) {
					if (vals[m] != val) return false;
				}
				return true;
			}
			
			/**
			 * Uses equals, so FaceProps with equal content count as the same.
			 */
			private static <T> boolean areAllEqual (T[] vals) {
				if (vals.length == 1) return true;
				
				T val = vals[0];
				for (int m = 1; m < vals.length; m++) {
					if (!vals[m].equals (val)) return false;
				}
				return true;
			}
			
	/**
	 * Per-face property ids of one listing cell: one id shared by all faces, two for a plate, or
	 * six for a full cell.
	 */
	private static class MultiProps {
		public final int[] props;
		
		public MultiProps (int[] props) {
			this.props = props;
		}
	}
	
	/**
	 * Merges plate cells only within their own plane. A merge along the plate's normal direction
	 * is refused, and neighbours merge only when both of their face ids match, keeping v1's ids.
	 */
	private static class PlaneMultiPropMerger implements IMergeQuery <MultiProps> {

		/**
		 * Scratch buffers reused on every call when expand has to broadcast a single id.
		 */
		private final int[] props1 = new int[2];
		private final int[] props2 = new int[2];
		private final Dir dir;
		
		public PlaneMultiPropMerger (Dir dir) {
			this.dir = dir;
		}
		
		@Override
		public MultiProps merge (MultiProps v1, MultiProps v2, Dir dir) {
			if (dir.equals (this.dir)) return null;
			
			int[] props1 = expand (v1.props, 2, this.props1);
			int[] props2 = expand (v2.props, 2, this.props2);
			if (props1[0] == props2[0] &&
				props1[1] == props2[1]) {
				return v1;
			} else {
				return null;
			}
		}						
	}
	
	/**
	 * Merges full cells along a direction only when the four faces not normal to it agree, with
	 * INTERIOR_GROUP matching anything. The merged value then takes each id from whichever side is
	 * not INTERIOR_GROUP.
	 */
	private static class MultiPropMerger implements IMergeQuery <MultiProps> {
		
		private final int[] props1 = new int[6];
		private final int[] props2 = new int[6];
		
		@Override
		public MultiProps merge (MultiProps v1, MultiProps v2, Dir dir) {
			switch (dir) {
			case X: return mergeX (v1, v2);
			case Y: return mergeY (v1, v2);
			case Z: return mergeZ (v1, v2);
			default: return null;
			}
		}
		
		private MultiProps mergeX (MultiProps v1, MultiProps v2) {
			return merge (v1, v2, 2, 4);
		}
		
		private MultiProps mergeY (MultiProps v1, MultiProps v2) {
			return merge (v1, v2, 0, 4);
		}
		
		private MultiProps mergeZ (MultiProps v1, MultiProps v2) {
			return merge (v1, v2, 0, 2);
		}
		
		/**
		 * f0 and f1 name the first face of the two face pairs that must agree. For each pair, the
		 * merged value takes the even face from v1 and the odd face from v2, falling back to the
		 * other side when the preferred id is INTERIOR_GROUP. Example along X: v1's faces 0 and 1
		 * are 5 and -1, v2's are -1 and 6, and the merge keeps 5 and 6.
		 */
		private MultiProps merge (MultiProps v1, MultiProps v2, int f0, int f1) {
			int[] props1 = expand (v1.props, 6, this.props1);
			int[] props2 = expand (v2.props, 6, this.props2);
			
			if (compareProps (props1[f0], props2[f0]) &&
				compareProps (props1[f0+1], props2[f0+1]) &&
				compareProps (props1[f1], props2[f1]) &&
				compareProps (props1[f1+1], props2[f1+1])) {
				int[] newProps = new int[6];
				for (int m = 0; m < 6; m += 2) {
					newProps [m] = (props1[m] != INTERIOR_GROUP) ? props1[m] : props2[m];
					newProps [m+1] = (props2[m+1] != INTERIOR_GROUP) ? props2[m+1] : props1[m+1];
				}
				
				return new MultiProps (newProps);
			} else {
				return null;
			}
		}
	}
	
	/**
	 * INTERIOR_GROUP acts as a wildcard: (-1, 5) matches, and (3, 5) does not.
	 */
	private static boolean compareProps (int props1, int props2) {
		return props1 == INTERIOR_GROUP || props2 == INTERIOR_GROUP || props1 == props2;
	}
	
	/**
	 * A single id is copied count times into the scratch array; a longer array is returned as is,
	 * so it must already hold count entries.
	 */
	private static int[] expand (int[] vals, int count, int[] result) {
		if (vals.length == 1) {
			for (int m = 0; m < count; m++) {
				result[m] = vals[0]; 
			}						
			return result;
		} else {
			return vals;
		}
	}
	
	/**
	 * Each listed cell starts as a merged cell covering just its own index on every axis before
	 * AdjacencyMerger combines them.
	 */
	private static Collection<MergedCell<MultiProps>> mergeCells (Pair<Point3i, int[]>[] rasts, IMergeQuery<MultiProps> merger) {
		Collection<MergedCell<MultiProps>> mergeCells = new ArrayList<>();		
		for (Pair<Point3i, int[]> rast : rasts) {
			MergedCell<MultiProps> mcell = 	new MergedCell<> (new MultiProps (rast.v2), rast.v1.x, rast.v1.x, 
																  rast.v1.y, rast.v1.y, rast.v1.z, rast.v1.z);
			mergeCells.add (mcell);
		}
		
		return AdjacencyMerger.mergeCells (mergeCells, merger);
	}
	
	/**
	 * Drops the cached rasters when any model channel reports EVT_MODEL_CHANGED, or when any grid
	 * channel adds or removes objects or carries a change other than selection, visibility or
	 * parent. The next rasterize then rebuilds them from the grid supplier.
	 */
	public void update (Events evt) {
		boolean reset = false;
		for (EventChannel <? extends PyroMod> channel : evt.getAffectedChannels (PyroMod.class)) {
			if (channel.containsChange (PyroMod.EVT_MODEL_CHANGED)) {
				reset = true;
				break;
			}
		}
		
		for (EventChannel <? extends IGridObj> channel : evt.getAffectedChannels (IGridObj.class)) {
			reset |= channel.hasAddedObjs();
			reset |= channel.hasRemovedObjs();
			reset |= !channel.areChangesExclusiveTo (PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_PARENT_CHANGED);
			
			if (reset) break;
		}
		
		if (reset) {
			reset();
		}
	}
	
	private void reset() {
		d_gridRasterMap.clear();
	}
	
	private Map<Grid, IRaster3D> getGridRasterMap() {
		return d_gridRasterMap.get (() -> {
											Collection<? extends Grid> grids = d_getGrids.get();
											
											// Identity map, so two distinct grids are kept apart
											// even if they compare equal.
											Map<Grid, IRaster3D> result = new LinkedIdentityHashMap<>();
											for (Grid g : grids) {
												IRaster3D raster = createRaster (g);
												result.put (g, raster);
											}
											
											return result;
										});
	}
	
	/**
	 * Grid line positions are converted into Geometry.LU, giving the cell boundaries used for box
	 * corners and alignment checks.
	 */
	private static IRaster3D createRaster (Grid g) {		
		Unit lu = Geometry.LU;
		double[] xDiv = Util.convertArray (g.getXLinePositions(), lu);
		double[] yDiv = Util.convertArray (g.getYLinePositions(), lu);
		double[] zDiv = Util.convertArray (g.getZLinePositions(), lu);
		
		return createRaster (xDiv, yDiv, zDiv);
	}
	
	private Collection<IRaster3D> getRasters() {
		return getGridRasterMap().values();
	}
	
	/**
	 * Tests against every cached grid raster.
	 */
	public boolean shouldRasterize (FDSObject obj) {
		return shouldRasterize (obj, getRasters());
	}
	
	/**
	 * No fragment generator means no rasterization. A node with children is always rasterized, and
	 * a leaf is judged by its own geometry and transform.
	 */
	private boolean shouldRasterize(FDSObject obj, Collection<? extends IRaster3D> rasters) {
		if (obj.getFragGenerator() == null) return false;
		
		IGeomNode node = obj.getGeom();
		if (!node.getChildren().isEmpty()) return true;
				
		return shouldRasterize(node.getLocalTransform().getInfo(), node.getLocalGeom(), rasters);
	}
	
	/**
	 * Treats values within 1E-6 as equal, so a corner that sits on a grid line up to rounding
	 * still counts as found.
	 */
	private static final DoubleComparator s_gridAlignComp = new DoubleComparator() {
		@Override
		public int compare (double v1, double v2) {
			return theUtil.compare (v2, v1, 1E-6);
		}			
	};
	private boolean shouldRasterize(TransformInfo ti, IGeom geom, Collection<? extends IRaster3D> rasters) {
		if (!geom.isAxisAlignedBlock (ti)) return true;
		
		if (!d_domain.getRastOptions().rasterizeAligned) return false;
		
		AABox bounds = ti.getBounds(geom, new AABox());
		Point3d[] verts = bounds.getVerts();
		for (IRaster3D raster : rasters) {
			double[] xdiv = raster.getXDiv();
			double[] ydiv = raster.getYDiv();
			double[] zdiv = raster.getZDiv();
			
			for (Point3d p : verts) {
				int loc = theUtil.binarySearch(xdiv, p.x, s_gridAlignComp);
				if (loc < 0) return true;
				
				loc = theUtil.binarySearch(ydiv, p.y, s_gridAlignComp);
				if (loc < 0) return true;
				
				loc = theUtil.binarySearch(zdiv, p.z, s_gridAlignComp);
				if (loc < 0) return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the object's props when it is to be rasterized, else null; callers skip objects that
	 * get null.
	 */
	private IFDSObjProps retrieveRasterProps (FDSObject obj, Collection<? extends IRaster3D> rasters) {
		return shouldRasterize(obj, rasters) ? obj.getFragGenerator() : null;
	}
}
