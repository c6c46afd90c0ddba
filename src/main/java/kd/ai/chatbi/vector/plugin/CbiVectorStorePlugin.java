/*
 * Adds display details to vector search results after retrieval and leaves chunks unchanged before
 * storage. postSearch looks up the knowledge record for the first result's knowledge id and picks
 * an enrichment method from that record's type. Each method writes a JSON string into the chunk's
 * extendContent, built from the TopicVO held in CBIConstant.TOPIC_THREADLOCAL. That thread-local
 * topic must be set on the calling thread before postSearch runs for any of the five handled
 * types.
 */
package kd.ai.chatbi.vector.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.Knowledge;
import kd.ai.chatbi.common.enums.ThemeTypeEnum;
import kd.ai.chatbi.common.enums.VectorTypeEnum;
import kd.ai.chatbi.common.vo.DataSetVO;
import kd.ai.chatbi.common.vo.FieldVO;
import kd.ai.chatbi.common.vo.ShowConfigVO;
import kd.ai.chatbi.common.vo.TopicVO;
import kd.ai.chatbi.recallengine.vector.entity.Chunk;
import kd.ai.chatbi.recallengine.vector.entity.VectorChunk;
import kd.ai.chatbi.recallengine.vector.entity.VectorResult;
import kd.ai.chatbi.recallengine.vector.plugin.VectorStorePlugin;
import kd.ai.chatbi.service.SearchService;
import kd.ai.chatbi.service.TopicService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.util.CollectionUtils;

public class CbiVectorStorePlugin implements VectorStorePlugin {


    @Override
    public List<VectorResult> postSearch(List<VectorResult> results) {
        // A null or empty list is returned as is. The knowledge id comes from the first result
        // only, so the whole list is enriched as if it came from that one knowledge entry.
        if (CollectionUtils.isEmpty(results)) return results;
        Long kid = results.get(0).getChunk().getKnowledgeId();
        SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");
        Knowledge knowledge = searchService.queryKnowledgeById(kid);
        // When the knowledge is not found, or its type matches none of the branches below, the
        // results come back without extendContent.
        if(null == knowledge) return results;

        String type = knowledge.getType();
        if (VectorTypeEnum.metric.name().equals(type)) {
            setMetricInfo(results);
        } else if (VectorTypeEnum.dimension.name().equals(type)) {
            setDimension(results, knowledge);
        } else if (VectorTypeEnum.business.name().equals(type)) {
            setBusinessInfo(results);
        } else if (VectorTypeEnum.caseSet.name().equals(type)) {
            setCaseSetInfo(results);
        } else if (VectorTypeEnum.showConfig.name().equals(type)) {
            setShowConfigInfo(results);
        }
        return results;
    }

    @Override
    public List<VectorChunk> preStore(List<VectorChunk> vectorChunks) {
        // Storage needs no preparation here, so the same list is handed back.
        return vectorChunks;
    }



    /**
     * Builds a map from each topic dataset to its metric fields. Each result is then matched by
     * the third underscore-separated part of its chunk id, so an id like "a_b_17" matches the
     * field whose id parses to 17. The dataset name and id of the first match go into the chunk.
     * Because the map is a HashMap, datasets are searched in no set order.
     */
    private static void setMetricInfo(List<VectorResult> results){
        TopicVO topicVO = CBIConstant.TOPIC_THREADLOCAL.get();

        Map<DataSetVO, List<FieldVO>> dsMap = new HashMap<>();

        // A single-dataset topic already carries its fields, which are all tied to its first
        // dataset. Other schemes query the fields of each dataset from TopicService, one call per
        // dataset.
        if (ThemeTypeEnum.SINGELDATASET.getCode().equals(topicVO.getScheme())){
            dsMap.put(topicVO.getDataSets().get(0), topicVO.getFields().stream().filter(FieldVO::isMetric).collect(Collectors.toList()));
        }else{
            TopicService topicService = (TopicService)ServiceFactory.getService("TopicService");
            for (DataSetVO dataSet : topicVO.getDataSets()){
                List<FieldVO> fieldVOs = topicService.queryFields(topicVO.getId(), topicVO.getScheme(), dataSet.getDataSetId())
                        .stream().filter(FieldVO::isMetric).collect(Collectors.toList());
                dsMap.put(dataSet, fieldVOs);
            }
        }

        results.forEach(v -> {
            Chunk chunk = v.getChunk();
            String[] ids = v.getChunk().getId().split("_");

            for (Map.Entry<DataSetVO, List<FieldVO>> dsm : dsMap.entrySet()){
                boolean breakFlag = false;
                for (FieldVO field : dsm.getValue()){
                    // Both sides are parsed as long. A non-numeric id segment or field id throws
                    // NumberFormatException, which leaves postSearch.
                    if (Long.parseLong(ids[2]) != Long.parseLong(field.getId())){
                        continue;
                    }

                    DataSetVO dataSetVO = dsm.getKey();
                    JSONObject extendContent = new JSONObject();
                    extendContent.put("sourceContent",field.getShowName());
                    extendContent.put("dataSetId",dataSetVO.getDataSetId());
                    extendContent.put("dataSetName",dataSetVO.getDataSetName());
                    chunk.setExtendContent(extendContent.toJSONString());
                    // The flag also ends the dataset loop, so only the first matching field is
                    // written for a chunk.
                    breakFlag = true;
                    break;
                }

                if (breakFlag){
                    break;
                }
            }
        });
    }

