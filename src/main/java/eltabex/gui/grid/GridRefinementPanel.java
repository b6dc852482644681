/*
 * Swing panel for editing one mesh refinement zone, given as an axis-aligned box with a min and
 * max coordinate per axis plus a refinement amount chosen from a combo box. Every edit to a
 * coordinate field or to the combo box runs updateTotalCells, which first checks the data through
 * validateData. When the data is valid, it builds a refinement from the fields and recounts cells
 * in a BackgroundCompute over all enabled grids and refinements, with the edited refinement
 * substituted in. The results fill three count labels and a warnings button. setValues loads a
 * refinement (or defaults) and getGridRefinement reads the fields back.
 */
package eltabex.gui.grid;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Box;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.APyroObject;
import eltabex.domain.Grid;
import eltabex.domain.GridRefinement;
import eltabex.domain.RefinementZoneUtil;
import eltabex.domain.SimError;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.BackgroundCompute;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.WarningReport;

/** GUI panel that lets the user specify all the data for a mesh refinement */

public class GridRefinementPanel extends guiPanel
{

    /**
     * Mediator used to reach the grid manager whose grids and refinements are recounted.
     */
    private final PyroMod d_pyMod = EltaBex.getApp().getMediator();

    /**
     * Refinement being edited, kept so updateTotalCells can swap it out by identity; null when the
     * panel is describing a new zone.
     */
    private GridRefinement d_currentRefinement;

    /**
     * Coordinate fields hold UnitDouble values in the current length unit source.
     */
    private final ValueField<UnitDouble> d_minX = ValueFields.udFld( UnitSystem.getSource( UnitSystem.LENGTH ) );
    private final ValueField<UnitDouble> d_minY = ValueFields.udFld( UnitSystem.getSource( UnitSystem.LENGTH ) );
    private final ValueField<UnitDouble> d_minZ = ValueFields.udFld( UnitSystem.getSource( UnitSystem.LENGTH ) );

    private final ValueField<UnitDouble> d_maxX = ValueFields.udFld( UnitSystem.getSource( UnitSystem.LENGTH ) );
    private final ValueField<UnitDouble> d_maxY = ValueFields.udFld( UnitSystem.getSource( UnitSystem.LENGTH ) );
    private final ValueField<UnitDouble> d_maxZ = ValueFields.udFld( UnitSystem.getSource( UnitSystem.LENGTH ) );

    /**
     * Each RefinementAmount is shown through a name and description pair built from its getName
     * and getDesc.
     */
    private final guiComboBox<GridRefinement.RefinementAmount> d_refinementAmount
            = guiUtil.newCombo( amount -> new Pair<>( amount.getName(), amount.getDesc() ),
                GridRefinement.RefinementAmount.values() );

    private final guiLabel d_labCellsIncludingEmbedded = new guiLabel();
    private final guiLabel d_labCellsOutsideEmbedded = new guiLabel();
    private final guiLabel d_labTotalCellsInModel = new guiLabel();

    private final HTMLBtn d_btnRefinementWarnings = new HTMLBtn( Intl.intl( "There were some problems applying this refinement zone." ) );

    /**
     * Latest cell-count job, kept so a later edit can cancel it before starting another.
     */
    private BackgroundCompute<RefinementZoneUtil.RefinementResults> d_cellCountCompute;

