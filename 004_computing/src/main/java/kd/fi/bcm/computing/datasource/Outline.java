/*
 * Resolves the members of one model's dimensions into OutlineNode objects and answers hierarchy
 * and property questions about them for the computing scripts. The model number is the initial
 * catalog of the OLAP connection string. It filters every database query and prefixes every global
 * cache key. Members come from the MemberReader tree cache, from GlobalCacheServiceHelper, or
 * straight from QueryServiceHelper and BusinessDataServiceHelper rows. Each path converts its
 * record through trans2OutlineNode or an equivalent constructor call that attaches the shared
 * per-dimension DimensionInfo. The is* predicates compare a member string with the first value of
 * the matching ScopeInfo filter, walking parent.number one query per level. setComputingContext
 * must run before getAggNode is asked for the entity dimension.
 */
package kd.fi.bcm.computing.datasource;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapConnectionStringBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptExecutor;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ScopeInfo;
import kd.fi.bcm.computing.ScriptBuiltin;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;
import kd.fi.bcm.computing.util.TreeStructureServiceHelper;

public class Outline implements IOutline {

    /**
     * The initial catalog is reused as the model number in query filters and as the first segment
     * of every cache key built by genCacheKey.
     */
    private final OlapConnectionStringBuilder conBuilder;
    // <dimensionNumber, DimensionInfo>
    private Map<String, DimensionInfo> dimensionInfos;
    /**
     * Read by getAggNode for entity lookups; stays null until setComputingContext is called.
     */
    private ComputingContext ctx;
    private ScriptBuiltin builtin;
    private ScriptExecutor executor;

    /**
     * Only the connection string is read here; ctx, builtin and executor remain null until their
     * setters run.
     */
    public Outline(OlapConnection olapConnection, IDataSource datasource) {
        this.conBuilder = new OlapConnectionStringBuilder(olapConnection.getConnectionString());
        dimensionInfos = new HashMap<>();
    }

    public Outline(OlapConnection olapConnection) {
        this(olapConnection, new DataSource());
    }

    /**
     * Wraps a new instance through AuditLogHelper.proxyWithAuditEvent, passing the constructor
     * signature and argument so it can be rebuilt, and casts the result back to Outline.
     */
    public static Outline create(OlapConnection olapConnection) {
        return (Outline) AuditLogHelper.proxyWithAuditEvent(
                new Outline(olapConnection),
                new Class[] { OlapConnection.class },
                new Object[] { olapConnection });
    }

    @Override
    public OutlineNode getAggNode(String dimensionNumber, String memberNumber) {
        // Returns a not-found tree node rather than null when the number does not exist in the
        // model's member cache.
        IDNumberTreeNode obj = MemberReader.findMemberByNumber(this.conBuilder.getInitialCatalog(),
                dimensionNumber,
                memberNumber);

        // An entity can appear under several consolidation schemes as share nodes. When the found
        // node's cslscheme.id differs from that of the entity in the current scope, the first
        // share node with the scope's scheme replaces it. If none matches, the original node is
        // kept.
        if (DimTypesEnum.ENTITY.getNumber().equals(dimensionNumber)) {
            Pair<Long, String> entityPair = ctx.getScopeItems().get(DimTypesEnum.ENTITY.getNumber());
            if (entityPair != null) {
                IDNumberTreeNode ctxEntity = MemberReader.findEntityMemberById(ctx.getOutline().getModelNum(),
                        entityPair.p1);
                // The scope entity is looked up by id in the model of ctx's outline, so ctx must
                // be set and hold an entity scope item for this branch to adjust the node.
                Object value = ctxEntity.getProperty("cslscheme.id");
                if (obj != IDNumberTreeNode.NotFoundTreeNode
                        && !Objects.equals(obj.getProperty("cslscheme.id"), value)) {
                    for (IDNumberTreeNode shareNode : obj.getShareNodes()) {
                        if (Objects.equals(value, shareNode.getProperty("cslscheme.id"))) {
                            obj = shareNode;
                            break;
                        }
                    }
                }
            }
        }

        // An id of -1 is the signal for a missing member; the failure is wrapped in a
        // BizRuleException with a localized message naming dimension and member.
        if (obj.getId() == -1) {
            throw new BizRuleException(new NullPointerException(
                    String.format(ResManager.loadKDString("指定的维度%1$s成员编码%2$s不存在", "Outline_7", "fi-bcm-computing", new Object[0]),
                            dimensionNumber, memberNumber)));
        }

        // Built fresh on each call from the cached tree node, unlike the root nodes, which are
        // stored in the global cache.
        return new OutlineNode(obj.getId(), obj.getNumber(), obj.getAggOprt(),
                obj.getdSeq(), obj.getLevel(), getDimensionInfo(obj.getDimNumber()),
                obj.getStorageType(), obj.isLeaf(), obj.isShare(), obj.getModelId());
    }