    /**
     * Every result gets the same sourceContent, taken from the topic field whose code equals the
     * knowledge's field code. String.valueOf turns a null code into the text "null". When no field
     * matches, an empty FieldVO is used, so its default show name is written.
     */
    private static void setDimension(List<VectorResult> results,Knowledge knowledge){
        TopicVO topicVO = CBIConstant.TOPIC_THREADLOCAL.get();

        String fieldCode = String.valueOf(knowledge.getFieldCode());
        FieldVO field = topicVO.getFields().stream().filter(f -> f.getFieldCode().equals(fieldCode)).findFirst().orElseGet(FieldVO::new);

        results.forEach(v -> {
            JSONObject extendContent = new JSONObject();
            extendContent.put("sourceContent",field.getShowName());
            v.getChunk().setExtendContent(extendContent.toJSONString());
        });
    }


    /**
     * Matches the chunk id's third part against each business entry's "id". That id goes through
     * String.valueOf before parsing, so numeric and text ids both work. There is no break, so when
     * several entries share an id, the last one overwrites the others.
     */
    private static void setBusinessInfo(List<VectorResult> results){
        TopicVO topicVO = CBIConstant.TOPIC_THREADLOCAL.get();

        results.forEach(v -> {
            Chunk chunk = v.getChunk();
            String[] ids = v.getChunk().getId().split("_");
            for (Map<String, Object> business : topicVO.getBusinesss()){
                if (Long.parseLong(ids[2]) == Long.parseLong(String.valueOf(business.get("id")))){
                    JSONObject extendContent = new JSONObject();
                    extendContent.put("id",business.get("id"));
                    extendContent.put("name",business.get("name"));
                    extendContent.put("synonym",business.get("synonym"));
                    extendContent.put("desc",business.get("desc"));
                    chunk.setExtendContent(extendContent.toJSONString());
                }
            }
        });
    }


    /**
     * Same matching as for business entries, but copies a case set's question and expected SQL.
     * With duplicate ids, the last case set wins.
     */
    private static void setCaseSetInfo(List<VectorResult> results){
        TopicVO topicVO = CBIConstant.TOPIC_THREADLOCAL.get();

        results.forEach(v -> {
            Chunk chunk = v.getChunk();
            String[] ids = v.getChunk().getId().split("_");
            for (Map<String, Object> caseSetMap : topicVO.getCaseSets()){
                if (Long.parseLong(ids[2]) == Long.parseLong(String.valueOf(caseSetMap.get("id")))){
                    JSONObject extendContent = new JSONObject();
                    extendContent.put("id",caseSetMap.get("id"));
                    extendContent.put("question",caseSetMap.get("question"));
                    extendContent.put("expectedsql",caseSetMap.get("expectedsql"));
                    chunk.setExtendContent(extendContent.toJSONString());
                }
            }
        });
    }

    /**
     * Compares the parsed id directly with each show config's id and copies its id, name and short
     * name. With duplicate ids, the last match wins.
     */
    private static void setShowConfigInfo(List<VectorResult> results){
        TopicVO topicVO = CBIConstant.TOPIC_THREADLOCAL.get();
        results.forEach(v -> {
            Chunk chunk = v.getChunk();
            String[] ids = v.getChunk().getId().split("_");
            for (ShowConfigVO showConfigVO : topicVO.getShowConfigs()){
                if (Long.parseLong(ids[2]) == showConfigVO.getId()){
                    JSONObject extendContent = new JSONObject();
                    extendContent.put("id",showConfigVO.getId());
                    extendContent.put("name",showConfigVO.getName());
                    extendContent.put("shortName",showConfigVO.getShortName());
                    chunk.setExtendContent(extendContent.toJSONString());
                }
            }
        });
    }

}
