/*
 * Builds two-way lookup tables between Quantity enum values and FDS quantity-name strings, then
 * uses them to parse and render the quantity fields of FDS records. The constructor sorts each
 * Quantity by argument count. Quantities that take no argument map a name to one shared IQuantity
 * instance. Quantities that need referenced objects map a name to a list of candidate enum values,
 * sorted so the ones needing more objects come first. Integrated "flow" variants get separate
 * tables, keyed by the name of their non-integrated counterpart. Parsing tries object candidates
 * first, resolving IDs from the record through the parse info, then predefined entries, then
 * (outside the flow path) species or material IDs. Rendering reverses this through the
 * enum-to-name table and writes object names back into the matching ID fields.
 */
package eltabex.io.fds.v6;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import thunderheadeng.io.TeciLogging;

public class FDS6QuantityMap {
    private static final Logger LOGGER = Logger.getLogger(FDS6QuantityMap.class.getSimpleName());

    public static final String CONTROL = "CONTROL";
    public static final String SPOT_OBSCURATION = "spot obscuration";

    /**
     * Name written when rendering. For ordinary quantities this is the primary fdsName, because it
     * is first in the list built by the constructor. For flow quantities it is the fdsName of
     * their non-integrated counterpart.
     */
    private final Map<Quantity, String> d_pyroToFDSMap = new HashMap<>();
    /**
     * One shared IQuantity per name; a later registration under the same name replaces the earlier
     * one.
     */
    private final Map<String, IQuantity> d_fdsToPyroPredefMap = new HashMap<>();
    /**
     * All candidate quantities for a name, reordered by the constructor so candidates with more
     * required types come first.
     */
    private final Map<String, List<Quantity>> d_fdsToPyroObjMap = new HashMap<>();

    /**
     * Same shape as the non-flow tables, but keyed by the non-integrated quantity's name and
     * consulted only by the flow parse path.
     */
    private final Map<String, IQuantity> d_fdsToPyroPredefFlowMap = new HashMap<>();
    private final Map<String, List<Quantity>> d_fdsToPyroObjFlowMap = new HashMap<>();

    /**
     * Legacy quantity to (plane index to replacement quantity); filled by constructLegacyFlowMap.
     */
    private final Map<Quantity, Map<Byte, Quantity>> d_legacyFlowMap = new HashMap<>();

    /**
     * Extra spellings accepted when parsing. They are never rendered, because the primary fdsName
     * is always placed ahead of them and only the first name goes into d_pyroToFDSMap.
     */
    private static Stream<String> getLegacyNames(Quantity q) {
        Stream<String> stream;
        switch (q) {
            case ABSORPTION_COEFFICIENT:
                stream = Stream.of("ABSORPTION_COEFFICIENT");
                break;
            case EXTINCTION_COEFFICIENT:
                stream = Stream.of("extinction coefficient");
                break;
            case MIXTURE_FRACTION:
                stream = Stream.of("MIXTURE_FRACTION");
                break;
            case VISIBILITY:
                stream = Stream.of("visibility");
                break;

            case ADIABATIC_SURFACE_TEMPERATURE:
                stream = Stream.of("ADIABATIC_SURFACE_TEMPERATURE");
                break;
            case BACK_WALL_TEMPERATURE:
                stream = Stream.of("BACK_WALL_TEMPERATURE");
                break;
            case BURNING_RATE:
                stream = Stream.of("BURNING_RATE");
                break;
            case CONVECTIVE_FLUX:
                stream = Stream.of("CONVECTIVE_FLUX");
                break;
            case GAUGE_HEAT_FLUX:
                stream = Stream.of("GAUGE_HEAT_FLUX");
                break;
            case HEAT_FLUX:
                stream = Stream.of("HEAT_FLUX");
                break;
            case HEAT_TRANSFER_COEFFICIENT:
                stream = Stream.of("HEAT_TRANSFER_COEFFICIENT");
                break;
            case INCIDENT_HEAT_FLUX:
                stream = Stream.of("INCIDENT_HEAT_FLUX");
                break;
            case INSIDE_WALL_TEMPERATURE:
                stream = Stream.of("INSIDE_WALL_TEMPERATURE");
                break;
            case NORMAL_VELOCITY:
                stream = Stream.of("NORMAL_VELOCITY");
                break;
            case PRESSURE_COEFFICIENT:
                stream = Stream.of("PRESSURE_COEFFICIENT");
                break;
            case RADIATIVE_FLUX:
                stream = Stream.of("RADIATIVE_FLUX");
                break;
            case WALL_TEMPERATURE:
                stream = Stream.of("WALL_TEMPERATURE");
                break;
            case WALL_THICKNESS:
                stream = Stream.of("WALL_THICKNESS");
                break;
            case PATH_OBSCURATION:
                stream = Stream.of("path obscuration");
                break;
            case CHEMISTRY_ITER:
                stream = Stream.of("CHEMISTRY SUBITERATIONS");
                break;
            default:
                stream = Stream.empty();
        }

        return stream;
    }