    /**
     * Returns the dimension's root member, whose number equals the dimension number, cached under
     * a key such as "M1.Account.Account" for model M1.
     */
    public OutlineNode getAggRootNode(String dimensionNumber) {
        String entityNumByNumber = DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber);
        // For the Version dimension the member table depends on the model's report type, so the
        // table name is resolved once per model and kept in the global cache.
        if (dimensionNumber.equals("Version")) {
            // The cache key includes the model, so each model resolves its own version entity in
            // the global cache.
            entityNumByNumber = (String) GlobalCacheServiceHelper.getOrLoadNode(this.conBuilder.getInitialCatalog() + ".Version-entity", () -> {
                //如果是EB、BGMD、BGBD、BGM类型的模型，版本维度从bcm_eb_versionmembertree取数据
                String init = this.conBuilder.getInitialCatalog();
                // Starts from the enum's default table and only switches to the EB version tree
                // when the bcm_model row's reporttype is of the EB, BGMD, BGBD or BGM kind.
                String entityNumByNumbernew = DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber);
                // With a null or empty catalog no model row is queried and the default table is
                // kept.
                if (init != null && init.length() > 0) {
                    DynamicObject doj = QueryServiceHelper.queryOne("bcm_model", "reporttype", new QFilter("number", "=", init).toArray());
                    if (doj != null && ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGM(doj.getString("reporttype"))){
                        entityNumByNumbernew = "bcm_eb_versionmembertree";
                    }
                }
                return entityNumByNumbernew;
            });
        }

        // Copied into an effectively final local so the loader lambda below can capture it.
        String finalEntieyNumByNumber = entityNumByNumber;
        String cacheKey = genCacheKey(dimensionNumber, dimensionNumber);
        return (OutlineNode) GlobalCacheServiceHelper.getOrLoadNode(cacheKey,
                () -> createOutlineNodeByNumber(dimensionNumber,
                        dimensionNumber, finalEntieyNumByNumber, this.conBuilder.getInitialCatalog()));
    }

    /**
     * Dimension.Member/Dimension@Member
     */
    @Override
    public OutlineNode tryGetNode(String nodeNumber) {

        // Accepts "Dimension.Member" or "Dimension@Member", and a bare dimension number for the
        // root. If the text contains "@", that separator is used even if dots are present.
        if (nodeNumber == null) {
            return null;
        }

        List<String> nameArray;
        if (nodeNumber.contains("@")) {  // with @ mode
            nameArray = Lists.newArrayList(nodeNumber.split("@"));
        } else {
            nameArray = Lists.newArrayList(nodeNumber.split("\\."));
        }

        // One part, such as "Account", means a dimension root. The whole input is passed on as the
        // dimension number.
        if (nameArray.size() <= 1) {
            return getAggRootNode(nodeNumber);
        }

        // Three or more parts, such as "Account.A1.A2", are rejected as malformed.
        if (nameArray.size() >= 3) {
            throw new BizRuleException(new ScriptAnalyzeException(
                    String.format(ResManager.loadKDString("维度或维度成员的格式不正确：%s", "Outline_0", "fi-bcm-computing", new Object[0]),
                            nodeNumber)));
        }

        return getAggNode(nameArray.get(0), nameArray.get(1));
    }

    @Override
    public OutlineNode getOrCreateOutlineNode(DynamicObject obj) {
        // Keyed by the row's dimension.number and number, so the same member read through either
        // overload maps to the same key shape.
        String cacheKey = genCacheKey(obj.getString("dimension.number"), obj.getString("number"));
        return (OutlineNode) GlobalCacheServiceHelper.getOrLoadAboutDim(this.conBuilder.getInitialCatalog(),
                cacheKey, () -> trans2OutlineNode(obj));
    }

    /**
     * 根据IDNumberTreeNode生成OutNode
     */
    public OutlineNode getOrCreateOutlineNode(IDNumberTreeNode obj) {
        // Same key shape as the DynamicObject overload, for example "M1.Entity.E01".
        String cacheKey = genCacheKey(obj.getDimNumber(), obj.getNumber());
        String initialCatalog = this.conBuilder.getInitialCatalog();
        return (OutlineNode) GlobalCacheServiceHelper.getOrLoadAboutDim(initialCatalog,
                cacheKey, () -> trans2OutlineNode(obj));
    }

    /**
     * Joins model, dimension and member with dots, for example "M1" + "Account" + "A100" gives
     * "M1.Account.A100".
     */
    public String genCacheKey(String dimKey, String membKey) {
        return this.conBuilder.getInitialCatalog() + '.' + dimKey + '.' + membKey;
    }

    public DimensionInfo getDimensionInfo(String dimensionNumber) {
        DimensionInfo dimensionInfo = dimensionInfos.get(dimensionNumber);
        if (dimensionInfo == null) {
            // Passes this outline to the new DimensionInfo so it can resolve nodes of its own
            // dimension.
            String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber);
            dimensionInfo = new DimensionInfo(dimensionNumber, entityNumber, this);
            dimensionInfos.put(dimensionNumber, dimensionInfo);
        }
        return dimensionInfo;
    }

    private OutlineNode createOutlineNodeByNumber(String dimensionNumber, String memberNumber, String entityNumber, String modelNumber) {
        // Loads a single member row with exactly the fields listed by getSelectFields, which
        // trans2OutlineNode then reads.
        DynamicObject obj = TreeStructureServiceHelper.getSelfByNumber(dimensionNumber,
                entityNumber, memberNumber, modelNumber, getSelectFields());
        return trans2OutlineNode(obj);

    }

    /**
     * Converts a member row: an empty aggoprt sign becomes "", otherwise the sign is mapped to its
     * enum name. The share flag is derived from the storage type rather than read from a column.
     */
    public OutlineNode trans2OutlineNode(DynamicObject obj) {
        String aggOprt = (StringUtils.isEmpty(obj.getString("aggoprt"))) ? ""
                : AggOprtEnum.getAggOprtEnumBySign(obj.getString("aggoprt")).getName();
        StorageTypeEnum storageType = StorageTypeEnum.stringToStorageType(obj.getString("storagetype"));
        return new OutlineNode(obj.getLong("id"), obj.getString("number"), aggOprt,
                obj.getInt("dseq"), obj.getInt("level"),
                getDimensionInfo(obj.getString("dimension.number")),
                storageType, obj.getBoolean("isleaf"), StorageTypeEnum.isShare(storageType), obj.getLong("model.id"));
    }

    /**
     * Copies a cached tree node field by field; only the DimensionInfo comes from this instance.
     */
    public OutlineNode trans2OutlineNode(IDNumberTreeNode cache) {
        return new OutlineNode(cache.getId(), cache.getNumber(), cache.getAggOprt(),
                cache.getdSeq(), cache.getLevel(), getDimensionInfo(cache.getDimNumber()),
                cache.getStorageType(), cache.isLeaf(),
                cache.isShare(), cache.getModelId());
    }

    /**
     * Every field read by trans2OutlineNode, getExtAggNode and createExtOutlineNodeByNumber must
     * appear in this list.
     */
    public static String getSelectFields() {
        return "id,number,aggoprt,dseq,level,dimension.number,storagetype,isleaf,model.id";
    }

    @Override
    public OutlineNode searchParent(String dimension, String memberName) {
        // getAggNode throws for an unknown member, so the result is either a node's parent or
        // whatever getParent returns for a root.
        return this.getAggNode(dimension, memberName).getParent();
    }

    @Override
    public TreeMap<Integer, OutlineNode> searchChildren(String dimension, String memberName) {
        OutlineNode node = this.getAggNode(dimension, memberName);
        if (node == null) {
            throw new BizRuleException(
                    new NullPointerException(String.format(ResManager.loadKDString("获取的成员节点对象为空，维度为: %1$s，成员节点为: %2$s", "Outline_1", "fi-bcm-computing", new Object[0]), dimension, memberName)));
        }
        return node.getChildren();
    }

    @Override
    public List<OutlineNode> searchAncestors(String dimension, String memberName) {
        List<OutlineNode> ancestors = new ArrayList<>();
        OutlineNode node = this.getAggNode(dimension, memberName);
        // Walks upward, so the list runs from the nearest parent to the root. For example, A100
        // under A10 under Account gives [A10, Account].
        while (node.getParent() != null) {
            ancestors.add(node.getParent());
            node = node.getParent();
        }
        return ancestors;
    }

    @Override
    public List<OutlineNode> searchDescendants(String dimension, String memberName) {
        List<OutlineNode> descendants = new ArrayList<>();
        OutlineNode node = this.tryGetNode(dimension + '.' + memberName);
        // All children are expanded once up front so the recursive walk below can rely on
        // getDirectChildren.
        if (!node.hasExtendAllChildren()) {
            node.extendAllChildren();
        }
        addChildren2List(node, descendants);
        return descendants;
    }

    /**
     * Appends a node's direct children before descending into each child. For N with children C1
     * and C2, where C1 has G1, the list is [C1, C2, G1].
     */
    private void addChildren2List(OutlineNode node, List<OutlineNode> descendants) {
        List<OutlineNode> directChildren = node.getDirectChildren();
        if (!directChildren.isEmpty()) {
            descendants.addAll(directChildren);
            for (OutlineNode directChild : directChildren) {
                addChildren2List(directChild, descendants);
            }
        }
    }

    @Override
    public List<OutlineNode> searchIdesc(String dimension, String memberName) {
        List<OutlineNode> descendants = searchDescendants(dimension, memberName);
        // Inclusive variant: the member itself is appended after all its descendants.
        descendants.add(tryGetNode(dimension + '.' + memberName));
        return descendants;
    }

    @Override
    public List<OutlineNode> searchRemove(Object scope, Object removeScope) {
        // Difference of two scopes, relying on OutlineNode equality. When scope is already a List,
        // that caller's list is the one modified and returned.
        List<OutlineNode> scopeList = analyticFunction(scope);
        List<OutlineNode> removeScopeList = analyticFunction(removeScope);
        scopeList.removeAll(removeScopeList);
        return scopeList;
    }

    /**
     * A List is used as given and a String is parsed through tryGetNode. For a ScopeInfo only the
     * first filter is read, and each value becomes "name.value". Any other type yields an empty
     * list.
     */
    private List<OutlineNode> analyticFunction(Object scope) {
        List<OutlineNode> scopeList = new ArrayList<>();
        if (scope instanceof List) {
            scopeList = (List<OutlineNode>) scope;
        } else if (scope instanceof String) {
            scopeList.add(this.tryGetNode((String) scope));
        } else if (scope instanceof ScopeInfo) {
            DimensionFilterItem filter = ((ScopeInfo) scope).getFilters().iterator().next();
            List<String> values = filter.getValues();
            for (String value : values) {
                scopeList.add(this.tryGetNode(filter.getName() + '.' + value));
            }
        }
        return scopeList;
    }


    @Override
    public List<OutlineNode> searchAttribute(String dimension, String attributeCode, String attributeMemCode) {
        List<OutlineNode> descendants = new ArrayList<>();
        String entityname = DimEntityNumEnum.getEntieyNumByNumber(dimension);
        // The member codes are comma separated, for example " East,West " becomes ["East",
        // "West"]. Only the whole string is trimmed, not each code.
        String[] attributeMemCodes = attributeMemCode.trim().split(",");
        QFBuilder attributeCodeFilter = getQFilterByattributeCode(attributeCode, attributeMemCodes);

        // User-defined dimensions share one table, so rows must also be narrowed to the requested
        // dimension.
        if ("bcm_userdefinedmembertree".equals(entityname)) {
            attributeCodeFilter.and("dimension.number", "=", dimension);
        }

        DynamicObjectCollection codes = QueryServiceHelper.query(entityname, Outline.getSelectFields(),
                attributeCodeFilter.toArray());
        codes.forEach(p -> {
            OutlineNode node = this.trans2OutlineNode(p);
            if (node != null) {
                descendants.add(node);
            }
        });
        return descendants;
    }

    /**
     * Property slots 2 to 10; slot 1 is handled separately as the seed of the filter in
     * getQFilterByattributeCode.
     */
    private static final String[] D_PROPS = {"dpropertyid2", "dpropertyid3", "dpropertyid4", "dpropertyid5",
            "dpropertyid6", "dpropertyid7", "dpropertyid8", "dpropertyid9", "dpropertyid10"};

    /**
     * A member matches when any of its ten property slots has property number attributeCode and a
     * value number in attributeMemCodes. Slot 1 is added first, slots 2 to 10 are or-ed onto it,
     * and the model restriction is and-ed last.
     */
    private QFBuilder getQFilterByattributeCode(String attributeCode, String[] attributeMemCodes) {
        String[] dpropertys = D_PROPS;
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("dpropertyid1.propertyid.number", "=", attributeCode).and(
                "dpropertyid1.number", "in", attributeMemCodes));
        Stream.of(dpropertys).forEach(p -> qfBuilder.or(new QFilter(p + ".propertyid.number", "=", attributeCode).and(
                p + ".number", "in", attributeMemCodes)));
        qfBuilder.and(new QFilter("model.number", "=", conBuilder.getInitialCatalog()));
        dpropertys = null;
        return qfBuilder;
    }

    @Override
    public List<OutlineNode> searchGeneration(String dimension, int generation) {
        // Generation is compared with the node level: if it equals the root's level only the root
        // is returned, otherwise levels are collected downward. The generation is expected to be
        // greater than the root's level.
        OutlineNode root = this.tryGetNode(dimension);
        List<OutlineNode> parents = new ArrayList<>();
        parents.add(root);
        //层级对应
        if (generation == root.getLevel()) {
            return parents;
        }
        return collectMatchLevelNode(parents, generation, root.getLevel());
    }

    /**
     * level is the level of parents and is raised to the children's level before comparing. For
     * example, with a root at level 1 and generation 3, the first call gathers level 2 and the
     * recursive call returns level 3.
     */
    public List<OutlineNode> collectMatchLevelNode(List<OutlineNode> parents, int generation, int level) {
        level++;
        List<OutlineNode> nextParents = new ArrayList<>();
        for (OutlineNode parent : parents) {
            Collection<OutlineNode> children = parent.getChildren().values();
            if (!children.isEmpty()) {
                nextParents.addAll(children);
            }
        }
        if (level == generation) {
            return nextParents;
        }
        return collectMatchLevelNode(nextParents, generation, level);
    }

    @Override
    public List<OutlineNode> searchSiblings(String dimension, int sibling) {
        // Searches from the dimension root for nodes whose sibling count equals the argument.
        OutlineNode root = this.tryGetNode(dimension);
        List<OutlineNode> nodesOfOneSibling = new ArrayList<>();
        collectMatchSiblingsNode(root, sibling, nodesOfOneSibling);
        return nodesOfOneSibling;
    }

    /**
     * @param sibling            当前层级兄弟节点数
     */
    private void collectMatchSiblingsNode(OutlineNode node, int sibling, List<OutlineNode> nodesOfOneSibling) {
        // A match is collected without descending further. A branch with a smaller sibling count
        // is abandoned, and a larger count recurses into the node's children.
        if (node.getSibling() != sibling) {
            if (node.getSibling() < sibling) {
                return;
            } else {
                node.getChildren().values().forEach(selectNode -> {
                    collectMatchSiblingsNode(selectNode, sibling, nodesOfOneSibling);
                });
            }
        } else {
            nodesOfOneSibling.add(node);
        }
    }


    @Override
    public String getModelNum() {
        return this.conBuilder.getInitialCatalog();
    }

    /**
     * Only the first value of a scope filter takes part in these checks, and the first matching
     * dimension decides the result.
     */
    @Override
    public Boolean isMember(Object object, ScopeInfo scopeInfo) {
        // A member string such as "Entity.E01" is a member when the scope's Entity filter has E01
        // as its first value.
        if (object instanceof String) {
            Pair<String, String> dimensionMemberPair = parseDimensionMember((String) object);
            if (dimensionMemberPair == null) {
                return Boolean.FALSE;
            }
            for (DimensionFilterItem filter : scopeInfo.getFilters()) {
                if (filter.getName().equals(dimensionMemberPair.p1)) {
                    return dimensionMemberPair.p2.equals(filter.getValues().get(0));
                }
            }
            return Boolean.FALSE;
        } else if (object instanceof ScopeInfo) {
            Collection<DimensionFilterItem> filters = ((ScopeInfo) object).getFilters();
            // A ScopeInfo argument is only considered with exactly one filter, and matches when
            // its values contain the scope's first value for that dimension.
            if (filters.size() == 1) {
                for (DimensionFilterItem filter : filters) {
                    for (DimensionFilterItem dimensionFilterItem : scopeInfo.getFilters()) {
                        if (dimensionFilterItem.getName().equals(filter.getName())) {
                            return filter.getValues().contains(dimensionFilterItem.getValues().get(0));
                        }
                    }
                }
            }
            return Boolean.FALSE;
        } else if (object instanceof List) {
            // A list of nodes is grouped by dimension. The first dimension that also has a scope
            // filter decides whether that filter's first value is among its member numbers.
            if (((List) object).get(0) instanceof OutlineNode) {
                Map<String, List<String>> map = new HashMap<>();
                for (Object node : ((List) object)) {
                    String dimensionNumber = ((OutlineNode) node).getDimension();
                    List<String> members = map.computeIfAbsent(dimensionNumber, k -> new ArrayList<>());
                    members.add(((OutlineNode) node).getNumber());
                }
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    for (DimensionFilterItem dimensionFilterItem : scopeInfo.getFilters()) {
                        if (dimensionFilterItem.getName().equals(entry.getKey())) {
                            return entry.getValue().contains(dimensionFilterItem.getValues().get(0));
                        }
                    }
                }
            }
            return Boolean.FALSE;
        }
        throw new BizRuleException(
                new RuntimeException(String.format(ResManager.loadKDString("无法识别的类型：%s", "Outline_5", "fi-bcm-computing", new Object[0]), object.getClass())));
    }

    @Override
    public String searchProperties(String dimension, String level, String properity, ScopeInfo scopeInfo) {
        String number = null;
        for (DimensionFilterItem dimensionFilterItem : scopeInfo.getFilters()) {
            if (dimensionFilterItem.getName().equals(dimension)) {
                number = dimensionFilterItem.getValues().get(0);
                break;
            }
        }
        if (number == null) {
            return null;
        }
        String entityname = DimEntityNumEnum.getEntieyNumByNumber(dimension);
        if ("PE".equals(level)) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.number", "=", this.conBuilder.getInitialCatalog());
            qfBuilder.add("number", "=", number);
            if ("bcm_userdefinedmembertree".equals(entityname)) {
                qfBuilder.and("dimension.number", "=", dimension);
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityname, "parent.number",
                    qfBuilder.toArray());
            // If no parent row is found, the member's own number is kept and its property is read
            // instead.
            if (dynamicObject != null) {
                number = dynamicObject.getString("parent.number");
            }
        } else if (!"CE".equals(level)) {
            throw new BizRuleException(new IllegalArgumentException(
                    String.format(ResManager.loadKDString("参数有误：%s", "Outline_6", "fi-bcm-computing", new Object[0]), level)));
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.number", "=", this.conBuilder.getInitialCatalog());
        qfBuilder.add("number", "=", number);
        if ("bcm_userdefinedmembertree".equals(entityname)) {
            qfBuilder.and("dimension.number", "=", dimension);
        }
        // Built-in fields are read directly, with a string returned as is and a referenced object
        // reduced to its number. Other names are looked up among the user-defined property slots.
        if (DataEntityUtils.checkExistInherentAttribute(entityname, properity)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityname, properity, qfBuilder.toArray());
            if (dynamicObject != null) {
                Object properityObj = dynamicObject.get(properity);
                if (properityObj instanceof String) {
                    return (String) properityObj;
                } else if (properityObj instanceof DynamicObject) {
                    return ((DynamicObject) properityObj).getString("number");
                }
            }
            return null;
        }
        return queryUserDefineProperty(
                entityname, properity, qfBuilder
        );
    }

    /**
     * Reads all ten property slots in one query and returns the value number of the first slot
     * whose property number equals properity. For example, if slot 3 holds property Region with
     * value East, asking for Region gives East.
     */
    private String queryUserDefineProperty(String entityname, String properity, QFBuilder qfBuilder){
        DynamicObject dimensionMember = QueryServiceHelper.queryOne(entityname, "dpropertyid1.propertyid.number,dpropertyid1.number,"
                + "dpropertyid2.propertyid.number,dpropertyid2.number,dpropertyid3.propertyid.number,dpropertyid3.number,dpropertyid4.propertyid.number,dpropertyid4.number,"
                + "dpropertyid5.propertyid.number,dpropertyid5.number,dpropertyid6.propertyid.number,dpropertyid6.number,dpropertyid7.propertyid.number,dpropertyid7.number,"
                + "dpropertyid8.propertyid.number,dpropertyid8.number,dpropertyid9.propertyid.number,dpropertyid9.number,dpropertyid10.propertyid.number,dpropertyid10.number", qfBuilder.toArray());
        if (dimensionMember == null) {
            return null;
        }
        for (int i = 1; i <= 10; i++) {
            if (properity.equals(dimensionMember.getString("dpropertyid" + i + ".propertyid.number"))) {
                return dimensionMember.getString("dpropertyid" + i + ".number");
            }
        }
        return null;
    }

    @Override
    public Boolean isParent(String member, ScopeInfo scopeInfo) {
        return isParent(member, scopeInfo, Boolean.FALSE);
    }

    @Override
    public Boolean isIparent(String member, ScopeInfo scopeInfo) {
        return isParent(member, scopeInfo, Boolean.TRUE);
    }

    /**
     * The member's parent is read from the database and compared with the scope's member. For
     * example, Entity.E01 with parent E00 and scope Entity E00 gives true. The inclusive variant
     * also accepts the member itself.
     */
    private Boolean isParent(String member, ScopeInfo scopeInfo, Boolean equalSelf) {
        // 判断scopeInfo中的成员是不是member的父节点
        Pair<String, String> dimensionMemberPair = parseDimensionMember(member);
        if (dimensionMemberPair == null) {
            return Boolean.FALSE;
        }
        Pair<String, String> filterPair = getScopeInfoFilter(scopeInfo, dimensionMemberPair.p1);
        if (filterPair == null) {
            return Boolean.FALSE;
        }
        if (equalSelf && Objects.equals(filterPair.p2, dimensionMemberPair.p2)) {
            return Boolean.TRUE;
        }
        String parentNumber = queryMemberParentNumber(dimensionMemberPair.p1, dimensionMemberPair.p2);
        return Objects.equals(filterPair.p2, parentNumber);
    }

    /**
     * Returns null when no row matches or the member has no parent.
     */
    private String queryMemberParentNumber(String dimension, String number) {
        String entityname = DimEntityNumEnum.getEntieyNumByNumber(dimension);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.number", "=", this.conBuilder.getInitialCatalog());
        qfBuilder.add("number", "=", number);
        if ("bcm_userdefinedmembertree".equals(entityname)) {
            qfBuilder.and("dimension.number", "=", dimension);
        }
        String parentNumber = null;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityname, "parent.number", qfBuilder.toArray());
        if (dynamicObject != null) {
            parentNumber = dynamicObject.getString("parent.number");
        }
        return parentNumber;
    }

    @Override
    public Boolean isAncest(String member, ScopeInfo scopeInfo) {
        return isAncest(member, scopeInfo, Boolean.FALSE);
    }

    @Override
    public Boolean isIancest(String member, ScopeInfo scopeInfo) {
        return isAncest(member, scopeInfo, Boolean.TRUE);
    }


    /**
     * Climbs from the member one query per level until the scope member or a null parent is
     * reached. For example, E011 under E01 under E00, with scope E00, takes two lookups to return
     * true.
     */
    private Boolean isAncest(String member, ScopeInfo scopeInfo, Boolean equalSelf) {
        // 判断scopeInfo中的成员是不是member的祖先元素
        Pair<String, String> dimensionMemberPair = parseDimensionMember(member);
        if (dimensionMemberPair == null) {
            return Boolean.FALSE;
        }
        Pair<String, String> filterPair = getScopeInfoFilter(scopeInfo, dimensionMemberPair.p1);
        if (filterPair == null) {
            return Boolean.FALSE;
        }

        if (equalSelf && Objects.equals(filterPair.p2, dimensionMemberPair.p2)) {
            return Boolean.TRUE;
        }

        String parentNumber = queryMemberParentNumber(dimensionMemberPair.p1, dimensionMemberPair.p2);
        while (!Objects.equals(filterPair.p2, parentNumber)) {
            if (parentNumber == null) {
                return Boolean.FALSE;
            }
            parentNumber = queryMemberParentNumber(dimensionMemberPair.p1, parentNumber);
        }
        return Boolean.TRUE;
    }

    private Pair<String, String> parseDimensionMember(String s) {
        String[] arr = s.split("@");
        if (arr.length != 2) {
            arr = s.split("\\.");
        }
        if (arr.length == 2) {
            return Pair.onePair(arr[0], arr[1]);
        } else {
            return null;
        }
    }

    /**
     * Only the first value of the first filter with that dimension name is returned.
     */
    private Pair<String, String> getScopeInfoFilter(ScopeInfo scopeInfo, String filterName) {
        for (DimensionFilterItem filter : scopeInfo.getFilters()) {
            if (filter.getName().equals(filterName)) {
                return Pair.onePair(filter.getName(), filter.getValues().get(0));
            }
        }
        return null;
    }


    @Override
    public Boolean isChild(String member, ScopeInfo scopeInfo) {
        return isChild(member, scopeInfo, Boolean.FALSE);
    }

    @Override
    public Boolean isIchild(String member, ScopeInfo scopeInfo) {
        return isChild(member, scopeInfo, Boolean.TRUE);
    }


    /**
     * Compares the scope member's parent with the given member, so the result is true when the
     * scope member is a direct child of member.
     */
    private Boolean isChild(String member, ScopeInfo scopeInfo, Boolean equalSelf) {
        Pair<String, String> dimensionMemberPair = parseDimensionMember(member);
        if (dimensionMemberPair == null) {
            return Boolean.FALSE;
        }
        Pair<String, String> filterPair = getScopeInfoFilter(scopeInfo, dimensionMemberPair.p1);
        if (filterPair == null) {
            return Boolean.FALSE;
        }

        if (equalSelf && Objects.equals(filterPair.p2, dimensionMemberPair.p2)) {
            return Boolean.TRUE;
        }

        String parentNumber = queryMemberParentNumber(filterPair.p1, filterPair.p2);

        return Objects.equals(dimensionMemberPair.p2, parentNumber);
    }


    @Override
    public Boolean isDescendants(String member, ScopeInfo scopeInfo) {
        return isDescendants(member, scopeInfo, Boolean.FALSE);
    }

    @Override
    public Boolean isIdescendant(String member, ScopeInfo scopeInfo) {
        return isDescendants(member, scopeInfo, Boolean.TRUE);
    }

    /**
     * Climbs from the scope member rather than from member. For example, scope E011 under E01
     * under E00 with member Entity.E00 returns true after two parent lookups.
     */
    private Boolean isDescendants(String member, ScopeInfo scopeInfo, Boolean equalSelf) {
        // 判断member是不是scopeInfo中成员的祖先元素
        Pair<String, String> dimensionMemberPair = parseDimensionMember(member);
        if (dimensionMemberPair == null) {
            return Boolean.FALSE;
        }
        Pair<String, String> filterPair = getScopeInfoFilter(scopeInfo, dimensionMemberPair.p1);
        if (filterPair == null) {
            return Boolean.FALSE;
        }

        if (equalSelf && Objects.equals(filterPair.p2, dimensionMemberPair.p2)) {
            return Boolean.TRUE;
        }

        String parentNumber = queryMemberParentNumber(filterPair.p1, filterPair.p2);
        while (!Objects.equals(dimensionMemberPair.p2, parentNumber)) {
            if (parentNumber == null) {
                return Boolean.FALSE;
            }
            parentNumber = queryMemberParentNumber(filterPair.p1, parentNumber);
        }
        return Boolean.TRUE;
    }


    @Override
    public Boolean isSibling(String member, ScopeInfo scopeInfo) {
        return isSibling(member, scopeInfo, Boolean.FALSE);
    }

    @Override
    public Boolean isIsibling(String member, ScopeInfo scopeInfo) {
        return isSibling(member, scopeInfo, Boolean.TRUE);
    }

    /**
     * The non-inclusive form rejects identical members. Otherwise both parents are queried and
     * compared, so two roots with null parents also count as siblings.
     */
    private Boolean isSibling(String member, ScopeInfo scopeInfo, Boolean equalSelf) {

        Pair<String, String> dimensionMemberPair = parseDimensionMember(member);
        if (dimensionMemberPair == null) {
            return Boolean.FALSE;
        }
        Pair<String, String> filterPair = getScopeInfoFilter(scopeInfo, dimensionMemberPair.p1);
        if (filterPair == null) {
            return Boolean.FALSE;
        }

        if (!equalSelf && Objects.equals(dimensionMemberPair.p2, filterPair.p2)) {
            return Boolean.FALSE;
        }

        String parentNumber = queryMemberParentNumber(dimensionMemberPair.p1, dimensionMemberPair.p2);
        String parentNumber2 = queryMemberParentNumber(filterPair.p1, filterPair.p2);
        return Objects.equals(parentNumber, parentNumber2);

    }

    /**
     * Same member lookup as searchProperties at level "CE", but compares the found value with
     * value. A missing user-defined property matches only a null value.
     */
    @Override
    public Boolean isProperties(String dimension, String properity, String value, ScopeInfo scopeInfo) {
        String number = null;
        for (DimensionFilterItem dimensionFilterItem : scopeInfo.getFilters()) {
            if (dimensionFilterItem.getName().equals(dimension)) {
                number = dimensionFilterItem.getValues().get(0);
                break;
            }
        }
        if (number == null) {
            return Boolean.FALSE;
        }

        String entityname = DimEntityNumEnum.getEntieyNumByNumber(dimension);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.number", "=", this.conBuilder.getInitialCatalog());
        qfBuilder.add("number", "=", number);
        if ("bcm_userdefinedmembertree".equals(entityname)) {
            qfBuilder.and("dimension.number", "=", dimension);
        }
        if (DataEntityUtils.checkExistInherentAttribute(entityname, properity)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityname, properity, qfBuilder.toArray());
            if (dynamicObject != null) {
                Object properityObj = dynamicObject.get(properity);
                if (properityObj instanceof String) {
                    return Objects.equals(properityObj, value);
                } else if (properityObj instanceof DynamicObject) {
                    return Objects.equals(((DynamicObject) properityObj).getString("number"), value);
                }
            }
            return Boolean.FALSE;
        } else {
            String propertyValue = queryUserDefineProperty(
                    entityname, properity, qfBuilder
            );
            return Objects.equals(propertyValue, value);

        }
    }

    @Override
    public ComputingContext getComputingContext() {
        return ctx;
    }

    /**
     * getAggNode reads this context for entity lookups, so it must be set first.
     */
    @Override
    public void setComputingContext(ComputingContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public ScriptBuiltin getBuiltin() {
        return builtin;
    }

    @Override
    public void setBuiltin(ScriptBuiltin builtin) {
        this.builtin = builtin;
    }

    @Override
    public ScriptExecutor getScriptExecutor() {
        return executor;
    }

    @Override
    public void setScriptExecutor(ScriptExecutor executor) {
        this.executor = executor;
    }


    /**
     * Extension members are cached with the name as both dimension and member segment, for example
     * "M1.Region.Region", and loaded from bcm_structofextend.
     */
    @Override
    public ExtOutlineNode tryGetExtendNode(String name) {
        String cacheKey = genCacheKey(name, name);
        return (ExtOutlineNode) GlobalCacheServiceHelper.getOrLoadNode(cacheKey,
                () -> createExtOutlineNodeByNumber(name, "bcm_structofextend", this.conBuilder.getInitialCatalog()));
    }

    /**
     * Reads the extension field from the model given by modelNumber rather than this outline's
     * catalog. The result is not placed in the global cache, and a missing field is rejected with
     * a ScriptAnalyzeException.
     */
    @Override
    public ExtOutlineNode getExtAggNode(String propertyName, String modelNumber) {
        QFilter filter = new QFilter("model", "=", MemberReader.findModelIdByNum(modelNumber));
        filter.and("number", "=", propertyName);
        DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache(
                "bcm_structofextend", getSelectFields(), filter.toArray());
        if(dyo == null) {
            throw new BizRuleException(
                    new ScriptAnalyzeException(String.format(ResManager.loadKDString("拓展维中不存在编码为%s的字段",
                            "Outline_8", "fi-bcm-computing", new Object[0]), propertyName)));
        }
        StorageTypeEnum storageType = StorageTypeEnum.stringToStorageType(dyo.getString("storagetype"));
        return new ExtOutlineNode(dyo.getLong("id"), dyo.getString("number"),
                dyo.getInt("dseq"), dyo.getInt("level"),
                getDimensionInfo(dyo.getString("dimension.number")),
                storageType, dyo.getBoolean("isleaf"), dyo.getLong("model.id"));
    }

    private ExtOutlineNode createExtOutlineNodeByNumber(String memberNumber,
                                                        String entityNumber,
                                                        String modelNumber) {
        // No dimension number is passed, so the member is located by table, number and model
        // alone.
        DynamicObject obj = TreeStructureServiceHelper.getSelfByNumber(null,
                entityNumber, memberNumber, modelNumber, getSelectFields());
        StorageTypeEnum storageType = StorageTypeEnum.stringToStorageType(obj.getString("storagetype"));
        return new ExtOutlineNode(obj.getLong("id"), obj.getString("number"),
                obj.getInt("dseq"), obj.getInt("level"),
                getDimensionInfo(obj.getString("dimension.number")),
                storageType, obj.getBoolean("isleaf"), obj.getLong("model.id"));
    }
}
