/*
 * Exports multidimensional data to one delimited text file, queried per organization entity, and
 * returns the file's URL to the scheduler. execute calls downloadData, which reads the job map,
 * builds the header and hands off to runInThread. runInThread gives each entity its own copy of
 * the query, with rewritten Entity, Currency and Process filters, and writes that entity's rows to
 * a temp file. mergeFile then joins the header and all temp files into a .txt file uploaded
 * through getUrl. A shared Counter drives progress: it counts finished entities when there is more
 * than one, and rows otherwise.
 */
package kd.fi.bcm.formplugin.intergration;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @description 数据集成推送导出文件:独立拆分线程，去实现数据导出，并记录url
 */

public class EADataPushDownloadFile extends AbstractTask {
    private static final Log log = LogFactory.getLog(EADataPushDownloadFile.class);

    /**
     * CRLF ends every header line and every data row written to the file.
     */
    private static final String enter = "\r\n";

    /**
     * feedbackCustomdata runs in finally, so the scheduler gets a result map on success and on
     * failure, even after the early return in catch.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // 初始化操作
        StringBuilder message = new StringBuilder();
        Map<String, Object> result = null;

        try {
            // 获取数据并生成导出文件
            result = downloadData(map);
            // 如果生成url不为空则成功，否则系统繁忙，请稍后再试
            if (result.get("url") == null || StringUtils.isEmpty(result.get("url").toString())) {
                message.append(ResManager.loadKDString("系统繁忙，请稍后再试！",
                        "EADataPushDownloadFile_1", "fi-bcm-formplugin", new Object[0]));
            } else {
                message.append(ResManager.loadKDString("数据导出成功,总数据：",
                        "EADataPushDownloadFile_0", "fi-bcm-formplugin", new Object[0]))
                        .append(result.get("totalData"));
            }
            // The elapsed time is appended in both branches, so the success message always ends
            // with it.
            message.append(String.format(ResManager.loadKDString(",总共耗时：%s毫秒",
                    "EADataPushDownloadFile_2", "fi-bcm-formplugin", new Object[0]), result.get("totalTime")));
            result.put("success", "true");
            result.put("message", message.toString());
        } catch (Exception e) {
            log.error("EADataPushDownloadFile执行任务报错:" + e);
            // result is null when downloadData itself threw, so a new map carries the failure to
            // the feedback in finally.
            if (null == result) {
                result = new HashMap<>();
            }
            result.put("success", "false");
            message.append(e.getMessage());
            result.put("message", message.toString());
            // The finally block still runs after this return, so the failure map reaches
            // feedbackCustomdata.
            return;
        } finally {
            //结束时·进行反馈数据
            this.feedbackCustomdata(result);
        }
    }

    /**
     * @description 获取须推送导出的数据，生成文件并通过url返回
     * @params [map]
     * @return java.util.Map
     */
    public Map<String, Object> downloadData(Map<String, Object> map) {

        Gson gson = new Gson();
        // The raw JSON is kept and handed to runInThread, so each worker parses its own SQLBuilder
        // and can change its filters without touching the others.
        String sqlStr = map.get("sql").toString();
        SQLBuilder sql = gson.fromJson(sqlStr, SQLBuilder.class);
        List<String> selectFieldList = (List<String>) map.get("selectFieldList");
        String containTitle = map.get("containTitle").toString();
        String tableName = map.get("table").toString();
        String fileName = map.get("filename").toString();
        String separator = map.get("separator").toString();
        Integer entityIndex = Integer.parseInt(map.get("entityIndex").toString());

        // 获取到EA 组织编码以及指定货币
        Map<String, List<String>> DCCurrencyMap = (Map<String, List<String>>)
                SerializationUtils.fromJsonString(map.get("DCCurrencyMap").toString(), Map.class);
        // DCCurrencyMap maps each entity to its list of DC currency codes, and nodeCurrMap maps it
        // to one EC code; both are read inside every worker.
        Map<String, String> nodeCurrMap = (Map<String, String>)
                SerializationUtils.fromJsonString(map.get("nodeCurrMap").toString(), Map.class);

        //拼装零时的文件名
        String defaultFileName = "Data" + tableName + DateTimeUtils.format(new Date(), "yyyy-MM-dd");
        // The default name is "Data", the table name and the current day as yyyy-MM-dd; it is used
        // only when filename is empty.
        String mergeFileName = StringUtils.isEmpty(fileName) ? defaultFileName : fileName;

        // modelId is used only to load every process member when the query has no Process filter.
        Long modelId = Long.valueOf(map.get("modelId").toString());
        List<String> orgEntityList = (List<String>) SerializationUtils.fromJsonString(map.get("orgEntityList").toString(), List.class);

        // 数据导入导出耗时，用于做性能评估
        long startTime = System.currentTimeMillis();

        // 用于处理字符串
        StringBuilder topNameSb = new StringBuilder();

        // 是否包含标题
        if ("0".equals(containTitle)) {
            // containTitle "0" writes the three-line header built from the Scenario, Year and
            // Period filters; any other value writes a single "!Data" line.
            dealWithFileTop(topNameSb, sql);
        } else {
            dealWithSb(topNameSb, Lists.newArrayList("!Data"));
        }

        // 根据实际需求多线程获取数据，调接口生成各个实体的chunk
        Map<String, Object> resultMap = runInThread(sqlStr, orgEntityList, selectFieldList, separator,
                mergeFileName, topNameSb.toString(), modelId, DCCurrencyMap, nodeCurrMap, containTitle);

        // 计算总耗时
        long totalTime = System.currentTimeMillis() - startTime;
        // The timer starts before the header is built and stops after the merged file is uploaded,
        // so it covers all worker and merge time.
        resultMap.put("totalTime", totalTime);

        // 日志
        log.info("EA数据导出获取到的组织数: " + orgEntityList.toString());
        log.info("EA数据提取导出文件总共耗时:" + totalTime);

        return resultMap;
    }

