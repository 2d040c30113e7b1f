package com.brivirel.incalib.db;

/**
 * Column list for one table; subclasses supply every column except ID.
 */
public abstract class AbsColsBase {
	// DO NOT TOUCH _ID
	public static final String ID="_id";
	public String[] ALL;
	
	protected AbsColsBase() {
		// Calls an abstract method from the constructor, so a subclass's getRest must not depend
		// on its own instance fields.
		String[] rest=getRest();
		ALL=new String[rest.length+1];
		ALL[0]=ID;
		System.arraycopy(rest, 0, ALL, 1, rest.length);
		// ALL holds ID followed by all the other columns, so the same array is used over the Table
	}
	/*
	This is redefined for every table
	Returns all the columns except ID
	*/
	protected abstract String[] getRest();
}
