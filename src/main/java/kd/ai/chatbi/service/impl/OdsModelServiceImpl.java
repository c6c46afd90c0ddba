/*
 * Lets a user pick a record of the gai_cbi_ods bill as an index's data source and reads that
 * record's field definitions as index field metadata. openSourceWindow opens a modal single-select
 * F7 list, limited to records whose status is "C", with a close callback tagged DOS_SOURCE_ID.
 * closedCallBack takes the first selected row and fills the calling model's name, source, indexid
 * and modelid. getIndexFieldMeta loads a record by id and maps each row of its fieldmeta entry
 * into an IndexFieldMeta.
 */
package kd.ai.chatbi.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.common.entity.IndexFieldMeta;
import kd.ai.chatbi.common.utils.JSONUtil;
import kd.ai.chatbi.service.IModelService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OdsModelServiceImpl implements IModelService{
    public static final String FORM_ID = "gai_cbi_ods";

    public static final String DOS_SOURCE_ID = "odsSource_closedCallBackId";

    @Override
    public void openSourceWindow(AbstractFormPlugin formPlugin) {
        ListShowParameter listShowParameter = new ListShowParameter();
        // The list is shown through the generic bos_listf7 form, while setBillFormId decides which
        // bill's records it lists.
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId(FORM_ID);
        listShowParameter.setCaption(ResManager.loadKDString("取值来源", "IndexCataloguePlugin_19",
                "di-didc-formplugin"));
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal); // 弹出列表
        listShowParameter.setShowTitle(false); // 卡片是否显示标题
        //设置页面宽高
        StyleCss inlineStyleCss = new StyleCss();

        //可以指定单据列表显示时的查询条件
        QFilter qEquals = new QFilter("status", "=", "C");
        // Only records whose status field equals "C" appear in the list.
        listShowParameter.getListFilterParameter().setFilter(qEquals);

        inlineStyleCss.setHeight("580");
        inlineStyleCss.setWidth("960");
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);

        // Single selection matches closedCallBack, which reads only the first selected row.
        listShowParameter.setMultiSelect(false);
        listShowParameter.setLookUp(true); // F7
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);

        //定义一个关闭回调事件
        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, DOS_SOURCE_ID);
        //定义返回回调返回标识,如果有多个单据F7列表，用这个标识来区分
        listShowParameter.setCloseCallBack(closeCallBack);
        //打开单据列表界面
        formPlugin.getView().showForm(listShowParameter);
    }

    @Override
    public List<IndexFieldMeta> getIndexFieldMeta(String modelId) {
        List<IndexFieldMeta> indexFields = new ArrayList<>(8);
        // loadSingle fetches the gai_cbi_ods record whose primary key is modelId, and each row of
        // its fieldmeta entry supplies fieldcode, displayname and fieldtype for the id, name and
        // data type.
        DynamicObject loadData = BusinessDataServiceHelper.loadSingle(modelId, FORM_ID);
        DynamicObjectCollection fieldMeta = (DynamicObjectCollection)loadData.get("fieldmeta");
        for (DynamicObject dynamicObject : fieldMeta) {
            IndexFieldMeta indexFieldMeta = new IndexFieldMeta();
            indexFieldMeta.setId((String) dynamicObject.get("fieldcode"));
            indexFieldMeta.setName((String) dynamicObject.get("displayname"));
            indexFieldMeta.setDataType((String) dynamicObject.get("fieldtype"));
            indexFields.add(indexFieldMeta);
        }
        return indexFields;
    }

    @Override
    public void closedCallBack(IDataModel model, IFormView view, Object returnData) {
        // The JSON round trip turns the popup's return object into a ListSelectedRowCollection; a
        // null or empty result leaves the model unchanged.
        ListSelectedRowCollection listSelectedRowCollection =JSONUtil.readValue(JSONUtil.writeAsString(returnData), new TypeReference<ListSelectedRowCollection>() {
        });

        if(listSelectedRowCollection == null || listSelectedRowCollection.isEmpty())
            return;

        Object primaryKeyValue = listSelectedRowCollection.get(0).getPrimaryKeyValue();
        String name = listSelectedRowCollection.get(0).getName();

        OrmLocaleValue indexName = (OrmLocaleValue) model.getValue("name");
        // An existing name is kept; only an empty name takes the selected record's name.
        if(indexName.isEmpty()) {
            // 指标名称为空，设置为所选数据的名称
            model.setValue("name", name);
        }

        // 指标来源设置为所选数据
        model.setValue("source", name);
        model.setValue("indexid", "");
        // String concatenation turns the primary key into text, so a key of 1001 is stored as
        // "1001".
        model.setValue("modelid", ""+primaryKeyValue);

        view.updateView();
    }
}
