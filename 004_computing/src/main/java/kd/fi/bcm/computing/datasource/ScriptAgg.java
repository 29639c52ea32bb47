/*
 * Turns each requested dimension or member name into OLAP aggregation commands and runs them. agg
 * walks the names, and parseAgg resolves each name in the outline and derives the main dimension
 * number. handleCommand then expands that node's subtree and builds at most one command per
 * outline level. postCommands sends the commands to the OLAP connection in list order. The
 * connection and outline are set at construction and used by every call.
 */
package kd.fi.bcm.computing.datasource;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.AggExpressionItem;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.computing.ScopeInfo;

public class ScriptAgg {
    private final WatchLogger log = BcmLogFactory.getWatchLogInstance(getClass());
    private final OlapConnection olapConnection;
    /**
     * Nodes are looked up here by name; the one-argument constructor builds it from the
     * connection.
     */
    private final IOutline outline;

    public ScriptAgg(OlapConnection olapConnection, IOutline outline) {
        this.olapConnection = olapConnection;
        this.outline = outline;
    }

    public ScriptAgg(OlapConnection olapConnection) {
        this.olapConnection = olapConnection;
        this.outline = new Outline(olapConnection);
    }

    /**
     * Null names are dropped. The stream is sequential and lazy, so each name is parsed and its
     * commands executed before the next name is parsed, and an error on a later name comes after
     * earlier names were already computed.
     */
    public void agg(ScopeInfo scopeInfo, String... memberNames) {
        // 获取汇总公式
        Arrays.stream(memberNames).filter(Objects::nonNull)
                .map(s -> {
                    long start = System.currentTimeMillis();
                    List<ComputingCommandInfo> commands = parseAgg(outline, scopeInfo, s);
                    return commands;
                })
                // 执行计算
                .forEach(this::postCommands);
    }

    /**
     * Commands run one at a time in list order. Spans and the audit record are closed after each
     * command even if executeCompute throws, and the command text is tagged only when tracing is
     * active and the olap type is enabled.
     */
    private void postCommands(List<ComputingCommandInfo> commands) {
        for (int i = 0; i < commands.size(); i++) {
            long startTime = System.currentTimeMillis();
            OlapCommand cmd = new OlapCommand(olapConnection, commands.get(i));
            try (MemSpanTrace mem = MemSpanTrace.create("olap", "compute");
                 TraceSpan ts = Tracer.create("olap", "compute");
                 Auditable audit = Audit.audit("olap_cost", "compute", commands.get(i))) {
                if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                    ts.addTag("sql", commands.get(i).toString());
                }
                cmd.executeCompute();
            }
        }
    }

    private List<ComputingCommandInfo> parseAgg(IOutline outline, ScopeInfo scopeInfo, String dimension) {
        String dimentionNumber;
        if (dimension.contains("@")) {
            dimentionNumber = Lists.newArrayList(dimension.split("@")).get(0);
        } else {
            dimentionNumber = Lists.newArrayList(dimension.split("\\.")).get(0);
        }
        List<ComputingCommandInfo> commands = new ArrayList<>();
        OutlineNode node = outline.tryGetNode(dimension);
        // An unknown name throws before any command is built.
        if (node == null) {
            throw new ScriptAnalyzeException(
                    String.format(ResManager.loadKDString("不存在编码为 %s 的维度或成员，请检查后重试",
                            "ScriptAgg_0", "fi-bcm-computing"), dimension));
        }
        handleCommand(node, scopeInfo, commands, dimentionNumber);
        return commands;
    }

    private void handleCommand(OutlineNode node, ScopeInfo scopeInfo, List<ComputingCommandInfo> commands, String dimentionNumber) {
        node.extendAllChildren();
        Map<Integer, Set<OutlineNode>> collect = new HashMap<>();
        // Fills the map from level number to the nodes found at that level in the expanded
        // subtree.
        node.collectNodesByLevel(collect);
        // 组织命令
        Object[] sortedResult = new Object[collect.keySet().stream()
                .reduce(0, Math::max) + 1];
        // Level keys go to index key-1, so keys are taken to start at 1. The array is one slot
        // longer than the largest key, and slots left empty stay null and are skipped below.
        for (Map.Entry<Integer, Set<OutlineNode>> elem : collect.entrySet()) {
            sortedResult[elem.getKey() - 1] = elem.getValue();
        }
        // Makes each member number get at most one expression across all levels. The number is
        // recorded before the children check, so a node without aggregating children is not tried
        // again at a later level either.
        Set<String> leftExpressSet = new HashSet<>();
        // Walks the slots in ascending level order and builds one command per non-empty level.
        for (Object object : sortedResult) {
            Set<OutlineNode> outlineNodeList = (Set) object;
            if (outlineNodeList != null) {
                ComputingCommandInfo command = new ComputingCommandInfo();
                for (OutlineNode outlineNode : outlineNodeList) {
                    // Dynamic nodes never get an expression.
                    if (!outlineNode.isDynamicType() && !leftExpressSet.contains(outlineNode.getNumber())) {
                        leftExpressSet.add(outlineNode.getNumber());
                        AggExpressionItem expression = new AggExpressionItem();
                        expression.setExpressLeft(outlineNode.getNumber());

                        for (OutlineNode child : outlineNode.getDirectChildren()) {
                            // Children flagged to skip aggregation are left out; the others enter
                            // the right side with their own operator.
                            if (!child.isSkipAggOprt()) {
                                expression.getExpressRight().add(new AggPair(child.getNumber(), child.getAggOprt()));
                            }
                        }
                        // 没有参与汇总的子节点时不生成表达式
                        if (expression.getExpressRight().isEmpty()) {
                            continue;
                        }
                        command.addExpression(expression);
                    }
                }
                // 跳过没有表达式的命令
                if (command.getExpressionItems().size() > 0) {
                    // Every command uses the parsed dimension number and the fixed FMONEY measure.
                    command.setMainDimName(dimentionNumber);
                    command.setMainMeaName("FMONEY");
                    if (scopeInfo != null) {
                        // Scope filters are copied except the one named like the main dimension.
                        for (DimensionFilterItem filter : scopeInfo.getFilters()) {
                            // 排除自身的范围
                            if (!filter.getName().equals(command.getMainDimName())) {
                                command.getFilter().add(filter);
                            }
                        }
                    }
                    commands.add(command);
                }
            }
        }
    }
}
