/*
 * query parses one SELECT and builds an engine for it; run then splits WHERE terms into pushed,
 * per-row and result filters, expands the measures it needs into stored measures per period shift,
 * and calls read once for the current period and once per shift. read plans the physical table for
 * each measure, and readTable queries it, converts dates, filters rows and accumulates values into
 * a Grouped keyed by bucketed dimension values. run then computes each result row lazily through
 * measureValue and evaluate, filters, sorts and pages the rows and converts them to a DataSet.
 */
package kd.ai.chatbi.sqlengine.api;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.chatbi.service.dimensionquery.DateValueConstantRewriter;
import kd.ai.chatbi.sqlengine.datamodel.AggregateType;
import kd.ai.chatbi.sqlengine.datamodel.Calculate;
import kd.ai.chatbi.sqlengine.datamodel.ColumnKind;
import kd.ai.chatbi.sqlengine.datamodel.ColumnMapping;
import kd.ai.chatbi.sqlengine.datamodel.DataModelUtils;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutor;
import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutorCapability;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.dateutils.DateParser;
import kd.ai.chatbi.sqlengine.sql.dateutils.ParsedDatePeriod;
import kd.ai.chatbi.sqlengine.sql.planning.ExpressionUtils;
import kd.ai.chatbi.sqlengine.sql.tree.ArithmeticBinaryExpression;
import kd.ai.chatbi.sqlengine.sql.tree.ArithmeticUnaryExpression;
import kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression;
import kd.ai.chatbi.sqlengine.sql.tree.DecimalLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionTreeRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.FunctionCall;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.InListExpression;
import kd.ai.chatbi.sqlengine.sql.tree.InPredicate;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.LongLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.NotExpression;
import kd.ai.chatbi.sqlengine.sql.tree.Query;
import kd.ai.chatbi.sqlengine.sql.tree.QualifiedName;
import kd.ai.chatbi.sqlengine.sql.tree.QuerySpecification;
import kd.ai.chatbi.sqlengine.sql.tree.SimpleGroupBy;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;
import kd.ai.chatbi.sqlengine.sql.tree.Statement;
import kd.ai.chatbi.sqlengine.sql.tree.StringLiteral;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Answers a logical SQL over the context's logical table. Select items are bare column names:
 * dimensions are the group keys, the date dimension is bucketed at the query level, measures roll
 * up by their aggregation type. Each stored measure is read from the first physical table (by
 * mapping order, then table order) that also holds every dimension the query needs; the tables
 * are queried one after another through their executors, and the rows are grouped and joined on
 * the dimensions here. Calculated measures (an expression over measures, or yoy / mom / qoq / hoh
 * with their _v and _delta forms) are computed from the grouped values; the previous period is a
 * second read with the date conditions moved back one period. Conditions on measures, HAVING,
 * ORDER BY and LIMIT apply to the result.
 */
public final class QueryEngine {

    /**
     * Months a period comparison looks back, keyed by the function name before any "_": yoy_delta
     * looks 12 months back, mom_v one month.
     */
    private static final Map<String, Integer> PERIOD_MONTHS = new HashMap<>(4);

    static {
        PERIOD_MONTHS.put("yoy", 12);
        PERIOD_MONTHS.put("hoh", 6);
        PERIOD_MONTHS.put("qoq", 3);
        PERIOD_MONTHS.put("mom", 1);
    }

    private final QueryContext context;
    private final QueryStruct struct;
    private final LogicalTable logicalTable;
    private final QueryAggLevel level;
    private final LogicalColumn dateColumn;
    private final Map<String, Expression> parsedExpressions = new HashMap<>();

    private QueryEngine(QueryContext context, QueryStruct struct) {
        this.context = context;
        this.struct = struct;
        this.logicalTable = context.getLogicalTable();
        // MONTH when the context sets no level; the level decides how dates are bucketed in keys
        // and in the output.
        this.level = context.getQueryAggLevel() == null ? QueryAggLevel.MONTH : context.getQueryAggLevel();
        // The first column marked as default date; null when there is none, and then no date is
        // bucketed, converted or shifted.
        this.dateColumn = logicalTable.getColumns().stream().filter(LogicalColumn::isDefaultDate).findFirst().orElse(null);
    }

    public static DataSet query(QueryContext queryContext, String logicalSql) {
        Statement statement = queryContext.getSqlParser().createStatement(logicalSql);
        // Only a plain SELECT body passes; any other statement or query body is rejected before
        // any table is read.
        if (!(statement instanceof Query) || !(((Query) statement).getQueryBody() instanceof QuerySpecification)) {
            throw new SqlEngineException("only a single SELECT can be queried: " + logicalSql);
        }
        QuerySpecification specification = (QuerySpecification) ((Query) statement).getQueryBody();
        // A fresh engine per call, so the parsed-expression cache never outlives one query.
        return new QueryEngine(queryContext, QueryStruct.fromQuerySpecification(specification)).run();
    }

    /**
     * Values grouped by the selected dimensions: group key -> measure name -> value.
     */
    private static final class Grouped {
        /**
         * Iteration follows the order keys were first read, which becomes the result order when
         * there is no ORDER BY.
         */
        final Map<List<Object>, Map<String, BigDecimal>> values = new LinkedHashMap<>();
        /**
         * For LASTDATE measures: per key and measure, the date of the value currently held in
         * values.
         */
        final Map<List<Object>, Map<String, LocalDate>> lastDates = new HashMap<>();
    }

