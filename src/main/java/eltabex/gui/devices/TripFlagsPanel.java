/*
 * Shows two tri-state check boxes, latch and initially activated, for the trip flags of one or
 * more detectors. load sets each box to checked, unchecked or mixed (state 2), depending on
 * whether all given flags agree. save writes flags back to each detector, keeping that detector's
 * own bit for any box still mixed.
 */
package eltabex.gui.devices;

import java.util.Arrays;
import java.util.Collection;

import eltabex.Intl;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.detectors.IDetector;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;

public 	class TripFlagsPanel extends guiPanel
{
    private static final long serialVersionUID = -7791514091886585215L;
    private final guiMultiStateCheckBox d_initStateCB; // this is activated initially
    private final guiMultiStateCheckBox d_latchCB = new guiMultiStateCheckBox(Intl.intl("Trigger only once")); // can only trigger once
    
    
    /**
     * Creates a new trip flags panel
     */
    public TripFlagsPanel()
    {
        d_initStateCB = new guiMultiStateCheckBox(Intl.intl("Initially activated"));
        
        // Loading a single flag value starts both boxes in a definite state rather than mixed.
        int[] flags = { 1 };
        load(flags);
                
        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(new Object[] {d_latchCB , 0});
        gb.addRow(new Object[] {d_initStateCB , 0});           
        gb.finalizeRows();     
    }

    
    /**
     * Sets the check boxes from the given trip flags; a check box shows the mixed state
     * when the flags disagree.
     * @param flags
     */
    public void load(int[] flags)
    {
        
        // set latch
        boolean latch = Arrays.stream(flags).allMatch(f -> {return TripFlags.latch(f);});
        // allMatch is true on an empty array, so an empty array checks both boxes. When the values
        // disagree, latch is reused to test whether every latch bit is clear: true gives
        // setSelected(false), false sets the mixed state. For example, with two latched flags and
        // one unlatched, both tests fail and the box goes mixed.
        if(latch)
        {
            d_latchCB.setSelected(latch);
        }
        else
        {
            latch = Arrays.stream(flags).allMatch(f -> {return !TripFlags.latch(f);});          
            if(latch) d_latchCB.setSelected(!latch);
            else d_latchCB.setState(2); 
        }
        
        // set init on
        boolean initOn = Arrays.stream(flags).allMatch(f -> {return TripFlags.initiallyOn(f);});
        // The same three-way choice is made for the initially-on bit.
        if(initOn)
        {
            d_initStateCB.setSelected(initOn);
        }
        else
        {
            initOn = Arrays.stream(flags).allMatch(f -> {return !TripFlags.initiallyOn(f);});
            if(initOn) d_initStateCB.setSelected(!initOn);
            else d_initStateCB.setState(2); 
        } 
    }

    
    public void save(Collection<IDetector> devices)
    {
        // With both boxes mixed, save returns without touching any detector.
        int latchCBState  =   d_latchCB.getState();
        int initOnCBState = d_initStateCB.getState();

        // return if both check boxes are mixed
        if (latchCBState == 2 && initOnCBState == 2)
            return;

        boolean latchFlag = true;
        boolean initOnFlag = false;
        // The descending bit is written as false for every detector.
        boolean descendingFlag = false;

        if(latchCBState != 2) 
        {  
            if(d_latchCB.isSelected())
                latchFlag = true;
            else
                latchFlag = false;
        }

        if(initOnCBState != 2) 
        {
            if(d_initStateCB.isSelected())
                initOnFlag = true;
            else
                initOnFlag = false;
        }

        for(IDetector d: devices)
        {
            int oldflag = d.getTripFlags();
            boolean newLatchFlag  = latchFlag;
            boolean newInitOnFlag = initOnFlag;

            // A mixed box keeps that bit from the detector's old flags, so devices that differed
            // stay different.
            if (latchCBState == 2)
            {
                newLatchFlag  = TripFlags.latch(oldflag);     
            }

            if (initOnCBState == 2)
            {
                newInitOnFlag = TripFlags.initiallyOn(oldflag);
            }

            d.setTripFlags(TripFlags.toFlags(newLatchFlag, newInitOnFlag, descendingFlag));
        }


    }
    
    
}
