/*
 * Carries consolidation cube data from a source year and period into a target year and period, and
 * works out which earlier period a given period carries from. simpleCarry is the main path. It
 * clears CWP/AutoCWP audit-trail cells in the target slice and copies ending balances of ordinary
 * accounts. It then re-copies entity/account combinations that the carry map assigns to another
 * source period, copies exchange-rate accounts into their beginning-of-year counterparts, and
 * duplicates the exchange-rate table rows. carry copies change-type members from their configured
 * source change type in the prior year. getCarryLast and getSpecialCarryLast read the same carry
 * map to resolve the prior-year period and cache their answers per thread in ThreadCache.
 */
package kd.fi.bcm.business.carry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Static helpers only; the state they share is the set of ThreadCache entries keyed by model,
 * scenario, year and period.
 */
public class CarryServiceHelper {

    public final static List<String> CT_DATAFROMISNULL = Arrays.asList("BBOY", "BBOY01", "BBOY02", "BBOY03", "BBOY04", "BFLY", "BOP");
    private static final String SCOPE="scope";
    /**
     * Separator for composite keys such as entity|account and entity|period, and inside
     * ThreadCache keys; splitting on it must escape it, as done below.
     */
    private static final String KEY_SPLIT = "|";
    //结转
    public static StringBuilder simpleCarry(long modelId, String cube, String scenario, String fyNum, String perNum, String tarFyNum, String tarPerNum,
                                  Set<String> orgNums, Set<String> accountNums, String currency) {
        // Collects the special-carry members as number@rangeName, entries and is returned to the
        // caller; it is emptied again when no special entity/account combination survives the
        // filtering below, so a non-empty result means at least one special re-carry was run.
        StringBuilder sb=new StringBuilder();
        // 主表科目过滤"汇率科目"
        String[] mainAccounts;
        // 系统中汇率科目,开始结转在最后设置,为单独结转科目做准备
        Set<String> exchangeRateAccounts = new HashSet<>();
        // With explicit accounts, they are split by account type: exchange-rate accounts are set
        // aside for the rate carry further down, the rest become the balances to carry, and
        // accounts whose type is null fall into neither group.
        if (!CollectionUtils.isEmpty(accountNums)) {
            QFilter modelFilter = new QFilter("model", "=", modelId);
            QFilter accountFilter = new QFilter("number", "in", accountNums);
            DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", "number,accounttype", new QFilter[] {modelFilter, accountFilter});
            Set<String> normalNums = new HashSet<>();
            for (DynamicObject dyn : cols) {
                if (dyn.getString("accounttype") == null) {
                    continue;
                }
                if (dyn.getString("accounttype").equals(AccountTypeEnum.EXCHANGERATE.index)) {
                    exchangeRateAccounts.add(dyn.getString("number"));
                } else {
                    normalNums.add(dyn.getString("number"));
                }
            }
            mainAccounts = normalNums.toArray(new String[] {});
        } else {
            // Without explicit accounts, getAccount supplies every account of the model except
            // exchange-rate accounts, so both branches leave mainAccounts free of them.
            mainAccounts = getAccount(modelId);
        }
        // An empty account list skips the balance carry and the special re-carry, but the
        // exchange-rate steps below still run.
        if (mainAccounts.length > 0) {
            boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(modelId);
            // Target coordinates shared by the general carry and every special re-carry: the
            // target year and period, plus change type BFLY when that dimension exists and the
            // currency when one is given.
            PairList<String, String> targPairList = PairList.newWithParam(DimTypesEnum.YEAR.getNumber(), tarFyNum);
            targPairList.addPair(DimTypesEnum.PERIOD.getNumber(), tarPerNum);
            if (existChangeTypeDimension) {
                targPairList.addPair(DimTypesEnum.CHANGETYPE.getNumber(), "BFLY");
            }
            if (currency != null) {
                targPairList.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
            }
            // Clearing runs before the copy, so existing target cells under the CWP and AutoCWP
            // audit-trail members are emptied before new values are written.
            doDeleteCWP(modelId, cube, tarFyNum, tarPerNum, orgNums, mainAccounts, currency);
            // General carry: every selected organization and main account takes its EndingBalance
            // at the source year and period into the target coordinates.
            runCommonV(cube, scenario, fyNum, perNum, orgNums, currency, mainAccounts, existChangeTypeDimension, targPairList);
            // 获取单独结转的设置
            Map<String, Map<String, List<String>>> carrySpecialSetting = getCarrySpecialSetting(cube, scenario, tarFyNum);
            // Settings are keyed by target period, so only the entry for tarPerNum matters; its
            // inner keys are the alternative source periods and its values are JSON scope strings.
            Map<String, List<String>> specials = carrySpecialSetting.get(tarPerNum);
            if (specials != null) {
                // 特殊期间-科目那些组织那些科目是特殊处理的，后续进行特殊期间结转
                // key: 组织|科目  value: 特殊科目的起始结转期间
                Map<String, String> specialMap = new HashMap<>(16);
                // Each alternative source period is expanded into concrete entity and account
                // numbers. A source equal to perNum is skipped because the general carry above
                // already read from that period.
                specials.forEach( (key, val) -> {
                    // 目标期间与源头期间一致无需特殊处理
                    if (key.equals(perNum)) {
                        return;
                    }
                    // 源头期间 对应多种单独结转的维度范围设置
                    for (String v : val) {
                        // Each setting parses to a map from dimension sign to a list of id/scope
                        // entries; only the Account and Entity signs are used, and other
                        // dimensions are ignored.
                        Map<String, List<Map<String, String>>> tempMapList = SerializationUtils.fromJsonString(v, Map.class);
                        // 单独设置的组织
                        Set<String> entities = new HashSet<>(16);
                        // 单独设置的科目
                        Set<String> accounts = new HashSet<>(16);
                        tempMapList.forEach( (dim, scopes) -> {
                            // 单独处理-仅针对科目和实体维
                            // key:单独设置成员  ...value:单独设置的范围
                            Map<String, Integer> idScopeMap = new HashMap<>(16);
                            if (CollectionUtils.isNotEmpty(scopes)) {
                                scopes.forEach( (map) -> {
                                    // A repeated member id keeps the scope read last.
                                    Integer integer = idScopeMap.put(map.get("id"), Integer.valueOf(map.get("scope")));
                                });
                            }
                            if (dim.equals(SysDimensionEnum.Account.getSign())) {
                                idScopeMap.forEach((id, scope)->{
                                    // 存储model下此科目的id与范围
                                    String accountNum = MemberReader.findMemberById(modelId,"bcm_accountmembertree",Long.valueOf(id)).getNumber();
                                    new MembRangeItem("bcm_accountmembertree", Long.valueOf(id), accountNum,
                                            RangeEnum.getRangeByVal(scope), false,Long.valueOf(modelId)).matchItems(c->accounts.add(c.number));
                                    // The description records every configured member and its
                                    // range name, even if it later matches nothing in orgNums or
                                    // mainAccounts.
                                    sb.append(accountNum).append("@").append(RangeEnum.getRangeByVal(scope).getName()).append(",");
                                });
                            } else if (dim.equals(SysDimensionEnum.Entity.getSign())) {
                                idScopeMap.forEach((id, scope)->{
                                    // 存储model下此组织的id与范围
                                    String entityNum = MemberReader.findMemberById(modelId, "bcm_entitymembertree",Long.valueOf(id)).getNumber();
                                    new MembRangeItem("bcm_entitymembertree", Long.valueOf(id), entityNum,
                                            RangeEnum.getRangeByVal(scope), false,Long.valueOf(modelId)).matchItems(c->entities.add(c.number));
                                    sb.append(entityNum).append("@").append(RangeEnum.getRangeByVal(scope).getName()).append(",");
                                });
                            }
                        });
                        Set<String> specialEntities = entities;
                        Set<String> specialAccounts = accounts;
                        // A setting naming no entities applies to every organization being
                        // carried, and one naming no accounts applies to every main account; a
                        // setting naming neither therefore covers every combination of the current
                        // carry.
                        HashSet<String> mainAs = new HashSet<>(Arrays.asList(mainAccounts));
                        // 默认所有组织
                        if (specialEntities.size() == 0 ) {
                            specialEntities = orgNums;
                        }
                        // 默认所有科目
                        if (specialAccounts.size() == 0) {
                            specialAccounts = mainAs;
                        }
                        for (String entity: specialEntities) {
                            for (String account: specialAccounts) {
                                // Only combinations inside the current carry are kept. Because put
                                // overwrites, the setting processed last decides the source period
                                // when several claim the same pair; for example, E1|A1 set by
                                // source M_M03 and then by M_M06 ends as M_M06.
                                if (orgNums.contains(entity) && mainAs.contains(account)) {
                                    specialMap.put(entity + KEY_SPLIT + account, key);
                                }
                            }
                        }
                    }
                });
                if (specialMap.size() > 0) {
                    // key：组织|期间  Set：科目
                    Map<String, Set<String>> entPeriodAccounts = new HashMap<>(16);
                    specialMap.forEach( (key, value) -> {
                        // The separator is escaped because split takes a regular expression, and a
                        // bare | would match the empty string and split between every character.
                        String []splits = key.split("\\" + KEY_SPLIT);
                        String ent = splits[0];
                        String acc = splits[1];
                        entPeriodAccounts.putIfAbsent(ent + KEY_SPLIT + value, new HashSet<>());
                        entPeriodAccounts.get(ent + KEY_SPLIT + value).add(acc);
                    });
                    entPeriodAccounts.forEach( (key, value) -> {
                        // Each group re-runs runCommonV from its own source period with the same
                        // target coordinates after the general carry, so these cells take values
                        // from the alternative period; each run is wrapped in
                        // BatchProcessHelper.handleSync.
                        BatchProcessHelper.handleSync(() -> {
                            String []splits = key.split("\\" + KEY_SPLIT);
                            runCommonV(cube, scenario, fyNum, splits[1], Collections.singleton(splits[0]), currency, value.toArray(new String[]{}), existChangeTypeDimension, targPairList);
                        });
                    });
                } else {
                    // With no surviving combination, no special carry ran, so the collected
                    // description is discarded.
                    if (sb.length()>0){
                        sb.setLength(0);
                    }
                }
            }
        }
        // 准备汇率科目设置
        Map<String, String> carrymap = new HashMap<>();
        if (CollectionUtils.isEmpty(accountNums)) {
            carrymap.put("ClosingRate", "BOYRate");
            carrymap.put("UserdefinedRate", "BOYUserdefinedRate");
            carrymap.put("AverageRate", "BOYAverageRate");
            handleUserDefineN(modelId, carrymap);
        } else {
            if (exchangeRateAccounts.size() > 0) {
                if (exchangeRateAccounts.contains("BOYRate")) {
                    carrymap.put("ClosingRate", "BOYRate");
                }
                if (exchangeRateAccounts.contains("BOYUserdefinedRate")) {
                    carrymap.put("UserdefinedRate", "BOYUserdefinedRate");
                }
                if (exchangeRateAccounts.contains("BOYAverageRate")) {
                    carrymap.put("AverageRate", "BOYAverageRate");
                }
            }
        }
        if (carrymap.size() != 0) {
            // The rate carry is restricted to entities flagged isexchangerate, not to orgNums;
            // with no such entity, getComCarryInfo adds no entity filter.
            Set<String> exchangeScheme = new HashSet<>();
            QueryServiceHelper.query("bcm_entitymembertree", "number",
                    new QFBuilder("model", "=", modelId).add("isexchangerate", "=", "1").toArray())
                    .forEach(o3 -> exchangeScheme.add(o3.getString("number")));
            CarryInfo info = getComCarryInfo(cube, scenario, exchangeScheme);
            // prepareRun follows all filters and precedes all expressions, the same order used in
            // runCommonV and carry.
            info.prepareRun();
            // One expression per rate pair maps the source account at the source year and period
            // to the target account at the target year and period, both at the given currency when
            // present; runVExpress runs them once after the loop.
            carrymap.entrySet().forEach(entry -> {
                PairList<String, String> targPairList1 = PairList.newWithParam(DimTypesEnum.ACCOUNT.getNumber(), entry.getValue());
                targPairList1.addPair(DimTypesEnum.YEAR.getNumber(), tarFyNum);
                targPairList1.addPair(DimTypesEnum.PERIOD.getNumber(), tarPerNum);

                PairList<String, String> srcPairList = PairList.newWithParam(DimTypesEnum.ACCOUNT.getNumber(), entry.getKey());
                srcPairList.addPair(DimTypesEnum.YEAR.getNumber(), fyNum);
                srcPairList.addPair(DimTypesEnum.PERIOD.getNumber(), perNum);

                if (currency != null) {
                    targPairList1.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
                    srcPairList.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
                }
                info.addOneRunExpress(targPairList1, srcPairList);
            });
            info.runVExpress();
        }
        // Exchange-rate table rows are copied last; in the arguments, the target year and period
        // come before the source year and period.
        getExchangeData(modelId, cube, scenario, tarFyNum, tarPerNum, fyNum, perNum);
        return sb;
    }

