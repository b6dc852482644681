package eltabex.domain.reaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Represents a set of reaction parameters that can be used in a simulation.
 */
public class Reaction extends NamedPyroObject implements Serializable,
        ICustomFDSPropsContainer, IDirectDependent, ITaggable,
        IImprintable<Reaction> {
    /**
     * Fields missing from an older stream are read as null; readObject fills in d_type,
     * d_stoichiometryMap and d_tags.
     */
    static final long serialVersionUID = 1L;

    /**
     * Picks which energy input is used. setHeatOfCombustion(null) forces this back to EPUMO2.
     */
    public static enum EnergyRelease {
        EPUMO2, HEAT_OF_COMBUSTION;
    }

    /**
     * The id holds the translated label, so its text depends on the active language.
     */
    public static enum ReacType {
        SIMPLE(Intl.intl("Simple Chemistry")), COMPLEX(
                Intl.intl("Complex Stoichiometry"));

        /**
         * Translated display text for this type.
         */
        public final String id;

        ReacType(String id) {
            this.id = id;
        }
    }

    /**
     * Default profile to use for autoignition temperature.
     */
    public static final VariantProfile AUTO_IGNIT_PROF = new VariantProfile(
            new DefaultProfile(Intl.intl("Default")), new ConstProfile(
                    Intl.intl("Constant"), 1, new UnitDouble(-273, SI.CELSIUS)));

    /**
     * Default profile for the heat of combustion
     */
    public static final VariantProfile HEAT_OF_COMB_PROF = new VariantProfile(
            new DefaultProfile(Intl.intl("Default")), new ConstProfile(
                    Intl.intl("Constant"), 48, null));

    /**
     * Default profile for the HRRPUA
     */
    public static final VariantProfile HRRPUA_PROF = new VariantProfile(
            new DefaultProfile(Intl.intl("Default")), new ConstProfile(
                    Intl.intl("Constant"), 22, null));

    /**
     * Default profile for the HRRPUV
     */
    public static final VariantProfile HRRPUV_PROF = new VariantProfile(
            new DefaultProfile(Intl.intl("Default")), new ConstProfile(
                    Intl.intl("Constant"), 25, null));

    /**
     * Default profile for the radiative fraction
     */
    public static final VariantProfile RADIATIVE_FRAC_PROF = new VariantProfile(
            new DefaultProfile(Intl.intl("Default")), new ConstProfile(
                    Intl.intl("Constant"), 28,
                    SIUS.newud(0.35, UnitSystem.UNITLESS)));

    /**
     * May be null; getFYI reads null back as an empty string.
     */
    private String d_fyi;

    /**
     * The default is Collections.emptySet(), which rejects add, so tags are changed by passing a
     * new set to setTags.
     */
    private Set<Tag> d_tags;

    /**
     * isActive and setActive do not use this field; they read and write the enabled state.
     */
    @Deprecated
    public boolean d_active;

    /**
     * readObject sets SIMPLE when the stream leaves this null. isSimpleChemReaction and the
     * dependency methods need it non-null.
     */
    private ReacType d_type;

    /**
     * Null by default. Only a SIMPLE reaction lists it as a REQUIRED dependency.
     */
    private ExSpec d_fuel;
    @Deprecated
    private double d_H, d_C, d_O, d_N;
    private UnitDouble d_ambMassFracO2, d_ambMassFracCO2;
    private boolean d_suppression;

    private Variant d_autoIgnitionTemp;

    private UnitDouble d_critFlameTemp;

    /**
     * The HRRPUA maximum for the surface.
     */
    @Deprecated
    private UnitDouble d_hrrpuaSheet;

    /**
     * The HRRPUV maximum for the gas phase.
     */
    @Deprecated
    private UnitDouble d_hrrpuvAvg;

    /**
     * Yield of CO in fuel dropped or first order reaction.
     */
    private double d_coYield;

    /**
     * Yield of soot in fuel dropped or first order reaction.
     */
    private double d_sootYield;

    /**
     * If the user selected EPUMO2 or heat of combustion an option.
     */
    private EnergyRelease d_energyType;

    /**
     * The heat released per kg of oxygen consumed.
     */
    private UnitDouble d_epumo2;

    /**
     * The heat released per kg of fuel consumed.
     */
    private Variant d_heatOfCombustion;

    /**
     * If combustion was represented with a one-step infinitely fast reaction.
     */
    private boolean d_ideal;

    /**
     * Holds a profile, not a value. A null from setRadiativeFraction stores the default profile.
     */
    private Variant d_radiativeFraction;

    /**
     * Yield of HCN in a first order reaction.
     */
    private double d_hcnYield;

    /**
     * Fraction of the soot particle composed of Hydrogen.
     */
    @Deprecated
    private double d_sootHFraction;

    /**
     * Collection of user defined stoichiometric chemical reactions
     */
    private Map<ExSpec, Double> d_stoichiometryMap;

    private CustomFDSProps d_customFDSProps;

    /**
     * Set only by the constructor. getRestoreObject and restoreFrom never carry it over, so a
     * restore object is always non-predefined.
     */
    private boolean d_isPredefined;

    public Reaction(String name, ReacType type) {
        this(name, false, type);
    }

    /**
     * The setters used below fire no change event, so building a reaction notifies no one.
     */
    public Reaction(String name, boolean predefined, ReacType type) {
        super(name);
        d_type = type;
        d_isPredefined = predefined;

        // defaults
        setFuel(null);
        setFuelComp(0, 0, 0, 0);
        setSuppression(true);
        setCritFlameTemp(new UnitDouble(1427, SI.CELSIUS));
        // Assigned directly because the public setter would wrap the value in a constant profile
        // instead of the default one.
        d_autoIgnitionTemp = AUTO_IGNIT_PROF.getDefault();
        setHrrpuaSheet(new UnitDouble(200, SI.KILO(SI.WATT).divide(
                SI.METER.pow(2))));
        setHrrpuvAvg(new UnitDouble(2500, SI.KILO(SI.WATT).divide(SI.METER
                .pow(3))));
        setCOYield(0);
        setSootYield(0);
        setHCNYield(0);
        // 13100 kJ/kg. setHeatOfCombustion(null) resets to the same figure.
        setEpumo2(new UnitDouble(13100, SI.KILO(SI.JOULE).divide(SI.KILOGRAM)));
        d_heatOfCombustion = HEAT_OF_COMB_PROF.getDefault();
        setEnergyType(EnergyRelease.EPUMO2);
        setIdeal(false);
        setSootHFraction(0.1);
        d_radiativeFraction = RADIATIVE_FRAC_PROF.getDefault();
        // One shared EMPTY instance until setCustomFDSProps replaces it.
        d_customFDSProps = CustomFDSProps.EMPTY;
        d_tags = Collections.emptySet();

        d_stoichiometryMap = new LinkedHashMap<>();
    }

    @Override
    public void getCustomFDSTypes(Collection<String> recTypes) {
        // REAC is the only record type offered.
        recTypes.add("REAC");
    }

    @Override
    public CustomFDSProps getCustomFDSProps(String recType) {
        // recType is ignored, so every record type shares one props object.
        return d_customFDSProps;
    }

    @Override
    public void setCustomFDSProps(String recType, CustomFDSProps props) {
        d_customFDSProps = props;
        changedEvt();
    }

    @Override
    public Set<Tag> getTags() {
        return d_tags;
    }

    @Override
    public void setTags(Set<Tag> tags) {
        d_tags = tags;
        changedEvt();
    }

    /**
     * Get For Your information.
     * 
     * @return A string which represents an arbitrary data related to an object.
     */
    public String getFYI() {
        return d_fyi == null ? "" : d_fyi;
    }

    /**
     * Set For Your information associated with an object.
     * 
     * @param fyi
     *            The non-null String which tracks arbitrary data related to an
     *            object.
     */
    public void setFYI(String fyi) {
        // null is stored as given and read back as "".
        d_fyi = fyi;
        changedEvt();
    }

    @Override
    public boolean equals(Object obj) {
        // Only the inherited state, custom FDS props and tags are compared. Fuel, yields,
        // temperatures and stoichiometry take no part.
        if (!(obj instanceof Reaction)) {
            return false;
        }
        Reaction r = (Reaction) obj;
        return super.equals(obj) && d_customFDSProps.equals(r.d_customFDSProps)
                && Util.identitySetsEqual(getTags(), r.getTags());
    }

    @Override
    public Reaction getRestoreObject() {
        // Copies onto a fresh reaction with the same name and type. The predefined flag of the
        // copy is false.
        return IImprintable.imprintOn(new Reaction(getName(), getReacType()),
                this);
    }

    @Override
    public void imprint(final Reaction refObject) {
        restoreFrom(refObject);
    }

    /**
     * Updates are paused so that the many setters and the closing changedEvt reach listeners as
     * one batch. setHeatOfCombustion must run before setEpumo2 and setEnergyType. With a null
     * argument it resets both, and the later calls put back the reference values.
     */
    private void restoreFrom(Reaction refObject) {
        pauseUpdates();
        setFYI(refObject.getFYI());
        setReacType(refObject.getReacType());
        setCOYield(refObject.getCOYield());
        setSootYield(refObject.getSootYield());
        setHCNYield(refObject.getHCNYield());
        setFuelComp(refObject.getH(), refObject.getC(), refObject.getO(),
                refObject.getN());
        setAutoIgnitionTemp(refObject.getAutoIgnitionTemp());
        setCritFlameTemp(refObject.getCritFlameTemp());
        setFuel(refObject.getFuel());
        // Only a constant profile carries a UnitDouble in val. Any other profile is restored as
        // the default.
        if (refObject.getHeatOfCombustion().isConstant()) {
            setHeatOfCombustion((UnitDouble) refObject.getHeatOfCombustion().val);
        } else {
            setHeatOfCombustion(null);
        }
        setEpumo2(refObject.getEpumo2());
        setEnergyType(refObject.getEnergyType());
        setHrrpuaSheet(refObject.getHrrpuaSheet());
        setHrrpuvAvg(refObject.getHrrpuvAvg());
        setIdeal(refObject.isIdeal());
        if (refObject.getRadiativeFraction().isConstant()) {
            setRadiativeFraction((UnitDouble) refObject.getRadiativeFraction().val);
        } else {
            setRadiativeFraction(null);
        }
        setSootHFraction(refObject.getSootHFraction());
        setSuppression(refObject.allowSuppression());
        // The map is copied so the two reactions do not share one mutable map. Tags and custom
        // props below are shared by reference.
        setComplexStoichiometry(new LinkedHashMap<>(refObject.getComplexStoichiometry()));
        setCustomFDSProps(refObject.getCustomFDSProps());
        setTags(refObject.getTags());
        setForceWrite(refObject.isForceWrite());
        changedEvt();
        resumeUpdates();
    }

    /**
     * @return <code>true</code> - if Object is enabled as part of simulation.
     */
    public boolean isActive() {
        // Same as isEnabled; the deprecated d_active field is not used.
        return isEnabled();
    }

    /**
     * Set useage status of Object.
     * 
     * @param active
     *            <code>true</code> if Object is to be used.
     */
    public void setActive(boolean active) {
        setEnabled(active);
    }

    /**
     * @return Whether this is a predefined object (rather than one created by
     *         user).
     */
    public boolean isPredefined() {
        return d_isPredefined;
    }

    public ExSpec getFuel() {
        return d_fuel;
    }

    /**
     * Appends the translated "_fuel" suffix to the reaction name.
     */
    public String getGenericFuelName() {
        return getName() + Intl.intl("_fuel");
    }

    /**
     * null is accepted. No change event is fired.
     */
    public void setFuel(ExSpec spec) {
        d_fuel = spec;
    }

    /**
     * Set atomic composition of reaction.
     * 
     * @param H
     *            Mass fraction of fuel that is Hydrogen.
     * @param C
     *            Mass fraction of fuel that is Carbon.
     * @param O
     *            Mass fraction of fuel that is Oxygen.
     * @param N
     *            Mass fraction of fuel that is Nitrogen.
     */
    public void setFuelComp(double H, double C, double O, double N) {
        // No check that the four fractions sum to 1.
        setH(H);
        setC(C);
        setO(O);
        setN(N);
    }

    /**
     * Get mass fraction of fuel that is Hydrogen.
     * 
     * @return Mass of Hydrogen in fuel / total mass of fuel
     */
    public double getH() {
        return d_H;
    }

    /**
     * Set mass fraction of fuel that is Hydrogen.
     * 
     * @param h
     *            Mass of Hydrogen / total mass of fuel.
     */
    public void setH(double h) {
        d_H = h;
    }

    /**
     * Get mass fraction of fuel that is Carbon.
     * 
     * @return Mass of Carbon in fuel / total mass of fuel.
     */
    public double getC() {
        return d_C;
    }

    /**
     * Set mass fraction of fuel that is Carbon.
     * 
     * @param c
     *            Mass of Carbon / total mass of fuel.
     */
    public void setC(double c) {
        d_C = c;
    }

    /**
     * Get mass fraction of fuel that is Oxygen.
     * 
     * @return Mass of Oxygen in fuel / total mass of fuel
     */
    public double getO() {
        return d_O;
    }

    /**
     * Set mass fraction of fuel that is Oxygen.
     * 
     * @param o
     *            Mass of Oxygen / total mass of fuel.
     */
    public void setO(double o) {
        d_O = o;
    }

    /**
     * Get mass fraction of fuel that is Nitrogen.
     * 
     * @return Mass of Nitrogen in fuel / total mass of fuel
     */
    public double getN() {
        return d_N;
    }

    /**
     * Set mass fraction of fuel that is Nitrogen.
     * 
     * @param n
     *            Mass of Nitrogen / total mass of fuel.
     */
    public void setN(double n) {
        d_N = n;
    }

    public boolean allowSuppression() {
        return d_suppression;
    }

    public void setSuppression(boolean suppression) {
        d_suppression = suppression;
    }

    /**
     * Get the profile of the autignition temperature.
     * 
     * @return Profile of the Temperature at which piloted ignition occurs.
     */
    public Variant getAutoIgnitionTemp() {
        return d_autoIgnitionTemp;
    }

    /**
     * Set the autoignition temperature.
     * 
     * @param autoIgnitionTemp
     *            Temperature at which piloted ignition occurs.
     */
    public void setAutoIgnitionTemp(UnitDouble autoIgnitionTemp) {
        // Always stores a constant profile. Use the protected overload to keep a non-constant
        // profile.
        setAutoIgnitionTemp(Variant.constant(autoIgnitionTemp));
    }

    protected void setAutoIgnitionTemp(Variant autoIgnitionTemp) {
        d_autoIgnitionTemp = autoIgnitionTemp;
    }

    public UnitDouble getCritFlameTemp() {
        return d_critFlameTemp;
    }

    public void setCritFlameTemp(UnitDouble critFlameTemp) {
        d_critFlameTemp = critFlameTemp;
    }

    // ======== HRRPUA methods ========
    /**
     * Get the maximum heat release rate per unit area on the surface of a
     * condensed material.
     * 
     * @return The maximum HRRPUA.
     */
    public UnitDouble getHrrpuaSheet() {
        return d_hrrpuaSheet;
    }

    /**
     * Set maximum HRRPUA on surface of condensed material.
     * 
     * @param hrrpuaSheet
     *            The maximum HRRPUA on condensed material
     */
    public void setHrrpuaSheet(UnitDouble hrrpuaSheet) {
        d_hrrpuaSheet = hrrpuaSheet;
    }

    public UnitDouble getHrrpuvAvg() {
        return d_hrrpuvAvg;
    }

    public void setHrrpuvAvg(UnitDouble hrrpuaAvg) {
        d_hrrpuvAvg = hrrpuaAvg;
    }

    public Variant getRadiativeFraction() {
        return d_radiativeFraction;
    }

    /**
     * null means "use the default profile", not a null field.
     */
    public void setRadiativeFraction(UnitDouble radFrac) {
        if (radFrac == null) {
            d_radiativeFraction = RADIATIVE_FRAC_PROF.getDefault();
        } else {
            d_radiativeFraction = Variant.constant(radFrac);
        }
    }

    // ======== Yield methods ========
    /**
     * Get document-specific Carbon-Monoxide yield for a non-stoichiometric
     * reaction.
     * 
     * @return Document-specific carbon monoxide yield.
     */
    public double getCOYield() {
        return d_coYield;
    }

    /**
     * Set the document-specific Carbon-Monoxide yield for a non-stoichiometric
     * reaction.
     * 
     * @param coYield
     *            A float value.
     */
    public void setCOYield(double coYield) {
        d_coYield = coYield;
    }

    /**
     * Get document-specific Soot yield for a non-stoichiometric reaction.
     * 
     * @return Document-specific soot yield.
     */
    public double getSootYield() {
        return d_sootYield;
    }

    /**
     * Set document-specific Soot yield for a non-stoichiometric reaction.
     * 
     * @param sootYield
     *            A float quantity.
     */
    public void setSootYield(double sootYield) {
        d_sootYield = sootYield;
    }

    public double getHCNYield() {
        return d_hcnYield;
    }

    public void setHCNYield(double hcnYield) {
        d_hcnYield = hcnYield;
    }

    /**
     * Get fraction of soot that is hydrogen for the entire domain (not
     * neccecarily per Reaction).
     * 
     * @return The document-specific hydrogen mass as a fraction of remaining
     *         soot without hydrogen.
     */
    @Deprecated
    public double getSootHFraction() {
        return d_sootHFraction;
    }

    /**
     * Set fraction of soot that is hydrogen for the entire domain (not
     * neccecarily per Reaction).
     * 
     * @param sootHFraction
     *            The document-specific hydrogen mass as a fraction of total
     *            soot.
     */
    @Deprecated
    public void setSootHFraction(double sootHFraction) {
        d_sootHFraction = sootHFraction;
    }

    // ======== Combustion Releases ========
    public EnergyRelease getEnergyType() {
        return d_energyType;
    }

    public void setEnergyType(EnergyRelease type) {
        d_energyType = type;
    }

    public UnitDouble getEpumo2() {
        return d_epumo2;
    }

    public void setEpumo2(UnitDouble epumo2) {
        d_epumo2 = epumo2;
    }

    public Variant getHeatOfCombustion() {
        return d_heatOfCombustion;
    }

    /**
     * A null value clears to Variant.DEFAULT and switches to EPUMO2 at 13100 kJ/kg. A non-null
     * value leaves the energy type unchanged.
     */
    public void setHeatOfCombustion(UnitDouble heatOfCombustion) {
        if (heatOfCombustion == null) {
            d_heatOfCombustion = Variant.DEFAULT;
            d_energyType = EnergyRelease.EPUMO2;
            setEpumo2(new UnitDouble(13100, //
                    SI.KILO(SI.JOULE).divide(SI.KILOGRAM)));
        } else {
            d_heatOfCombustion = Variant.constant(heatOfCombustion);
        }
    }

    public boolean isIdeal() {
        return d_ideal;
    }

    public void setIdeal(boolean ideal) {
        d_ideal = ideal;
    }

    public ReacType getReacType() {
        return d_type;
    }

    public void setReacType(ReacType type) {
        d_type = type;
    }

    /**
     * Throws NullPointerException if d_type is null.
     */
    public boolean isSimpleChemReaction() {
        return d_type.equals(ReacType.SIMPLE);
    }

    public boolean isComplexChemReaction() {
        return d_type.equals(ReacType.COMPLEX);
    }

    /**
     * Returns the live map. Edits through it change this reaction without a change event.
     */
    public Map<ExSpec, Double> getComplexStoichiometry() {
        return d_stoichiometryMap;
    }

    /**
     * Stores the caller's map itself, not a copy.
     */
    public void setComplexStoichiometry(Map<ExSpec, Double> chem) {
        d_stoichiometryMap = chem;
        changedEvt();
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
        // A SIMPLE reaction needs its fuel. A COMPLEX one refers weakly to each stoichiometry
        // species, and its fuel is not listed.
        ITaggable.addTagsToDepSnapshot(this, deps);
        if (getReacType().equals(ReacType.SIMPLE)) {
            deps.add(DLink.REQUIRED, d_fuel);
        } else if (getReacType().equals(ReacType.COMPLEX)) {
            for (ExSpec spec : d_stoichiometryMap.keySet()) {
                deps.add(DLink.WEAK, spec);
            }
        }
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old,
            Set<T> objs) {
        // SIMPLE keeps null or any species, since a missing fuel falls back to the default.
        // COMPLEX keeps only species not already keys, so a swap can never merge two entries.
        ITaggable.removeInvalidTagReplacements(old, objs);

        if (old instanceof ExSpec) {
            if (getReacType().equals(ReacType.SIMPLE)) {
                Util.keepIfNullOr(objs, ExSpec.class);
            } else if (getReacType().equals(ReacType.COMPLEX)) {
                Util.keepIf(objs, o -> o instanceof ExSpec
                        && !d_stoichiometryMap.containsKey(o));
            }

        }

    }

    @Override
    public Task taskReplaceDep(final IPyroObject old,
            final IPyroObject replacement) {
        // If the tags yield a task, that task alone is returned and the species references are not
        // examined in this call.
        final Task tagReplace = ITaggable.taskReplaceTagDep(old, replacement,
                this);
        if (tagReplace != EmptyTask.INSTANCE) {
            return tagReplace;
        }
        if (old instanceof ExSpec) {
            return new AReplaceRefTask<ExSpec>(old, replacement) {
                // Both flags are captured when the task is created, not when it runs, so undo and
                // redo touch the same references.
                private boolean isFuel = theUtil.equal(Reaction.this.getFuel(),
                        old);
                private boolean isChem = Reaction.this
                        .getComplexStoichiometry().containsKey(old);

                @Override
                protected void set(ExSpec obj) {
                    // without a spec, fall back to the default fuel
                    final ExSpec setSpec = obj == null ? ExSpecList
                            .getDefaultFuel(true) : obj;
                    if (this.isFuel) {
                        Reaction.this.setFuel(setSpec);
                    }
                    if (this.isChem) {
                        final ExSpec replaceKey;
                        // TODO what if obj exists in d_stoichiometryMap
                        // already?
                        if (theUtil.equal(old, obj)) {
                            replaceKey = (ExSpec) replacement;
                        } else {
                            replaceKey = (ExSpec) old;
                        }

                        // swap key
                        final Double value = Reaction.this
                                .getComplexStoichiometry().get(replaceKey);
                        // Nothing is done when that key is absent.
                        if (value == null) {
                            return;
                        }
                        // remove followed by put moves the entry to the end of the map's insertion
                        // order.
                        Reaction.this.getComplexStoichiometry().remove(
                                replaceKey);
                        Reaction.this.getComplexStoichiometry().put(obj, value);
                    }
                }
            };
        }
        return EmptyTask.INSTANCE;
    }

    /**
     * Any change to a dependency leaves this reaction valid, so no task is needed.
     */
    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        // no changes would invalidate
        return EmptyTask.INSTANCE;
    }

    @Override
    public String toString() {
        final String fuel = d_fuel != null ? d_fuel.getName() : "null";
        return String.format("%s[name=%s,active=%s,predefined=%s,fuel=%s]",
                getClass().getSimpleName(), getName(), isActive(),
                isPredefined(), fuel);
    }

    /**
     * Fills fields the stream left null with the same defaults the constructor uses.
     */
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject();
        if (this.d_type == null) {
            this.d_type = ReacType.SIMPLE;
        }
        if (this.d_stoichiometryMap == null) {
            this.d_stoichiometryMap = new LinkedHashMap<>();
        }
        if (this.d_tags == null) {
            d_tags = Collections.emptySet();
        }
    }
}
