/*
 * Reads platform entity metadata to describe a bill's queryable fields as simple maps.
 * getFieldList maps a form code to its entity through getEntityNum, loads that entity from the
 * metadata cache and walks its header, entry and sub-entry entities. Each property with a database
 * alias becomes a map with fieldCode, displayName and fieldType (NUM, DATE or TEXT), plus combo
 * options on request. Base-data references are replaced by their name and number sub-fields. The
 * other helpers use the same caches to read an entity's app id or localized name, and an app's
 * primary key or cloud id.
 */
package kd.ai.chatbi.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.util.StringUtils;

/**
 * 单据工具
 *
 */
public final class BillUtil {
    /**
     * 获取字段列表
     *
     * @param formNum    表单/实体编码
     * @param isDealEnum 是否处理枚举数据
     * @return 字段列表
     */
    public static List<Map<String, Object>> getFieldList(final String formNum, final boolean isDealEnum) {
        // A fresh mutable list is built on each call, and every early exit below returns it empty
        // instead of throwing.
        final List<Map<String, Object>> list = new ArrayList<>(10);
        if (StringUtils.isEmpty(formNum)) {
            return list;
        }
        // 表单编码转实体编码
        final String entityNumber = getEntityNum(formNum);
        if (StringUtils.isEmpty(entityNumber)) {
            return list;
        }
        // 获取实体模型
        final MainEntityType met = EntityMetadataCache.getDataEntityType(entityNumber);
        // Only bill entities are described, and any other entity type yields an empty list.
        if (!(met instanceof BillEntityType)) {
            return list;
        }
        final Map<String, EntityType> entityTypeHashMap = met.getAllEntities();
        for (EntityType entityType : entityTypeHashMap.values()) {
            //分录字段编码的前缀
            String entityName = null;
            // Entities without an alias are skipped together with all their properties.
            if (StringUtils.isEmpty(entityType.getAlias())) {
                continue;
            }
            // Builds the code prefix: a sub-entry named subentry under entry entryentity gives
            // entryentity.subentry, an entry gives its own name, and the header leaves it null so
            // header codes stay bare. The empty-string pieces add nothing.
            if (entityType instanceof SubEntryType) {
                entityName = entityType.getParent().getName() + "" + "." + "" + entityType.getName();
            } else if (entityType instanceof EntryType) {
                entityName = entityType.getName();
            }
            final DataEntityPropertyCollection properties = entityType.getProperties();
            for (final IDataEntityProperty item : properties) {
                // The row sequence column of entry tables is left out.
                if (entityType instanceof EntryType && "seq".equals(item.getName())) {
                    //分录表忽略序号字段
                    continue;
                }

                String name = item.getName();
                if (StringUtils.isEmpty(name)) {
                    continue;
                }

                Map<String, Object> itemMap = new HashMap<>(2);
                // Decimal and long properties count as NUM, and anything that is neither a number
                // nor a date falls back to TEXT. A numeric masterid is dropped, while a masterid
                // of another type is kept.
                if ((item instanceof DecimalProp) || item instanceof LongProp) {
                    // 数字类型
                    if (name.equals("masterid")) {
                        continue;
                    }
                    itemMap.put("fieldType", "NUM");
                } else if (item instanceof DateTimeProp) {
                    itemMap.put("fieldType", "DATE");
                } else {
                    itemMap.put("fieldType", "TEXT");
                }

                // Properties without a database column alias are dropped here, after fieldType was
                // already set, and the partly filled map is discarded.
                String dbFieldName = item.getAlias();
                if (StringUtils.isEmpty(dbFieldName)) {
                    //数据库字段为空的，跳过
                    continue;
                }
                if (StringUtils.isNotEmpty(entityName)) {
                    // For example, qty in entry entryentity becomes entryentity.qty.
                    name = entityName + "." + name;
                }
                String displayName = name;
                // Without a display name the code doubles as the label. Otherwise entry and
                // sub-entry labels are prefixed with their entity names joined by underscores, for
                // example Detail_Qty.
                if (item.getDisplayName() != null) {
                    if (entityType instanceof SubEntryType) {
                        displayName = entityType.getParent().getDisplayName() + "_" +
                                entityType.getDisplayName().getLocaleValue() + "_" +
                                item.getDisplayName().getLocaleValue();
                    } else if (entityType instanceof EntryType) {
                        displayName = entityType.getDisplayName().getLocaleValue() + "_" +
                                item.getDisplayName().getLocaleValue();
                    } else {
                        displayName = item.getDisplayName().getLocaleValue();
                    }
                }
                itemMap.put("fieldCode", name);
                itemMap.put("displayName", displayName);

                if (isDealEnum && (item instanceof ComboProp)) {
                    ComboProp comboProp = (ComboProp) (item);
                    final List<ValueMapItem> comboItems = comboProp.getComboItems();
                    // The option list object is stored as getComboItems returns it, and only when
                    // the caller asked for enums.
                    itemMap.put("comboItems", comboItems);
                }

                // A base-data field is never listed itself; only its referenced name and number
                // sub-fields are added, both as TEXT.
                if (item instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp) (item);
                    IDataEntityProperty refIdProp = basedataProp.getRefIdProp();
                    if (refIdProp instanceof LongProp) {
                        itemMap.put("fieldType", "NUM");
                    }
                    DynamicObjectType dynamicComplexPropertyType = basedataProp.getDynamicComplexPropertyType();
                    // When the property type is not a reference entity type, the base-data field
                    // contributes nothing.
                    if (dynamicComplexPropertyType instanceof RefEntityType) {
                        RefEntityType refEntityType = (RefEntityType) dynamicComplexPropertyType;
                        String nameProperty = refEntityType.getNameProperty();
                        String numberProperty = refEntityType.getNumberProperty();
                        if (StringUtils.isNotEmpty(nameProperty)) {
                            Map<String, Object> itemNameMap = new HashMap<>(2);
                            // For example, customer with name property name yields code
                            // customer.name and a label built from the localized "%s_名称" pattern
                            // around the field's display name.
                            itemNameMap.put("fieldCode", name + "." + nameProperty);
                            itemNameMap.put("displayName", String.format(ResManager.loadKDString("%s_名称",
                                    "BillUtil_0", "bos-ext-di-index", new Object[0]), displayName));
                            itemNameMap.put("fieldType", "TEXT");
                            list.add(itemNameMap);
                        }

                        if (StringUtils.isNotEmpty(numberProperty)) {
                            Map<String, Object> itemNunMap = new HashMap<>(2);
                            itemNunMap.put("fieldCode", name + "." + numberProperty);
                            itemNunMap.put("displayName", String.format(ResManager.loadKDString("%s_编码",
                                    "BillUtil_1", "bos-ext-di-index", new Object[0]), displayName));
                            itemNunMap.put("fieldType", "TEXT");
                            list.add(itemNunMap);
                        }
                    }
                    continue;
                }
                // List order follows the iteration order of getAllEntities and of each entity's
                // property collection.
                list.add(itemMap);
            }
        }
        return list;
    }

    /**
     * 根据表单编码获取实体编码
     *
     * @param formNum 表单编码
     * @return 实体编码
     */
    public static String getEntityNum(final String formNum) {
        // When the form has no entity type id, or that id is the literal "empty", the form code
        // itself is treated as the entity code.
        String entityNumber = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        if (StringUtils.isEmpty(entityNumber) || "empty".equals(entityNumber)) {
            //没有对应实体时使用表单编码
            entityNumber = formNum;
        }
        return entityNumber;
    }

    /**
     * 根据表单编码获取所属应用ID
     *
     * @param formNum 表单ID
     * @return 应用ID
     */
    public static String getAppId(String formNum) {
        // The code is looked up directly in the entity cache, without the form-to-entity mapping
        // that getFieldList applies.
        MainEntityType met = EntityMetadataCache.getDataEntityType(formNum);
        return met.getAppId();
    }

    /**
     * 根据单据编号来获取单据表单名称
     *
     * @param formNum 表单ID
     * @return 表单名称，获取失败时返回空字符串
     */
    public static String getFormName(String formNum) {
        // Any failure during lookup or localization yields an empty string, unlike getAppId, which
        // lets exceptions propagate.
        try {
            MainEntityType met = EntityMetadataCache.getDataEntityType(formNum);
            return met.getDisplayName().getLocaleValue();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 根据appId来查询应用主键id
     *
     * @param appId 应用ID
     * @return 应用主键id
     */
    public static String getAppPkId(String appId) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        return appInfo.getId();
    }

    /**
     * 根据appId来查询云编号
     *
     * @param appId 应用ID
     * @return 云编号
     */

    public static String getCloudId(String appId) {
        // Same cache lookup as getAppPkId, but it reads the cloud id instead of the primary key.
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        return appInfo.getCloudId();
    }
}
