// Stand-in for the framework's query constants (com.adventnet.ds.query): the comparators of a Criteria.
package com.adventnet.ds.query;

public interface QueryConstants {

    int EQUAL = 0;
    int NOT_EQUAL = 1;
    /** A pattern where '*' stands for any run of characters and '?' for one character. */
    int LIKE = 2;
    int GREATER_THAN = 5;
    /** The value is an array or a collection of values. */
    int IN = 8;
    /** The value is a part of the column's text. */
    int CONTAINS = 10;
}