    /**
     * Adds name → boy+name for every user-defined rate account that does not already start with
     * boy, so boy accounts are never mapped again; for example, rateX maps to boyrateX.
     */
    private static void handleUserDefineN(Long modelId, Map<String, String> carrymap) {
        Set<String> userdefinedRates = ExchageRateServiceHelper.getUserdefinedrateAccountIgnoreCase(modelId);
        userdefinedRates.stream().filter(s -> !s.startsWith("boy")).forEach(v -> {
            carrymap.put(v, "boy" + v);
        });
    }

    /**
     * Applies the same naming rule to one exchange-rate row: each non-boy user-defined field of
     * source goes into the matching boy field of target, but only when it is non-null and
     * non-zero, so a zero leaves the target value as it was.
     */
    private static void handleUserDefineN(Long modelId, DynamicObject source, DynamicObject target) {
        Set<String> userdefinedRates = ExchageRateServiceHelper.getUserdefinedrateAccountIgnoreCase(modelId);
        userdefinedRates.stream().filter(s -> !s.startsWith("boy")).forEach(v -> {
            if (source.get(v) != null && source.getBigDecimal(v).compareTo(BigDecimal.ZERO) != 0) {
                target.set("boy" + v, source.get(v));
            }
        });
    }

    /**
     * Runs one carry for the given organizations and accounts. The target side comes from the
     * caller; the source side is the given year and period, with the EndingBalance change type
     * when that dimension exists and the currency when given. A null or empty orgNums leaves
     * entities unfiltered.
     */
    private static void runCommonV(String cube, String scenario, String fyNum, String perNum, Set<String> orgNums, String currency,
                                   String[] mainAccounts, boolean existChangeTypeDimension, PairList<String, String> tarPairList) {
        CarryInfo info = getComCarryInfo(cube, scenario, orgNums);
        PairList<String, String> srcPairList = PairList.newWithParam(DimTypesEnum.YEAR.getNumber(), fyNum);
        info.addFilter(DimTypesEnum.ACCOUNT.getNumber(), mainAccounts);
        // All dimension filters are added before prepareRun, and the expression is added only
        // afterwards.
        info.prepareRun();
        srcPairList.addPair(DimTypesEnum.PERIOD.getNumber(), perNum);
        if (existChangeTypeDimension) {
            srcPairList.addPair(DimTypesEnum.CHANGETYPE.getNumber(), "EndingBalance");
        }
        if (currency != null) {
            srcPairList.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
        }
        info.addOneRunExpress(tarPairList, srcPairList);
        info.runVExpress();
    }

