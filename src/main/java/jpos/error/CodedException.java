/*
 * Checked exception carrying a code and a detail number; unless given, the detail is 0 and the
 * message is the code, or "code, detail".
 */
package jpos.error;

public final class CodedException extends Exception {

	private int code;
	private int detail;

	public CodedException(int code) {
		this(code, 0, String.valueOf(code));
	}

	public final int getDetail() {
		return detail;
	}

	public final int getCode() {
		return code;
	}

	public CodedException(int code, int detail) {
		this(code, detail, code + ", " + detail);
	}

	private CodedException(int code, int detail, String message) {
		super(message);
		this.code = code;
		this.detail = detail;
	}

	public CodedException(int code, String message) {
		this(code, 0, message);
	}

	/**
	 * The code is fixed at 114, and the first argument becomes the detail.
	 */
	public CodedException(int detail, String message, byte b) {
		this(114, detail, message);
	}
}