    private DataSet run() {
        List<String> outputNames = new ArrayList<>();
        List<LogicalColumn> outputColumns = new ArrayList<>();
        for (SingleColumn item : struct.getSelectItems()) {
            if (!(item.getExpression() instanceof Identifier)) {
                throw new SqlEngineException("select items must be column names: " + item);
            }
            LogicalColumn column = column(((Identifier) item.getExpression()).getValue());
            outputColumns.add(column);
            // Output names are the alias when given, else the column name; the result rows built
            // later are keyed by these names.
            outputNames.add(item.getAlias().map(Identifier::getValue).orElse(column.getName()));
        }
        // Distinct dimensions in SELECT order; every group key lists their values in this same
        // order, and run reads key.get(i) by that position.
        List<LogicalColumn> groupDims = outputColumns.stream().filter(c -> c.getKind() == ColumnKind.DIMENSION)
                .distinct().collect(Collectors.toList());

        // WHERE terms on dimensions go to the sources; terms with functions or constants only are
        // checked on the rows read; terms on measures are checked on the result, like HAVING.
        List<Expression> pushed = new ArrayList<>();
        List<Expression> rowFilters = new ArrayList<>();
        List<Expression> resultFilters = new ArrayList<>();
        // Only a top-level AND is split, so "a = 1 OR m > 5" stays one term and, because it
        // mentions a measure, becomes a result filter as a whole.
        for (Expression term : conjuncts(struct.getWhereExpression())) {
            List<LogicalColumn> columns = ExpressionUtils.extractLogicalColumns(logicalTable, term);
            if (columns.stream().anyMatch(c -> c.getKind() == ColumnKind.MEASURE)) {
                resultFilters.add(term);
            } else if (columns.isEmpty() || containsFunction(term)) {
                // Example: YEAR(date) = y contains a function, so it is checked on each row after
                // the read instead of being sent to the executor.
                rowFilters.add(term);
            } else {
                pushed.add(term);
            }
        }
        if (struct.getHavingExpression() != null) {
            resultFilters.add(struct.getHavingExpression());
        }

        // Besides the selected measures, those used by result filters and by ORDER BY are gathered
        // too, so the resolver can compute them for every row.
        Set<LogicalColumn> measures = new LinkedHashSet<>();
        outputColumns.stream().filter(c -> c.getKind() == ColumnKind.MEASURE).forEach(measures::add);
        for (Expression filter : resultFilters) {
            ExpressionUtils.extractLogicalColumns(logicalTable, filter).stream()
                    .filter(c -> c.getKind() == ColumnKind.MEASURE).forEach(measures::add);
        }
        List<String> sortNames = struct.getOrderBySortItems() == null ? Collections.emptyList()
                : ExpressionUtils.extractSortFieldNames(struct.getOrderBySortItems());
        sortNames.stream().map(logicalTable::getColumn).filter(c -> c != null && c.getKind() == ColumnKind.MEASURE)
                .forEach(measures::add);

        // Each gathered measure expands to stored measures: bases for the current period, and
        // previousBases per look-back in months, kept in a TreeMap so shifts are read in ascending
        // order.
        Set<LogicalColumn> bases = new LinkedHashSet<>();
        Map<Integer, Set<LogicalColumn>> previousBases = new TreeMap<>();
        for (LogicalColumn measure : measures) {
            collectBases(measure, bases, previousBases, 0);
        }

        // Rows are read at the grain of every dimension the pushed and row filters touch, not only
        // the grouped ones, so those filters can be applied per row; the extra dimensions are then
        // summed away under the group key.
        Set<LogicalColumn> readDims = new LinkedHashSet<>(groupDims);
        for (Expression term : pushed) {
            readDims.addAll(ExpressionUtils.extractLogicalColumns(logicalTable, term));
        }
        for (Expression term : rowFilters) {
            readDims.addAll(ExpressionUtils.extractLogicalColumns(logicalTable, term));
        }
        boolean lastDate = bases.stream().anyMatch(c -> c.getAggregationType() == AggregateType.LASTDATE)
                || previousBases.values().stream().flatMap(Set::stream).anyMatch(c -> c.getAggregationType() == AggregateType.LASTDATE);
        // A LASTDATE measure, current or earlier, needs each row's date to pick the latest one per
        // key, so the date dimension is read even when it is not selected.
        if (lastDate && dateColumn != null) {
            readDims.add(dateColumn);
        }

        // Every read fills its own Grouped; previous maps a shift in months to the Grouped of that
        // earlier period.
        Grouped current = read(bases, new ArrayList<>(readDims), groupDims, pushed, rowFilters, 0);
        Map<Integer, Grouped> previous = new HashMap<>();
        for (Map.Entry<Integer, Set<LogicalColumn>> entry : previousBases.entrySet()) {
            previous.put(entry.getKey(), read(entry.getValue(), new ArrayList<>(readDims), groupDims, pushed, rowFilters, entry.getKey()));
        }

        // Only keys found in the current period produce rows; a key seen only in an earlier period
        // is dropped.
        Set<List<Object>> keys = new LinkedHashSet<>(current.values.keySet());
        // With no grouping and no rows, one empty key still yields one row whose measures resolve
        // to null, as an ungrouped aggregate would.
        if (groupDims.isEmpty() && keys.isEmpty()) {
            keys.add(Collections.emptyList());
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (List<Object> key : keys) {
            Map<String, Object> values = new HashMap<>();
            for (int i = 0; i < groupDims.size(); i++) {
                values.put(groupDims.get(i).getName(), key.get(i));
            }
            // Resolves a name for this key: dimensions come from the key, and measures are
            // computed on first use and memoized in values, so filters, output and sort share one
            // computation.
            Function<String, Object> resolver = name -> {
                if (values.containsKey(name)) {
                    return values.get(name);
                }
                LogicalColumn column = logicalTable.getColumn(name);
                if (column == null) {
                    throw new SqlEngineException("unknown column " + name);
                }
                if (column.getKind() == ColumnKind.DIMENSION) {
                    // A dimension that is not grouped has no single value per row, e.g. a HAVING
                    // on region when only month is selected.
                    throw new SqlEngineException("dimension " + name + " is not selected");
                }
                BigDecimal value = measureValue(column, key, current, previous, 0);
                values.put(name, value);
                return value;
            };
            boolean keep = true;
            for (Expression filter : resultFilters) {
                // A filter counts only when it yields exactly TRUE; a comparison with null yields
                // false, so a row whose measure is null fails every filter on that measure.
                keep &= Boolean.TRUE.equals(evaluate(filter, resolver));
            }
            if (!keep) {
                continue;
            }
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < outputColumns.size(); i++) {
                // Rows are keyed by output name, which may be an alias, while values are resolved
                // by column name.
                row.put(outputNames.get(i), resolver.apply(outputColumns.get(i).getName()));
            }
            for (String sortName : sortNames) {
                // Sort fields missing from the row are added so the comparator can read them;
                // toDataSet emits only outputNames, so they never reach the result.
                if (!row.containsKey(sortName)) {
                    row.put(sortName, resolver.apply(sortName));
                }
            }
            rows.add(row);
        }
        sort(rows);
        int from = Math.min(struct.getOffset(), rows.size());
        // A limit of zero or less means no limit, and an offset past the end gives no rows.
        // Example: 10 rows, offset 8, limit 5 gives from 8 and to min(10, 13) = 10, two rows.
        int to = struct.getLimit() > 0 ? Math.min(rows.size(), from + struct.getLimit()) : rows.size();
        return toDataSet(rows.subList(from, to), outputNames, outputColumns);
    }

