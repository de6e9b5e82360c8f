// Stand-in for the framework's query model (com.adventnet.ds.query): a query that the SQL generator turns into SQL.
package com.adventnet.ds.query;

public interface Query {
}
