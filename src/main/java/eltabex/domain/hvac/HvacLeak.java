/*
 * Models an HVAC leak between two vents, referenced by VENT_ID and VENT2_ID, with an area, an
 * enthalpy flag and a single loss value. Each setter writes its property between pauseUpdates and
 * resumeUpdates. Both vent references are registered as dependencies. Replacing a vent goes to
 * whichever slot holds it, and any change to a vent marks the leak as changed. Restoring builds a
 * new leak with the same name and imprints the current values onto it through the setters.
 */
package eltabex.domain.hvac;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.GeomUtil;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.geom.Vent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;

/**
 * HVAC Leak
 */
public class HvacLeak extends HvacComponent implements IHvacObject, IImprintable<HvacLeak>
{    
    private static final long serialVersionUID = 1L;

    public HvacLeak(String id)
    {
        super(id);
        setDefaults(this); // defaults
    }
    
    public static void setDefaults( HvacLeak obj )
    {
        obj.setProp("TYPE_ID", "LEAK");
        obj.setProp("VENT_ID", null);
        obj.setProp("VENT2_ID", null);
        obj.setProp("AREA", SIUS.newud(0.0, UnitSystem.AREA));
        obj.setProp("LEAK_ENTHALPY", false);

        // LOSS is held as a one-element list; getLoss reads index 0 and setLoss wraps its value
        // into a new one-element list.
        obj.setProp("LOSS", Arrays.asList( new UnitDouble[] {
                new UnitDouble(1.0, Unit.ONE)} ));
    }
    
    //-----------------------------------------------------------------------------------
    // Accessors
    public Vent getVent1()                   { return (Vent) getProp("VENT_ID"); }
    public Vent getVent2()                   { return (Vent) getProp("VENT2_ID"); }
    public UnitDouble getLeakArea()                 { return (UnitDouble) getProp("AREA"); }
    public boolean isEnthalpyCalc()                 { return (Boolean) getProp("LEAK_ENTHALPY"); }
    public UnitDouble getLoss()              { return ((List<UnitDouble>)getProp("LOSS")).get(0); }

    public void setVent1(Vent v)                    { updateProp("VENT_ID", v); }
    public void setVent2(Vent v)                    { updateProp("VENT2_ID", v); }
    public void setLeakArea(UnitDouble area)               { updateProp("AREA", area);}
    public void setEnthalpy(boolean isEnthalpy)      { updateProp("LEAK_ENTHALPY",isEnthalpy); }
    public void setLoss(UnitDouble loss)            { updateProp("LOSS", Arrays.asList( new UnitDouble[] {loss} )); }
    
    /**
     * Wraps each setter's single setProp in pause/resume, so it also works when nested inside
     * imprint's own paused block.
     */
    private void updateProp( String key, Object value )
    {
        pauseUpdates();
        setProp(key,value);      
        resumeUpdates();
    }
    
    @Override
    public void takeDepSnapshot(DepList deps)
    {
        super.takeDepSnapshot(deps);
        // Both vent slots become dependencies, so deleting, replacing or editing either vent
        // reaches the task methods below.
        addDep( deps, "VENT_ID" );
        addDep( deps, "VENT2_ID" );
    }
    
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
    {
        super.removeInvalidReplacements(old, objs);
        // Candidates are filtered to vents whatever the type of old, since vents are the only
        // references registered here.
        Util.keepIfNullOr(objs, Vent.class);   
    }
    
    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
    {
        if( old instanceof Vent )
            return new AReplaceRefTask<Vent>(old, replacement)
            {
                protected void set(Vent obj)
                {
                    // Slot 1 is checked first, so if both slots hold the same vent only VENT_ID is
                    // replaced. If neither slot holds old, the assertion fails when assertions are
                    // enabled.
                    if (old.equals(getVent1()))
                        setVent1(obj);
                    else if (old.equals(getVent2()))
                        setVent2(obj);
                    else
                        assert false;
                }
            };
        else
            return super.taskReplaceDep(old, replacement);
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
    {
        // Only vent changes are handled here; all other dependencies go to the superclass.
        if( !(dep instanceof Vent) )
            return super.taskUpdateDep(dep, changes);
        
        // a change to a Vent needs to mark us as changed too
        return GeomUtil.taskChanged(this);
    }
    
    public HvacLeak getRestoreObject()
    {
        return (HvacLeak)IImprintable.imprintOn(new HvacLeak(getName()), this);
    }  
    
    public void imprint( HvacLeak refObject )
    {
        pauseUpdates();
        
        super.imprint( refObject );
        
        // Copies field by field through the setters, each nesting its own pause inside this
        // method's pause.
        setVent1( refObject.getVent1() );
        setVent2( refObject.getVent2() );
        setLeakArea( refObject.getLeakArea() );
        setEnthalpy( refObject.isEnthalpyCalc() );
        setLoss( refObject.getLoss() );
        resumeUpdates();
    }
}
