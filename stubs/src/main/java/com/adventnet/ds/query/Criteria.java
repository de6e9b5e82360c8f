// Stand-in for the framework's query model (com.adventnet.ds.query): a condition on columns (a column compared with a
// value, a list of values or another column, with a comparator of QueryConstants), or two conditions joined by AND or
// OR. It is turned into SQL by the SQL generator and matched against Rows in memory.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;

public class Criteria implements Serializable, Cloneable {

    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;

    private Criteria leftCriteria;
    private String operator;
    private Criteria rightCriteria;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria leftCriteria, String operator, Criteria rightCriteria) {
        this.leftCriteria = leftCriteria;
        this.operator = operator;
        this.rightCriteria = rightCriteria;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(this, "AND", criteria);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria criteria) {
        return new Criteria(this, "OR", criteria);
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    /** "AND" or "OR" for two joined conditions, null for a single comparison. */
    public String getOperator() {
        return operator;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }

    /** Whether the row's values satisfy this condition; a column is read from the row by its name. */
    public boolean matches(Row row) {
        if (operator != null) {
            boolean left = leftCriteria.matches(row);
            return "AND".equals(operator) ? left && rightCriteria.matches(row) : left || rightCriteria.matches(row);
        }
        Object rowValue = valueOf(row, column);
        Object expected = value instanceof Column ? valueOf(row, (Column) value) : value;
        switch (comparator) {
        case QueryConstants.EQUAL:
            return equalValues(rowValue, expected);
        case QueryConstants.NOT_EQUAL:
            return !equalValues(rowValue, expected);
        case QueryConstants.LIKE:
            return rowValue != null && expected != null && likePattern(expected.toString()).matcher(rowValue.toString()).matches();
        case QueryConstants.GREATER_THAN:
            return rowValue != null && expected != null && compareValues(rowValue, expected) > 0;
        case QueryConstants.IN:
            for (Object candidate : candidates(expected)) {
                if (equalValues(rowValue, candidate)) {
                    return true;
                }
            }
            return false;
        case QueryConstants.CONTAINS:
            return rowValue != null && expected != null && text(rowValue).contains(text(expected));
        default:
            throw new IllegalArgumentException("Unknown comparator " + comparator + " in " + this);
        }
    }

    private static Object valueOf(Row row, Column column) {
        return row.getColumns().contains(column.getColumnName()) ? row.get(column.getColumnName()) : null;
    }

    private static Collection<?> candidates(Object values) {
        if (values instanceof Collection) {
            return (Collection<?>) values;
        }
        return values instanceof Object[] ? Arrays.asList((Object[]) values) : Arrays.asList(values);
    }

    private boolean equalValues(Object left, Object right) {
        if (left == null || right == null) {
            return left == right;
        }
        return compareValues(left, right) == 0;
    }

    private int compareValues(Object left, Object right) {
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        return text(left).compareTo(text(right));
    }

    private String text(Object value) {
        return caseSensitive ? value.toString() : value.toString().toLowerCase();
    }

    private Pattern likePattern(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    @Override
    public String toString() {
        if (operator != null) {
            return "(" + leftCriteria + " " + operator + " " + rightCriteria + ")";
        }
        Object shown = value instanceof Object[] ? Arrays.toString((Object[]) value) : value;
        String[] symbols = {"=", "!=", "LIKE", "?", "?", ">", "?", "?", "IN", "?", "CONTAINS"};
        String symbol = comparator >= 0 && comparator < symbols.length ? symbols[comparator] : "?";
        return "(" + column + " " + symbol + " " + shown + ")";
    }
}
