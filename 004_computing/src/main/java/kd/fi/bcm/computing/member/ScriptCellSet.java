/*
 * Lets a script read, write, accumulate and iterate the money measure of a loaded OLAP cell set,
 * then write it back. Scripts address a cell by members given as "dim@member" or "dim.member"
 * strings, one comma-separated string, or ScriptMember objects. getRowKeys turns these into one
 * member per row dimension, using the index map built from the row dimension list and an optional
 * default member. Writes go through setOlapMeasure or add, which apply zero-to-null and the
 * context's rounding. save sends the whole cell set through the connection with the fixed
 * dimensions attached, and iteration yields ScriptCell objects, sorted by value when a sort order
 * was given.
 */
package kd.fi.bcm.computing.member;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.trace.OlapComTraceUtil;
import kd.fi.bcm.common.util.OlapMeasureHandleUtil;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ScriptMember;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.WrappedException;

/**
 * 脚本CellSet对象
 *
 */
@KSObject
public class ScriptCellSet implements ScriptObject, Iterable<ScriptCell> {

	//原始cellset
	private CellSet cellSet;
	//数据源固定维度
	private List<DimensionFilterItem> fixDimensions;
	//数据源行维度
	private List<String> dimensions;
	private OlapConnection olapConnection;
	//默认成员
	private String defaultMember;
	//数据源行维度成员
	private HashMap<String,Set<String>> memberMap;
	// 缓存dimensions顺序
	private HashMap<String, Integer> dimenisonIndexMap;
	//维度短编码与编码映射关系
	private Map<String, String> dimShort2NumMap;
	/**
	 * Null keeps the cell set's own entry order. True sorts iteration and toString ascending by
	 * numeric value, and false sorts them descending.
	 */
	private Boolean isAsc;

	public CellSet getCellSet() {
		return cellSet;
	}

	public  List<DimensionFilterItem> getFixDimensions(){
		return fixDimensions;
	}

	public List<String> getDimensions(){
		return dimensions;
	}

	public OlapConnection getOlapConnection() {
		return olapConnection;
	}

	public String getDefaultMember() {
		return defaultMember;
	}

	public HashMap<String, Set<String>> getMemberMap() {
		return memberMap;
	}

	public HashMap<String, Integer> getDimenisonIndexMap() {
		return dimenisonIndexMap;
	}

	/**
	 * On by default: zero numbers are written as null by set and are skipped by add.
	 */
	private boolean zeroToNull = true;
	private ComputingContext computingContext;

	public ScriptCellSet(OlapConnection olapConnection, CellSet cellSet, List<DimensionFilterItem> fixDimensions, List<String> dimensions, HashMap<String, Set<String>> memberMap,
						 Map<String, String> dimShort2NumMap, ComputingContext computingContext) {
		this.olapConnection = olapConnection;
		this.cellSet = cellSet;
		this.fixDimensions = fixDimensions;
		this.dimensions = dimensions;
		// Must run after dimensions is assigned, because the index map is built from it.
		this.dimenisonIndexMap=initDimensionIndexMap();
		this.memberMap = memberMap;
		this.dimShort2NumMap = dimShort2NumMap;
		this.computingContext = computingContext;
	}


		public ScriptCellSet(OlapConnection olapConnection, CellSet cellSet, List<DimensionFilterItem> fixDimensions, List<String> dimensions, HashMap<String, Set<String>> memberMap,
							 Map<String, String> dimShort2NumMap, ComputingContext computingContext,Boolean isAsc) {
		this(olapConnection,cellSet,fixDimensions,dimensions,memberMap,dimShort2NumMap,computingContext);
		// The other constructor leaves isAsc null.
		this.isAsc = isAsc;
	}

	public Object __getUndefinedProperty(String propertyName) {
		// Only "length", the cell count, is exposed; any other name throws.
		if(propertyName != null && !propertyName.isEmpty()){
			if(propertyName.equals("length"))
				return this.cellSet.getCount();
		}
		throw new WrappedException(new UnsupportedOperationException(String.format("%s not supported property [%s] operate","CellSet",propertyName)));
	}

	/**
	 * Maps each row dimension to its position in a row key. For example, [Entity, Account] gives
	 * Entity→0 and Account→1.
	 */
	public final HashMap<String,Integer> initDimensionIndexMap(){
		HashMap<String, Integer> map = new HashMap<>(16);
		String[] dims = dimensions.toArray(new String[0]);
		for(int i=0;i<dims.length;i++){
			map.put(dims[i], i);
		}
		return map;
	}

