/*
 * Virtual device with no geometry that sits between logic signals and the spray devices it drives,
 * carrying a depressurization delay. It owns one multi-connection logic input pin and one logic
 * output pin, both bound to itself, and cloning rebinds them to the copy. Equality covers the
 * delay and the input pin.
 */
package eltabex.domain.devices.sprayers;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.domain.devices.ADevice;
import eltabex.domain.devices.ISinkDevice;
import eltabex.domain.devices.ISourceDevice;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.MultiLogicInPin;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;

/**
 * A virtual device that acts as an adapter between a logic pin and spray devices it 
 * controls, and provides a time delay.
 */
public class DryPipe extends ADevice implements ISourceDevice, ISinkDevice{
    static final long serialVersionUID = 1L;
	private MultiLogicInPin d_inPin;
	private LogicOutPin d_outPin;
	private UnitDouble d_depressDelay;
	
	public DryPipe(String name) {
		// The default delay is 30 seconds.
		this(name, new UnitDouble(30, SI.SECOND));
	}

	public DryPipe(String name, UnitDouble depressurizeDelay) {
		super(name);
		d_depressDelay = depressurizeDelay;
		// A limit of Integer.MAX_VALUE leaves the number of input connections effectively
		// unbounded.
		d_inPin = new MultiLogicInPin(this, Integer.MAX_VALUE);
		d_outPin = new LogicOutPin(this);
	}
	
    @Override
    public Object clone() {
    	// Both pins are cloned against the copy so its connections are independent of this pipe.
    	DryPipe clone = (DryPipe)super.clone();
        clone.d_inPin = (MultiLogicInPin)d_inPin.clone(clone);
        clone.d_outPin = d_outPin.clone(clone);
        return clone;
    }
    
	
    @Override
    public boolean equals(Object obj) {
    	if (obj==this) return true;
        if (!(obj instanceof DryPipe))
            return false; 
        DryPipe pipe= (DryPipe)obj;
        // The output pin is not compared.
        return super.equals(obj) && d_depressDelay.equals(pipe.d_depressDelay) && d_inPin.equals(pipe.d_inPin);
    }
    
    public UnitDouble getDelay() {
    	return d_depressDelay;
    }

    public void setDelay(UnitDouble delay) {
    	d_depressDelay = delay;
    	// Setting the delay always fires a change event, even when the value is unchanged.
    	changedEvt();
    }

	@Override
	public MultiLogicInPin getInputPin() {
		return d_inPin;
	}
	public LogicOutPin getOutputPin() {
		return d_outPin;
	}
	@Override
	public List<? extends IOutPin> getOutputPins() {
		// The output pin is the only entry in the list.
		return Arrays.asList(d_outPin);
	}
	@Override
	public IGeomNode getGeom() {
		// No geometry: setGeom ignores its input and the display geometry is empty.
		return GeomNodeUtil.EMPTY_NODE;
	}
	@Override
	public void setGeom(IGeomNode geom) {
	}
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
		return DisplayGeom.EMPTY;
	}
}
