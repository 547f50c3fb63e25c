// Stand-in for the platform's condition compiler: "field op value" terms joined by and/or become query filters.
package kd.bos.service.botp.convert.compiler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

public class CRConditionCompiler {

    private static final Pattern TERM = Pattern.compile(
            "\\s*(?:(and|or)\\s+)?([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<|like)\\s*('[^']*'|[-\\w.]+)\\s*", Pattern.CASE_INSENSITIVE);

    private final String expression;

    public CRConditionCompiler(String expression) {
        this.expression = expression;
    }

    public List<QFilter> getGridQFilters() {
        List<QFilter> filters = new ArrayList<>();
        if (expression == null || expression.trim().isEmpty()) {
            return filters;
        }
        Matcher m = TERM.matcher(expression);
        QFilter filter = null;
        int end = 0;
        // Only a flat run of terms is read, with no parentheses, and any other text throws; the
        // platform's compiler reads full condition expressions.
        while (m.find() && m.start() == end) {
            String value = m.group(4);
            QFilter term = new QFilter(m.group(2), m.group(3), value.startsWith("'") ? value.substring(1, value.length() - 1) : value);
            filter = filter == null ? term : "or".equalsIgnoreCase(m.group(1)) ? filter.or(term) : filter.and(term);
            end = m.end();
        }
        if (end != expression.length()) {
            throw new IllegalArgumentException("Cannot read condition: " + expression);
        }
        filters.add(filter);
        return filters;
    }
}
