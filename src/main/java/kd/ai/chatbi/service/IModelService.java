/*
 * Contract for a model source used by a form plugin. It covers opening a source picker, reading
 * index field metadata by model id, and applying the picker's returned data. A default initControl
 * makes the dimension-related controls visible and enabled.
 */
package kd.ai.chatbi.service;

import java.util.List;

import kd.ai.chatbi.common.entity.IndexFieldMeta;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public interface IModelService {

	void openSourceWindow(AbstractFormPlugin abstractFormPlugin);

	List<IndexFieldMeta> getIndexFieldMeta(String modelId);

	default void initControl(IFormView view){
		// 自动关联维度源业务单据选择
		view.setVisible(Boolean.TRUE, "source");
		// 维度项目字段
		view.setEnable(Boolean.TRUE, 0, "dimensionfield");
		// 维度名称
		view.setEnable(Boolean.TRUE, 0, "dimensionname");
		// 维度类型
		view.setVisible(Boolean.TRUE, "dimensiontype");
		// 默认维度
		view.setVisible(Boolean.TRUE, "acquiesce");
		// 是否默认维度字段锁定
		view.setEnable(Boolean.TRUE, "dimensionentry");
		// 工具行
		view.setVisible(Boolean.TRUE, "advcontoolbarap");
		view.setEnable(Boolean.TRUE, "dimensionentry");
	}

	void closedCallBack(IDataModel model,IFormView view,Object returnData);
	
}
