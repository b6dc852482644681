/*
 * Converts imported BIM obstructions that carry a conversion type (slab, wall, door, window or
 * remove) into simplified model geometry, either replacing the sources or adding the results
 * beside them. actionPerformed gathers the eligible obstructions and shows the options dialog,
 * which writes into the shared static options. It then runs two progress phases. The first calls
 * createConvertedObjs for each source, which dispatches to the slab, wall or box builders that
 * read the source mesh. The second builds one composite task that selects the new objects and
 * rearranges the model tree; per-object failures collect in a warning report shown at the end.
 */
package eltabex.gui.actions;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.ImportType;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.DeletePreserveTask;
import eltabex.domain.tasks.ReplacePreserveTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.GenerateModelFromBIMDlg;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeneralPoly;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.IProxyGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Events;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SplitProgress;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

/**
 * A menu action working in one of two modes fixed at construction: on the current selection, or on
 * every obstruction in the model.
 */
public class GenerateModelFromBIMAction extends guiAction {
  private static final long serialVersionUID=1L;

  /**
   * True for the selection mode; it picks the label and tooltip, the source of candidate objects
   * and how often updateEnabled rescans.
   */
  private final boolean d_context;
  
  /**
   * Static, so every instance shares one options object, and a later run's dialog opens with the
   * choices last applied.
   */
  private static final GenFromBIMOpts d_opts=new GenFromBIMOpts();
  
  public GenerateModelFromBIMAction(boolean context) {
    super((context ?
           Intl.intl("Generate Model from BIM selection")+"..." :
           Intl.intl("Generate Model from BIM")+"...")
         );
    d_context=context;
    
    String tt=(context ?
            Intl.intl("Generates model elements from selected BIM objects.") :
            Intl.intl("Generates model elements from all imported BIM objects."));
    putValue(SHORT_DESCRIPTION, tt);
  }
  
  /**
   * In selection mode the candidate set is recomputed only when the selection changed; otherwise
   * every call rescans all obstructions and enables the action if at least one is convertible.
   */
  public void updateEnabled(PyroMod mediator, Events events, boolean selChanged) {
    if (d_context) {
      if (selChanged)
        setEnabled(!getAffectedObjs(mediator).isEmpty());
    } else {
      setEnabled(!getAffectedObjs(mediator).isEmpty());
    }
  }
  
  /**
   * Candidates are obstructions with a non-null import type other than IGNORE; REMOVE types are
   * included so they reach conversion, yield an empty list and get deleted when originals are not
   * kept.
   */
  private Collection<Obstruction> getAffectedObjs(PyroMod mediator) {
    Predicate<Obstruction> conversionAllowed=
            (Obstruction obst) -> (
                obst.getImportType() != null &&
                obst.getImportType() != ImportType.IGNORE);
    
    if (d_context)
      return mediator.getSelectionModel().flatten(Obstruction.class, conversionAllowed);
    else 
      return theUtil.filter(mediator.getObstructions().getDeepMembers(),
                                Obstruction.class, conversionAllowed);
  }
  
