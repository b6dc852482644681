package eltabex.io.fds;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.APyroObject;
import eltabex.domain.AWriteablePyroObject;
import eltabex.domain.FloorManager;
import eltabex.domain.Grid;
import eltabex.domain.GridRefinement;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.RefinementZoneUtil;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.LogicOps.AndOp;
import eltabex.domain.controls.LogicOps.NotOp;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.scenario.ScenarioList;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.view.ViewList;
import eltabex.gui.actions.ExportPyroFloorsAction;
import eltabex.gui.actions.ExportPyroViewsAction;
import eltabex.io.GE1File;
import eltabex.io.PyroGeomFile;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.RTree;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.io.FileSystem;
import thunderheadeng.io.streamsrc.IStreamSrc;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/**
 * Base for renderers of one FDS version. It gathers the model objects, splits obstructions and
 * meshes as needed, and leaves the writing of the actual records and files to subclasses.
 */
public abstract class FDSRenderer
{
	public static enum RENDER_ORIGIN
	{
		/** Unknown render origin, not an actual sim run. */
		DEFAULT,

		/** Rendering to run FDS locally. */
		RUN_FDS,

		/** Rendering to run FDS on the cloud. */
		RUN_FDS_CLOUD,

		/** Rendering to run FDS on a local cluster. */
		RUN_FDS_CLUSTER,

		/** Rendering to run FDS with MPI. */
		RUN_FDS_MPI
	}

	/**
	 * All file names derive from the chid. For example, chid "room" gives "room.fds", "room.ge1",
	 * "room.pyrogeom", "room.ini", "room.views" and "room.pyrofloors" in dir.
	 */
	public static class Filenames
	{
		public final File dir;
		public final String chid;
		public final String fds;
		public final String ge1;
		public final String geom;
		public final String ini;
		public final String views;
		public final String floors;

		public Filenames(File runFolder, String chid)
		{
			fds = chid + ".fds";
			dir = runFolder;
			this.chid = chid;
			ge1 = chid + ".ge1";
			geom = chid + ".pyrogeom";
			ini = chid + ".ini";
			views = chid + ".views";
			floors = chid + ".pyrofloors";
		}
	}

	public static class Prep
	{
		public final Collection<? extends IPyroObject> objs;
		public final DepSnapshot deps;
		/**
		 * Maps each object created during preparation to the object it came from. A cloned
		 * dependent maps to its original, and a leaf grid to its parent grid.
		 */
		public final Map<IPyroObject, IPyroObject> splitObjs;

		public Prep(Collection<? extends IPyroObject> objs, Map<IPyroObject, IPyroObject> splitObjs,
				DepSnapshot deps)
		{
			this.objs = objs;
			this.splitObjs = splitObjs;
			this.deps = deps;
		}

	}
	