    /**
     * 获取单独结转的设置
     * @return Map<String: 目标期间, Map < 源头期间 , List < 维度范围设置>>
     */
    public static Map<String, Map<String, List<String>>> getCarrySpecialSetting(String modelNum, String scenario, String yearNum) {
        // At most one carry map is read, per model, scenario and year; with none, or with no
        // special entries, the result is an empty map.
        Map<String, Map<String, List<String>>> map = new HashMap<>(16);
        QFilter qfModel = new QFilter("model", "=", MemberReader.findModelIdByNum(modelNum));
        QFilter qfScenario = new QFilter("scenario", "=", MemberReader.findScenaMemberByNum(modelNum, scenario).getId());
        QFilter qfYear = new QFilter("year", "=", MemberReader.findFyMemberByNum(modelNum, yearNum).getId());
        DynamicObject carryObj = QueryServiceHelper.queryOne("bcm_carrymap", "id", new QFilter[]{qfModel, qfScenario, qfYear});
        if (carryObj != null) {
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(carryObj.getLong("id"), "bcm_carrymap");
            if (dyn != null && dyn.getDynamicObjectCollection("specialentry").size() > 0) {
                DynamicObjectCollection carryObjs = dyn.getDynamicObjectCollection("specialentry");
                for (DynamicObject carry : carryObjs) {
                    // dimensionscope is used only when accountscope is empty; an entry with an
                    // accountscope yields an empty string and is skipped by the test below.
                    String accountScope = carry.getString("accountscope");
                    // 维度设置不为空：根据模型查询出单独结转的维度
                    String scopes = StringUtils.isEmpty(accountScope) ? carry.getString("dimensionscope") : "";
                    if (StringUtils.isNotEmpty(scopes)) {
                        String sourceNum = carry.getDynamicObject("sourceperiod").getString("number");
                        // 特殊科目的目标期间
                        DynamicObjectCollection colls = carry.getDynamicObjectCollection("beforeperiod");
                        // An entry without target periods contributes nothing.
                        if (CollectionUtils.isEmpty(colls)) {
                            continue;
                        }
                        // beforeperiod: [特殊科目的目标期间]
                        // sourceperiod: 源头期间
                        // accountscope: 选择特殊科目时设置的启用条件
                        for (DynamicObject coll : colls) {
                            // 设置期间
                            map.putIfAbsent(coll.getString("fbasedataid.number"), new LinkedHashMap<>(16));
                            // Inner maps are LinkedHashMaps, so source periods keep the order of
                            // their entries; that order decides which setting wins when settings
                            // overlap in simpleCarry.
                            Map<String, List<String>> tem = map.get(coll.getString("fbasedataid.number"));
                            // 源头期间
                            tem.putIfAbsent(sourceNum, new ArrayList<>());
                            tem.get(sourceNum).add(scopes);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * @param ctx carry context
     */
    public static void carry(CarryContext ctx) {
        // Used as the ismerge filter value, so only non-merge change types are carried.
        boolean isFalse = false;
        if (!ctx.isAvailable()) {
            return;
        }
        // Organizations, accounts, the single period and the optional currency from the context
        // are fixed as filters; year and change type are set per expression instead.
        CarryInfo info = getComCarryInfo(ctx.getModel().p2, ctx.getScene().p2, ctx.getOrgs());
        info.addFilter(PresetConstant.ACCOUNT_DIM, ctx.getAccounts().toArray(new String[] {}));
        info.addFilter(PresetConstant.PERIOD_DIM, ctx.getPeriod().p2);
        if (ctx.getCurrency() != null) {
            info.addFilter(PresetConstant.CURRENCY_DIM, ctx.getCurrency().p2);
        }
        info.prepareRun();
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", ctx.getModel().p1);
        qf.add("ismerge", "=", isFalse);
        // Change types whose datafrom equals the NULL value have no source and are left out;
        // ctx.getChangetypes, when set, narrows the list by number.
        qf.add("datafrom", "!=", DataFromEnum.NULL.getValue());
        if (ctx.getChangetypes() != null) {
            qf.add("number", "in", ctx.getChangetypes());
        }
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_changetypemembertree",
                "id, number, datafrom", qf.toArray());
        // 获取上一年
        String lastYear = getLastYear(ctx.getYear().p2);
        MemberReader.isExistChangeTypeDimension(ctx.getModel().p1);
        col.forEach(e -> {
            String datafrom = e.getString("datafrom");
            String number = e.getString("number");
            String fromNumber = null;
            // Without a change-type dimension, fromNumber stays null and the blank check skips
            // every member, so nothing is carried.
            if (MemberReader.isExistChangeTypeDimension(ctx.getModel().p1)) {
                // The three LSP data-from codes translate to the change-type numbers YTD,
                // CurrentPeriod and EndingBalance; any other code is used directly as the source
                // change-type number.
                if (datafrom.equals(String.valueOf(DataFromEnum.LSP_YTD.getValue()))) {
                    fromNumber = "YTD";
                } else if (datafrom.equals(String.valueOf(DataFromEnum.LSP_CURRENTPERIOD.getValue()))) {
                    fromNumber = "CurrentPeriod";
                } else if (datafrom.equals(String.valueOf(DataFromEnum.LSP_ENDBALANCE.getValue()))) {
                    fromNumber = "EndingBalance";
                } else {
                    fromNumber = datafrom;
                }
            }
            if (StringUtils.isNotBlank(fromNumber)) {
                // Copies change type number in the context year from change type fromNumber in the
                // previous year, within the period and other filters fixed above.
                info.addOneRunExpress(PairList.newWithParam(PresetConstant.CHANGETYPE_DIM, number).addPair(PresetConstant.FY_DIM, ctx.getYear().p2),
                        PairList.newWithParam(PresetConstant.CHANGETYPE_DIM, fromNumber).addPair(PresetConstant.FY_DIM, lastYear));
                info.runVExpress();
            }
        });
    }

    /**
     * Only numbers of the form FY followed by an integer are handled: FY2024 yields FY2023, and
     * anything else, including null, yields null. Text after FY that is not an integer throws
     * NumberFormatException.
     */
    private static String getLastYear(String year) {
        if (year != null && year.startsWith("FY")) {
            year = year.substring(2);
            return "FY" + (Integer.parseInt(year) - 1);
        }
        return null;
    }

    /**
     * Every CarryInfo starts with the cube and a scenario filter; the entity filter is added only
     * for a non-empty collection, so null or empty leaves entities open.
     */
    private static CarryInfo getComCarryInfo(String cube, String scenario, Collection<String> orgnumbers) {
        CarryInfo info = new CarryInfo(cube);
        info.addFilter(PresetConstant.SCENE_DIM, scenario);
        // 将组织维度过滤添加上
        if (orgnumbers != null && orgnumbers.size() > 0) {
            info.addFilter(PresetConstant.ENTITY_DIM, orgnumbers.toArray(new String[orgnumbers.size()]));
        }
        return info;
    }

    /**
     * Lists every account number in the model whose account type differs from the exchange-rate
     * type, in query order.
     */
    private static String[] getAccount(long modelid) {
        QFBuilder qb = new QFBuilder();
        qb.add("accounttype", "!=", AccountTypeEnum.EXCHANGERATE.index);
        qb.add("model", "=", modelid);
        DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", "number", qb.toArray());
        List<String> list = new ArrayList<>();
        if (cols != null) {
            cols.forEach(c -> {
                list.add(c.getString("number"));
            });
            return list.toArray(new String[] {});
        } else {
            return null;
        }
    }

    /**
     * 结转之前删除科目常用审计对象（科目常用审计对象）
     */
    private static void doDeleteCWP(long modelid, String cube, String tarFyNum, String tarPerNum, Set<String> orgnumbers, String[] accountNums,
                                    String currency) {
        // Only the members numbered CWP and AutoCWP are looked up, in dseq order; if neither
        // exists, the method does nothing.
        DynamicObjectCollection audittirals = QueryServiceHelper.query("bcm_audittrialmembertree", "id, number",
                new QFBuilder().add("model", "=", modelid).add("number", "in", new String[] {"CWP", "AutoCWP"}).toArray(), "dseq");
        // ① 查询审计对象 得到id,number
        // ② 查询cube数据 条件(年期间,单标,审计对象,币种,科目,组织)
        // ③ 设置返回值(年期间,单标,审计对象,币种,科目,组织,维值不为空)置为null
        if (audittirals != null && audittirals.size() > 0) {
            String[] audittiralsNum = new String[audittirals.size()];
            int num = 0;
            for (DynamicObject audittiral : audittirals) {
                audittiralsNum[num++] = audittiral.getString("number");
            }
            // Target slice: target year and period, BFLY change type and audit-trail members only
            // when those dimensions exist, the carried accounts and organizations, and the
            // currency when given.
            SQLBuilder sql = new SQLBuilder(cube);
            sql.addFilter(DimTypesEnum.YEAR.getNumber(), tarFyNum);
            sql.addFilter(DimTypesEnum.PERIOD.getNumber(), tarPerNum);
            if (MemberReader.isExistChangeTypeDimension(modelid)) {
                sql.addFilter(DimTypesEnum.CHANGETYPE.getNumber(), "BFLY");
            }
            sql.addFilter(DimTypesEnum.ACCOUNT.getNumber(), accountNums);
            sql.addFilter(DimTypesEnum.ENTITY.getNumber(), orgnumbers.toArray(new String[] {}));
            if (MemberReader.isExistAuditTrailDimension(modelid)) {
                sql.addFilter(DimTypesEnum.AUDITTRIAL.getNumber(), audittiralsNum);
            }
            if (currency != null) {
                sql.addFilter(DimTypesEnum.CURRENCY.getNumber(), currency);
            }
            // Every model dimension is selected in dseq order, so result keys, SaveCommandInfo and
            // the CellSet share one coordinate order.
            String[] dimKeys = getDimensions(modelid).toArray(new String[] {});
            sql.addSelectField(dimKeys);
            MDResultSet rs = OlapServiceHelper.queryData(sql);
            Map<String, Object> map = new HashMap<>(16);
            String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
            SaveCommandInfo sinfo = new SaveCommandInfo();
            sinfo.setMeasures(new String[] {measure});
            sinfo.setDimensions(dimKeys);
            CellSet cellSets = new CellSet(dimKeys, new String[] {measure});
            // Result keys are member numbers joined by | in dimKeys order; they are split back
            // into cell coordinates below.
            if (rs != null && rs.next()) {
                map.putAll(rs.asMap());
            }
            // Position of the currency member within a key; it stays 0 when the model has no
            // currency dimension.
            int currencyIndex = 0;
            for (int i = 0; i < dimKeys.length; i++) {
                if (DimTypesEnum.CURRENCY.getNumber().equals(dimKeys[i])) {
                    currencyIndex = i;
                    break;
                }
            }
            for (String key : map.keySet()) {
                String[] temp = key.split("\\|");
                // Cells whose currency member is listed in SysMembConstant.CurrencyVariable are
                // kept. Every other matched cell gets a null amount, and saving the CellSet writes
                // those nulls back to clear them.
                if (!SysMembConstant.CurrencyVariable.contains(temp[currencyIndex])) {
                    cellSets.set(temp, measure, null);
                }
            }
            OlapServiceHelper.saveData(sinfo, cellSets, cube, false);
        }
    }

    /**
     * 获取维度
     */
    private static List<String> getDimensions(long modelId) {
        // Dimension numbers of the model in dseq order; doDeleteCWP relies on this order for its
        // coordinates.
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number",
                new QFBuilder().add("model", "=", modelId).toArray(), "dseq");
        List<String> list = new ArrayList<>(dims.size());
        for (DynamicObject dim : dims) {
            list.add(dim.getString("number"));
        }
        return list;
    }

    /**
     * @param modelId        模型ID
     * @param cube           立方
     * @param scenarioNum    场景
     * @param yearNum        当前年期间年  所要结转的年份
     * @param periodNum      当前期间
     * @param lastYearNum    上一年期间年
     * @param lastPeriodNum  上一年期间数
     */
    public static void getExchangeData(Long modelId, String cube, String scenarioNum, String yearNum, String periodNum, String lastYearNum, String lastPeriodNum) {
        // Rate rows of the last year and period are the sources, and each is copied to the current
        // year and period; members are resolved by the number passed as cube.
        List<DynamicObject> exchanges = new ArrayList<>();
        Long scenarioId = MemberReader.findScenaMemberByNum(cube, scenarioNum).getId();
        Long yearId = MemberReader.findFyMemberByNum(cube, yearNum).getId();
        Long lastYearId = MemberReader.findFyMemberByNum(cube, lastYearNum).getId();
        Long periodId = MemberReader.findPeriodMemberByNum(cube, periodNum).getId();
        Long lastPeriodId = MemberReader.findPeriodMemberByNum(cube, lastPeriodNum).getId();
        QFBuilder qfb = new QFBuilder();
        qfb.add("model", "=", modelId);
        qfb.add("scene", "=", scenarioId);
        qfb.add("fy", "=", lastYearId);
        qfb.add("period", "=", lastPeriodId);
        DynamicObjectCollection exchange = QueryServiceHelper.query("bcm_exchagerate",
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet()) + ",id", qfb.toArray());
        // Fields copied unchanged from a source row to its copy.
        List<String> alikefiled = new ArrayList<>();
        alikefiled.add("entity");
        alikefiled.add("source");
        alikefiled.add("target");
        alikefiled.add("precision");
        alikefiled.add("mutual");
        alikefiled.add("model");
        alikefiled.add("scene");
        alikefiled.add("eseq");
        // Maps each source row id to the id of its copy so that fromid can be rewritten to point
        // at copies.
        Map<Long,Long> idmap = new HashMap<>();
        for (DynamicObject dynamicObject : exchange) {
            QFBuilder qfb2 = new QFBuilder();
            qfb2.add("model", "=", modelId);
            qfb2.add("scene", "=", scenarioId);
            qfb2.add("fy", "=", yearId);
            qfb2.add("period", "=", periodId);
            qfb2.add("entity", "=", dynamicObject.get("entity"));
            qfb2.add("source", "=", dynamicObject.get("source"));
            qfb2.add("target", "=", dynamicObject.get("target"));
            // An existing target row with the same entity, source and target is reused, so a
            // repeated carry updates rows instead of adding more; otherwise a new row gets a fresh
            // global id.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("bcm_exchagerate","id", qfb2.toArray());
            if (obj==null){
                obj = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
                obj.set("id", GlobalIdUtil.genGlobalLongId());
            }else {
                // The first load fetched only the id; reloading by id brings the full row before
                // its fields are overwritten.
                obj = BusinessDataServiceHelper.loadSingle(obj.get("id"),"bcm_exchagerate");
            }
            idmap.put(dynamicObject.getLong("id"),obj.getLong("id"));
            for(String  string :alikefiled){
                obj.set(string,dynamicObject.get(string));
            }
            // Period-end, average and user-defined rates become the beginning-of-year values; a
            // zero source rate leaves the target field as it was.
            if (dynamicObject.getBigDecimal("periodend").compareTo(BigDecimal.ZERO) != 0) {
                obj.set("beginyear", dynamicObject.get("periodend"));
            }
            if (dynamicObject.getBigDecimal("average").compareTo(BigDecimal.ZERO) != 0) {
                obj.set("boyaveragerate", dynamicObject.get("average"));
            }
            if (dynamicObject.getBigDecimal("userdefine").compareTo(BigDecimal.ZERO) != 0) {
                obj.set("boyuserdefinedrate", dynamicObject.get("userdefine"));
            }
            // fromid is rewritten to the copy of the referenced source row, as recorded in idmap
            // by the rows already handled.
            if (kd.bos.util.StringUtils.isNotEmpty(dynamicObject.getString("fromid"))){
                obj.set("fromid", idmap.get(dynamicObject.getLong("fromid")));
            }
            // 用户自定义汇率  boy + 名称
            handleUserDefineN(modelId, dynamicObject, obj);
            // Year and period are set after the field copy, so the row lands in the target period.
            obj.set("fy", yearId);
            obj.set("period", periodId);
            exchanges.add(obj);
        }
        // New and updated rows are saved in one call; with no source rows, an empty array is
        // saved.
        SaveServiceHelper.save(exchanges.toArray(new DynamicObject[exchanges.size()]));
    }

    public static Pair<Long, String> getCarryLast(long modelId, long scenario, long year, long period) {
        // The whole map for a model, scenario and year is built once per thread and reused for
        // every period of that year. It maps each current period id to its prior-year period id
        // and prior-year number.
        Map<Long, Pair<Long, String>> result = (Map<Long, Pair<Long, String>>)ThreadCache.get("getLastYearPeriod:" + modelId+ KEY_SPLIT + scenario + KEY_SPLIT + year, () -> {
            String modelNum = MemberReader.findModelNumberById(modelId);
            String yearNum = MemberReader.findFyMemberById(modelNum, year).getNumber();
            String scenarioNum = MemberReader.findScenaMemberById(modelNum, scenario).getNumber();
            Optional<String> lastYearNumber = PeriodUtils.getLastYear(modelNum, yearNum);
            // With no previous year, the map is empty and every period gets (0, "").
            if (!lastYearNumber.isPresent()) {
                return Collections.emptyMap();
            }

            Map<Long, Pair<Long, String>> periodMap = new HashMap<>(16);
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.and("scenario", "=", scenario);
            qfBuilder.add("year", "=", year);
            DynamicObject carryMap = BusinessDataServiceHelper.loadSingleFromCache("bcm_carrymap", qfBuilder.toArray());
            // 查询场景中设置的期间与调整期间列表
            DynamicObject dot = BusinessDataServiceHelper.loadSingle(scenario, "bcm_scenemembertree", "sceneperiod");
            List<Long> ids = new ArrayList<>();
            DynamicObjectCollection scenePeriod = dot.getDynamicObjectCollection("sceneperiod");
            scenePeriod.forEach(p -> ids.add(p.getDynamicObject("fbasedataid").getLong("id")));
            DynamicObjectCollection periods = QueryServiceHelper.query("bcm_periodmembertree", "id,number,isadjust,useyear", new QFBuilder("id", "in", ids).toArray(), "dseq");

            Map<String, DynamicObject> tempMap = new HashMap<>(16);
            //当年有效的期间列表
            Set<Long> currYearEffective = new HashSet<>();
            //上一年有效的期间列表
            List<String> lastYearEffective = new LinkedList<>(); //结转时,应该有先后顺序
            for (DynamicObject dyn : periods) {
                // A period is valid for a year when it is not an adjustment period, or when it is
                // one whose useyear contains that year's number. For example, an adjustment period
                // whose useyear lists only FY2024 is valid in FY2024 and left out for FY2023.
                tempMap.put(dyn.getString("number"), dyn);
                //当年有效的期间列表
                if(!dyn.getBoolean("isadjust")||dyn.getBoolean("isadjust")&& dyn.getString("useyear").contains(yearNum)){
                    currYearEffective.add(dyn.getLong("id"));
                }
                //上一年有效的期间列表
                if(dyn.getBoolean("isadjust")&&( !dyn.getBoolean("isadjust")  || !dyn.getString("useyear").contains(lastYearNumber.get()))){
                    continue;
                }
                lastYearEffective.add(dyn.getString("number"));
            }
            // Without a carry map, every valid current period carries from the same default
            // prior-year period with the computed previous year number.
            if (carryMap == null) {
                // 默认情况下，计算上一年期间，优先寻找 月或者调整周期最后一期
                Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNum, yearNum, (scenarioNum.contains("QRpt") ? "Q_Q01" : "M_M01"), true);
                // Scenarios whose number contains QRpt search from Q_Q01 and all others from
                // M_M01; getDefaultLastPeriod retries with the false flag when nothing is found.
                DynamicObject defaultLastPeriod = getDefaultLastPeriod(tempMap, lastYearEffective, modelNum, yearNum, scenarioNum, lastPeriod);
                for (Long pId : currYearEffective) {
                    periodMap.put(pId, Pair.of(defaultLastPeriod.getLong("id"), lastYearNumber.get()));
                }
            } else {
                DynamicObjectCollection entries = carryMap.getDynamicObjectCollection("entryentity");
                    DynamicObject defaultLastPeriod=null;
                // Configured rows apply only to current periods valid this year. The configured
                // last period is replaced by the default when it is not valid in the previous
                // year, while the year number always comes from the row's lastyear.
                for (DynamicObject entry : entries) {
                    // 找到本期，并且取上一年的期间年，为年结转的期间年
                    if (currYearEffective.contains(entry.getLong("curperiod.id"))) {
                        //默认取 carrymap 中的上一年上期期间id
                        long lastSetting=entry.getLong("lastperiod.id");
                        // Validity is checked by period number against lastYearEffective, while
                        // the map stores the period id.
                        String lastNumSetting=entry.getString("lastperiod.number");
                        //判断上期周期或者调整周期是否有效,否则取默认计算
                        if(!lastYearEffective.contains(lastNumSetting)) {
                            // 默认情况下，计算上一年期间，优先寻找 月或者调整周期最后一期
                            Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNum, yearNum, (scenarioNum.contains("QRpt") ? "Q_Q01" : "M_M01"), true);
                            defaultLastPeriod = getDefaultLastPeriod(tempMap, lastYearEffective, modelNum, yearNum, scenarioNum, lastPeriod);
                            lastSetting=defaultLastPeriod.getLong("id");
                        }
                        periodMap.put(entry.getLong("curperiod.id"), Pair.of(lastSetting, entry.getString("lastyear.number")));
                    }
                }
                //判断当年所有期间是否已完全设置输出
                if(currYearEffective.size()>periodMap.size()){
                    // Valid current periods without a configured row fall back to the default
                    // prior period and the computed previous year; the default is computed here
                    // only if the loop never needed it.
                    if(defaultLastPeriod==null){
                        // 默认情况下，计算上一年期间，优先寻找 月或者调整周期最后一期
                        Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNum, yearNum, (scenarioNum.contains("QRpt") ? "Q_Q01" : "M_M01"), true);
                        defaultLastPeriod= getDefaultLastPeriod(tempMap, lastYearEffective, modelNum, yearNum, scenarioNum, lastPeriod);
                    }
                    //未设置的当年期间取默认的上一年期间
                    for(Long cuP:currYearEffective){
                        if(!periodMap.containsKey(cuP)){
                            periodMap.putIfAbsent(cuP, Pair.of(defaultLastPeriod.getLong("id"), lastYearNumber.get()));
                        }
                    }

                }
            }
            return periodMap;
        });
        // A period outside the map gets (0L, "").
        return result.getOrDefault(period, Pair.of(0L, ""));
    }


