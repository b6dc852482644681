/*
 * Models an air coil whose settings are kept partly in the generic property map inherited from
 * HvacComponent and partly in two fields: a time-based fixed heat flux and a logic input pin. The
 * constructor fills default properties first, then creates the zero flux and a pin that is given
 * this coil. Clone, equality and imprint each handle those two fields on top of the superclass
 * state. Setters raise change events only when a value actually differs.
 */
package eltabex.domain.hvac;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.IImprintable;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * A heat extracting device for cooling the air. 
 */
public class HvacAircoil extends HvacComponent
implements IHvacObject, ISignalSink, IImprintable<HvacAircoil> {
    /*
     *  M E M B E R S
     */
    
    private static final long serialVersionUID=1L;
    
    /**
     * How the cooling model behaves.
     */
    public static enum Model {
        /**
         * The aircoil is modelled from the coolant properties.
         */
        COOLANT,
        /**
         * The aircoil uses a given heat flux.
         */
        FIXEDQ;
    }
    
    /**
     * Which model the aircoil uses
     */
    public static final String OPT_AIRCOIL_MODEL="opt_aircoil_model";
    
    private TimeBasedValue<UnitDouble> d_fixedQ;
    
    @Deprecated
    private IInPin d_inPin;
    
    /*
     *  C O N S T R U C T O R S
     */
    
    public HvacAircoil(final String name) {
        super(name);
        
        // Each setProp call stores its value and raises a change event, so the defaults produce
        // one event per property.
        setDefaults(this);
        
        // Zero heat flux in kilojoules per second, paired with the default time function.
        d_fixedQ = new TimeBasedValue<UnitDouble>(
                new UnitDouble(0, SI.KILO(SI.JOULE).divide(SI.SECOND)),
                TimeFunction.newDefault()
        );
        d_inPin = new OneLogicInPin(this);
    }
    
    public static void setDefaults(final HvacAircoil target) {
        target.setProp("TYPE_ID", "AIRCOIL");
        target.setProp(
                "COOLANT_SPECIFIC_HEAT", 
                new UnitDouble(0, SI.KILO(SI.JOULE).divide(SI.KILOGRAM.multiply(SI.KELVIN)))
        );
        target.setProp(
                "COOLANT_MASS_FLOW", 
                new UnitDouble(0, SI.KILOGRAM.divide(SI.SECOND))
        );
        target.setProp(
                "COOLANT_TEMPERATURE", 
                new UnitDouble(0, SI.CELSIUS)
        );
        target.setProp(
                "EFFICIENCY", 
                new UnitDouble(0, Unit.ONE)
        );
        // The default model is FIXEDQ, so a new coil uses the given heat flux rather than the
        // coolant properties.
        target.setProp(OPT_AIRCOIL_MODEL, Model.FIXEDQ);
    }
    
    public TimeBasedValue<UnitDouble> getFixedQ() {
        return d_fixedQ;
    }
    
    public void setFixedQ(final TimeBasedValue<UnitDouble> v) {
        // An equal value returns early, so no change event is raised.
        if(theUtil.equal(d_fixedQ,v)) return;
        
        d_fixedQ=v;
        changedEvt();
    }
    
    /*
     * (non-Javadoc)
     * @see eltabex.domain.signals.ISignalSink#getInputPin()
     */
    @Override
    public IInPin getInputPin() {return d_inPin;}
    
    @Override
    public Object clone() {
        HvacAircoil clone=(HvacAircoil)super.clone();
        // The pin is cloned with the new coil passed in, just as the constructor passes this to
        // OneLogicInPin.
        clone.d_inPin=(IInPin)d_inPin.clone(clone);
        return clone;
    }
    
    @Override
    public boolean equals(final Object other) {
        // Identity returns true at once; otherwise the heat flux is compared before the superclass
        // state and the pin.
        return 
            other==this || 
            (other instanceof HvacAircoil &&
             d_fixedQ.equals(((HvacAircoil)other).d_fixedQ) &&
             super.equals(other) &&
             d_inPin.equals(((HvacAircoil)other).d_inPin));
    }
    
    @Override
    public HvacAircoil getRestoreObject() {
        return IImprintable.imprintOn(new HvacAircoil(getName()), this);
    }
    
    @Override
    public void imprint(final HvacAircoil from) {
        // Updates stay paused until every field is copied and the change event is raised.
        pauseUpdates();
        super.imprint(from);
        
        d_fixedQ=from.d_fixedQ;
        // After this, both coils hold the same pin object.
        d_inPin=from.d_inPin;
        
        changedEvt();
        resumeUpdates();
    }
}