	private Map<String ,String> initDimensionNumMap(){
		return new HashMap<>();
	}
	public Object get(Object... objects){
		// startIndex 0 marks a read, so every member named must be in the set loaded for its
		// dimension in memberMap.
		String[] rowKeys = getRowKeys(objects,0);
		return cellSet.get(rowKeys,FacTabFieldDefEnum.FIELD_MONEY.getField());
	}
	public void set(Object value, ScriptCell scriptCell){
		// Uses the cell's own keys in dimension order, with no default-member filling and no load
		// check.
		int count = scriptCell.getMembersKey().getCount();
		String[] rowKeys = new String[count];
		for(int i=0;i< count;i++){
			rowKeys [i] =(String) scriptCell.getMembersKey().get(i);
		}
		setOlapMeasure(rowKeys,value);
	}

	public void set(Object... objects){
		// objects[0] is the value, and the remaining arguments name the members.
		String[] rowKeys = getRowKeys(objects,1);
		setOlapMeasure(rowKeys,objects[0]);
	}
	private void setOlapMeasure(String[] rowKeys,Object object) {
		Object value = object;
		// Zero becomes null. Other numbers pass handleMeasure and then the context's rounding
		// before they are stored.
		if(zeroToNull && isZero(value)){
			cellSet.set(rowKeys,FacTabFieldDefEnum.FIELD_MONEY.getField(),null);
		}else{
			if(value instanceof Number){
				value = computingContext.executeRound(OlapMeasureHandleUtil.handleMeasure(value));
			}
			cellSet.set(rowKeys,FacTabFieldDefEnum.FIELD_MONEY.getField(),value);
		}
	}

	/**
	 * Null adds nothing, and neither does zero when zeroToNull is set. An empty cell takes the
	 * rounded value. Two numbers are summed as BigDecimal from their strings, so 1.1 + 2.2 stores
	 * exactly 3.3 before rounding. If either side is a String the two are concatenated, so "A" + 5
	 * gives "A5". Any other pair leaves the cell unchanged.
	 */
	public void add(Object... objects){
		String[] rowKeys = getRowKeys(objects,1);
		Object value = objects[0];
		if((zeroToNull && isZero(value)) || value==null){
			return;
		}
		Object oldValue = cellSet.get(rowKeys,FacTabFieldDefEnum.FIELD_MONEY.getField());
		if(oldValue == null){
			if(value instanceof Number){
				value = computingContext.executeRound(value);
			}
			cellSet.set(rowKeys,FacTabFieldDefEnum.FIELD_MONEY.getField(),value);
		} else if(oldValue instanceof Number && value instanceof Number){
			BigDecimal left = new BigDecimal(oldValue.toString());
			BigDecimal right = new BigDecimal(value.toString());
			cellSet.set(rowKeys,FacTabFieldDefEnum.FIELD_MONEY.getField(),computingContext.executeRound(left.add(right)));
		}else if(oldValue instanceof String  || value instanceof String){
			cellSet.set(rowKeys,FacTabFieldDefEnum.FIELD_MONEY.getField(),oldValue.toString()+value.toString());
		}
	}

	/**
	 * Compares each type against its own zero. Types not listed, including null, count as
	 * non-zero.
	 */
	private boolean isZero(Object value) {
		if(value instanceof Integer){
			return value == Integer.valueOf(0);
		}else if(value instanceof Double){
			return ((Double) value).compareTo(Double.valueOf(0.0)) == 0;
		}else if(value instanceof Long){
			return value == Long.valueOf(0L);
		}else if(value instanceof Float){
			return ((Float) value).compareTo(Float.valueOf(0.0F)) == 0;
		}else if(value instanceof Short){
			return ((Short) value).compareTo(Short.valueOf((short) 0)) == 0;
		}else if(value instanceof BigInteger){
			return ((BigInteger)value).compareTo(BigInteger.ZERO) == 0;
		}else if(value instanceof BigDecimal){
			return ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0;
		}else{
			return false;
		}
	}
	/**
	 * Stored as "dim@member" and used by getRowKeys to fill a row dimension the caller left empty.
	 * A String argument is not validated until then.
	 */
	public void setDefaultMember(Object defaultMember){
		if(defaultMember instanceof String){
			this.defaultMember = defaultMember.toString();
		}else if(defaultMember instanceof ScriptMember){
			ScriptMember scriptMember = (ScriptMember) defaultMember;
			String dimNumber = scriptMember.getDimension().getNumber();
			String memberNumber = scriptMember.getNumber();
			this.defaultMember = dimNumber + "@" + memberNumber;
		}else{
			throw new IllegalArgumentException(String.format("cellSet setDefaultMember method param [%s] class type must be String or ScriptMember",defaultMember));
		}
	}
	@KSMethod
	public void setZeroToNull(boolean value){
		zeroToNull = value;
	}
	/**
	 * Row dimensions and the money measure form the columns, and each fixed dimension is pinned to
	 * its first value.
	 */
	public void save(){
		SaveCommandInfo saveCommandInfo = new SaveCommandInfo();
		saveCommandInfo.setDimensions(dimensions.toArray(new String[0]));
		saveCommandInfo.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
		fixDimensions.forEach(f->{
			String member;
			// Process members EIRpt and ERAdj are saved as IRpt and RAdj; other members pass
			// through.
			if(f.getName().equals(PresetConstant.PROCESS_DIM)){
				member = handleProcess(f.getValues().get(0));
			}else{
				member = f.getValues().get(0);
			}
			saveCommandInfo.addfixedDimension(new String[]{f.getName(),member});
		});
		OlapCommand olapCommand = new OlapCommand(olapConnection,saveCommandInfo);
		// 追加追溯id
		OlapComTraceUtil.setTraceId(saveCommandInfo);
		// try-with-resources closes the writer even if Save throws.
		try(OlapDataWriter writer = olapCommand.CreateWriter()){
			this.cellSet.Save(writer);
		}
	}

