/*
 * Carries one topic as a serializable bean: plain strings for identity and display, a modification
 * date, typed lists of datasets, fields and display configs, and untyped map lists for business
 * terms, prompts and cases. Every property is a private field reached only through its getter and
 * setter pair. There is no validation, default or derived value, so any property that was never
 * set reads back as null.
 */
package kd.ai.chatbi.common.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 主题vo
 */
@ApiModel
public class TopicVO implements Serializable {

	/**
	 * Fixed serial version: keep it unchanged when adding fields if instances serialized earlier
	 * must still deserialize.
	 */
	private static final long serialVersionUID = 236854102L;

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
	 * Each business term is an untyped map, so the key names are set by whoever fills the list,
	 * not by this class.
	 */
	@ApiParam("业务名词知识库")
	private List<Map<String, Object>> businesss;

	@ApiParam("提示词")
	private List<Map<String, Object>> prompts;

	@ApiParam("字段")
	private List<FieldVO> fields;

	@ApiParam("类型")
	private String type;

	@ApiParam("数据集")
	private List<DataSetVO> dataSets;

	@ApiParam("展示配置")
	private List<ShowConfigVO> showConfigs;

	@ApiParam("案例集")
	private List<Map<String, Object>> caseSets;

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getInputTips() {
		return inputTips;
	}

	public void setInputTips(String inputTips) {
		this.inputTips = inputTips;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	/**
	 * Returns the stored list itself rather than a copy, so changes the caller makes show up in
	 * this object; every list getter here behaves the same way.
	 */
	public List<Map<String, Object>> getBusinesss() {
		return businesss;
	}

	public void setBusinesss(List<Map<String, Object>> businesss) {
		this.businesss = businesss;
	}

	public List<Map<String, Object>> getPrompts() {
		return prompts;
	}

	public void setPrompts(List<Map<String, Object>> prompts) {
		this.prompts = prompts;
	}

	public List<FieldVO> getFields() {
		return fields;
	}

	public void setFields(List<FieldVO> fields) {
		this.fields = fields;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<DataSetVO> getDataSets() {
		return dataSets;
	}

	public void setDataSets(List<DataSetVO> dataSets) {
		this.dataSets = dataSets;
	}

	public List<ShowConfigVO> getShowConfigs() {
		return showConfigs;
	}

	public void setShowConfigs(List<ShowConfigVO> showConfigs) {
		this.showConfigs = showConfigs;
	}

	/**
	 * Returns the stored Date instance, which is mutable; calling setTime on it changes this
	 * topic's modification time.
	 */
	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}

	public List<Map<String, Object>> getCaseSets() {
		return caseSets;
	}

	public void setCaseSets(List<Map<String, Object>> caseSets) {
		this.caseSets = caseSets;
	}

	public String getThemeColor() {
		return themeColor;
	}

	public void setThemeColor(String themeColor) {
		this.themeColor = themeColor;
	}

}
