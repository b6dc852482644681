/*
 * Runs a model check by rendering every object of the model into FDS records, narrowing those
 * records through the ordered filters, and reporting a warning for each remaining record.
 * getModelWarnings maps each record back to the objects that produced it. It then puts the filters
 * in a queue for filter, which uses up one filter per recursive step. Finally it asks the check
 * whether the filtered records meet its result condition. All warnings from one run carry the same
 * pass or fail text.
 */
package eltabex.domain.auditing;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.stream.Collectors;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRecordCollector;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;

public class RecordCheckDesc implements ICheckDesc {
    private static final long serialVersionUID = 1L;
    private ArrayList<ModelCheckFilter<?>> d_filters;
    
    private static String PASS_VALUE = Intl.intl("Check Passed");
    private static String FAIL_VALUE = Intl.intl("Check Failed");
    
    public RecordCheckDesc(ArrayList<ModelCheckFilter<?>> filters) {
	d_filters = filters;
    }
    
    public ArrayList<ModelCheckFilter<?>> getFilters() {
	return d_filters;
    }
    
    public void setFilters(ArrayList<ModelCheckFilter<?>> mcfs) {
	d_filters = mcfs;
    }

    @Override
    public Collection<ModelWarning> getModelWarnings(PyroMod pyroMod,
	    ModelCheck check)
    {
	// With no filters the result is empty, without even the single pass or fail entry added
	// further down.
	if (getFilters().isEmpty()) return new ArrayList<>();
	
	File tempFDSFile = new File("modelcheck.fds");
	tempFDSFile.deleteOnExit();
	FDSRecordCollector collector =
	    new FDSRecordCollector(new FDSRenderProps());

	FDSRenderer renderer = FDS.newRenderer(pyroMod, new FDSRenderProps(),
	    FDSRenderer.RENDER_ORIGIN.DEFAULT);
	// Rendering into the collector gathers the records keyed by the object that produced them.
	renderer.renderAllObjects(collector, Collections.EMPTY_MAP);
	Map<IPyroObject,List<FDSRenderRecord>> recordMap =
	    collector.getRecordMap();
	
	HashMap<FDSRenderRecord, List<IPyroObject>> recordObjMap =
	    new HashMap<>();
	HashMap<FDSRecordSpec,List<FDSRenderRecord>> specRecordMap =
	    new HashMap<>();
	ArrayList<FDSRenderRecord> records = new ArrayList<>();
	// Inverts the collector's map: a record produced by several objects collects all of them, and
	// records keeps one entry per occurrence, so duplicates are possible.
	for (IPyroObject obj : recordMap.keySet()) {
	    List<FDSRenderRecord> mapRecords = recordMap.get(obj);
	    for (FDSRenderRecord record : mapRecords) {
		recordObjMap.computeIfAbsent(record, r->new ArrayList<>());
		recordObjMap.get(record).add(obj);
		records.add(record);
		
		specRecordMap.computeIfAbsent(record.getSpec(),
		    spec->new ArrayList<>());
		specRecordMap.get(record.getSpec()).add(record);
	    }
	    
	}
	
	// A new queue leaves d_filters untouched, since filter removes each filter it uses.
	Queue filtersQueue = new LinkedList<ModelCheckFilter>();
	filtersQueue.addAll(getFilters());
	
	Collection<ModelWarning> warnings = new ArrayList<>();
	// The running result starts as all records, so a first AND filter keeps its matches, while a
	// first OR filter keeps every record.
	Collection<FDSRenderRecord> filteredRecords =
	    filter(records , records, filtersQueue);
	// A single verdict for the whole check, taken on the final filtered records.
	String val =
	    check.checkCondition(filteredRecords) ? PASS_VALUE : FAIL_VALUE;
	for (FDSRenderRecord record : filteredRecords)
	    warnings.add(new ModelWarning(check.getName(),
		check.getDescription(),
		val,
		recordObjMap.get(record)));
	// Ensures at least one warning, so a check whose filters matched nothing still reports its
	// pass or fail result.
	if (warnings.isEmpty())
	    warnings.add(new ModelWarning(check.getName(),
		check.getDescription(),
		val,
		Collections.EMPTY_SET));
	
	return warnings;
    }
    
    /**
     * Filters in queue order. With filters A (AND), B (OR), C (AND), the result is A's matches
     * among all records, joined with those of B's matches that C keeps. An OR therefore groups
     * every filter after it.
     */
    public Collection<FDSRenderRecord> filter(
	    Collection<FDSRenderRecord> records,
	    Collection<FDSRenderRecord> filteredRecords,
	    Queue<ModelCheckFilter> checkFilters)
    {
	ModelCheckFilter checkFilter = checkFilters.poll();
	// An empty queue ends the recursion and returns the running result.
	if (checkFilter == null) return filteredRecords;
	
	if (checkFilter.getOp().equals(ModelCheck.Op.AND)) {
	    // Keeps only records of the running result that the filter accepts from that same result,
	    // so AND only narrows; distinct drops repeated records.
	    return filter(records,
		filteredRecords.stream()
		    .distinct()
		    .filter(checkFilter.filter(filteredRecords)::contains)
		    .collect(Collectors.toCollection(ArrayList<FDSRenderRecord>::new)),
		checkFilters);
	} else if (checkFilter.getOp().equals(ModelCheck.Op.OR)) {
	    // The remaining filters apply only to this OR branch, which starts from all records. The
	    // records kept so far are added back unchanged.
	    Collection<FDSRenderRecord> union = new ArrayList<>(filteredRecords);
	    union.addAll(
		filter(records, checkFilter.filter(records), checkFilters));
	    return union.stream()
		.distinct()
		.collect(Collectors.toCollection(ArrayList<FDSRenderRecord>::new));
	} else {
	    return Collections.EMPTY_LIST;
	}
    }
    
    @Override
    public RecordCheckDesc clone() {
	// The copy shares this object's filter list rather than holding its own.
	return new RecordCheckDesc(d_filters);
    }
}
