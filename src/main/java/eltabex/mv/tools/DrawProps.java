package eltabex.mv.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.GridRefinement;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.particle.Particle;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * The settings of the drawing tools, shared by all of them, and how a drawn geometry becomes a model object.
 */
public class DrawProps {

    public enum GeomSpace { S1D, S2D, S3D }

    /** The kinds of model object a drawing becomes (MESH_SPLIT: none, the drawn planes split the selected meshes). */
    public enum ObjType {
        OBSTRUCTION, HOLE, VENT, MESH, MESH_REFINEMENT, INIT_REGION, PART_CLOUD, PLANAR_SLICE, VOLUME_SLICE, HVAC_DUCT, MESH_SPLIT
    }

    /** the dimension of what the current tool draws */
    public static final TypedProp<GeomSpace> GEOM_SPACE = TypedProps.newProp("GEOM_SPACE", GeomSpace.S3D);

    /** the height of drawn boxes and walls */
    public static final TypedProp<UnitDouble> HEIGHT = TypedProps.newProp("HEIGHT", new UnitDouble(1.0, Geometry.LU));

    /** the thickness of walls and the (signed) extrusion of slabs */
    public static final TypedProp<UnitDouble> THICKNESS = TypedProps.newProp("THICKNESS", new UnitDouble(0.2, Geometry.LU));

    /** the cell size of drawn meshes */
    private static final double MESH_CELL = 0.2;

    private final Map<TypedProp<?>, Object> d_values = new HashMap<>();

    private final List<ChangeListener> d_listeners = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> T get(TypedProp<T> key) {

        Object v = d_values.get(key);
        return v != null ? (T) v : key.defVal;
    }

    public <T> void set(TypedProp<T> key, T value) {

        if (Objects.equals(get(key), value)) {
            return;
        }
        d_values.put(key, value);
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : new ArrayList<>(d_listeners)) {
            l.stateChanged(e);
        }
    }

    public void addChangeListener(ChangeListener l) {

        d_listeners.add(l);
    }

    /** @return a new object of the kind type, outside the model, with the drawn geometry; null for MESH_SPLIT */
    public IPyroGeomSrc newObject(ObjType type, IGeomNode geom) {

        PyroMod mod = EltaBex.getApp().getMediator();
        Surface surf = mod.getSurfaceMgr().getDefaultSurfaceObj();
        AABox box = geom.getBoundingBox();
        return switch (type) {
            case OBSTRUCTION -> new Obstruction(name(mod, Obstruction.class), geom, surf);
            case HOLE -> new Hole(name(mod, Hole.class), geom);
            case VENT -> new Vent(name(mod, Vent.class), geom, surf);
            case MESH -> new Grid(name(mod, Grid.class), meshGeom(geom));
            case MESH_REFINEMENT -> new GridRefinement(name(mod, GridRefinement.class),
                                                       new AABoxGeom(box.getMin(), box.getMax()));
            case INIT_REGION -> new InitRegion(name(mod, InitRegion.class), geom);
            case PART_CLOUD -> new PartCloud(name(mod, PartCloud.class), geom,
                                             mod.getPartList().flatten(Particle.class).stream().findFirst().orElse(null));
            case PLANAR_SLICE -> {
                PlanarSlice slice = new PlanarSlice(2, new UnitDouble(0, Geometry.LU), null, true, true,
                                                    name(mod, PlanarSlice.class));
                slice.setGeom(geom);
                yield slice;
            }
            case VOLUME_SLICE -> new VolumeSlice(name(mod, VolumeSlice.class), new AABoxGeom(box.getMin(), box.getMax()),
                                                 null, false);
            case HVAC_DUCT -> {
                HvacDuct duct = new HvacDuct(name(mod, HvacDuct.class));
                duct.setGeom(geom);
                yield duct;
            }
            case MESH_SPLIT -> null;
        };
    }

    /** @return obj if it is of the kind type makes, else a new object of that kind with obj's geometry */
    public IPyroGeomSrc updateObject(IPyroGeomSrc obj, ObjType type) {

        IPyroGeomSrc newObj = newObject(type, obj.getGeom());
        return newObj == null || newObj.getClass() == obj.getClass() ? obj : newObj;
    }

    /** @return the geometry a drawn geometry gives an object of the kind type (obj, the object, needs no other) */
    public IGeomNode finalizeGeom(IPyroGeomSrc obj, ObjType type, IGeomNode geom) {

        return type == ObjType.MESH ? GeomNodeUtil.newNode(meshGeom(geom)) : geom;
    }

    private static String name(PyroMod mod, Class<?> type) {

        return mod.getNames(type).generateName();
    }

    /** @return a mesh of uniform cells of about MESH_CELL filling the bounds of geom */
    private static Grid.GridGeom meshGeom(IGeomNode geom) {

        AABox b = geom.getBoundingBox();
        return new Grid.GridGeom(new UnitPoint3D(b.getMin(), Geometry.LU), new UnitPoint3D(b.getMax(), Geometry.LU),
                                 cells(b.getWidth()), cells(b.getDepth()), cells(b.getHeight()));
    }

    private static int cells(double length) {

        return Math.max(1, (int) Math.round(length / MESH_CELL));
    }
}
