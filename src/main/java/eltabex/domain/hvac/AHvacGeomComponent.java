package eltabex.domain.hvac;

import eltabex.PyroMod;

public abstract class AHvacGeomComponent extends HvacComponent
implements IHvacGeomComp {
    /*
     *  M E M B E R S
     */
    
    static final long serialVersionUID=1L;
    
    private boolean d_visible;
    
    /*
     *  C O N S T R U C T O R S
     */
    
    public AHvacGeomComponent(String name) {
        super(name);
        d_visible=true;
    }

    /*
     *  P U B L I C   M E T H O D S
     */

    @Override
    public boolean isVisible() {return d_visible;}

    @Override
    public void setVisible(final boolean visible) {
        // Returning early on an unchanged value means no visibility event fires when nothing
        // changes.
        if(visible==d_visible) return;
        d_visible=visible;
        changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }
    
    /*
     *  P R O T E C T E D   M E T H O D S
     */
    
    /**
     * Copy all state of other into this object.
     * 
     * @param other
     */
    protected void imprint(final AHvacGeomComponent other) {
        // Each pauseUpdates here is paired with one resumeUpdates at the end, so the several
        // setters below run as one bracketed update.
        pauseUpdates();
        super.imprint(other);
        
        setVisible(other.isVisible());
        setGeom(other.getGeom());
        
        resumeUpdates();
    }

}
