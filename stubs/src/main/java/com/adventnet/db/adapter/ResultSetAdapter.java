// Stand-in for the framework's result-set adapter (com.adventnet.db.adapter.ResultSetAdapter): the JDBC result set of a
// query run through DBAdapter.executeQuery, with the framework's getString(column name, index).
package com.adventnet.db.adapter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetAdapter extends ResultSet {

    /** The value of the column labelled columnName; when columnName is null, of the column at index (from 1). */
    default String getString(String columnName, int index) throws SQLException {
        return columnName != null ? getString(columnName) : getString(index);
    }

    static ResultSetAdapter of(ResultSet resultSet) {
        return (ResultSetAdapter) Proxy.newProxyInstance(ResultSetAdapter.class.getClassLoader(), new Class<?>[] {ResultSetAdapter.class},
                (proxy, method, args) -> {
                    if (method.isDefault()) {
                        return InvocationHandler.invokeDefault(proxy, method, args);
                    }
                    try {
                        return method.invoke(resultSet, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
