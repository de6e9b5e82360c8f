package com.adventnet.persistence.internal;

import com.zoho.conf.Configuration;

import java.io.File;

/**
 * Every field is evaluated once, when this interface is first initialized. Changing a system
 * property or configuration key after that has no effect on these values. None of them are
 * compile-time constants, so callers read the fields rather than holding inlined copies. Some
 * flags are kept as String and others as boolean, so callers of the String ones must do their own
 * comparison against the text.
 */
public interface AppResources {

	// Resolved from server.home, then server_home, then app.home, falling back to the parent directory
	public static final String SERVER_HOME = System.getProperty("server.home") != null
			? System.getProperty("server.home")
			: System.getProperty("server_home") != null ? System.getProperty("server_home")
					: Configuration.getString("app.home") != null
							? Configuration.getString("app.home")
							: ".." + File.separator;

	// Flag to remove columns instantly. #Default 'true'
	public static final String PROCESS_REMOVE_COLUMN_INSTANTLY = Configuration.getString("process.removecolumn.instantly", "true");

	// Flag to ignore the UDT misconfiguration
	public static final String IGNORE_UDT_ON_MISCONFIGURATION = Configuration.getString("ignore.udt.on.misconfiguration", "false");

	// Flag to allow sorting rows on an immutable DO
	public static final String ALLOW_SORTROWS_ON_IMMUTABLE_DO = Configuration.getString("allow.sortrows.on.immutable.do", "false");

	// Flag to transform criteria value on persist
	public static final String TRANSFORM_CRITERIA_VALUE_ON_PERSIST = Configuration.getString("transform.criteria.value.on.persist", "true");

	// Flag to transform criteria value for case insensitivity
	public static final String TRANSFORM_VALUE_FOR_CASEINSENSITIVITY = Configuration.getString("transform.value.for.caseinsensitivity", "true");

	// Flag to validate date time values passed in criteria
	public static final String CRITERIA_VALIDATE_DATE_TIME_VALUES = Configuration.getString("criteria.validate.datetime.values", "true");

	// This flag is to check the DB limitation to add more IN values in the
	// query criteria
	public static final String VALIDATE_CRITERIA_IN_MATCHES = Configuration.getString("validate.criteria.in.matches", "true");

	/*
	 * ddparser.validate.datatype indicates whether the declared value of dbtype and
	 * datatype properties should be validated with the database vendor supported
	 * values for the corresponding type
	 */
	public static final String DDPARSER_VALIDATE_DATATYPE = Configuration.getString("ddparser.validate.datatype", "true");

	/**
	 * Stored as text with an empty-string default, unlike the flags whose defaults are "true" or
	 * "false". Callers that test for a particular type name must treat the unconfigured value as a
	 * separate case.
	 */
	public static final String DO_ITERATOR_EXCEPTION_TYPE = Configuration.getString("do.iterator.exception.type", "");

	/**
	 * Kept as the String "false" by default rather than a boolean. Code using it compares text, so
	 * a value such as "FALSE" or " false" only behaves as expected if the caller's comparison
	 * allows it.
	 */
	public static final String DISABLE_CLONE_CHILDDO = Configuration.getString("disable.clone.childdo", "false");

	/*
	 * If getdataobject.clone.extent is configured as all, tracking and udtchildcols
	 * are duplicated in the dataobject clone
	 */
	public static final String GET_DATAOBJECT_CLONE_EXTENT = Configuration.getString("getdataobject.clone.extent", "all");

	// Flag to ignore the order of columns in select query equality
	public static final boolean SQ_EQUALS_IGNORE_COLUMNORDER = Configuration.getBoolean("sq.equals.ignore.columnorder", "false");

	// Flag to ignore the order of arguments in functions
	public static final boolean EXPR_EQUALS_IGNORE_ARGUMENTS = Configuration.getBoolean("expr.equals.ignore.arguments", "false");

	/**
	 * Boolean flag read from get.tabledefinition.for.any.tablenamecase, on unless that key says
	 * otherwise. Turning it off changes lookups for every caller at once, because the value is
	 * fixed at initialization.
	 */
	public static final boolean GET_TD_FOR_ANY_TABLENAME_CASE = Configuration.getBoolean("get.tabledefinition.for.any.tablenamecase", "true");

	// Flag to handle empty arrays passed as IN criteria values
	public static final boolean HANDLE_EMPTYARRAY_FOR_INCRITERIA = Configuration.getBoolean("handle.emptyarray.for.incriteria", "true");

	// Flag for skip/execute the updateQueryValidator
	public static final boolean VALIDATE_UPDATEQUERY = Configuration.getBoolean("validate.updatequery", "true");

	// Flag to validate table columns contains text within the max length
	public static final boolean VALIDATE_TEXTCOLUMN_MAXLENGTH = Configuration.getBoolean("validate.textcolumn.maxlength", "true");

	// Flag to ignore derived tables present in the select columns of a DO
	public static final boolean IGNORE_DERIVEDTABLE_IN_SELECTCOLS_OF_DOB = Configuration.getBoolean("ignore.derivedtable.in.selectcols.of.dob", "true");

	// Flag to set old behavior for updateMerge
	public static final boolean USE_MERGE_UPDATE_OLD_BEHAVIOR = Configuration.getBoolean("useMergeUpdateOldBehaviour", "false");

	/**
	 * Off unless error.for.unknown.ref.col.in.getrow.join is configured. Enabling it only after
	 * startup has no effect, since the value is read once.
	 */
	public static final boolean ERROR_FOR_UNKNOWN_REF_COL_IN_GETROW_JOIN = Configuration.getBoolean("error.for.unknown.ref.col.in.getrow.join", "false");

