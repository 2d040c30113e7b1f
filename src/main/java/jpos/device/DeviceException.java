/*
 * Checked exception carrying an integer code, with the message "JPOS Exception=" plus the code;
 * the String constructor parses the code from its text, so non-numeric text throws
 * NumberFormatException.
 */
package jpos.device;

public final class DeviceException extends Exception {
	
	private int code;

	public DeviceException(int _code) {
		this(_code, "JPOS Exception=" + Integer.toString(_code));
	}

	public final int getCode() {
		return this.code;
	}
	
	private DeviceException(int _code, String _message) {
		this(_code, _message, (byte) 0);
	}

	private DeviceException(int _code, String _message, byte b) {
		super(_message);
		code = _code;
	}

	public DeviceException(String _message) {
		this(Integer.parseInt(_message), "JPOS Exception=" + _message);
	}
}
