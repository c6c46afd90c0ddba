/*
 * Decides whether the current user may use ChatBI for a given business object and record, and
 * throws a business exception when not. checkLic is the entry point: when the cbi_on_lic_check
 * setting is true it calls checkLicData. checkLicData looks up the license groups bound to the app
 * and an object key built from the code and ID, refreshing them through a config service loaded by
 * reflection when the cached list is empty. With bound groups, membership in any one of them is
 * enough; without them it tries the ChatBI runtime group, then a 6.0 product version, then a host
 * whitelist, then a gray-release check called by reflection. Outcomes travel as LicenseResult
 * values with error codes, and group names are looked up to fill the denial message.
 */
package kd.ai.chatbi.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.exception.CbiExceptionUtil;
import kd.ai.chatbi.common.vo.LicenseResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * @description: ChatBI 平台许可帮助类
 */
public class CBILicenseHelper {

    private static final Log logger = LogFactory.getLog(CBILicenseHelper.class);
    /**
     * ChatBI的应用ID
     */
    public static final String CHATBI_APP_ID = "4YHPIZG2O4NR";
    /**
     * 数据智能体的编码
     */
    public static final String AGENT_CODE = "cbi_agent";


    /**
     * ChatBI 预置许可控制清单编码
     */
    public static final String AI_CHATBI_GROUP_NUM = "AI_CHATBI";

    /**
     * ChatBI 预置许可控制清单ID
     */
    public static final long AI_CHATBI_GROUP_ID = 2224109439450102784L;

    /**
     * Resolved by name at runtime through TypesContainer; its getLatestLicenseConfig method is
     * called by reflection when the cached group list is empty.
     */
    private static final String LICENSE_CONFIG_CLASSNAME = "kd.bos.license.util.LicenseConfigUtil";

    /**
     * Looked up the same way as the config class; its checkGrayLicense method is the last fallback
     * in checkLicData.
     */
    private static final String GRAY_SERVIC_CLASSNAME = "kd.bos.servicehelper.license.LicenseGrayServiceHelper";

    /**
     * 可以使用ChatBI 的域名白名单
     */
    private static final List<String> HOST_WHITE_LIST = Collections.singletonList("https://cbi.example/");

    /**
     * 检查许可
     *
     * @param bizObjCode 业务单据编码
     * @param bizId      数据ID
     * @return 检查结果
     */
    public static boolean checkLic(String bizObjCode, Long bizId) {
        // Any exception, including the KDBizException thrown below for a denied result, is logged
        // with the code and ID and then rethrown unchanged.
        try {
            // 是否进行许可验证的开关，默认为false，需要进行配置
            boolean onLicCheck = Boolean.parseBoolean(ChatBiConfig.getConfigValue("cbi_on_lic_check", "false"));
            // With the setting absent or any value other than true (case ignored), every call
            // passes without contacting the license service.
            if (!onLicCheck) {
                return true;
            }
            LicenseResult licenseResult = checkLicData(bizObjCode, bizId);
            // A null result counts as allowed; only an explicit denial throws, carrying the
            // result's error code.
            if (licenseResult != null && !licenseResult.isHasLicense()) {
                throw new KDBizException(licenseResult.getErrorCode());
            }
            return true;
        } catch (Exception e) {
            logger.error("【ChatBI 平台许可】检查异常，业务单据编码:{},数据ID:{},errMsg:{}", bizObjCode, bizId, e.getMessage(), e);
            throw e;
        }
    }


