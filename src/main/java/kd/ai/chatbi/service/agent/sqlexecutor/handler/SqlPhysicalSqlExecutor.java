/*
 * Runs the query struct as raw SQL on the route named by "dbKey", or on the default route when
 * that is blank. Any LIMIT clause is removed and the row cap is written as "top N" after SELECT.
 * When a HAVING clause exists, aliases of aggregate select items inside it are replaced by their
 * full expressions. The rewritten SQL is then executed with no bound parameters.
 */
package kd.ai.chatbi.service.agent.sqlexecutor.handler;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.agent.sqlexecutor.AbstractPhysicalSqlExecutor;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.FunctionCall;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @desc： 本地SQL取数
 */
public class SqlPhysicalSqlExecutor extends AbstractPhysicalSqlExecutor {
    private static final Log log = LogFactory.getLog(SqlPhysicalSqlExecutor.class);

    @Override
    public DataSet execute(QueryStruct queryStruct, QueryContext queryContext, Map<String, Object> filterMap, Map<String, Object> extendParams) {
        String dbkey = extendParams.get("dbKey") != null ? extendParams.get("dbKey").toString() : "";
        DBRoute dbRoute = StringUtils.isBlank(dbkey) ? CBIConstant.DB_ROUTE : DBRoute.of(dbkey);

        String sql = queryStruct.toSql();
        // All text from the first "LIMIT" onward is dropped. Every occurrence of "SELECT" then
        // gets the prefix; for example, a limit of 100 gives "SELECT top 100 ...".
        sql = sql.contains("LIMIT") ? sql.substring(0, sql.indexOf("LIMIT")) : sql;
        sql = sql.replaceAll("SELECT", "SELECT top " + getLimit(queryStruct) + " ");
        if (queryStruct.getHavingExpression() != null) {
            //有having 则解析having中的别名字段
            Map<String, Expression> havingMap = new HashMap<>(queryStruct.getSelectItems().size());
            queryStruct.getSelectItems().forEach(selectItem -> {
                if (selectItem.getExpression() instanceof FunctionCall) {
                    ((FunctionCall) selectItem.getExpression()).getArguments().forEach(argument -> {
                        if (argument instanceof Identifier) {
                            Optional<Identifier> alias = selectItem.getAlias();
                            alias.ifPresent(identifier -> {
                                Expression expression = havingMap.put(identifier.getValue(), selectItem.getExpression());
                            });
                        }
                    });
                }
            });

            // The HAVING text runs from its first occurrence to the end. Names are swapped as
            // whole names by replaceWholeName, then the text is reattached.
            String having = sql.substring(sql.indexOf("HAVING"));
            for (Map.Entry<String, Expression> entry : havingMap.entrySet()) {
                if (having.contains(entry.getKey())) {
                    having = replaceWholeName(having, entry.getKey(), entry.getValue().toString());
                }
            }
            sql = sql.substring(0, sql.indexOf("HAVING")) + having;
        }
        log.info("SqlPhysicalSqlExecutor-sql: 最终执行KSQL:" + sql);
        // The table name serves as the DataSet's key; the SQL carries no placeholders, so an empty
        // parameter array is passed.
        return DB.queryDataSet(queryStruct.getTableName(), dbRoute, sql, new Object[0]);
    }
}
