/*
 * Builds a nested map that describes an agent's data model for the TRD model system. It first
 * looks up the agent's data model id and name, then finds the TRD record for that model, and
 * finally loads each metric of that record together with its dimension fields from two child
 * tables. All queries run on the "aidb" route, and the aggregation date type is always set to
 * MONTH.
 */
package kd.ai.chatbi.service.agent.dao;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.common.utils.MapUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 模型体系管理 Dao
 */
public class AgentTrdMapper {

    /**
     * Returns null when the model has no TRD row. Otherwise "metricMap" maps each metric code to
     * its info, and a later row with the same code replaces an earlier one.
     */
    public static Map<String, Object> getDataModelInfo(Long agentId) {
        Map<String, Object> dataModelInfo = new HashMap<>(10);
        // 通过智能体id查询模型ID
        String sql = "select fdatamodel,fname from t_cbi_agent_base where fid = ?";
        // The lambda returns from inside the loop, so only the first matching row counts, and a
        // missing agent row yields a null model id.
        Long datamodelId = DB.query(DBRoute.of("aidb"), sql, new Object[]{agentId}, rs -> {
            while (rs.next()) {
                return rs.getLong("fdatamodel");
            }
            return null;
        });
        dataModelInfo.put("datamodelId", datamodelId);

        String datamodelSql = "select fname from t_cbi_datamodel where fid = ?";
        // When several rows match, each one overwrites "datamodelName", so the last row wins.
        DB.query(DBRoute.of("aidb"), datamodelSql, new Object[]{datamodelId}, rs -> {
            while (rs.next()) {
                dataModelInfo.put("datamodelName", rs.getString("fname"));
            }
            return null;
        });
        dataModelInfo.put("aggregationDateType", "MONTH");

        // 根据模型ID查询模型体系TRD的id
        datamodelSql = "select fid from t_cbi_trd_dm where fdatamodelid = ?";
        Long trdDatamodelId = DB.query(DBRoute.of("aidb"), datamodelSql, new Object[]{datamodelId}, rs -> {
            while (rs.next()) {
                return rs.getLong("fid");
            }
            return null;
        });
        if (trdDatamodelId == null) {
            return null;
        }

        datamodelSql = "select fid,fname,ftype,fmetricid,fmetriccode,fformat from t_cbi_trd_dmmetric_info where fmodifierid = ?";
        Map<String, Map<String, Object>> metricMap = new HashMap<>(10);
        // For every metric row a second query reads that metric's dimension rows, so the cost is
        // one extra query per metric.
        DB.query(DBRoute.of("aidb"), datamodelSql, new Object[]{trdDatamodelId}, rs -> {
            while (rs.next()) {
                Map<String, Object> metricInfo = MapUtils.of("name", rs.getString("fname"),
                        "type", rs.getString("ftype"), "metricid", rs.getString("fmetricid"),
                        "format", rs.getString("fformat"));
                String dimsql = "select fdisplayname,ffieldtype,ffieldcode,fformid from t_cbi_trd_dmmetric_cf where fid = ?";
                Map<String, Map<String, Object>> dimMap = new HashMap<>(10);
                DB.query(DBRoute.of("aidb"), dimsql, new Object[]{rs.getLong("fid")}, dimRs -> {
                    while (dimRs.next()) {
                        Map<String, Object> dimInfo = MapUtils.of("name", dimRs.getString("fdisplayname"),
                                "type", dimRs.getString("ffieldtype"), "formid", dimRs.getString("fformid"));
                        // Dimensions are keyed by field code, so a repeated field code keeps only
                        // the last row.
                        dimMap.put(dimRs.getString("ffieldcode"), dimInfo);
                    }
                    return null;
                });
                // Each metric gets exactly one datasource entry, built from its own metric id and
                // code.
                metricInfo.put("datasources", Lists.newArrayList(MapUtils.of("datasourceid", rs.getString("fmetricid"),
                        "datasourcecode", rs.getString("fmetriccode"))));
                metricInfo.put("dimMap", dimMap);

                metricInfo.put("fieldcode", rs.getString("fmetriccode"));
                metricMap.put(rs.getString("fmetriccode"), metricInfo);
            }
            return null;
        });
        dataModelInfo.put("metricMap", metricMap);

        return dataModelInfo;
    }
}