    /**
     * Quantities with a blank fdsName get no direct entry here; they can only be reached through
     * the explicit flow mappings below.
     */
    public FDS6QuantityMap() {
        for (Quantity quantity : Quantity.values()) {
            if (!quantity.fdsName.isBlank()) {
                // The primary name must stay first in this stream: mapObj and mapPredef take
                // getFirst() as the rendering name.
                Stream<String> names = Stream.concat(Stream.of(quantity.fdsName), getLegacyNames(quantity));

                List<String> namesList = names.toList();

                // Any quantity needing at least one object argument becomes a candidate list
                // entry. The rest are instantiated once and shared.
                if (quantity.getNumArgs() > 0) {
                    mapObj(quantity, namesList);
                } else {
                    mapPredef(quantity, namesList);
                }
            }
        }

        // Each integrated quantity is parsed from, and rendered as, its counterpart's name. For
        // example, VOLUME_FLOW_X is keyed and written under U_VELOCITY's fdsName, but only in the
        // flow tables. These calls run after the loop, so the put into d_pyroToFDSMap replaces any
        // name the loop gave the same quantity.
        mapFlowPredef(Quantity.VOLUME_FLOW_X, Quantity.U_VELOCITY);
        mapFlowPredef(Quantity.VOLUME_FLOW_Y, Quantity.V_VELOCITY);
        mapFlowPredef(Quantity.VOLUME_FLOW_Z, Quantity.W_VELOCITY);
        mapFlowPredef(Quantity.VOLUME_FLOW_BOUNDARY, Quantity.NORMAL_VELOCITY);


        mapFlowPredef(Quantity.ENTHALPY_FLOW_X, Quantity.ENTHALPY_FLUX_X);
        mapFlowPredef(Quantity.ENTHALPY_FLOW_Y, Quantity.ENTHALPY_FLUX_Y);
        mapFlowPredef(Quantity.ENTHALPY_FLOW_Z, Quantity.ENTHALPY_FLUX_Z);
        mapFlowPredef(Quantity.ENTHALPY_FLOW_WALL, Quantity.ENTHALPY_FLUX_WALL);

        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW, Quantity.NOSPEC_MASS_FLUX);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_WALL, Quantity.NOSPEC_MASS_FLUX_WALL);
        mapFlowPredef(Quantity.NOSPEC_TOTAL_MASS_FLOW_WALL, Quantity.NOSPEC_TOTAL_MASS_FLUX_WALL);

        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_X, Quantity.NOSPEC_MASS_FLUX_X);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Y, Quantity.NOSPEC_MASS_FLUX_Y);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Z, Quantity.NOSPEC_MASS_FLUX_Z);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_X_TOTAL, Quantity.NOSPEC_MASS_FLUX_X_TOTAL);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Y_TOTAL, Quantity.NOSPEC_MASS_FLUX_Y_TOTAL);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Z_TOTAL, Quantity.NOSPEC_MASS_FLUX_Z_TOTAL);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_X_ADVECTIVE, Quantity.NOSPEC_MASS_FLUX_X_ADVECTIVE);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Y_ADVECTIVE, Quantity.NOSPEC_MASS_FLUX_Y_ADVECTIVE);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Z_ADVECTIVE, Quantity.NOSPEC_MASS_FLUX_Z_ADVECTIVE);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_X_DIFFUSIVE, Quantity.NOSPEC_MASS_FLUX_X_DIFFUSIVE);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Y_DIFFUSIVE, Quantity.NOSPEC_MASS_FLUX_Y_DIFFUSIVE);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Z_DIFFUSIVE, Quantity.NOSPEC_MASS_FLUX_Z_DIFFUSIVE);

        mapFlowObj(Quantity.SPEC_MASS_FLOW, Quantity.SPEC_MASS_FLUX);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_WALL, Quantity.SPEC_MASS_FLUX_WALL);
        mapFlowObj(Quantity.SPEC_TOTAL_MASS_FLOW_WALL, Quantity.SPEC_TOTAL_MASS_FLUX_WALL);

        mapFlowObj(Quantity.SPEC_MASS_FLOW_X, Quantity.SPEC_MASS_FLUX_X);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Y, Quantity.SPEC_MASS_FLUX_Y);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Z, Quantity.SPEC_MASS_FLUX_Z);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_X_TOTAL, Quantity.SPEC_MASS_FLUX_X_TOTAL);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Y_TOTAL, Quantity.SPEC_MASS_FLUX_Y_TOTAL);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Z_TOTAL, Quantity.SPEC_MASS_FLUX_Z_TOTAL);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_X_ADVECTIVE, Quantity.SPEC_MASS_FLUX_X_ADVECTIVE);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Y_ADVECTIVE, Quantity.SPEC_MASS_FLUX_Y_ADVECTIVE);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Z_ADVECTIVE, Quantity.SPEC_MASS_FLUX_Z_ADVECTIVE);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_X_DIFFUSIVE, Quantity.SPEC_MASS_FLUX_X_DIFFUSIVE);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Y_DIFFUSIVE, Quantity.SPEC_MASS_FLUX_Y_DIFFUSIVE);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Z_DIFFUSIVE, Quantity.SPEC_MASS_FLUX_Z_DIFFUSIVE);

        constructLegacyFlowMap();

        // Sorts each candidate list by descending requiredTypes length. tryParseObjQuantity takes
        // the first candidate that resolves, so this makes the candidate using the most supplied
        // IDs win. For example, with (spec) and (spec, particle) candidates and both IDs present,
        // the two-argument one is chosen. List.sort is stable, so equal lengths keep enum order.
        Consumer<Map<String, List<Quantity>>> sortLookupMapQuants = (map) -> {
            map.values().forEach((list) -> {
                if (list.size() == 1) {
                    return;
                }

                list.sort((q1, q2) -> -Integer.compare(q1.requiredTypes.length, q2.requiredTypes.length));
            });
        };

        sortLookupMapQuants.accept(d_fdsToPyroObjFlowMap);
        sortLookupMapQuants.accept(d_fdsToPyroObjMap);
    }

    /**
     * Gas-phase legacy quantities map planes 0, 1 and 2 to the X, Y and Z variants. Wall variants
     * map every plane to the same boundary quantity. For example, (MASS_FLOW, 1) gives
     * NOSPEC_MASS_FLOW_Y, and (MASS_FLOW_WALL, 2) gives NOSPEC_MASS_FLOW.
     */
    private void constructLegacyFlowMap() {
        Map<Byte, Quantity> volGas = new HashMap<>();
        volGas.put((byte) 0, Quantity.VOLUME_FLOW_X);
        volGas.put((byte) 1, Quantity.VOLUME_FLOW_Y);
        volGas.put((byte) 2, Quantity.VOLUME_FLOW_Z);

        Map<Byte, Quantity> volSolid = new HashMap<>();
        volSolid.put((byte) 0, Quantity.VOLUME_FLOW_BOUNDARY);
        volSolid.put((byte) 1, Quantity.VOLUME_FLOW_BOUNDARY);
        volSolid.put((byte) 2, Quantity.VOLUME_FLOW_BOUNDARY);

        Map<Byte, Quantity> massGas = new HashMap<>();
        massGas.put((byte) 0, Quantity.NOSPEC_MASS_FLOW_X);
        massGas.put((byte) 1, Quantity.NOSPEC_MASS_FLOW_Y);
        massGas.put((byte) 2, Quantity.NOSPEC_MASS_FLOW_Z);

        Map<Byte, Quantity> massSolid = new HashMap<>();
        massSolid.put((byte) 0, Quantity.NOSPEC_MASS_FLOW);
        massSolid.put((byte) 1, Quantity.NOSPEC_MASS_FLOW);
        massSolid.put((byte) 2, Quantity.NOSPEC_MASS_FLOW);

        Map<Byte, Quantity> heatGas = new HashMap<>();
        heatGas.put((byte) 0, Quantity.ENTHALPY_FLOW_X);
        heatGas.put((byte) 1, Quantity.ENTHALPY_FLOW_Y);
        heatGas.put((byte) 2, Quantity.ENTHALPY_FLOW_Z);

        Map<Byte, Quantity> heatSolid = new HashMap<>();
        heatSolid.put((byte) 0, Quantity.ENTHALPY_FLOW_WALL);
        heatSolid.put((byte) 1, Quantity.ENTHALPY_FLOW_WALL);
        heatSolid.put((byte) 2, Quantity.ENTHALPY_FLOW_WALL);

        d_legacyFlowMap.put(Quantity.VOLUME_FLOW, volGas);
        d_legacyFlowMap.put(Quantity.VOLUME_FLOW_WALL, volSolid);

        d_legacyFlowMap.put(Quantity.MASS_FLOW, massGas);
        d_legacyFlowMap.put(Quantity.MASS_FLOW_WALL, massSolid);

        d_legacyFlowMap.put(Quantity.HEAT_FLOW, heatGas);
        d_legacyFlowMap.put(Quantity.HEAT_FLOW_WALL, heatSolid);
    }

    /**
     * Appends to each name's list, so one name can hold several candidates. fdsNames must be
     * non-empty for getFirst; the constructor guarantees this by always including the primary
     * name.
     */
    private void mapObj(Quantity quantity, List<String> fdsNames) {
        for (String fdsName : fdsNames) {
            putObjName(d_fdsToPyroObjMap, fdsName, quantity);
        }

        d_pyroToFDSMap.put(quantity, fdsNames.getFirst());
    }

    /**
     * Only the counterpart's single name is registered; legacy aliases of the counterpart are not
     * added to the flow table.
     */
    private void mapFlowObj(Quantity quantity, Quantity nonIntegrated) {
        assert quantity != nonIntegrated;

        String fdsName = nonIntegrated.fdsName;
        putObjName(d_fdsToPyroObjFlowMap, fdsName, quantity);
        d_pyroToFDSMap.put(quantity, fdsName);
    }

    /**
     * Creates the one instance that every parse of these names returns, so callers all share the
     * same IQuantity object.
     */
    private void mapPredef(Quantity quantity, List<String> fdsNames) {
        assert quantity.getNumArgs() == 0;
        mapPredef(quantity.create(), fdsNames);
    }

    private void mapPredef(IQuantity quantity, List<String> fdsNames) {
        for (String fdsName : fdsNames) {
            putName(d_fdsToPyroPredefMap, fdsName, quantity);
        }

        // Only argument-free quantities get a rendering name from this path.
        if (quantity.get().getNumArgs() == 0) {
            d_pyroToFDSMap.put(quantity.get(), fdsNames.getFirst());
        }
    }

    private void mapFlowPredef(Quantity quantity, Quantity nonIntegrated) {
        assert quantity.getNumArgs() == 0;
        mapFlowPredef(quantity.create(), nonIntegrated);
    }

    /**
     * Registers the integrated instance under the counterpart's name and, for argument-free
     * quantities, records that name for rendering.
     */
    private void mapFlowPredef(IQuantity quantity, Quantity nonIntegrated) {
        assert quantity.get() != nonIntegrated;

        String fdsName = nonIntegrated.fdsName;
        putName(d_fdsToPyroPredefFlowMap, fdsName, quantity);

        if (quantity.get().getNumArgs() == 0) {
            d_pyroToFDSMap.put(quantity.get(), fdsName);
        }
    }

    /**
     * The log line only reports the clash. The map holds a single value, so after put only the
     * last quantity registered under fdsName remains.
     */
    private void putName(Map<String, IQuantity> map, String fdsName, IQuantity q) {
        if (map.containsKey(fdsName)) {
            TeciLogging.log(LOGGER, Level.INFO,
                    "[Quantity: %s] Duplicate FDS name. '%s' is already mapped to Quantity:'%s'. Quantity:'%s' will be added as another possible quantity.",
                    q.get().name, fdsName, map.get(fdsName).get().name, q.get().name);
        }

        map.put(fdsName, q);
    }

    /**
     * Never replaces: every call appends, keeping insertion order, with the list created on first
     * use.
     */
    private void putObjName(Map<String, List<Quantity>> map, String fdsName, Quantity q) {
        map.computeIfAbsent(fdsName, n -> new ArrayList<>(3)).add(q);
    }

    /**
     * A missing quantity name yields null unless quantityRequired, in which case it is an error. A
     * null key means the record has no such ID field, and that ID is treated as absent. Values
     * read may be a String or a list of strings, as consumed by tryParseObjQuantity.
     */
    public IQuantity parseFlowQuantity(FDSParsingInfo parseInfo,
            FDSParseRecord rec,
            String quantKey,
            String partIdKey, String specIdKey, String matIdKey,
            String ductIdKey, String nodeIdKey,
            boolean quantityRequired)
            throws FDSRecordFormatException {
        String quantName = rec.getString(quantKey);
        if (quantName == null) {
            if (quantityRequired) {
                throw new FDSRecordFormatException(rec, Intl.intl("Quantity missing."));
            } else {
                return null;
            }
        }

        Object partId = (partIdKey == null ? null : rec.get(partIdKey));
        Object specId = (specIdKey == null ? null : rec.get(specIdKey));
        Object matId = (matIdKey == null ? null : rec.get(matIdKey));
        Object ductId = (ductIdKey == null ? null : rec.get(ductIdKey));
        Object nodeId = (nodeIdKey == null ? null : rec.get(nodeIdKey));

        return parseFlowQuantity(parseInfo, rec, quantName,
                partId, specId, matId,
                ductId, nodeId);
    }

    /**
     * Same field extraction as the flow variant, but resolution goes through the non-flow tables
     * and may fall back to species and material IDs.
     */
    public IQuantity parseQuantity(FDSParsingInfo parseInfo,
            FDSParseRecord rec,
            String quantKey,
            String partIdKey, String specIdKey, String matIdKey,
            String ductIdKey, String nodeIdKey,
            boolean quantityRequired)
            throws FDSRecordFormatException {
        String quantName = rec.getString(quantKey);
        if (quantName == null) {
            if (quantityRequired) {
                throw new FDSRecordFormatException(rec, Intl.intl("Quantity missing."));
            } else {
                return null;
            }
        }

        Object partId = (partIdKey == null ? null : rec.get(partIdKey));
        Object specId = (specIdKey == null ? null : rec.get(specIdKey));
        Object matId = (matIdKey == null ? null : rec.get(matIdKey));
        Object ductId = (ductIdKey == null ? null : rec.get(ductIdKey));
        Object nodeId = (nodeIdKey == null ? null : rec.get(nodeIdKey));

        return parseQuantity(parseInfo, rec, quantName,
                partId, specId, matId,
                ductId, nodeId);
    }

    public IQuantity parseFlowQuantity(
            FDSParsingInfo parseInfo, FDSParseRecord rec,
            String quantName,
            Object partId, Object specId, Object matId,
            Object ductId, Object nodeId)
            throws FDSRecordFormatException {
        // Uses only the flow tables. A name found in neither yields null, not an error, unless
        // object resolution recorded one.
        return parseMappedQuantity(parseInfo, rec, quantName, partId, specId, matId, ductId, nodeId,
                (key) -> d_fdsToPyroObjFlowMap.getOrDefault(key, List.of()).stream(), (key) -> d_fdsToPyroPredefFlowMap.get(key));
    }

    public IQuantity parseMappedQuantity(
            FDSParsingInfo parseInfo, FDSParseRecord rec,
            String quantName,
            Object partId, Object specId, Object matId,
            Object ductId, Object nodeId,
            Function<String, ? extends Stream<Quantity>> objGetter, Function<String, IQuantity> staticGetter)
            throws FDSRecordFormatException {
        // Errors from object resolution propagate from here, before any fallback is tried.
        IQuantity quantity = tryParseObjQuantity(parseInfo, rec, quantName, partId, specId, matId, ductId, nodeId, objGetter, staticGetter);
        if (quantity != null) {
            return quantity;
        }

        // Reached when no object candidate matched and no error was recorded; the result is the
        // predefined entry or null.
        return staticGetter.apply(quantName);
    }

    public IQuantity parseQuantity(
            FDSParsingInfo parseInfo, FDSParseRecord rec,
            String quantName,
            Object partId, Object specId, Object matId,
            Object ductId, Object nodeId)
            throws FDSRecordFormatException {
        // Any exception raised during candidate resolution propagates before the species and
        // material fallbacks below run.
        IQuantity quantity = parseMappedQuantity(parseInfo, rec, quantName, partId, specId, matId, ductId, nodeId,
                (key) -> d_fdsToPyroObjMap.getOrDefault(key, List.of()).stream(), (key) -> d_fdsToPyroPredefMap.get(key));
        if (quantity != null) {
            return quantity;
        }

        // A bare species ID used as the quantity name becomes that species' mass fraction. Species
        // are checked before materials, so an ID shared by both resolves to the species.
        ExSpec spec = parseInfo.findObject(ExSpec.class, quantName);
        if (spec != null) {
            return Quantity.SPEC_MASS_FRACTION.create(spec);
        }

        // A bare material ID becomes MATL_DENSITY of that material; renderQuantity writes it back
        // the same way.
        Material mat = parseInfo.findObject(Material.class, quantName);
        if (mat != null) {
            return Quantity.MATL_DENSITY.create(mat);
        }

        throw new FDSRecordFormatException(rec,
                String.format(Intl.intl("Unknown quantity: %s"), quantName));
    }

    /**
     * Candidates come from objGetter in sorted order, and the stream is lazy. findFirst stops at
     * the first candidate whose objects all resolve, so later candidates are never examined and
     * cannot record errors. Returns the predefined entry instead when every rejected candidate
     * lacked all of its arguments, and otherwise throws the first error seen.
     */
    private static IQuantity tryParseObjQuantity(
            FDSParsingInfo parseInfo, FDSParseRecord rec,
            String quantName, Object partId, Object specId, Object matId,
            Object ductId, Object nodeId,
            Function<String, ? extends Stream<Quantity>> objGetter, Function<String, IQuantity> staticGetter)
            throws FDSRecordFormatException {

        // Single-element arrays let the lambda below update these values. exc keeps only the first
        // error encountered across all candidates.
        FDSRecordFormatException[] exc = new FDSRecordFormatException[]{null};
        // Stays true only while every rejected candidate missed all of its types. One partly
        // satisfied candidate makes it false, which blocks the predefined fallback and surfaces
        // that candidate's error.
        boolean[] allArgsMissing = new boolean[]{true};

        Optional<ObjectQuantity> foundObjQuant = objGetter.apply(quantName)
                .map((objQuantity) -> {
                    List<String> missingTypes = new ArrayList<>();
                    List<IPyroObject> objects = new ArrayList<>(objQuantity.getNumArgs());

                    // Runs of identical consecutive types share one ID source. For requiredTypes
                    // [ExSpec, ExSpec, Particle], the first pass has count 2 and reads specId
                    // entries 0 and 1. The second has count 1 and reads partId.
                    for (int m = 0; m < objQuantity.getNumArgs();) {
                        Class<? extends IPyroObject> type = objQuantity.requiredTypes[m];

                        int count = 1;
                        for (int n = m + 1; n < objQuantity.getNumArgs() &&
                                objQuantity.requiredTypes[n].equals(type);
                                ++n, ++count) {
                            // Find same type count
                        }

                        // Picks which of the record's ID values feeds this type; null means the
                        // record gave none.
                        Object ids = getObjVal(type, partId, specId, matId, ductId, nodeId);

                        for (int n = 0; n < count; ++n) {
                            if (ids == null) {
                                String typeDesc = TVEntryPoints.ep(type).getCategoryName(null);
                                missingTypes.add(typeDesc);
                                // The null placeholder keeps positions aligned. Any missing type
                                // rejects the candidate below anyway.
                                objects.add(null);
                            } else {
                                // A single String ID is reused for every slot in the group. A list
                                // supplies one entry per slot, in order.
                                String id = ids instanceof String ? (String) ids : ((List<String>) ids).get(n);
                                try {
                                    IPyroObject obj = findObject(parseInfo, rec, type, objQuantity.typeFilters[m + n], id, quantName);
                                    objects.add(obj);
                                } catch (FDSRecordFormatException e) {
                                    if (exc[0] == null) {
                                        exc[0] = e;
                                    }

                                    // A failed lookup or filter rejection counts toward
                                    // missingTypes exactly like an absent ID. It therefore also
                                    // counts toward allArgsMissing.
                                    String typeDesc = TVEntryPoints.ep(type).getCategoryName(null);
                                    missingTypes.add(typeDesc);
                                }
                            }
                        }

                        m += count;
                    }

                    if (!missingTypes.isEmpty()) {
                        // For example, a one-argument candidate whose only ID is absent or
                        // unresolved gives 1 == 1, so allArgsMissing stays true.
                        allArgsMissing[0] &= missingTypes.size() == objQuantity.requiredTypes.length;

                        // Only the first missing type is named in the message, and it is used only
                        // if no earlier error was stored.
                        String typeDesc = missingTypes.get(0);
                        String msg = String.format(Intl.intl("Use of quantity, %1$s, requires a %2$s to be specified."), quantName, typeDesc);
                        if (exc[0] == null) {
                            exc[0] = new FDSRecordFormatException(rec, msg);
                        }
                        return null;
                    }

                    assert objects.size() == objQuantity.requiredTypes.length;
                    return objQuantity.create(objects.toArray(new IPyroObject[objects.size()]));
                })
                .filter((quant) -> quant != null)
                .findFirst();

        if (foundObjQuant.isPresent()) {
            return foundObjQuant.get();
        }

        IQuantity staticQuantity = staticGetter.apply(quantName);
        // A name registered both as an object candidate and as a predefined quantity falls back to
        // the predefined one only when no candidate had any of its objects.
        if (staticQuantity != null && allArgsMissing[0]) {
            return staticQuantity;
        }

        if (exc[0] != null) {
            throw exc[0];
        }

        return null;
    }

    /**
     * Fails either when no object of the type has this ID, or when one exists but the candidate's
     * filter for this argument position rejects it. The second message includes the filter's
     * toString text.
     */
    private static IPyroObject findObject(FDSParsingInfo parseInfo, FDSParseRecord rec, Class type, Predicate filter, String id, String quantName) throws FDSRecordFormatException {
        String typeDesc = TVEntryPoints.ep(type).getCategoryName(null);

        IPyroObject obj = parseInfo.findObject(type, id);
        if (obj == null) {
            String msg = String.format(Intl.intl("Could not find %1$s, %2$s, needed for quantity, %3$s."),
                    typeDesc,
                    id,
                    quantName);
            throw new FDSRecordFormatException(rec, msg);
        }

        if (!filter.test(obj)) {
            String msg = String.format(Intl.intl("Invalid %1$s for quantity, %2$s: %3$s"),
                    typeDesc,
                    quantName,
                    filter.toString());
            throw new FDSRecordFormatException(rec, msg);
        }

        return obj;
    }

    /**
     * A null quantity writes nothing. For object quantities, the name field is written first, then
     * one ID field for each run of identical consecutive required types, using the same grouping
     * as parsing.
     */
    public void renderQuantity(FDSRenderRecord rec,
            String quantKey,
            String partIdKey, String specIdKey, String matIdKey,
            String ductIdKey, String nodeIdKey,
            IQuantity msr) {
        if (msr == null) {
            return;
        }
        // Material density is written as the bare material name with no ID field, matching
        // parseQuantity's material fallback.
        if (msr.get() == Quantity.MATL_DENSITY) {
            rec.setValue(quantKey, Util.getName(((ObjectQuantity) msr).objects[0]));
            return;
        }

        // Flow quantities come out under their non-integrated counterpart's name, per the flow
        // mappings built in the constructor.
        String quantity = d_pyroToFDSMap.get(msr.get());
        assert quantity != null;
        rec.setValue(quantKey, quantity);

        if (msr instanceof ObjectQuantity) {
            ObjectQuantity om = (ObjectQuantity) msr;
            Quantity q = om.get();

            for (int m = 0; m < q.getNumArgs();) {
                Class type = q.requiredTypes[m];

                int count = 1;
                for (int n = m + 1; n < q.getNumArgs() &&
                        q.requiredTypes[n].equals(type);
                        ++n, ++count) {
                    // Find same type count
                }

                List<String> ids = new ArrayList<>(count);

                for (int n = 0; n < count; ++n) {
                    IPyroObject obj = om.objects[m + n];
                    // Each argument object is cast to INamed to read its ID.
                    ids.add(((INamed) obj).getName());
                }

                // The same dispatch used in parsing, here choosing a key name instead of a value.
                // A null key means this record cannot carry that type, and those names are
                // dropped.
                String objIdKey = getObjVal(type, partIdKey, specIdKey, matIdKey, ductIdKey, nodeIdKey);
                if (objIdKey != null && ids.size() > 0) {
                    FDSRecordSpec.Field fld = rec.getSpec().fields.get(objIdKey);
                    // A list-typed field receives all names in the group. Any other field receives
                    // only the first name.
                    Object objVal = (fld instanceof FDSRecordSpec.ListFld ? ids : ids.get(0));
                    rec.setValue(objIdKey, objVal);
                }

                m += count;
            }
        }
    }

    /**
     * Looks up only the non-flow tables, and a predefined entry takes precedence over object
     * candidates. Returns enum values without creating instances; an unknown name gives an empty
     * stream.
     */
    public Stream<Quantity> getQuantity(String quantityName) {
        IQuantity predef = d_fdsToPyroPredefMap.get(quantityName);
        if (predef != null) {
            return Stream.of(predef.get());
        }

        return d_fdsToPyroObjMap.getOrDefault(quantityName, List.of()).stream();
    }

    /**
     * Returns null for a quantity that was never given a rendering name.
     */
    public String getFDSName(Quantity msr) {
        return d_pyroToFDSMap.get(msr);
    }

    /**
     * Generic so that parsing passes ID values and rendering passes key names through one type
     * dispatch. Types are tested in the order shown via isAssignableFrom, so subclasses match. Any
     * other type gives null, which parsing treats as missing.
     */
    private static <T> T getObjVal(Class type, T part, T spec, T mat, T duct, T node) {
        if (ExSpec.class.isAssignableFrom(type)) {
            return spec;
        } else if (Particle.class.isAssignableFrom(type)) {
            return part;
        } else if (Material.class.isAssignableFrom(type)) {
            return mat;
        } else if (HvacNode.class.isAssignableFrom(type)) {
            return node;
        } else if (HvacDuct.class.isAssignableFrom(type)) {
            return duct;
        } else {
            return null;
        }
    }

    /**
     * Prefix test, so any name that begins with one of the three legacy names matches, including
     * longer names that extend them.
     */
    public static boolean isLegacyFlowQuantity(String quant) {
        return quant.startsWith(Quantity.MASS_FLOW.fdsName) ||
                quant.startsWith(Quantity.HEAT_FLOW.fdsName) ||
                quant.startsWith(Quantity.VOLUME_FLOW.fdsName);
    }

    /**
     * Exact key match against the non-integrated counterpart names registered in the flow tables.
     */
    public boolean isFlowMeasureQuantity(String quant) {
        return d_fdsToPyroObjFlowMap.containsKey(quant) || d_fdsToPyroPredefFlowMap.containsKey(quant);
    }

    public Quantity convertLegacyFlowQuantity(Quantity legQ, byte plane) {
        // legQ must be one of the six legacy keys registered in constructLegacyFlowMap; any other
        // value gives a null inner map here. A plane outside 0 to 2 returns null.
        return d_legacyFlowMap.get(legQ).get(plane);
    }
}