    /**
     * 查询期间对应结转的上期年
     * @param modelId 模型id
     * @param scenario 场景id
     * @param year 年期间id
     * @param period 期间id
     * @return   查询参考的上期年期间
     */
    public static String getCarryLastYear(long modelId, long scenario, long year,long period) {
        // Year-number half of getCarryLast; empty when the period has no mapping.
        return getCarryLast(modelId,scenario,year,period).getRight();
    }

    /**
     * 查询期间对应结转的上期期间
     * @param modelId 模型id
     * @param scenario 场景id
     * @param year 年期间id
     * @param period 期间id
     * @return 上期期间id
     */
    public static long getCarryLastPeriod(long modelId, long scenario, long year,long period) {
        // Period-id half of getCarryLast; 0 when the period has no mapping.
        return getCarryLast(modelId,scenario,year,period).getLeft();
    }

    /**
     * 组织单独设置活动和停用上期引用,查询单独活动设置对应的上期期间
     * @param modelId 模型id
     * @param scenario 场景id
     * @param year 年期间id
     * @param period 期间id
     * @param entityId 组织id
     * @return 组织设置上期年期间
     */
    public static Pair<Long, String> getEntityCarryLast(long modelId, long scenario, long year,long period,long entityId) {
        // Delegates with 0 as the account id.
        return getSpecialCarryLast(modelId,scenario,year,period,entityId,0L);
    }

