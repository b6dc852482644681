package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.IControl;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * <p>Tracks the FDS records generated for output pins and writes the IDs of connected outputs into the records
 * of input pins.</p>
 * <p>Renderers for signal sources register their records here via <code>generateRecord</code>; renderers for
 * signal sinks register their input records via <code>markForInputRetrieval</code>. <code>renderConnections</code>
 * then fills in the input IDs, passing through wire controls to the outputs behind them.</p>
 */
public class PinConnectionRenderer extends AFDS6Renderer
{
    /**
     * Record type accepted by generateRecord alongside CTRL and DEVC.
     */
    public static final String CONST_SOURCE = "CONSTANT";
    
    private final FDSNameMap d_nameMap;
    /**
     * Several pins of one source may map to the same OutputRetrieval when a pin's name equals the
     * record ID.
     */
    private final Map<IOutPin, OutputRetrieval> d_outPinMap = new HashMap<>();
    /**
     * Pending input records; emptied by every call to renderConnections.
     */
    private final List<InputRetrieval> d_inPinRetrievals = new ArrayList<>();
    
    public PinConnectionRenderer(FDSNameMap nameMap)
    {
        d_nameMap = nameMap;
    }
    
    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
    {
        types.add(IPyroObject.class); // run on all objects, as this renderer captures signal connections from many types
    }

    @Override
    public boolean markDependency(DepSnapshot deps, IPyroObject obj, boolean renderExplicit)
    {
        // Returns renderExplicit unchanged.
        return renderExplicit ? true : false;
    }    
    
