/*
 * Represents an HVAC filter whose settings sit in the inherited property map, plus a custom loss
 * curve kept in a separate Variant field. Referenced specs are stored as three parallel lists:
 * SPEC_ID, LOADING and LOADING_MULTIPLIER, aligned by index. Replacing or removing an ExSpec
 * dependency goes through an undoable task that snapshots the three lists and calls setExSpec to
 * rewrite them together. Because the Variant field lives outside the property map, clone and
 * imprint copy it explicitly.
 */
package eltabex.domain.hvac;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * HVAC Filter
 */
public class HvacFilter extends HvacComponent implements IHvacObject, IImprintable<HvacFilter>
{
    private static final long serialVersionUID = 1L;

    /**
     * Property key for the loss model choice; setDefaults stores LossModel.LINEAR under it.
     */
    public static final String OPT_LOSS_MODEL = "opt_loss_ramp";
    public enum LossModel {
        LINEAR, CUSTOM
    }
    
    /**
     * Shared profile whose default seeds the custom loss curve of every new filter.
     */
    public static final VariantProfile FUNC_PROF = new VariantProfile(new DefRampProfile(Intl.intl("Custom"), 28, new DefRampProfile.Input[]{DefRampProfile.Input.MASS}));
    
    /**
     * Custom loss curve; clone and imprint copy it by hand.
     */
    private Variant d_func; 
    
    public HvacFilter(String id)
    {
        super(id);
        // Defaults are written first, so the property map is complete before the loss curve is
        // assigned.
        setDefaults(this); // defaults
        
        d_func = FUNC_PROF.getDefault();
    }
    
    /**
     * The list properties start as Collections.EMPTY_LIST, which cannot be modified, so setExSpec
     * copies each list into an ArrayList before editing it.
     */
    public static void setDefaults( HvacFilter obj )
    {
        obj.setProp("TYPE_ID", "FILTER");
        obj.setProp("CLEAN_LOSS", new UnitDouble(0.0, Unit.ONE));
        obj.setProp("EFFICIENCY", Collections.EMPTY_LIST);
        obj.setProp("LOADING", Collections.EMPTY_LIST);
        obj.setProp("LOADING_MULTIPLIER", Collections.EMPTY_LIST);
        obj.setProp("SPEC_ID", Collections.EMPTY_LIST);
        obj.setProp("LOSS", Collections.EMPTY_LIST);
        
        obj.setProp(HvacFilter.OPT_LOSS_MODEL, LossModel.LINEAR);
    }
    
    public Variant getCustomLoss()
    {
        return d_func;
    }
    
    public void setCustomLoss(Variant loss)
    {
        // Returns early when theUtil.equal reports the new curve equal to the old one, so
        // changedEvt fires only on a real change.
        if (theUtil.equal(d_func, loss))
            return;
        d_func = loss;
        changedEvt();
    }
    