    /**
     * 检查当前用户对业务数据的许可
     *
     * @param bizObjCode 业务单据编码
     * @param bizId      数据ID
     * @return 许可检查结果
     */
    private static LicenseResult checkLicData(String bizObjCode, Long bizId) {
        try {
            String version = LicenseServiceHelper.getProductVersion();
            logger.info("【ChatBI 平台许可】检查开始，许可版本：{},业务单据编码：{},数据ID:{}", version, bizObjCode, bizId);
            // Groups are bound per object key, so for code "bos_user" and ID 123 the key is
            // "bos_user-123".
            String bizObjId = buildBizObjID(bizObjCode, bizId);
            long currUserId = RequestContext.get().getCurrUserId();
            // 控制清单绑定的许可分组
            LicenseGroupCtrl licenseGroupCtrl = LicenseCache.getLicenseGroupCtrl(CHATBI_APP_ID, bizObjId);
            // These are the groups bound in the cached configuration for the current version; an
            // empty set triggers the lookup of the latest configuration below.
            Set<Long> useAppGroupIds = licenseGroupCtrl.getCurVersionGroups();
            logger.info("【ChatBI 平台许可】当前许可版本：{},业务单据编码：{},数据ID:{}，控制清单绑定许可分组IDS:{}", version, bizObjCode, bizId, JSONObject.toJSONString(useAppGroupIds));
            int useSize = useAppGroupIds.size();
            if (useSize == 0) {
                try {
                    logger.info("【ChatBI 平台许可】查询最新版本许可控制清单开始,业务单据编码：{},数据ID:{}", bizObjCode, bizId);
                    Object licenseGroupCtrlService = TypesContainer.getOrRegisterSingletonInstance(LICENSE_CONFIG_CLASSNAME);
                    if (licenseGroupCtrlService != null) {
                        Method checkLicenseGroup = licenseGroupCtrlService.getClass().getMethod("getLatestLicenseConfig", String.class);
                        // The config service is keyed by the app ID and object key joined with no
                        // separator.
                        String key = CHATBI_APP_ID + bizObjId;
                        String licenseGroupResult = (String) checkLicenseGroup.invoke(licenseGroupCtrlService, key);
                        logger.info("查询最新分组结果：{}", licenseGroupResult);
                        licenseGroupCtrl = getLatestLicenseGroupCtrl(licenseGroupResult);
                        // From here on the groups come from the parsed latest configuration, so
                        // useSize reflects that list.
                        useAppGroupIds = licenseGroupCtrl.getLatestVersionGroups();
                        useSize = useAppGroupIds.size();
                        logger.info("【ChatBI 平台许可】查询最新版本许可控制清单结束,业务单据编码：{},数据ID:{}，控制清单绑定许可分组IDS:{}", bizObjCode, bizId, JSONObject.toJSONString(useAppGroupIds));
                    }
                } catch (Exception error) {
                    logger.error("【ChatBI 平台许可】查询最新版本许可控制清单异常，业务单据编码:{},bizId:{},errMsg:{}", bizObjCode, bizId, error.getMessage(), error);
                    // Any failure of the reflective lookup, including a malformed configuration
                    // string, resets useSize so the fallback chain below runs instead.
                    useSize = 0;
                }
            }
            // Default outcome, replaced by whichever branch below applies.
            LicenseResult licenseResult = LicenseResult.fail(CbiExceptionUtil.buildErr(CBIErrorEnum.NO_CHATBI_LICENSE_ERR));
            if (useSize > 0) {
                //检查是否有某个控制清单许可
                boolean use = false;
                // The user needs membership in at least one bound group; the loop does not stop
                // early, so every group is queried.
                for (Long groupId : useAppGroupIds) {
                    LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(currUserId, groupId);
                    Boolean hasLicense = licenseCheckResult.getHasLicense();
                    if (hasLicense) {
                        use = true;
                    }
                }
                if (!use) {
                    // Builds the group-name list for the denial message. For groups named A, B and
                    // C the text becomes "A、B、C" followed by the localized "one of them" suffix,
                    // while a single group yields just its name; empty names other than the last
                    // are left out and do not set the suffix flag.
                    int count = 1;
                    boolean hasNoMultiLicence = false;
                    StringBuilder msg = new StringBuilder();
                    // 当有多个许可控制清单,进行分隔
                    for (Long groupId : useAppGroupIds) {
                        // A group ID with no lic_group record throws here, and the outer catch
                        // returns a failure carrying that error.
                        String licName = getLicNameById(groupId);
                        if (count == useSize) {
                            msg.append(licName);
                            // 其中一个清单存在中存在不为空的情况下才进行拼接
                            if (useSize > 1 && hasNoMultiLicence) {
                                String message = ResManager.loadKDString("其中一个", "GPTLicenseHelper_3", "ai-chatbi");
                                msg.append(message);
                            }
                        } else if (StringUtils.isNotEmpty(licName)) {
                            // 进行分隔
                            msg.append(licName).append('、');
                            // 这种情况下只有当名称都不为空的情况下才会拼接
                            hasNoMultiLicence = true;
                        }
                        count++;
                    }
                    ErrorCode errorCode = CbiExceptionUtil.buildExtMsgErr(CBIErrorEnum.LIC_ASSISTANT_ERR, msg.toString());
                    return LicenseResult.fail(errorCode);
                }
                return LicenseResult.ok();
            } else {
                // The ChatBI preset group is checked by its number; when it is licensed, the user
                // must also belong to it.
                LicenseCheckResult chatbiLicense = LicenseServiceHelper.checkGroup(AI_CHATBI_GROUP_NUM);
                if (chatbiLicense.getHasLicense()) {
                    //存在ChatBI运行时许可
                    logger.info("【ChatBI 平台许可】存在ChatBI运行时许可");
                    licenseResult = checkLicByChatBI();
                } else {
                    // 无ChatBI运行时许可
                    logger.info("【ChatBI 平台许可】无ChatBI平台许可，检查是否为6.0客户");
                    // Without the ChatBI group the fallbacks run in order, each only when the
                    // previous one denied: product version, host whitelist, then gray release.
                    licenseResult = checkLicByV6();
                    if (!licenseResult.isHasLicense()) {
                        // 非6.0客户
                        licenseResult = checkLicByWhiteList();
                        if (!licenseResult.isHasLicense()) {
                            logger.info("【ChatBI 平台许可】检查是否为灰度用户");
                            // 检查灰度用户
                            try {
                                Object licenseGrayService = TypesContainer.getOrRegisterSingletonInstance(GRAY_SERVIC_CLASSNAME);
                                if (licenseGrayService != null) {
                                    Method checkGrayLicense = licenseGrayService.getClass().getMethod("checkGrayLicense", String.class);

                                    // Passes the business object code; only a non-null result
                                    // reporting no license replaces licenseResult here.
                                    LicenseCheckResult licenseCheckResult = (LicenseCheckResult) checkGrayLicense.invoke(licenseGrayService, bizObjCode);
                                    if (licenseCheckResult != null && !licenseCheckResult.getHasLicense()) {
                                        logger.info("【ChatBI 平台许可】非灰度用户,无许可权限");
                                        licenseResult = LicenseResult.fail(CbiExceptionUtil.buildErr(CBIErrorEnum.NO_CHATBI_LICENSE_ERR));
                                    }
                                }
                            } catch (Error error) {
                                // Only Error is caught at this level; an Exception from the
                                // reflective call reaches the outer catch, which also returns a
                                // failure.
                                logger.error("【ChatBI 平台许可】检查异常，业务单据编码:{},bizId:{},errMsg:{}", bizObjCode, bizId, error.getMessage(), error);
                                return LicenseResult.fail(CbiExceptionUtil.buildErr(CBIErrorEnum.NO_CHATBI_LICENSE_ERR));
                            }
                        }
                    }
                }
            }
            logger.info("【ChatBI 平台许可】检查结束，许可版本：{},业务单据编码：{},数据ID:{}，结果：{}", version, bizObjCode, bizId, JSONObject.toJSONString(licenseResult));
            return licenseResult;
        } catch (Exception e) {
            logger.error("【ChatBI 平台许可】检查异常，业务单据编码:{},bizId:{},errMsg:{}", bizObjCode, bizId, e.getMessage(), e);
            // A KDBizException keeps its own error code, such as the missing-group message from
            // getLicNameById; any other exception becomes the generic no-license error.
            if (e instanceof KDBizException) {
                ErrorCode errorCode = ((KDBizException) e).getErrorCode();
                return LicenseResult.fail(errorCode);
            }
            return LicenseResult.fail(CbiExceptionUtil.buildErr(CBIErrorEnum.NO_CHATBI_LICENSE_ERR));
        }
    }

