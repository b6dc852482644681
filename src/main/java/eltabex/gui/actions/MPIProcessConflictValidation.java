/*
 * Flags enabled meshes that carry a custom MPI_PROCESS property, but only when an MPI run would
 * otherwise optimize processor use automatically. The constructor decides once whether the check
 * applies, and validateModel returns an empty list when it does not. The caller shows the prompt
 * and passes the chosen button to getResponse. Button 1 turns grid processing off and continues,
 * button 8 selects the conflicting meshes and stops the run, and any other button continues
 * unchanged.
 */
package eltabex.gui.actions;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Supplier;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.IGridObj;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.SelectTask;
import eltabex.io.fds.FDSRenderer;

import thunderheadeng.util.Task;

public class MPIProcessConflictValidation extends ARunFDSValidation {

    /**
     * Fixed at construction from the call origin and the app's render settings; when false, no
     * grids are scanned.
     */
    private boolean d_shouldTest;
    
    public MPIProcessConflictValidation(EltaBex eltaBex, PyroMod pyroMod, FDSRenderer.RENDER_ORIGIN callRoot) {
        super(eltaBex, pyroMod);
        // check render props.
        if(callRoot.equals(FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI) && 
           eltaBex.getFDSRenderProps().getMPIProcessRule().equals(GridProcessUtil.PROC_COUNT.PER_CORE) &&
           eltaBex.getFDSRenderProps().getGridProcessSetting().equals(GridProcessUtil.PREF.BASIC)) {
            d_shouldTest = true;
        } else {
            d_shouldTest = false;
        }
    }

    @Override
    public Collection<IPyroObject> validateModel() {
        if(!d_shouldTest) return Collections.emptyList();
        
        // check model
        Collection<IPyroObject> naughtyGrids = new HashSet<>();
        for(IGridObj g : d_pyroMod.getGridManager().flatten(IGridObj.class)) {
            // Disabled grids are skipped, so only enabled meshes are reported.
            if(!g.isEnabled()) continue;
            
            Map<String,String> customs = g.getCustomFDSProps().getProps();
            // Only the presence of the key matters; its value is never inspected.
            if(customs.containsKey("MPI_PROCESS")) {
                naughtyGrids.add(g);
            }
        }
        
        return naughtyGrids;
    }

    @Override
    public Prompt getPrompt(Window owner, int issueSize) {
        String instructions = String.format(Intl.intl("Unable to optimize processor utilization.\n\n"
            + "EltaBex is unable to automatically optimze processor\n"
            + "utilization for models containing %S records with\n"
            + "%s records defined.\n\n"
            + "Press OK to continue without optimized processor utilization."), "MESH", "MPI_PROCESS");
        return new Prompt(owner, instructions);
    }
    
    @Override
    public Supplier<Boolean> getResponse(int button, Collection<IPyroObject> conflicts) {
        // This changes the application's render properties, so the NONE setting stays in place
        // after this run.
        if(button==1) {
            return () -> { 
                // set grid processing to none and run.
                d_app.getFDSRenderProps().setGridProcessSetting(GridProcessUtil.PREF.NONE);
                return true; 
            };
        } if(button==8) {
            return () -> { 
                // exec select task.
                Task tsk = new SelectTask(d_pyroMod, conflicts);
                // Deferred to the event queue, so the supplier returns false at once and the
                // selection happens after the validation dialog flow has returned.
                EventQueue.invokeLater(() -> {
                    d_pyroMod.getTaskManager().exec(tsk, getValidationDescription());
                });
                return false; 
            };
        } else return () -> { return Boolean.TRUE; };
    }

    @Override
    public String getValidationDescription() {
        return Intl.intl("MPI Process Conflict Validation");
    }
    
}
