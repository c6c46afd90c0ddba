/*
 * Parses SQL with SqlParser and checks both the tree and its formatted form. Formatting and then
 * reparsing must give the same text, and the formatter normalises operators, keywords and LIMIT.
 * AND chains stay flat, with NOT IN as NOT over IN, and malformed input raises SqlEngineException
 * with a position.
 */
package kd.ai.chatbi.sqlengine.sql.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.sql.SqlFormatter;
import kd.ai.chatbi.sqlengine.sql.tree.InPredicate;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.NotExpression;
import kd.ai.chatbi.sqlengine.sql.tree.Query;
import kd.ai.chatbi.sqlengine.sql.tree.QuerySpecification;

class SqlParserTest {

    private final SqlParser parser = new SqlParser();

    @Test
    void formattedSqlParsesToTheSameTree() {
        // The cases cover a doubled quote, OR nested in AND, GROUP BY, HAVING, ORDER BY and
        // MySQL-style LIMIT, aliases with and without AS, DISTINCT, NOT, and arithmetic with unary
        // minus.
        String[] sqls = {
                "SELECT fcbi_columndate, 销售额 FROM t_logicalTable WHERE fcbi_columndate = '2024-03'",
                "select DIM_区域, sales from t_logicalTable where (DIM_区域 = '华东' or DIM_区域 = '华南') and x != 'it''s'"
                        + " and YEAR(fcbi_columndate) = '2025' and 1 = 1 group by DIM_区域 having sum(sales) > 10.5"
                        + " order by sales desc limit 5, 20",
                "SELECT a AS b, count(DISTINCT c) d FROM t WHERE NOT (a = 1) AND -a * (b + c) / 2 > 3",
        };
        for (String sql : sqls) {
            // Formatting once and again after reparsing must agree, so the formatter's output is
            // itself valid input with the same tree.
            String formatted = SqlFormatter.formatSql(parser.createStatement(sql));
            assertEquals(formatted, SqlFormatter.formatSql(parser.createStatement(formatted)));
        }
        // Keywords become upper case, != becomes <>, the doubled quote survives, and LIMIT 5, 20
        // (offset 5, count 20) becomes LIMIT 20 OFFSET 5.
        assertEquals("SELECT DIM_区域, sales FROM t_logicalTable WHERE (DIM_区域 = '华东' OR DIM_区域 = '华南') AND x <> 'it''s'"
                        + " AND YEAR(fcbi_columndate) = '2025' AND 1 = 1 GROUP BY DIM_区域 HAVING sum(sales) > 10.5"
                        + " ORDER BY sales DESC LIMIT 20 OFFSET 5",
                SqlFormatter.formatSql(parser.createStatement(sqls[1])));
        // count(*) and an AS alias come back unchanged.
        assertEquals("SELECT count(*) AS n, a FROM t GROUP BY a", SqlFormatter.formatSql(parser.createStatement("SELECT count(*) AS n, a FROM t GROUP BY a")));
    }

    @Test
    void andChainIsFlatAndNotInIsNotOverIn() {
        Query query = (Query) parser.createStatement("SELECT a FROM t WHERE a = '1' AND b NOT IN ('x', 'y') AND c IN ('z')");
        LogicalExpression where = (LogicalExpression) ((QuerySpecification) query.getQueryBody()).getWhere().get();
        // Three terms at one level, not nested pairs.
        assertEquals(3, where.getTerms().size());
        // NOT IN parses as a NotExpression wrapping an InPredicate.
        assertInstanceOf(InPredicate.class, ((NotExpression) where.getTerms().get(1)).getValue());
        assertInstanceOf(InPredicate.class, where.getTerms().get(2));
    }

    @Test
    void malformedSqlRaisesWithPosition() {
        SqlEngineException e = assertThrows(SqlEngineException.class,
                () -> parser.createStatement("SELECT a, FROM t_logicalTable"));
        assertTrue(e.getMessage().startsWith("line 1:11:"), e.getMessage());
        // An unterminated string literal also raises.
        assertThrows(SqlEngineException.class, () -> parser.createStatement("SELECT a FROM t WHERE b = 'open"));
    }
}
