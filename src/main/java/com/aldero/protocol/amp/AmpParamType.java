/*
 * Tags for parameter value types; declaration order fixes each ordinal.
 */
package com.aldero.protocol.amp;

public enum AmpParamType {
	UNKNOWN,
	U8,
	I8,
	U16,
	I16,
	U32,
	I32,
	U64,
	I64,
	FLOAT,
	DOUBLE,
	STR,
	DATA, BOOL
}