  /**
   * Collects IGNORE obstructions only so they can be reported; objects with a null import type are
   * neither converted nor reported.
   */
  private Collection<Obstruction> getSkippedObjs(PyroMod mediator) {
    Predicate<Obstruction> skipped=
            (Obstruction obst) -> obst.getImportType()==ImportType.IGNORE;
    
    if (d_context)
      return mediator.getSelectionModel().flatten(Obstruction.class, skipped);
    else 
      return theUtil.filter(mediator.getObstructions().getDeepMembers(),
                                Obstruction.class, skipped);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    PyroMod mediator=EltaBex.getApp().getMediator();

    // The candidate set is fixed before the dialog opens; types the user disables are filtered
    // later, inside generateGeom.
    Collection<Obstruction> bimObjects=getAffectedObjs(mediator);
    
    GenerateModelFromBIMDlg dlg=new GenerateModelFromBIMDlg(
              Application.getApp().getMainFrame(), d_opts
            );
    // Only a dialog result of 1 proceeds, after copying the dialog's choices into the shared
    // options; any other result leaves the model untouched.
    if (dlg.doModal()==1) {
      dlg.applyOpts(d_opts);
      
      // Three columns: the object and conversion-type infos that GenFromBIMWarning answers itself,
      // and info 0 for the reason, which that class hands to the base Warning as its message.
      WarningReport<GenFromBIMWarning> report=new WarningReport<>(
              GenFromBIMWarning.class,
              new int[] {
                GenFromBIMWarning.WARNINGINFO_OBJECT,
                GenFromBIMWarning.WARNINGINFO_IMPORT_TYPE,
                0
              },
              new String[] {
                Intl.intl("Object"),
                Intl.intl("BIM Conversion Type"),
                Intl.intl("Reason")
              },
              0
            );
      
      // Ignored objects are summarised: a single one is listed by name, several collapse into one
      // row such as "3 Objects", and none adds no row.
      Collection<Obstruction> skippedObjs=getSkippedObjs(mediator);
      if (skippedObjs.size()==1) {
        Obstruction onlySkipped=skippedObjs.iterator().next();
        report.addWarning(
                new GenFromBIMWarning(
                                onlySkipped.getName(), ImportType.IGNORE,
                                guiUtil.escapeHTML(Intl.intl("BIM Conversion Type set to <ignored>."))
                              )
                );
      } else if (!skippedObjs.isEmpty()) {
        report.addWarning(new GenFromBIMWarning(
                                String.format(Intl.intl("%d Objects"), skippedObjs.size()),
                                ImportType.IGNORE,
                                guiUtil.escapeHTML(Intl.intl("BIM Conversion Type set to <ignored>."))
                              ));
      }
      
      // Maps each source that converted without error to what it produced, possibly nothing;
      // sources whose conversion returned null never get an entry, so the later phase leaves them
      // as they are.
      LinkedIdentityHashMap<Obstruction,List<IPyroObject>> createdFromSource=new LinkedIdentityHashMap<>();
      // Flat list of every generated object, used only to select the results once the tree is
      // updated.
      List<IPyroObject> allCreated=new ArrayList<>();
      
      // First phase: progress is split into one step per candidate, and the step is taken before
      // the enabled-type check so skipped objects still advance the bar.
      Consumer<ITaskProgress> generateGeom=(ITaskProgress prog) -> {
        try (SplitProgress splitProg=prog.split(bimObjects.size())) {
          // Generate the geometry.
          for (Obstruction obst : bimObjects) {
            splitProg.incrementParent();

            // Disabled conversion types are skipped silently, with no warning row.
            if (!d_opts.isComponentEnabled(obst.getImportType()))
              continue;

            // The warning callback tags each failure reason with the source's name and conversion
            // type before adding it to the report.
            Collection<? extends IPyroObject> created=createConvertedObjs(
                    obst, d_opts,
                    (String reason) -> report.addWarning(
                        new GenFromBIMWarning(obst.getName(), obst.getImportType(), reason)
                      )
                  );
            // Null means the conversion failed and already reported why.
            if (created != null) {
              createdFromSource.computeIfAbsent(obst, (k) -> new ArrayList<>()).addAll(created);
              allCreated.addAll(created);
            }
          }
        }
      };
      
      // Second phase, run after generateGeom: all tree changes and the new selection go into one
      // composite task executed once at the end.
      Consumer<ITaskProgress> addToTree=(ITaskProgress prog) -> {
        try (SplitProgress splitProg=prog.split(bimObjects.size())) {
          // Replace existing objects and select new objects.
          CompositeTask<PyroMod> tsk=new SelectTask(mediator, allCreated);

          // Replace mode: a source that produced nothing is deleted, one product replaces it
          // directly, and several products are wrapped in a new group named after the source.
          if (!d_opts.getKeepOriginal()) {
            List<IPyroObject> originals=new ArrayList<>(createdFromSource.size());
            List<IPyroObject> replacements=new ArrayList<>(createdFromSource.size());
            List<IPyroObject> deletes=new ArrayList<>();

            for (Map.Entry<Obstruction,List<IPyroObject>> entry : createdFromSource.entrySet()) {
              splitProg.incrementParent();

              if (entry.getValue().isEmpty()) {
                // no substitutions were made.
                deletes.add(entry.getKey());
              } else if (entry.getValue().size()==1) {
                // one substitution was made: no new group.
                originals.add(entry.getKey());
                replacements.add(entry.getValue().getFirst());
              } else {
                // use a model composite to group the generated objects.
                ModelComposite group=new ModelComposite(entry.getKey().getName());
                group.addAll(entry.getValue());
                originals.add(entry.getKey());
                replacements.add(group);
              }
            }

            // The replacement task is queued ahead of the delete task inside the same composite.
            tsk.addTask(new ReplacePreserveTask(originals, replacements));
            tsk.addTask(new DeletePreserveTask(deletes));
          } else {
            // Keep mode: the group hierarchy above each source is copied, so new objects sit in
            // groups mirroring the original nesting while the originals stay put.
            ModelComposite root=mediator.getObstructions();
            List<IPyroObject> topLevel=new ArrayList<>();
            LinkedIdentityHashMap<IPyroObject,ModelComposite> groupFromParent=new LinkedIdentityHashMap<>();
            // Seeds the map so the root always resolves to itself.
            groupFromParent.put(root, root);

            // preserve grouping and selection when the original is to be kept.
            // Note that deletions will not occur; sources without generated
            // objects (e.g. ImportType.REMOVE) are skipped here.
            for (Map.Entry<Obstruction,List<IPyroObject>> entry : createdFromSource.entrySet()) {
              splitProg.incrementParent();

              // A source that produced nothing matches neither branch, so nothing is added for it.
              if (entry.getValue().size()==1) {
                // one substitution was made: copy the grouping hierarchy, but
                // we don't need a new group.
                ModelComposite newParent=duplicateBranch(root, entry.getKey(),
                                                topLevel, groupFromParent);
                // Items bound for the root are gathered in topLevel and added in one step by the
                // AddTask; duplicated deeper groups already hang beneath one of those items.
                if (newParent==root)
                  topLevel.addAll(entry.getValue());
                else
                  newParent.addAll(entry.getValue());
              } else if (entry.getValue().size() > 1) {
                // group the substituted objects, and copy the grouping hierarchy.
                ModelComposite newParent=duplicateBranch(root, entry.getKey(),
                                                topLevel, groupFromParent);
                ModelComposite group=new ModelComposite(entry.getKey().getName());
                group.addAll(entry.getValue());
                
                if (newParent==root)
                  topLevel.add(group);
                else
                  newParent.add(group);
              }
            }

            // A single add task attaches every top-level new object and top-level duplicated group
            // to the root.
            tsk.addTask(new AddTask<>(root, topLevel));
          }

          mediator.getTaskManager().exec(tsk, Intl.intl("Generate Model from BIM"));
        }
      };
      
      TaskProgress progress=new TaskProgress();
      guiProgressMonitor progressMonitor=new guiProgressMonitor(
                                          Application.getApp().getMainFrame(),
                                          Intl.intl("Generating Model"), true,
                                          progress
                                        );
      try {
        // Runs both phases under the modal monitor; cancellation returns without showing warnings,
        // and any other failure is rethrown unchecked.
        progressMonitor.exec( () -> progress.split(generateGeom, addToTree) );
      } catch (CancellationException ce) {
        return; // user cancelled; no need for warning dlg.
      } catch (ExecutionException ee) {
        throw new RuntimeException(ee);
      }
      
      // The dialog appears only if at least one reason was recorded; a failed source has no map
      // entry, so it is never replaced or deleted.
      if (!report.isEmpty()) {
        WarningDlg<GenFromBIMWarning> warningDlg=new WarningDlg<>(
                    Application.getApp().getMainFrame(),
                    Intl.intl("Did not Convert Some Imported Objects"),
                    Intl.intl("The following imported objects could not be converted to simplified model types. Their originals have not been modified."),
                    report,
                    1, WarningDlg.Severity.WARNING
                  );
        warningDlg.doModal();
      }
    }
  }
  
  
  