    /**
     * 科目单独设置活动和停用上期引用,查询单独活动设置对应的上期期间
     * @param modelId 模型id
     * @param scenario 场景id
     * @param year 年期间id
     * @param period 期间id
     * @param accountId 科目id
     * @return 科目设置上期年期间
     */
    public static Pair<Long, String> getAccountCarryLast(long modelId, long scenario, long year,long period,long accountId) {
        return getSpecialCarryLast(modelId,scenario,year,period,0L,accountId);
    }
    /**
     * Starts from the general getCarryLast answer and replaces only the period id with a special
     * setting's source period when the entity and account fall within that setting's scope; the
     * year number is kept. Each combination of model, scenario, year, period, entity and account
     * is cached per thread.
     */
    public static Pair<Long, String> getSpecialCarryLast(long modelId, long scenario, long year,long period, long entityId, long accountId) {
        return ThreadCache.get("getSpecialCarryLast:" + modelId+ KEY_SPLIT + scenario + KEY_SPLIT + year + KEY_SPLIT + period + KEY_SPLIT + entityId+"|"+ accountId, () -> {
             QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.and("scenario", "=", scenario);
            qfBuilder.add("year", "=", year);
            DynamicObject carryMap = BusinessDataServiceHelper.loadSingleFromCache("bcm_carrymap", qfBuilder.toArray());
            Pair<Long, String> res = getCarryLast(modelId, scenario, year, period);
            if (carryMap != null && carryMap.getDynamicObjectCollection("specialentry").size() > 0) {
                Map<String, List<String>> mapped = new LinkedHashMap<>(16);
                DynamicObjectCollection carryObjs = carryMap.getDynamicObjectCollection("specialentry");
                for (DynamicObject carry : carryObjs) {
                    String accountScope = carry.getString("accountscope");
                    // 维度设置不为空：根据模型查询出单独结转的维度
                    String scopes = StringUtils.isEmpty(accountScope) ? carry.getString("dimensionscope") : "";
                    if (StringUtils.isNotEmpty(scopes)) {
                        String sourceNum = carry.getDynamicObject("sourceperiod").getString("number");
                        // 特殊科目的目标期间
                        DynamicObjectCollection colls = carry.getDynamicObjectCollection("beforeperiod");
                        if (CollectionUtils.isEmpty(colls)) {
                            continue;
                        }
                        // beforeperiod: [特殊科目的目标期间]
                        // sourceperiod: 源头期间
                        // accountscope: 选择特殊科目时设置的启用条件
                        for (DynamicObject coll : colls) {
                            // Only special entries whose target periods include this period id are
                            // collected, grouped by source period number in entry order.
                            if(coll.getLong("fbasedataid.id")==period) {
                                mapped.putIfAbsent(sourceNum, new ArrayList<>());
                                mapped.get(sourceNum).add(scopes);
                            }
                        }
                    }
                }
                String modelNum = MemberReader.findModelNumberById(modelId);
                String entityNumber= MemberReader.findEntityMemberById(modelId, entityId).getNumber();
                String accountNumber=MemberReader.findMemberById(modelId,"bcm_accountmembertree",accountId).getNumber();
                for (Map.Entry<String, List<String>> entry : mapped.entrySet()) {
                    String key = entry.getKey();
                    List<String> val = entry.getValue();
                    // 源头期间 对应多种单独结转的维度范围设置
                    for (String v : val) {
                        // Each setting parses to a map from dimension sign to id/scope entries,
                        // and members are expanded by range exactly as in simpleCarry.
                        Map<String, List<Map<String, String>>> tempMapList = SerializationUtils.fromJsonString(v, Map.class);
                        // 单独设置的组织
                        Set<String> entities = new HashSet<>(16);
                        // 单独设置的科目
                        Set<String> accounts = new HashSet<>(16);
                        for (Map.Entry<String, List<Map<String, String>>> temEntry : tempMapList.entrySet()) {
                            String dim = temEntry.getKey();
                            List<Map<String, String>> scopes = temEntry.getValue();
                            // 单独处理-仅针对科目和实体维
                            // key:单独设置成员  ...value:单独设置的范围
                            Map<String, Integer> idScopeMap = new HashMap<>(16);
                            if (CollectionUtils.isNotEmpty(scopes)) {
                                scopes.forEach((map) -> {
                                    Integer integer = idScopeMap.put(map.get("id"), Integer.valueOf(map.get("scope")));
                                });
                            }
                            if (dim.equals(SysDimensionEnum.Account.getSign())) {
                                idScopeMap.forEach((id, scope) -> {
                                    // 存储model下此科目的id与范围
                                    String accountNum = MemberReader.findMemberById(modelId, "bcm_accountmembertree", Long.valueOf(id)).getNumber();
                                    new MembRangeItem("bcm_accountmembertree", Long.valueOf(id), accountNum,
                                            RangeEnum.getRangeByVal(scope), false, Long.valueOf(modelId)).matchItems(c -> accounts.add(c.number));
                                });
                            } else if (dim.equals(SysDimensionEnum.Entity.getSign())) {
                                idScopeMap.forEach((id, scope) -> {
                                    // 存储model下此组织的id与范围
                                    String entityNum = MemberReader.findMemberById(modelId, "bcm_entitymembertree", Long.valueOf(id)).getNumber();
                                    new MembRangeItem("bcm_entitymembertree", Long.valueOf(id), entityNum,
                                            RangeEnum.getRangeByVal(scope), false, Long.valueOf(modelId)).matchItems(c -> entities.add(c.number));

                                });
                            }
                        }
                        //若两项均为单独设置,则两项都在范围内覆盖,且只需覆盖一次
                        if(accounts.size() == 0||entities.size() == 0 ){
                            // A setting naming only accounts matches when the account is in it,
                            // and one naming only entities matches when the entity is in it. A
                            // setting naming neither matches nothing. A later matching setting
                            // overwrites an earlier result.
                            if(entities.size()==0&&accounts.contains(accountNumber)){
                                // For example, a general result of (last month id, FY2023) and a
                                // matching setting with source period M_M06 give (id of M_M06,
                                // FY2023).
                                res = Pair.of(MemberReader.findPeriodMemberByNum(modelNum, key).getId(), res.getRight());
                                //仅单独设置科目,判断科目是否在设置中
                            }else if(accounts.size()==0&&entities.contains(entityNumber)){
                                res = Pair.of(MemberReader.findPeriodMemberByNum(modelNum, key).getId(), res.getRight());
                                //仅单独设置组织,判断组织是否在设置中
                            }
                        }else if(entities.contains(entityNumber)&& accounts.contains(accountNumber)){
                            res = Pair.of(MemberReader.findPeriodMemberByNum(modelNum, key).getId(), res.getRight());
                        }
                    }
                }
            }
            return res;
        });
    }


