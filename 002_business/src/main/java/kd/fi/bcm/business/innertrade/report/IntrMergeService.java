/*
 * Builds the merged inner-trade table for one selected entity, scenario, year, period and
 * currency. It loads seller-side and buyer-side rows, filters and sums them, converts them to the
 * target currency, pairs them on join keys, adds difference rows and then runs the configured
 * field formulas on each merged row. generate() must call prepareData, generateData and
 * formatMergeData in that order, because prepareData fills sellerTable, buyerTable, mergeTable and
 * lastMergeMap, and generateData reads all four. caculate4CslReport skips the loading and only
 * recomputes formulas over a mergeTable that a caller has already supplied through setMergeTable.
 * The shareholder map held on ctx is filled here and read back during ESP formula evaluation.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.model.EspFormula;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeResult;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExtRateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class IntrMergeService {
    /**
     * Values passed as the type argument of convertToTable; TYPE_MERGE selects the currency-only
     * filter and the difference-row detection, while TYPE_BUY adds the INTR_001 requirement in
     * filterData.
     */
    public static final String TYPE_MERGE = "merge";
    public static final String TYPE_BUY = "buy";
    public static final String TYPE_SELL = "sell";
    public static final String SPLIT_SYMBOL = "_";
    protected WatchLogger log;
    private final IntrMergeContext ctx;
    /**
     * Seller rows after filtering, grouping by seller unique keys, summing and currency
     * conversion; set once in prepareData.
     */
    private IntrTable sellerTable;
    /**
     * Buyer rows grouped by the reversed buyer unique key, summed and converted like the seller
     * table, so a buyer row lines up with the seller row of the opposite unit pair.
     */
    private IntrTable buyerTable;
    /**
     * Starts as the merge-side rows already stored for the target currency; generateData reads
     * them to keep editable values and then replaces them with the freshly built rows.
     */
    private IntrTable mergeTable;
	/**
	 * 上期合并方数据
	 */
	Map<String, List<IntrRow>> lastMergeMap = new HashMap<>(16);

    public IntrMergeService(IntrMergeContext ctx) {
        this.log = BcmLogFactory.getWatchLogInstance(this.getClass());
        this.ctx = ctx;
    }

    /**
     * Each step depends on state left by the one before it, so the order cannot change; the
     * returned result wraps the same mergeTable instance that the getter exposes.
     */
    public IntrMergeResult generate() {
        this.prepareData();
        this.generateData();
        this.formatMergeData();
        return IntrMergeResult.success(mergeTable);
    }
	/**
	 * @Description: 内部交易动态报表取数计算
	 * @return kd.fi.bcm.business.innertrade.model.IntrMergeResult
	 */
	public IntrMergeResult caculate4CslReport() {
		// This local map hides the field of the same name, so the field is left untouched here.
		// Unique keys come from merge fields flagged unique, in list order, and mergeTable must
		// already be assigned because its rows are read directly.
		Map<String, List<IntrRow>> lastMergeMap = new HashMap<>(16);
		List<String> uniqueKeys = ctx.getMergeFieldList().stream().filter(IntrField::isUnique).map(IntrField::getNumber)
				.collect(Collectors.toList());
		if (ctx.isHaveLyvFormula()) {
			log.info("存在取上期数的公式，需要获取上期数。");
			// Keys here are built from the merge unique fields, whereas prepareData keys the same
			// lookup by the buyer unique keys.
			lastMergeMap = getLastMergeData(uniqueKeys);
		}
		if (ctx.isHaveESPFormula()) {
			// Every merge row needs a non-null "entity" value here, because toString is called on
			// it to collect the units whose controlling shareholder must be looked up.
			Set<String> sellNums = mergeTable.getRows().stream()
					.map(item -> item.getData().get("entity").toString()).collect(Collectors.toSet());
			log.info("存在ESP公式，需要初始化投资单位信息。");
			initShareholderMap(sellNums);
		}
		for (IntrRow rowData : mergeTable.getRows()) {
			// 获取唯一key，匹配上期合并方数据
			String uniqueKey = getUniqueKey(rowData, uniqueKeys);
			IntrRow matchLastMergeRow = null;
			if (lastMergeMap.containsKey(uniqueKey)) {
				matchLastMergeRow = lastMergeMap.get(uniqueKey).stream().findFirst().orElse(null);
			}
			// Only the merge row and its prior-period row take part, so formulas that refer to
			// seller or buyer maps see empty maps and an empty buyer list.
			this.calculateFormula(null, null, null, rowData,null, matchLastMergeRow);
		}
		
        this.formatMergeData();
		return IntrMergeResult.success(mergeTable);
	}

    /**
     * Runs after the formulas: numeric fields left null become zero, and F7 fields are replaced by
     * a pair of raw number and member name for display.
     */
    private void formatMergeData() {

        for (IntrRow row : this.mergeTable.getRows()) {
            Map<String, Object> item = row.getData();

            for (IntrField field : this.mergeTable.getHead()) {
                // The zero fill happens before the smart-merge check, so numeric fields are filled
                // with zero in both modes.
                if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType()) && row.getData().get(field.getNumber()) == null) {
                    row.getData().put(field.getNumber(), BigDecimal.ZERO);
                }

                // In smart-merge mode, or for fields not shown as F7, the raw value stays in place
                // and the name lookup is skipped.
                if (this.ctx.getParam().isSmartMerge() || !"F7".equals(field.getShowType())) {
                    continue;
                }

                // After this put, an F7 field holds a Pair or null instead of its number, so
                // nothing downstream may rebuild unique keys from these rows.
                item.put(field.getNumber(), this.getEntityInfo(field, item.get(field.getNumber())));
            }
        }
    }

    /**
     * The dimension is derived from the field number by IntrReportHelper, and the member is looked
     * up by its number in the current model; blank or null values yield null.
     */
    private Pair<Object, String> getEntityInfo(IntrField field, Object value) {
        if (value != null && !StringUtils.isBlank(value.toString())) {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(this.ctx.getParam().getModelNumber(), IntrReportHelper.getDimNumber(field.getNumber()), value.toString());
            return Pair.onePair(value, node.getName());
        }
        return null;
    }

    /**
     * Loads and shapes all inputs: seller and buyer rows for every leaf entity in ctx,
     * prior-period merge rows when a formula needs them, shareholders for ESP formulas, exchange
     * rates, and the currently stored merge rows.
     */
    private void prepareData() {
        // The leaf entity map also supplies each unit's long numbers (item2), currency (item3) and
        // id (item4), which filterData, convert and the rate lookup read later.
        Set<String> orgNums = this.ctx.getLeafEntitys().keySet();

        // 查询出销售方内部交易数据
        DynamicObjectCollection sellerDataDyn = QueryIntrDataHelper.querySellerOrBuyerData(ctx.getParam().getModel().p2, this.ctx.getSellerExtModel().p2, this.ctx.getParam().getScenario().p2, this.ctx.getParam().getYear().p2, this.ctx.getParam().getPeriod().p2, this.ctx.getCurrency().p2, orgNums);
        this.log.info(String.format("体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币别：%s，参与运算的销售方数据条数：%s条", this.ctx.getParam().getModel().p2, this.ctx.getSellerExtModel().p2, orgNums, this.ctx.getParam().getScenario().p2, this.ctx.getParam().getYear().p2, this.ctx.getParam().getPeriod().p2, this.ctx.getCurrency().p2, sellerDataDyn.size()));
        // 过滤公共维度
        List<IntrRow> sellerRows = this.convertToTable(this.ctx.getSellerFieldList(), sellerDataDyn, TYPE_SELL);
        this.log.info(String.format("过滤后的销售方数据条数：%s条", sellerRows.size()));

        DynamicObjectCollection buyerDataDyn = QueryIntrDataHelper.querySellerOrBuyerData(ctx.getParam().getModel().p2, this.ctx.getBuyerExtModel().p2, this.ctx.getParam().getScenario().p2, this.ctx.getParam().getYear().p2, this.ctx.getParam().getPeriod().p2, this.ctx.getCurrency().p2, orgNums);
        this.log.info(String.format("体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币别：%s，参与运算的采购方数据条数：%s条", this.ctx.getParam().getModel().p2, this.ctx.getBuyerExtModel().p2, orgNums, this.ctx.getParam().getScenario().p2, this.ctx.getParam().getYear().p2, this.ctx.getParam().getPeriod().p2, this.ctx.getCurrency().p2, buyerDataDyn.size()));
        // 过滤公共维度
        List<IntrRow> buyerRows = this.convertToTable(this.ctx.getBuyerFieldList(), buyerDataDyn, TYPE_BUY);
        this.log.info(String.format("过滤后的采购方数据条数：%s条", buyerRows.size()));

        // Grouping the buyer rows by the reversed key swaps entity and internalcompany. A buyer
        // row with entity B and internalcompany A therefore gets the same key as a seller row with
        // entity A and internalcompany B, and combineData then collapses each group into one
        // summed row.
        this.sellerTable = this.combineData(ctx.getSellerFieldList(), sellerRows.stream().collect(Collectors.groupingBy(item -> this.getUniqueKey(item, this.ctx.getSellerUniqueKeys()))));
        this.buyerTable = this.combineData(ctx.getBuyerFieldList(), buyerRows.stream().collect(Collectors.groupingBy(item -> this.getReverseUniqueKey(item, this.ctx.getBuyerUniqueKeys()))));
		if (ctx.isHaveLyvFormula()) {
			log.info("存在取上期数的公式，需要获取上期数。");
			// This assignment writes the field, keyed by the buyer unique keys so that
			// generateData can look up prior-period rows with the unique key of each new merge
			// row.
			lastMergeMap = getLastMergeData(ctx.getBuyerUniqueKeys());
		}
		if (ctx.isHaveESPFormula()) {
			log.info("存在ESP公式，需要初始化投资单位信息。");
			// Seller rows add their own entity and buyer rows add their counterparty, so the set
			// holds the selling unit of every trade on both sides.
			Set<String> allSellNum = new HashSet<>(16);
			for (IntrRow row : sellerTable.getRows()) {
				allSellNum.add(row.getData().get("entity").toString());
			}
			for (IntrRow row : buyerTable.getRows()) {
				allSellNum.add(row.getData().get("internalcompany").toString());
			}
			initShareholderMap(allSellNum);
		}
        // Only units whose own currency (item3) differs from the target currency need a rate;
        // every row entity must exist in the leaf entity map or the lookup fails.
        Set<String> convertOrgs = this.sellerTable.getRows().stream().map(item -> item.getData().get("entity").toString()).filter(orgNum -> !this.ctx.getCurrency().p2.equals(this.ctx.getLeafEntitys().get(orgNum).item3)).collect(Collectors.toSet());
        convertOrgs.addAll(this.buyerTable.getRows().stream().map(item -> item.getData().get("entity").toString()).filter(orgNum -> !this.ctx.getCurrency().p2.equals(this.ctx.getLeafEntitys().get(orgNum).item3)).collect(Collectors.toSet()));
        // One RateModel is fetched per unit, with the unit id (item4) and its currency as source
        // and the target currency as destination, so rows of the same unit share one query.
        Map<String, RateModel> orgRateMap = convertOrgs.stream().collect(Collectors.toMap(orgNum -> orgNum, orgNum -> {
            FourTuple<String, Set<String>, String, Long> tuple = this.ctx.getLeafEntitys().get(orgNum);
            return ExchangeQueryService.queryExchange(this.ctx.getParam().getModel().p1, this.ctx.getParam().getScenario().p1, this.ctx.getParam().getYear().p1, this.ctx.getParam().getPeriod().p1, tuple.item4, tuple.item3, this.ctx.getCurrency().p2);
        }));
        // Conversion runs on the already summed rows, so each group total is converted once rather
        // than row by row.
        this.sellerTable.getRows().forEach(item -> this.convert(this.sellerTable.getHead(), orgRateMap, item));
        this.buyerTable.getRows().forEach(item -> this.convert(this.buyerTable.getHead(), orgRateMap, item));

        // Stored merge data is read for the selected entity itself, not the leaf units, and
        // filterMergeData keeps only rows already in the target currency.
        DynamicObjectCollection mergeDataDyn = QueryIntrDataHelper.queryMergeData(this.ctx.getParam().getModel().p2, this.ctx.getMergeExtModel().p2, this.ctx.getParam().getEntity().p2, this.ctx.getParam().getScenario().p2, this.ctx.getParam().getYear().p2, this.ctx.getParam().getPeriod().p2, this.ctx.getCurrency().p2);
        this.log.info(String.format("体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币别：%s，参与运算的合并方数据条数：%s条", this.ctx.getParam().getModel().p2, this.ctx.getMergeExtModel().p2, this.ctx.getParam().getEntity().p2, this.ctx.getParam().getScenario().p2, this.ctx.getParam().getYear().p2, this.ctx.getParam().getPeriod().p2, this.ctx.getCurrency().p2, mergeDataDyn.size()));
        this.mergeTable = new IntrTable(this.ctx.getMergeFieldList(), this.convertToTable(this.ctx.getMergeFieldList(), mergeDataDyn, TYPE_MERGE));
        this.log.info(String.format("过滤后的合并方数据条数：%s条", this.mergeTable.getRows().size()));
    }

    /**
     * Queries controlling share relations (iscontrol = "1") of the current model whose investee is
     * one of the given unit numbers. The first shareholder returned per investee is kept, and
     * entries already in the map are never overwritten. An empty or null set returns without a
     * query.
     */
    private void initShareholderMap(Set<String> allSellNum) {
        if (CollectionUtils.isEmpty(allSellNum)) {
            return;
        }
        QFilter modelQf = new QFilter("model", "=", ctx.getParam().getModel().p1);
        modelQf.and("investeecompany.number", "in", allSellNum);
        modelQf.and("iscontrol", "=", "1");
        DynamicObjectCollection list = QueryServiceHelper.query("bcm_invsharerela", "shareholder.number,investeecompany.number", new QFilter[]{modelQf});
        if (CollectionUtils.isNotEmpty(list)) {
            for (DynamicObject doc : list) {
                String investeecompany = doc.getString("investeecompany.number");
                if (!ctx.getShareholderMap().containsKey(investeecompany)) {
                    ctx.getShareholderMap().put(investeecompany, doc.getString("shareholder.number"));
                }
            }
        }
    }

    /**
     * Collapses each key group into one new row. Fields listed in the buyer unique keys take the
     * value of the last row in the group, digital fields are summed, and every other field is
     * dropped. For example, two rows with an amount of 100 and 50 give one row holding 150. The
     * new rows carry no id and no difference flag.
     */
    private IntrTable combineData(List<IntrField> fieldList, Map<String, List<IntrRow>> rows) {
        List<IntrRow> result = new ArrayList<>(16);
        for (Map.Entry<String, List<IntrRow>> kv : rows.entrySet()) {
            Map<String, Object> data = new HashMap<>(fieldList.size());
            for (IntrRow item : kv.getValue()) {
                for (IntrField field : fieldList) {
                    // 唯一key字段直接保留
                    if (ctx.getBuyerUniqueKeys().contains(field.getNumber())) {
                        data.put(field.getNumber(), item.getData().get(field.getNumber()));
                    } else if (IntrConstant.DIGITAL_DATA_TYPE.contains(field.getDataType())) {
                        // 合计需要汇总
                        data.put(field.getNumber(), getBigDecimalValue(data.get(field.getNumber())).add(getBigDecimalValue(item.getData().get(field.getNumber()))));
                    }
                }
            }

            result.add(new IntrRow(data));
        }

        return new IntrTable(fieldList, result);
    }

    /**
     * Null becomes zero; any other value is parsed from its string form, and a non-numeric string
     * raises NumberFormatException.
     */
    private BigDecimal getBigDecimalValue(Object value) {
        return value == null ? BigDecimal.ZERO : NumberUtils.createBigDecimal(value.toString());
    }

    /**
     * Turns query results into rows keyed by field number, reading each field from its bound
     * column. Each row keeps its database id, and a merge row is flagged as a difference row when
     * INTR_000 holds the difference text.
     */
    private List<IntrRow> convertToTable(List<IntrField> fieldList, DynamicObjectCollection dataDyns, String type) {
        // 过滤公共维度
        List<IntrRow> rows = new ArrayList<>(16);
        for (DynamicObject dyn : dataDyns) {
            // Merge rows are filtered by currency only; seller and buyer rows go through the full
            // filterData check.
            boolean isCollect = TYPE_MERGE.equals(type) ? this.filterMergeData(dyn) : this.filterData(dyn, type);
            if (!isCollect) {
                continue;
            }

            Map<String, Object> data = new HashMap<>(this.ctx.getSellerFieldList().size());
            Boolean isDiff = Boolean.FALSE;
            for (IntrField field : fieldList) {
                data.put(field.getNumber(), dyn.get(field.getBoundField()));
                // 合并方表 多出的差异金额记录
                if (TYPE_MERGE.equals(type) && "INTR_000".equals(field.getNumber()) && IntrConstant.getDiffText().equals(dyn.get(field.getBoundField()))) {
                    isDiff = Boolean.TRUE;
                }
            }
            rows.add(new IntrRow(dyn.getLong("id"), isDiff, data));
        }
        return rows;
    }

    /**
     * Converts, in place, the digital fields of a row whose unit currency differs from the target
     * currency. The CUR type uses the average rate and the DEFAULT type the period-end rate. The
     * value is multiplied or divided depending on the rate model. For example, 100 divided by a
     * rate of 7 gives 14.285714285714286 at 15 decimals, rounded half up.
     */
    private void convert(List<IntrField> fieldList, Map<String, RateModel> orgRateMap, IntrRow row) {
        String orgNum = row.getData().get("entity").toString();
        String orgCurrency = this.ctx.getLeafEntitys().get(orgNum).item3;
        if (!this.ctx.getCurrency().p2.equals(orgCurrency)) {
            RateModel rateModel = orgRateMap.get(orgNum);
            for (IntrField field : fieldList) {
                // Fields with a blank conversion type, the NUM type or a non-digital data type
                // keep their original value.
                if (!StringUtils.isNotBlank(field.getConverType()) || ExtRateTypeEnum.NUM.index.equals(field.getConverType()) || !IntrConstant.DIGITAL_DATA_TYPE.contains(field.getDataType())) {
                    continue;
                }
                Object value = row.getData().get(field.getNumber());
                // Blank values are skipped rather than treated as zero, so they stay blank after
                // conversion.
                if (value == null || StringUtils.isBlank(value.toString())) {
                    continue;
                }
                BigDecimal orginValue = NumberUtils.createBigDecimal(value.toString());

                BigDecimal rate = null;
                if (rateModel == null) {
                    this.log.error(String.format("找不到对应的汇率，请查询“汇率管理”配置，体系：%s，情景：%s，组织编码：%s，财年：%s，期间：%s，原币：%s，目标币：%s", this.ctx.getParam().getModel().p2, this.ctx.getParam().getScenario().p2, orgNum, this.ctx.getParam().getYear().p2, this.ctx.getParam().getPeriod().p2, orgCurrency, this.ctx.getCurrency().p2));
                    throw new KDBizException(String.format(ResManager.loadKDString("找不到对应的汇率，请查询“汇率管理”配置，组织编码：%1$s，财年：%2$s，期间：%3$s，原币：%4$s，目标币：%5$s", "IntrMergeService_1", "fi-bcm-business", new Object[0]), orgNum, this.ctx.getParam().getYear().p2, this.ctx.getParam().getPeriod().p2, orgCurrency, this.ctx.getCurrency().p2));
                }

                // Any conversion type other than CUR or DEFAULT leaves rate null and ends in the
                // exception below.
                if (ExtRateTypeEnum.CUR.index.equals(field.getConverType())) {
                    rate = rateModel.getAverageRate();
                }

                if (ExtRateTypeEnum.DEFAULT.index.equals(field.getConverType())) {
                    rate = rateModel.getPeriodendRate();
                }

                if (rate != null) {
                    BigDecimal result = null;
                    if (rateModel.isMultiply()) {
                        result = orginValue.multiply(rate);
                    } else {
                        result = orginValue.divide(rate, 15, RoundingMode.HALF_UP);
                    }

                    row.getData().put(field.getNumber(), result);
                } else {
                    this.log.error(String.format("找不到对应的%s，请查询“汇率管理”配置，体系：%s，情景：%s，组织编码：%s，财年：%s，期间：%s，原币：%s，目标币：%s", field.getConverType(), this.ctx.getParam().getModel().p2, this.ctx.getParam().getScenario().p2, orgNum, this.ctx.getParam().getYear().p2, this.ctx.getParam().getPeriod().p2, orgCurrency, this.ctx.getCurrency().p2));
                    throw new KDBizException(String.format(ResManager.loadKDString("找不到对应的%1$s，请查询“汇率管理”配置，组织编码：%2$s，财年：%3$s，期间：%4$s，原币：%5$s，目标币：%6$s", "IntrMergeService_2", "fi-bcm-business", new Object[0]), field.getConverType(), orgNum, this.ctx.getParam().getYear().p2, this.ctx.getParam().getPeriod().p2, orgCurrency, this.ctx.getCurrency().p2));
                }
            }
        }

    }

    /**
     * Keeps a seller or buyer row only if it passes three tests in order. A buyer row must have a
     * value in the field bound to INTR_001. The row's currency must equal the unit's own currency.
     * At least one pair of long numbers of the entity and the internal company must share the
     * selected entity's p3 value as their common parent.
     */
    private boolean filterData(DynamicObject dyn, String type) {
        // 采购方未填写INTR_001的数据不参与
        if (TYPE_BUY.equals(type) && StringUtils.isBlank(dyn.getString(ctx.getMergeFieldMap().get("INTR_001").getBoundField()))) {
            return false;
        }
        FourTuple<String, Set<String>, String, Long> orgInfo = this.ctx.getLeafEntitys().get(dyn.get("entity").toString());
        // Rows already stored in another currency are dropped, so only own-currency data enters
        // the sum, and convert turns it into the target currency later.
        if (!orgInfo.item3.equals(dyn.getString("currency"))) {
            return false;
        }
        // 过滤公共维度
        boolean isCommon = Boolean.FALSE;
        for (String orgLongNum : orgInfo.item2) {
            // The internal company must also be in the leaf entity map; each unit may have several
            // long numbers, and every pairing is tried.
            for (String icLongNum : this.ctx.getLeafEntitys().get(dyn.get("internalcompany").toString()).item2) {
                String commonNumber = this.getCommonParentEntity(orgLongNum, icLongNum);
                if (this.ctx.getParam().getEntity().p3.equals(commonNumber)) {
                    isCommon = Boolean.TRUE;
                    // This only leaves the inner loop, but once isCommon is true the outer loop
                    // cannot reset it, so the result is unaffected.
                    break;
                }
            }

        }

        if (!isCommon) {
            return false;
        }
        return true;
    }

    /**
     * Returns the longest shared "!"-separated prefix of two long numbers. For "A!B!C" and "A!B!D"
     * the result is "A!B". When the whole shorter path matches and has more than one segment, its
     * last segment is dropped so that a unit is not its own parent: "A!B" and "A!B!C" give "A",
     * and a one-segment match such as "A" with "A!C" stays "A".
     */
    private String getCommonParentEntity(String longNum1, String longNum2) {
        String[] split1 = longNum1.split("!");
        String[] split2 = longNum2.split("!");
        int length = Math.min(split2.length, split1.length);
        List<String> comParent = new ArrayList<>(length - 1);
        for (int i = 0; i < length; i++) {
            if (!split1[i].equals(split2[i])) {
                break;
            }
            comParent.add(split1[i]);
        }

        int start = comParent.size();
        if (length == start && start > 1) {
            comParent.remove(comParent.size() - 1);
        }

        return String.join("!", comParent);
    }

    private boolean filterMergeData(DynamicObject dyn) {
        return this.ctx.getCurrency().p2.equals(dyn.getString("currency"));
    }

    /**
     * 生成合并方数据
     */
    private void generateData() {
        // Seller rows are keyed by join keys with one row per key, so a later row overwrites an
        // earlier one. Buyer rows are grouped by reversed join keys, and the TreeSet keeps all
        // keys in sorted order, which sets the order of the output rows.
        Map<String, IntrRow> sellerDataMap = new HashMap<>(16);
        Set<String> allKey = new TreeSet<>();
        for (IntrRow row : this.sellerTable.getRows()) {
            String sellerKey = this.getUniqueKey(row, this.ctx.getJoinKeys());
            sellerDataMap.put(sellerKey, row);
            allKey.add(sellerKey);
        }
        Map<String, List<IntrRow>> buyerDataMap = this.buyerTable.getRows().stream().collect(Collectors.groupingBy(item -> this.getReverseUniqueKey(item, this.ctx.getJoinKeys())));
        allKey.addAll(buyerDataMap.keySet());
        Multimap<String, IntrRow> diffRowMap = ArrayListMultimap.create();
        List<IntrRow> mergeData = new ArrayList<>(16);
        Multimap<String, IntrRow> mergeMap = ArrayListMultimap.create();
        Map<String, IntrRow> balanceMap = new HashMap<>();
        // Three cases. Buyer rows present: one merge row per buyer row, plus a difference row if
        // the amounts differ. Only a seller row and a difference formula configured: a possible
        // difference row. Only a seller row and no formula: a placeholder row marked with the
        // no-difference business type.
        for (String joinKey : allKey) {
            List<IntrRow> buyerRows = buyerDataMap.get(joinKey);
            IntrRow sellerRow = sellerDataMap.get(joinKey);
            if (buyerRows != null) {
                for (IntrRow row : buyerRows) {
                    Map<String, Object> mergeItem = new HashMap<>(16);
                    for (IntrField field : this.ctx.getMergeFieldList()) {
                        // Only join keys and INTR_001 are seeded here; every other merge field is
                        // filled later by the formula pass.
                        if (!field.isJoinKey() && !"INTR_001".equals(field.getNumber())) {
                            continue;
                        }

                        // 初始化合并方字段
                        this.initMergeFieldValue(sellerRow, row, mergeItem, field);
                    }
                    IntrRow mergeRow = new IntrRow(mergeItem);
                    // 采购方唯一key
                    mergeMap.put(getUniqueKey(mergeRow, this.ctx.getBuyerUniqueKeys()), mergeRow);
                    mergeData.add(mergeRow);
                }

                // 计算差异计算公式
                IntrRow diffRow = this.calculateMergeFormula(sellerRow, buyerRows);
                if (diffRow != null) {
                    mergeData.add(diffRow);
                    mergeMap.put(getUniqueKey(diffRow, this.ctx.getBuyerUniqueKeys()), diffRow);
                    // The balance row holds the difference amount for this join key, and
                    // calculateFormula later appends it to the buyer list seen by formulas.
                    balanceMap.put(joinKey, getBalanceRow(diffRow));
                    diffRowMap.put(getUniqueKey(diffRow, this.ctx.getJoinKeys()), diffRow);
                }
            } else if (sellerRow != null) {

                if (StringUtils.isNotBlank(this.ctx.getIntrCheckParam().getMfFormulaText())) {
                    // 计算差异计算公式
                    IntrRow diffRow = this.calculateMergeFormula(sellerDataMap.get(joinKey), null);
                    if (diffRow != null) {
                        mergeData.add(diffRow);
                        mergeMap.put(getUniqueKey(diffRow, this.ctx.getBuyerUniqueKeys()), diffRow);
                        balanceMap.put(joinKey, getBalanceRow(diffRow));
                        diffRowMap.put(getUniqueKey(diffRow, this.ctx.getJoinKeys()), diffRow);
                    }
                } else {
                    Map<String, Object> mapRow = new HashMap<>();
                    mapRow.put("INTR_001", IntrConstant.getBisNoDiffType());
                    IntrRow mergeRow = new IntrRow(mapRow);
                    // 如果采购方数据为空，则将销售方的公共维度放置采购方中
                    this.initUniqueKeyValue(sellerRow, buyerRows, mergeRow);
                    mergeData.add(mergeRow);
                }
            }

        }

		// A non-negative index means the buyer amount field is part of the buyer unique key, and
		// that changes how old difference rows must be matched.
		int index = ctx.getBuyerUniqueKeys().indexOf(ctx.getIntrCheckParam().getBuyFieldNum());
		// Values users edited in the stored merge rows are carried onto the rebuilt rows with the
		// same unique key before formulas run.
		if (CollectionUtils.isNotEmpty(this.mergeTable.getRows())) {
			// 保留原有数据中的可编辑字段
			Map<String, List<IntrRow>> oldMergeMap = this.mergeTable.getRows().stream()
					.collect(Collectors.groupingBy(item -> this.getUniqueKey(item, ctx.getBuyerUniqueKeys())));
			for (String unKey : mergeMap.keySet()) {
				List<IntrRow> oldRows = null;
				for (IntrRow row : mergeMap.get(unKey)) {
					if (index >= 0 & row.isDiffRow()) {
						// Stored difference rows were saved after calculateFormula set their buyer
						// amount to zero, so the lookup key replaces the new row's difference
						// amount with zero to find them.
						String specialOldUnKey = getSpecialOldUnKey(row);
						oldRows = oldMergeMap.get(specialOldUnKey);
					} else {
						oldRows = oldMergeMap.get(unKey);
					}
					if (CollectionUtils.isNotEmpty(oldRows)) {
						// 差异行匹配差异行，非差异行匹配非差异行
						Optional<IntrRow> matchRow = oldRows.stream()
								.filter(item -> row.isDiffRow() == item.isDiffRow()).findFirst();
						// Each non-read-only field is copied from the first old row with the same
						// difference flag, nulls included, and several new rows sharing one key
						// all copy from that same old row.
						matchRow.ifPresent(temp -> {
							for (IntrField field : ctx.getMergeFieldList()) {
								if (!field.isReadOnly()) {
									row.getData().put(field.getNumber(), temp.getData().get(field.getNumber()));
								}
							}
						});
					}
				}
			}

		}

        // For each merge row, finds the summed seller row and the buyer group by join key, the
        // buyer row with the same difference flag and unique key, and the prior-period row with
        // the same difference flag, then evaluates the formulas.
        for (IntrRow mergeRow : mergeData) {
            String joinKey = getUniqueKey(mergeRow, this.ctx.getJoinKeys());
            IntrRow sellerRow = sellerDataMap.get(joinKey);
            List<IntrRow> buyerRows = buyerDataMap.get(joinKey);

            // 采购方唯一key
            String uniqueKey = getUniqueKey(mergeRow, this.ctx.getBuyerUniqueKeys());
            IntrRow matchBuyRow = null;
            if(CollectionUtils.isNotEmpty(buyerRows)) {
            	// 匹配采购方数据，如果是差异行，判断是否有差异行；反之亦然
                matchBuyRow = buyerRows.stream().filter(row -> mergeRow.isDiffRow() == row.isDiffRow())
                        .filter(row -> this.getReverseUniqueKey(row, ctx.getBuyerUniqueKeys()).equals(uniqueKey)).findFirst().orElse(null);
            }
            IntrRow matchLastMergeRow = null;
            if (lastMergeMap != null && lastMergeMap.containsKey(uniqueKey)) {
                matchLastMergeRow = lastMergeMap.get(uniqueKey).stream().filter(item -> mergeRow.isDiffRow() == item.isDiffRow()).findFirst().orElse(null);
            }

            this.calculateFormula(sellerRow, matchBuyRow, buyerRows, mergeRow, balanceMap.get(joinKey), matchLastMergeRow);
        }
        // The freshly built rows replace the stored ones, so formatMergeData works only on the new
        // rows.
        this.mergeTable.setRows(mergeData);
    }

    /**
     * @param entityId 合并组织
     */
    private String getHoldingEntityNum(Long entityId) {
        // Looks up the entity member by id and returns its controlling organisation number, or
        // null when no member matches.
        DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number,ctrlorg.number", new QFilter[]{new QFilter("id", "=", entityId)});
        if (entity != null) {
            return entity.getString("ctrlorg.number");
        }

        return null;
    }

    /**
     * Builds the key of a row as if its buyer amount field were zero;
     * BigDecimal.ZERO.stripTrailingZeros() prints as "0", the same text getDefaultValue yields for
     * a missing numeric value.
     */
    private String getSpecialOldUnKey(IntrRow row) {
        Map<String, Object> data = new HashMap<>(16);
        data.putAll(row.getData());
        data.put(this.ctx.getIntrCheckParam().getBuyFieldNum(), BigDecimal.ZERO.stripTrailingZeros());
        IntrRow specialRow = new IntrRow(row.getId(), row.isDiffRow(), data);

        return this.getUniqueKey(specialRow, this.ctx.getBuyerUniqueKeys());
    }

    /**
     * The returned row has a single entry, the difference amount under the buyer amount field
     * number, which formulas see as one more buyer row.
     */
    private IntrRow getBalanceRow(IntrRow diffRow) {
        Map<String, Object> balanceData = new HashMap<>(1);
        balanceData.put(this.ctx.getIntrCheckParam().getBuyFieldNum(), diffRow.getData().get(this.ctx.getIntrCheckParam().getBuyFieldNum()));
        return new IntrRow(balanceData);
    }

	/**
	 * Finds the prior scenario, year and period and loads the merge rows stored there. The source
	 * is chosen in order: a special carry entry covering this entity and period, then a carry map
	 * row for the current period, then the scenario's own period list. Any lookup failure is
	 * logged and returns an empty map, so formulas get no prior-period row.
	 */
	private Map<String, List<IntrRow>> getLastMergeData(List<String> uniqueKeys) {
        // 根据结转配置确定上期的情景、财年和期间
        DynamicObject specialCarrymap = this.getSpecialCarrymap(this.ctx.getParam().getEntity().p1, this.ctx.getParam().getModel().p1, this.ctx.getParam().getScenario().p1, this.ctx.getParam().getYear().p1, this.ctx.getParam().getPeriod().p1);
        Pair<Long, String> lastScene = null;
        Pair<Long, String> lastYear = null;
        Pair<Long, String> lastPeriod = null;
        if (specialCarrymap != null) {
            // With a special carry entry the scenario stays the same, the year steps back one, and
            // the period comes from the entry's source period.
            lastScene = this.ctx.getParam().getScenario();
            DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq",
                    new QFilter[]{ new QFilter("id", "=", this.ctx.getParam().getYear().p1) });
            if (yearobj == null) {
                log.error("当前所选财年不存在。");
                return new HashMap<>(1);
            }
            // The previous year is the member with the highest dseq below the current year's dseq
            // among this model's members whose number starts with "FY".
            QFilter seqqfilter = new QFilter("dseq", "<", yearobj.get("dseq"));
            QFilter numberqf = new QFilter("number", "like", "FY%");
            QFilter modelqfilter = new QFilter("model", "=", this.ctx.getParam().getModel().p1);
            DynamicObjectCollection lastyearobj = QueryServiceHelper.query("bcm_fymembertree", "id,number",
                    new QFilter[] { seqqfilter, modelqfilter, numberqf }, "dseq desc", 1);

            if (lastyearobj == null || lastyearobj.size() == 0) {
                log.error("所选财年为当前体系的第一个财年，没有上期。");
                return new HashMap<>(1);
            }
            lastYear = Pair.onePair(lastyearobj.get(0).getLong("id"), lastyearobj.get(0).getString("number"));
            IDNumberTreeNode period = MemberReader.findPeriodMemberById(ctx.getParam().getModelNumber(), specialCarrymap.getLong("specialentry.sourceperiod.id"));
            lastPeriod = Pair.onePair(period.getId(), period.getNumber());
        } else {
            DynamicObject carryMap = this.getCarrymap(this.ctx.getParam().getModel().p1, this.ctx.getParam().getScenario().p1, this.ctx.getParam().getYear().p1, this.ctx.getParam().getPeriod().p1);
            if (carryMap != null) {
                IDNumberTreeNode scene = MemberReader.findScenaMemberById(ctx.getParam().getModelNumber(), carryMap.getLong("entryentity.lastscenario"));
                lastScene = Pair.onePair(scene.getId(), scene.getNumber());
                IDNumberTreeNode year = MemberReader.findFyMemberById(ctx.getParam().getModelNumber(), carryMap.getLong("entryentity.lastyear"));
                lastYear = Pair.onePair(year.getId(), year.getNumber());
                IDNumberTreeNode period = MemberReader.findPeriodMemberById(ctx.getParam().getModelNumber(), carryMap.getLong("entryentity.lastperiod"));
                lastPeriod = Pair.onePair(period.getId(), period.getNumber());
            } else {
                lastScene = Pair.onePair(this.ctx.getParam().getScenario().p1, this.ctx.getParam().getScenario().p2);
                QFilter modelqfilter = new QFilter("model", "=", this.ctx.getParam().getModel().p1);
                QFilter filter1 = new QFilter("id", "=", this.ctx.getParam().getScenario().p1);
                // Without any carry configuration, the prior period is the period with the highest
                // dseq among the periods configured on the current scenario.
                DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod",new QFilter[] { filter1 });
                List<Long> ids = new ArrayList<>();
                DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
                sceneperiod.forEach(p->{ids.add(p.getDynamicObject("fbasedataid").getLong("id"));});
                QFilter idsqfilter = new QFilter("id", "in", ids);
                DynamicObjectCollection periodcollection = QueryServiceHelper.query("bcm_periodmembertree", "id,number", new QFilter[] { modelqfilter, idsqfilter },
                        "dseq desc", 1);
                if (periodcollection == null || periodcollection.size() == 0) {
                    log.error("没有找到上期的期间数据。");
                    return new HashMap<>(1);
                }
                lastPeriod = Pair.onePair(periodcollection.get(0).getLong("id"), periodcollection.get(0).getString("number"));


                DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq",
                        new QFilter[]{ new QFilter("id", "=", this.ctx.getParam().getYear().p1) });
                if (yearobj == null) {
                    log.error("当前所选财年不存在。");
                    return new HashMap<>(1);
                }
                QFilter seqqfilter = new QFilter("dseq", "<", yearobj.get("dseq"));
                QFilter numberqf = new QFilter("number", "like", "FY%");
                DynamicObjectCollection lastyearobj = QueryServiceHelper.query("bcm_fymembertree", "id,number",
                        new QFilter[] { seqqfilter, modelqfilter, numberqf }, "dseq desc", 1);

                if (lastyearobj == null || lastyearobj.size() == 0) {
                    log.error("所选财年为当前体系的第一个财年，没有上期。");
                    return new HashMap<>(1);
                }
                lastYear = Pair.onePair(lastyearobj.get(0).getLong("id"), lastyearobj.get(0).getString("number"));
            }
        }

        String extModel = this.ctx.getMergeExtModel().p2;
        try {
            // The template version valid for the prior year and period gives the merge extended
            // model to read; on any exception the current merge extended model is kept.
            DynamicObject versionTmpl = IntrTemplateHelper.getVerionTemplateInfo(this.ctx.getParam().getModel().p1, lastYear.p1, lastPeriod.p1, this.ctx.getParam().getTemplateId());
            extModel = versionTmpl.getString("mergenode.number");
        } catch (Exception e) {
            this.log.error("查找有效版本的模板出现异常。", e);
        }
        DynamicObjectCollection mergeDataDyn = QueryIntrDataHelper.queryMergeData(this.ctx.getParam().getModel().p2, extModel, this.ctx.getParam().getEntity().p2, lastScene.p2, lastYear.p2, lastPeriod.p2, this.ctx.getCurrency().p2);
        this.log.info(String.format("体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币别：%s，上期合并方数据条数：%s条", this.ctx.getParam().getModel().p2, extModel, this.ctx.getParam().getEntity().p2, lastScene.p2, lastYear.p2, lastPeriod.p2, this.ctx.getCurrency().p2, mergeDataDyn.size()));
        // The same currency filter and difference-row detection as for current merge rows apply,
        // and rows are grouped by the unique keys passed in.
        return this.convertToTable(this.ctx.getMergeFieldList(), mergeDataDyn, TYPE_MERGE).stream().collect(Collectors.groupingBy(item -> this.getUniqueKey(item, uniqueKeys)));
    }

    /**
     * Scans the carry maps of this model, scenario and year in descending special-entry sequence.
     * It returns the first one whose "before period" equals periodId and whose entity scope,
     * expanded through MembRangeItem, contains entityId. Otherwise it returns null.
     */
    private DynamicObject getSpecialCarrymap(Long entityId, Long modelId, Long scenarioId, Long yearId, Long periodId) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("scenario", "=", scenarioId);
        qf.add("year", "=", yearId);

        DynamicObjectCollection allDoc = QueryServiceHelper.query("bcm_carrymap", "id,specialentry.dimensionscope,specialentry.beforeperiod.fbasedataid.id,specialentry.sourceperiod.id,specialentry.seq", qf.toArray(), "specialentry.seq desc");
        for (DynamicObject doc : allDoc) {
            if (!periodId.equals(doc.getLong("specialentry.beforeperiod.fbasedataid.id"))) {
                continue;
            }
            String jsonStr = doc.getString("specialentry.dimensionscope");
            if (StringUtils.isNotBlank(jsonStr)) {
                // The dimension scope is JSON; each entity entry supplies id, number and scope,
                // and a non-empty pid marks it as having a parent.
                Map<String, Object> jsonMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
                if (jsonMap.containsKey("entity")) {
                    List entityList = (List) jsonMap.get("entity");
                    if (entityList != null && entityList.size() > 0) {
                        for (Object entity : entityList) {
                            Map<String, String> entityMap = (Map) entity;
                            Set<Object> entityIds = new HashSet<>(16);
                            new MembRangeItem("bcm_entitymembertree", Long.parseLong(entityMap.get("id")), entityMap.get("number"), Integer.parseInt(entityMap.get("scope")), !StringUtils.isEmpty(entityMap.get("pid")), modelId).matchItems(e -> entityIds.add(e.id));
                            if (entityIds.contains(entityId)) {
                                return doc;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns one carry map row whose entry's current period matches, or null, with the prior
     * scenario, year and period ids in the entry columns.
     */
    private DynamicObject getCarrymap(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("scenario", "=", scenarioId);
        qf.add("year", "=", yearId);
        qf.add("entryentity.curperiod", "=", periodId);
        return QueryServiceHelper.queryOne("bcm_carrymap", "id,entryentity.curyear,entryentity.curperiod,entryentity.lastscenario,entryentity.lastyear,entryentity.lastperiod", qf.toArray());
    }

    /**
     * 计算差异公式
     *
     * @param sellerRow 销售方
     * @param buyerRows 采购方
     * @return 采购方差异行
     */
    private IntrRow calculateMergeFormula(IntrRow sellerRow, List<IntrRow> buyerRows) {
        // Difference equals the seller amount minus the sum of buyer amounts, with missing values
        // counted as zero. For example, a seller amount of 1000 against buyer amounts of 600 and
        // 300 gives 100, which becomes the buyer amount of a new difference row. A zero
        // difference, a missing formula text or two missing sides return null.
        if ((sellerRow == null && buyerRows == null) || StringUtils.isEmpty(this.ctx.getIntrCheckParam().getMfFormulaText())) {
            return null;
        }

        BigDecimal buySum = BigDecimal.ZERO;
        if (CollectionUtils.isNotEmpty(buyerRows)) {
            for (IntrRow buyerRow : buyerRows) {
                // Amounts are cast directly, so these fields must already hold BigDecimal values,
                // which combineData and convert produce.
                BigDecimal temp = (BigDecimal)buyerRow.getData().get(this.ctx.getIntrCheckParam().getBuyFieldNum());
                if (temp != null) {
                    buySum = buySum.add(temp);
                }
            }
        }

        BigDecimal sellValue = BigDecimal.ZERO;
        if (sellerRow != null && sellerRow.getData().get(this.ctx.getIntrCheckParam().getSellFieldNum()) != null) {
            sellValue = (BigDecimal)sellerRow.getData().get(this.ctx.getIntrCheckParam().getSellFieldNum());
        }

        // 销售方-采购方
        BigDecimal diffValue = sellValue.subtract(buySum);
        if(diffValue.compareTo(BigDecimal.ZERO) != 0) {
        	Map<String, Object> mapRow = new HashMap<>();
            // The difference row is tagged with the configured business type, the difference
            // amount and the difference text in INTR_000, which convertToTable recognises when the
            // row is read back.
            mapRow.put(this.ctx.getIntrCheckParam().getBisNum(), this.ctx.getIntrCheckParam().getFillBisType());
            mapRow.put(this.ctx.getIntrCheckParam().getBuyFieldNum(), diffValue);
            mapRow.put("INTR_000", IntrConstant.getDiffText());
            IntrRow mergeRow = new IntrRow(mapRow);
            mergeRow.setDiffRow(true);
            // 如果采购方数据为空，则将销售方的公共维度放置采购方中
            this.initUniqueKeyValue(sellerRow, buyerRows, mergeRow);
            return mergeRow;
        }
        
        return null;
    }

    /**
     * Fills every buyer unique key except INTR_001, INTR_000 and the buyer amount field. The
     * seller value is used first; otherwise the value comes from the first buyer row with entity
     * and internalcompany swapped. A key may end up holding null.
     */
    private void initUniqueKeyValue(IntrRow sellerRow, List<IntrRow> buyerRows, IntrRow mergeRow) {
        for (String key : this.ctx.getBuyerUniqueKeys()) {
            if ("INTR_001".equals(key) || "INTR_000".equals(key) || (this.ctx.getIntrCheckParam().getBuyFieldNum() != null && this.ctx.getIntrCheckParam().getBuyFieldNum().equals(key))) {
                continue;
            }

            // 优先取销售方的值，否则取采购方首行，本方与对方单位互换
            Object value = sellerRow != null ? sellerRow.getData().get(key) : null;
            if (Objects.isNull(value)) {
                if (buyerRows != null && !buyerRows.isEmpty()) {
                    IntrRow intrRow = buyerRows.get(0);
                    if ("entity".equals(key)) {
                        value = intrRow.getData().get("internalcompany");
                    } else if ("internalcompany".equals(key)) {
                        value = intrRow.getData().get("entity");
                    } else {
                        value = intrRow.getData().get(key);
                    }
                }
            }

            mergeRow.getData().put(key, value);
        }
    }

    /**
     * Sets one merge field the same way: the seller value first, otherwise the buyer value with
     * entity and internalcompany swapped; when both are missing the field is left absent rather
     * than null.
     */
    private void initMergeFieldValue(IntrRow sellerRow, IntrRow buyerRow, Map<String, Object> mergeData, IntrField field) {
        Object value = null;
        if (sellerRow != null && sellerRow.getData().containsKey(field.getNumber())) {
            value = sellerRow.getData().get(field.getNumber());
        }
        if (value == null && buyerRow != null && buyerRow.getData().containsKey(field.getNumber())) {
            // 销售单位编码与内部交易单位编码 交换
            if ("entity".equals(field.getNumber())) {
                value = buyerRow.getData().get("internalcompany");
            } else if ("internalcompany".equals(field.getNumber())) {
                value = buyerRow.getData().get("entity");
            } else {
                value = buyerRow.getData().get(field.getNumber());
            }
        }

        // 不要将空放入map，否则出现key-null
        if (value != null) {
            mergeData.put(field.getNumber(), value);
        }
    }

    /**
     * Joins the normalised values of the given fields with "_" in list order. For fields entity,
     * internalcompany and one numeric field, values A, B and null give "A_B_0".
     */
    private String getUniqueKey(IntrRow row, List<String> uniqueKeys) {
        List<String> uks = new ArrayList<>(16);
        uniqueKeys.forEach(field -> uks.add(this.getDefaultValue(row.getData(), field).toString()));
        return String.join("_", uks);
    }

    /**
     * Normalises a value for key building. A missing value becomes "" or, for a database numeric
     * field, zero. A BigDecimal loses its trailing zeros, so 100.00 and 100 both print as "1E+2"
     * and produce equal keys.
     */
    private Object getDefaultValue(Map<String, Object> dataMap, String field) {
        if (dataMap == null || dataMap.get(field) == null) {
            // 因为后面需要排序，null无法比较大小，改为返回一个值,目前不考虑数据库数字类型以外的数字类型字段
            Object defaultValue = "";
            IntrField intrField = this.ctx.getMergeFieldMap().get(field);
            if (intrField != null && IntrConstant.DB_DIGITAL_DATA_TYPE.contains(intrField.getDataType())) {
                defaultValue = BigDecimal.ZERO.stripTrailingZeros();
            }

            return defaultValue;
        } else {
            Object value = dataMap.get(field);
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).stripTrailingZeros();
            }
            return value;
        }
    }

    /**
     * 获取采购方唯一key，本方与对方单位互换
     */
    private String getReverseUniqueKey(IntrRow row, List<String> uniqueKeys) {
        // Reads entity from internalcompany and internalcompany from entity; a buyer row with
        // entity B and internalcompany A yields "A_B…" like the seller row of A. A missing unit
        // becomes "" without numeric defaulting.
        Map<String, Object> item = row.getData();
        List<String> uks = new ArrayList<>(16);
        uniqueKeys.forEach(field -> {
            if ("entity".equals(field) || "internalcompany".equals(field)) {
                if ("entity".equals(field)) {
                    uks.add(item.getOrDefault("internalcompany", "").toString());
                }
                if ("internalcompany".equals(field)) {
                    uks.add(item.getOrDefault("entity", "").toString());
                }
            } else {
                uks.add(this.getDefaultValue(item, field).toString());
            }
        });
        return String.join("_", uks);
    }


    /**
     * 内部交易行转为Map
     */
    private void convertMapRow(IntrRow intrRow, Map<String, Object> mapRow) {
    	// Copies entries into a separate map, so formulas that write into the copy leave the
    	// source row's data unchanged.
    	mapRow.putAll(intrRow.getData());
	}

    /**
     * Evaluates every non-Mf formula field for one merge row. Each side is exposed in the
     * calculation context under its extended model number, and the lists under that number plus
     * "_list". Results are written both into the context's merge map and into the row, so a later
     * formula can read an earlier field's result, and the order of the formula field list matters.
     */
    public void calculateFormula(IntrRow sellerRow, IntrRow buyerRow, List<IntrRow> buyerRows, IntrRow mergeRow, IntrRow balanceRow, IntrRow lastMergeRow) {
        Map<String, Object> balanceMapRow = null;
        if(Objects.nonNull(balanceRow)) {
        	balanceMapRow = new HashMap<>(balanceRow.getData().size());
        	convertMapRow(balanceRow, balanceMapRow);
        }
        
        // 销售方行
        List<Map<String, Object>> sellerMapRows = new ArrayList<>(16);
        Map<String, Object> sellerMapRow = new HashMap<>(16);
        if(Objects.nonNull(sellerRow)) {
        	convertMapRow(sellerRow, sellerMapRow);
        }
        // The seller list always holds exactly one map, empty when there is no seller row.
        sellerMapRows.add(sellerMapRow);
        
        // 采购方行
        Map<String, Object> buyerMapRow = new HashMap<>(16);
        if(Objects.nonNull(buyerRow)) {
        	convertMapRow(buyerRow, buyerMapRow);
        }
        List<Map<String, Object>> buyerMapRows = new ArrayList<>(16);
        if(Objects.nonNull(buyerRows)) {
        	buyerRows.forEach(e -> {
        		Map<String, Object> mapRow = new HashMap<>(e.getData().size());
            	convertMapRow(e, mapRow);
            	buyerMapRows.add(mapRow);
            });
        }
        
        // 合并方行
        Map<String, Object> mergeMapRow = new HashMap<>(16);
        convertMapRow(mergeRow, mergeMapRow);
        
        if(Objects.nonNull(balanceMapRow)) {
        	buyerMapRows.add(balanceMapRow);
        	// For a difference row with no matching buyer row, the buyer map is filled from the
        	// balance row so buyer references see the difference amount.
        	if(Objects.isNull(buyerRow) && IntrConstant.getDiffText().equals(mergeRow.getData().get("INTR_000"))) {
        		buyerMapRow.putAll(balanceMapRow);
        	}
        }

        CalContext calContext = new CalContext(this.ctx.getParam().getModelNumber(), this.ctx.getParam().getModel().p1, this.ctx.getParam().getYear().p1, this.ctx.getParam().getPeriod().p1, this.ctx.getParam().getScenario().p1);
        calContext.setProperty(this.ctx.getSellerExtModel().p2, sellerMapRow);
        calContext.setProperty(this.ctx.getBuyerExtModel().p2, buyerMapRow);
        calContext.setProperty(this.ctx.getBuyerExtModel().p2 + "_list", buyerMapRows);
        calContext.setProperty(this.ctx.getMergeExtModel().p2, mergeMapRow);
        calContext.setProperty(this.ctx.getSellerExtModel().p2+"_list", sellerMapRows);
        calContext.setProperty("lastMergeRow", lastMergeRow);
        
        if (this.ctx.isHaveESPFormula()) {
            calContext.setProperty("espKvMapCache", this.ctx.getEspKvMapCache());
            calContext.setProperty("scenario", this.ctx.getParam().getScenario().p2);
            calContext.setProperty("year", this.ctx.getParam().getYear().p2);
            calContext.setProperty("period", this.ctx.getParam().getPeriod().p2);
            // The shareholder pair is computed once per row and then fixed into every ESP formula
            // through the handle, before the formulas are calculated.
            Pair<String,String> invest = getInvestRelation(sellerMapRow,mergeRow,this.ctx.getEntityHolding());
            calContext.setFormulaHandle(f -> {
                espFixParam(f, calContext, invest);
            });
           
        }
        
        CalculateService calculateService = new CalculateService(calContext);
        calculateService.setLog(Boolean.FALSE);
        for (IntrField field : this.ctx.getFormulaFieldList()) {
            String formulaText = field.getFormula();
            // Mf formulas are skipped here because calculateMergeFormula already handles the
            // difference formula.
            if (StringUtils.isBlank(formulaText) || formulaText.startsWith(FormulaEnum.Mf.getCode())) {
                continue;
            }
            
            // 普通计算公式
            Object value = calculateService.singleCalculate(formulaText);
            if (value instanceof Exception) {
                this.log.error(String.format("%s 公式计算异常: %s", field.getName(), value));
                // A failed formula clears the field on the row but not in the context map, so
                // later formulas still see the earlier value of that field.
                mergeRow.getData().put(field.getNumber(), null);
                continue;
            }

            // The BCMConstant.Zero result becomes null for non-numeric fields, and a non-numeric
            // result for a numeric field becomes zero.
            if (BCMConstant.Zero == value && !IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())) {
                value = null;
            }
            if(null != value && IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType()) && !NumberUtils.isCreatable(value.toString())) {
                value = BigDecimal.ZERO;
            }

            if (DebugServiceHelper.isDebugModel()) {
                this.log.info(String.format("%s 公式计算: %s", field.getName(), value));
            }

            // put mergeMapRow，更新值
            mergeMapRow.put(field.getNumber(), value);
            // An "isDiffRow" Boolean in the buyer or seller map overrides the row's flag; the
            // seller check runs last, so it wins.
            if (buyerMapRow.get("isDiffRow") instanceof Boolean) {
				mergeRow.setDiffRow((Boolean) buyerMapRow.get("isDiffRow"));
			}
            if (sellerMapRow.get("isDiffRow") instanceof Boolean) {
                mergeRow.setDiffRow((Boolean) sellerMapRow.get("isDiffRow"));
            }
            mergeRow.getData().put(field.getNumber(), value);
        }

        // 如果是差异行，则将采购方金额归零
        if(mergeRow.isDiffRow() && StringUtils.isNotEmpty(this.ctx.getIntrCheckParam().getBuyFieldNum())) {
        	mergeRow.getData().put(this.ctx.getIntrCheckParam().getBuyFieldNum(), BigDecimal.ZERO);
        }
    }
    
    /**
     * Only EspFormula instances are changed: parameters at positions 2 to 6 are fixed to scenario,
     * year, period, shareholder and investee, so such a formula needs at least seven parameters.
     */
    private void espFixParam(IFormula formula,CalContext calContext,Pair<String,String> investRelation) {
        if (formula instanceof EspFormula) {
            formula.getParamList().get(2).fixParam(new StringExpr(calContext.getScenario())); // 固定情景
            formula.getParamList().get(3).fixParam(new StringExpr(calContext.getYear())); // 固定财年
            formula.getParamList().get(4).fixParam(new StringExpr(calContext.getPeriod())); // 固定期间
            formula.getParamList().get(5).fixParam(new StringExpr(investRelation.p1)); // 固定股东
            formula.getParamList().get(6).fixParam(new StringExpr(investRelation.p2)); // 固定被投
        }
    }

    /**
     * Uses the seller entity, or the merge row's entity when the seller map has none. The holding
     * entity itself, or a unit with no recorded shareholder, gets two empty strings; otherwise the
     * pair is the shareholder and the unit itself.
     */
    private Pair<String,String> getInvestRelation(Map<String, Object> sellerMapRow, IntrRow mergeRow, String holdingEntiy) {
        String sellOrgNum = (String) sellerMapRow.get("entity");
        String shareholder = "";
        String investeecompany = "";
        if(StringUtils.isEmpty(sellOrgNum)) {
            sellOrgNum = (String) mergeRow.getData().get("entity");
        }
        if(sellOrgNum.equals(holdingEntiy)) {
            return Pair.onePair(shareholder, investeecompany);
        }

        if(ctx.getShareholderMap().get(sellOrgNum) != null) {
            shareholder = ctx.getShareholderMap().get(sellOrgNum);
            investeecompany = sellOrgNum;
        }
        return Pair.onePair(shareholder, investeecompany);
    }


    public IntrTable getMergeTable() {
        return mergeTable;
    }

    /**
     * Must be called before caculate4CslReport, which reads mergeTable without loading it.
     */
    public void setMergeTable(IntrTable mergeTable) {
        this.mergeTable = mergeTable;
    }

}
