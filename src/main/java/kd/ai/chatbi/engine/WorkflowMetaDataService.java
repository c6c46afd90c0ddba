/*
 * Caches each workflow's definition, parsed from YAML into a JSONObject, and an index of its graph
 * nodes by node id, both held in LocalCacheUtil under separate keys per workflow id.
 * getAllNodeDatas builds its index from getWorkflowData, which resolves content through
 * WorkflowManagerService and falls back to a YAML resource loaded through FlowEngine's class when
 * that content is blank. clearMetaDataCache drops both entries for one workflow so the next read
 * rebuilds them from current content.
 */
package kd.ai.chatbi.engine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.utils.YmlFormatUtil;
import kd.ai.chatbi.flowengine.api.FlowEngine;
import kd.ai.chatbi.utils.LocalCacheUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WorkflowMetaDataService {
    private static final String WORKFLOW_METADATA_CACHE_KEY = "workflow_metadata_cache_key";
    private static final String WORKFLOW_METADATA_NODES_CACHE_KEY = "workflow_metadata_nodes_cache_key";

    private static final Log logger = LogFactory.getLog(WorkflowMetaDataService.class);

    public static JSONObject getWorkflowData(String workflowId) {
        JSONObject workflowObject = (JSONObject) LocalCacheUtil.getCacheByKey(WORKFLOW_METADATA_CACHE_KEY, workflowId);
        // A missing or empty cached object counts as a miss, so an empty parse result is parsed
        // again on every call rather than served from the cache.
        if (workflowObject == null || workflowObject.isEmpty()) {
            String workflowContent = getWorkflowContent(workflowId);
            workflowObject = YmlFormatUtil.convertYamlStringToJson(workflowContent);
            LocalCacheUtil.setCacheByKey(WORKFLOW_METADATA_CACHE_KEY, workflowId, workflowObject);
        }
        return workflowObject;
    }

    public static Map<String, JSONObject> getAllNodeDatas(String workflowId) {
        Map<String, JSONObject> map = (Map<String, JSONObject>)LocalCacheUtil.getCacheByKey(WORKFLOW_METADATA_NODES_CACHE_KEY, workflowId);
        if (map == null || map.isEmpty()) {
            map = new HashMap<>(64);
            JSONObject workflowData = getWorkflowData(workflowId);
            if (!workflowData.isEmpty()) {
                // Expects the nodes array at workflow.graph.nodes; each node object is stored
                // under its id, and a later node with the same id replaces an earlier one.
                JSONArray jsonArray = workflowData.getJSONObject("workflow")
                        .getJSONObject("graph")
                        .getJSONArray("nodes");
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    map.put(jsonObject.getString("id"), jsonObject);
                }
                // An empty index is not cached, so it is rebuilt on the next call.
                if (!map.isEmpty()) {
                    LocalCacheUtil.setCacheByKey(WORKFLOW_METADATA_NODES_CACHE_KEY, workflowId, map);
                }
            }
        }
        return map;
    }

    private static String getWorkflowContent(String workflowId) {
        String content = WorkflowManagerService.getWorkflowContentByWorkflowId(workflowId);
        // Blank stored content falls back to the bundled resource, which is the same file whatever
        // the workflow id.
        if(StringUtils.isBlank(content)){
            content = getFromSourceFile(workflowId);
        }
        return content;
    }

    private static String getFromSourceFile(String workflowId) {
        final String difyYamlFile = "/dev-标品-改造dify-查数-宽表方案2.yml";
        // The path starts with a slash, so it resolves from the classpath root rather than
        // relative to FlowEngine's package.
        InputStream resourceStream = FlowEngine.class.getResourceAsStream(difyYamlFile);
        if(resourceStream!=null){
            try (InputStream inputStream = resourceStream;
                 BufferedReader reader = new BufferedReader(
                         new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                StringBuilder content = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line is re-joined with a newline, so the result ends with one even if
                    // the file does not.
                    content.append(line).append("\n");
                }
                return content.toString();
            } catch (IOException e) {
                logger.error("load difyYamlFile from database error: " + e.getMessage(), e);
                // A read failure and a missing resource both surface as RuntimeException, which
                // propagates out of getWorkflowData before anything is cached.
                throw new RuntimeException(e);
            }
        }else {
            throw new RuntimeException("Resource not found: " + difyYamlFile);
        }
    }


    public static void clearMetaDataCache(String workflowId) {
        // Cache errors are logged, not thrown, so clearing does not fail the caller.
        try {
            LocalCacheUtil.removeCacheByKey(WORKFLOW_METADATA_CACHE_KEY, workflowId);
            LocalCacheUtil.removeCacheByKey(WORKFLOW_METADATA_NODES_CACHE_KEY, workflowId);
        } catch (Exception e) {
            logger.error("clearMetaDataCache error: " + e.getMessage(), e);
        }
    }


}