	/*
	 * This flag enables use of column aliases in group by of select queries.
	 * Disable this flag if you get query optimization errors with column aliases in
	 * the group by clause
	 */
	public static final boolean USE_COLALIAS_IN_GROUP_BY = Configuration.getBoolean("use.colalias.in.groupby", "true");

	/*
	 * Flag to enable generation of multi AOs in a single ATQ. Enable or disable
	 * this flag according to your DB scenario with either of the constraints as
	 * primary
	 *
	 * 1. Singleton AO needs to be honored
	 *
	 * 2. Running queries in parallel with multi AOs may cause performance bottleneck
	 */
	public static final boolean GENERATE_MULTI_AO_IN_SINGLE_ATQ = Configuration.getBoolean("generate.multiao.in.single.atq", "false");

	// Flag to disable query cache mechanism
	public static final boolean DISABLE_QUERY_CACHE = Configuration.getBoolean("disable.query.cache", "false");

	// Flag to ignore SQL validation on zero dates
	public static final boolean IGNORE_SQL_VALIDATION_ON_ZERO_DATE = Configuration.getBoolean("ignore.sql.validation.on.zero.date", "false");

	// Flag to transform UDT criteria value
	public static final boolean TRANSFORM_UDT_CRITERIA_VALUE = Configuration.getBoolean("transform.udt.criteria.value", "true");

	/*
	 * Flag to transform numeric value to boolean during set API if the data type of
	 * the attribute field is of primitive type
	 */
	public static final boolean TRANSFORM_NUMERIC_VALUE_TO_BOOLEAN = Configuration.getBoolean("transform_numeric_value_to_boolean", "true");

	// Flag to initialize default values in constructed rows
	public static final boolean INIT_DEFAULT_VALUES_IN_CONSTRUCTED_ROW = Configuration.getBoolean("init_default_values_in_constructed_row", "true");

	// Flag to update default values in constructed rows too when values are
	// set
	public static final boolean UPDATE_DEFAULTVALUES_IN_CONSTRUCTED_ROW_ON_SET = Configuration.getBoolean("update.defaultvalues.in.constructed.row.on.set", "false");

	/*
	 * Flag to treat getRow(table,pk);when the pk is not having any criteria (or
	 * criteria which cannot be transformed to criteria) as if no criteria was
	 * passed
	 */
	public static final boolean TREAT_EMPTYPK_ASNOCRITERIA = Configuration.getBoolean("treat.emptypk.asnocriteria", "true");

	/**
	 * Off by default, so DO logging stays active unless disable.do.logging is set before this
	 * interface is initialized.
	 */
	public static final boolean DISABLE_DO_LOGGING = Configuration.getBoolean("disable.do.logging", "false");

	/*
	 * Flag to clone incoming DO rows while updating existing DO rows while using
	 * merge API
	 */
	public static final boolean CLONE_ROWS_IN_MERGE_INCOMINGDO = Configuration.getBoolean("clone.rows.in.merge.incomingdo", "true");

	/*
	 * This flag can be used to treat nullstring as null value for IN criteria.
	 */
	public static final boolean TREAT_NULLSTRING_AS_NULL_FOR_INCRITERIA = Configuration.getBoolean("treat.nullstring.as.null.for.incriteria", "true");

	/*
	 * Flag to enable query generation with offset & fetch for range(offset)
	 * feature. Doing so, the persistence layer should proceed with offset & fetch
	 * clause in query generation
	 */
	public static final boolean USE_OFFSETANDFETCH_FOR_RANGE = Configuration.getBoolean("use.offsetandfetch.for.range", "false");

	/*
	 * This flag is enabled by default. This ensures all the selected fields +
	 * expressions should be in the group by clause.
	 */
	public static final boolean ONLY_FULL_GROUPBY_IN_SELECT = Configuration.getBoolean("only.full.groupby.in.select", "true");

	/*
	 * The flag is enabled by default; it controls dropping the NOT_NULL constraint
	 * when a nullable column is removed from pk.
	 */
	public static final boolean DROP_NOT_NULL_CONSTRAINT_FOR_REMOVED_NULLABLE_PK_COL = Configuration.getBoolean("drop.not.null.constraint.for.removed.nullable.pk.col", "true");
	
	/* This flag is to check the parent columns are unique or not.
    */
	public static final boolean VALIDATE_PARENT_COLUMNS_ARE_UNIQUE = Configuration.getBoolean("validate.parent.columns.are.unique", "true");

	//Flag to compare join with null values between two datarows.
	public static final boolean JOIN_ROWS_NULLVALUES_MATCH = Configuration.getBoolean("join.rows.nullvalues.match");

	/*
	 * To support customattributes having the virtualcolumn in the
	 * tabledefinitions including regular columns and non-regular columns.
	 * Following specifies the tables for which those customattributes are needed
	 * to be handled in db and tabledefinition caches.
	 */
	public static final String CUSTOMATTRIBUTE_ALLOW_DB_HANDLING_FOR = Configuration.getString("customattribute.allow.db.handling.for");
	
	/*If key consider.nullvalue.for.childcol.in.doxmlconversion is set to false, 
	 * xml_to_do_conversion prohibits including childdos in incomingdo if parentdo contains any null col values.
	 **/
	public static final boolean CONSIDER_NULLVALUE_FOR_CHILDCOL_IN_DOXML_CONVERSION = Configuration.getBoolean("consider.nullvalue.for.childcol.in.doxmlconversion","true");
}
