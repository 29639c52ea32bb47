/*
 * Holds the inputs for running business rules in one model: a list of rule (id, string) pairs, an
 * execution type, a template number, a calc-type setting and a common-parameter object. That
 * object maps dimension numbers to member (id, number) pairs and also keeps extra string arrays
 * per dimension. The entity, year, period, process, currency and scenario getters all read the
 * pair map through getIdFromCommonParam and getNumberFromCommonParam. Until the matching pair is
 * added, they return 0 or an empty string.
 */
package kd.fi.bcm.computing.bizrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;

public class BizRuleExecParam {
	private BizRuleExecCommonParam commonParam = new BizRuleExecCommonParam();
	/**
	 * setBizRuleList swaps in the caller's list by reference, so later addBizRuleList calls append
	 * to that same list.
	 */
	private List<Pair<Long,String>> bizRuleList = new ArrayList<>();
	private String modelNum; // 模型编码
	private BizRuleExecuteTypeEnum executeType;

	public BizRuleExecParam(String modelNum){
		this.modelNum = modelNum;
	}

	public String getModelNum() {
		return modelNum;
	}

	/**
	 * Looked up from the model number on each call; no id is kept in this object.
	 */
	public long getModelId() {
		return MemberReader.findModelIdByNum(this.modelNum);
	}

	public List<Pair<Long, String>> getBizRuleList() {
		return bizRuleList;
	}
	public void setBizRuleList(List<Pair<Long, String>> bizRuleList) {
		this.bizRuleList = bizRuleList;
	}

	public void addBizRuleList(Pair<Long, String> bizRule) {
		this.bizRuleList.add(bizRule);
	}

	public BizRuleExecCommonParam getCommonParam() {
		return commonParam;
	}

	public long getEntityId(){
		return getIdFromCommonParam(PresetConstant.ENTITY_DIM);
	}

	public String getEntityNumber(){
		return getNumberFromCommonParam(PresetConstant.ENTITY_DIM);
	}

	public long getFyId(){
		return getIdFromCommonParam(PresetConstant.FY_DIM);
	}

	public long getProcessId(){
		return getIdFromCommonParam(PresetConstant.PROCESS_DIM);
	}
	public String getProcessNumber(){
		return getNumberFromCommonParam(PresetConstant.PROCESS_DIM);
	}
	public String getFyNumber(){
		return getNumberFromCommonParam(PresetConstant.FY_DIM);
	}

	public long getPeriodId(){
		return getIdFromCommonParam(PresetConstant.PERIOD_DIM);
	}

	public String getPeriodNumber(){
		return getNumberFromCommonParam(PresetConstant.PERIOD_DIM);
	}

	public long getCurrencyId(){
		return getIdFromCommonParam(PresetConstant.CURRENCY_DIM);
	}

	public String getCurrencyNumber(){
		return getNumberFromCommonParam(PresetConstant.CURRENCY_DIM);
	}

	public long getScenarioId(){
		return getIdFromCommonParam(PresetConstant.SCENE_DIM);
	}

	public String getScenarioNumber(){
		return getNumberFromCommonParam(PresetConstant.SCENE_DIM);
	}

	/**
	 * Starts as an empty string rather than null, so readers get "" until a template number is
	 * set.
	 */
	private String paperTemplateNumber = "";
	private String calcTypeWay;
	public BizRuleExecuteTypeEnum getExecuteType() {
		return executeType;
	}
	public void setExecuteType(BizRuleExecuteTypeEnum executeType) {
		this.executeType = executeType;
	}

	public String getPaperTemplateNumber() {
		return paperTemplateNumber;
	}
	public void setPaperTemplateNumber(String paperTemplateNumber) {
		this.paperTemplateNumber = paperTemplateNumber;
	}
	public String getCalcTypeWay() {
		return calcTypeWay;
	}
	public void setCalcTypeWay(String calcTypeWay) {
		this.calcTypeWay = calcTypeWay;
	}

	/**
	 * 通过维度编码获取公共参数中的id
	 */
	public long getIdFromCommonParam(String dimNumber){
		Pair<Long, String> p = getCommonParam().getDimMemberPair(dimNumber);
		// A dimension with no pair gives 0L; getNumberFromCommonParam below gives "" in the same
		// case.
		return p  == null?0L:p.p1;
	}
	public String getNumberFromCommonParam(String dimNumber) {
		Pair<Long, String> p = getCommonParam().getDimMemberPair(dimNumber);
		return p  == null?"":p.p2;
	}

	/**
	 * Delegates to the common-parameter object and returns it, so further pairs can be chained
	 * onto it.
	 */
	public BizRuleExecCommonParam addCommonParamPair(String dimNum,Long id,String number){
		return commonParam.addCommonParamPair(dimNum,id,number);
	}

	public BizRuleExecCommonParam addCommonParamPair(String dimNum, Pair<Long,String> member){
		return commonParam.addCommonParamPair(dimNum,member);
	}

	public void addExternalCommParams(String dim,String... members) {
		 commonParam.addExternalCommParams(dim,members);
	}

	/**
	 * 规则公共参数（key：维度编码，value：维度成员Pair）及外部公共参数
	 */
	public static class BizRuleExecCommonParam{
		/**
		 * One pair per dimension number; adding a second pair for the same dimension replaces the
		 * first.
		 */
		private Map<String, Pair<Long,String>> params = new HashMap<>();
		/**
		 * Stores the varargs array as passed, keyed by dimension; a repeated dimension replaces
		 * the earlier array.
		 */
		private Map<String, String[]> externalCommParams = new HashMap<>();

		public BizRuleExecCommonParam addCommonParamPair(String dimNum,Long id,String number){
			Objects.requireNonNull(id,"id request non-null");
			Objects.requireNonNull(number,"number request non-null");
			params.put(dimNum, Pair.onePair(id,number));
			return this;
		}

		public BizRuleExecCommonParam addCommonParamPair(String dimNum, Pair<Long,String> member){
			// The pair itself is dereferenced here, so a null member fails before the id and
			// number checks.
			Objects.requireNonNull(member.p1,"id request non-null");
			Objects.requireNonNull(member.p2,"number request non-null");
			params.put(dimNum, member);
			return this;
		}

		/**
		 * Copies every entry without the non-null checks that the two add methods apply.
		 */
		public void addAllCommonParamPair(Map<String, Pair<Long,String>> param){
			params.putAll(param);
		}

		public Map<String, Pair<Long,String>> getParams() {
			return params;
		}

		public Map<String, String[]> getExternalCommParams() {
			return externalCommParams;
		}

		public void addExternalCommParams(String dim,String... members) {
			externalCommParams.put(dim,members);
		}

		/**
		 * 根据维度获取公共参数（key：维度编码，value：维度Pair）
		 * @param dimNum：参数维度编码
		 * @return pair
		 */
		public Pair<Long,String> getDimMemberPair(String dimNum) {
			return this.params.get(dimNum);
		}

		@Override
		public String toString() {
			// Example: a pair Entity→(1, "E01") and an external Account→["A","B"] give
			// "Param:Entity:E01,Account:[A, B]", with entry order following HashMap iteration.
			StringBuilder str = new StringBuilder();
			params.forEach((key,value) -> {
				str.append(String.format("%s:%s,", key, value.p2));
			});
			externalCommParams.forEach((key,value) -> {
				str.append(String.format("%s:%s,", key, Arrays.toString(value)));
			});
			// Drops the trailing comma left by the last entry; with both maps empty the result is
			// just "Param:".
			if(str.length()>0){
				str.deleteCharAt(str.length()-1);
			}
			return String.format("Param:%s",str);
		}
	}
}
