/*
 * Lets a user pick a form as an index's data source and exposes that form's fields as index field
 * metadata. openSourceWindow opens a modal selection form with a close callback tagged
 * FORM_SOURCE_ID. closedCallBack reads the chosen form number from the returned data and fills the
 * calling model's name, source, indexid and modelid. getIndexFieldMeta maps each field row from
 * BillUtil into an IndexFieldMeta.
 */
package kd.ai.chatbi.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.entity.IndexFieldMeta;
import kd.ai.chatbi.common.utils.BillUtil;
import kd.ai.chatbi.common.utils.JSONUtil;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.IModelService;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModelServiceImpl implements IModelService {
    public static final String FORM_ID = "bos_card_billselect";

    public static final String FORM_SOURCE_ID = "formSource_closedCallBackId";


    @Override
    public void openSourceWindow(AbstractFormPlugin formPlugin) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id lets the opening plugin tell this selection's close event apart from
        // other popups it opens.
        fsp.setCloseCallBack(new CloseCallBack(formPlugin, FORM_SOURCE_ID));
        fsp.setCaption(ResManager.loadKDString("选择单据", "IndexCataloguePlugin_27",
                "di-didc-formplugin"));
        fsp.setFormId(FORM_ID);
        formPlugin.getView().showForm(fsp);
    }



    @Override
    public List<IndexFieldMeta> getIndexFieldMeta(String modelId) {
        List<IndexFieldMeta> indexFields = new ArrayList<>(8);
        // Each row is read by key: fieldCode becomes the id, displayName the name and fieldType
        // the data type.
        List<Map<String, Object>> fieldList = BillUtil.getFieldList(modelId, false);
        for (Map<String, Object> map : fieldList) {
            IndexFieldMeta indexFieldMeta = new IndexFieldMeta();
            indexFieldMeta.setId((String) map.get("fieldCode"));
            indexFieldMeta.setName((String) map.get("displayName"));
            indexFieldMeta.setDataType((String) map.get("fieldType"));
            indexFields.add(indexFieldMeta);
        }
        return indexFields;
    }

    @Override
    public void closedCallBack(IDataModel model, IFormView view, Object returnData) {
        // 选择结果
        Map<String, String> retData = JSONUtil.readValue(JSONUtil.writeAsString(returnData), new TypeReference<Map<String, String>>() {
        });
        if (retData == null) {
            return;
        }

        String formNum = retData.get("cache_sel_formnum");
        // Without a selected form number the model is left unchanged.
        if (StringUtils.isEmpty(formNum)) {
            return;
        }
        // 获取所选表单的名称
        String formName = FormMetadataCache.getFormConfig(formNum).getCaption().getLocaleValue();
        OrmLocaleValue indexName = (OrmLocaleValue) model.getValue("name");
        // A name the user already entered is kept; only an empty name is filled from the form
        // caption.
        if (indexName.isEmpty()) {
            // 指标名称为空，设置为选择表单的名称
            model.setValue("name", formName);
        }
        // 指标来源设置为表单
        model.setValue("source", formName);
        // indexid is cleared while modelid takes the entity number BillUtil derives from the form
        // number.
        model.setValue("indexid", "");
        model.setValue("modelid", BillUtil.getEntityNum(formNum));

        view.updateView();
    }



}