  /**
   * Returns the copy of original's parent group, creating copies up the chain as needed and
   * recording each in groupFromParent so siblings share one copy. Example: a source in group B
   * inside group A inside the root finds B unmapped and recurses to A, whose parent is the root;
   * A' goes into topLevel, B' is added to A', and B' is returned. The next source in B gets B'
   * straight from the map.
   */
  private static ModelComposite duplicateBranch(
          ModelComposite root,
          IPyroObject original,
          List<IPyroObject> topLevel,
          Map<IPyroObject,ModelComposite> groupFromParent) {
    IPyroObject parent=original.getParent();
    // A null parent is treated like the root, so an unparented source's products go to the top
    // level.
    if (parent==root || parent==null)
      return root;
    else if (groupFromParent.containsKey(parent))
      return groupFromParent.get(parent);
    else {
      ModelComposite grandparent=duplicateBranch(root, parent, topLevel, groupFromParent);

      ModelComposite createdGroup=new ModelComposite();
      // The copy takes the original group's name only when the parent exposes one through INamed;
      // otherwise it keeps ModelComposite's default.
      if (parent instanceof INamed) {
        INamed parentNamed=(INamed)parent;
        createdGroup.setName(parentNamed.getName());
      }
      // The map is keyed by the original parent, not the copy, because later calls look up
      // originals.
      groupFromParent.put(parent, createdGroup);

      if (grandparent==root)
        topLevel.add(createdGroup);
      else
        grandparent.add(createdGroup);
      return createdGroup;
    }
  }    
  
  
  
  /**
   * Returns the generated objects, an empty list for REMOVE, or null after reporting a reason
   * through addWarning. Any exception is turned into a generic warning and a null result, so one
   * bad object does not stop the batch.
   */
  private Collection<? extends IPyroObject> createConvertedObjs(
          Obstruction source,
          GenFromBIMOpts opts,
          Consumer<String> addWarning) {
    assert(source.getImportType() != ImportType.IGNORE);
    
    try {
      return switch (source.getImportType()) {
      // IGNORE is listed alongside REMOVE, but getAffectedObjs never passes such objects here.
      case ImportType.IGNORE, ImportType.REMOVE ->
        List.of();
      // A slab becomes one extruded polygon given the source's dominant surface and colour; holes
      // remain allowed in it.
      case ImportType.SLAB -> {
        Pair<Surface,Color> surfaceColor=getMainSurfaceAndColor(source);
        Collection<IGeomNode> slabGeoms=createSlabGeoms(source, addWarning);
        if (slabGeoms==null)
          yield null;
        else
          yield createConvertedObstructions(source, slabGeoms, surfaceColor, false);
      }
      case ImportType.WALL -> {
        Pair<Surface,Color> surfaceColor=getMainSurfaceAndColor(source);
        Collection<IGeomNode> wallGeoms=createWallGeoms(source, addWarning);
      
        if (wallGeoms==null)
          yield null;
        else
          yield createConvertedObstructions(source, wallGeoms, surfaceColor, false);
      }
      // A door yields two boxes fitted to the vertices of faces using the dominant surface: an
      // obstruction with holes disallowed, and a hole thickened along its thinnest axis. Example:
      // the 500% default gives 5.0, so a door 0.05 deep gains 0.25 on each side and its hole spans
      // 0.55.
      case ImportType.DOOR -> {
        Pair<Surface,Color> surfaceColor=getMainSurfaceAndColor(source);

        Predicate<Integer> allowIx=getVerticesOnSurface(source, surfaceColor.v1);
        Collection<IGeomNode> obstGeoms=createAABoxGeoms(source, allowIx, 0.0, addWarning);
        if (obstGeoms==null)
          yield null;
        Collection<IGeomNode> holeGeoms=createAABoxGeoms(
                source, allowIx, opts.getThickenDoors().getValue(NonSI.PERCENT)/100.0,
                addWarning
              );
        if (holeGeoms==null)
          yield null;

        // Obstructions come first in the result, then holes, all under the same source entry.
        yield Stream.concat(
                         createConvertedObstructions(source, obstGeoms, surfaceColor, true).stream(),
                         createConvertedHoles(source, holeGeoms, surfaceColor.v2).stream()
                    ).collect(Collectors.toList());
      }
      // Same as the door case but thickened by the window setting.
      case ImportType.WINDOW -> {
        Pair<Surface,Color> surfaceColor=getMainSurfaceAndColor(source);
        
        Predicate<Integer> allowIx=getVerticesOnSurface(source, surfaceColor.v1);
        Collection<IGeomNode> obstGeoms=createAABoxGeoms(source, allowIx, 0.0, addWarning);
        if (obstGeoms==null)
          yield null;
        Collection<IGeomNode> holeGeoms=createAABoxGeoms(
                source, allowIx, opts.getThickenWindows().getValue(NonSI.PERCENT)/100.0,
                addWarning
              );
        if (holeGeoms==null)
          yield null;

        yield Stream.concat(
                      createConvertedObstructions(source, obstGeoms, surfaceColor, true).stream(),
                      createConvertedHoles(source, holeGeoms, surfaceColor.v2).stream()
                    ).collect(Collectors.toList());
      }
      };
    } catch (Exception e) {
      addWarning.accept(Intl.intl("Unknown error converting object."));
      return null;
    }
  }
  