    private LogicalColumn column(String name) {
        LogicalColumn column = logicalTable.getColumn(name);
        if (column == null) {
            throw new SqlEngineException("column " + name + " is not in logical table " + logicalTable.getName());
        }
        return column;
    }

    private static List<Expression> conjuncts(Expression where) {
        if (where == null) {
            return Collections.emptyList();
        }
        // Returns the AND's direct terms only; conjunctions nested inside them are not flattened
        // further.
        if (where instanceof LogicalExpression && ((LogicalExpression) where).getOperator() == LogicalExpression.Operator.AND) {
            return ((LogicalExpression) where).getTerms();
        }
        return Collections.singletonList(where);
    }

    private static boolean containsFunction(Expression expression) {
        boolean[] found = {false};
        // The anonymous object only hosts a recursive visit method, and found is an array so the
        // recursion can set it; for an IN only the tested value is visited, not the list.
        new Object() {
            void visit(Expression e) {
                if (e instanceof FunctionCall) {
                    found[0] = true;
                } else if (e instanceof LogicalExpression) {
                    ((LogicalExpression) e).getTerms().forEach(this::visit);
                } else if (e instanceof NotExpression) {
                    visit(((NotExpression) e).getValue());
                } else if (e instanceof ComparisonExpression) {
                    visit(((ComparisonExpression) e).getLeft());
                    visit(((ComparisonExpression) e).getRight());
                } else if (e instanceof InPredicate) {
                    visit(((InPredicate) e).getValue());
                } else if (e instanceof ArithmeticBinaryExpression) {
                    visit(((ArithmeticBinaryExpression) e).getLeft());
                    visit(((ArithmeticBinaryExpression) e).getRight());
                }
            }
        }.visit(expression);
        return found[0];
    }

    /**
     * Adds the stored measures the measure is computed from; those of a previous period go under
     * its length in months.
     */
    private void collectBases(LogicalColumn measure, Set<LogicalColumn> bases, Map<Integer, Set<LogicalColumn>> previousBases, int shift) {
        Calculate calculate = measure.getCalculate();
        // Stored measures go into bases when shift is 0, else into the set for that shift, which
        // is created on first need.
        Set<LogicalColumn> target = shift == 0 ? bases : previousBases.computeIfAbsent(shift, k -> new LinkedHashSet<>());
        if (calculate == null) {
            target.add(measure);
        } else if (calculate.getExpression() != null) {
            for (LogicalColumn used : ExpressionUtils.extractLogicalColumns(logicalTable, expression(measure))) {
                // Skipping the measure itself keeps an expression that names its own column from
                // recursing into itself.
                if (used != measure) {
                    collectBases(used, bases, previousBases, shift);
                }
            }
        } else {
            int months = periodMonths(calculate.getFunction());
            if (shift != 0) {
                throw new SqlEngineException("period comparison of a period comparison is not supported: " + measure.getName());
            }
            // Each argument is needed twice, once now and once the period's months earlier:
            // yoy_delta over sales adds sales to bases and to previousBases under 12.
            for (String argument : calculate.getArguments()) {
                collectBases(column(argument), bases, previousBases, 0);
                collectBases(column(argument), bases, previousBases, months);
            }
        }
    }

    private Expression expression(LogicalColumn measure) {
        // Parsed once per measure name and reused by collectBases and by measureValue for every
        // row.
        return parsedExpressions.computeIfAbsent(measure.getName(),
                name -> context.getSqlParser().createExpression(measure.getCalculate().getExpression()));
    }

