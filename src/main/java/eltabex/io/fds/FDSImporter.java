package eltabex.io.fds;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.tasks.AddTask;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.parsers.DeviceParser;
import eltabex.io.fds.v6.parsers.FDS6ParsingInfo;
import eltabex.io.fds.v6.parsers.PinConnParser;
import eltabex.io.fds.v6.parsers.PropParser;
import eltabex.io.fds.v6.parsers.SimParamsParser;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.CompositeTask;

/**
 * File > Import > FDS File: reads an FDS input file into the model as one undoable task. The file's devices
 * join the model with their PROPs' link and spray models and their input links; HEAD and TIME go into the model's
 * own records; every other record is kept as an additional record, written back as it was read.
 */
public final class FDSImporter
{
    private FDSImporter()
    {
    }

    /** @return the problems found (records not taken, values that did not fit…), for the caller to show */
    public static List<FDSParseWarning> importFile(PyroMod model, File file) throws IOException
    {
        PyroMod tmp = newTempModel();
        SimParams sp = model.getSimParams(), read = tmp.getSimParams();
        for (SimParams.Prop<UnitDouble> p : SimParamsParser.TIMES) // the HEAD and TIME read change the model's
            read.getTime().set(p, sp.getTime().get(p));
        for (String type : SimParamsParser.TYPES)
            read.setCustomFDSProps(type, sp.getCustomFDSProps(type));
        FDS6ParsingInfo info = new FDS6ParsingInfo(tmp, model);
        PinConnParser pins = new PinConnParser(info);
        PropParser props = new PropParser(info);
        FDSParseResult res = info.parse(read(file, info), props, new DeviceParser(info, pins, props), pins,
                new SimParamsParser(info));

        CompositeTask<PyroMod> task = new CompositeTask<>(model);
        List<IPyroObject> from = List.copyOf(PyroMod.getMembers(tmp.getSerialized(), false));
        List<IPyroObject> to = List.copyOf(PyroMod.getMembers(model.getSerialized(), false));
        for (IPyroObject obj : res.extractedObjs)
            for (int i = 0; i < from.size(); i++)
                if (from.get(i) == obj.getParent())
                {
                    ((Composite<?>)from.get(i)).remove(obj);
                    task.addTask(new AddTask<>((Composite<?>)to.get(i), obj));
                }
        task.addTask(new AUndoableTask()
        {
            @Override
            public void run()
            {
                swap();
            }

            @Override
            public void undo()
            {
                swap();
            }

            /** The model's times and HEAD and TIME Advanced properties for those read, and back. */
            private void swap()
            {
                for (SimParams.Prop<UnitDouble> p : SimParamsParser.TIMES)
                {
                    UnitDouble old = sp.getTime().get(p);
                    sp.getTime().set(p, read.getTime().get(p));
                    read.getTime().set(p, old);
                }
                for (String type : SimParamsParser.TYPES)
                {
                    CustomFDSProps old = sp.getCustomFDSProps(type);
                    sp.setCustomFDSProps(type, read.getCustomFDSProps(type));
                    read.setCustomFDSProps(type, old);
                }
            }
        });
        String added = res.getAdditionalRecords().stream().map(FDSParseRecord::getText)
                .collect(Collectors.joining("\n"));
        if (!added.isEmpty())
            task.addTask(new AUndoableTask()
            {
                private final String d_old = model.getUnprocessedRecords();

                @Override
                public void run()
                {
                    set(d_old.isBlank() ? added : d_old.stripTrailing() + "\n" + added);
                }

                @Override
                public void undo()
                {
                    set(d_old);
                }

                private void set(String recs)
                {
                    model.getSerialized().unprocessedRecords = recs;
                    model.changedEvt();
                }
            });
        model.getTaskManager().exec(task, Intl.intl("Import FDS File"));
        return res.warnings;
    }

    /** A model without default entries, to read objects into. */
    public static PyroMod newTempModel()
    {
        return new PyroMod(new Serialized(false), false, false);
    }

    /** The records of the FDS file; problems go to info's warnings. */
    public static List<FDSParseRecord> read(File file, FDSParsingInfo info) throws IOException
    {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return FDSReader.read(text.startsWith("\uFEFF") ? text.substring(1) : text, FDS6Const.getRecordSpecs(), info);
    }
}