  /**
   * Each geometry gets a clone of the source, so unchanged properties carry over, with one surface
   * and colour applied. The BIM and object types are cleared and the import type set to IGNORE, so
   * a later run does not pick the result up as a conversion candidate.
   */
  private static Collection<Obstruction> createConvertedObstructions(
          Obstruction source,
          Collection<IGeomNode> geoms,
          Pair<Surface,Color> surfaceColor,
          boolean disableHoles) {
    return geoms.stream().map(geom -> {
                 Obstruction obst=(Obstruction)source.clone();
                 obst.setGeom(geom);
                 obst.setSurfaces(new Surface[] {surfaceColor.v1});
                 obst.setColors(surfaceColor.v2);
                 obst.setBIMType(BIMType.UNKNOWN);
                 obst.setObjectType(null);
                 obst.setImportType(ImportType.IGNORE);
                 if (disableHoles)
                   obst.setOptions(4, false); // disallow holes in the obstruction
                 return obst;
               })
               .collect(Collectors.toList());
  }
  
  /**
   * Holes are built fresh rather than cloned; only the name, description and the dominant colour
   * come from the source.
   */
  private static Collection<Hole> createConvertedHoles(
          Obstruction source,
          Collection<IGeomNode> geoms,
          Color color) {
    return geoms.stream().map(geom -> {
                 Hole hole=new Hole(source.getName(), geom);
                 hole.setDesc(source.getDesc());
                 hole.setColors(color);
                 return hole;
               })
               .collect(Collectors.toList());
  }
  
  
  
  
  /**
   * Fits one oriented box around the allowed vertices. The box lives in a local frame and a
   * transform places it, so a rotated door or window stays rotated; fails with null if the
   * geometry is not a mesh or looks curved.
   */
  private static Collection<IGeomNode> createAABoxGeoms(
          Obstruction obst, 
          Predicate<Integer> allowIx,
          double thickenPercent,
          Consumer<String> addWarning) {
    Mesh mesh=getAsMesh(obst.getGeom());
    if (mesh==null) {
      addWarning.accept(Intl.intl("Geometry is not a mesh."));
      return null;
    }
    
    Pair<AABox,Matrix4d> bounds=orientedBounds(mesh, allowIx, thickenPercent, addWarning);
    if (bounds==null)
      return null;
    
    IGeom geom=new AABoxGeom(bounds.v1.getMin(), bounds.v1.getMax());
    TransformInfo xform=new TransformInfo(bounds.v2);
    
    return List.of(GeomNodeUtil.newNode(geom).transform(xform));
  }
  
  
  /**
   * The mesh is read as prims of nvpp consecutive indices. Vertical edges mark the lower vertices
   * and the extrusion height, bottom faces give the boundary edges, and those edges are walked
   * into loops. The loop with the largest perimeter becomes the outer boundary and the others its
   * holes.
   */
  private static Collection<IGeomNode> createSlabGeoms(
          Obstruction obst,
          Consumer<String> addWarning) {
    Mesh mesh=getAsMesh(obst.getGeom());
    if (mesh==null) {
      addWarning.accept(Intl.intl("Geometry is not a mesh."));
      return null;
    }
    
    final int nvpp=mesh.getNumVertsPerPrim();
    
    // find which vertices are on the lower portion of the mesh.
    // The slab is treated as two flat surfaces, each of which may have
    // multiple layers of polygons.
    Set<Integer> lowerVertices=new HashSet<>(mesh.vertices.length);
    double extrusionDist=0;
    
    // An edge counts as vertical when its endpoints share x and y within 1e-9; its lower endpoint
    // is marked, and the longest such edge sets the extrusion height. For equal z the current
    // vertex is the one marked.
    for (int i=0; i < mesh.indices.length; i += nvpp) {
      int previx=mesh.indices[i+nvpp-1];
      for (int m=0; m < nvpp; m++) {
        int currix=mesh.indices[i+m];
        Point3d prevp=mesh.vertices[previx];
        Point3d currp=mesh.vertices[currix];
        
        if (Util3D.to2d(currp).epsilonEquals(Util3D.to2d(prevp), 1e-9)) {
          if (currp.z > prevp.z) {
            lowerVertices.add(previx);
            extrusionDist=Math.max(extrusionDist, currp.z-prevp.z);
          } else {
            lowerVertices.add(currix);
            extrusionDist=Math.max(extrusionDist, prevp.z-currp.z);
          }
        }
        previx=currix;
      }
    }
    
    // count up how many times each edge of the bottom polygons appears.
    HashMap<UnorderedPair<Integer,Integer>,Integer> edgeCounts=new HashMap<>();
    
    // A face is a bottom face only if every one of its vertices was marked lower.
    for (int i=0; i < mesh.indices.length; i += nvpp) {
      boolean isBottom=true;
      for (int m=0; m < nvpp; m++) {
        int ix=mesh.indices[i+m];
        if (!lowerVertices.contains(ix)) {
          isBottom=false;
          break;
        }
      }

      if (!isBottom) continue;
      
      int previx=mesh.indices[i+nvpp-1];
      for (int n=0; n < nvpp; n++) {
        int currix=mesh.indices[i+n];
        // Edges are unordered pairs, so a shared edge traversed in opposite directions by two
        // faces counts twice.
        edgeCounts.merge(new UnorderedPair<>(previx, currix), 1, (edge,count) -> count+1);
        previx=currix;
      }
    }
    
    // edges that only appear once identify looping edges around the slab.
    Map<Integer,UnorderedPair<Integer,Integer>> outerEdges=new HashMap<>(edgeCounts.size());
    for (Map.Entry<UnorderedPair<Integer,Integer>,Integer> pair : edgeCounts.entrySet()) {
      if (pair.getValue()==1) {
        UnorderedPair<Integer,Integer> edge=pair.getKey();
        // Builds each boundary vertex's two neighbours: the first edge stores (n, n), the second
        // merges into (first, second). Example: boundary edges 1-2 and 2-3 leave vertex 2 with (1,
        // 3) or (3, 1), depending on which comes first.
        outerEdges.merge(edge.v1, new UnorderedPair<>(edge.v2,edge.v2), (prev,curr) -> new UnorderedPair<>(prev.v1,curr.v1));
        outerEdges.merge(edge.v2, new UnorderedPair<>(edge.v1,edge.v1), (prev,curr) -> new UnorderedPair<>(prev.v1,curr.v1));
      }
    }
    
    // march around the edges to pick out all separate loops of the slab.
    List<Pair<List<Point3d>,Double>> loops=new ArrayList<>();
    // Each pass starts at any remaining lower vertex and steps to a neighbour not yet visited
    // until both are used, then closes the loop back to its start for the perimeter.
    while (!lowerVertices.isEmpty()) {
      Integer ix=lowerVertices.iterator().next();
      lowerVertices.remove(ix);
      
      double perimeter=0;
      List<Point3d> loop=new ArrayList<>();
      loop.add(mesh.vertices[ix]);
      
      do {
        UnorderedPair<Integer,Integer> p=outerEdges.get(ix);
        // A lower vertex with no boundary edge, such as one inside the bottom face, has no
        // neighbour entry, and the slab is rejected.
        if (p==null) {
          addWarning.accept(Intl.intl("Repeated edge in geometry."));
          return null;
        } else if (lowerVertices.contains(p.v1)) {
          perimeter += mesh.vertices[ix].distance(mesh.vertices[p.v1]);
          ix=p.v1;
          loop.add(mesh.vertices[ix]);
          lowerVertices.remove(ix);
        } else if (lowerVertices.contains(p.v2)) {
          perimeter += mesh.vertices[ix].distance(mesh.vertices[p.v2]);
          ix=p.v2;
          loop.add(mesh.vertices[ix]);
          lowerVertices.remove(ix);
        } else {
          perimeter += mesh.vertices[ix].distance(loop.getFirst());
          ix=null;
        }
      } while (ix != null);
      
      loops.add(new Pair<>(loop,perimeter));
    }
    
    // make loop with greatest perimeter into the main one.
    int maxLoopIx=0;
    int totalPoints=0;
    for (int j=0; j < loops.size(); j++) {
      Pair<List<Point3d>,Double> loop=loops.get(j);
      totalPoints += loop.v1.size();
      if (loop.v2 > loops.get(maxLoopIx).v2)
        maxLoopIx=j;
    }
    // Swapping the largest loop to index 0 makes it the polygon's first ring, with the remaining
    // loops after it.
    Pair<List<Point3d>,Double> tempLoop=loops.getFirst();
    loops.set(0, loops.get(maxLoopIx));
    loops.set(maxLoopIx, tempLoop);
    
    // now create the polygon.
    int[] loopOffsets=new int[loops.size()];
    List<Point3d> polyPoints=new ArrayList<>(totalPoints);
    for (int k=0; k < loops.size(); k++) {
      // Offsets mark where each loop starts in the packed point list; loops of 4 and 3 points give
      // offsets 0 and 4.
      loopOffsets[k]=polyPoints.size();
      polyPoints.addAll(loops.get(k).v1);
    }
    
    IPolygon polygon=new GeneralPoly(polyPoints, loopOffsets);
    // The polygon keeps the lower vertices' 3D positions and is extruded straight up by the
    // tallest vertical edge found.
    ExtrudedPoly extrusion=new ExtrudedPoly(polygon, new Vector3d(0,0,extrusionDist));
    return List.of(GeomNodeUtil.newNode(extrusion));
  }
  
  
  /**
   * Fits an oriented box to the whole mesh and turns it into a wall along the box's longer
   * horizontal side, with the shorter side as thickness and the box height as height. Example: a 4
   * by 0.2 footprint runs along the 4-unit side with thickness 0.2.
   */
  private static Collection<IGeomNode> createWallGeoms(
          Obstruction obst,
          Consumer<String> addWarning) {
    Mesh mesh=getAsMesh(obst.getGeom());
    if (mesh==null) {
      addWarning.accept(Intl.intl("Geometry is not a mesh."));
      return null;
    }
    
    Pair<AABox,Matrix4d> bounds=orientedBounds(mesh, Predicates.alwaysTrue(), 0.0, addWarning);
    if (bounds==null)
      return null;
    
    // which two faces are bigger? When the wall is of uniform thickness, all
    // faces should be rectangle-like, so this is meaningful.
    if (bounds.v1.getWidth() > bounds.v1.getDepth()) {
      // The run goes between the points from mmm() and Mmm(), mapped into model space by the
      // bounds transform.
      Point3d p1=bounds.v1.mmm();
      bounds.v2.transform(p1);
      Point3d p2=bounds.v1.Mmm();
      bounds.v2.transform(p2);
      ICurve curve=new LineSeg(p1, p2);
      
      WallGeom wallGeom=new WallGeom(
              curve, WallGeom.Alignment.LEFT, bounds.v1.getDepth(),
              bounds.v1.getHeight(), 0);
      return List.of(GeomNodeUtil.newNode(wallGeom));
    } else {
      // When depth is not smaller than width, the run goes from the mMm() point to the mmm() point
      // instead, with the width as thickness.
      Point3d p1=bounds.v1.mMm();
      bounds.v2.transform(p1);
      Point3d p2=bounds.v1.mmm();
      bounds.v2.transform(p2);
      ICurve curve=new LineSeg(p1, p2);
      
      WallGeom wallGeom=new WallGeom(
              curve, WallGeom.Alignment.LEFT, bounds.v1.getWidth(),
              bounds.v1.getHeight(), 0);
      return List.of(GeomNodeUtil.newNode(wallGeom));
    }
  }
  
  
  /**
   * Flattens the node and reads its local geometry; a proxy is collapsed to its base first.
   * Anything that is not a Mesh yields null, which callers report as not a mesh.
   */
  private static Mesh getAsMesh(IGeomNode geomNode) {
    IGeom localGeom=geomNode.flatten().getLocalGeom();
    
    if (localGeom instanceof IProxyGeom) {
      IProxyGeom proxy=(IProxyGeom)localGeom;
      localGeom=proxy.collapse().getBase();
    }
    
    if (localGeom instanceof Mesh)
      return (Mesh)localGeom;
    else
      return null;
  }
  
  
  
