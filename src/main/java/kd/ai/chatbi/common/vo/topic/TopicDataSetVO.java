/*
 * Holds a topic together with its datasets as a serializable bean. It has the same identity,
 * display, date, business-term, display-config, case-set and dataset properties as the general
 * topic bean, but no prompts, fields or type. Each property is reached only through a getter and
 * setter that store and return the reference as given, so unset properties read back as null.
 */
package kd.ai.chatbi.common.vo.topic;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.vo.DataSetVO;
import kd.ai.chatbi.common.vo.ShowConfigVO;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * This is a separate class, not a subtype of the general topic bean, so values must be copied
 * property by property to move between the two.
 */
@ApiModel
public class TopicDataSetVO implements Serializable {

	private static final long serialVersionUID = 2230738188333436937L;

	@ApiParam("主题id")
	private String id;

	@ApiParam("主题图像")
	private String picture;

	@ApiParam("主题颜色")
	private String themeColor;

	@ApiParam("主题名称")
	private String name;

	@ApiParam("主题定义")
	private String desc;

	@ApiParam("技术方案")
	private String scheme;

	@ApiParam("修改时间")
	private Date modifyDate;

	@ApiParam("输入提示语")
	private String inputTips;

	/**
	 * List of untyped maps whose keys are chosen by the code that fills it.
	 */
	@ApiParam("业务名词知识库")
	private List<Map<String, Object>> businesss;

	@ApiParam("展示配置")
	private List<ShowConfigVO> showConfigs;

	@ApiParam("案例集")
	private List<Map<String, Object>> caseSets;

	@ApiParam("数据集")
	private List<DataSetVO> dataSets;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getThemeColor() {
		return themeColor;
	}

	public void setThemeColor(String themeColor) {
		this.themeColor = themeColor;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}

	public String getInputTips() {
		return inputTips;
	}

	public void setInputTips(String inputTips) {
		this.inputTips = inputTips;
	}

	public List<Map<String, Object>> getBusinesss() {
		return businesss;
	}

	public void setBusinesss(List<Map<String, Object>> businesss) {
		this.businesss = businesss;
	}

	public List<ShowConfigVO> getShowConfigs() {
		return showConfigs;
	}

	public void setShowConfigs(List<ShowConfigVO> showConfigs) {
		this.showConfigs = showConfigs;
	}

	public List<Map<String, Object>> getCaseSets() {
		return caseSets;
	}

	public void setCaseSets(List<Map<String, Object>> caseSets) {
		this.caseSets = caseSets;
	}

	/**
	 * Returns the list held by this bean, so adding or removing datasets through it changes this
	 * object.
	 */
	public List<DataSetVO> getDataSets() {
		return dataSets;
	}

	public void setDataSets(List<DataSetVO> dataSets) {
		this.dataSets = dataSets;
	}
}