    @Override
    public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs)
    {
        // The object collection is ignored: every pending input is rendered, with each pin's
        // attached sink as the source.
        return renderConnections(props, null);
    }
    
    /**
     * Generates a record of the given type for the output pins of a single signal source and associates the
     * record's ID with those pins, without forcing pin names into the ID.
     * @see #markForInputRetrieval
     * @see #renderConnections
     * @return The record, and true if it was newly generated or false if the pins already had one.
     */
    public Pair<FDSRenderRecord, Boolean> generateRecord(String recType, String idKey, IOutPin... outPins)
    {
        return generateRecord(recType, idKey, false, outPins);
    }
    
    /**
     * Generates a record for the given output pins, naming it after the source and, if requested or needed,
     * the first pin.
     */
    public Pair<FDSRenderRecord, Boolean> generateRecord(String recType, String idKey, boolean forcePinNames, 
            IOutPin... outPins)
    {
        return generateRecord(recType, idKey, 
                // join unique from source with explicit from pin if source has more pins than specified
                type ->
                {
                    String baseName = getOutPinName(outPins, type, forcePinNames);
                    return d_nameMap.generateName(type, baseName);
                },
                // create record with no props (props will be set by caller)
                type -> FDS6Const.newRenderRecord(type),
                // every pin uses the generated record ID
                (outName, pin) -> outName,
                // use input list as is
                List.of(outPins));
    }
    
    /**
     * Generates a record and associates it with the output pins corresponding to a single signal source.
     * If the first pin already has a record, that record is returned instead.
     * @param generateId A method that returns the record ID for the passed in type string.
     * @param generateRecord A method that returns a new FDSRenderRecord for the passed in type string.
     * @param generatePinName A method that returns the ID to use for a pin, given the record ID.
     * @param outPins The output pins, all attached to the same source; must not be empty.
     * @return The record, and true if it was newly generated or false if the pins already had one.
     */
    public <T extends IOutPin> Pair<FDSRenderRecord, Boolean> generateRecord(String recType, String idKey, 
            Function<String, String> generateId, Function<String, FDSRenderRecord> generateRecord,
            BiFunction<String, ? super T, String> generatePinName, List<? extends T> outPins)
    {
        assert(recType.equals("CTRL") || recType.equals("DEVC") || recType.equals(CONST_SOURCE));
        assert(!outPins.isEmpty());
        
        // Only the first pin is looked up. If it already has a record, that record is returned and
        // the remaining pins are neither checked nor registered.
        OutputRetrieval ret = d_outPinMap.get(outPins.getFirst());
        if (ret != null) return new Pair<>(ret.rec, false);
        
        ISignalSource source = outPins.getFirst().getAttachedSource();
        
        String id = generateId.apply(recType);
        FDSRenderRecord rec = generateRecord.apply(recType);
        // The record factory may return null. The ID is still registered for the pins, so inputs
        // can refer to it.
        if (rec != null) rec.setValue(idKey, id);
        ret = new OutputRetrieval(rec, recType, id);
        for (T pin : outPins)
        {
            assert(pin.getAttachedSource() == source);
            
            String pinName = generatePinName.apply(id, pin);
            // Pins whose name equals the record ID share its retrieval. Other pins get their own
            // entry with the same record and type but their own ID.
            OutputRetrieval pinRet = pinName.equals(id) ? ret : new OutputRetrieval(rec, recType, pinName);
            d_outPinMap.put(pin, pinRet);
        }
        return new Pair<>(rec, true);
    }
    
    /**
     * Generates a unique ID for the given record type from a base name.
     */
    public String generateUniqueId(String recType, String baseName) { return d_nameMap.generateName(recType, baseName); }
    
    /**
     * Returns the assigned FDS ID of this output pin, or null if it has none.
     */
    public String getID(IOutPin outPin)
    {
        if (d_outPinMap.containsKey(outPin)) return d_outPinMap.get(outPin).id;
        
        return null;
    }
    
    /**
     * The record is rendered later by renderConnections, after its input keys are filled in.
     */
    public void markForInputRetrieval(IInPin pin, FDSRenderRecord rec, String ctrlInputKey, String devcInputKey)
    {
        d_inPinRetrievals.add(new InputRetrieval(pin, rec, ctrlInputKey, devcInputKey));
    }

    /**
     * <p>Finds the stored FDS-ids for all objects connected to our marked input pins, and renders those ids into the input
     * records.</p>
     * <p>Note that this resets any saved input pin records after it's called.</p>
     * @param props
     * @param src An optional source object to render the records with; if null, each input pin's attached sink is used.
     * @return True if anything was rendered, false otherwise.
     */
    public boolean renderConnections(IFDSRecordRenderer props, IPyroObject src)
    {
        // Output pins must be registered through generateRecord before this runs; otherwise their
        // IDs are not found and the input key is left unset.
        for (InputRetrieval output : d_inPinRetrievals)
        {   
            List<OutputRetrieval> inputs = getConnectedPinRecords(output.pin);

            // With several inputs, ctrlInputKey is used whatever each output's record type.
            if (inputs.size() > 1)
            {
                // multiple inputs are written to a single key, so the ctrl/devc keys must match
                assert(output.ctrlInputKey.equals(output.devcInputKey));
                
                // multiple pins on the same input means multiple record IDs, so set the list value
                List<String> inputIDs = getConnectedIDs(inputs);
                output.rec.setValue(output.ctrlInputKey, inputIDs);
            }
            else if (inputs.size() == 1)
            {
                // single pin to pin connection, just set directly
                OutputRetrieval input = inputs.iterator().next();
                
                // A single input picks its key by the output's record type: CTRL uses
                // ctrlInputKey, and DEVC or CONSTANT use devcInputKey.
                String inputIDKey = input.recType.equals("CTRL") ? output.ctrlInputKey : output.devcInputKey;
                
                // if FDS record has output as a list, needs to be a list, so wrap it
                Object value;
                // When the spec declares the key as a list field, a single ID is written as a
                // one-element list.
                if (output.rec.getSpec().fields.get(inputIDKey) instanceof FDSRecordSpec.ListFld) value = Arrays.asList(input.id);
                else value = input.id;
                
                output.rec.setValue(inputIDKey, value);
            }
            
            // The input record is rendered even when no connected output had a record, with its
            // input key left unset.
            IPyroObject rendSrc = src == null ? output.pin.getAttachedSink() : src;
            props.render(output.rec, rendSrc);
        }
        
        // True whenever inputs were pending, whether or not any IDs were found.
        boolean rendered = !d_inPinRetrievals.isEmpty();
        
        // Cleared so a later call does not render the same records again.
        d_inPinRetrievals.clear();
        
        return rendered;
    }
    
    // collects the unique IDs of the given retrievals, keeping their order
    private List<String> getConnectedIDs(List<OutputRetrieval> connections)
    {
        // Duplicate IDs from pins sharing a record are dropped, keeping first-seen order. For
        // example, IDs A, B, A give [A, B].
        Set<String> ids = new LinkedHashSet<>(connections.size());
        
        for (OutputRetrieval ret : connections) ids.add(ret.id);
        
        return new ArrayList<>(ids);
    }
    

    // resolves the output pins feeding the input pin and returns those that have a record
    private List<OutputRetrieval> getConnectedPinRecords(IInPin inPin)
    {
        Set<IOutPin> finalInputs = finalizeInputs(inPin);
        
        List<OutputRetrieval> retrievals = new ArrayList<>(finalInputs.size());
        for (IOutPin pin : finalInputs)
        {
            OutputRetrieval rec = d_outPinMap.get(pin);
            // Pins without a registered record are skipped.
            if (rec != null) retrievals.add(rec);
        }
        
        return retrievals;
    }
    
    // returns the output pins feeding the input pin, passing through wire controls
    public static Set<IOutPin> finalizeInputs(IInPin inPin)
    {
        // Identity-based and insertion-ordered: a pin reached through several wires appears once,
        // in the order it was first reached.
        Set<IOutPin> outputs = new LinkedIdentityHashSet<>();
        
        finalizeInputs(inPin, outputs);
        
        return outputs;
    }
    
    public static void finalizeInputs(IInPin inPin, Set<IOutPin> outputs)
    {
        // outputs of ordinary sources are collected directly; for wire controls, the outputs feeding the
        // wire's input are followed instead, if any of them is compatible with this input pin
        Set<? extends IOutPin> connections = inPin.getConnections();
        for (IOutPin conn : connections)
        {
            // Wires are followed recursively, so a chain of wires resolves to the non-wire sources
            // behind it. A wire with no compatible input contributes nothing.
            if (conn.getAttachedSource() instanceof IControl && ((IControl) conn.getAttachedSource()).isWire())
            {
                IControl ctrl = (IControl) conn.getAttachedSource();
                
                boolean compatible = false;
                // Only the wire's direct inputs are tested. Once one is compatible, all of the
                // wire's inputs are followed, including incompatible ones.
                for (IOutPin opin : ctrl.getInputPin().getConnections())
                    if (inPin.isCompatible(opin))
                    {
                        compatible = true;
                        break;
                    }
                
                if (compatible)
                    finalizeInputs(ctrl.getInputPin(), outputs);
            }
            else
                outputs.add(conn);
        }
    }
    
    /**
     * Generates the appropriate name for an output pin based on its owner and pins
     * @param pins Set of pins to base name on.
     * @param recType The record type (CTRL, DEVC, etc.), used as the name if the source is not named.
     * @param forcePinName Always include the pin's name if true, only include it if there are other pins on the source beyond those
     *          in the passed array.
     */
    public static String getOutPinName(IOutPin[] pins, String recType, boolean forcePinName)
    {
        // Pins must not be empty; only the first pin's source and name are used.
        ISignalSource source = pins[0].getAttachedSource();
        
        // An unnamed source falls back to the record type as its base name.
        String name, baseName = (source instanceof INamed) ? (name = ((INamed) source).getName()) : recType;

        // For example, a source named Timer with three output pins gives "Timer->Out" when only
        // its pin Out is passed, and "Timer" when all three are passed.
        if (forcePinName || source.getOutputPins().size() > pins.length)
            // join unique from source with explicit from pin if source has more pins than specified
            baseName += "->" + pins[0].getName();

        return baseName;
    }
    
    /**
     * A registered output: its record, the record type, and the ID written into connected inputs.
     */
    private static class OutputRetrieval
    {
        public final FDSRenderRecord rec;
        public final String recType;
        public final String id;
        
        public OutputRetrieval(FDSRenderRecord rec, String recType, String id)
        {
            this.rec = rec;
            this.recType = recType;
            this.id = id;
        }
    }
    
    /**
     * An input record waiting for IDs, with the keys to use for CTRL inputs versus other inputs.
     */
    private static class InputRetrieval
    {
        public final IInPin pin;
        public final FDSRenderRecord rec;
        public final String ctrlInputKey;
        public final String devcInputKey;
        
        public InputRetrieval(IInPin pin, FDSRenderRecord rec, String ctrlInputKey, String devcInputKey)
        {
            this.pin = pin;
            this.rec = rec;
            this.ctrlInputKey = ctrlInputKey;
            this.devcInputKey = devcInputKey;
        }
    }
}