    public GridRefinementPanel()
    {

        super( new MigLayout( "gapx 12" ) );

        /* Coordinate subpanel */
        guiPanel headerPanel = new guiPanel( new MigLayout( "insets 0, gapx 12, gapy 6" ) );
        // The provider flag makes the custom policy govern tab order inside the coordinate
        // subpanel, so focus moves down each axis column rather than along the layout rows.
        headerPanel.setFocusTraversalPolicy( new CoordsFocusTP() );
        headerPanel.setFocusTraversalPolicyProvider( true );

        headerPanel.add( new guiLabel( Intl.intl( "Refinement Zone Boundary:" ) ), "span, wrap 12" );
        // Glue fills the first column of each coordinate row, so the labels and fields sit in the
        // columns after it.
        headerPanel.add( Box.createHorizontalGlue() );
        headerPanel.add( new guiLabel( Intl.intl( "Min X:" ) ) );
        headerPanel.add( d_minX );
        headerPanel.add( new guiLabel( Intl.intl( "Min Y:" ) ) );
        headerPanel.add( d_minY );
        headerPanel.add( new guiLabel( Intl.intl( "Min Z:" ) ) );
        headerPanel.add( d_minZ, "wrap" );
        headerPanel.add( Box.createHorizontalGlue() );
        headerPanel.add( new guiLabel( Intl.intl( "Max X:" ) ) );
        headerPanel.add( d_maxX );
        headerPanel.add( new guiLabel( Intl.intl( "Max Y:" ) ) );
        headerPanel.add( d_maxY );
        headerPanel.add( new guiLabel( Intl.intl( "Max Z:" ) ) );
        headerPanel.add( d_maxZ, "wrap" );

        add( headerPanel, "span, wrap 12" );
        add( new guiSeparator(), "span, growx, wrap 12" );

        /* Refinement amount */
        add( new guiLabel( Intl.intl( "Refinement:" ) ) );
        add( d_refinementAmount, "span, wrap 12" );

        /* Cell count */
        add( d_labCellsIncludingEmbedded, "span, wrap 6" );
        add( d_labCellsOutsideEmbedded, "span, wrap 6" );
        add( d_labTotalCellsInModel, "span, wrap 6" );
        add( d_btnRefinementWarnings, "span, wrap" );

        // One shared listener covers both the fields' value changes and the combo's item changes,
        // and each of them triggers a recount.
        UpdateComponentsListener ucl = new UpdateComponentsListener();
        d_minX.addValueChangeListener( ucl );
        d_minY.addValueChangeListener( ucl );
        d_minZ.addValueChangeListener( ucl );
        d_maxX.addValueChangeListener( ucl );
        d_maxY.addValueChangeListener( ucl );
        d_maxZ.addValueChangeListener( ucl );
        d_refinementAmount.addItemListener( ucl );

    }