	public Collection<IPyroObject> collectPyroObjects()
	{
		// An identity set drops force-write objects that were already added and keeps insertion
		// order. Objects that are only equal by equals() stay distinct.
		final Collection<IPyroObject> objs = new LinkedIdentityHashSet<>();
		objs.add(d_model.getSimParams());
		objs.addAll(d_model.getObstructions().flatten());
		objs.addAll(d_model.getGridManager().flatten());
		objs.addAll(d_model.getBridges().flatten());
		objs.addAll(Util.sort(d_model.getZoneMgr()));
		objs.addAll(Util.sort(d_model.getExSpecList().getInitialFractions()));
		if (d_model.getExSpecList().getBackgroundSpecies() != null)
			objs.add(d_model.getExSpecList().getBackgroundSpecies());		
		objs.addAll(d_model.getReactions().getActiveReactions());
		objs.addAll(d_model.getHvacList().flatten(HvacLeak.class));
		objs.addAll(d_model.getDevices().flatten());			
		objs.add(d_model.getBoundaryOutput());
		objs.add(d_model.getPlot3d());
		objs.add(d_model.getHvacNodeOutput());
		objs.add(d_model.getHvacDuctOutput());			
		objs.addAll(d_model.getIsofList().flatten());
		objs.addAll(d_model.getProfList().flatten());
		objs.addAll(d_model.getSlcfList().flatten());
		objs.addAll(d_model.getSlcf3dList().flatten());
		objs.addAll(d_model.getViews().flatten());

		// FDS/Evac objects
		if (d_model.getFdsEvacEnabled())
		{
			objs.addAll(d_model.getPersList().flatten());
			objs.addAll(d_model.getExitList().flatten());
			objs.addAll(d_model.getEvacList().flatten());
			objs.addAll(d_model.getEntrList().flatten());
			objs.addAll(d_model.getEvhoList().flatten());
			objs.addAll(d_model.getDoorList().flatten());
			objs.addAll(d_model.getCorrList().flatten());
			objs.addAll(d_model.getEvssList().flatten());
		}

		// objects that have the force-write flag set are always written out
		objs.addAll(collectForceToWriteObjs());

		// Every getter above is expected to return non-null. Only the background species is
		// checked.
		assert !objs.contains(null);
		
		// keep only the objects enabled for FDS
		return theUtil.filter(objs, new FDSEnabledFilter());
	}

	private Collection<IPyroObject> collectForceToWriteObjs()
	{
		Collection<IPyroObject> objs = new ArrayList<>();

		Predicate<IPyroObject> p = o -> o instanceof AWriteablePyroObject &&
				((AWriteablePyroObject) o).isForceWrite();

		objs.addAll(d_model.getExSpecList().flatten(p));
		objs.addAll(d_model.getReactions().flatten(p));
		objs.addAll(d_model.getSurfaceMgr().flatten(p));
		objs.addAll(d_model.getMaterialMgr().flatten(p));

		objs.addAll(d_model.getPartList().flatten(p));
		objs.addAll(d_model.getHeatLinkModels().flatten(p));
		objs.addAll(d_model.getSmokeLinkModels().flatten(p));
		objs.addAll(d_model.getSprinklerLinkModels().flatten(p));
		objs.addAll(d_model.getSprayModels().flatten(p));

		objs.addAll(d_model.getHvacList().flatten(p));

		objs.addAll(d_model.getControls().flatten(p));

		return objs;
	}

	/** Renders the objects. */
	public abstract void renderObjects(IFDSRecordRenderer props,
			Collection<? extends IPyroObject> objs, DepSnapshot deps, Map<IImage, String> imgFilenames);

	/** Specific operations needed to write the actual files to disk for the
	 * particular FDS version targeted by this renderer.
	 * 
	 * @throws IOException */
	protected abstract void renderFileForVersion(File file, Collection<? extends IPyroObject> pyroObjects,
			DepSnapshot deps) throws IOException;

	private final PyroMod d_model;

	private final FDSRenderProps d_props;

	private final RENDER_ORIGIN d_callOrigin;

	protected FDSRenderer(PyroMod model, FDSRenderProps props, RENDER_ORIGIN origin)
	{
		d_model = model;
		// prepareObjs later sets the link flag on d_props, so the renderer works on the cloned
		// object and not on the one passed in.
		d_props = props.clone();
		d_callOrigin = origin;
	}

	public FDSRenderProps getProps()
	{
		return d_props;
	}

	protected PyroMod getModel()
	{
		return d_model;
	}

	protected RENDER_ORIGIN getRenderOrigin()
	{
		return d_callOrigin;
	}

	public void renderFile(File file)  throws IOException
	{
		renderFile(file, collectPyroObjects());
	}
	
