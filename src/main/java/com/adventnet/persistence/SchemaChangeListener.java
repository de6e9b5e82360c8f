package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

/***
 * Interface  invoke method and creating method of Unique key
 */

public interface SchemaChangeListener {
	/**
	 * Called before each unique key is added; may change ukDef.
	 */
	public void preInvokeForUK(String tableName,UniqueKeyDefinition ukDef)throws Exception;
	/**
	 * True retries the alter once; false rethrows e.
	 */
	public boolean handleExceptionForUK(UniqueKeyDefinition ukDef,Exception e)throws Exception;
}
