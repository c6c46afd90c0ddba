/*
 * Writes DSL conversion details to t_cbi_dslconvert_detail as one batch on the
 * CBIConstant.DB_ROUTE route. Each row gets a freshly generated long id and the current time, and
 * its process data and sub-targets are serialized to JSON.
 */
package kd.ai.chatbi.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.utils.JSONUtil;
import kd.ai.chatbi.service.dslengine.dto.ChatDslConvertDetailVo;
import kd.bos.db.DB;
import kd.bos.id.ID;

public class DslEngineMapper {

    public static void insert(List<ChatDslConvertDetailVo> list) {

        // A null or empty list returns without touching the database.
        if (list == null || list.isEmpty()) {
            return;
        }

        String sql = "insert into t_cbi_dslconvert_detail (fid, fsn, ftopicid, fchatdsl, fquerydsl, fprocessdata, fstatus,fcreatetime,fsubquerydsl,fqueryagglevel,fquerydslen,fdescription) "
                + "values(?,?,?,?,?,?,?,?,?,?,?,?) ";
        List<Object[]> params = new ArrayList<>(8);
        for (ChatDslConvertDetailVo vo : list) {
            List<Object> param = new ArrayList<>(10);
            param.add(ID.genLongId());
            param.add(vo.getSn());
            param.add(vo.getTopicId());
            param.add(vo.getChatDsl());
            // Every vo must carry a main target, whose SQL, English SQL and description fill three
            // of the columns.
            param.add(vo.getMainTarget().getTargetSql());
            param.add(JSONUtil.writeAsString(vo.getProcessData()));
            param.add(vo.getStatus());
            param.add(new Date());
            param.add(JSONUtil.writeAsString(vo.getSubTargets()));
            // Null optional texts are stored as a single space rather than as SQL NULL.
            param.add(vo.getQueryAggLevel() == null ? " " : vo.getQueryAggLevel());
            param.add(vo.getMainTarget().getTargetSqlEn() == null ? " " : vo.getMainTarget().getTargetSqlEn());
            param.add(vo.getMainTarget().getDescription() == null ? " " : vo.getMainTarget().getDescription());
            params.add(param.toArray());
        }
        DB.executeBatch(CBIConstant.DB_ROUTE, sql, params);
    }


}