  /**
   * Projects every allowed vertex onto the xy plane and bounds it with the four corners from
   * Util2D.getMinimumBoundingBox. The z range of the same vertices gives the height. The result is
   * a box with one corner at the origin plus a rotation and translation placing it over the mesh.
   */
  private static Pair<AABox,Matrix4d> orientedBounds(
          Mesh mesh,
          Predicate<Integer> allowIx,
          double thickenPercent,
          Consumer<String> addWarning) {
    List<Point2d> flattened=new ArrayList<>(mesh.vertices.length);
    double minZ=Double.POSITIVE_INFINITY, maxZ=Double.NEGATIVE_INFINITY;
    
    int nvpp=mesh.getNumVertsPerPrim();
    
    // Vertices are taken once per index occurrence, so shared vertices repeat; this does not
    // change the bounds or the z range.
    for (int i=0; i < mesh.indices.length; i++) {
      if (allowIx.test(mesh.indices[i])) {
        Point3d point=mesh.vertices[mesh.indices[i]];
        minZ=Math.min(minZ, point.z);
        maxZ=Math.max(maxZ, point.z);
        flattened.add(new Point2d(point.x, point.y));
      }
    }
    
    Point2d[] flatOBB=Util2D.getMinimumBoundingBox(flattened);
    
    int outOfLineEdges=0;
    // A point lies on a side when its squared xy distance to that side is at most 1e-4, that is,
    // within 0.01.
    TriFunction<Point3d,Point2d,Point2d,Boolean> isOnSide=(pt,segStart,segEnd) -> {
      double distSq=Inter2D.distSqToNearestPtOnLineSeg(
              segStart.x, segStart.y, segEnd.x, segEnd.y,
              pt.x, pt.y);
      return distSq <= 1e-4;
    };
    
    // count top edges whose endpoints lie off every side of the bounding box.
    for (int i=0; i < mesh.indices.length; i += nvpp) {
      int prevIx=mesh.indices[i+nvpp-1];
      for (int m=0; m < nvpp; m++) {
        int currIx=mesh.indices[i+m];
        
        if (allowIx.test(currIx) && allowIx.test(prevIx)) {
          Point3d prevPt=mesh.vertices[prevIx];
          Point3d currPt=mesh.vertices[currIx];

          if (currPt.z >= maxZ && prevPt.z >= maxZ &&
              !isOnSide.apply(currPt, flatOBB[0], flatOBB[1]) &&
              !isOnSide.apply(currPt, flatOBB[1], flatOBB[2]) &&
              !isOnSide.apply(currPt, flatOBB[2], flatOBB[3]) &&
              !isOnSide.apply(currPt, flatOBB[3], flatOBB[0]) && 
              !isOnSide.apply(prevPt, flatOBB[0], flatOBB[1]) &&
              !isOnSide.apply(prevPt, flatOBB[1], flatOBB[2]) &&
              !isOnSide.apply(prevPt, flatOBB[2], flatOBB[3]) &&
              !isOnSide.apply(prevPt, flatOBB[3], flatOBB[0]))
            outOfLineEdges++;
        }
        prevIx=currIx;
      }
    }
    
    // More than ten such edges rejects the object as curved.
    if (outOfLineEdges > 10) {
      addWarning.accept(Intl.intl("Object geometry is curved."));
      return null;
    }
    
    // two adjacent edges of the flattened bounding box.
    Vector2d extent1=new Vector2d();
    // The two extents run from corner 1 to corner 0 and from corner 2 to corner 1; their lengths
    // become the local width and depth.
    extent1.sub(flatOBB[0], flatOBB[1]);
    Vector2d extent2=new Vector2d();
    extent2.sub(flatOBB[1], flatOBB[2]);
    
    double width=extent1.length();
    double depth=extent2.length();
    double height=maxZ-minZ;
    
    final Vector3d thicknessAdded;
    // Thickening goes on the strictly smallest dimension, with ties going to height. Example:
    // width 0.1, depth 1, height 2 and factor 5 give (0.5, 0, 0), so the box runs from (-0.5, 0,
    // 0) to (0.6, 1, 2).
    if (width < depth && width < height)
      thicknessAdded=new Vector3d(width*thickenPercent, 0, 0);
    else if (depth < width && depth < height)
      thicknessAdded=new Vector3d(0, depth*thickenPercent, 0);
    else
      thicknessAdded=new Vector3d(0, 0, height*thickenPercent);
    
    AABox box=new AABox(
            new Point3d(Util3D.negate(thicknessAdded)),
            Util3D.add(new Point3d(width, depth, height), thicknessAdded));
    
    // The unit extents become the x and y columns of the rotation and world up its z column.
    extent1.normalize();
    extent2.normalize();
    
    Vector3d basisX=new Vector3d(extent1.x, extent1.y, 0);
    Vector3d basisY=new Vector3d(extent2.x, extent2.y, 0);
    Vector3d basisZ=new Vector3d(0,0,1);
    
    Matrix3d rotMatrix=new Matrix3d();
    rotMatrix.setColumn(0, basisX);
    rotMatrix.setColumn(1, basisY);
    rotMatrix.setColumn(2, basisZ);
    
    Matrix4d xform=new Matrix4d();
    xform.setIdentity();
    xform.setRotation(rotMatrix);
    // Because width times basisX equals corner 0 minus corner 1, and depth times basisY equals
    // corner 1 minus corner 2, the offset works out to corner 2 raised to minZ, which is where the
    // local origin lands.
    Vector3d offset=new Vector3d(flatOBB[0].x, flatOBB[0].y, 0);
    offset.add(Util3D.scale(basisX, -width));
    offset.add(Util3D.scale(basisY, -depth));
    offset.add(Util3D.scale(basisZ, minZ));
    xform.setTranslation(offset);
    
    return new Pair<>(box, xform);
  }
  
  
  /**
   * With one surface and one colour they are returned directly. Otherwise each face's polygon area
   * is summed per surface (by identity) and per colour (by equality), and the largest totals win.
   * A list of length one is not tallied and its sole entry is kept.
   */
  private static Pair<Surface,Color> getMainSurfaceAndColor(Obstruction obst) {
    Surface[] surfaces=obst.getSurfaces();
    Color[] colors=obst.getColors();

    if (surfaces.length==1 && colors.length==1) {// easy.
      return new Pair<>(surfaces[0], colors[0]);
    } else {
      // take color & surface that cover the most area in obj.
      IdentityHashMap<Surface,Double> surfaceAreas=new IdentityHashMap<>();
      HashMap<Color,Double> colorAreas=new HashMap<>();
      BiConsumer<Integer,Double> addArea;

      if (surfaces.length > 1 && colors.length > 1) {
        addArea=(fix,area) -> {
          surfaceAreas.merge(surfaces[fix], area, Double::sum);
          colorAreas.merge(colors[fix], area, Double::sum);
        };
      } else if (surfaces.length > 1) {
        addArea=(fix,area) -> {
          surfaceAreas.merge(surfaces[fix], area, Double::sum);
        };
      } else {
        addArea=(fix,area) -> {
          colorAreas.merge(colors[fix], area, Double::sum);
        };
      }
      
      // Face indexes advance for every prim of type 1 even when it is not a polygon, keeping them
      // aligned with the surfaces and colours arrays; non-polygon faces add no area.
      AtomicInteger faceIx=new AtomicInteger();
      obst.getGeom().getAll((primitive,ctmt) -> {
        IPrimitive obj=(IPrimitive)primitive;
        if (obj.getPrimType()==1) {
          int fix=faceIx.getAndIncrement();
          if (obj instanceof IPolygon) {
            IPolygon polygon=(IPolygon)obj;
            addArea.accept(fix,polygon.getArea());
          }
        }
      });
      
      // If nothing was tallied, entry 0 is the answer; on equal totals the first entry reached in
      // map order wins. Example: faces of area 2, 3 and 4 on surfaces A, B, A give A 6 against B
      // 3.
      Surface maxSurface=surfaces[0];
      double maxSurfaceArea=0;
      for (Map.Entry<Surface,Double> surfaceArea : surfaceAreas.entrySet()) {
        if (surfaceArea.getValue() > maxSurfaceArea) {
          maxSurfaceArea=surfaceArea.getValue();
          maxSurface=surfaceArea.getKey();
        }
      }
      Color maxColor=colors[0];
      double maxColorArea=0;
      for (Map.Entry<Color,Double> colorArea : colorAreas.entrySet()) {
        if (colorArea.getValue() > maxColorArea) {
          maxColorArea=colorArea.getValue();
          maxColor=colorArea.getKey();
        }
      }
      
      return new Pair<>(maxSurface, maxColor);
    }
  }
  
  
  /**
   * Returns a test over vertex indexes that passes for vertices used by any prim whose surface is
   * the given one. Prim k takes surfaces[k], so with nvpp 3, index 6 starts prim 2. Non-mesh
   * geometry passes nothing, and a single surface passes all or nothing.
   */
  private static Predicate<Integer> getVerticesOnSurface(Obstruction obst, Surface surface) {
    Mesh mesh=getAsMesh(obst.getGeom());
    if (mesh==null)
      return Predicates.alwaysFalse();
    
    Surface[] surfaces=obst.getSurfaces();
    
    if (surfaces.length==1) {
      return Predicates.always(surfaces[0]==surface);
    } else {
      Set<Integer> vertices=new HashSet<>();
      int nvpp=mesh.getNumVertsPerPrim();

      for (int i=0; i < mesh.indices.length; i += nvpp) {
        if (surfaces[i/nvpp]==surface) {
          for (int m=0; m < nvpp; m++) {
            int ix=mesh.indices[i+m];
            vertices.add(ix);
          }
        }
      }
      return vertices::contains;
    }
  }
  
  
  /**
   * Options the dialog edits and the action reads: keep originals, which conversion types are
   * enabled, and the door and window thickening percentages.
   */
  public static class GenFromBIMOpts {
    private boolean d_keepOriginal=false;
    /**
     * Every import type starts enabled, including IGNORE and REMOVE.
     */
    private final Set<ImportType> d_enabledComponents=new HashSet<>(Arrays.asList(ImportType.values()));
    /**
     * Stored as percentages; 500% becomes a factor of 5.0 once createConvertedObjs divides by 100.
     */
    private UnitDouble d_thickenDoors=new UnitDouble(500, NonSI.PERCENT);
    private UnitDouble d_thickenWindows=new UnitDouble(500, NonSI.PERCENT);
    
