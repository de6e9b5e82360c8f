// Stand-in for the framework's query error (com.adventnet.ds.query): a query that cannot be turned into SQL.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {

    public QueryConstructionException(String message) {
        super(message);
    }
}