    /**
     * 按组织多线程导出数据并合并为一个文件
     *
     * @param sqlStr                查询语句json
     * @param entities              组织编码集合
     * @param selectFieldList       查询字段集合
     * @param separator             分隔符
     * @param mergeFileName         文件名
     * @param topName               文件表头
     * @param modelId               体系id
     * @param DCCurrencyMap         组织对应的DC货币
     * @param nodeCurrMap           组织对应的EC货币
     * @param containTitle          是否包含标题
     * @return 导出结果
     */
    private Map<String, Object> runInThread(String sqlStr, List<String> entities, List<String> selectFieldList,
                                            String separator, String mergeFileName, String topName, Long modelId, Map<String, List<String>> DCCurrencyMap,
                                            Map<String, String> nodeCurrMap, String containTitle) {

        // Maps entity to temp-file URL; it is concurrent because workers write to it at the same
        // time. The merge follows its values() order, not the order of the entity list.
        Map<String, String> mapUrl = new ConcurrentHashMap<>(16);
        Map<String, String> allExported = new ConcurrentHashMap<>(16);

        // 放入任务
        List<Callable<Integer>> runners = new ArrayList<>(entities.size());
        // One Counter is shared by every worker and by feedBack.
        Counter counter = new Counter();

        // Several entities: progress is finished entities out of the entity count. One entity: row
        // mode, where total is set from a count query inside the worker.
        if (entities.size() > 1) {
            // 以组织数为单位计数
            counter.total = entities.size();
        } else {
            // 以总条数为单位来计数
            counter.countType = 1;
        }

        // 读写锁
        ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
        // Both locks are used only by reckonCounter, in organization mode.
        ReentrantReadWriteLock.ReadLock r = rwLock.readLock();
        ReentrantReadWriteLock.WriteLock w = rwLock.writeLock();

        Map<String, Object> resultMap = new HashMap<>();
        for (String entity : entities) {

            // Each runner exports one entity and returns the number of rows it wrote.
            runners.add(() -> {

                Gson gson = new Gson();
                SQLBuilder sql = gson.fromJson(sqlStr, SQLBuilder.class);
                // Any Entity filter, matched without regard to case, is replaced by this worker's
                // entity alone. For example, Entity=[A,B] becomes Entity=[A] in worker A.
                sql.getFilters().removeIf(pair -> "Entity".equalsIgnoreCase(pair.p1));
                sql.getFilters().add(new Pair<>("Entity", new String[]{entity}));

                // 为EC、DC的数据做转换
                transformSqlByECOrDC(sql, DCCurrencyMap, nodeCurrMap, entity);
                //拆分单位级流程数据IRpt、EIRpt,RAdj、ERAdj
                Map<String, String> dataMap = dealWithDataByProcess(sql, modelId);
                // 是否包含EIRPT
                boolean isContainsEIRpt = dataMap.containsKey("isContainsEIRpt");
                // 是否包含ERAdj
                boolean isContainsERAdj = dataMap.containsKey("isContainsERAdj");

                // In row mode the query first runs in full just to count rows, so counter.total is
                // known before streaming begins.
                if (counter.countType == 1) {
                    MDResultSet result = OlapServiceHelper.queryData(sql);
                    counter.total = result.getCount();
                    result = null;
                }

                MDResultSetReader resultSet = OlapServiceHelper.queryDataReader(sql);

                InputStream is = null;
                // Counts only rows actually written; rows skipped by continue are left out.
                int cutCount = 0;
                try {
                    StringBuilder sb = new StringBuilder();
                    StringBuilder dataSb = new StringBuilder();

                    boolean valid = true;

                    while (resultSet.next()) {
                        // 点连接；执行下一行
                        dataSb.setLength(0);
                        // Values are joined in selectFieldList order, with the separator between
                        // them and none after the last. For example, fields [Entity, Process,
                        // Currency] with "|" give "A|IRpt|CNY".
                        Row row = resultSet.getRow();
                        for (int i = 0; i < selectFieldList.size(); i++) {
                            String selectField = selectFieldList.get(i);
                            // 最后一位不把分隔符加上
                            String value = i == selectFieldList.size() - 1 ? "" : separator;
                            dataSb.append(row.getString(selectField)).append(value);
                        }

                        // 货币
                        String currency = row.getString("Currency");
                        //流程
                        String process = row.getString("Process");

                        // When EIRpt was requested, it was queried as IRpt. Only rows in this
                        // entity's EC currency are kept, and they are relabelled. Rows in other
                        // currencies are dropped. The same holds for ERAdj and RAdj below.
                        if (isContainsEIRpt && "IRpt".equals(process)) {
                            // 如果不是当前组织对应的EC，则跳过
                            if (!currency.equalsIgnoreCase(nodeCurrMap.get(entity))) {
                                continue;
                            }
                            // The match needs the separator on both sides, so it relabels a
                            // Process value only when it is not the first or last column. For
                            // example, "A|IRpt|CNY" becomes "A|EIRpt|CNY".
                            String EIRptStr = dataSb.toString().replace(separator + "IRpt" + separator, separator + "EIRpt" + separator);
                            sb.append(EIRptStr).append(enter);
                        } else if (isContainsERAdj && "RAdj".equals(process)) {
                            // 如果不是当前组织对应的EC，则跳过
                            if (!currency.equalsIgnoreCase(nodeCurrMap.get(entity))) {
                                continue;
                            }
                            String RAdjStr = dataSb.toString().replace(separator + "RAdj" + separator, separator + "ERAdj" + separator);
                            sb.append(RAdjStr).append(enter);
                        } else {
                            sb.append(dataSb).append(enter);
                        }

                        cutCount++;
                        if (counter.countType == 1) {
                            // Row mode reports progress after every 5000 rows written.
                            if (++counter.completedCount % 5000 == 0) {
                                feedBack(counter);
                            }
                        }
                    }

                    is = new ByteArrayInputStream(sb.toString().getBytes());
                    // The text is cleared once its bytes, in the platform default charset, are
                    // wrapped in the stream.
                    sb.setLength(0);
                    // Each entity gets its own cache path "/eaTemp/"+entity, which mergeFile later
                    // reads back by URL.
                    String tempUrl = saveTempFile(is, "/eaTemp/" + entity);

                    mapUrl.put(entity, tempUrl);
                    // An entity is marked "true" only after its temp file has been saved.
                    allExported.put(entity, "true");
                    // 进度跟踪
                    reckonCounter(counter, r, w);
                } catch (Exception e) {
                    // Only these two stream messages mark the entity "false"; any other exception
                    // is just logged and rethrown.
                    if ("Stream is corrupted".equals(e.getMessage()) || "Premature EOF".equals(e.getMessage())) {
                        allExported.put(entity, "false");
                    }
                    log.error("EA导出平面文件出错:" + e);
                    throw new RuntimeException(e);
                } finally {
                    // The reader is closed whether the export worked or not.
                    resultSet.close();
                    try {
                        is.close();
                    } catch (Exception e) {
                        log.error(e);
                    }
                }
                return cutCount;
            });
        }
        // 结果集
        List<Integer> countList = ThreadPoolService.runInWaiting4Thread(runners.toArray(new Callable[0]));
        // 组装返回
        int totalData = 0;
        // totalData is the sum of the rows returned by the runners.
        for (int i = 0; i < countList.size(); i++) {
            totalData = totalData + countList.get(i);
        }
        // 标记所有组织是否全部导出
        boolean aFalse = allExported.values().stream().anyMatch(x -> x.equals("false"));

        // Merging runs after the thread pool call returns, when every entity's temp URL has been
        // collected.
        resultMap.put("url", mergeFile(mapUrl, mergeFileName, topName));
        // 导出个数
        resultMap.put("totalData", totalData);
        // 标记所有组织是否全部导出
        resultMap.put("allExportedFlag", aFalse);

        return resultMap;
    }