    /**
     * 默认计算上一期
     */
    private static DynamicObject getDefaultLastPeriod(Map<String, DynamicObject> tempMap, List<String> lastYearEffective,
                                                      String modelNum, String yearNum, String scenarioNum, Optional<String> lastPeriod) {
        DynamicObject defaultLastPeriod = null;
        String lastP = lastPeriod.orElse(null);
        // The wanted period number comes from lastPeriod, or, when that is absent, from
        // PeriodUtils.getLastPeriod with the false flag; it is chosen only if it is valid in the
        // previous year.
        if (!lastPeriod.isPresent()) {
            // 如无月，尝试取调整周期末
            Optional<String> optional = PeriodUtils.getLastPeriod(modelNum, yearNum, (scenarioNum.contains("QRpt") ? "Q_Q01" : "M_M01"), false);
            lastP = optional.isPresent() ? optional.get() : null;
        }
        //在上一年有效范围内找到默认要结转对应的上一年的上期期间
        for (String lastPeriodNum : lastYearEffective) {
            if (lastPeriodNum.equals(lastP)) {
                defaultLastPeriod = tempMap.get(lastPeriodNum);
                break;
            }
        }
        //上一年没有上期期间和上一年的调整期间,则取上一年最后一期
        if (defaultLastPeriod == null && lastYearEffective.size() > 0) {
            // Otherwise, the last valid prior-year period in dseq order is used; the result is
            // null when the previous year has no valid period.
            defaultLastPeriod = tempMap.get(lastYearEffective.get(lastYearEffective.size() - 1));
        }
        return defaultLastPeriod;
    }


}
