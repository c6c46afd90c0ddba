/*
 * Maintains dataset storage on the "aidb" route. It can drop a dataset's data table. It also
 * spreads a field status change from the dataset metadata table to the field configs of every
 * theme built on that dataset.
 */
package kd.ai.chatbi.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.DataThemeDTO;
import kd.ai.chatbi.common.entity.DataThemeFieldEntryDTO;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

public class DataSetService {

	private static final Log log = LogFactory.getLog(DataSetService.class);

	/**
	 * 删除数据存储表
	 * @param tableName
	 */
	public void dropDataSetTable(String tableName) {
		// The drop is guarded by a lookup in KSQL_USERTABLES, so dropping a table that does not
		// exist does nothing.
		String dropTableSql = String.format("IF  EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s')  drop table %s;",tableName,tableName);
		DB.execute(DBRoute.of("aidb"), dropTableSql);
		log.info("删除数据集数据存储表：" + tableName);
	}

	/**
	 * 修改数据集字段状态
	 * @param id
	 * @param numberList
	 * @param status
	 */
	public void updateDataSetFieldStatus(Long id, List<String> numberList,String status) {
		// A null or empty list returns early, because it would otherwise produce an invalid "in
		// ()" clause.
		if (CollectionUtils.isEmpty(numberList)){
			return;
		}
		// 字段编码以参数占位符传入
		String inCondition = numberList.stream().map(number -> "?").collect(Collectors.joining(",", "(", ")"));
		// Bound values must follow the placeholder order: status, id, then each code. For codes
		// [a, b] the clause is "in (?,?)" and the params are [status, id, a, b].
		String updateSql = "update t_gai_cbi_dataset_meta set ffieldstatus = ? where fid = ? and ffieldcode in " + inCondition;
		List<Object> updateParams = new ArrayList<>();
		updateParams.add(status);
		updateParams.add(id);
		updateParams.addAll(numberList);
		DB.execute(DBRoute.of("aidb"), updateSql, updateParams.toArray());
		List<Long> fieldIdList = new ArrayList<>();
		// The themes built on this dataset are scanned for fields whose number is among the
		// changed codes, and their entry ids are gathered. Each theme's field list must be
		// non-null.
		SingleThemeService service = SingleThemeService.getInstance();
		List<DataThemeDTO> themeList = service.queryByDataSet(id);
		if (CollectionUtils.isNotEmpty(themeList)){
			for (DataThemeDTO themeDTO:themeList){
				List<DataThemeFieldEntryDTO> fieldList = themeDTO.getFieldEntryList();
				for (DataThemeFieldEntryDTO field : fieldList){
					if (numberList.contains(field.getNumber())){
						fieldIdList.add(field.getEntryId());
					}
				}
			}
		}
		if (CollectionUtils.isNotEmpty(fieldIdList)){
			// Entry ids are Longs, so they are joined straight into the SQL text, for example [11,
			// 12] gives "in (11,12)", and status is the only bound parameter.
			String updateThemeSql = "update t_gai_cbi_fieldconfig set fstatus = ? where fentryid in (" +
					String.join(",", fieldIdList.stream().map(String::valueOf).toArray(String[]::new)) + ")";
			DB.execute(DBRoute.of("aidb"), updateThemeSql, new Object[]{status});
		}
	}
}