    private static int periodMonths(String function) {
        // Case is ignored and only the text before the first "_" counts, so "MOM_delta" maps to 1;
        // a null or unknown function throws.
        String base = function == null ? "" : function.toLowerCase(Locale.ROOT).split("_")[0];
        Integer months = PERIOD_MONTHS.get(base);
        if (months == null) {
            throw new SqlEngineException("unsupported calculate function " + function);
        }
        return months;
    }

    private BigDecimal measureValue(LogicalColumn measure, List<Object> key, Grouped current, Map<Integer, Grouped> previous, int shift) {
        Calculate calculate = measure.getCalculate();
        if (calculate == null) {
            // A stored measure is read from the Grouped of this shift; a key missing from that
            // period gives null.
            Grouped grouped = shift == 0 ? current : previous.get(shift);
            Map<String, BigDecimal> values = grouped.values.get(key);
            return values == null ? null : values.get(measure.getName());
        }
        if (calculate.getExpression() != null) {
            // Names in the expression resolve only to measures, computed recursively at the same
            // shift; a dimension name resolves to null and so makes the arithmetic null.
            Object value = evaluate(expression(measure), name -> {
                LogicalColumn used = logicalTable.getColumn(name);
                return used == null || used.getKind() != ColumnKind.MEASURE ? null
                        : measureValue(used, key, current, previous, shift);
            });
            // A non-numeric result, such as a Boolean from a comparison, becomes null.
            return value instanceof BigDecimal ? (BigDecimal) value : null;
        }
        String function = calculate.getFunction().toLowerCase(Locale.ROOT);
        int months = periodMonths(function);
        LogicalColumn argument = column(calculate.getArguments().get(0));
        BigDecimal now = measureValue(argument, key, current, previous, 0);
        // The earlier value always comes from the Grouped at this function's months, under the
        // same key, which readTable made comparable by moving earlier dates forward.
        BigDecimal before = measureValue(argument, key, current, previous, months);
        // _v returns the earlier value itself and _delta the difference: 120 now and 100 before
        // give 100 and 20.
        if (function.endsWith("_v")) {
            return before;
        }
        if (function.endsWith("_delta")) {
            return now == null || before == null ? null : now.subtract(before);
        }
        // A null on either side or a zero earlier value gives null rather than a division error.
        if (now == null || before == null || before.signum() == 0) {
            return null;
        }
        // The plain form is a rate over the absolute earlier value, four decimals HALF_UP: 120
        // after 100 gives 0.2000, and -50 after -100 gives (-50 + 100) / 100 = 0.5000, positive
        // for a rise.
        return now.subtract(before).divide(before.abs(), 4, RoundingMode.HALF_UP);
    }

    /**
     * Reads the measures with the dimensions and groups them by groupDims. A shift reads the
     * period that many months earlier and files its rows under the dates they are compared with.
     */
    private Grouped read(Set<LogicalColumn> measures, List<LogicalColumn> readDims, List<LogicalColumn> groupDims,
                         List<Expression> pushed, List<Expression> rowFilters, int shift) {
        List<PhysicalTable> tables = context.getDataModel().getPhysicalTables();
        Map<PhysicalTable, List<LogicalColumn>> plan = new LinkedHashMap<>();
        // With no measures only dimensions are read, from the first table that maps them all.
        if (measures.isEmpty()) {
            PhysicalTable table = tables.stream().filter(t -> mapsAll(t, readDims)).findFirst()
                    .orElseThrow(() -> new SqlEngineException("no physical table holds " + names(readDims)));
            plan.put(table, new ArrayList<>());
        }
        for (LogicalColumn measure : measures) {
            List<ColumnMapping> mappings = measure.getMappings() == null ? Collections.emptyList() : new ArrayList<>(measure.getMappings());
            // Candidate tables sort by mapping order, then by position in the model; a mapping to
            // a table not in the model sorts last and is skipped. Example: sales mapped with order
            // 1 to a month table and 2 to a day table, grouped by a dimension only the day table
            // holds, is read from the day table.
            mappings.sort(Comparator.comparingInt(ColumnMapping::getOrder).thenComparingInt(m -> indexOf(tables, m.getPhysicalTable())));
            PhysicalTable table = mappings.stream().map(m -> tableOf(tables, m.getPhysicalTable()))
                    .filter(t -> t != null && mapsAll(t, readDims)).findFirst()
                    .orElseThrow(() -> new SqlEngineException("measure " + measure.getName() + " and dimensions "
                            + names(readDims) + " are not in one physical table"));
            // Measures that picked the same table share one physical query; the LinkedHashMap
            // keeps tables in order of first use.
            plan.computeIfAbsent(table, k -> new ArrayList<>()).add(measure);
        }
        Grouped grouped = new Grouped();
        // All tables write into one Grouped; keys line up because they are built from logical
        // values turned into text or date buckets, whatever the source table.
        for (Map.Entry<PhysicalTable, List<LogicalColumn>> entry : plan.entrySet()) {
            readTable(entry.getKey(), entry.getValue(), readDims, groupDims, pushed, rowFilters, shift, grouped);
        }
        return grouped;
    }

