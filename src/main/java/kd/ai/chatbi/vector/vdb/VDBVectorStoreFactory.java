/*
 * Hands out one cached VDBVectorStoreService per account, embedding dimension and model name. Each
 * service is built on the platform's default VDB client and gets a CbiVectorStorePlugin, so its
 * searches are enriched by that plugin.
 */
package kd.ai.chatbi.vector.vdb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.chatbi.recallengine.vector.embedding.EmbeddingModel;
import kd.ai.chatbi.recallengine.vector.vdb.VDBClientWrapper;
import kd.ai.chatbi.recallengine.vector.vdb.VDBVectorStoreService;
import kd.ai.chatbi.utils.SystemPropertyUtils;
import kd.ai.chatbi.vector.plugin.CbiVectorStorePlugin;
import kd.ai.vdb.VDBManager;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

public class VDBVectorStoreFactory {

    private static final Map<String, VDBVectorStoreService> storeMap = new ConcurrentHashMap<>();

    public static VDBVectorStoreService create(EmbeddingModel embeddingModel) {
        // The tenant property is checked on every call, before the cache, so a cached store is
        // also refused once the setting is empty.
        if (StringUtils.isEmpty(SystemPropertyUtils.getPropertyByTenant("ai.vdb.default"))) {
            throw new KDBizException("ai default vdb config is null");
        }
        // For example, account "100", dimension 1024 and model "m" give the key "100_1024_m".
        String key = RequestContext.get().getAccountId() + "_" + embeddingModel.getDimension() + "_" + embeddingModel.getModelName();
        // computeIfAbsent builds at most one service per key, even when threads call at the same
        // time.
        return storeMap.computeIfAbsent(key, k -> {
            VDBVectorStoreService vdbVectorStoreService = new VDBVectorStoreService(embeddingModel,
                    new VDBClientWrapper(VDBManager.getDefaultClient(), embeddingModel.getDimension(), embeddingModel.getModelName()));
            vdbVectorStoreService.addVectorStorePlugin(new CbiVectorStorePlugin());
            return vdbVectorStoreService;
        });
    }
}
