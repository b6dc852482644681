package eltabex.domain.appearance;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.NamedPyroObject;

import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IAdvancedMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.MatUtil;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * A material resource.
 */
public class Material extends NamedPyroObject implements IAdvancedMaterial {
    private static final long serialVersionUID = 1L;

    /**
     * Files without a version key read as version 0, the oldest format, so loadProps runs every
     * upgrade step on them.
     */
    private static final TypedProp<Integer> PROP_VERSION =
	TypedProps.newProp("version", 0);
    private static final TypedProp<String> PROP_MAT_NAME =
	TypedProps.newProp("name", String.class);
    private static final TypedProp<UnitDouble> PROP_WIDTH =
	TypedProps.newProp("width", UnitDouble.class, new UnitDouble(1, SI.METER));
    private static final TypedProp<UnitDouble> PROP_HEIGHT =
	TypedProps.newProp("height", UnitDouble.class, new UnitDouble(1, SI.METER));
    /**
     * Read only by getLenUnit when upgrading files older than VERSION_0001; loadProps then removes
     * it and save never writes it.
     */
    @Deprecated
    private static final TypedProp<String> PROP_UNITS =
	TypedProps.newProp("length_unit", SI.METER.toString());


    private UnitDouble d_width;
    private UnitDouble d_height;
    private IMatAttrs d_material;


    /**
     * Convenience constructor for {@link #Material(String, IMatAttrs, UnitDouble, UnitDouble)
     * Material(name, mattr, PROP_WIDTH.defVal, PROP_HEIGHT.defVal)}
     *
     * @param name Desired material name
     * @param mat Material attributes
     */
    public Material
	(String name,
	 IMatAttrs mat)
    {
	this(name, mat, PROP_WIDTH.defVal, PROP_HEIGHT.defVal);
    }


    /**
     * Construct a Material object with the given name, property map, and dimensions.
     *
     * @param name Desired material name
     * @param mat Material attributes
     * @param width Mplate width
     * @param height Mplate height
     */
    public Material
	(String name,
	 IMatAttrs mat,
	 UnitDouble width,
	 UnitDouble height)
    {
	super(name);
	d_material = mat;
	d_width = width;
	d_height = height;
    }


    /**
     * Materials use identity to determine equality (neither MatAttrs nor
     * {@link Material#pseudoEquals} are considered).
     * See {@link Material#pseudoEquals(Material) pseudoEquals} for a value comparison.
     *
     * @param obj {@inheritDoc}
     * @return True if this material is the given object
     */
    @Override
    public boolean equals
	(Object obj)
    {
	return (obj == this);
    }


    @Override
    public Material clone() {
	Material clone = (Material)super.clone();
	return clone;
    }


    /**
     * Compares the name, the dimensions (with epsilon tollerance) and the material attributes.
     *
     * @param mat Given material
     * @return True if the given material is pseudo-equal to the material in question
     */
    public boolean pseudoEquals
	(Material mat)
    {
	return mat == this || (
	    mat != null
		&& this.getName().equals(mat.getName())
		&& d_width.epsilonEquals(mat.d_width, 0.000000000001)
		&& d_height.epsilonEquals(mat.d_height, 0.000000000001)
		&& MatUtil.makeImagesHashable(d_material).equals(mat.d_material)
	);
    }


    /**
     * Hash code counterpart of {@link #pseudoEquals(Material)}.
     * @return Hash of the name, dimensions and material attributes
     */
    public int pseudoHashCode() {
	return this.getName().hashCode()
	    + this.d_width.hashCode()
	    + this.d_height.hashCode()
	    + MatUtil.makeImagesHashable(d_material).hashCode();
    }


    /**
     * One image per textured channel, in MatChannel.values() order with untextured channels
     * skipped; setImages consumes its list in this same order.
     */
    public List<IImage> getImages() {
	List<IImage> images = new ArrayList<>();
	IMatAttrs dmat = d_material;

	for (MatChannel chnl : MatChannel.values()) {
	    Texture tex = dmat.getTexture(chnl);
	    if (tex != null)
		images.add(tex.image);
	}

	return images;
    }


    public void setImages
	(List<? extends IImage> images)
	throws IOException
    {
	// An empty list leaves the material untouched and fires no event. Only a MatAttrs can be
	// rebuilt here; any other IMatAttrs is left as it is.
	if (images.isEmpty()) return;
	if (!(d_material instanceof MatAttrs)) return;

	MatAttrs dmat = (MatAttrs)d_material;
	int ix = 0;

	for (MatChannel chnl : MatChannel.values()) {
	    Texture tex = d_material.getTexture(chnl);
	    if (tex != null) {
		// The list needs at least one image per textured channel, or get throws
		// IndexOutOfBoundsException; any extra images are ignored.
		IImage newImg = images.get(ix++);
		tex = tex.apply(newImg);
		dmat = dmat.applyTexture(chnl, tex);
	    }
	}

	// The event fires once, after every textured channel has its new image.
	d_material = dmat;
	changedEvt();
    }