    private void readTable(PhysicalTable table, List<LogicalColumn> measures, List<LogicalColumn> readDims,
                           List<LogicalColumn> groupDims, List<Expression> pushed, List<Expression> rowFilters,
                           int shift, Grouped grouped) {
        PhysicalSqlExecutor executor = context.getPhysicalSqlExecutor(table.getName());
        if (executor == null) {
            throw new SqlEngineException("no executor for physical table " + table.getName());
        }
        // SUM is pushed to the source only when its executor has FULL capability and no measure is
        // of type NO; otherwise raw rows are fetched and combined in accumulate.
        boolean aggregate = executor.getCapability() == PhysicalSqlExecutorCapability.FULL
                && measures.stream().noneMatch(m -> m.getAggregationType() == AggregateType.NO);
        Map<String, String> logicalToPhysical = new HashMap<>();
        List<SingleColumn> items = new ArrayList<>();
        List<Expression> groupBy = new ArrayList<>();
        for (LogicalColumn dim : readDims) {
            String physical = physicalName(dim, table);
            logicalToPhysical.put(dim.getName(), physical);
            // Each column is selected as its physical name aliased to the logical name; fieldIndex
            // accepts either name in the result.
            items.add(new SingleColumn(new Identifier(physical), new Identifier(dim.getName())));
            groupBy.add(new Identifier(physical));
        }
        for (LogicalColumn measure : measures) {
            Expression value = new Identifier(physicalName(measure, table));
            if (aggregate) {
                value = new FunctionCall(Optional.empty(), new QualifiedName(Collections.singletonList("SUM")),
                        false, Collections.singletonList(value));
            }
            items.add(new SingleColumn(value, new Identifier(measure.getName())));
        }
        QueryStruct physical = new QueryStruct();
        physical.getSelectItems().addAll(items);
        physical.setTableName(table.getName());
        // GROUP BY only with aggregation; with no dimensions the SUM covers every row that passes
        // the WHERE.
        if (aggregate && !groupBy.isEmpty()) {
            physical.setGroupBy(new SimpleGroupBy(groupBy));
        }
        if (!pushed.isEmpty()) {
            // Dates are shifted while the terms still use logical names, because shiftDates finds
            // the date column by its logical name; renaming to physical columns must come after.
            List<Expression> terms = pushed.stream().map(term -> shift == 0 ? term : shiftDates(term, shift)).collect(Collectors.toList());
            physical.setWhereExpression(terms.size() == 1 ? terms.get(0) : new LogicalExpression(LogicalExpression.Operator.AND, terms));
            // Renaming is needed only for the WHERE; the select items above were already built
            // with physical names.
            physical.rewriteColumnName(logicalToPhysical);
            DateValueConstantRewriter.rewriteQueryStruct(physical, context);
        }
        DataSet dataSet = executor.execute(physical, context);
        try {
            String dateFormat = null;
            // The date column's format in this table is used to parse text dates; it stays null
            // when the date dimension is not read.
            if (dateColumn != null && readDims.contains(dateColumn)) {
                PhysicalColumn column = DataModelUtils.getPhysicalColumn(context.getDataModel(), table.getName(), logicalToPhysical.get(dateColumn.getName()));
                dateFormat = column == null ? null : column.getDateFormat();
            }
            Map<String, Integer> index = null;
            for (Row row : dataSet) {
                // The name index is built from the first row's metadata, so an empty result never
                // needs it.
                if (index == null) {
                    index = indexOf(dataSet.getRowMeta().getFieldNames());
                }
                Map<String, Object> values = new HashMap<>();
                for (LogicalColumn dim : readDims) {
                    Object value = row.get(fieldIndex(index, dim.getName(), logicalToPhysical.get(dim.getName())));
                    if (dim == dateColumn) {
                        LocalDate date = toLocalDate(value, dateFormat);
                        // Rows of an earlier period move forward by the shift so they land under
                        // the key they are compared with: with shift 12, a row from March of one
                        // year becomes March of the next and falls in that month's bucket.
                        value = date == null ? null : date.plusMonths(shift);
                    }
                    values.put(dim.getName(), value);
                }
                boolean keep = true;
                for (Expression filter : rowFilters) {
                    // Row filters see the moved date, so in a 12-month read a condition YEAR(date)
                    // = y keeps the rows of year y - 1.
                    keep &= Boolean.TRUE.equals(evaluate(filter, values::get));
                }
                if (!keep) {
                    continue;
                }
                List<Object> key = new ArrayList<>(groupDims.size());
                for (LogicalColumn dim : groupDims) {
                    Object value = values.get(dim.getName());
                    // The date dimension becomes its bucket text at the query level and other
                    // values their toString, so an integer 1 from one table and the text "1" from
                    // another share a key; nulls stay null.
                    key.add(dim == dateColumn ? bucket((LocalDate) value) : value == null ? null : value.toString());
                }
                // Created even with no measures, so a dimension-only read still produces its keys.
                Map<String, BigDecimal> sums = grouped.values.computeIfAbsent(key, k -> new HashMap<>());
                LocalDate date = dateColumn == null ? null : (LocalDate) values.get(dateColumn.getName());
                for (LogicalColumn measure : measures) {
                    BigDecimal value = toDecimal(row.get(fieldIndex(index, measure.getName(), physicalName(measure, table))));
                    accumulate(grouped, key, sums, measure, value, date);
                }
            }
        } finally {
            // Closed even when reading or a filter throws.
            dataSet.close();
        }
    }

