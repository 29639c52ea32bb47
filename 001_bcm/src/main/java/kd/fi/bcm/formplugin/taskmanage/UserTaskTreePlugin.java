/*
 * Shows, for one organization, a flat tree of user task info nodes and tells the report list page
 * which node is focused and which templates it may use. Parameters come either from the form's
 * custom params when it opens or from a "refresh" command. refreshPage writes the model,
 * organization, cyclable flag, status flag and the Scenario/Year/Period ids into the page cache.
 * initTree reads them back, loads user tasks and their infos, and builds the nodes. It then
 * refocuses the previously selected node or the first one. Every path ends in
 * sendMsgByClickTreeNode, which caches the focused id and sends a command to "bcm_report_list".
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModelFilterMemEntry;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * 报表任务树，用于任务管理-填报
 */
public class UserTaskTreePlugin extends AbstractBaseFormPlugin implements SubPage, TreeNodeClickListener {
    private static final String TREEVIEW = "treeview";
    private static final String SHOWTYPE = "showtype";
    private static final String ORGID = "ORGID";
    private static final String IS_CYCLETABLE = "isCycletable";
    private static final String IS_CTSTATUS = "isCTStatus";
    private static final String DIMF7ID = "DIMF7ID";
    /**
     * Order matters: ids are checked in this order in initTree, and it matches the positions 0, 1
     * and 2 returned by getFilterdimIndex.
     */
    private static final List<String> dimF7KeyMap = Lists.newArrayList(SysDimensionEnum.Scenario.getNumber(),
                                                                       SysDimensionEnum.Year.getNumber(),
                                                                       SysDimensionEnum.Period.getNumber());
    /**
     * Page cache key for the last focused user task info id, so a rebuilt tree can restore the
     * selection.
     */
    private static final String KEY_FOCUS_USERTASKINFO_ID = "KEY_FOCUS_USERTASKINFO_ID";
    /**
     * Separator used to join member ids into a node key.
     */
    private static final String ID_SEP = "_";

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // The click listener must be registered here so that node clicks reach treeNodeClick.
        TreeView treeView = getView().getControl(TREEVIEW);
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化时立即刷
        refreshPage(getView().getFormShowParameter().getCustomParams());
    }

    /**
     * Only the "refresh" operation is handled. Its first parameter must be the same kind of
     * parameter map that refreshPage reads on open.
     */
    @Override
    public void dealMsg(CommandParam com) {
        if (Objects.equals(com.getOperation(), "refresh")) {
            refreshPage((Map<String, Object>) com.getParam().get(0));
        }
    }

    /**
     * The focused node is read from the tree state rather than from the event, then passed on
     * unchanged.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt){
        TreeView tree = getControl(TREEVIEW);
        TreeView.TreeState treeState = tree.getTreeState();
        Map<String, Object> selectNode = treeState.getFocusNode();
        sendMsgByClickTreeNode(selectNode);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        switch (keyName){
            case SHOWTYPE:{
                TreeView tree = getControl(TREEVIEW);
                // The focus is captured before the rebuild because initTree deletes all nodes.
                Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
                // The rebuild reuses the cached organization, so only the node names change with
                // the new display type.
                initTree(getModelId(), getUserTaskOrgId());
                // initTree has already refocused the cached node and sent a message. This only
                // re-applies the captured focus and sends nothing more.
                focusTreeNode(tree, focusNode);
                break;
            }
            default:
                break;
        }
    }

    private Long getUserTaskOrgId() {
        String orgId = getPageCache().get(ORGID);
        // Returns 0 when refreshPage never cached an organization.
        return StringUtils.isNotEmpty(orgId) ? Long.parseLong(orgId) : 0L;
    }

    private void refreshPage(Map<String, Object> params){
        Long modelId = (Long) params.get("KEY_MODEL_ID");
        Object orgIdObj = params.get("orgId");
        // Without an organization nothing is cached, labelled or rebuilt.
        if(null == orgIdObj){
            return;
        }
        // Going through String.valueOf accepts a Long, an Integer or a numeric string alike.
        Long orgId = Long.valueOf(String.valueOf(orgIdObj));
        String orgName = (String) params.get("orgName");
        Boolean isCycletable = (Boolean) params.get(IS_CYCLETABLE);
        // A missing flag defaults to false, which decides which activities pass the filter in
        // initTree.
        isCycletable = null != isCycletable ? isCycletable : Boolean.FALSE;
        Boolean isCTStatus = (Boolean) params.get(IS_CTSTATUS);
        isCTStatus = null != isCTStatus ? isCTStatus : Boolean.TRUE;
        //将部分属性放到缓存里
        Map<String, Long> dimF7IdMap = new HashMap<>(4);
        // Cache entries are written only when a model id is present. Otherwise initTree runs on
        // whatever dimension ids were cached earlier.
        if(null != modelId){
            getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
            getPageCache().put(ORGID, String.valueOf(orgId));
            getPageCache().put(IS_CYCLETABLE, String.valueOf(isCycletable));
            getPageCache().put(IS_CTSTATUS, String.valueOf(isCTStatus));

            dimF7KeyMap.stream().forEach(e->{
                // A missing dimension parameter is stored as 0 rather than null, so the map always
                // holds all three keys.
                dimF7IdMap.put(e, null != params.get(e) ? Long.parseLong(String.valueOf(params.get(e))) : 0L);
            });
            // The page cache holds strings, so the map is byte-serialized here and decoded again
            // in getDimF7IdMap.
            getPageCache().put(DIMF7ID, toByteSerialized(dimF7IdMap));
        }
        //设置组织label
        setOrglabel(orgName);
        //初始化列表
        initTree(modelId, orgId);
    }

    private void setOrglabel(String orgName){
        ((Label) this.getControl("orglabel")).setText(String.format(ResManager.loadKDString("组织：%s", "ReportListPlugin_113", "fi-bcm-formplugin", new Object[0]), orgName));
    }

    /**
     * 根据筛选的参数，初始化树
     * @param modelId 模型id
     * @param orgId 组织id
     *
     */
    private void initTree(Long modelId, Long orgId){
        //重置树节点
        TreeView tree = getControl(TREEVIEW);
        // All nodes are removed first. Each early return below therefore leaves an empty tree and
        // sends a clean message.
        tree.deleteAllNodes();
        Map<String, Long> dimF7IdMap = getDimF7IdMap();
        // Finds the first of Scenario, Year and Period whose cached id fails LongUtil.isvalidLong.
        // If none was ever cached, the map is empty and every lookup is null.
        String nullDim = dimF7KeyMap.stream().filter(e -> !LongUtil.isvalidLong(dimF7IdMap.get(e))).findFirst().orElseGet(() -> null);
        if(StringUtils.isNotEmpty(nullDim)){
            //有为空的就清空，不处理
            sendMsgByClean();
            return;
        }
        Set<Long> taskrecordIds/*维度F7下的多个任务记录*/ = UserTaskHelper.getTaskRecordIdByDataSet(modelId, dimF7IdMap);
        //找用户任务=组织维度F7选中一行确定的组织id+模板
        List<UserTaskModel> usertaskList = UserTaskHelper.loadUserTaskByReport(modelId, orgId, taskrecordIds);
        if(CollectionUtils.isEmpty(usertaskList)){
            //未配置不处理
            sendMsgByClean();
            return;
        }
        Set<Long> usertaskIds = usertaskList.stream().map(e1 -> e1.getId()).collect(Collectors.toSet());
        // Task record ids are narrowed to those the loaded user tasks actually reference, before
        // records and cyclable flags are loaded.
        taskrecordIds = usertaskList.stream().map(e1 -> e1.getTaskrecord()).collect(Collectors.toSet());
        Map<Long, TaskRecordModel> taskRecordMap = UserTaskHelper.loadTaskRecordMap(taskrecordIds);
        List<UserTaskInfoModel> usertaskinfoList = UserTaskHelper.loadUserTaskInfo(usertaskIds, null, true);
        if(CollectionUtils.isEmpty(usertaskinfoList)){
            //未配置不处理
            sendMsgByClean();
            return;
        }

        //找到之前选中的节点id
        String oldSelectNodeId = getPageCache().get(KEY_FOCUS_USERTASKINFO_ID);
        TreeNode selectNode = null;
        boolean isCycletable = isCycletable();
        // Keyed by task record id and activity. It gives the cyclable value compared against the
        // cached flag below.
        MultiKeyMap isCycletableMap = UserTaskHelper.getActCyclableByRecord(taskrecordIds);
        String showType = (String) this.getValue(SHOWTYPE);
        //usertask的id->任务节点列表
        Map<String, List<Map<String, String>>> usertaskChildNodeMap = new HashMap(usertaskList.size());
        for(UserTaskInfoModel usertaskinfo : usertaskinfoList){
            String usertaskId = String.valueOf(usertaskinfo.getUsertask());
            Long taskrecordId = usertaskinfo.getUserTaskModel().getTaskrecord();
            // An info whose record and activity pair has no entry yields null, which never equals
            // the boolean flag, so it is skipped.
            if(!Objects.equals(isCycletable, isCycletableMap.get(taskrecordId, usertaskinfo.getActivity()))){
                //过滤掉不相关的
                continue;
            }
            // Nodes are grouped by user task, but each has parentid "0". The result is a flat list
            // under the root, grouped in HashMap iteration order.
            List<Map<String, String>> list = usertaskChildNodeMap.computeIfAbsent(usertaskId, k -> new ArrayList<>(10));
            Map<String, String> usertaskinfoNode = new HashMap<>(8);
            String usertaskinfoId = String.valueOf(usertaskinfo.getId());
            usertaskinfoNode.put("id", usertaskinfoId);
            usertaskinfoNode.put("name", getUsertaskinfoNodeName(usertaskinfo, taskRecordMap.get(taskrecordId), showType));
            usertaskinfoNode.put("parentid", "0");
            usertaskinfoNode.put("type", "usertaskinfo");
            list.add(usertaskinfoNode);
            // The previous selection is kept only if that info still passes the filter.
            if(Objects.equals(usertaskinfoId, oldSelectNodeId)){
                selectNode = new TreeNode("0", usertaskinfoId, "");
            }
        }
        List<Map<String, String>> treeList = new ArrayList<>(10);
        for(Map.Entry<String, List<Map<String, String>>> e : usertaskChildNodeMap.entrySet()){
            treeList.addAll(e.getValue());
        }
        TreeNode treeRoot = new TreeNode();
        treeRoot.setId("0");
        treeRoot.setText("root");
        treeRoot.setParentid("");
        BCMTreeUtils.setEntryNode(treeRoot, treeList, treeRoot.getId());
        BCMTreeUtils.spreadAllNode(treeRoot);
        //添加到界面
        tree.addNode(treeRoot);
        // Falls back to the first child when the old selection is gone, for example on first load.
        if(null == selectNode && CollectionUtils.isNotEmpty(treeRoot.getChildren())){
            selectNode = new TreeNode("0", treeRoot.getChildren().get(0).getId(), "");
        }
        if(null != selectNode){
            tree.focusNode(selectNode);
            // Sends the focus state the tree now reports, so the receiving page matches what is
            // highlighted.
            sendMsgByClickTreeNode(tree.getTreeState().getFocusNode());
        }else {
            sendMsgByClean();
        }
    }

    /**
     * 构造任务记录的节点key和name：key为各维度成员id拼接，name为各维度成员名称拼接
     */
    public Pair<String, String> getUsertaskNodeKey(TaskRecordModel taskRecordModel) {
        List<TaskRecordModelFilterMemEntry> list = taskRecordModel.getTaskRecordModelFilterMemEntry();
        // The arrays are sized by the filter dimensions and indexed by getFilterdimIndex, so
        // positions 0–2 are the only slots. Two entries of the same dimension overwrite each other.
        String[] members = new String[dimF7KeyMap.size()];
        String[] ids = new String[dimF7KeyMap.size()];
        for(TaskRecordModelFilterMemEntry member : list){
            String dimNumber = member.getDimensionNumber();
            String membermodel = member.getDimensionMembermodel();
            Long memberId = member.getMemberId();
            IDNumberTreeNode memberNode = MemberReader.findMemberById(getModelId(), membermodel, memberId);
            if(null != memberNode){
                int index = getFilterdimIndex(dimNumber);
                members[index] = memberNode.getName();
                ids[index] = String.valueOf(memberId);
            }
        }
        return Pair.onePair(String.join(ID_SEP, ids), String.join(" ", members));
    }

    /**
     * Builds the label "[status] " plus the template part chosen by showType, plus the activity
     * name. For example, showType "3" with number T01, name Sales and activity Fill gives
     * "[status] T01 Sales Fill". An empty status gives "[]". showType must not be null, since a
     * switch on a null String throws NullPointerException.
     */
    private String getUsertaskinfoNodeName(UserTaskInfoModel usertaskinfo, TaskRecordModel recordModel, String showType){
        String status = usertaskinfo.getStatus();
        String statusName = StringUtils.isNotEmpty(status) ? TaskStatusEnum.getEnumByCode(status).getName() : "";
        String taskNumber = recordModel.getTaskTemplateModel().getNumber();
        String taskName = recordModel.getTaskTemplateModel().getName();
        StringBuilder taskInfo = new StringBuilder();
        switch (showType){
            case "1":{
                //名称
                taskInfo.append(taskName).append(" ");
                break;
            }
            case "2":{
                //编码
                taskInfo.append(taskNumber).append(" ");
                break;
            }
            case "3":{
                //编码+名称
                taskInfo.append(taskNumber).append(" ").append(taskName).append(" ");
                break;
            }
            // For "4" and any unknown value, only the status and the activity name are shown.
            case "4":
            default:
                break;
        }
        return String.format("[%s] %s%s", statusName, taskInfo, usertaskinfo.getActivityModel().getActNameString());
    }

    /**
     * Any dimension other than Scenario or Year, not only Period, maps to the last slot.
     */
    private int getFilterdimIndex(String dimnumber){
        if(Objects.equals(SysDimensionEnum.Scenario.getNumber(), dimnumber)){
            return 0;
        }else if(Objects.equals(SysDimensionEnum.Year.getNumber(), dimnumber)){
            return 1;
        }
        return 2;
    }

    /**
     * 清除树节点，通知其它页面清除显示
     */
    private void sendMsgByClean(){
        // Reuses the click path with the root id "0" in place of a real info id. The receiving
        // page therefore gets the same message shape as for a real click.
        Map<String, Object> selectNode = new HashMap<>(1);
        selectNode.put("id", "0");
        sendMsgByClickTreeNode(selectNode);
    }

    /**
     * 将点击树节点的事件通知其它页面
     */
    private void sendMsgByClickTreeNode(Map<String, Object> selectNode){
        // The id must be a numeric string, since Long.valueOf below throws NumberFormatException
        // otherwise.
        String usertaskinfoId = (String) selectNode.get("id");
        // Cached before anything else, so the next initTree reselects this node.
        getPageCache().put(KEY_FOCUS_USERTASKINFO_ID, usertaskinfoId);
        Map<String, Object> params = new HashMap<>(8);
        params.put("usertaskinfoId", Long.valueOf(usertaskinfoId));
        Map<String, Long> dimF7IdMap = getDimF7IdMap();
        params.put("period", dimF7IdMap.get(SysDimensionEnum.Period.getNumber()));
        Long scenarioId = dimF7IdMap.get(SysDimensionEnum.Scenario.getNumber());
        List<Long> templateIds;
        // Templates are looked up only for a valid info id. Otherwise an empty list is sent.
        if(LongUtil.isvalidLong(usertaskinfoId)){
            UserTaskInfoModel userTaskInfoModel = UserTaskInfoModel.dynToModel(Long.valueOf(usertaskinfoId));
            Pair<Boolean, List<Long>> pair = UserTaskHelper.queryTaskRecordTemplateIds(userTaskInfoModel);
            Long orgId = getUserTaskOrgId();
            templateIds = pair.p2;
            // Exception templates for this activity and organization are removed only when an
            // organization was cached and the list is not empty.
            if(CollectionUtils.isNotEmpty(templateIds) && LongUtil.isvalidLong(orgId)){
                Set<Long> exceptiontplSet = TaskRecordServiceHelper.getExceptiontpl(getModelId(), userTaskInfoModel.getActivity(), orgId);
                if(CollectionUtils.isNotEmpty(exceptiontplSet)){
                    templateIds.removeAll(exceptiontplSet);
                }
            }
        }else {
            templateIds = Collections.emptyList();
        }
        params.put("usertask_templateids", templateIds);
        // Sent as the string "false", not as a Boolean.
        params.put("SUB_PAGEID_USERTASK_REFRESH_FLAG", Boolean.FALSE.toString());
        // Sent from this tree page to "bcm_report_list", carrying the period, the info id and the
        // template ids.
        CommandParam backCom = new CommandParam("bcm_usertasktree", "bcm_report_list", "bcm_usertasktree", params);
        sendMsg(this.getView(), backCom);
    }

    private void focusTreeNode(TreeView tree, Map<String, Object> selectNode){
        // Nothing is refocused when no node had focus before the rebuild.
        if(null == selectNode){
            return;
        }
        TreeNode node = new TreeNode();
        node.setId((String) selectNode.get("id"));
        node.setText((String) selectNode.get("text"));
        node.setParentid((String) selectNode.get("parentid"));
        tree.focusNode(node);
    }

    private boolean isCycletable(){
        String seria = getPageCache().get(IS_CYCLETABLE);
        return StringUtils.isNotEmpty(seria) ? Boolean.parseBoolean(seria) : false;
    }

    private boolean isCTStatus(){
        String seria = getPageCache().get(IS_CTSTATUS);
        // Defaults to true when absent, matching the default refreshPage stores.
        return StringUtils.isNotEmpty(seria) ? Boolean.parseBoolean(seria) : true;
    }

    private Map<String, Long> getDimF7IdMap(){
        String seria = getPageCache().get("DIMF7ID");
        // Returns an empty map when nothing is cached, which makes initTree treat every dimension
        // as missing.
        return StringUtils.isNotEmpty(seria) ? (Map<String, Long>) deSerializedBytes(seria) : Collections.emptyMap();
    }
}
