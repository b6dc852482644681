/*
 * Base for sprayer devices: each one holds a spray model, a free point location and a logic alarm
 * pin. Location edits, whether from transform, imprintGeom or setGeom, all go through setLocation,
 * which fires changedEvt. The spray model is a strong dependency, and replacing it goes through a
 * task that calls setSprayModel. Geometry is a single free point drawn as a blue vertex, and the
 * device is exported as DEVC records.
 */
package eltabex.domain.devices.sprayers;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.ADevice;
import eltabex.domain.devices.FreeLocSaveTask;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.Task;

/**
 * Implements some ISprayer behaviors that have known implementation.
 */
public abstract class ASprayer extends ADevice  implements ISprayer, IDirectDependent, IFreePointDevice {

    static final long serialVersionUID = 1L;
    /**
     * Added as a STRONG dependency in takeDepSnapshot when non-null, and swapped through
     * taskReplaceDep.
     */
    private SprayModel d_sprayDescription;
    private FreePointLoc d_location;
    /**
     * Owned by this sprayer, so clone must give the copy its own pin bound to the copy.
     */
    private LogicOutPin d_sprayAlarmPin;
    
	public ASprayer(String name, SprayModel desc) {
		// Starts at a default FreePointLoc.
		this(name, desc, new FreePointLoc());
	}
			
	public ASprayer(String name, SprayModel desc, FreePointLoc loc) {
		super(name);
        d_sprayDescription = desc;
        d_location = loc;
        d_sprayAlarmPin = new LogicOutPin(this, Intl.intl("NOZZLE"));
    }
    
    /** Older serialized sprayers have no alarm pin; one is created on load. */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Default fields are restored first so the null check sees the stored pin, if there was
        // one.
        in.defaultReadObject();
        if (d_sprayAlarmPin==null)
            d_sprayAlarmPin = new LogicOutPin(this, Intl.intl("NOZZLE"));
    }

    @Override
    public boolean equals(Object obj) {
        // Compares superclass state, spray model and location; the alarm pin is not part of
        // equality.
        if (!(obj instanceof ASprayer))
            return false;
        ASprayer spry = (ASprayer)obj;
        return super.equals(obj) && 
               d_sprayDescription.equals(spry.d_sprayDescription) &&
               d_location.equals(spry.d_location);
    }

    @Override
    public ASprayer clone() {
        ASprayer clone = (ASprayer)super.clone();
        // Cloning against the copy makes the new pin's source the clone rather than this sprayer.
        clone.d_sprayAlarmPin = d_sprayAlarmPin.clone(clone);
        return clone;
    }

    /** {@inheritDoc} */
    @Override
    public List<? extends IOutPin> getOutputPins() {
        // The nozzle alarm pin is the only output pin this class reports.
        return Collections.singletonList(d_sprayAlarmPin);
    }

    public LogicOutPin getNozzleAlarmPin() {
        return d_sprayAlarmPin;
    }

	/**
	 * @return the location
	 */
	@Override
	public FreePointLoc getLocation() {
		return d_location;
	}

	/** Sets the location
	 */
	@Override
	public void setLocation(FreePointLoc loc) {
		d_location = loc;
		changedEvt();
	}

    /////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////// IFreePointDevice REQUIRED METHOD IMPLEMENTATIONS //////////
    ////////////////////////////////////////////////////////////////////////////////////////////
    
    public IDOF getDOF() {
        return IDOF.FREE;
    }

    protected void transform(Matrix4d xform) {
        // The transformed location is a new value set through setLocation, so a change event
        // fires.
        setLocation(d_location.transform(xform));
    }
    
    protected void imprintGeom(Object from) {
        // Copies the other sprayer's location reference; from must be an ASprayer or the cast
        // throws.
        setLocation(((ASprayer)from).d_location);
    }
    
    protected Task taskSaveGeometry() {
        // Saving geometry is delegated to a FreeLocSaveTask for this device.
        return new FreeLocSaveTask(this);
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////  ISprayer METHODS ///////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * @return the sprayDescription
     */
    public SprayModel getSprayModel() {
        return d_sprayDescription;
    }
    

    /** Sets the assigned SprayDescription
     * 
     */
    public void setSprayModel(SprayModel desc) {
        d_sprayDescription = desc;
        // Listeners are notified even when the same model is set again.
        changedEvt();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// IDirectDependent METHODS /////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////

    /** {@inheritDoc} */
    @Override
    public void takeDepSnapshot(DepList deps) {
        super.takeDepSnapshot(deps);
        // With no model, no extra dependency link is recorded.
        if (d_sprayDescription!=null) deps.add(DLink.STRONG, d_sprayDescription);
    }    
    
    /** {@inheritDoc} */
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        super.removeInvalidReplacements(old, objs);
        {
            // Extra filtering of candidates applies only when the object being replaced is a
            // SprayModel.
            if (old instanceof SprayModel)
                Util.keepIfNullOr(objs, SprayModel.class);
        }
    }    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
    	// Identity check: only the current model is handled here, and other dependencies fall
    	// through to the superclass.
    	if(old == d_sprayDescription) {
    		assert replacement != null;
    		// The task writes the replacement through setSprayModel, so the change event fires
    		// when it is set.
    		return new AReplaceRefTask<SprayModel>(old, replacement) {
				@Override
				public void set(SprayModel obj) {
					setSprayModel(obj);
				}
			};
    	}
        return super.taskReplaceDep(old, replacement);
    }
    
    
    /** {@inheritDoc} */
    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        // No sprayer-specific reaction to dependency updates; the superclass decides.
        return super.taskUpdateDep(dep, changes);
    }    
    
    /////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// DISPLAY METHODS ///////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////
    
	private static final IPrimProps s_primProps = new IPrimProps.Vertex(Color.BLUE, 10);
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
        // Every sprayer is drawn with the shared blue, size-10 vertex properties.
        return new DisplayGeom(getGeom(), s_primProps);
    }
	
	//IGeomNode
    
    /** {@inheritDoc} */
    @Override
    public IGeomNode getGeom() {
        // Wraps a FreePointGeom for the current location in a geometry node.
        return GeomNodeUtil.newNode(getSprayerGeom());
    }

    /** Returns as a point geom at location (untransformed) */
    public IGeom getSprayerGeom() {return new FreePointGeom(d_location); }
    
    /** {@inheritDoc} */
    @Override
    public void setGeom(IGeomNode geom) { setGeom(geom.flatten().getLocalGeom()); }
    
    /** Takes the location from a free point, point, line segment or block; other geometry is ignored */
    public void setGeom(IGeom geom) { 
    	// A FreePointGeom carries a full location and is taken as is; a point, segment or block is
    	// merged into the current location by FreePointLoc.setGeom. Any other geometry changes
    	// nothing and fires no event.
    	if(geom instanceof FreePointGeom) {
    		FreePointGeom p = (FreePointGeom)geom;
    		setLocation(p.loc);
    	}
    	else if(geom instanceof Point || geom instanceof LineSeg || geom instanceof BlockGeom) {
    		setLocation(d_location.setGeom(geom));
    	}
    }
    
    /**
     * Adds only "DEVC" to the given collection.
     */
    @Override
    /** Sprayers are written as DEVC records */
    public void getCustomFDSTypes(Collection<String> recTypes) { recTypes.add("DEVC"); }
} //end of class ASprayer
