package com.aldero.protocol.amp.model;

import com.aldero.protocol.amp.AmpParamType;

/**
 * One AMP parameter: the device's parameter id, its AMP type and a value boxed as the factory for
 * that type takes it (Byte, Short, Integer, Long, Float, Double, Boolean or String).
 */
public class AmpParameter {

	private final int id;
	private final AmpParamType type;
	private final Object value;

	/**
	 * Nothing here ties the class of value to type; the factories and AmpDataParser pair them.
	 */
	public AmpParameter(int id, AmpParamType type, Object value) {
		this.id = id;
		this.type = type;
		this.value = value;
	}

	public static AmpParameter makeBoolean(int id, Boolean value) {
		return new AmpParameter(id, AmpParamType.BOOL, value);
	}

	public static AmpParameter makeString(int id, String value) {
		return new AmpParameter(id, AmpParamType.STR, value);
	}

	/**
	 * The unsigned factories take signed boxes, so a U8 of 200 is passed as (byte) 200, which is
	 * -56. A U64 above Long.MAX_VALUE is likewise passed as a negative Long.
	 */
	public static AmpParameter makeUint8(int id, Byte value) {
		return new AmpParameter(id, AmpParamType.U8, value);
	}

	public static AmpParameter makeUint16(int id, Short value) {
		return new AmpParameter(id, AmpParamType.U16, value);
	}

	public static AmpParameter makeUint32(int id, Integer value) {
		return new AmpParameter(id, AmpParamType.U32, value);
	}

	public static AmpParameter makeUint64(int id, Long value) {
		return new AmpParameter(id, AmpParamType.U64, value);
	}

	public static AmpParameter makeFloat(int id, Float value) {
		return new AmpParameter(id, AmpParamType.FLOAT, value);
	}

	public static AmpParameter makeDouble(int id, Double value) {
		return new AmpParameter(id, AmpParamType.DOUBLE, value);
	}

	public int getId() {
		return id;
	}

	public AmpParamType getType() {
		return type;
	}

	/**
	 * The value is boxed as described above, so callers cast it by getType().
	 */
	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.format("AmpParameter [id=%s, type=%s, value=%s]", id, type, value);
	}
}
