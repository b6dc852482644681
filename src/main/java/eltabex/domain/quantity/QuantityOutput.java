package eltabex.domain.quantity;

/**
 * Bits for each output type that may include a quantity. If a type may include a
 * quantity (a field named "QUANTITY"), then it is registered here as a quantity output.
 */
public class QuantityOutput
{
	/**
	 * Each output type is a distinct single bit, so types can be OR-ed into one mask and tested
	 * with AND. All of them fit under OUTPUT_MASK, the low 16 bits. For example, D1IPS = 0x0001 |
	 * 0x0020 | 0x0040 | 0x0080 = 0x00E1, and BD1 = 0x0011.
	 */
	public static final long
		/** Devices with a 1D time series. */
		DEVICE_1D = 0x0001,
		/** Devices that may include point samples. */
		DEVICE_2D = 0x0002,
		/** Devices that encompass a 3D volume. */
		DEVICE_3D = 0x0004,
		/** Devices with a beam path. */
		DEVICE_BEAM = 0x0008,
		/** Boundary samples. */
		BOUNDARY = 0x0010,
		/** Isosurfaces. */
		ISOSURFACE = 0x0020,
		/** Plot3D. */
		PLOT3D = 0x0040,
		/** Slices. */
		SLICE = 0x0080,
		/** Profiles. */
		PROFILE = 0x0100,
		/** HVAC ducts. */
		HVAC_DUCT = 0x0200,
		/** HVAC nodes. */
		HVAC_NODE = 0x0400,
		/** Output mask. */
		OUTPUT_MASK = 0xFFFF,
	
		/** 1D devices, isosurfaces, Plot3D and slices. */
		D1IPS = DEVICE_1D | ISOSURFACE | PLOT3D | SLICE,
		/** 2D devices, isosurfaces, Plot3D and slices. */
		D2IPS = DEVICE_2D | ISOSURFACE | PLOT3D | SLICE,
		/** Boundaries and 1D devices. */
		BD1 = DEVICE_1D | BOUNDARY;
}