    private static void accumulate(Grouped grouped, List<Object> key, Map<String, BigDecimal> sums, LogicalColumn measure,
                                   BigDecimal value, LocalDate date) {
        String name = measure.getName();
        // A missing type counts as SUM; every type other than LASTDATE and NO is added up.
        AggregateType type = measure.getAggregationType() == null ? AggregateType.SUM : measure.getAggregationType();
        // Without a date, as when the model has no date dimension, a LASTDATE measure falls
        // through and is summed.
        if (type == AggregateType.LASTDATE && date != null) {
            Map<String, LocalDate> lastDates = grouped.lastDates.computeIfAbsent(key, k -> new HashMap<>());
            LocalDate last = lastDates.get(name);
            // A later date replaces value and date, an earlier one is ignored and an equal one
            // falls through to be added. Example within one key, dates d1 < d2: d1 100, then d2
            // 150, then d2 50 gives 200.
            if (last == null || date.isAfter(last)) {
                lastDates.put(name, date);
                sums.put(name, value);
                return;
            }
            if (date.isBefore(last)) {
                return;
            }
        } else if (type == AggregateType.NO) {
            // NO keeps the first value read for the key.
            sums.putIfAbsent(name, value);
            return;
        }
        if (value != null) {
            BigDecimal sum = sums.get(name);
            sums.put(name, sum == null ? value : sum.add(value));
        } else {
            // A null value marks the measure as present without overwriting a sum; a later number
            // then starts the sum.
            sums.putIfAbsent(name, null);
        }
    }