    /**
     * Writes the header, then appends each temp file's bytes and removes it from the cache. The
     * merged content is held in memory, wrapped as a stream and uploaded. The URL is returned, or
     * "" if the upload was not reached.
     */
    public String mergeFile(Map<String, String> mapUrl, String mergeFileName, String topName) {
        TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = null;
        String url = "";
        try {
            // Temp files are copied through a 1024-byte buffer until read returns no more bytes.
            byte[] array = new byte[1024];
            int len = 0;

            baos.write(topName.getBytes());

            // 循环合并各组织的临时文件
            for (String tempUrl : mapUrl.values()) {
                InputStream tempIn = tfc.getInputStream(tempUrl);
                while ((len = tempIn.read(array)) > 0) {
                    baos.write(array, 0, len);
                }
                tfc.remove(tempUrl);
                tempIn.close();
            }

            is = new ByteArrayInputStream(baos.toByteArray());
            url = getUrl(mergeFileName + ".txt", is);
        } catch (Exception e) {
            log.error("mergeFile生成文件报错:" + e);
            throw new RuntimeException(e);
        } finally {
            try {
                baos.close();
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                log.error(e);
            }
            // Every temp URL is removed again here, so the cache is cleared even when the merge
            // fails partway.
            mapUrl.forEach((k, v) -> tfc.remove(v));
        }

        // 返回结果
        return url;
    }

