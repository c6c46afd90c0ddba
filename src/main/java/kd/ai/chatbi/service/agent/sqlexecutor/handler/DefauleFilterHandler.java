/*
 * Rewrites a parsed query's WHERE tree and its matching QFilter list so that configured default
 * dimension values and values matched from the current user's identity are applied before the SQL
 * runs. handle logs the SQL and delegates to completeDefaultFilter, which reads the data source's
 * dimension config, adds equality conditions for dimensions the user did not filter, then replaces
 * the placeholder values EVERY and ALL. Each change is made both to the expression tree, by
 * rebuilding LogicalExpression and ComparisonExpression nodes, and to the mutable QFilter objects;
 * added conditions are also appended to the filtershows list, so the three stay in step. Hierarchy
 * helpers decide when a dimension counts as already covered by a filter on a related level.
 */
package kd.ai.chatbi.service.agent.sqlexecutor.handler;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.DimensionNode;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.agent.impl.AgentDataModelService;
import kd.ai.chatbi.service.agent.impl.AgentDataSourceService;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.LongLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.ai.chatbi.sqlengine.sql.tree.StringLiteral;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class DefauleFilterHandler extends BaseHandler {

	private static final Log log = LogFactory.getLog(DefauleFilterHandler.class);

	@Override
	public void handle(Map<String, Object> filterMap, QueryStruct queryStruct, QueryContext queryContext) {
		// The same QueryStruct is logged before and after because completeDefaultFilter changes
		// its WHERE expression in place.
		log.info("SqlPhysicalSqlExecutor：DefauleFilterHandler执行前SQL:" + queryStruct.toSql());
		completeDefaultFilter(filterMap, queryStruct, queryContext);
		log.info("SqlPhysicalSqlExecutor：DefauleFilterHandler执行后SQL:" + queryStruct.toSql());
	}

	/**
	 * 补全默认过滤条件：添加维度默认值和用户身份过滤，并替换 EVERY / ALL 过滤值
	 * 
	 * @param filterMap
	 * @param queryStruct
	 * @param queryContext
	 */
	public static void completeDefaultFilter(Map<String, Object> filterMap, QueryStruct queryStruct,
			QueryContext queryContext) {
		// The query's table name must be the numeric data source id; a non-numeric name throws
		// NumberFormatException before anything is changed.
		long dataSourceId = Long.parseLong(queryStruct.getTableName());
		// Both lists belong to the caller's filterMap and are changed in place: new QFilters and
		// display entries are appended and existing QFilters are rewritten, so the caller sees
		// every change.
		List<QFilter> qFilters = (List<QFilter>) filterMap.get("filters");
		List<Map<String, Object>> filtershows = (List<Map<String, Object>>) filterMap.get("filtershows");

		// Taken before any condition is added, so conditions added below never count as user
		// filters in later checks of this call.
		Set<String> filterColumns = getFilterColumnsFromFilters(qFilters);

		// The holder lets the forEach lambdas replace the tree, since every rewrite returns a new
		// Expression; a null WHERE is allowed and handled by addAndExpression.
		AtomicReference<Expression> whereExpression = new AtomicReference<>(queryStruct.getWhereExpression());
		// 获取当前数据源的默认维度配置
		Map<String, Map<String, Object>> defaultdimensionConfig =
				AgentDataSourceService.getDefaultDimensionConfig(dataSourceId);
		// With no default dimension config nothing is rewritten, not even EVERY or ALL
		// placeholders.
		if (!defaultdimensionConfig.isEmpty()) {
			// Blank defaults are skipped. The second map keeps only config defaults and is used
			// later to resolve ALL, so identity values merged into the first map never act as an
			// ALL substitute.
			Map<String, Object> defaultDimensionMap = new HashMap<>(8);
			Map<String, Object> amonutDimensionMap = new HashMap<>(8);
			defaultdimensionConfig.forEach((k, v) -> {
				String defaultValue = (String) v.get("defaultvalue");
				if (!StringUtils.isBlank(defaultValue)) {
					defaultDimensionMap.put(k, defaultValue);
					amonutDimensionMap.put(k, defaultValue);
				}
			});
			// When the context property keyed "true" stringifies to "true", no new conditions are
			// added below, but EVERY on already-filtered columns is still rewritten.
			Object dimQuery = queryContext.getProperty("true");
			// 获取维度的层次结构
			List<DimensionNode> dimensionHierarchy = getDimensionHierarchy(queryContext, queryStruct.getTableName());
			// 获取用户身份的配置
			defaultDimensionMap.putAll(getUserIdentityFilter(defaultdimensionConfig, queryContext, queryStruct,
					filterColumns, dimensionHierarchy));
			// Identity values were merged after the defaults, so for the same field the identity
			// value wins. An unfiltered field gets an equality condition in the tree, the QFilter
			// list and filtershows together; a filtered field instead has any EVERY placeholder
			// turned into a not-equal on this value.
			defaultDimensionMap.forEach((k, v) -> {
				if (!filterColumns.contains(k)) {
					if (dimQuery == null || !"true".equals(String.valueOf(dimQuery))) {
						// A filter on any descendant counts as covering this field: with hierarchy
						// year > month and a filter on month, no default for year is added.
						boolean exist = checkIfExistChildrenFilter(filterColumns, k, dimensionHierarchy);
						if (!exist) {
							whereExpression.set(addAndExpression(whereExpression.get(), k, v));
							qFilters.add(new QFilter(k, "=", v));
							filtershows.add(
									MapUtils.of("field", k, "value", Collections.singletonList(v), "operator", "="));
						}
					}
				} else {
					// The column's logical type decides the EVERY rewrite: a STRING column always
					// becomes a not-equal comparison.
					LogicalColumn logicalColumn = getLogicalColumn(queryContext, String.valueOf(dataSourceId), k);
					updateQfiltersByEvery(qFilters, k, v, logicalColumn);
					whereExpression.set(updateWhereExpressionByEvery(whereExpression.get(), k, v, logicalColumn));
				}
			});

			// Second pass over every filter, including those just added: EVERY left on columns
			// without a default is resolved with "NULL" (1 = 1 for non-STRING columns), then ALL
			// is replaced by the config default or 1 = 1. The property is read first because the
			// updates may change it to "1".
			for (QFilter qFilter : qFilters) {
				String property = qFilter.getProperty();
				LogicalColumn logicalColumn = getLogicalColumn(queryContext, String.valueOf(dataSourceId), property);
				updateQfiltersByEvery(qFilters, property, "NULL", logicalColumn);
				whereExpression.set(updateWhereExpressionByEvery(whereExpression.get(), property, "NULL", logicalColumn));

				updateQfiltersByAmountValue(qFilters, property, amonutDimensionMap);
				whereExpression.set(
						updateWhereExpressionByAmountValue(whereExpression.get(), property, amonutDimensionMap));
			}
			// Written back only after both passes, so the second log line in handle shows the
			// final tree.
			queryStruct.setWhereExpression(whereExpression.get());
		}
	}

	/**
	 * True when any descendant, at any depth, of the node whose physical column equals column is
	 * in filterColumns; null or empty inputs and an unknown column give false.
	 */
	private static boolean checkIfExistChildrenFilter(Set<String> filterColumns, String column,
			List<DimensionNode> dimensionHierarchy) {

		if (filterColumns == null || filterColumns.isEmpty() || column == null || column.isEmpty()
				|| dimensionHierarchy == null || dimensionHierarchy.isEmpty()) {
			return false;
		}
		// 1. 在层次结构中查找目标column对应的节点
		DimensionNode targetNode = findNodeByColumn(column, dimensionHierarchy);
		if (targetNode == null) {
			return false; // 节点不存在，直接返回false
		}
		// 2. 遍历目标节点的所有子节点，检查是否有子节点在filterColumns中
		return hasChildrenInFilter(targetNode, filterColumns);
	}

	/**
	 * 在层次结构中查找指定physicalColumnName的节点
	 * 
	 * @param column 要查找的列名
	 * @param nodes 节点列表
	 * @return 找到的节点，未找到返回null
	 */
	private static DimensionNode findNodeByColumn(String column, List<DimensionNode> nodes) {
		if (nodes == null || nodes.isEmpty()) {
			return null;
		}
		for (DimensionNode node : nodes) {
			// Pre-order depth-first search returning the first match, so if a column name occurs
			// more than once only its first occurrence is checked.
			if (column.equals(node.getPhysicalColumnName())) {
				return node;
			}
			// 递归查找子节点
			DimensionNode foundInChildren = findNodeByColumn(column, node.getChildren());
			if (foundInChildren != null) {
				return foundInChildren;
			}
		}
		return null;
	}

	/**
	 * 检查目标节点的所有子节点中是否有子节点在filterColumns中
	 * 
	 * @param node 目标节点
	 * @param filterColumns 过滤列集合
	 * @return 如果有子节点在filterColumns中返回true，否则返回false
	 */
	private static boolean hasChildrenInFilter(DimensionNode node, Set<String> filterColumns) {
		if (node == null || node.getChildren() == null || node.getChildren().isEmpty()) {
			return false;// 没有子节点
		}
		// 遍历所有直接子节点
		for (DimensionNode child : node.getChildren()) {
			// 检查当前子节点是否在filterColumns中
			if (filterColumns.contains(child.getPhysicalColumnName())) {
				return true;
			}
			// 递归检查子节点的子节点（深度优先搜索）
			if (hasChildrenInFilter(child, filterColumns)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds the tree so each comparison property = 'ALL' is replaced; other expression kinds,
	 * such as IN lists or function calls, pass through unchanged, and a new LogicalExpression is
	 * built at each level even when no term changes.
	 */
	private static Expression updateWhereExpressionByAmountValue(Expression expression, String property,
			Map<String, Object> amonutDimensionMap) {
		if (expression instanceof LogicalExpression) {
			LogicalExpression logicalExpression = (LogicalExpression) expression;
			List<Expression> newTerms = logicalExpression.getTerms().stream()
					.map(term -> {
						if (term instanceof LogicalExpression) {
							return updateLogicalExpressionAmount((LogicalExpression) term, property, amonutDimensionMap);
						} else if (term instanceof ComparisonExpression) {
							return updateComparisonExpressionAmount((ComparisonExpression) term, property,
									amonutDimensionMap);
						}
						return term;
					})
					.collect(Collectors.toList());
			return new LogicalExpression(logicalExpression.getOperator(), newTerms);
		} else if (expression instanceof ComparisonExpression) {
			return updateComparisonExpressionAmount((ComparisonExpression) expression, property, amonutDimensionMap);
		}
		return expression;
	}

	private static Expression updateComparisonExpressionAmount(ComparisonExpression original, String property,
			Map<String, Object> amonutDimensionMap) {
		Expression left = original.getLeft();
		Expression right = original.getRight();
		ComparisonExpression.Operator operator = original.getOperator();

		// Check if left is Identifier with value "property", right is StringLiteral with
		// value "ALL", and operator is EQUAL
		if (left instanceof Identifier && right instanceof StringLiteral
				&& operator == ComparisonExpression.Operator.EQUAL) {
			String leftValue = ((Identifier) left).getValue();
			String rightValue = ((StringLiteral) right).getValue();

			if (leftValue.equals(property) && rightValue.equals("ALL")) {
				// The map holds only String defaults, so the cast holds. Example: with default
				// 'Total', region = 'ALL' becomes region = 'Total'; with no default it becomes 1 =
				// 1, which leaves the surrounding AND chain true for that term.
				String amountValue = (String) amonutDimensionMap.get(property);
				if (amountValue == null) {
					return new ComparisonExpression(ComparisonExpression.Operator.EQUAL, new LongLiteral("1"),
							new LongLiteral("1"));
				}
				return new ComparisonExpression(ComparisonExpression.Operator.EQUAL, new Identifier(property),
						new StringLiteral(amountValue));
			}
		}
		// If not matching the criteria, return the original expression
		return original;
	}

	/**
	 * Recurses through updateWhereExpressionByAmountValue so nested AND/OR groups at any depth are
	 * reached.
	 */
	private static Expression updateLogicalExpressionAmount(LogicalExpression original, String property,
			Map<String, Object> amonutDimensionMap) {
		List<Expression> updatedTerms = original.getTerms().stream()
				.map(term -> updateWhereExpressionByAmountValue(term, property, amonutDimensionMap))
				.collect(Collectors.toList());
		return new LogicalExpression(original.getOperator(), updatedTerms);
	}

	/**
	 * QFilter counterpart of the ALL tree rewrite, changing matching filters in place rather than
	 * replacing them.
	 */
	private static void updateQfiltersByAmountValue(List<QFilter> qFilters, String property,
			Map<String, Object> amonutDimensionMap) {
		if (qFilters == null || qFilters.isEmpty()) {
			return;
		}
		for (QFilter qFilter : qFilters) {
			if (qFilter.getProperty().equals(property) && qFilter.getCP().equals("=")
					&& qFilter.getValue().equals("ALL")) {
				String amountValue = (String) amonutDimensionMap.get(property);
				if (amountValue == null) {
					// No default: the filter becomes the constant 1 = 1 by replacing its property
					// and value, matching what the tree rewrite produces.
					qFilter.__setProperty("1");
					qFilter.__setCP("=");
					qFilter.__setValue(1);
					continue;
				}
				qFilter.__setValue(amountValue);
			}
		}
	}

	/**
	 * 从过滤条件中提取过滤列
	 * 
	 * @param qFilters
	 * @return
	 */
	private static Set<String> getFilterColumnsFromFilters(List<QFilter> qFilters) {
		// Collects each top-level filter's property plus the property of each filter returned by
		// getNests(true); the list itself must not be null.
		Set<String> filterColumns = new HashSet<>(4);
		qFilters.forEach(qFilter -> {
			filterColumns.add(qFilter.getProperty());
			List<QFilter.QFilterNest> nests = qFilter.getNests(true);
			if (nests != null && !nests.isEmpty()) {
				nests.forEach(qFilterNest -> {
					filterColumns.add(qFilterNest.getFilter().getProperty());
				});
			}
		});
		return filterColumns;
	}

	/**
	 * Values reaching here come from the config defaults and the identity maps, both of which hold
	 * Strings, so the StringLiteral branch is the one used.
	 */
	private static Expression addAndExpression(Expression whereExpression, String columnName, Object value) {
		if (columnName == null || value == null) {
			return whereExpression; // 不添加有效条件，返回原表达式
		}
		// 创建比较表达式
		Expression valueExpression = null;

		// 根据value类型创建字面量
		if (value instanceof String) {
			valueExpression = new StringLiteral((String) value);
		} else if (value instanceof Integer) {
			valueExpression = new LongLiteral(String.valueOf(value));
		}

		// 创建比较表达式：field = value
		ComparisonExpression newComparisonExpression = new ComparisonExpression(ComparisonExpression.Operator.EQUAL,
				new Identifier(columnName), valueExpression);
		// An existing tree becomes the left operand as a whole, so an OR keeps its grouping: (a OR
		// b) AND col = v.
		if (whereExpression == null) {
			// whereExpression为null时直接使用新条件
			whereExpression = newComparisonExpression;
		} else {
			// whereExpression不为null时，用AND连接
			whereExpression = new LogicalExpression(LogicalExpression.Operator.AND, whereExpression,
					newComparisonExpression);
		}
		return whereExpression;
	}

	/**
	 * Same traversal as the ALL rewrite, but matching col = 'EVERY'.
	 */
	private static Expression updateWhereExpressionByEvery(Expression expression, String k, Object v,
			LogicalColumn logicalColumn) {
		if (expression instanceof LogicalExpression) {
			LogicalExpression logicalExpression = (LogicalExpression) expression;
			List<Expression> newTerms = logicalExpression.getTerms().stream()
					.map(term -> {
						if (term instanceof LogicalExpression) {
							return updateLogicalExpression((LogicalExpression) term, k, v, logicalColumn);
						} else if (term instanceof ComparisonExpression) {
							return updateComparisonExpression((ComparisonExpression) term, k, v, logicalColumn);
						}
						return term;
					})
					.collect(Collectors.toList());
			return new LogicalExpression(logicalExpression.getOperator(), newTerms);
		} else if (expression instanceof ComparisonExpression) {
			return updateComparisonExpression((ComparisonExpression) expression, k, v, logicalColumn);
		}
		return expression;
	}

	private static Expression updateComparisonExpression(ComparisonExpression original, String k, Object v,
			LogicalColumn logicalColumn) {
		Expression left = original.getLeft();
		Expression right = original.getRight();
		ComparisonExpression.Operator operator = original.getOperator();

		// Check if left is Identifier with value "k", right is StringLiteral with
		// value "EVERY", and operator is EQUAL
		if (left instanceof Identifier && right instanceof StringLiteral
				&& operator == ComparisonExpression.Operator.EQUAL) {
			String leftValue = ((Identifier) left).getValue();
			String rightValue = ((StringLiteral) right).getValue();

			if (leftValue.equals(k) && rightValue.equals("EVERY")) {
				// A STRING column always becomes col != v, even for v "NULL" (region = 'EVERY'
				// becomes region != 'NULL'); other types become 1 = 1 for "NULL" and col != v
				// otherwise.
				if (logicalColumn != null && "STRING".equalsIgnoreCase(logicalColumn.getType())) {
					return new ComparisonExpression(ComparisonExpression.Operator.NOT_EQUAL, new Identifier(k),
							new StringLiteral(String.valueOf(v)));
				}
				if ("NULL".equals(String.valueOf(v))) {
					return new ComparisonExpression(ComparisonExpression.Operator.EQUAL, new LongLiteral("1"),
							new LongLiteral("1"));
				}
				return new ComparisonExpression(ComparisonExpression.Operator.NOT_EQUAL, new Identifier(k),
						new StringLiteral(String.valueOf(v)));
			}
		}
		// If not matching the criteria, return the original expression
		return original;
	}

	private static Expression updateLogicalExpression(LogicalExpression original, String k, Object v,
			LogicalColumn logicalColumn) {
		List<Expression> updatedTerms = original.getTerms().stream()
				.map(term -> updateWhereExpressionByEvery(term, k, v, logicalColumn))
				.collect(Collectors.toList());
		return new LogicalExpression(original.getOperator(), updatedTerms);
	}

	/**
	 * Applies the same EVERY rules to the QFilter list by changing operator, value or property in
	 * place.
	 */
	private static void updateQfiltersByEvery(List<QFilter> qFilters, String k, Object v, LogicalColumn logicalColumn) {
		if (qFilters == null || qFilters.isEmpty()) {
			return;
		}
		for (QFilter qFilter : qFilters) {
			if (qFilter.getProperty().equals(k) && qFilter.getCP().equals("=")
					&& qFilter.getValue().equals("EVERY")) {
				if (logicalColumn != null && "STRING".equals(logicalColumn.getType())) {
					if ("NULL".equals(String.valueOf(v))) {
						qFilter.__setValue("NULL");
						qFilter.__setCP("!=");
						continue;
					}
					qFilter.__setCP("!=");
					qFilter.__setValue(v);
					continue;
				}
				if ("NULL".equals(String.valueOf(v))) {
					qFilter.__setProperty("1");
					qFilter.__setValue(1);
					qFilter.__setCP("=");
					continue;
				}
				qFilter.__setCP("!=");
				qFilter.__setValue(v);
			}
		}
	}

	/**
	 * 获取用户身份匹配的维度配置
	 */
	private static Map<String, Object> getUserIdentityFilter(Map<String, Map<String, Object>> dimensionConfig,
			QueryContext queryContext, QueryStruct queryStruct, Set<String> filterColumns,
			List<DimensionNode> dimensionHierarchy) {
		// The context's agent id selects whose identity is read; identity names are matched to
		// config fields by displayname, so a name matching no displayname is dropped and one
		// matching several fields yields several entries.
		String agentId = (String) queryContext.getProperty("agentId");
		// 获取当前用户的身份信息
		Map<String, String> userIdentityMap = AgentDataModelService.getUserIdentity(agentId);
		// 按维度显示名称匹配用户身份
		Map<String, Object> userIdentityMapConfig = new HashMap<>(4);
		userIdentityMap.forEach((k, v) -> dimensionConfig.forEach((fieldCode, config) -> {
			String displayName = (String) config.get("displayname");
			if (k.equals(displayName)) {
				userIdentityMapConfig.put(fieldCode, v);
			}
		}));

		// Drops identity fields that the user already filtered or that are ancestors of a filtered
		// field.
		Map<String, String> checkFilter =
				checkRequiredIdentifyFilter(queryContext, queryStruct, filterColumns, userIdentityMapConfig,
						dimensionHierarchy);
		if (checkFilter.isEmpty()) {
			return MapUtils.of();
		}
		log.info("SqlPhysicalSqlExecutor：DefauleFilterHandler 用户身份信息 ：{}", JSON.toJSONString(checkFilter));
		// If the query selects any identity field, compared by the select expression's string
		// form, only selected fields that survived the check are returned; otherwise all surviving
		// fields are. Example: identity {dept: D1, company: C1}, nothing filtered, select lists
		// dept gives {dept: D1}; select lists neither gives both.
		List<SingleColumn> selectItems = queryStruct.getSelectItems();
		Map<String, Object> identityMap = new HashMap<>(4);
		selectItems.forEach(item -> {
			String field = item.getExpression().toString();
			Object value = userIdentityMapConfig.get(field);
			if (value != null) {
				identityMap.put(field, value);
			}
		});
		if (!identityMap.isEmpty()) {
			// 取交集
			Map<String, Object> intersection = new HashMap<>();
			for (String key : identityMap.keySet()) {
				if (checkFilter.containsKey(key)) {
					intersection.put(key, identityMap.get(key));
				}
			}
			return intersection;
		}
		identityMap.putAll(checkFilter);
		return identityMap;
	}

	private static Map<String, String> checkRequiredIdentifyFilter(QueryContext queryContext, QueryStruct queryStruct,
			Set<String> filterColumns, Map<String, Object> mapConfig, List<DimensionNode> dimensionHierarchy) {
		Map<String, String> result = new HashMap<>(4);
		// Without a hierarchy, filtered columns are not removed here; completeDefaultFilter still
		// avoids adding them because it checks filterColumns itself.
		if (!dimensionHierarchy.isEmpty()) {
			// 查找当前所有过滤字段的父字段
			Set<String> allFilterFields = findAllFilterFields(filterColumns, dimensionHierarchy);
			// 检查当前配置中存在的父字段无需进行用户身份添加过滤条件
			for (Map.Entry<String, Object> entry : mapConfig.entrySet()) {
				String key = entry.getKey();
				// Example: hierarchy company > dept > team with a filter on team gives {team,
				// dept, company}, so no identity condition is added for dept or company.
				if (!allFilterFields.contains(key)) {
					result.put(key, String.valueOf(entry.getValue()));
				}
			}
		} else {
			if (!mapConfig.isEmpty()) {
				mapConfig.forEach((k, v) -> result.put(k, String.valueOf(v)));
			}
		}
		return result;
	}

	/**
	 * 
	 * 获取过滤字段及其在维度层级中的所有父字段
	 * 
	 * @param filterColumns <字段集合>
	 * @param dimensionHierarchy <维度层级关系>
	 * @return <过滤字段及其父字段集合>
	 */
	private static Set<String> findAllFilterFields(Set<String> filterColumns, List<DimensionNode> dimensionHierarchy) {
		Set<String> set = new HashSet<>(8);
		if (filterColumns == null || filterColumns.isEmpty()) {
			return set;
		}

		// Every root tree is searched for every filtered field, so ancestors are gathered from all
		// trees that contain the field.
		filterColumns.forEach(field -> {
			set.add(field);
			dimensionHierarchy.forEach(dimensionNode -> {
				set.addAll(getParentField(field, dimensionNode));
			});
		});

		return set;
	}

	/**
	 * 获取某个字段在维度节点下的父字段
	 */
	private static Set<String> getParentField(String field, DimensionNode dimensionNode) {
		Set<String> result = new HashSet<>();
		// A null root yields just the field, which findAllFilterFields has already added.
		if (dimensionNode == null) {
			// 如果根节点为空，则只返回字段本身
			result.add(field);
			return result;
		}
		List<String> parentPath = new ArrayList<>();
		// 递归查找字段的父节点路径
		findDfs(dimensionNode, field, parentPath, result);
		return result;
	}

	/**
	 * 递归查找字段的父节点路径
	 */
	private static void findDfs(DimensionNode node, String field, List<String> parentPath, Set<String> result) {
		// 如果当前节点是目标节点，记录父路径
		if (field.equals(node.getPhysicalColumnName())) {
			// parentPath holds the columns from the root down to this node's parent, so only
			// strict ancestors are added. The search continues past a match, so a column occurring
			// several times collects the ancestors of each occurrence.
			result.addAll(parentPath);
		}
		// Pushed before descending and popped after the children so siblings see the right path;
		// for company > dept > team, visiting team sees [company, dept].
		parentPath.add(node.getPhysicalColumnName());
		List<DimensionNode> children = node.getChildren();
		if (children != null) {
			for (DimensionNode child : children) {
				findDfs(child, field, parentPath, result);
			}
		}
		// 回溯，离开当前节点时将其移出父路径
		parentPath.remove(parentPath.size() - 1);
	}

}
