/*
 * Checks that no indicator name is chosen in more than one entry row of a topic form. Each row's
 * indicator reference is resolved to its name and cached by row seq. Every row is then compared
 * against that cache, excluding itself. A clash is reported from both sides, so two rows with the
 * same name give two messages. The shared instance keeps the cache in a field, hence the
 * synchronized execute.
 */
package kd.ai.chatbi.opplugin.validator.handler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.GeneralValResultInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;

public class TopicValidatorStrategy implements ValidatorStrategy{

    public static final String INDEXNAME = "indexname";
    private Map<String, String> indexNameMap = new HashMap<>(16);

    @Override
    public synchronized GeneralValResultInfo execute(String formId, ExtendedDataEntity extend) {
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
        DynamicObject billObj = extend.getDataEntity();
        DynamicObjectCollection collection = billObj.getDynamicObjectCollection("entryentity");
        // Cleared on each call, because the same instance serves every save of this form.
        indexNameMap.clear();
        cacheIndexNames(collection);
        List<String> msgList = new LinkedList<>();
        for (DynamicObject synCollEntry : collection) {
            String seq = synCollEntry.getString("seq");
            DynamicObject indexName = synCollEntry.getDynamicObject("indexname");
            // Rows without an indicator were also left out of the cache, so they take no part in
            // the check.
            if (indexName == null) {
                continue;
            }
            String name = indexName.getString("name");
            if (indexNameMap.size()>1) {
                List<String> keysWithSameValue = indexNameMap.entrySet().stream()
                        .filter(entry -> entry.getValue().equals(name))
                        .filter(entry -> !entry.getKey().equals(seq))
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toList());
                if (!keysWithSameValue.isEmpty()) {
                    // The other row is named first and the current row second: with rows 2 and 5
                    // equal, row 2 yields "5, 2" and row 5 yields "2, 5". When three or more rows
                    // share a name, only the first other match is named.
                    msgList.add(String.format(ResManager.loadKDString("第%1$s行、第%2$s行的指标名称【%3$s】相同，请确保指标名称唯一性。", "CbiTopicPlugin_1", "ai-gai-cbi", new Object[0]), keysWithSameValue.get(0) ,seq, name));
                }
            }
        }
        valResultInfo.setListValResult(msgList);
        return valResultInfo;
    }


    /**
     * 缓存指标名称
     * @param collection 数据集合
     */
    private void cacheIndexNames(DynamicObjectCollection collection) {
        for (DynamicObject synCollEntry : collection) {
            String seq = synCollEntry.getString("seq");
            DynamicObject index = synCollEntry.getDynamicObject(INDEXNAME);
            // Rows missing a seq or an indicator are not cached, so they are never reported as
            // duplicates of another row.
            if(ObjectUtils.isEmpty(seq) || ObjectUtils.isEmpty(index)){
                continue;
            }
            String name = index.getString("name");
            indexNameMap.put(seq, name);
        }
    }
}