    /**
     * The content is stored in the temp file cache with a timeout of 1200, and the cache URL is
     * returned.
     */
    private String saveTempFile(InputStream is, String path) {
        TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // 缓存过期时间
        int timeout = 1200;
        // 缓存到服务端
        return tfc.saveAsUrl(path, is, timeout);
    }

    /**
     * 处理表头
     *
     * @param sb
     * @param sql
     */
    private static void dealWithFileTop(StringBuilder sb, SQLBuilder sql) {
        // 维度有顺序
        List<String> fileTopList = new ArrayList<>(10);
        // The map only serves as a set of the names Scenario, Year and Period. Matching filters
        // are written in filter order.
        Map<String, String> map = Maps.newHashMap();
        map.put("Scenario", "Scenario");
        map.put("Year", "Year");
        map.put("Period", "Period");

        // 查询的过滤条件
        List<Pair<String, String[]>> pairList = sql.getFilters();
        StringBuilder dimFileSb = new StringBuilder();
        StringBuilder entityDataSb = new StringBuilder();

        // 拼接维度和值
        pairList.forEach(pair -> {
            if (map.containsKey(pair.p1)) {
                // Arrays.toString adds brackets. For example, filters Scenario=[S1] and Year=[Y1]
                // give "#!Scenario=[S1];Year=[Y1]" once the trailing ";" is cut.
                dimFileSb.append(pair.p1).append("=").append(Arrays.toString(pair.p2)).append(";");
            }
        });

        // 开头拼装
        String dimFile = "#!" + (dimFileSb.length() == 0 ? "" : dimFileSb.substring(0, dimFileSb.length() - 1));
        // The header lines are "!DATA", the dimension line, and the text of entityDataSb, which
        // nothing appends to, so the third line is blank.
        fileTopList.add("!DATA");
        fileTopList.add(dimFile);
        fileTopList.add(entityDataSb.toString());

        // 合并对象到sb
        dealWithSb(sb, fileTopList);
    }


