package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

/**
 * The rows of one or more tables, held in memory: read from the database or from a DO-XML file, or built to be
 * written.
 */
public interface DataObject {

    void addRow(Row row) throws DataAccessException;

    /** Replaces the held row that stands for the same database row (see findRow) with the given row. */
    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    /** Deletes the rows of the table that meet the criteria; every row of it when the criteria is null. */
    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    /**
     * The held row that stands for the same database row: the given row itself, else the row that holds the given
     * row's original values (see Row.getOriginalValue; its value where that is null) in every column where they are not
     * null.
     */
    Row findRow(Row row) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    /** The first row of the table whose values equal the non-null values of the given row. */
    Row getRow(String tableName, Row condition) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Row getFirstRow(String tableName, Row condition) throws DataAccessException;

    /** The rows of the table; of every table when tableName is null. */
    Iterator getRows(String tableName) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;

    /** The values of the column in the table's rows. */
    Iterator get(String tableName, String columnName) throws DataAccessException;

    Iterator get(String tableName, int columnIndex) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getFirstValue(String tableName, int columnIndex) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    /** Sets the column to the value in every row of the table. */
    void set(String tableName, String columnName, Object value) throws DataAccessException;

    int size(String tableName);

    boolean isEmpty();

    boolean containsTable(String tableName);

    /** The tables that have rows here, in the order they were first added. */
    List<String> getTableNames();

    /** Takes in the rows of the other DataObject (replacing the rows they stand for) and the operations it recorded. */
    void merge(DataObject dataObject) throws DataAccessException;

    /**
     * The given row and the rows of the named tables tied to it: rows that refer to it through a foreign key of the
     * dictionaries, and rows that refer to those, and so on.
     */
    DataObject getDataObject(List<String> tableNames, Row row) throws DataAccessException;
}