    public void updateTotalCells()
    {
        // Validation runs with both flags false, so invalid data gives no prompt and no edits; the
        // counts are blanked and the warnings button is hidden without starting any computation.
        if ( !validateData( false, false ) )
        {

            d_labCellsIncludingEmbedded.setText( String.format( Intl.intl( "Number of cells, including embedded refinement: %s" ), "" ) );
            d_labCellsOutsideEmbedded.setText( String.format( Intl.intl( "Number of cells without outside refinement: %s" ), "" ) );
            d_labTotalCellsInModel.setText( String.format( Intl.intl( "Total number of cells in model: %s" ), "" ) );

            d_btnRefinementWarnings.clearListeners();
            d_btnRefinementWarnings.setVisible( false );
            return;
        }

        // Create a new refinement object based on the data in the panel
        GridRefinement oldRefinement = d_currentRefinement;
        GridRefinement newRefinement = getGridRefinement();
        // A refinement built from the fields is a new object, so it copies the enabled flag of the
        // one being edited; a zone with no prior refinement counts as enabled. Without this, a
        // disabled zone would still be counted, or an edited zone could be dropped by the enabled
        // filter below.
        newRefinement.setEnabled( oldRefinement == null || oldRefinement.isEnabled() );

        // Gather all of the enabled grids and refinements, substituting the edited refinement
        Collection<Grid> allGrids = d_pyMod.getGridManager().flatten( Grid.class, APyroObject::isEnabled );
        // Each refinement is compared by reference, so only the edited object is swapped for the
        // new one, and disabled refinements are filtered out after the swap.
        Collection<GridRefinement> allRefinements = d_pyMod.getGridManager().flatten( GridRefinement.class )
                .stream()
                .map( refinement -> refinement != oldRefinement ? refinement : newRefinement )
                .filter( APyroObject::isEnabled )
                .collect( Collectors.toCollection( ArrayList::new ) );
        // A new zone is not yet in the grid manager, so it is appended by hand; it is enabled
        // because of the earlier setEnabled call.
        if ( oldRefinement == null )
            allRefinements.add( newRefinement );

        // Counts are formatted with the default locale's grouping, e.g. 1234567 becomes
        // "1,234,567" in an English US locale.
        Function<Long, String> formatCells = i -> NumberFormat.getNumberInstance( Locale.getDefault() ).format( i );

        // Any job started by an earlier edit is cancelled before the field is replaced.
        if ( d_cellCountCompute != null )
            d_cellCountCompute.cancel();

        // Each run gets a fresh report, filled by refineMeshes through addWarning and read later
        // by the result callback and the dialog.
        WarningReport<SimError> warnings = SimError.makeWarningReport();
        d_cellCountCompute = BackgroundCompute.start( 50,
                () -> RefinementZoneUtil.refineMeshes( allGrids, allRefinements, warnings::addWarning ),
                results -> {

                    // All three counts come from the same refineMeshes results; the first two are
                    // specific to the edited refinement and the third covers the whole model.
                    d_labCellsIncludingEmbedded.setText( String.format( Intl.intl( "Number of cells, including embedded refinement: %s" ),
                            formatCells.apply( RefinementZoneUtil.countCells( results, newRefinement ) ) ) );
                    d_labCellsOutsideEmbedded.setText( String.format( Intl.intl( "Number of cells outside embedded refinement: %s" ),
                            formatCells.apply( RefinementZoneUtil.countUnrefinedCells( results, newRefinement ) ) ) );
                    d_labTotalCellsInModel.setText( String.format( Intl.intl( "Total number of cells in model: %s" ),
                            formatCells.apply( RefinementZoneUtil.countAllCells( results ) ) ) );

                    // Determine whether to show warnings
                    boolean hasWarning = warnings.getWarnings().stream()
                            .flatMap( warning -> warning.causeObjs.stream() )
                            .anyMatch( obj -> obj == newRefinement );

                    if ( hasWarning )
                    {
                        d_btnRefinementWarnings.setVisible( true );
                        // Old listeners are cleared first so repeated recounts do not stack
                        // several dialogs on one click.
                        d_btnRefinementWarnings.clearListeners();
                        d_btnRefinementWarnings.addActionListener(evt -> {
                            // The dialog shows the whole report for this run, including warnings
                            // about other objects.
                            WarningDlg<SimError> dlg = new WarningDlg<>(EltaBex.getApp().getActiveFrame(), Intl.intl("Mesh Refinement Warnings"), Intl.intl("There were some problems applying mesh refinements."), warnings);
                            dlg.doModal();
                        } );

                    }
                    else
                    {
                        d_btnRefinementWarnings.clearListeners();
                        d_btnRefinementWarnings.setVisible( false );
                    }

                },
                500,
                () -> {
                    // This last callback puts a calculating placeholder in all three labels and
                    // hides the warnings button with its listeners.
                    d_labCellsIncludingEmbedded.setText( String.format( Intl.intl( "Number of cells, including embedded refinement: %s" ), Intl.intl("Calculating...") ) );
                    d_labCellsOutsideEmbedded.setText( String.format( Intl.intl( "Number of cells outside embedded refinement: %s" ), Intl.intl("Calculating...") ) );
                    d_labTotalCellsInModel.setText( String.format( Intl.intl( "Total number of cells in model: %s" ), Intl.intl("Calculating...") ) );

                    d_btnRefinementWarnings.setVisible( false );
                    d_btnRefinementWarnings.clearListeners();
                });
    }

    /**
     * Routes both listener types to the same recount, so a value-field edit and a
     * refinement-amount change are handled alike.
     */
    private class UpdateComponentsListener implements PropertyChangeListener, ItemListener
    {
        @Override
        public void propertyChange( PropertyChangeEvent evt )
        {
            updateTotalCells();
        }

        @Override
        public void itemStateChanged( ItemEvent e )
        {
            updateTotalCells();
        }
    }

    /** Set the refinement that this panel will be using */
    public void setValues( GridRefinement refinement )
    {
        // The reference is stored before the fields are filled, so any recount the field updates
        // trigger already treats this refinement as the one being edited.
        d_currentRefinement = refinement;

        if (refinement != null)
        {
            d_minX.setValue( refinement.getMinPoint().xu() );
            d_minY.setValue( refinement.getMinPoint().yu() );
            d_minZ.setValue( refinement.getMinPoint().zu() );

            d_maxX.setValue( refinement.getMaxPoint().xu() );
            d_maxY.setValue( refinement.getMaxPoint().yu() );
            d_maxZ.setValue( refinement.getMaxPoint().zu() );

            d_refinementAmount.setSelectedItem( refinement.getRefinementAmount() );

        }
        else
        {
            // With no refinement, the panel defaults to a unit cube from 0 to 1 on each axis in
            // the current length unit, with X2 refinement.
            Unit u = UnitSystem.getSource( UnitSystem.LENGTH ).getUnit();

            d_minX.setValue( new UnitDouble( 0, u ) );
            d_minY.setValue( new UnitDouble( 0, u ) );
            d_minZ.setValue( new UnitDouble( 0, u ) );

            d_maxX.setValue( new UnitDouble( 1, u ) );
            d_maxY.setValue( new UnitDouble( 1, u ) );
            d_maxZ.setValue( new UnitDouble( 1, u ) );

            d_refinementAmount.setSelectedItem( GridRefinement.RefinementAmount.X2 );
        }
    }