    public void setAttributes
	(IMatAttrs mat)
    {
	d_material = mat;
	changedEvt();
    }


    public IMatAttrs getAttributes() {
	return d_material;
    }


    public UnitDouble getWidth() {
	return d_width;
    }


    protected void setWidth
	(UnitDouble width)
    {
	this.d_width = width;
	changedEvt();
    }


    public UnitDouble getHeight() {
	return d_height;
    }


    protected void setHeight
	(UnitDouble height)
    {
	this.d_height = height;
	changedEvt();
    }


    public void setSize(UnitDouble width, UnitDouble height) {
	// Setting the same size again fires no change event.
	if ( this.d_width.equals(width) && this.d_height.equals(height) ) return;

	this.d_width = width;
	this.d_height = height;
	changedEvt();
    }


    public boolean isValid() {
	for (MatChannel chnl : MatChannel.values()) {
	    Texture tex = d_material.getTexture(chnl);
	    // Untextured channels never make a material invalid; one invalid texture image does.
	    if (tex != null && !tex.image.isValid())	return false;
	}
	return true;
    }


    /**
     * Null in, null out. Otherwise it returns a new RGB image of the same size. A new
     * BufferedImage starts zero-filled, so transparent areas come out black.
     */
    public static BufferedImage makeSafe
	(BufferedImage img)
    {
	if (img == null) return null;

	// RGB copy without an alpha channel
	BufferedImage compat = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);

        Graphics2D g2d = compat.createGraphics();
        g2d.drawImage(img, null, 0, 0);
        g2d.dispose();