	private String handleProcess(String memberNum) {
		if("EIRpt".equals(memberNum))
			return "IRpt";
		if("ERAdj".equals(memberNum))
			return "RAdj";
		return memberNum;
	}

	/**
	 * startIndex skips the value slot used by set and add. A lone comma string such as "Entity@A,
	 * Account@B" is first split into two arguments. A later argument for the same dimension
	 * overwrites an earlier one, the default member fills only an empty slot, and any slot still
	 * empty throws.
	 */
	private String[] getRowKeys(Object[] objects,int startIndex) {
		int rowKeyLength = dimensions.size();
		int realLength = objects.length - startIndex;
		Object firstParam = objects[startIndex];
		if(realLength == 1 && firstParam instanceof String){
			if(firstParam.toString().contains(",")){
				objects = getRealObjects(objects,startIndex);
				realLength = objects.length - startIndex;
			}
		}
		// Checked after splitting, so a comma string with more parts than there are row dimensions
		// is rejected too.
		if (realLength > rowKeyLength) {
			throw new IllegalArgumentException(String.format("cellSet get or set method params length is too long : %s", Arrays.toString(objects)));
		}
		String[] rowKeys = new String[rowKeyLength];
		for (int i = startIndex; i< objects.length;i++) {
			Object object = objects[i];
			if (object instanceof String) {
				String[] dimMemberSplit = getDimMemberSplit(object.toString(),startIndex == 0);
				String dimNumber = dimMemberSplit[0];
				String memberNumber = dimMemberSplit[1];
				Integer dimIndex = dimenisonIndexMap.get(dimNumber);
				rowKeys[dimIndex] = memberNumber;
			} else if (object instanceof ScriptMember) {
				ScriptMember scriptMember = (ScriptMember) object;
				String dimNumber = scriptMember.getDimension().getNumber();
				String memberNumber = scriptMember.getNumber();
				// Only reads check that the member was loaded.
				if(startIndex == 0)
					checkLoadMember(dimNumber,memberNumber);
				int dimIndex = dimenisonIndexMap.get(dimNumber);
				rowKeys[dimIndex] = memberNumber;
			} else {
				throw new IllegalArgumentException(String.format("cellSet get or set method param [%s] class type must be String or ScriptMember", object));
			}
		}
		// 补上默认成员
		if(defaultMember!=null) {
			String[] dimMemberSplit = getDimMemberSplit(defaultMember,startIndex == 0);
			int dimIndex = dimenisonIndexMap.get(dimMemberSplit[0]);
			if(rowKeys[dimIndex]==null) {
				rowKeys[dimIndex] = dimMemberSplit[1];
			}
		}
		// cellset设值和取值的时候判断行维度有多少没给值
		for (int i = 0; i < rowKeys.length; i++) {
			String rowKey = rowKeys[i];
			if (rowKey == null) {
				throw new IllegalArgumentException(String.format("cellSet get or set method param Dimension[%s] must be set member.",dimensions.get(i)));
			}
		}
		return rowKeys;
	}

	/**
	 * 取值，一个参数，并用逗号分割 转为多个参数
	 *
	 */
	private Object[] getRealObjects(Object[] objects, int startIndex) {
		// Spaces are stripped, so "A@1, B@2" yields "A@1" and "B@2". The leading value slot is
		// copied over unchanged.
		String param = objects[startIndex].toString().replaceAll(" ", "");
		String[] dimInfo = param.split(",");
		Object[] result = new Object[dimInfo.length+startIndex];
		System.arraycopy(objects, 0, result, 0, startIndex);
		System.arraycopy(dimInfo, 0, result, startIndex, dimInfo.length);
		return result;
	}