    /**
     * 将每项内容按行追加到sb
     */
    public static void dealWithSb(StringBuilder sb, List<String> fileContentList) {
        // Each item becomes its own CRLF-terminated line, appended to the caller's builder.
        for (String fileContent : fileContentList) {
            sb.append(fileContent).append(enter);
        }
    }

    /**
     * @description 处理流程维度，将EIRpt、ERAdj替换为IRpt、RAdj查询
     * @params [sql, modelId]
     * @return Map<String, String> 包含的EIRpt、ERAdj标记
     */
    public Map<String, String> dealWithDataByProcess(SQLBuilder sql, Long modelId) {

        // Flags go into dataMap as key presence; only the key is checked, and the value "1" is
        // never read.
        Map<String, String> dataMap = new HashMap<>(16);
        List<String> processList = new ArrayList<>(16);

        // 获取流程集合
        List<Pair<String, String[]>> processPairs = sql.getFilters().stream().filter(pair ->
                "Process".equalsIgnoreCase(pair.p1)).collect(Collectors.toList());
        // With no Process filter, every process number of the model is loaded. The EIRpt/ERAdj flags
        // are set only when the caller passed a filter, because only then is the query rewritten.
        if (processPairs == null || processPairs.size() == 0) {
            // 如果没有传递流程，导出所有流程
            QFilter filter = new QFilter("model", "=", modelId);
            // Loads every process member number of the model as the default process list.
            DynamicObject[] entityList = BusinessDataServiceHelper.load("bcm_processmembertree",
                    "number", new QFilter[]{filter});
            for (DynamicObject entity : entityList) {
                processList.add(entity.getString("number"));
            }
        } else {
            // 使用用户传递的流程
            processList = Arrays.asList(processPairs.get(0).p2);
        }
        // Only the first Process filter's values are used. When there are several, all of them are
        // removed later and replaced by one rewritten list.
        processList = processList.stream().distinct().collect(Collectors.toList());

        // Example: Process=[EIRpt, IRpt, ERAdj] sets both flags. The list becomes [IRpt, IRpt,
        // RAdj], and after the second distinct it is [IRpt, RAdj].
        if (!processPairs.isEmpty() && processList.contains("EIRpt")) {
            dataMap.put("isContainsEIRpt", "1");
            // 将EIRPT替换成IRpt，保证取数逻辑正确
            Collections.replaceAll(processList, "EIRpt", "IRpt");
        }
        if (!processPairs.isEmpty() && processList.contains("ERAdj")) {
            dataMap.put("isContainsERAdj", "1");
            // 将ERAdj替换成RAdj，保证取数逻辑正确
            Collections.replaceAll(processList, "ERAdj", "RAdj");
        }

        // 处理后的数据，需要重新赋值
        if (processPairs != null && processPairs.size() > 0) {
            // 去除重复值
            processList = processList.stream().distinct().collect(Collectors.toList());
            // 删除已有的维度
            sql.getFilters().removeIf(pair -> "Process".equalsIgnoreCase(pair.p1));
            // 重新添加处理好的数据
            sql.getFilters().add(new Pair<>("Process", processList.toArray(new String[0])));
        }

        // 日志
        log.info("queryDataByProcess输出dataMap:" + dataMap.toString());
        // With no Process filter, the loaded list only goes to the log; the query keeps no Process
        // filter.
        return dataMap;
    }


