/*
 * Contract for a search engine behind a dataset. It queries dataset data, reads field values by
 * index range or since a modify time, and searches field values by vector. It also has hooks
 * around vector building, which by default let building continue and leave the data unchanged, and
 * per-thread storage, which by default keeps nothing.
 */
package kd.ai.chatbi.handler;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.entity.DataSetDTO;
import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.vo.FieldDataVO;
import kd.ai.chatbi.common.vo.KnowledgeVO;
import kd.ai.chatbi.common.vo.ORMParamVO;
import kd.ai.chatbi.recallengine.vector.entity.Chunk;

public interface SearchEngineHandler {

    SearchData queryData(ORMParamVO paramVO, DataSetDTO dataSet, List<Field> fields, boolean countFlag);

    FieldDataVO queryFieldDatas(LocalDateTime modifyDateTime,
                                String tableName,
                                String fieldName,
                                String fieldValue,
                                int startIdx,
                                int endIdx);

    /**
     * 查询最新成员
     * @param modifyDateTime
     * @param tableName
     * @param fieldName
     * @return
     */
    FieldDataVO queryIncrementFieldDatas(LocalDateTime modifyDateTime,
                                         String tableName,
                                         String fieldName);

    /**
     * Returns matched knowledge keyed by field code. In AbstractSearchEngineHandler, fields with
     * no knowledge entry or no hits are left out.
     */
    Map<String, List<KnowledgeVO>> searchFieldDatas(DataSetDTO dataSet, List<String> fields, String content, int topK, int searchType, Float threshold);


    /**
     * 构建向量前勾子
     * @param tableName 组装后含数据库的表名
     * @param vectorField 维度、度量的列名称
     * @return false:终止本次建模；true:不做处理
     */
    default boolean beforeCheckFieldHasVectorByVector(String tableName, String vectorField) {
        // By default building always continues.
        return true;
    }

    /**
     * 开始保存向量
     * @param tableName 组装后含数据库的表名
     * @param vectorField 维度、度量的列名称
     */
    default void beforeSaveVector(String tableName, String vectorField) {
    }

    /**
     * 保存过程中的勾子(可修改分批的members)
     * @param members
     * @return 返回新的members
     */
    default List<Chunk> saveVectorIng(List<Chunk> members) {
        // The default returns the same list, unchanged.
        return members;
    }

    /**
     * 保存向量结束的勾子
     * @param tableName 组装后含数据库的表名
     * @param vectorField 维度、度量的列名称
     */
    default void afterSaveVector(String tableName, String vectorField) {
    }

    /**
     * The default discards the value. Handlers that do not override this store nothing, and the
     * destroy hook below is then a no-op too.
     */
    default void setThreadLocalMap(String key, Object value) {
    }

    default void destoryThreadLocalMap() {
    }
}
