package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.gui.PyroObjsList;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.dialogs.ShowObjectsDialog;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Show objects which reference the currently selected objects.
 */
public class ShowReferencingObjectsAction extends ComponentSensitiveAction {
    private static final long serialVersionUID = 1L;

    public ShowReferencingObjectsAction() {
        super(Intl.intl("Show Referencing Objects..."));
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        showReferencingObjectsImpl(EltaBex.getApp());
    }


    @Override
    public void updateEnabled() {
        final PyroMod mod = EltaBex.getApp().getMediator();
        // Enabled only when the selection holds at least one IPyroObject.
        setEnabled( ! mod.getSelectionModel().isEmpty(IPyroObject.class) );
    }

    /**
     * Show referencing objects given the context of a particular selection.
     *
     * @param app the app context
     */
    public static void showReferencingObjectsImpl(EltaBex app) {
        final PyroMod pyMod = app.getMediator();
        final DepSnapshot deps = pyMod.getDependencies();

        // filter on pyro tree objects only
        final Predicate isTreeObjFilter = testObj ->
        {
            if( ! (testObj instanceof IPyroObject) )
                return false;
            // find an entry point for this dependent object
            final TVEntryPoint ep = TVEntryPoints.ep(testObj);
            if( ep == null )
                return false;
            // remove non-tree objects
            return ep.showInTree(pyMod, testObj);
        };

        // find a set of dependents for each object
        final Set<IPyroObject> total = new LinkedIdentityHashSet<IPyroObject>();
        for( IPyroObject obj : pyMod.getSelectionModel().getSelected(IPyroObject.class) )
            deps.findAllDependents(isTreeObjFilter, obj, total);

        // build dialog for the objects which have dependents
        final ShowObjectsDialog<IPyroObject> dlg = new ShowObjectsDialog<IPyroObject>(
                app.getActiveFrame()
              , Intl.intl("Show Referencing Objects")
              , new PyroObjsList( pyMod
                                , Intl.intl("Select Referencing Objects")
                                , true
                                , total)
        );

        // Modeless, so this returns at once while the dialog stays open.
        dlg.doModeless();
    }
}
