package eltabex.domain.boundcond.mat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.Stack;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.util.Util;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Task;

/** A Material instance describes the pyrolysis reactions and thermal properties
 of a boundary condition material.
 */
public class Material extends NamedPyroObject implements ICustomFDSPropsContainer, ITaggable, IImprintable<Material> {

    static final long serialVersionUID = 1L;

    /** Event constant for changes to the FYI text. */
    public static final Object EVT_FYI = new Object();

    private ThermalProps d_thermalProps;
    private IPyrolysis d_pyrolysis;
    private String d_fyi;
    private CustomFDSProps d_customFDSProps;
    private Set<Tag> d_tags;

    /** Creates a new {@code Material} instance with the specified name. All other
     parameters are initialized to defaults.
     */
    public Material(String name) {
        this(name, new SolidPyrolysis(), new ThermalProps());
    }

    /** Creates a new {@code Material} instance with the specified name, pyrolysis,
     and thermal properties.
     */
    public Material(String name, IPyrolysis pyrolysis, ThermalProps thermalProps) {
        super(name);

        d_pyrolysis = pyrolysis;
        d_thermalProps = thermalProps;
        d_fyi = "";
        d_customFDSProps = CustomFDSProps.EMPTY;
        d_tags = Collections.emptySet();
    }

    /**
     * Fields absent from the stream deserialize as null. They are reset to the same defaults the
     * constructor uses, so equals and the getters never see null.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        if (d_customFDSProps == null)
            d_customFDSProps = CustomFDSProps.EMPTY;

        if (d_tags == null)
            d_tags = Collections.emptySet();
    }

    /**
     * FYI text is not part of the comparison. Tags match only if they are the same Tag instances,
     * not merely equal ones.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Material mat))
            return false;
        return super.equals(obj) && d_thermalProps.equals(mat.d_thermalProps) &&
                d_pyrolysis.equals(mat.d_pyrolysis) &&
                d_customFDSProps.equals(mat.d_customFDSProps) &&
                Util.identitySetsEqual(getTags(), mat.getTags());
    }

    /**
     * Checks the same fields as equals, and also ignores FYI.
     */
    public boolean isEquiv(Object obj) {
        if (!(obj instanceof Material mat))
            return false;
        return super.equals(obj) && d_thermalProps.equals(mat.d_thermalProps) &&
                d_pyrolysis.equals(mat.d_pyrolysis) &&
                d_customFDSProps.equals(mat.d_customFDSProps) &&
                Util.identitySetsEqual(getTags(), mat.getTags());
    }

    public void getCustomFDSTypes(Collection<String> recTypes) {
        recTypes.add("MATL");
    }

    /**
     * recType is ignored because this class only reports the single "MATL" record type.
     */
    public CustomFDSProps getCustomFDSProps(String recType) {
        return d_customFDSProps;
    }

    public void setCustomFDSProps(String recType, CustomFDSProps props) {
        d_customFDSProps = props;
        changedEvt();
    }

    /**
     * mat can be a residue of this material only if mat's residue closure is acyclic and does not
     * already contain this material. Otherwise this material would become reachable from itself.
     */
    public boolean isValidResidue(Material mat) {
        Set<Material> residues = mat.getResidueMaterials();
        return residues != null && !residues.contains(this);
    }

    public boolean hasValidResidues() {
        return getResidueMaterials() != null;
    }

    /** Returns a set containing this material and all materials recursively reachable via the
     residue materials of its pyrolysis reactions. This method will return {@code null} if any
     material is reached more than once, such as through a circular dependency.
     */
    public Set<Material> getResidueMaterials() {
        return getResidueMaterials(this);
    }

    /**
     * Iterative depth-first walk using an identity set. Any second visit returns null, not just a
     * cycle. For example, if A has two reactions that both yield B, the result is null.
     */
    private static Set<Material> getResidueMaterials(Material root) {
        Set<Material> closed = new LinkedIdentityHashSet();
        Stack<Material> open = new Stack();
        open.push(root);

        while (!open.isEmpty()) {
            Material mat = open.pop();
            // add() returns false when the material has already been visited.
            if (!closed.add(mat))
                return null;
            for (Reaction reac : mat.d_pyrolysis.getReactions()) {
                Collection<Material> materials = reac.d_byproducts.getMaterials();
                for (Material residue : materials) {
                    if (residue != null)
                        open.push(residue);
                }
            }
        }

        return closed;
    }

    /** Returns a set of gaseous species resulting from the pyrolysis reactions of this
     material.
     */
    public Set<ExSpec> getResidueSpecies() {
        return getResidueSpecies(this);
    }

    /**
     * Only this material's own reactions are scanned, not residue materials recursively. Null
     * species collections are skipped.
     */
    private static Set<ExSpec> getResidueSpecies(Material root) {
        Set<ExSpec> specs = new LinkedIdentityHashSet();
        for (Reaction reac : root.d_pyrolysis.getReactions()) {
            Collection<ExSpec> residue = reac.d_byproducts.getSpecies();
            if (residue != null)
                specs.addAll(residue);
        }
        return specs;
    }

    /**
     * A pyrolysis that is neither SolidPyrolysis nor LiquidPyrolysis makes both isSolid and
     * isLiquid false.
     */
    public boolean isSolid() {
        return d_pyrolysis instanceof SolidPyrolysis;
    }

    public boolean isLiquid() {
        return d_pyrolysis instanceof LiquidPyrolysis;
    }

    /** Returns the FYI string for this material. */
    public String getFYI() {
        return d_fyi;
    }

    /** Sets the FYI string for this material. */
    public void setFYI(String fyi) {
        d_fyi = fyi;
        changedEvt();
    }

    /** Returns the pyrolysis for this material. */
    public IPyrolysis getPyrolysis() {
        return d_pyrolysis;
    }

    /** Sets the pyrolysis for this material. */
    public void setPyrolysis(IPyrolysis pyrolysis) {
        d_pyrolysis = pyrolysis;
        changedEvt();
    }

    /** Returns the thermal properties of this material. */
    public ThermalProps getThermalProps() {
        return d_thermalProps;
    }

    /** Sets the thermal properties of this material. */
    public void setThermalProps(ThermalProps props) {
        d_thermalProps = props;
        changedEvt();
    }

    public void takeDepSnapshot(DepList deps) {
        ITaggable.addTagsToDepSnapshot(this, deps);
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        ITaggable.removeInvalidTagReplacements(old, objs);
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        return ITaggable.taskReplaceTagDep(old, replacement, this);
    }

    /**
     * No dependency change requires an update here.
     */
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        return EmptyTask.INSTANCE;
    }

    public Set<Tag> getTags() {
        return d_tags;
    }

    public void setTags(Set<Tag> tags) {
        d_tags = tags;
        changedEvt();
    }

    public Material getRestoreObject() {
        return IImprintable.imprintOn(new Material(getName()), this);
    }

    public void imprint(Material refObject) {
        restoreFrom(refObject);
    }

    /**
     * Updates are paused so the field assignments raise a single change event. The fields then
     * share references with refObject rather than holding copies.
     */
    public void restoreFrom(Material refObject) {
        pauseUpdates();
        d_thermalProps = refObject.getThermalProps();
        d_pyrolysis = refObject.getPyrolysis();
        d_fyi = refObject.getFYI();
        d_customFDSProps = refObject.getCustomFDSProps();
        d_tags = refObject.getTags();
        setForceWrite(refObject.isForceWrite());
        changedEvt();
        resumeUpdates();
    }

}