    /** Create a refinement with the data from this GUI panel */
    public GridRefinement getGridRefinement()
    {
        // Builds a fresh object on each call with a fixed localized name. Its enabled flag is not
        // set here, so updateTotalCells sets it.
        UnitPoint3D minPt = new UnitPoint3D( d_minX.getValue(), d_minY.getValue(), d_minZ.getValue() );
        UnitPoint3D maxPt = new UnitPoint3D( d_maxX.getValue(), d_maxY.getValue(), d_maxZ.getValue() );

        return new GridRefinement( Intl.intl( "Mesh Refinement" ), minPt, maxPt,
                (GridRefinement.RefinementAmount) d_refinementAmount.getSelectedItem() );
    }

    /**
     * Tab order is minX, maxX, minY, maxY, minZ, maxZ, so it pairs each axis's bounds. Going
     * forward past maxZ or backward before minX returns null, and any component outside the six
     * fields maps to minX.
     */
    private class CoordsFocusTP extends FocusTraversalPolicy
    {
        @Override
        public Component getComponentAfter( Container focusCycleRoot, Component aComponent )
        {
            if ( aComponent.equals( d_minX ) )
                return d_maxX;
            if ( aComponent.equals( d_maxX ) )
                return d_minY;
            if ( aComponent.equals( d_minY ) )
                return d_maxY;
            if ( aComponent.equals( d_maxY ) )
                return d_minZ;
            if ( aComponent.equals( d_minZ ) )
                return d_maxZ;
            if ( aComponent.equals( d_maxZ ) )
                return null;
            return d_minX;
        }

        @Override
        public Component getComponentBefore( Container focusCycleRoot, Component aComponent )
        {
            if ( aComponent.equals( d_minX ) )
                return null;
            if ( aComponent.equals( d_maxX ) )
                return d_minX;
            if ( aComponent.equals( d_minY ) )
                return d_maxX;
            if ( aComponent.equals( d_maxY ) )
                return d_minY;
            if ( aComponent.equals( d_minZ ) )
                return d_maxY;
            if ( aComponent.equals( d_maxZ ) )
                return d_minZ;
            return d_minX;
        }

        @Override
        public Component getDefaultComponent( Container focusCycleRoot )
        {
            return d_minX;
        }

        @Override
        public Component getLastComponent( Container focusCycleRoot )
        {
            return d_maxZ;
        }

        @Override
        public Component getFirstComponent( Container focusCycleRoot )
        {
            return d_minX;
        }
    }

    @Override
    public boolean validateData( boolean showWarn, boolean allowModify )
    {
        // Superclass checks run first, and a failure there stops the bound checks.
        if ( !super.validateData( showWarn, allowModify ) )
            return false;

        // The axes are checked in X, Y, Z order with a 1e-6 tolerance, and only the first axis
        // whose min is not below its max is reported. invalidateFld receives the min field of that
        // axis together with the display and modify flags.
        if ( d_minX.getValue().ge( d_maxX.getValue(), 1e-6 ) )
            return PyroGuiUtil.invalidateFld( this, showWarn, allowModify, d_minX,
                    Intl.intl( "Min X must be less than Max X." ) );
        if ( d_minY.getValue().ge( d_maxY.getValue(), 1e-6 ) )
            return PyroGuiUtil.invalidateFld( this, showWarn, allowModify, d_minY,
                    Intl.intl( "Min Y must be less than Max Y." ) );
        if ( d_minZ.getValue().ge( d_maxZ.getValue(), 1e-6 ) )
            return PyroGuiUtil.invalidateFld( this, showWarn, allowModify, d_minZ,
                    Intl.intl( "Min Z must be less than Max Z." ) );

        // Reached only when every axis has min below max within the tolerance.
        return true;
    }

}