	private String[] getDimMemberSplit(String dimMember,boolean isGet) {
		String[] dimMemberSplit = new String[2];
		// 维度与成员以@分隔
		int ind = dimMember.indexOf('@');
		if(ind == -1){
			//支持脚本中CS["Sales.All"]
			ind = dimMember.indexOf('.');
		}
		if(ind == -1){
			throw new IllegalArgumentException(String.format("cellSet get or set method param [%s] error,format: dimName@member .",dimMember));
		}
		dimMemberSplit[0] = dimMember.substring(0, ind);
		dimMemberSplit[1] = dimMember.substring(ind + 1);
		//如果是编码缩写，转成编码
		dimMemberSplit[0] =  dimShort2NumMap.containsKey(dimMemberSplit[0])?dimShort2NumMap.get(dimMemberSplit[0]):dimMemberSplit[0];
		String dimName = dimMemberSplit[0];
		if(dimName != null && !dimensions.contains(dimName)){
			throw new IllegalArgumentException(String.format("cellSet param error,Dimension[%s] is fixDimension.", dimName));
		}
		if(isGet)
			checkLoadMember(dimName,dimMemberSplit[1]);
		return dimMemberSplit;
	}

	/**
	 * A dimension with no entry in memberMap is not checked.
	 */
	private void checkLoadMember(String dimName, String memberName) {
		Set<String> members = memberMap.get(dimName);
		if(members != null){
			if(!members.contains(memberName)){
				throw new IllegalArgumentException(String.format("cellSet getCellSet method not load Dimension[%s] Member[%s] data.", dimName,memberName));
			}
		}
	}

	@KSMethod
	public void forEach(ScriptFunction func) {
		Iterator<ScriptCell> iter = iterator();

		List<ScriptCell> cells = new ArrayList<>(10);
		while(iter.hasNext()) {
			cells.add(iter.next());
		}

		int i = 0;
		Object returnV = null;
		for(ScriptCell cell : cells) {
			returnV = func.call(new Object[] { cell, i++ });;
			if (returnV instanceof Boolean && (boolean) returnV)
				break;
		}
	}

	@Override
	public String toString() {
		// Without a sort order the cell set's own text is used. Otherwise each cell contributes
		// one formatOutput line, in sorted order.
		if(isAsc==null)
		return this.cellSet.toString();
		StringJoiner sj = new StringJoiner(System.lineSeparator());
		for (ScriptCell next : this) {
			sj.add(next.formatOutput());
		}
		return sj.toString();
	}

	@NotNull
	@Override
	public Iterator<ScriptCell> iterator() {
		return new ScriptCellIterator();
	}

	private class ScriptCellIterator implements Iterator<ScriptCell> {

		private Iterator<Pair<MembersKey, Object>> iter;

		public ScriptCellIterator() {
			// Each new iterator fetches the money entries again.
			iter=sort();
		}
		@Override
		public boolean hasNext() {
			return iter.hasNext();
		}

		@Override
		public ScriptCell next() {
			Pair<MembersKey, Object> item = iter.next();
			return new ScriptCell(dimenisonIndexMap,item.component1(),item.component2());
		}

		public final Iterator<Pair<MembersKey, Object>> sort() {
			iter = cellSet.getMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField());
			if(isAsc==null)
				return iter;
			 List<Pair<MembersKey , Object >> pairs = new ArrayList<>();
			while (iter.hasNext()) {
				Pair<MembersKey, Object> pair = iter.next();
				pairs.add(pair);
			}
			// Values that do not parse as numbers, null included, map to null and sort last in
			// both orders. For 5, "x", 2 this gives 2, 5, x ascending and 5, 2, x descending.
			Comparator<Pair<MembersKey , Object >> comparatorAsc = Comparator.comparing(s ->{
				try {
					return new BigDecimal(String.valueOf(s.component2())); // 转换失败返回 null
				} catch (Exception e) {
					return null;
				}
			}, Comparator.nullsLast(BigDecimal::compareTo));
			Comparator<Pair<MembersKey , Object >> comparatorDesc = Comparator.comparing(s ->{
				try {
					return new BigDecimal(String.valueOf(s.component2())); // 转换失败返回 null
				} catch (Exception e) {
					return null;
				}
			}, Comparator.nullsFirst(BigDecimal::compareTo).reversed());
			if(isAsc){
				pairs.sort(comparatorAsc);
			}else{
				pairs.sort(comparatorDesc);
			}
			return pairs.iterator();
		}
	}
}
