/*
 * Base for the FDS 6 record parsers: the batch process method passes each record to the subclass's
 * single-record process, collects records that return false into the unprocessed list, and calls
 * done once at the end. All shared state comes from the FDS6ParsingInfo given to the constructor:
 * the container model, the parse result, per-class name generators, aliases, multipliers, ramps
 * and the warning list. The helpers read common keys from a record: IDs with duplicate renaming,
 * colours, XB boxes and XYZ points, quantities, time functions and velocity signs. The last group
 * renders leftover record values as KEY=VALUE text and merges them into a target's custom FDS
 * properties.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.signals.ISignalSink;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.IFDSRecordParser;
import eltabex.io.fds.SyntaxMap;
import eltabex.io.fds.v6.FDS6Colors;
import eltabex.io.fds.v6.FDS6QuantityMap;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.units.GeomUtil;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitLineSeg3D;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;

public abstract class AFDS6Parser implements IFDSRecordParser {
  /**
   * Status codes returned by existsStatus; convertToReturn turns them into a process() result,
   * where only IGNORE becomes true.
   */
  protected static final int VALID = 0;
  protected static final int IGNORE = 1;
  protected static final int ADDITIONAL_RECORD = 2;

  /**
   * Shared fully transparent instance returned for the colour name INVISIBLE; parseColor returns
   * it before the transparency key is read, so its alpha is always 0.
   */
  protected static final Color INVISIBLE_COLOR = new InvsColor();

  private static class InvsColor extends Color {
    private static final long serialVersionUID = -762022996250689188L;

    public InvsColor() {
      super(0, 0, 0, 0);
    }
  };

  /**
   * Source of every piece of shared state used by the helpers below; subclasses reach it only
   * through getParsingInfo and the wrapper methods.
   */
  private FDS6ParsingInfo d_parsingInfo;

  public AFDS6Parser(FDS6ParsingInfo parsingInfo) {
    d_parsingInfo = parsingInfo;
  }

  @Override
  public void process(Collection<FDSParseRecord> recs,
    Collection<FDSParseRecord> unprocessed) throws FDSRecordFormatException {

    for (FDSParseRecord rec : recs) {
      boolean result = false;
      try {
        // A false result means the subclass did not consume the record.
        result = process(rec);
      }
      catch (FDSRecordFormatException e) {
        // Format exceptions are rethrown unchanged so their record-specific message survives; the
        // broader catch below would otherwise rewrap them.
        throw e;
      }
      catch (Exception e) {
        // Any other failure is printed and turned into a format exception for the record, which
        // stops the whole batch.
        e.printStackTrace();
        throw new FDSRecordFormatException(rec);
      }

      if (!result)
        unprocessed.add(rec);
    }

    // Runs once, after the loop, and only when no record threw.
    done();
  }

  /**
   * 
   * Parses a single FDSParseRecord and returns whether or not the parse was
   * successful.
   * 
   * @return true = successfully parsed
   */
  protected abstract boolean process(FDSParseRecord rec)
    throws FDSRecordFormatException;

  /**
   * 
   * Called after all FDSParseRecords have been parsed.
   * 
   */
  protected void done() throws FDSRecordFormatException {
    // Default hook for per-batch completion work; subclasses override it to act after all records
    // are seen.
    return;
  }

  public void postProcess() throws FDSRecordFormatException {
    // Default no-op; unlike done, it is not called from the batch process method here.
    return;
  }

  public PyroMod getContainer() {
    return d_parsingInfo.getContainer();
  }

  public FDS6ParsingInfo getParsingInfo() {
    return d_parsingInfo;
  }

  protected FDSParseResult getResult() {
    return d_parsingInfo.getParseResult();
  }

  public boolean isNameUsed(Class<?> type, String name) {
    // Asks the name generator for that exact class, so a name registered under a different class
    // does not count.
    return getNames(type).isRegistered(name);
  }

  public NameGenerator getNames(Class<?> type) {
    return d_parsingInfo.getNames(type);
  }

  /**
   * If record has an ID key with a valid value (i.e. not empty), then that ID
   * is returned. Otherwise, a generic ID is generated and returned.
   */
  public String getValidName(FDSParseRecord rec, String idKey, Class<?> type) {
    // Unlike parseName, a whitespace-only ID counts as empty, and an ID already in use is returned
    // unchanged with no renaming or warning.
    String id = rec.getString(idKey);
    if (id == null || id.trim().isEmpty())
      id = getNames(type).generateName();

    return id;
  }

  /**
   * Bit flag for the options argument of parseName; adds a warning when the ID is missing.
   */
  protected static final int NAMEOPT_WARN_EMPTY = 1;

  private static boolean test(int options, int option) {
    // True only when every bit of option is set in options, e.g. options 1 with option 1 gives
    // true, options 0 gives false.
    return (options & option) == option;
  }

  protected String parseName(FDSParseRecord rec, String idKey, Class<?> type) {
    // With no options, a missing ID is replaced silently.
    return parseName(rec, idKey, type, 0);
  }

  protected String parseName(FDSParseRecord rec, String idKey, Class<?> type,
    int options) {
    String id = rec.getString(idKey);
    // No trim here, so an ID of only spaces skips this branch and goes through duplicate checking
    // instead.
    if (id == null || id.isEmpty()) {
      id = getNames(type).generateName();

      if (test(options, NAMEOPT_WARN_EMPTY))
        addWarning(rec,
          String.format(Intl.intl("%s missing ID."), rec.getType()),
          String.format(Intl.intl("Setting ID to %s."), id));

      // A generated name is returned directly and never goes through the duplicate check below.
      return id;
    }

    NameGenerator names = getNames(type);
    // The result differs from id only when id is already taken; that difference is the duplicate
    // test.
    String validName = names.generateValidName(id);
    if (!validName.equals(id)) {
      // Records the original ID against the new name in the parsing info so the rename is kept
      // under this type.
      getParsingInfo().addAlias(type, id, validName);

      addWarning(rec,
        String.format(Intl.intl("Duplicate %1$s ID found: %2$s"),
          rec.getType(), id),
        String.format(
          Intl.intl("Renaming to \"%s\". Conflicting references now point to \"%s\"."),
          validName, validName));
    }

    return validName;
  }

  public void autoRename(INamed obj) {
    // Objects that cannot be renamed are left as they are, even if their name clashes.
    if (obj.isSetNameSupported()) {
      String newName = getNames(obj.getClass()).generateValidName(
        obj.getName());
      obj.setName(newName);
    }
  }

  public void flagObjectAdded(IPyroObject obj) {
    // Marks the object as extracted into the parse result.
    d_parsingInfo.getParseResult().extractedObjs.add(obj);

    if (obj instanceof INamed)
      d_parsingInfo.getNames(obj.getClass()).registerName(
        ((INamed)obj).getName());
  }

  public void flagObjectsAdded(Collection<? extends IPyroObject> objs) {
    for (IPyroObject obj : objs)
      flagObjectAdded(obj);
  }

  public void flagEvac() {
    // Any record that calls this turns on evacuation for the whole container.
    getContainer().setEvacEnabled(true);
  }

  public void addWarning(FDSParseWarning warning) {
    d_parsingInfo.addWarning(warning);
  }

  public void addWarning(FDSParseRecord rec, String warning, String actionTaken) {
    d_parsingInfo.addWarning(new FDSParseWarning(rec, warning, actionTaken));
  }

  public FDS6QuantityMap getQuantityMap() {
    return d_parsingInfo.getQuantityMap();
  }

  public IQuantity parseQuantity(FDSParseRecord rec, String quantityKey,
    String partIdKey, String specIdKey, String matIdKey, String ductIdKey,
    String nodeIdKey, long outputType, String failAction,
    boolean quantityRequired, boolean throwException, boolean addWarning)
    throws FDSRecordFormatException {

    try {
      // The quantity map reads the quantity and its related ID keys; a missing required quantity
      // surfaces as a format exception.
      IQuantity m = getQuantityMap().parseQuantity(getParsingInfo(), rec,
        quantityKey, partIdKey, specIdKey, matIdKey, ductIdKey, nodeIdKey,
        quantityRequired);

      // A null quantity, one that supports every output flag in outputType, or a call with
      // addWarning false is returned as is, so with addWarning false an unusable quantity is still
      // returned.
      if (m == null || QuantityUtil.canOutputAll(m.get(), outputType)
        || !addWarning)
        return m;

      // Warns with the caller's failAction text and gives null so the caller can drop the output.
      addWarning(rec, String.format(Intl.intl("Quantity %s is invalid for output."), rec.getString(quantityKey)), failAction);
      return null;
    }
    catch (FDSRecordFormatException e) {
      // The addWarning flag does not apply here: without throwException, the error is always
      // reported as a warning and null is returned.
      if (throwException)
        throw e;

      addWarning(rec, e.getError(), failAction);
      return null;
    }
  }

  protected Color parseColor(FDSParseRecord rec, String rgbKey,
    String colorKey, String transparencyKey, boolean getDefault) {
    // Instance form that supplies this parser's parsing info for warnings.
    return parseColor(getParsingInfo(), rec, rgbKey, colorKey, transparencyKey,
      getDefault);
  }

  protected static Color parseColor(FDSParsingInfo pi, FDSParseRecord rec,
    String rgbKey, String colorKey, String transparencyKey, boolean getDefault) {
    Color color = null;

    // An explicitly set RGB key wins over a colour name when both are present.
    if (rgbKey != null && rec.contains(rgbKey)) {
      // Reads only the value written in the record (no spec default), since contains() already
      // confirmed it is set.
      FDSArray<Double> rgb = rec.getArray(rgbKey, false);
      color = interpColor(pi, rec, rgb.get(0), rgb.get(1), rgb.get(2));
    }
    else if (colorKey != null && rec.contains(colorKey)) {
      String colorName = (String)rec.get(colorKey);

      // Exact, case-sensitive match; returns the shared invisible colour without applying
      // transparency.
      if (colorName.equals("INVISIBLE"))
        return INVISIBLE_COLOR;

      color = FDS6Colors.getColor(colorName);
      // Unknown names leave color null, so the default lookup below takes over.
      if (color == null)
        pi.addWarning(
          rec,
          String.format(
            Intl.intl("%s is not a valid FDS color name."),
            colorName),
          String.format(Intl.intl("Using default color.")));
    }

    if (color == null) {
      // Without getDefault, no colour means null, even if a transparency value is present.
      if (!getDefault)
        return null;

      // Falls back to the record spec's default value, trying RGB first and then the default
      // colour name.
      FDSArray<Double> rgb = rec.getArray(rgbKey, true);
      if (rgb != null)
        color = interpColor(pi, rec, rgb.get(0), rgb.get(1), rgb.get(2));
      else {
        String defColorName = (String)rec.get(colorKey, true);
        if (defColorName != null)
          color = FDS6Colors.getColor(defColorName);
      }
    }

    int alpha = 255;
    if (transparencyKey != null && rec.contains(transparencyKey))
      alpha = (int)((Double)rec.get(transparencyKey) * 255.0);

    if (color == null)
      return new Color(128, 128, 128, alpha);

    // Copies the channels into a new Color because alpha must be combined with the colour that was
    // found.
    return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
  }

  /**
   * Converts an old [0 ... 1] RGB value to a new [0 ... 255] RGB value if
   * necessary.
   */
  private static Color interpColor(FDSParsingInfo pi, FDSParseRecord rec,
    double r, double g, double b) {
    // Any component strictly between 0 and 1 marks the whole triple as fractional, e.g. (0.5, 0,
    // 1) goes to the float constructor and becomes about (128, 0, 255); exact 0s and 1s alone, as
    // in (1, 1, 1), are read as 0–255 values.
    if ((0.0 < r && r < 1.0) || (0.0 < g && g < 1.0) || (0.0 < b && b < 1.0)) {
      pi.addWarning(rec, Intl.intl("Old-style RGB value detected."),
        Intl.intl("Converted to new range [0...255]."));
      return new Color((float)r, (float)g, (float)b);
    }
    else {
      return new Color((int)r, (int)g, (int)b);
    }
  }

  protected <T extends IPyroGeomSrc> Pair<String, List<T>> applyMult(
    FDSParseRecord rec, String multIDKey, T obj) {
    // Only an explicitly set MULT ID is used; the spec default is not read.
    String multID = rec.getString(multIDKey, false);
    if (multID != null) {
      Multiplier mult = getParsingInfo().getMultiplier(multID);
      // A found multiplier produces the name and the list of copies.
      if (mult != null)
        return mult.applyTo(obj);

      addWarning(
        rec,
        String.format(
          Intl.intl("Could not find MULT record, \"%s\""),
          multID),
        String.format(Intl.intl("Ignoring MULT and adding %s as defined."),
          rec.getType()));
    }

    // With no multiplier, the result is a one-element list holding obj itself, named by obj or by
    // an empty string when obj is unnamed.
    String name = (obj instanceof INamed) ? ((INamed)obj).getName() : "";
    return new Pair<String, List<T>>(name, Arrays.asList(obj));
  }

  protected AABoxGeom parseXBGeom(FDSParseRecord rec, String type, String key,
    boolean required) throws FDSRecordFormatException {
    // Uses the instance parser so an inverted XB also adds a warning.
    UnitPoint3D[] xb = parseGeomXB(rec, type, key, required);
    if (xb == null)
      return null;

    // Converts both corners to plain Point3d in the geometry's length unit.
    return new AABoxGeom(xb[0].getPoint3dValue(Geometry.LU), xb[1]
      .getPoint3dValue(Geometry.LU));
  }

  protected static UnitPoint3D[] parseXB(FDSParseRecord rec, String type,
    String key, boolean required) throws FDSRecordFormatException {
    // XB values are ordered x1, x2, y1, y2, z1, z2, so indices 0/2/4 form one corner and 1/3/5 the
    // other.
    FDSArray<UnitDouble> xb = parsePointsFromXB(rec, type, key, required);
    if (xb == null)
      return null;

    UnitPoint3D min = new UnitPoint3D(xb.get(0), xb.get(2), xb.get(4));
    UnitPoint3D max = new UnitPoint3D(xb.get(1), xb.get(3), xb.get(5));

    // Corners are passed through GeomUtil.rectify with no warning, unlike parseGeomXB.
    return GeomUtil.rectify(min, max);
  }

  protected static UnitPoint3D[] parseXBP(FDSParseRecord rec, String type,
    String key, boolean required) throws FDSRecordFormatException {
    FDSArray<UnitDouble> xb = parsePointsFromXB(rec, type, key, required);
    if (xb == null)
      return null;

    // Keeps the corners in the order written, without rectifying, e.g. XB=2,1,0,0,0,0 gives
    // (2,0,0) then (1,0,0).
    return new UnitPoint3D[] {
      new UnitPoint3D(xb.get(0), xb.get(2), xb.get(4)),
      new UnitPoint3D(xb.get(1), xb.get(3), xb.get(5))
    };
  }

  private static FDSArray<UnitDouble> parsePointsFromXB(FDSParseRecord rec,
    String type, String key, boolean req) throws FDSRecordFormatException {
    FDSArray<UnitDouble> xb = null;
    // The array is read with the spec default only when the key is present, so an absent key
    // always yields null here.
    if (rec.contains(key))
      xb = rec.getArray(key, true);

    // A missing XB is an error only when req is set; otherwise callers receive null.
    if (xb == null && req)
      throw new FDSRecordFormatException(rec, String.format(
        Intl.intl("%s must specify geometry."), type));

    return xb;
  }

  protected static UnitAABox parseAABox(FDSParseRecord rec, String type,
    String xbKey, boolean required) throws FDSRecordFormatException {
    UnitPoint3D[] xb = parseXB(rec, type, xbKey, required);
    if (xb == null)
      return null;

    // Built from the rectified corners of parseXB, so no inversion warning is issued.
    return new UnitAABox(xb[0], xb[1]);
  }

  protected static UnitLineSeg3D parseLineSeg3D(FDSParseRecord rec,
    String type, String xbKey, boolean required)
    throws FDSRecordFormatException {
    UnitPoint3D[] xb = parseXB(rec, type, xbKey, required);
    if (xb == null)
      return null;

    // The end points come from parseXB, the same path parseAABox uses.
    return new UnitLineSeg3D(xb[0], xb[1]);
  }

  protected UnitPoint3D[] parseGeomXB(FDSParseRecord rec, String type,
    String key, boolean required) throws FDSRecordFormatException {
    FDSArray<UnitDouble> xb = null;
    // Same lookup as parsePointsFromXB, repeated here because this version needs the instance to
    // add a warning.
    if (rec.contains(key))
      xb = rec.getArray(key, true);

    if (xb == null) {
      if (required)
        throw new FDSRecordFormatException(rec, String.format(
          Intl.intl("%s must specify geometry."), type));

      return null;
    }

    UnitPoint3D min = new UnitPoint3D(xb.get(0), xb.get(2), xb.get(4));
    UnitPoint3D max = new UnitPoint3D(xb.get(1), xb.get(3), xb.get(5));

    // Any axis whose first value is larger than its second, e.g. XB=1,0,…, triggers the warning
    // before the corners are passed through GeomUtil.rectify.
    if (min.x() > max.x() || min.y() > max.y() || min.z() > max.z())
      addWarning(new FDSParseWarning(rec, String.format(
        Intl.intl("%s has an inverted XB record."), rec.getType()),
        Intl.intl("Inverted XB Fixed")));

    return GeomUtil.rectify(min, max);
  }

  protected static UnitPoint3D parseLoc(FDSParseRecord rec, String type,
    String xyzKey, boolean required) throws FDSRecordFormatException {
    // The four-argument form always allows the spec default for the XYZ key.
    return parseLoc(rec, type, xyzKey, true, required);
  }

  protected static UnitPoint3D parseLoc(FDSParseRecord rec, String type,
    String xyzKey, boolean getDef, boolean required)
    throws FDSRecordFormatException {
    FDSArray<UnitDouble> xyz = rec.getArray(xyzKey, getDef);
    // A location missing any one of its three components counts as having no location.
    if (xyz == null || xyz.get(0) == null || xyz.get(1) == null
      || xyz.get(2) == null) {
      if (required)
        throw new FDSRecordFormatException(rec, String.format(
          Intl.intl("%s is missing a location."), type));
      return null;
    }

    return new UnitPoint3D(xyz.get(0), xyz.get(1), xyz.get(2));
  }

  protected static TexOrigin parseTexLoc(FDSParseRecord rec, Point3d minPoint,
    String type, String xyzKey) throws FDSRecordFormatException {
    // Reads only the explicitly written value, with no spec default and no error when it is
    // absent.
    UnitPoint3D loc = parseLoc(rec, type, xyzKey, false);
    // An absent location, or one equal to TexOrigin.DEF_LOC, means the default world origin.
    if (loc == null || loc.equals(TexOrigin.DEF_LOC))
      return TexOrigin.defaultWorld();

    // A location at the object's minimum corner, compared in the geometry's length unit, becomes
    // the default local origin.
    if (loc.getPoint3dValue(Geometry.LU).equals(minPoint))
      return TexOrigin.defaultLocal();

    return new TexOrigin(loc, false);
  }

  protected static int countDimensions(UnitPoint3D min, UnitPoint3D max) {
    // Counts the axes on which the two corners are equal, e.g. a box from (0,0,1) to (2,3,1) gives
    // 1 and a single point gives 3.
    int count = 0;
    if (min.xu().equals(max.xu()))
      ++count;
    if (min.yu().equals(max.yu()))
      ++count;
    if (min.zu().equals(max.zu()))
      ++count;

    return count;
  }

  protected <T extends IPyroObject> T findObject(Class<T> clazz, String name) {
    try {
      // With required false the lookup cannot throw, so the catch only exists to satisfy the
      // checked exception.
      return findObject(null, clazz, name, false);
    }
    catch (FDSRecordFormatException e) {
      assert (false);
      return null;
    }
  }

  protected <T extends IPyroObject> T findObject(FDSParseRecord rec,
    Class<T> clazz, String name, boolean required)
    throws FDSRecordFormatException {
    @SuppressWarnings("null")
    T obj = getParsingInfo().findObject(clazz, name);
    // A missing object is an error only when required; otherwise null is returned.
    if (obj == null && required)
      throw new FDSRecordFormatException(rec, String.format(
        Intl.intl("Could not find %s."), name));

    return obj;
  }

  protected <T extends IPyroObject> T findReplacementObject(Class<T> clazz,
    String name) {
    return getParsingInfo().findReplacementObject(clazz, name);
  }

  protected boolean checkName(FDSParseRecord rec, String id) {
    // A null or blank ID is rejected with a warning and false, after which the caller sends the
    // record to the additional records section.
    if (id != null && !id.trim().equals(""))
      return true;

    addWarning(rec, String.format(Intl.intl("%s has no ID."), rec.getType()),
      String.format(Intl.intl("Adding %s to additional records section."),
        rec.getType()));

    return false;
  }

  protected <T extends INamed> int existsStatus(FDSParseRecord rec, T obj,
    Class<T> clazz) {
    // A name not yet registered for this class is new and valid.
    if (!getNames(clazz).isRegistered(obj.getName()))
      return VALID;

    IPyroObject o = findReplacementObject((Class<? extends IPyroObject>)clazz, obj.getName());
    // A registered name with no replacement object found for it is still treated as valid.
    if (o == null)
      return VALID;

    IPyroObject existing = findObject((Class<? extends IPyroObject>)clazz, obj.getName());
    // An identical object already in place means the record is a repeat and can be skipped.
    if (existing != null && existing.equals(obj))
      return IGNORE;

    addWarning(rec, String.format(
      Intl.intl("Duplicate %1$s ID found: %2$s"), rec.getType(), obj.getName()),
      String.format(Intl.intl("Adding to additional records section."),
        rec.getType()));

    // Any other clash leaves the record for the additional records section.
    return ADDITIONAL_RECORD;
  }

  protected boolean convertToReturn(int returnMessage) {
    // Maps a status to a process() return value: true only for IGNORE, so the record counts as
    // consumed; VALID and ADDITIONAL_RECORD give false, which puts the record into the unprocessed
    // list if returned directly.
    switch (returnMessage) {
      case VALID:
        return false;

      case IGNORE:
        return true;

      case ADDITIONAL_RECORD:
        return false;

      default:
        return false;
    }
  }

  protected TimeFunction parseTimeFunction(FDSParseRecord rec, String tauKey,
    String rampKey) {
    // Tau may come from the spec default, but the ramp name must be written in the record.
    UnitDouble tau = tauKey != null ? rec.getUnitDouble(tauKey, true) : null;
    String rampName = rampKey != null ? rec.getString(rampKey, false) : null;
    return parseTimeFunction(rec, tau, rampName);
  }

  protected TimeFunction parseTimeFunction(FDSParseRecord rec, UnitDouble tau,
    String rampName) {
    TimeFunction tf = null;
    if (rampName != null) {

      // Looks up a ramp of time inputs by name; a missing one leaves tf null.
      Ramp r = getParsingInfo().getRamp(rampName, RampInputs.TIME,
        28, true);
      if (r == null)
        addWarning(
          rec,
          String.format(Intl.intl("Ramp %s could not be found."),
            rampName),
          Intl.intl("Using the default ramp function."));
      else
        tf = new TimeFunction.Custom(r);
    }

    if (tf == null)
      tf = parseTCurve(rec, tau);

    assert (tf != null);
    return tf;
  }

  protected static TimeFunction parseTCurve(FDSParseRecord rec, String tauKey) {
    // Reads tau using the single-argument lookup, without passing a default flag.
    UnitDouble tau = rec.getUnitDouble(tauKey);
    return parseTCurve(rec, tau);
  }

  protected static TimeFunction parseTCurve(FDSParseRecord rec, UnitDouble tau) {
    if (tau != null) {
      double val = tau.getValueNoUnit();
      // A negative tau selects a t-squared curve with the sign removed, e.g. tau = -5 s gives
      // TSquared(5 s); zero or positive gives TanH(tau).
      if (val < 0)
        return new TimeFunction.TSquared(tau.negate());
      else
        return new TimeFunction.TanH(tau);
    }

    // No tau at all gives the default time function.
    return TimeFunction.newDefault();
  }

  protected static String getInputID(FDSParseRecord rec, String devcIDKey,
    String ctrlIDKey) {
    // A device ID takes priority; the control ID is read only when no device ID is set.
    String inputID = rec.getString(devcIDKey);
    if (inputID != null)
      return inputID;

    return rec.getString(ctrlIDKey);
  }

  protected static void markSingleInputForRetrieval(FDSParseRecord rec,
    ISignalSink sink, PinConnParser pinConns, String devcIDKey, String ctrlIDKey) {
    String inputID = getInputID(rec, devcIDKey, ctrlIDKey);
    // Records with neither input ID leave the sink unconnected.
    if (inputID == null)
      return;

    // Hands the sink's input pin and the single input ID to the pin connection parser.
    pinConns.markInputForRetrieval(rec, sink.getInputPin(),
      Arrays.asList(inputID));
  }

  protected VelocitySign parseVelocitySign(FDSParseRecord rec,
    Integer veloIndex) {
    // Index 0, or no index at all, means the sign is always positive; 1, 2 and 3 follow the U, V
    // and W velocity components.
    if (veloIndex == null)
      return VelocitySign.ALWAYS_POSITIVE;

    switch (veloIndex) {
      case 0:
        return VelocitySign.ALWAYS_POSITIVE;

      case 1:
        return VelocitySign.MATCH_U;

      case 2:
        return VelocitySign.MATCH_V;

      case 3:
        return VelocitySign.MATCH_W;

      default:
        // Any other index is warned about and treated like index 0.
        addWarning(new FDSParseWarning(rec, String.format(
          Intl.intl("Unknown Velocity Index: %d"), veloIndex),
          Intl.intl("Ignoring Velocity Index")));
        return VelocitySign.ALWAYS_POSITIVE;
    }
  }

  /**
   * Merges the unsupported values of the source record into the target's
   * custom FDS properties and marks the record as extracted.
   */
  protected boolean addUnsupportedCustomFDSProps(ICustomFDSPropsContainer target,
    FDSParseRecord source) {
    // Nothing changes and false is returned when the target does not accept custom properties for
    // this record type.
    if (target.getCustomFDSTypes().contains(source.getType())) {
      target.setCustomFDSProps(source.getType(),
        CustomFDSProps.union(target.getCustomFDSProps(source.getType()),
          source.getType().equals("PRES") ? getValsForPres(source) : getUnsupportedCustomVals(source)));

      // Listing the record as extracted keeps it apart from the other unsupported records in the
      // parse result.
      getParsingInfo().getParseResult().extractedUnsupportedRecs.add(source);

      return true;
    }

    return false;
  }

  /**
   * Merges the source record's values matching the passed keys into the
   * target's custom FDS properties.
   */
  protected boolean addCustomFDSProps(ICustomFDSPropsContainer target,
    FDSParseRecord source, Predicate<String> keys, boolean markExtracted) {
    // Same type check as addUnsupportedCustomFDSProps, but the caller picks the keys with a
    // predicate and decides whether to mark the record as extracted.
    if (target.getCustomFDSTypes().contains(source.getType())) {
      target.setCustomFDSProps(source.getType(),
        CustomFDSProps.union(target.getCustomFDSProps(source.getType()),
          getCustomVals(source, keys)));

      if (markExtracted)
        getParsingInfo().getParseResult().extractedUnsupportedRecs.add(source);

      return true;
    }

    return false;
  }

  /**
   * Returns a CustomFDSProps object holding all properties of a PRES record.
   */
  protected CustomFDSProps getValsForPres(FDSParseRecord rec) {
    // Callers must route only PRES records here; other types go through getUnsupportedCustomVals.
    assert (rec.getType().equals("PRES"));

    // Use a LHM for consistent ordering when saving file.
    Map<String, String> props = new LinkedHashMap<String, String>();

    for (Map.Entry<String, Object> entry : rec.getProperties().entrySet()) {
      // Non-numeric values, and numbers without a matching unit field, are stored via toString.
      String strVal = entry.getValue().toString(); // fallback
      FDSRecordSpec.Field field = rec.getSpec().fields.get(entry.getKey());

      if (entry.getValue() instanceof UnitDouble ud) {
        // Unit values are rendered through their field spec so the stored text matches what the
        // writer would output.
        if (field != null && field instanceof FDSRecordSpec.UnitDoubleFld udf) {
          FDSRenderProps renderer = EltaBex.getFdsRenderPropsNullSafe();
          strVal = udf.renderVal(renderer, ud, new SyntaxMap());
        }
      }

      props.put(entry.getKey(), strVal);
    }

    return CustomFDSProps.get(props);
  }

  /**
   * Returns a CustomFDSProps object representing all unsupported keys for a
   * particular FDSParseRecord source.
   */
  protected CustomFDSProps getUnsupportedCustomVals(FDSParseRecord rec) {
    // Use a LHM for consistent ordering when saving file.
    Map<String, String> props = new LinkedHashMap<String, String>();

    // One renderer is fetched up front and reused for every field.
    FDSRenderProps renderer = EltaBex.getFdsRenderPropsNullSafe();

    Map<String, String> unsupported = new HashMap<String, String>();
    // Fills the map with each unsupported field name of this record type, mapped to its kind.
    getUnsupportedFields(rec.getType(), unsupported);
    for (Map.Entry<String, String> entr : unsupported.entrySet()) {

      // If it has a supported successor, skip and, presumably, handle as a deprecated field.
      if (isDeprecated(unsupported, entr.getKey()))
        continue;

      // Collect the unsupported key if it has been set
      Object val = rec.get(entr.getKey());
      // Unset fields are skipped so only values present in the record are kept.
      if (val != null) {
        FDSRecordSpec.Field field = rec.getSpec().fields.get(entr.getKey());
        if (field != null) {
          // The field renders itself as KEY=VALUE text, which collectCustomVal splits apart.
          String strVal = field.render(renderer, val);
          collectCustomVal(props, strVal);
        }
      }
    }

    // Is there "junk" data for the field? Retrieve it too, adding it as a regular properties.
    for (FDSRecord.UnknownProp prop : rec.getUnknownProps())
      props.put(prop.key, prop.renderVal());

    return CustomFDSProps.get(props);
  }

  /**
   * Returns true if the passed key has already been handled as an replaced/deprecated field.
   */
  private static boolean isDeprecated(Map<String, String> unsupported, String key) {
    // Only fields whose kind is not exactly UNSUPPORTED count as deprecated, e.g. an entry mapped
    // to UNSUPPORTED returns false and is collected.
    String unsupportedType = unsupported.get(key);

    return unsupportedType != null && !unsupportedType.equals("UNSUPPORTED");
  }

  /**
   * Returns a CustomFDSProps object representing the values matching the passed
   * keys from the source record.
   */
  protected CustomFDSProps getCustomVals(FDSParseRecord source, Predicate<String> keys) {
    // Use a LHM for consistent ordering when saving file.
    Map<String, String> props = new LinkedHashMap<String, String>();

    // Unlike getUnsupportedCustomVals, this walks every set property of the record, filtered first
    // by deprecation and then by the caller's key predicate.
    FDSRenderProps renderer = EltaBex.getFdsRenderPropsNullSafe();

    Map<String, String> unsupported = new HashMap<String, String>();
    getUnsupportedFields(source.getType(), unsupported);
    source.getProperties().entrySet().stream()
      .filter(entry -> !isDeprecated(unsupported, entry.getKey()))
      .filter(entry -> keys.test(entry.getKey()))
      .forEach(entr -> {
        Object val = entr.getValue();
        FDSRecordSpec.Field field = source.getSpec().fields.get(entr.getKey());
        if (field != null) {
          String strVal = field.render(renderer, val);
          collectCustomVal(props, strVal);
        }
      });

    // Unknown properties are also filtered by the predicate but are not checked for deprecation.
    source.getUnknownProps().stream()
      .filter(prop -> keys.test(prop.key))
      .forEach(prop -> props.put(prop.key, prop.renderVal()));

    return CustomFDSProps.get(props);
  }

  /**
   * Splits a rendered "KEY=VALUE" field and stores it in props; fields without
   * a key or a value are skipped.
   */
  protected void collectCustomVal(Map<String, String> props, String renderedField) {
    // Splits at the first '=', e.g. "A=B=C" gives key A and value B=C; "=X", "A=" and text without
    // '=' are skipped.
    int eix = renderedField.indexOf('=');
    if (eix == -1 || eix == 0 || eix == renderedField.length() - 1)
      return;

    String key = renderedField.substring(0, eix);
    String val = renderedField.substring(eix + 1);

    assert (!key.isEmpty() && !val.isEmpty());

    props.put(key, val);
  }
}
