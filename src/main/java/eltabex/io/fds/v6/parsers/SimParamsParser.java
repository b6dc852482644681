package eltabex.io.fds.v6.parsers;

import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.SimParams;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitDouble;

/**
 * The HEAD and TIME records, which the model writes once: the times go into the container's TIME settings, the
 * other fields into its Advanced properties of the record. The CHID is not kept: it follows the file name.
 */
public class SimParamsParser extends AFDS6Parser
{
    /** the groups read, and the times the model has settings for */
    public static final List<String> TYPES = List.of("HEAD", "TIME");
    public static final List<SimParams.Prop<UnitDouble>> TIMES = List.of(SimParams.Time.T_BEGIN, SimParams.Time.T_END);

    public SimParamsParser(FDS6ParsingInfo parsingInfo)
    {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types)
    {
        types.addAll(TYPES);
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
    {
        for (String key : FDS6Const.getRecordSpecs().get(type).fields.keySet())
            if (!Set.of("CHID", "T_BEGIN", "T_END").contains(key))
                unsupportedFields.put(key, "UNSUPPORTED");
    }

    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
    {
        SimParams sp = getContainer().getSimParams();
        for (SimParams.Prop<UnitDouble> p : TIMES)
            if (rec.contains(p.name))
                sp.getTime().set(p, rec.getUnitDouble(p.name));
        return addUnsupportedCustomFDSProps(sp, rec);
    }
}