	public void renderFile(File file, Collection<? extends IPyroObject> pyroObjects)
			throws IOException
	{
		// The split for pyrogeom depends on the user preference. The unprocessed records decide
		// whether the pyrogeom is linked.
		final Prep fobjs = prepareObjs(pyroObjects, PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEPYROGEOM),
				d_model.getUnprocessedRecords());
		renderFileForVersion(file, fobjs.objs, fobjs.deps);
	}

	public void renderAllObjects(IFDSRecordRenderer props, Map<IImage, String> imgFilenames)
	{
		Collection<IPyroObject> allObjs = collectPyroObjects();
		renderObjects(props, allObjs, imgFilenames);
	}

	/** Do not call this function if rendering a file, instead use renderFile(), which
	 * automatically renders all objects by default. */
	public void renderObjects(IFDSRecordRenderer props,	Collection<? extends IPyroObject> objs,
			Map<IImage, String> imgFilenames)
	{
		// Passing false and "" means obstructions are split only when FDS geometry is enabled. The
		// empty string makes getAdditionalRecordsHasGeom return false, so the pyrogeom counts as
		// linked.
		Prep prep = prepareObjs(objs, false, "");
		renderObjects(props, prep.objs, prep.deps, imgFilenames);
	}

	/** Returns true if any of the records in the string is an OBST, HOLE or VENT record. */
	private static boolean getAdditionalRecordsHasGeom(String unproc)
	{
		if (unproc.isEmpty())
			return false;

		try
		{
			final Set<String> types = Sets.fromArrayHS(new String[] {"OBST", "HOLE", "VENT"});

			// Matches "&NAME ... /" where the body has no '/' or '&'. For example, "&obst
			// XB=0,1,0,1,0,1 /" yields group "obst", which matches after upper-casing.
			final Pattern recPattern = Pattern.compile("&\\s*([a-zA-Z0-9]+)[^/&]*/");
			Matcher matcher = recPattern.matcher(unproc);

			while (matcher.find())
			{
				String type = matcher.group(1);
				if (types.contains(type.toUpperCase()))
					return true;
			}
			return false;
		}
		catch (Throwable t)
		{
			// Fails under assertions. Otherwise a parse error is treated as "no geometry records",
			// which leaves the pyrogeom linked.
			assert false;
			t.printStackTrace();
			return false;
		}
	}

	/**
	 * Splits obstructions as needed if pyrogeoms are to be written or if FDS
	 * geoms are enabled, refines the meshes and takes a dependency snapshot of
	 * the resulting objects.
	 */
	public Prep prepareObjs(Collection<? extends IPyroObject> objs, boolean writePyroGeom,
			String unprocRecords)
	{
		// Identity-based copy, so the caller's collection is never modified by the splitting and
		// refinement below.
		final Set<IPyroObject> finalObjs = new LinkedIdentityHashSet<>(objs);

		final Map<IPyroObject, IPyroObject> splitObjs = new LinkedIdentityHashMap<>();

		if (writePyroGeom || d_model.getRastOptions().isFdsGeomEnabled())
		{
			// if the unprocessed records contain &OBST, etc. records, then
			// the pyrogeom is not linked
			d_props.setLinkPyroGeom(!getAdditionalRecordsHasGeom(unprocRecords));

			splitObstructions(d_props, d_model.getRastOptions(), finalObjs);
		}

		// divide the grids into subgrids that manage the mesh refinements
		refineMeshes(d_props, finalObjs, splitObjs);

		// The snapshot is taken only after splitting and refinement, so dependencies refer to the
		// replacement objects.
		DepSnapshot dp = new DepSnapshot();

		for (IPyroObject obj : finalObjs)
			dp.takeSnapshot(obj);

		return new Prep(finalObjs, splitObjs, dp);
	}

	/** Writes a GE1 file for the model. */
	protected static boolean writeGE1(File outDir, String filename, PyroMod model, Map<IImage, String> imgFilenames)
			throws IOException
	{
		return GE1File.writeFile(new File(outDir, filename).getAbsolutePath(), model, imgFilenames);
	}

	/**
	 * Returns the control bridge feeding o, but only if that bridge itself has an input. Otherwise
	 * it returns null. The first connected source is assumed to be a ControlBridge, and any other
	 * type throws ClassCastException.
	 */
	private static ControlBridge getCtrlBridge(ISignalSink o)
	{
		if (!o.getInputPin().getConnections().isEmpty())
		{
			ControlBridge octrl = (ControlBridge) o.getInputPin().getConnectedSources().iterator().next();
			if (!octrl.getInputPin().getConnections().isEmpty())
				return octrl;
		}
		return null;
	}

	/**
	 * A hole counts as animated when a connected control bridge drives it.
	 */
	private static final Predicate<IHole> s_animatedHoles = h -> getCtrlBridge(h) != null;

	private static Function<IObstruction, Predicate<IHole>> getObstPrecutHoleFilter(
			RasterizationOptions rastOptions, boolean pyroGeomLinked)
	{
		Predicate<IHole> baseFilter;
		// When the pyrogeom is not linked, no hole is pre-cut by default. When it is linked, only
		// animated holes are cut into the obstructions.
		if (!pyroGeomLinked)
			baseFilter = Filters.alwaysFalse();
		else
			baseFilter = s_animatedHoles;

		boolean immersed = rastOptions.isFdsGeomEnabled();

		// With FDS geometry, obstructions with option 128 set get every hole pre-cut. The returned
		// filters are one of two shared instances, so the de-duplication in splitObstructions
		// yields at most two entries.
		if (immersed)
		{
			return obj -> obj.getOptions(128)
					? Filters.alwaysTrue()
					: baseFilter;
		}
		else
		{
			return obj -> baseFilter;
		}
	}

	protected static boolean writeGeom(File outDir, String filename,
			PyroMod model, Collection<? extends IPyroObject> allObjs,
			boolean linked, Map<IObstruction, List<Integer>> obstIxes,
			Map<Vent, Integer> ventIxes, boolean force) throws IOException
	{
		Function<IObstruction, Predicate<IHole>> precutHoles = getObstPrecutHoleFilter(model
				.getRastOptions(), linked);

		// the pyrogeom gets the holes that are not pre-cut
		Function<IObstruction, Predicate<IHole>> holeFilters = obst -> precutHoles.apply(obst)
				.negate();

		return PyroGeomFile.write(outDir, filename, model, allObjs, linked, obstIxes, ventIxes,
				force, holeFilters);
	}

	/**
	 * Cuts the matching holes out of the obstructions and replaces the
	 * obstructions by the resulting pieces.
	 */
	private static void splitObstructions(FDSRenderProps props, RasterizationOptions rastOptions, Collection<IPyroObject> objs)
	{
		if (theUtil.filter(objs, IObstruction.class).isEmpty())
			return;

		if (theUtil.filter(objs, IHole.class).isEmpty())
			return;

		Function<IObstruction, Predicate<IHole>> holeFilters = getObstPrecutHoleFilter(rastOptions,
				props.getLinkPyroGeom());

		// find unique hole filters
		RTree<IHole> holeSearch = new RTree<>();
		{
			Set<Predicate<IHole>> uniqueFilters = new LinkedHashSet<>();
			for (IObstruction obst : theUtil.filter(objs, IObstruction.class))
				uniqueFilters.add(holeFilters.apply(obst));

			// A hole goes into the search tree if at least one obstruction's filter accepts it.
			// Each obstruction still applies its own filter below.
			Predicate<IHole> potHoleFilter = Predicates.or(
					theUtil.toArray(uniqueFilters, Predicate.class));

			Collection<IHole> potentialHoles = theUtil.filter(objs, IHole.class, potHoleFilter);

			if (potentialHoles.isEmpty())
				return;

			for (IHole hole : potentialHoles)
				holeSearch.insert(hole.getBounds(), hole);
		}

		// These are synchronized because the tasks below add to them from pool threads.
		final Set<IPyroObject> toRemove = Collections.synchronizedSet(new LinkedIdentityHashSet<>());
		final List<Pair<IObstruction, IHole>> toAdd = Collections.synchronizedList(new ArrayList<>());

		final ExecutorService threads = Executors.newFixedThreadPool(Runtime.getRuntime()
				.availableProcessors());

		for (IPyroObject obj : objs)
		{
			if (!(obj instanceof IObstruction))
				continue;

			IObstruction obst = (IObstruction) obj;
			Predicate<IHole> holeFilter = holeFilters.apply(obst);

			// One task runs per obstruction, and each task builds its own candidate list.
			threads.submit(() ->
			{
				// results are collected in synchronized collections
				Supplier<Collection<? extends IHole>> getNearHoles = () ->
				{
					List<IHole> potHoles = new ArrayList<>();
					// The 1e-6 tolerance lets holes that only touch the obstruction's bounds count
					// as near.
					holeSearch.find(
							new AABoxTest(obst.getBounds(), 1e-6),
							(candidate, containment) ->
						{
							IHole hole = (IHole) candidate;
							if (holeFilter.test(hole))
								potHoles.add(hole);
						});
					return potHoles;
				};

				// An empty result leaves the obstruction in place. Otherwise each pair is a
				// replacement piece, and v2 is set when that piece is tied to an animated hole.
				List<Pair<IObstruction, IHole>> resultObsts = obst.intersectHoles(
						getNearHoles, s_animatedHoles, obst.getDefaultFillSurface());

				if (resultObsts.isEmpty())	// means no change was needed
					return;

				toRemove.add(obj);

				for (Pair<IObstruction, IHole> pair : resultObsts)
				{
					if (pair.v2 == null)
					{
						toAdd.add(pair);
					}
					else
					{
						// animated hole
						assert getCtrlBridge((ISignalSink) pair.v2) != null;

						toAdd.add(pair);
						// The animated hole leaves the object set. Its effect is carried by the
						// control connected to the piece below.
						toRemove.add((IPyroObject) pair.v2);
					}
				}
			});
		}

		threads.shutdown();
		try
		{
			// toRemove and toAdd are read only after every task has finished.
			threads.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		// Originals are removed before the pieces are added back.
		objs.removeAll(toRemove);

		// handle the ctrl logic
		final Map<Pair<ControlBridge, ControlBridge>, ControlBridge> newCtrls = new HashMap<>();
		for (Pair<IObstruction, IHole> p : toAdd)
		{
			IObstruction obst = p.v1;
			IHole hole = p.v2;

			if (hole != null)
			{
				ControlBridge holeCtrl = getCtrlBridge(hole);
				assert holeCtrl != null;

				ControlBridge obstCtrl = getCtrlBridge(obst);

				// Pieces with the same obstruction control and hole control share one generated
				// bridge. obstCtrl may be null.
				ControlBridge ctrl = newCtrls.computeIfAbsent(new Pair<>(obstCtrl, holeCtrl),
						(pair) ->
					{
						// For example, hole bridge "H1" gives "H1_invert", and with obstruction
						// bridge "O1" it gives "O1_and_H1_invert". The piece is driven by NOT(hole
						// signal), AND-ed with the obstruction's own signal when present.
						String bridgeName = String.format("%s_invert", holeCtrl.getName());
						IControl newLogic = new NotOp();
						newLogic.getInputPin().connect(holeCtrl.getInputPin().getConnections()
								.iterator().next());
						if (obstCtrl != null)
						{
							bridgeName = String.format("%s_and_%s",
									obstCtrl.getName(), bridgeName);
							AndOp and = new AndOp();
							and.getInputPin().connect(newLogic.getOutputPins().get(0));
							and.getInputPin().connect(obstCtrl.getInputPin().getConnections().iterator().next());
							newLogic = and;
						}
						ControlBridge ictrl = new ControlBridge(bridgeName);
						ictrl.getInputPin().connect(newLogic.getOutputPins().get(0));

						return ictrl;
					});

				// replace any previous connections
				obst.getInputPin().disconnectAll();
				obst.getInputPin().connect(ctrl.getOutputPins().get(0));
			}
			objs.add(obst);
		}
	}

	private static void refineMeshes(FDSRenderProps props, Set<IPyroObject> objs,
			Map<IPyroObject, IPyroObject> splitObjs)
	{
		try
		{
			// 0. make sure we have some refinements
			Collection<GridRefinement> refinements = theUtil.filter(objs, GridRefinement.class,
					APyroObject::isEnabled);
			// Without an enabled refinement, objs and splitObjs are left unchanged.
			if (refinements.isEmpty())
				return;

			// 1. find meshes
			Set<Grid> meshes = new LinkedIdentityHashSet<>(theUtil.filter(objs, Grid.class,
					APyroObject::isEnabled));

			// 2. recursive-partition per refinement
			RefinementZoneUtil.RefinementResults results = RefinementZoneUtil.refineMeshes(meshes, refinements,
					err -> {});

			// 3. meshes that were not split stay as they are
			for (Grid root : results.rootGrids())
			{
				RefinementZoneUtil.RefinementTree gridTree = results.getTree(root);
				// Unsplit meshes are removed only from this working set. They stay in objs, and
				// their dependents are untouched.
				if (gridTree.isLeaf() && gridTree.grid() == root)
					meshes.remove(root);
			}

			// 4. find the direct dependents of the split meshes
			//		(we will break their dependency and replace them)
			DepSnapshot snapshot = new DepSnapshot();
			snapshot.takeSnapshot(objs);

			for (Grid grid : meshes)
			{
				Set<IPyroObject> dependents = new LinkedIdentityHashSet<>();

				snapshot.findAllDependents(IDirectDependent.class, Predicates.alwaysTrue(),
						grid, (dep, link) ->
					{
						if (link == null)
						{	// should NEVER happen
							assert false;
							return;
						}

						switch (link)
						{
							case REQUIRED:
								assert false : "FDSRenderer.refineMeshes does not support " +
										"REQUIRED dependencies on meshes. You will need to add " +
										"special handling to refineMeshes";
								break;
							case STRONG:
								assert false : "FDSRenderer.refineMeshes does not support " +
										"STRONG dependencies on meshes. You will need to add " +
										"special handling to refineMeshes";
								break;
							case WEAK:
								// break the connection between dependent/mesh and clone the dependent
								if (dep instanceof IPyroObject)
								{
									IPyroObject pyroObj = (IPyroObject) dep;

									// Only WEAK dependents without dependents of their own are
									// replaced.
									if (snapshot.getDependents(pyroObj).isEmpty())
										dependents.add(pyroObj);
									else
										assert false : "FDSRenderer.refineMeshes does not " +
												"currently support having a mesh dependent also have " +
												"a dependent of its own in the data model. Add handling " +
												"when the need arises.";
								}
								else
								{
									assert false : "FDSRenderer.refineMeshes does not " +
											"dependencies on meshes that do not come from an IPyroObject. " +
											"You will need to add special handling to refineMeshes";
								}
								break;
						}
					});

				for (IPyroObject dep : dependents)
				{
					// replace the old dependent by a clone that no longer depends on the mesh
					objs.remove(dep);
					// The clone takes the place of the original, with its dependency on the split
					// mesh cleared to null.
					IPyroObject newDevc = (IPyroObject) dep.clone();
					((IDirectDependent) newDevc).taskReplaceDep(grid, null).run();
					objs.add(newDevc);

					// map the new dependent to the original
					splitObjs.put(newDevc, dep);
				}
			}

			// 5. record the parent->child relation of the splits
			{
				List<RefinementZoneUtil.RefinementTree> parents = results.streamParents().toList();
				for (RefinementZoneUtil.RefinementTree parent : parents)
				{
					for (RefinementZoneUtil.RefinementTree leaf : parent.branches())
					{
						// Only leaf branches are recorded, each mapped to its immediate parent
						// grid.
						if (leaf.isLeaf())
							splitObjs.put(leaf.grid(), parent.grid());
					}
				}
			}

			// 6. replace the original meshes
			objs.removeAll(meshes);
			// An unsplit root's only leaf is the root itself, so re-adding it to the identity set
			// changes nothing.
			for (Grid grid : results.rootGrids())
			{
				List<Grid> splitGrids = results.getTree(grid).streamLeaves().toList();
				objs.addAll(splitGrids);
			}
		}
		catch (InterruptedException e)
		{
			assert false; // should not happen
		}
	}

	protected static void write(File outDir, String filename, boolean writeGE1,
			Collection<? extends IPyroObject> objs) throws IOException
	{
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(
				new File(outDir, filename))))
		{
			// The INI writer gets the union of all grid bounds.
			AABox gridBounds = new AABox();
			for (Grid grid : Hierarchy.flatten(objs, Grid.class))
				gridBounds.add(grid.getBounds());

			INIWriter writer = new INIWriter(gridBounds);
			writer.write(out, writeGE1,
					PyroPrefs.getBoolean(PyroPrefs.RESULTS_DISPLAYGE1),
					!PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEVIEWS), objs);
		}
	}

	/**
	 * Write failures are only printed. The caller is not told.
	 */
	protected static void writeViews(File outDir, String filename, ViewList views)
	{
		try
		{
			ExportPyroViewsAction.writeViewsFile(new File(outDir, filename), views);
		}
		catch (IOException e)
		{
			// should never happen
			System.out.println(String.format("Could not write file: %s", filename));
		}
	}

	protected static void writeFloors(File outDir, String filename, FloorManager floors)
	{
		try
		{
			ExportPyroFloorsAction.writeFloorsFile(new File(outDir, filename), floors);
		}
		catch (IOException e)
		{
			// should never happen
			System.out.println(String.format("Could not write file: %s", filename));
		}
	}

	protected static Map<IImage, String> copyImages(MaterialDB texDB, File outDir,
			Collection<? extends IPyroObject> objs)
	{
		// Keyed by image identity, so an image shared by several surfaces is written once. Values
		// start as null and are filled with the written file name.
		Map<IImage, String> imgFNMap = new LinkedIdentityHashMap<>();

		for (Surface surf : theUtil.filter(objs, Surface.class))
		{
			Material ti = surf.getAppearance();

			if (ti != null)
			{
				Texture tex = ti.getAttributes().getTexture(MatChannel.DIFFUSE);
				if (tex != null)
					imgFNMap.put(tex.image, null);
			}
		}

		for (Map.Entry<IImage, String> entry : imgFNMap.entrySet())
		{
			IImage img = entry.getKey();
			String fn = writeImage(outDir, img.getFilename(), img);
			entry.setValue(fn);
		}
		return imgFNMap;
	}

	/**
	 * The output name is the base name of img.getFilename(). imgName is used only to build the
	 * alternate name. An existing file with equal content is not rewritten, and its name is
	 * returned.
	 */
	protected static String writeImage(File outDir, String imgName, IImage img)
	{
		File imageFile = new File(img.getFilename());
		String imageName = imageFile.getName();
		File outputImageFile = new File(outDir, imageName);
		int saveOptions = 1;

		if (!outputImageFile.exists())
		{
			System.out.printf("Saving image %s...", imageName);
			img.save(outputImageFile.getAbsolutePath(), saveOptions);
			System.out.println("Done");
		}
		else if (getWriteAlternateImage(img, outputImageFile))
		{
			// For example, "-123-256x128.png": the hash code can be negative, and an existing file
			// with that name is overwritten.
			String imageNameAlt = String.format("%d-%dx%d.png",
					imgName.hashCode(), img.getWidth(), img.getHeight());

			outputImageFile =
					new File(outDir, imageNameAlt);
			System.out.printf("A file called " +
					"\"%s\" already exists! Using alternate name \"%s\"%n",
					imageName,
					imageNameAlt);
			img.save(outputImageFile.getPath(), saveOptions);
			imageName = imageNameAlt;
		}


		return imageName;
	}

	/**
	 * checks if the image name given already exists in the project folder but is a
	 * different file from the argument
	 */
	private static boolean getWriteAlternateImage(IImage img, File outputImageFile)
	{
		String outPath = outputImageFile.getPath();

		// If loading fails, true is returned, so the image is written under the alternate name
		// rather than skipped.
		IStreamSrc src = FileSystem.INSTANCE.getStreamSrc(outPath, 3);
		try
		{
			Image img2 = Image.load(outPath, src);
			if (!img.makeHashable().equals(img2))
				return true;
			System.out.printf("Image \"%s\" already exists and is equal. Write skipped.%n",
					outputImageFile.getName());
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// use other name on error, so we're certain that our image is written out
			return true;
		}
	}

	/** Generates a default chid using the FDS input file name and scenario name, or a fallback name. */
	public static String generateChid(String fdsInputFileName, String scenarioName)
	{
		// CHID
		String chid = "fdschid";

		// if we have a valid fds input file name, we use that as our chid
		if (fdsInputFileName != null)
		{
			// If nothing is left after removing the extension and trimming, "fdschid" is kept.
			String fnChid = FilenameUtils.removeExtension(fdsInputFileName);
			fnChid = fnChid.trim();

			if (!fnChid.isEmpty())
				chid = fnChid;
		}

		// if we have a scenario name, append it to the chid
		if (scenarioName != null && !scenarioName.trim().isEmpty())
			chid += "-" + scenarioName.trim();

		// make sure the chid is ascii (if not, then we use its hash code)
		CharsetEncoder enc = StandardCharsets.US_ASCII.newEncoder();
		// A name that is not ASCII is replaced entirely by the unsigned decimal form of its hash,
		// at most 10 digits.
		if (!enc.canEncode(chid))
			chid = Integer.toUnsignedString(chid.hashCode());

		// conversion for chid format: replace all prohibited chars
		chid = chid.replaceAll("[. ]", "_");

		// we ensure chid maxes out at 50 characters
		final int maxLen = 50;
		// Truncation comes last, so replacements never push the chid past 50 characters.
		if (chid.length() > maxLen)
			chid = chid.substring(0, maxLen);

		assert isValidChid(chid);

		return chid;
	}

	/** Returns the default scenario string used for chid generation. */
	public static String getDefaultScenarioNameForChid(ScenarioList scenarios)
	{
		// only append the active scenario name if we have multiple scenarios to distinguish between
		if (scenarios.flatten().size() < 2)
			return null;
		return scenarios.getActive().getName();
	}

	/** Returns true if the chid is valid. Chid's must be ASCII characters, not empty
	 * and under 50 in length. */
	public static boolean isValidChid(String chid)
	{
		// A length of exactly 50 passes.
		return
				!Objects.isNull(chid) &&
				!chid.isEmpty() && 
				StandardCharsets.US_ASCII.newEncoder().canEncode(chid) &&
				chid.length() <= 50;
	}

	public static String getProperTitle(final String requestedTitle, final int MAX_TITLE_LENGTH)
	{
		// Null stays null. MAX_TITLE_LENGTH must not be negative, or substring throws.
		if (requestedTitle == null)
			return null;

		// trim leading/trailing whitespace
		String newTitle = requestedTitle.trim();

		// trim title to be under the max length
		if (newTitle.length() > MAX_TITLE_LENGTH)
			newTitle = newTitle.substring(0, MAX_TITLE_LENGTH);

		return newTitle;
	}

}
