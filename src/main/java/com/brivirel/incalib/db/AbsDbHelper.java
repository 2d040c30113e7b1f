/*
 * Base SQLiteOpenHelper driven by a schema object, which supplies the database name and version.
 * It caches the column list of the schema's first table. During construction a subclass's
 * defineCreateCommand must store the CREATE statement through setCreateCommand, and onCreate runs
 * that statement when the database is first made.
 */
package com.brivirel.incalib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public abstract class AbsDbHelper<T extends AbsDbSchema> extends SQLiteOpenHelper implements BaseColumns {
	private String[] allColumns;
	private T mSchema;
	private String mCreateCommand;
	
	public AbsDbHelper(Context context, T schema) {
		super(context, schema.getDatabaseName(), null, schema.getDatabaseVersion());
		mSchema = schema;
		allColumns = schema.getTable(0).Cols.ALL;
		
		// This runs inside the base constructor, before any subclass field initializers have run,
		// so the override must not depend on subclass fields.
		defineCreateCommand();
	}

	public String[] getAllColumns() {
		return (allColumns);
	}
	
	public T getSchema() {
		return (mSchema);
	}
	
	public String getCreateCommand() {
		return (mCreateCommand);
	}
	
	protected void setCreateCommand(String cmd) {
		mCreateCommand = cmd;
	}
	
	public abstract void defineCreateCommand();
	/* This method must call setCreateCommand with correct value */
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(mCreateCommand);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