    @Override
    public void takeDepSnapshot(DepList deps)
    {
        super.takeDepSnapshot(deps);
        // Registers the SPEC_ID references as dependencies, so replacing or deleting a spec
        // reaches taskReplaceDep.
        addDep( deps, "SPEC_ID" );
    }
    
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
    {
        super.removeInvalidReplacements(old, objs);

        if( old instanceof ExSpec )
        {
            // The loop also drops every spec already listed, including old itself. With SPEC_ID
            // [A, B] and old A, both A and B leave the candidates, so a replacement cannot
            // duplicate an entry.
            Util.keepIfNullOr(objs, ExSpec.class);
            
            // also dont allow multiple entries of same ref
            List<ExSpec> specs = (List) getProp("SPEC_ID");
            for (ExSpec s: specs)
                if (objs.contains(s))
                    objs.remove( s );
        }
    }
    
    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
    {
        if( old instanceof ExSpec )
        {
            // run and undo share the captured specs and list snapshots through the fields below.
            return new AUndoableTask()
            {
                private ExSpec d_oldSpec;
                private ExSpec d_replSpec;
                private List d_prevSpecs;
                private List d_prevLoading;
                private List d_prevMult;
                
                public void run()
                {
                    d_oldSpec = (ExSpec)old;
                    d_replSpec = (ExSpec)replacement;
                    // These are the stored list references. setExSpec builds new lists rather than
                    // editing these, so the snapshots keep the pre-run contents for undo.
                    d_prevSpecs = (List) getProp("SPEC_ID");
                    d_prevLoading = (List) getProp("LOADING");
                    d_prevMult = (List) getProp("LOADING_MULTIPLIER");
                    setExSpec(d_oldSpec, d_replSpec);
                }
                public void undo()
                {
                    // A removal cannot be reversed through setExSpec, which only moves an existing
                    // entry, so the saved lists are written back directly.
                    if (d_replSpec == null)
                    {
                        // removed: restore previous entries
                        setProp("SPEC_ID", d_prevSpecs);
                        setProp("LOADING", d_prevLoading);
                        setProp("LOADING_MULTIPLIER", d_prevMult);
                        changedEvt();
                        return;
                    }
                    // swap: replacement -> old
                    ExSpec hold = d_oldSpec;
                    d_oldSpec = d_replSpec;
                    d_replSpec = hold;
                    setExSpec(d_oldSpec, d_replSpec);
                }
            };
        }
        else
            return super.taskReplaceDep(old, replacement);
    }
    
    /**
     * Removes old at its index i from all three lists and appends the replacement with old's
     * loading and multiplier, keeping the lists aligned. For example, SPEC_ID [A, B] with LOADING
     * [1, 2], replacing A with C, gives [B, C] and [2, 1]. With a null replacement the entry is
     * simply removed. If old is absent, the lists are stored unchanged and changedEvt still fires.
     * LOADING and LOADING_MULTIPLIER must be at least as long as SPEC_ID, or get(i) throws.
     */
    private void setExSpec(ExSpec old, ExSpec replacement)
    {
        ArrayList<ExSpec> specs = new ArrayList( (List<ExSpec>) getProp("SPEC_ID") );
        ArrayList<UnitDouble> loading = new ArrayList( (List<UnitDouble>) getProp("LOADING") );
        ArrayList<UnitDouble> loadMult = new ArrayList( (List<UnitDouble>) getProp("LOADING_MULTIPLIER") );
        
        int i = specs.indexOf( old );
        if (i >= 0)
        {
            // get data of removed item
            UnitDouble load = loading.get( i );
            UnitDouble mult = loadMult.get( i );
            // remove old item
            specs.remove( i );
            loading.remove( i );
            loadMult.remove( i );
            // set replacement
            if (replacement != null)
            {
                specs.add( replacement );
                loading.add( load );
                loadMult.add( mult );
            }
        }
                        
        setProp("SPEC_ID", specs);            
        setProp("LOADING", loading);            
        setProp("LOADING_MULTIPLIER", loadMult); 
        
        changedEvt();
    }
    
    public Object clone()
    {
        HvacFilter clone = (HvacFilter)super.clone();
        
        // The loss curve is cloned separately, so the copy does not share the Variant reference
        // with the original.
        clone.d_func = d_func.clone();
        
        return clone;
    }
    
    public HvacFilter getRestoreObject()
    {
        // Builds a fresh filter with the same name and imprints this one onto it, giving an
        // independent restore snapshot.
        return (HvacFilter)IImprintable.imprintOn(new HvacFilter(getName()), this);
    }  
    
    public void imprint( HvacFilter refObject )
    {
        pauseUpdates();
        
        super.imprint( refObject );
        
        // Assigns the reference object's Variant itself, without cloning it.
        d_func = refObject.d_func;
        
        // changedEvt fires while updates are still paused, so listeners see one combined change
        // after resumeUpdates.
        changedEvt();
        resumeUpdates();
    }
}
