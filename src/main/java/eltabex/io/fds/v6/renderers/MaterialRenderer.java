/*
 * Turns a Material into an FDS MATL record. The record holds the ID, an optional FYI, thermal
 * properties and, for solid or liquid pyrolysis, the reaction data as arrays indexed by reaction.
 * Temperature-dependent properties given as custom curves become ramp IDs, and the curves are
 * collected in a map while the record is built. After the MATL record is rendered on its own
 * multi-line prop frame, the collected ramps are rendered through RampRenderer together with the
 * shared pin connection renderer. Each rendered material is remembered by identity, so callers can
 * ask afterwards whether a given instance was written.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IHeatBasedValue;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.IPyrolysis;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.LiquidReaction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.domain.ramp.Ramp;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Lists;

public class MaterialRenderer extends AFDS6Renderer
{
    /**
     * Tracked by object identity, not equals, so two equal but distinct materials are recorded
     * separately; entries are added only at the end of render.
     */
    private final Set<Material> d_renderedMats;
    private final FDSNameMap d_nameMap;
    private final PinConnectionRenderer d_pinConns;
    
    public MaterialRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns)
    {
        d_nameMap = nameMap;
        d_renderedMats = new IdentityHashSet<>();
        d_pinConns = pinConns;
    }

    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
    {
        types.add(Material.class);
    }
    
    /**
     * True only once render has finished for this exact instance; it is still false while that
     * material's own render call is in progress.
     */
    public boolean wasRendered(Material mat) { return d_renderedMats.contains(mat); }
    
    @Override
    public boolean render(IFDSRecordRenderer props, IPyroObject o)
    {
        Material obj = (Material) o;
        
        FDSRenderRecord rec = FDS6Const.newRenderRecord("MATL");
        rec.setValue("ID", obj.getName());

        String fyi = obj.getFYI().trim();
        if (fyi.length() > 0) rec.setValue("FYI", fyi);
        
        // Filled by writeThermalProps with one entry per custom curve, then rendered as separate
        // records after the MATL record.
        Map<String, Ramp> ramps = new HashMap<>(); // map ramp ID -> ramp
        writeThermalProps(props, obj, rec, ramps);
        writePyrolysis(rec, obj.getPyrolysis());
        
        renderCustomFDSProps(rec, obj);
        
        // render this material's record with one prop per line, on a pushed prop stack so the setting
        // applies only to this record
        props.props().pushProps();
        props.props().setRenderMultiLine(true);
        props.render(rec, o);
        props.props().popProps();
        
        // Ramps are emitted after the MATL record, so the record's *_RAMP IDs refer to ramps that
        // follow it.
        RampRenderer.render(props, ramps, d_pinConns);
        
        d_renderedMats.add(obj);
        
        return true;
    }

    private void writeThermalProps(IFDSRecordRenderer props, Material obj, FDSRenderRecord rec, Map<String, Ramp> ramps)
    {
        ThermalProps tp = obj.getThermalProps();

        writeTempDepVal(obj, rec, ramps, "SPECIFIC_HEAT", "SPECIFIC_HEAT_RAMP", tp.d_specificHeat);
        writeTempDepVal(obj, rec, ramps, "CONDUCTIVITY", "CONDUCTIVITY_RAMP", tp.d_conductivity);
        
        rec.setValue("DENSITY", tp.d_density, false);
        rec.setValue("ABSORPTION_COEFFICIENT", tp.d_absorptionCoeff, false);
        rec.setValue("EMISSIVITY", tp.d_emissivity, false);
    }
    
    /**
     * A null pyrolysis, or any type other than solid or liquid, fails both instanceof tests and
     * adds no pyrolysis fields.
     */
    private void writePyrolysis(FDSRenderRecord rec, IPyrolysis pyrolysis)
    {
        if (pyrolysis instanceof SolidPyrolysis)
            writeSolidPyrolysis(rec, (SolidPyrolysis) pyrolysis);
        else if (pyrolysis instanceof LiquidPyrolysis)
            writeLiquidPyrolysis(rec, (LiquidPyrolysis) pyrolysis);
    }

    private void writeSolidPyrolysis(FDSRenderRecord rec, SolidPyrolysis sp)
    {
        if (sp.d_heatOfCombustion != null) rec.setValue("HEAT_OF_COMBUSTION", sp.d_heatOfCombustion, false);
        // Written even when the list is empty, giving N_REACTIONS = 0.
        rec.setValue("N_REACTIONS", sp.getReactions().size(), false);

        // Byproducts and rates are split into parallel lists in reaction order, so index m in
        // every array written later refers to the same reaction m.
        List<SolidReaction.Rate> rates = new ArrayList<>(sp.getReactions().size());
        List<ReacByproducts> byproducts = new ArrayList<>(sp.getReactions().size());
        for (SolidReaction reac : sp.getReactions())
        {
            byproducts.add(reac.d_byproducts);
            rates.add(reac.d_rate);
        }
        
        writeReacByproducts(rec, byproducts);
        writeSolidReacRates(rec, rates);
    }
    
    private void writeLiquidPyrolysis(FDSRenderRecord rec, LiquidPyrolysis sp)
    {
        LiquidReaction reac = sp.d_reaction;
        
        if (sp.d_heatOfCombust != null) rec.setValue("HEAT_OF_COMBUSTION", sp.d_heatOfCombust, false);
        // A liquid has exactly one reaction, so its byproducts fill reaction index 0 of every
        // array.
        writeReacByproducts(rec, Arrays.asList(reac.d_byproducts));
        writeLiquidReacRate(rec, reac.d_rate);
    }
    
    private void writeReacByproducts(FDSRenderRecord rec, List<ReacByproducts> byproducts)
    {
        // Keeps one slot per reaction, with null for reactions that have no heat, so each heat
        // stays at its reaction's position.
        List<UnitDouble> heats = Lists.filled(byproducts.size(), (UnitDouble) null); // heat of reaction for each reaction
        // material and species byproducts are indexed separately within each reaction;
        // each array is 2D [mat/spec index, reaction index]
        FDSArray<String> matIDs = new FDSArray<>(20, 10);
        FDSArray<String> specIDs = new FDSArray<>(20, 10);
        FDSArray<Double> nuMats = new FDSArray<>(20, 10);
        FDSArray<Double> nuSpecs = new FDSArray<>(20, 10);
        
        // Reused for every set call: ix[1] is the reaction column and ix[0] the byproduct row
        // within that column.
        int[] ix = new int[2];
        for (int reacix=0; reacix<byproducts.size(); ++reacix)
        {
            ReacByproducts bp = byproducts.get(reacix);
            if (bp.d_heat != null) heats.set(reacix, bp.d_heat);
            ix[1] = reacix;
            
            // Rows restart at 0 for each reaction and are counted separately for materials and
            // species. For example, residues [matA, spec1, matB] in reaction 1 place matA at [0,1]
            // and matB at [1,1] in the material arrays, and spec1 at [0,1] in the species arrays.
            int matix = 0;
            int specix = 0;
            for (ReacByproducts.Residue r : bp.getResidues())
                if (r.d_type instanceof Material)
                {
                    ix[0] = matix++;
                    matIDs.set(r.d_type.getName(), ix);
                    nuMats.set(r.d_fraction, ix);
                }
                else
                {
                    ix[0] = specix++;
                    specIDs.set(r.d_type.getName(), ix);
                    nuSpecs.set(r.d_fraction, ix);
                }
        }
        
        rec.setValue("HEAT_OF_REACTION", heats, false);
        rec.setValue("MATL_ID", matIDs);
        rec.setValue("NU_MATL", nuMats, false);
        rec.setValue("SPEC_ID", specIDs);
        rec.setValue("NU_SPEC", nuSpecs, false);
    }
        
    private void writeSolidReacRates(FDSRenderRecord rec, List<SolidReaction.Rate> rates)
    {
        int numReacs = rates.size();
        List<Double> nts = Lists.filled(numReacs, (Double) null);
        List<UnitDouble> igTemps = Lists.filled(numReacs, (UnitDouble) null);
        List<Double> nss = Lists.filled(numReacs, (Double) null);
        List<UnitDouble> as = Lists.filled(numReacs, (UnitDouble) null);
        List<UnitDouble> es = Lists.filled(numReacs, (UnitDouble) null);
        List<UnitDouble> refTemps = Lists.filled(numReacs, (UnitDouble) null);
        List<UnitDouble> heatingRates = Lists.filled(numReacs, (UnitDouble) null);
        List<UnitDouble> pyrolysisRanges = Lists.filled(numReacs, (UnitDouble) null);
        
        // Looked up once before the loop; the casts assume the record spec defines these fields as
        // list fields. Their element checkers decide which values count as the default.
        FDSRecordSpec.ListFld<UnitDouble> heatingRateFld = (FDSRecordSpec.ListFld<UnitDouble>) rec.getSpec().fields.get("HEATING_RATE");
        FDSRecordSpec.ListFld<UnitDouble> pyroRangeFld = (FDSRecordSpec.ListFld<UnitDouble>) rec.getSpec().fields.get("PYROLYSIS_RANGE");
        
        for (int m=0; m<rates.size(); ++m)
        {
            SolidReaction.Rate rate = rates.get(m);
            
            // N_T and THRESHOLD_TEMPERATURE are written together only when the temperature
            // exponent is nonzero; with exponent 0.0 both slots stay null.
            if (rate.d_tempExponent != 0.0)
            {
                nts.set(m, rate.d_tempExponent);
                igTemps.set(m, rate.d_thresholdTemp);
            }
            // N_S is left null when the mass-fraction exponent is exactly 1.0.
            if (rate.d_massFracExponent != 1.0)
                nss.set(m, rate.d_massFracExponent);

            // An AESpec fills A and E. Any other spec is treated as a RefSpec and fills
            // REFERENCE_TEMPERATURE, plus HEATING_RATE and PYROLYSIS_RANGE only where they differ
            // from the field's default.
            if (rate.d_spec instanceof SolidReaction.Rate.AESpec)
            {
                SolidReaction.Rate.AESpec spec = (SolidReaction.Rate.AESpec) rate.d_spec;
                as.set(m, spec.d_a);
                es.set(m, spec.d_e);
            }
            else
            {
                assert(rate.d_spec instanceof SolidReaction.Rate.RefSpec);
                SolidReaction.Rate.RefSpec spec = (SolidReaction.Rate.RefSpec) rate.d_spec;
                refTemps.set(m, spec.d_refTemp);
                if (!heatingRateFld.elementChecker.isDefault(spec.d_heatingRate))
                    heatingRates.set(m, spec.d_heatingRate);
                if (!pyroRangeFld.elementChecker.isDefault(spec.d_pyrolysisRange))
                    pyrolysisRanges.set(m, spec.d_pyrolysisRange);
            }
        }
        
        // Every list holds one slot per reaction, with nulls where a reaction did not set the
        // value, so positions stay aligned with N_REACTIONS.
        rec.setValue("N_T", nts, false);
        rec.setValue("THRESHOLD_TEMPERATURE", igTemps, false);
        rec.setValue("N_S", nss, false);
        rec.setValue("A", as, false);
        rec.setValue("E", es, false);
        rec.setValue("REFERENCE_TEMPERATURE", refTemps, false);
        rec.setValue("HEATING_RATE", heatingRates, false);
        rec.setValue("PYROLYSIS_RANGE", pyrolysisRanges, false);
    }
    
    private void writeLiquidReacRate(FDSRenderRecord rec, LiquidReaction.Rate rate)
    {
        rec.setValue("BOILING_TEMPERATURE", rate.d_boilingTemp, true);
    }

    private void writeTempDepVal(Material mat, FDSRenderRecord rec, Map<String, Ramp> ramps, String valKey, String rampKey,
            IHeatBasedValue val)
    {
        // A Constant is written inline under valKey. A Custom value instead gets a ramp ID, built
        // from the material name and rampKey, which is written under rampKey. For example, a
        // custom conductivity fills CONDUCTIVITY_RAMP and leaves CONDUCTIVITY unset.
        if (val instanceof IHeatBasedValue.Constant)
            // constant value, just write value in-place
            rec.setValue(valKey, ((IHeatBasedValue.Constant) val).value, false);
        else
        {
            assert(val instanceof IHeatBasedValue.Custom);
            
            // custom ramp, generate ramp and add it to ramp maps
            String name = RampRenderer.createID(d_nameMap, mat.getName(), rampKey);
            // Keyed by the generated ID; the curve itself is rendered later by render via
            // RampRenderer.
            ramps.put(name, ((IHeatBasedValue.Custom) val).value);
            rec.setValue(rampKey, name, false);
        }
    }

}