    /**
     * 构造业务对象ID
     *
     * @param bizObjCode 业务单据编码
     * @param bizId      数据ID
     * @return String 业务对象ID
     */
    private static String buildBizObjID(String bizObjCode, Long bizId) {
        // String.format prints a null ID as "null", giving for example "code-null".
        return String.format("%s-%s", bizObjCode, bizId);
    }

    /**
     * 解析最新版本的许可分组配置，格式为 分组ID_模块，多个以分号分隔
     *
     * @param groupIdModuleStr 许可分组配置
     * @return 许可分组控制
     */
    public static LicenseGroupCtrl getLatestLicenseGroupCtrl(String groupIdModuleStr) {
        // Empty or null input returns a freshly constructed control with nothing added.
        LicenseGroupCtrl licenseGroupCtrl = new LicenseGroupCtrl();
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(groupIdModuleStr)) {
            return licenseGroupCtrl;
        }
        // Example: "123_sales;456" adds groups 123 and 456 and module "sales"; only the first
        // underscore splits, so "7_a_b" gives group 7 and module "a_b".
        String[] groupIdModules = groupIdModuleStr.split(";");
        String groupId = null;
        String module = null;
        String[] modules = groupIdModules;
        int moduleCount = groupIdModules.length;

        for (int i = 0; i < moduleCount; ++i) {
            String groupIdModule = modules[i];
            // module is reset for each segment so a segment without an underscore adds no module.
            module = null;
            if (groupIdModule != null && groupIdModule.contains("_")) {
                groupId = groupIdModule.substring(0, groupIdModule.indexOf("_"));
                module = groupIdModule.substring(groupIdModule.indexOf("_") + 1);
            } else {
                groupId = groupIdModule;
            }
            if (groupId != null) {
                // Long.parseLong throws NumberFormatException for a non-numeric ID or an empty
                // segment such as the middle of "1;;2"; checkLicData catches it and falls back.
                licenseGroupCtrl.getLatestVersionGroups().add(Long.parseLong(groupId));
            }
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(module)) {
                licenseGroupCtrl.getModules().add(module);
            }
        }

        return licenseGroupCtrl;
    }


    /**
     * > Retrieves the license name.
     *
     * @param groupId The id of the license group.
     * @return The name of the license.
     */
    private static String getLicNameById(long groupId) {
        logger.info("【ChatBI 平台许可】查询对应许可名称-开始，groupId:{}", groupId);
        DynamicObject lic = BusinessDataServiceHelper.loadSingle(groupId, "lic_group");
        if (lic != null) {
            ILocaleString localeName = lic.getLocaleString("name");
            String name = localeName.getLocaleValue();
            // When no name exists for the current locale, the text falls back to one containing
            // the group number.
            if (name == null) {
                String number = lic.getString("number");
                name = ResManager.loadKDString(String.format("编码为%s", number), "ChatBILicenseHelper_7", "ai-chatbi");
            }
            logger.info("【ChatBI 平台许可】查询对应许可名称-结束，groupId:{},name:{}", groupId, name);
            return name;
        } else {
            String message = ResManager.loadKDString("许可分组ID:%s 不存在", "ChatBILicenseHelper_5", "ai-chatbi");
            ErrorCode errorCode = CbiExceptionUtil.buildExtMsgErr(CBIErrorEnum.LIC_PARAMS_ERR, String.format(message, groupId));
            // A missing group record aborts the check with a parameter error naming the ID.
            throw new KDBizException(errorCode);
        }
    }

    /**
     * > Checks if the current user is in the ChatBI license group.
     *
     * @return The license result.
     */
    private static LicenseResult checkLicByChatBI() {
        long currUserId = RequestContext.get().getCurrUserId();
        // Membership is checked against the fixed ChatBI group ID rather than the group number
        // used by checkGroup.
        LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(currUserId, AI_CHATBI_GROUP_ID);
        LicenseResult licenseResult = null;
        // A null check result means the runtime control list is missing, which throws;
        // checkLicData turns that into a failure carrying this message.
        if (licenseCheckResult != null) {
            Boolean hasLicense = licenseCheckResult.getHasLicense();
            licenseResult = new LicenseResult(hasLicense);
            // On denial the error message names the ChatBI group.
            if (!hasLicense) {
                //构造异常信息
                ErrorCode errorCode = CbiExceptionUtil.buildExtMsgErr(CBIErrorEnum.LIC_ASSISTANT_ERR, getLicNameById(AI_CHATBI_GROUP_ID));
                licenseResult.setErrorCode(errorCode);
            }
            return licenseResult;
        } else {
            // ChatBI 运行时控制清单不存在
            String message = ResManager.loadKDString("ChatBI 平台运行时许可，控制清单不存在", "ChatBILicenseHelper_4", "ai-chatbi");
            ErrorCode errorCode = CbiExceptionUtil.buildExtMsgErr(CBIErrorEnum.LIC_PARAMS_ERR, message);
            throw new KDBizException(errorCode);
        }
    }

    /**
     * > Checks whether the product version is 6.0.
     *
     * @return The license result.
     */
    private static LicenseResult checkLicByV6() {
        Map<String, String> info = LicenseServiceHelper.getProductInfo();
        String softwareCode = info.get("softwareCode") == null ? "" : info.get("softwareCode");
        String version = LicenseServiceHelper.getProductVersion();
        // Only the exact version string "6.0" passes.
        if ("6.0".equals(version)) {
            return new LicenseResult(true);
        }
        LicenseResult licenseResult = new LicenseResult(false);
        licenseResult.setErrorCode(CbiExceptionUtil.buildErr(CBIErrorEnum.NO_CHATBI_LICENSE_ERR));
        return licenseResult;
    }

    /**
     * > Check if the host  startWith any of the whitelisted hosts
     *
     * @return The license result.
     */
    private static LicenseResult checkLicByWhiteList() {
        String host = CbiUtils.getHost();
        for (String whiteHost : HOST_WHITE_LIST) {
            // Prefix match, so any host URL starting with a whitelisted entry passes.
            if (host.startsWith(whiteHost)) {
                return new LicenseResult(true);
            }
        }
        LicenseResult licenseResult = new LicenseResult(false);
        licenseResult.setErrorCode(CbiExceptionUtil.buildErr(CBIErrorEnum.NO_CHATBI_LICENSE_ERR));
        return licenseResult;
    }
}