	return compat;
    }


    public String toString() {
        // Only channels the material supports are listed, and a texture shows only its file name,
        // not its path.
        StringBuffer sb = new StringBuffer("[[Texture]");
        for (MatChannel chnl : MatChannel.values()) {
            if (MatUtil.isSupported(d_material, chnl)) {
                Color c = d_material.getColor(chnl);
                Texture tex = d_material.getTexture(chnl);
                sb.append(chnl.name());
                sb.append(": ");
                if (c != null) {
                    sb.append("color=");
                    sb.append(c.toString());
                    sb.append(" ");
                }
                if (tex != null) {
                    sb.append("tex=");
                    sb.append(new File(tex.image.getFilename()).getName());
                    sb.append(" ");
                }
            }
        }
        sb.append("]");
        return sb.toString();
    }


    private void writeObject(ObjectOutputStream oos)
	throws IOException
    {
	// readObject reads this number but ignores it, so the field order here (material, width,
	// height) must stay in step with readObject.
	final int version = 1;
	oos.writeInt(version);
	// Turn on the embedding of texture images when the material
	// is written to the stream.
	if (oos instanceof IPropertySet)
	    ((IPropertySet)oos).set(Texture.PROP_CACHE_IN_STREAM, true);
	else
	    System.err.println("Texture not saved with material: ObjectOutputStream was not an IPropertySet.");
	oos.writeObject(this.d_material);
	oos.writeObject(this.d_width);
	oos.writeObject(this.d_height);
    }


    private void readObject(ObjectInputStream ois)
	throws IOException,
	       ClassNotFoundException
    {
	@SuppressWarnings("unused")
	int version = ois.readInt();
	this.d_material = (IMatAttrs)ois.readObject();
	this.d_width = (UnitDouble)ois.readObject();
	this.d_height = (UnitDouble)ois.readObject();
    }


    /**
     * Write this material to the given file using the
     * {@link TeciProps} XML format.
     *
     * @param dir Directory where the file will be saved
     * @param filename Destination filename
     * @throws IOException if the file cannot be written
     */
    public void save(File dir, String filename) throws IOException {
	TeciProps tp = new TeciProps();
	tp.set(PROP_MAT_NAME, getName());
	// Files are always stamped with the latest PropVersion, so loading them skips every upgrade
	// step.
	tp.set(PROP_VERSION, PropVersion.curr().ordinal());
	tp.set(PROP_WIDTH, getWidth());
	tp.set(PROP_HEIGHT, getHeight());
	// Image paths are stored relative to dir, and load resolves them against dir, so the folder
	// can be moved together with its images.
	getAttributes().save(tp, img -> {
		File file = new File(img.getFilename());
		return FilenameManager.getRelativeFilename(dir, file, false);
	    });

	File f = new File(dir, filename);
	FileOutputStream fos = null;
	try {
	    fos = new FileOutputStream(f);
	    tp.storeToXML(fos, null);
	}
	catch (Throwable t) {
	    // Non-I/O failures are wrapped so that callers only ever handle IOException.
	    if (t instanceof IOException)
		throw (IOException)t;
	    else
		throw new IOException(t);
	}
	finally {
	    if (fos != null)
		fos.close();
	}
    }


    /**
     * Deserialize the Material defined by the properties file in the given directory.
     *
     * @param dir Directory containing the properties file
     * @param filename Properties filename
     * @return The desired Material
     * @throws IOException if the properties file cannot be read
     */
    public static Material load
	(File dir,
	 String filename)
	throws IOException
    {
	File propsFile = new File(dir, filename);
	TeciProps tp = loadProps(propsFile);

	String name = tp.getString(PROP_MAT_NAME);
	// Files without a name key take their name from the properties file name.
	if (name == null)
	    name = FilenameManager.splitFilename(filename)[0];

	UnitDouble width = tp.getUnitDouble(PROP_WIDTH);
	UnitDouble height = tp.getUnitDouble(PROP_HEIGHT);
	IMatAttrs matAttrs = IMatAttrs.load(tp, fn -> {
		File file = FilenameManager.resolveFile(dir, fn, false);
		return ImageManager.getImage(file.getAbsolutePath(), 3, 0);
	    });

	Material mat = new Material(name, matAttrs, width, height);
	return mat;
    }


    /**
     * Versions of the properties format, declared in increasing order;
     * {@link #curr()} is always the latest one.
     */
    private enum PropVersion {
	/**
	 * Ordinals are what gets stored, so new versions must be appended at the end and existing ones
	 * never reordered or removed.
	 */
	VERSION_0000,
	VERSION_0001,
	// adds the specular color property
	VERSION_0002;

	public static PropVersion curr() {
	    return values()[values().length - 1];
	}
    }


    private static TeciProps loadProps
	(File infoFile)
	throws IOException
    {
	try (InputStream is = new FileInputStream(infoFile)) {
	    TeciProps tp = new TeciProps();
	    tp.loadFromXML(is);

	    int version = tp.getInt(PROP_VERSION);
	    // Upgrades pre-VERSION_0001 files. The name comes from the file name. Width and height,
	    // stored as bare numbers in the legacy unit, become UnitDoubles, and the unit key is
	    // dropped. The diffuse texture is named after the file, with a white diffuse color.
	    if (version < PropVersion.VERSION_0001.ordinal()) {
		String name = FilenameManager.splitFilename(infoFile.getName())[0];
		tp.set(PROP_MAT_NAME, name);

		Unit lenUnit = getLenUnit(tp);
		// The 1 m default is expressed in the legacy unit, so a missing width still means 1 m,
		// e.g. about 3.28 when the unit is feet.
		double width =
		    tp.getDouble(PROP_WIDTH.key, PROP_WIDTH.defVal.getValue(lenUnit));
		double height =
		    tp.getDouble(PROP_HEIGHT.key, PROP_HEIGHT.defVal.getValue(lenUnit));
		tp.set(PROP_WIDTH, new UnitDouble(width, lenUnit));
		tp.set(PROP_HEIGHT, new UnitDouble(height, lenUnit));

		tp.remove(PROP_UNITS);

		// The local version keeps the value that was read, so a version-0 file also gets the
		// VERSION_0002 step below.
		tp.set(PROP_VERSION, PropVersion.curr().ordinal());

		String imgName = infoFile.getName();
		imgName = FilenameManager.splitFilename(imgName)[0];
		tp.set("diffuse.tex", imgName);

		IMatAttrs.DIFFUSE_COLOR.save(tp, i->"", Color.WHITE);
	    }
	    if (version < PropVersion.VERSION_0002.ordinal()) {
		// Files older than VERSION_0002 have no specular color, so the default is filled in.
		IMatAttrs.SPECULAR_COLOR.save(tp, i->"", IMatAttrs.SPECULAR_COLOR.defVal);
	    }
	    return tp;
	}
    }


    private static Unit getLenUnit
	(TeciProps props)
    {
	// The legacy unit is either absent (meters), the integer code 0 or 1, or a unit string. A
	// string that is unparseable or not a length unit falls back to meters, with a message on
	// stderr.
	String prop = props.getString(PROP_UNITS);
	if (prop == null)
	    return SI.METER;
	final int
	    UNIT_METERS = 0,
	    UNIT_FEET = 1;
	if (prop.equals(Integer.toString(UNIT_METERS))) {
	    return SI.METER;
	} else if (prop.equals(Integer.toString(UNIT_FEET))) {
	    return NonSI.FOOT;
	} else {
	    try {
		Unit u = Unit.valueOf(prop);
		if (UnitDouble.areCompatible(u, SI.METER))
		    return u;
		String msg = String.format(Intl.intl("Incompatible unit: %s"), prop);
		System.err.println(msg);
	    }
	    catch (IllegalArgumentException e) {
		String txt = String.format(Intl.intl("Unrecognized unit: %s"), prop);
		System.err.println(txt);
	    }

	    return SI.METER;
	}
    }
	

    @Override
    public IAdvancedMaterial clone_2() {
	return clone();
    }
}