    /**
     * 数据库查询货币相关处理
     *
     * @param sql
     * @param DCCurrencyMap
     * @param nodeCurrMap
     * @param entity
     */
    private void transformSqlByECOrDC(SQLBuilder sql, Map<String, List<String>> DCCurrencyMap,
                                      Map<String, String> nodeCurrMap, String entity) {
        // 获取货币集合
        List<Pair<String, String[]>> currencyPairs = sql.getFilters().stream().filter(pair ->
                "Currency".equalsIgnoreCase(pair.p1)).collect(Collectors.toList());
        // Only the first Currency filter is looked at.
        List<String> currencyData = currencyPairs.size() == 0 ? new ArrayList<>() : Arrays.asList(currencyPairs.get(0).p2);

        // Copied into an ArrayList, because the list from Arrays.asList is fixed-size and the add
        // calls below would throw.
        List<String> currencyList = new ArrayList<>(currencyData);

        // 货币为空或者不同包含EC\DC，不处理
        if (currencyList.size() == 0 || (!currencyList.contains("EC") && !currencyList.contains("DC"))) {
            // With no EC or DC in the filter, the query's currency filter stays as it is.
            return;
        }

        // 包含EC\DC
        if (currencyList.contains("EC")) {
            // EC对应的货币code取出来
            currencyList.add(nodeCurrMap.get(entity));
            // EC stays in the list, and the entity's code is added to it. For example, [EC] with
            // nodeCurrMap {A: CNY} becomes [EC, CNY] for entity A.
            log.info("组织:" + entity + "解析出EC:" + nodeCurrMap.get(entity));
        }
        if (currencyList.contains("DC")) {
            // DC对应货币取出来
            List<String> setDCData = DCCurrencyMap.get(entity);
            // An entity missing from DCCurrencyMap gives null here, and addAll then throws a
            // NullPointerException.
            currencyList.addAll(setDCData);
            log.info("组织:" + entity + "解析出DC:" + setDCData);
        }

        // 去重操作
        List<String> dupCyList = currencyList.stream().distinct().collect(Collectors.toList());
        // 删除已有的币别
        sql.getFilters().removeIf(pair -> "Currency".equalsIgnoreCase(pair.p1));
        // 重新添加处理好的数据
        sql.getFilters().add(new Pair<>("Currency", dupCyList.toArray(new String[0])));
    }

    /**
     * 进度反馈
     */
    private void feedBack(Counter counter) {
        // The unit word follows countType. The percentage uses integer division, so 3 of 4
        // organizations reports 75.
        String cont = (counter.countType == 0 ? ResManager.loadKDString("个组织数据", "EADataPushDBTask_9", "fi-bcm-formplugin") : ResManager.loadKDString("条数据", "EADataPushDBTask_10", "fi-bcm-formplugin"));
        String desc = String.format(ResManager.loadKDString("开始执行导数业务，已导出%1$s%2$s。", "EADataPushDBTask_11", "fi-bcm-formplugin"), counter.completedCount, cont);

        // This divides by total. In row mode, a zero-row count is reported as complete.
        this.feedbackProgress(counter.total == 0 ? 100 : 100 * counter.completedCount / counter.total, desc, null);
    }


    /**
     * 计数器
     */
    private static class Counter {
        /**
         * The entity count in organization mode; in row mode it is the count query's row total.
         */
        int total = 0;
        /**
         * Finished entities in organization mode; written rows in row mode.
         */
        int completedCount = 0;
        // 0 代表组织 1 代表 条数
        int countType = 0;
    }

    /**
     * 去reader追踪进度跟踪
     *
     * @param counter 计数器
     */
    private void reckonCounter(Counter counter, ReentrantReadWriteLock.ReadLock r, ReentrantReadWriteLock.WriteLock w) {
        // Row mode only reports the count at this point. Organization mode first increments under
        // the write lock, then reports under the read lock.
        if (counter.countType == 1) {
            feedBack(counter);
        } else if (counter.countType == 0) {
            // 读写分离落日志
            w.lock();
            try {
                counter.completedCount++;
            } finally {
                w.unlock();
            }
            r.lock();
            try {
                feedBack(counter);
            } finally {
                r.unlock();
            }
        }
    }

    /**
     * 生成URL
     *
     * @param fileName 文件名称
     * @param io       输入流
     * @return 返回文件的URL
     */
    private static String getUrl(String fileName, InputStream io) {
        // Uploads the stream as an attachment and returns the URL that the file service gives
        // back.
        FileService service = FileServiceFactory.getAttachmentFileService();
        RequestContext rc = RequestContext.getOrCreate();
        // 文件名称
        String tempFilePath = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), "cm",
                UUID.randomUUID().toString(), fileName);
        // The stored path is built from the tenant, the account, "cm" and a random UUID, so
        // repeated exports with the same file name do not collide.
        return service.upload(new FileItem(fileName, tempFilePath, io));
    }
}
