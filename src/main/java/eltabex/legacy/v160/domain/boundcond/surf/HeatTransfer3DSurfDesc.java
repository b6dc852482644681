/*
 * Describes a surface with 3D heat transfer through a single material: reaction, species and
 * particle injection, burn-away, leak path, temperature regulation and a cell size in metres. It
 * also records the material as a weak dependency, so the material can be swapped through a replace
 * task. On deserialization, readResolve replaces it with a LayeredSurfDesc. That surface has one
 * layer made entirely of d_material and a HeatTransfer3D built from the cell size, and every other
 * setting is carried over unchanged.
 */
package eltabex.legacy.v160.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.AOutFlowSurfDesc;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.HeatTransfer3D;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.variant.Variant;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class HeatTransfer3DSurfDesc extends AOutFlowSurfDesc implements IDirectDependent {
    static final long serialVersionUID = 1L;

    public final double d_cellSize; //in metres!
    public final TempRegulation d_temperature;
    public final Fuel.IReaction d_iReac;
    public final boolean d_burnAway;
    public final SpecInjList d_specInj;
    public final ZonePath d_leakPath;
    /**
     * Not final, because the task from taskReplaceDep reassigns it.
     */
    public Material d_material;

    public HeatTransfer3DSurfDesc(final Fuel.IReaction reac, final SpecInjList specInj, final ParticleInjection partInj,
                                  final boolean burnAway, final ZonePath leakPath, final TempRegulation tr, final double cellSize, final Material mat) {
        // The particle injection is stored by the superclass and is read back as d_partInj in
        // readResolve.
        super(partInj);
        d_specInj = specInj;
        d_iReac = reac;
        d_burnAway = burnAway;
        d_leakPath = leakPath;
        d_temperature = tr;
        d_cellSize = cellSize;
        d_material = mat;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Each field is folded into the hash with the usual multiply-by-31 step, starting from the
        // superclass hash.
        hash = 31 * hash + super.hashCode();
        hash = 31 * hash + theUtil.hashCode(d_iReac);
        hash = 31 * hash + theUtil.hashCode(d_specInj);
        hash = 31 * hash + theUtil.hashCode(d_burnAway);
        hash = 31 * hash + theUtil.hashCode(d_leakPath);
        hash = 31 * hash + theUtil.hashCode(d_temperature);
        hash = 31 * hash + theUtil.hashCode(d_cellSize);
        hash = 31 * hash + theUtil.hashCode(d_material);
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof HeatTransfer3DSurfDesc)) {
            return false;
        }
        final HeatTransfer3DSurfDesc other = (HeatTransfer3DSurfDesc) obj;
        // d_iReac and d_temperature are compared with a direct equals call, so on this side they
        // must be non-null. Cell sizes count as equal within 1e-09, so 0.1 and 0.1 + 5e-10 match.
        return super.equals(obj)
                && d_iReac.equals(other.d_iReac)
                && theUtil.equal(d_specInj, other.d_specInj)
                && d_burnAway == other.d_burnAway
                && theUtil.equal(d_leakPath, other.d_leakPath)
                && d_temperature.equals(other.d_temperature)
                && theUtil.eq(d_cellSize, other.d_cellSize, 1e-09)
                && theUtil.equal(d_material, other.d_material)
                ;
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Only the default field reading happens here. No fields are adjusted after loading.
        in.defaultReadObject();
    }

//implement IDirectDependent - weak dependency on the material
    @Override
    public void takeDepSnapshot(DepList deps) {
        // The material is the only dependency this surface records.
        deps.add(DLink.WEAK, d_material);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(final T old, final Set<T> objs) {
        // Candidate replacements are narrowed with Material.class as the type, matching the single
        // dependency recorded in takeDepSnapshot.
        Util.keepIfNullOr(objs, Material.class);
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // The match is by identity with the current material. A null old never matches, even when
        // d_material is null.
        if ((old != null) && old == d_material) {
            return new AReplaceRefTask<Material>(d_material, replacement) {
                @Override
                protected void set(Material obj) {
                    // Running the task points this surface at the replacement material.
                    d_material = obj;
                }
            };
        }

        return EmptyTask.INSTANCE;
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> desc) {
        // No dependency data is cached here, so an update needs no work.
        return EmptyTask.INSTANCE;
    }

    private Object readResolve() throws ObjectStreamException {
		//rebuild as a layered surface with a single layer of the material
		final Variant tf = SurfComposition.TEMP_RAMP_INTERNAL.getDefault();
        // One component with fraction 1.0 means the layer is all d_material.
        final SurfComposition.SurfLayer.SurfComponent surfComponent = new SurfComposition.SurfLayer.SurfComponent(1.0, d_material);
		// The layer gets null as its first argument and holds just that one component.
		final SurfComposition.SurfLayer layer = new SurfComposition.SurfLayer(null, Collections.singleton(surfComponent));
		// The composition uses the default internal temperature ramp and an exposed backing, and
		// holds only the one layer.
		final SurfComposition sc = new SurfComposition(tf, new Backing.Exposed(), null, Collections.singletonList(layer));

        // d_cellSize is a plain double in metres, so 0.05 becomes a UnitDouble of 0.05 m.
        final HeatTransfer3D ht3d = new HeatTransfer3D(new UnitDouble(d_cellSize, SI.METER));

        // The geometry is IGeometry.DEFAULT and the second argument is null. The reaction,
        // injections, burn-away, leak path and temperature regulation are passed through as they
        // are.
        return new LayeredSurfDesc(IGeometry.DEFAULT, null, d_iReac, sc, d_specInj,
                d_partInj, d_burnAway, d_leakPath, d_temperature, ht3d);
    }
}