    public boolean getKeepOriginal() {
      return d_keepOriginal;
    }
    public void setKeepOriginal(boolean value) {
      d_keepOriginal=value;
    }
    
    public boolean isComponentEnabled(ImportType type) {
      return d_enabledComponents.contains(type);
    }
    public void setComponentEnabled(ImportType type, boolean enabled) {
      if (enabled)
        d_enabledComponents.add(type);
      else
        d_enabledComponents.remove(type);
    }
    
    public UnitDouble getThickenDoors() {
      return d_thickenDoors;
    }
    public void setThickenDoors(UnitDouble thickenDoors) {
      d_thickenDoors=thickenDoors;
    }
    
    public UnitDouble getThickenWindows() {
      return d_thickenWindows;
    }
    public void setThickenWindows(UnitDouble thickenWindows) {
      d_thickenWindows=thickenWindows;
    }
  }

  
  
  /**
   * One report row: the object label and conversion type come from this class, while the reason is
   * passed to the base Warning as its message.
   */
  private static class GenFromBIMWarning extends Warning {
    public static final int WARNINGINFO_OBJECT=2;
    public static final int WARNINGINFO_IMPORT_TYPE=3;
    
    private final String d_object;
    private final ImportType d_importType;
    
    public GenFromBIMWarning(String object, ImportType importType, String reason) {
      super(reason, "");
      d_object=object;
      d_importType=importType;
    }
    
    /**
     * Info ids 2 and 3 match the columns configured in actionPerformed, and both values are
     * HTML-escaped; other ids go to the base class.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Comparable getWarningInfo(int type) {
      switch (type) {
      case WARNINGINFO_OBJECT:
        return guiUtil.escapeHTML(d_object);
      case WARNINGINFO_IMPORT_TYPE:
        return guiUtil.escapeHTML(d_importType.name);
      default:
        return super.getWarningInfo(type);
      }
    }
  }
}