    private static Map<String, Integer> indexOf(String[] fieldNames) {
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < fieldNames.length; i++) {
            index.put(fieldNames[i], i);
            // Lower-case forms are added with putIfAbsent, so an exact field name is never
            // overwritten by another name's lower-case form.
            index.putIfAbsent(fieldNames[i].toLowerCase(Locale.ROOT), i);
        }
        return index;
    }

    /**
     * Executors name result columns by the select alias (the logical name) or by the physical
     * column; databases may fold the case of either.
     */
    private static int fieldIndex(Map<String, Integer> index, String logicalName, String physicalName) {
        // Tried in this order and the first hit wins; no hit throws naming both names.
        for (String name : new String[]{logicalName, logicalName.toLowerCase(Locale.ROOT), physicalName,
                physicalName.toLowerCase(Locale.ROOT)}) {
            Integer i = index.get(name);
            if (i != null) {
                return i;
            }
        }
        throw new SqlEngineException("the physical result has no column " + logicalName + " (" + physicalName + ")");
    }

    private static boolean mapsAll(PhysicalTable table, List<LogicalColumn> dims) {
        // Every dimension needs a mapping to this table; with no dimensions allMatch is true, so
        // any table qualifies.
        return dims.stream().allMatch(dim -> dim.getMappings() != null
                && dim.getMappings().stream().anyMatch(m -> table.getName().equals(m.getPhysicalTable())));
    }

    private static String physicalName(LogicalColumn column, PhysicalTable table) {
        // The column's first mapping to this table wins; none throws.
        return column.getMappings().stream().filter(m -> table.getName().equals(m.getPhysicalTable())).findFirst()
                .map(ColumnMapping::getPhysicalColumnName)
                .orElseThrow(() -> new SqlEngineException(column.getName() + " is not in physical table " + table.getName()));
    }

    private static PhysicalTable tableOf(List<PhysicalTable> tables, String name) {
        return tables.stream().filter(t -> t.getName().equals(name)).findFirst().orElse(null);
    }

    private static int indexOf(List<PhysicalTable> tables, String name) {
        PhysicalTable table = tableOf(tables, name);
        // Unknown tables get Integer.MAX_VALUE so they sort after every table in the model.
        return table == null ? Integer.MAX_VALUE : tables.indexOf(table);
    }

    private static String names(List<LogicalColumn> columns) {
        return columns.stream().map(LogicalColumn::getName).collect(Collectors.joining(","));
    }

    /**
     * Moves the date texts compared with the date dimension back by the given months, keeping
     * the level they were written at.
     */
    private Expression shiftDates(Expression term, int months) {
        if (dateColumn == null) {
            return term;
        }
        return ExpressionTreeRewriter.rewriteWith(new ExpressionRewriter<Void>() {
            @Override
            public Expression rewriteComparisonExpression(ComparisonExpression node, Void context, ExpressionTreeRewriter<Void> treeRewriter) {
                // Only the form date column compared with a text literal is rewritten; other
                // comparisons pass through.
                if (isDateColumn(node.getLeft()) && node.getRight() instanceof StringLiteral) {
                    return new ComparisonExpression(node.getLocation(), node.getOperator(), node.getLeft(),
                            shift((StringLiteral) node.getRight(), months));
                }
                return null;
            }

            @Override
            public Expression rewriteInPredicate(InPredicate node, Void context, ExpressionTreeRewriter<Void> treeRewriter) {
                // Non-text items in the list, such as numbers, are kept as they are.
                if (isDateColumn(node.getValue()) && node.getValueList() instanceof InListExpression) {
                    List<Expression> values = ((InListExpression) node.getValueList()).getValues().stream()
                            .map(v -> v instanceof StringLiteral ? shift((StringLiteral) v, months) : v).collect(Collectors.toList());
                    return new InPredicate(node.getLocation(), node.getValue(), new InListExpression(values));
                }
                return null;
            }
        }, term, null);
    }

    private boolean isDateColumn(Expression expression) {
        return expression instanceof Identifier && ((Identifier) expression).getValue().equals(dateColumn.getName());
    }

    private static StringLiteral shift(StringLiteral literal, int months) {
        ParsedDatePeriod period = DateParser.parse(literal.getValue());
        // The literal's period start moves back and is written again at the literal's own level,
        // not the query level: a month literal starting on the first of March, shifted by 12,
        // becomes March of the year before, still written as yyyy-MM.
        LocalDate start = period.getStart().minusMonths(months);
        if (period.getLevel() == QueryAggLevel.DAY) {
            // Day literals keep the ISO form yyyy-MM-dd.
            return new StringLiteral(start.toString());
        }
        return new StringLiteral(bucket(start, period.getLevel()));
    }

    private String bucket(LocalDate date) {
        return date == null ? null : bucket(date, level);
    }

    private static String bucket(LocalDate date, QueryAggLevel level) {
        switch (level) {
            case DAY:
                return date.toString();
            case QUARTER:
                // A date in August gives quarter (8 - 1) / 3 + 1 = 3, written as the year followed
                // by -Q3; the half year is (8 - 1) / 6 + 1 = 2, -H2.
                return date.getYear() + "-Q" + ((date.getMonthValue() - 1) / 3 + 1);
            case HALF_YEAR:
                return date.getYear() + "-H" + ((date.getMonthValue() - 1) / 6 + 1);
            case YEAR:
                return String.valueOf(date.getYear());
            default:
                // MONTH falls to the default and is written yyyy-MM.
                return date.format(DateTimeFormatter.ofPattern("yyyy-MM"));
        }
    }

    private static LocalDate toLocalDate(Object value, String dateFormat) {
        if (value == null || value instanceof LocalDate) {
            return (LocalDate) value;
        }
        if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).toLocalDate();
        }
        // java.sql.Date and Timestamp extend java.util.Date, and java.sql.Date.toInstant throws
        // UnsupportedOperationException, so both are tested before the java.util.Date branch.
        if (value instanceof java.sql.Date) {
            return ((java.sql.Date) value).toLocalDate();
        }
        if (value instanceof java.sql.Timestamp) {
            return ((java.sql.Timestamp) value).toLocalDateTime().toLocalDate();
        }
        if (value instanceof java.util.Date) {
            // The JVM default time zone decides the calendar day.
            return ((java.util.Date) value).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        }
        String text = value.toString().trim();
        if (dateFormat != null) {
            try {
                // A format without month or day fields, such as yyyyMM, defaults the missing ones
                // to 1, giving the first day of that month; a parse failure falls through to
                // DateParser.
                DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendPattern(dateFormat)
                        .parseDefaulting(ChronoField.MONTH_OF_YEAR, 1).parseDefaulting(ChronoField.DAY_OF_MONTH, 1).toFormatter();
                return LocalDate.parse(text, formatter);
            } catch (RuntimeException e) {
                // fall back to the logical date forms below
            }
        }
        // Only the first ten characters are parsed, so a trailing time after a yyyy-MM-dd date is
        // dropped.
        return DateParser.parse(text.length() > 10 ? text.substring(0, 10) : text).getStart();
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Going through toString keeps a double's printed digits: 0.1 becomes 0.1, not its
            // binary expansion.
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        // Blank text is null; other non-numeric text throws NumberFormatException.
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    /**
     * Evaluates a condition or arithmetic expression; identifiers are read through the resolver.
     * Date-part functions (YEAR, HALFYEAR, QUARTER, MONTH, DAYOFMONTH) read dates; aggregate
     * functions over a measure stand for its grouped value.
     */
    private static Object evaluate(Expression expression, Function<String, Object> resolver) {
        if (expression instanceof Identifier) {
            return resolver.apply(((Identifier) expression).getValue());
        }
        if (expression instanceof StringLiteral) {
            return ((StringLiteral) expression).getValue();
        }
        if (expression instanceof LongLiteral) {
            return BigDecimal.valueOf(((LongLiteral) expression).getValue());
        }
        if (expression instanceof DecimalLiteral) {
            return new BigDecimal(((DecimalLiteral) expression).getValue());
        }
        if (expression instanceof LogicalExpression) {
            LogicalExpression logical = (LogicalExpression) expression;
            boolean and = logical.getOperator() == LogicalExpression.Operator.AND;
            // Short-circuits: AND returns false at its first non-TRUE term and OR returns true at
            // its first TRUE one; a null or non-Boolean term counts as false.
            for (Expression term : logical.getTerms()) {
                boolean value = Boolean.TRUE.equals(evaluate(term, resolver));
                if (value != and) {
                    return value;
                }
            }
            return and;
        }
        if (expression instanceof NotExpression) {
            // NOT of a null or non-Boolean value is true.
            return !Boolean.TRUE.equals(evaluate(((NotExpression) expression).getValue(), resolver));
        }
        if (expression instanceof ComparisonExpression) {
            ComparisonExpression comparison = (ComparisonExpression) expression;
            Integer c = compare(evaluate(comparison.getLeft(), resolver), evaluate(comparison.getRight(), resolver));
            // A null on either side makes every comparison false, NOT_EQUAL included.
            if (c == null) {
                return false;
            }
            switch (comparison.getOperator()) {
                case EQUAL:
                    return c == 0;
                case NOT_EQUAL:
                    return c != 0;
                case LESS_THAN:
                    return c < 0;
                case LESS_THAN_OR_EQUAL:
                    return c <= 0;
                case GREATER_THAN:
                    return c > 0;
                // Covers GREATER_THAN_OR_EQUAL and any other operator.
                default:
                    return c >= 0;
            }
        }
        if (expression instanceof InPredicate) {
            InPredicate in = (InPredicate) expression;
            Object value = evaluate(in.getValue(), resolver);
            // The value list is cast to InListExpression; a null tested value never matches.
            for (Expression item : ((InListExpression) in.getValueList()).getValues()) {
                Integer c = compare(value, evaluate(item, resolver));
                if (c != null && c == 0) {
                    return true;
                }
            }
            return false;
        }
        if (expression instanceof ArithmeticUnaryExpression) {
            BigDecimal value = number(evaluate(((ArithmeticUnaryExpression) expression).getValue(), resolver));
            return value == null ? null : value.negate();
        }
        if (expression instanceof ArithmeticBinaryExpression) {
            ArithmeticBinaryExpression arithmetic = (ArithmeticBinaryExpression) expression;
            BigDecimal left = number(evaluate(arithmetic.getLeft(), resolver));
            BigDecimal right = number(evaluate(arithmetic.getRight(), resolver));
            // A null operand makes the whole arithmetic result null.
            if (left == null || right == null) {
                return null;
            }
            switch (arithmetic.getOperator()) {
                case ADD:
                    return left.add(right);
                case SUBTRACT:
                    return left.subtract(right);
                case MULTIPLY:
                    return left.multiply(right);
                default:
                    // Division by zero gives null; otherwise ten decimals HALF_UP with trailing
                    // zeros stripped: 1 / 3 gives 0.3333333333 and 6 / 3 gives 2.
                    return right.signum() == 0 ? null : left.divide(right, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            }
        }
        if (expression instanceof FunctionCall) {
            FunctionCall call = (FunctionCall) expression;
            String name = call.getName().getSuffix().toUpperCase(Locale.ROOT);
            if (call.getArguments().size() != 1) {
                throw new SqlEngineException("unsupported function " + call);
            }
            Object argument = evaluate(call.getArguments().get(0), resolver);
            switch (name) {
                case "SUM":
                case "MAX":
                case "MIN":
                case "AVG":
                    // Values are already grouped, so an aggregate over a measure is just that
                    // value: SUM(x) and MAX(x) give the same result.
                    return argument;
                default:
                    break;
            }
            // Other functions read their argument as a date; in row filters the date dimension is
            // already a LocalDate. Example: QUARTER of a date in August gives 3.
            LocalDate date = argument == null ? null : toLocalDate(argument, null);
            if (date == null) {
                return null;
            }
            switch (name) {
                case "YEAR":
                    return BigDecimal.valueOf(date.getYear());
                case "HALFYEAR":
                    return BigDecimal.valueOf((date.getMonthValue() - 1) / 6 + 1);
                case "QUARTER":
                    return BigDecimal.valueOf((date.getMonthValue() - 1) / 3 + 1);
                case "MONTH":
                    return BigDecimal.valueOf(date.getMonthValue());
                case "DAYOFMONTH":
                    return BigDecimal.valueOf(date.getDayOfMonth());
                default:
                    throw new SqlEngineException("unsupported function " + call);
            }
        }
        throw new SqlEngineException("unsupported expression " + expression);
    }

    /**
     * Numbers compare by value ('09' equals 9, 'Q3' equals 3); anything else by text. Null when
     * either side is null.
     */
    private static Integer compare(Object left, Object right) {
        if (left == null || right == null) {
            return null;
        }
        // Numeric strings and Q/H labels compare by value, so QUARTER(date) = 'Q3' compares 3 with
        // 3; anything else falls back to text order, which puts zero-padded buckets such as
        // yyyy-03 before yyyy-10.
        BigDecimal l = number(left);
        BigDecimal r = number(right);
        if (l != null && r != null) {
            return l.compareTo(r);
        }
        return left.toString().compareTo(right.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            // Accepts an optional minus, digits and an optional fraction; forms like "+1", ".5" or
            // "1e3" stay text.
            if (text.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(text);
            }
            // One letter Q or H in either case, followed by a single digit.
            if (text.matches("[QqHh]\\d")) {
                return new BigDecimal(text.substring(1));
            }
        }
        return null;
    }

    private void sort(List<Map<String, Object>> rows) {
        List<SortItem> sortItems = struct.getOrderBySortItems();
        if (sortItems == null || sortItems.isEmpty()) {
            return;
        }
        Comparator<Map<String, Object>> comparator = null;
        for (SortItem item : sortItems) {
            Comparator<Map<String, Object>> next = (a, b) -> {
                // Sort keys are evaluated on the row maps, keyed by output name plus the added
                // sort fields, and recomputed on every comparison.
                Object x = evaluate(item.getSortKey(), a::get);
                Object y = evaluate(item.getSortKey(), b::get);
                if (x == null || y == null) {
                    // nulls last whatever the direction
                    return x == null ? (y == null ? 0 : 1) : -1;
                }
                // Both sides are non-null here, so compare never returns null.
                int c = compare(x, y);
                return item.getOrdering() == SortItem.Ordering.DESCENDING ? -c : c;
            };
            // Sort items chain in ORDER BY order; List.sort is stable, so ties keep the order keys
            // were first read.
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        rows.sort(comparator);
    }

    private static DataSet toDataSet(List<Map<String, Object>> rows, List<String> names, List<LogicalColumn> columns) {
        // Measures become BigDecimal columns and everything else text, including date buckets such
        // as yyyy-Q3.
        DataType[] types = columns.stream()
                .map(c -> c.getKind() == ColumnKind.MEASURE ? DataType.BigDecimalType : DataType.StringType).toArray(DataType[]::new);
        DataSetBuilder builder = Algo.create("jvm").createDataSetBuilder(new RowMeta(names.toArray(new String[0]), types));
        for (Map<String, Object> row : rows) {
            // Values go in outputNames order; sort-only fields in the row maps are left out.
            builder.append(names.stream().map(row::get).toArray());
        }
        return builder.build();
    }
}
