/*
 * Tracks the current user's agreement to legal documents. The current rows of both entities carry
 * ishistorical "A". checkPrivacyPolicyState compares the user's current agreements with the
 * current documents that need consent, and reports those never signed or signed at another
 * version. signPrivacyPolicy demotes each earlier agreement for a code to "B" and saves a fresh
 * record, all in one transaction. Both the check and getPrivacyPolicy return document maps built
 * by genPrivacyPolicys, sorted by order.
 */
package kd.ai.chatbi.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class PrivacyManagementService {

    /**
     * Entity holding one agreement record per user and document code.
     */
    private static final String CHATBI_PRIVACY_AGREEMENT = "chatbi_privacy_agreement";
    private static final Log logger = LogFactory.getLog(PrivacyManagementService.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public static PrivacyManagementService getInstance() {
        // The instance comes from ServiceFactory by name rather than being constructed directly.
        return (PrivacyManagementService) ServiceFactory.getService("PrivacyManagementService");
    }

    /**
     * The result has two keys: "hadSign", a boolean, and "update", the list of document maps the
     * user still needs to agree to.
     */
    public Map<String, Object> checkPrivacyPolicyState(String codes) {
        Map<String, Object> result = new HashMap<>(2);
        codes.split(",");

        // Only current documents flagged as needing user agreement take part in the check.
        QFilter versionQFiter = new QFilter("code", "is not null", null).and(new QFilter("ishistorical", "=", "A")).and(new QFilter("needuseragree", "=", "1"));
        DynamicObjectCollection lds = QueryServiceHelper.query(CHATBI_LEGAL_DOCUMENT, "name, code, version, url, needuseragree, ishistorical, order", new QFilter[]{versionQFiter});

        // 将 lds 中的所有 code 转换为集合
        Set<String> allLegalDocuments = lds.stream()
                .map(dynamicObject -> dynamicObject.getString("code"))
                .collect(Collectors.toSet());

        // 存储所有的 code 和 version 的合并键的集合
        Set<String> legalKetSet = lds.stream().map(dynamicObject -> {
            // The composite "code::version" key counts an agreement only when it matches the
            // document's current version. For example, the key "privacy::v1" is absent when the
            // document "privacy" is now at v2.
            return dynamicObject.getString("code") + "::" + dynamicObject.getString("version");
        }).collect(Collectors.toSet());

        RequestContext rc = RequestContext.get();
        long currUserId = rc.getCurrUserId();

        // Only the user's current agreement records are compared; demoted "B" rows are ignored.
        QFilter qFilter = new QFilter("createrfield", "=", currUserId).and(new QFilter("ishistorical", "=", "A"));
        DynamicObjectCollection privacyAgreementCollection = QueryServiceHelper.query(CHATBI_PRIVACY_AGREEMENT, "legaldocument, code, privacystatus, version", new QFilter[]{qFilter});

        // 在 legalKetSet 中存在的，并且 privacyagreement 中的 privacystatus 是 1
        Set<String> resultCode = privacyAgreementCollection.stream()
                .filter(dynamicObject -> dynamicObject.getString("privacystatus").equals("1"))
                .filter(dynamicObject -> legalKetSet.contains(dynamicObject.getString("code") + "::" + dynamicObject.getString("version")))
                .map(dynamicObject -> dynamicObject.getString("code"))
                .collect(Collectors.toSet());

        // 在 allLegalDocuments 中存在的，并且 privacyagreement 中的 privacystatus 是 1
        Set<String> hadSign = privacyAgreementCollection.stream()
                .filter(dynamicObject -> dynamicObject.getString("privacystatus").equals("1"))
                .filter(dynamicObject -> allLegalDocuments.contains(dynamicObject.getString("code")))
                .map(dynamicObject -> dynamicObject.getString("code"))
                .collect(Collectors.toSet());

        // 均为空，说明还没有签署
        if (resultCode.isEmpty() && hadSign.isEmpty()) {
            // No agreed record matches any current document at all. This branch also covers the
            // case of no documents needing agreement, which yields hadSign false.
            result.put("hadSign", false);
            result.put("update", Collections.emptyList());
        } else {
            // 如果 resultCode 包含了所有的 allLegalDocuments，说明已经都签过
            boolean isMatch =  resultCode.containsAll(allLegalDocuments);
            if (!isMatch) {
                // The codes found here are mapped back to their document rows so that the caller
                // receives full document maps.
                Set<String> mismatchCodes = getMismatchCodes(privacyAgreementCollection, lds);
                List<Map<String, Object>> maps = genMissingPrivacyPolicy(lds, mismatchCodes);
                result.put("hadSign", false);
                result.put("update", maps);
            } else {
                result.put("hadSign", true);
                result.put("update", Collections.emptyList());
            }
        }

        return result;
    }

    private List<Map<String, Object>> genMissingPrivacyPolicy(DynamicObjectCollection lds, Set<String> mismatchCodes) {
        List<DynamicObject> docList = lds.stream().filter(m -> mismatchCodes.contains(m.getString("code"))).collect(Collectors.toList());
        // The filtered rows are wrapped in a collection of the same type and parent so that
        // genPrivacyPolicys can sort and map them.
        DynamicObjectCollection collection = new DynamicObjectCollection(lds.getDynamicObjectType(), lds.getParent(), docList);
        return genPrivacyPolicys(collection);
    }

    /**
     * Returns the codes whose agreed version differs from the document's version, plus the
     * document codes with no agreed record. Collectors.toMap throws IllegalStateException if two
     * current documents share a code.
     */
    private Set<String> getMismatchCodes(DynamicObjectCollection privacyPolicys, DynamicObjectCollection legalDocuments) {
        // 构建 legal_document 中的 code -> version 映射关系
        Map<String, String> legalMap = legalDocuments.stream()
                .collect(Collectors.toMap(
                        m -> (String) m.getString("code"),  // 法律文件的 code
                        m -> (String) m.getString("version")  // 法律文件的 version
                ));

        // 找出 privacypolicy 中的 code 和 version 与 legal_document 中的 version 不同的记录
        Set<String> mismatchCodes = privacyPolicys.stream()
                .filter(m -> m.getString("privacystatus").equals("1"))  // 只处理 privacystatus 为 1 的记录
                .filter(m -> {
                    String code = m.getString("code");  // privacypolicy 中的 code
                    String version = m.getString("version");  // privacypolicy 中的 version
                    // Agreements for codes that are not among the current documents are skipped by
                    // the containsKey test.
                    return legalMap.containsKey(code) && !version.equals(legalMap.get(code)); // 判断是否匹配
                })
                .map(m -> (String) m.get("code"))  // 提取 code
                .collect(Collectors.toSet());  // 收集不匹配的 code

        // 收集 privacypolicy 中已有的所有 code
        Set<String> privacyCodes = privacyPolicys.stream()
                .filter(m -> m.getString("privacystatus").equals("1"))  // 只处理 privacystatus 为 1 的记录
                .map(m -> m.getString("code"))
                .collect(Collectors.toSet());

        // 找出 legalDocuments 中有 code 但 privacypolicy 中没有的
        Set<String> missingCodes = legalMap.keySet().stream()
                .filter(code -> !privacyCodes.contains(code))
                .collect(Collectors.toSet());

        // 合并不匹配的 code 和 缺失的 code
        mismatchCodes.addAll(missingCodes);

        return mismatchCodes;
    }


    /**
     * 签署隐私政策
     *
     * @param params 包含签署的隐私政策和用户操作数据
     * @return 是否成功签署隐私政策
     */
    public boolean signPrivacyPolicy(Map<String, Object> params) {
        // 从params中获取签署内容
        Boolean isAgree = (Boolean) params.get("isAgree");
        // Jackson's convertValue turns the raw request value into typed maps. isAgree must be
        // present, because it is unboxed into the boolean parameter.
        List<Map<String, Object>> privacyPolicys = objectMapper.convertValue(params.get("privacyPolicys"), new TypeReference<List<Map<String, Object>>>(){});
        return signPrivacy(privacyPolicys, isAgree);
    }

    /**
     * 签署隐私政策并处理数据库更新
     *
     * @param privacyPolicys 隐私政策列表
     * @param isAgree        用户是否同意
     * @return 是否成功签署
     */
    private boolean signPrivacy(List<Map<String, Object>> privacyPolicys, boolean isAgree) {
        // 获取当前请求上下文中的用户ID
        RequestContext rc = RequestContext.get();
        // A disabled user gets false, and nothing is written.
        long currUserId = rc.getCurrUserId();

        // 检查当前用户是否有效
        boolean userEnable = UserServiceHelper.isUserEnable(currUserId);

        if (!userEnable) {
            return false;
        }

        // 开始事务处理
        try (TXHandle tx = TX.required("SignPrivacyPolicy")) {
            // The demotions and the new records share one transaction, so a failure leaves
            // neither.
            try {
                // 用于存储新生成的数据
                List<DynamicObject> dynamicObjects = new ArrayList<>(8);

                // 遍历所有隐私政策
                for (Map<String, Object> privacyPolicy : privacyPolicys) {
                    // 生成唯一ID
                    long id = ID.genLongId();
                    // 查询是否存在该用户的隐私协议记录
                    QFilter userQFilter = new QFilter("createrfield", "=", currUserId);
                    // The lookup uses the code sent by the client to find this user's current
                    // record for that document.
                    QFilter codeQFilter = new QFilter("code", "=", privacyPolicy.get("code"));
                    QFilter statusQFilter = new QFilter("ishistorical", "=", "A");
                    QFilter qFilter = userQFilter.and(codeQFilter).and(statusQFilter);

                    // 加载现有的隐私协议
                    DynamicObject old = BusinessDataServiceHelper.loadSingle(CHATBI_PRIVACY_AGREEMENT, new QFilter[]{qFilter});
                    // 如果已存在隐私协议，标记为历史数据并保存
                    if (old != null) {
                        // The old record is marked historical before the new current record is
                        // saved, so the superseded agreement for this code is no longer current.
                        old.set("ishistorical", "B");
                        SaveServiceHelper.update(old);
                    }

                    // 创建新的隐私协议DynamicObject
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(CHATBI_PRIVACY_AGREEMENT);
                    // Server-side fields are set first. The copy loop below cannot overwrite them,
                    // because isSystemField skips those keys.
                    dynamicObject.set("id", id);
                    dynamicObject.set("ishistorical", "A");
                    dynamicObject.set("createrfield", currUserId);
                    dynamicObject.set("privacystatus", isAgree ? "1" : "0");
                    dynamicObject.set("opertime", new Date());

                    // 遍历隐私政策中的其他字段并设置
                    privacyPolicy.forEach((key, value) -> {
                        // The client's "name" value is stored as legaldocument. A client key
                        // literally named "legaldocument" is ignored, since that key counts as a
                        // system field.
                        if (key.equals("name")) {
                            dynamicObject.set("legaldocument", value);
                        } else if (!isSystemField(key)) {
                            dynamicObject.set(key, value);
                        }
                    });

                    // 将新创建的隐私协议加入列表
                    dynamicObjects.add(dynamicObject);
                }

                // 批量保存所有的隐私协议
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            } catch (Throwable e) {
                // 捕获异常并回滚事务
                tx.markRollback();
                // 记录错误日志
                logger.error("SignPrivacyPolicyFailed: {}", e.getMessage());
                // The transaction is marked for rollback and the exception is rethrown, so every
                // change in the batch is undone and the caller still sees the failure.
                throw e;
            }
        }

        // 如果成功，返回true
        return true;
    }

    private static boolean isSystemField(String key) {
        // Keys the server fills itself; any client-supplied values for them are dropped when
        // copying the policy map.
        return "id".equals(key) || "ishistorical".equals(key) || "createrfield".equals(key)
                || "privacystatus".equals(key) || "opertime".equals(key) || "legaldocument".equals(key);
    }

    /**
     * Entity holding the legal documents, one current row per version marked "A".
     */
    private static final String CHATBI_LEGAL_DOCUMENT = "chatbi_legal_document";

    /**
     * 获取隐私政策文档
     * 查询不同政策文档，过滤公共政策文档和可用的文档，按政策顺序排序，组成结构返回
     * @return 隐私政策文档列表
     */
    public List<Map<String, Object>> getPrivacyPolicy() {
        // Unlike the check, this lists every current document, including those that need no
        // agreement.
        QFilter qFilter = new QFilter("code", "is not null", null).and(new QFilter("ishistorical", "=", "A"));
        DynamicObjectCollection legalDocuments = QueryServiceHelper.query(CHATBI_LEGAL_DOCUMENT, "name, code, version, url, needuseragree, ishistorical, order", new QFilter[]{qFilter});
        return genPrivacyPolicys(legalDocuments);
    }

    private List<Map<String, Object>> genPrivacyPolicys(DynamicObjectCollection legalDocuments) {
        // Sorts the given collection in place by ascending order, so the caller's collection is
        // reordered too.
        legalDocuments.sort(Comparator.comparingInt(o -> o.getInt("order")));
        return legalDocuments.stream().map(dynamicObject -> {
            Map<String, Object> map = new HashMap<>(4);
            map.put("name", dynamicObject.getString("name"));
            map.put("code", dynamicObject.getString("code"));
            map.put("version", dynamicObject.getString("version"));
            map.put("url", dynamicObject.getString("url"));
            // needuseragree is read as a boolean, unlike the string-valued flag used in the
            // check's filter.
            map.put("needuseragree", dynamicObject.getBoolean("needuseragree"));
            return map;
        }).collect(Collectors.toList());
    }
}
