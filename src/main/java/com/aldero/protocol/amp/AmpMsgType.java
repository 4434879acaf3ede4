/*
 * Message kinds with wire codes: NON 0, CON 1, ACK 2.
 */
package com.aldero.protocol.amp;

public enum AmpMsgType {
	NON(0), CON(1), ACK(2);

	private int value;

	private AmpMsgType(int val) {
		this.value = val;
	}

	public int getValue() {
		return value;
	}
}
