package kd.fi.bcm.formplugin.disclosure.base;

/**
 * @description 披露编辑器常量定义
 */

public class DisclosureConstants {

    //类型
    public static final String KEY_DATATYPE = "dataType";
    //页面配置项
    public static final String KEY_PAGECONFIG = "pageConfig";
    //消息
    public static final String KEY_MESSAGE = "message";
    //国际化
    public static final String KEY_I18N = "i18n";
    //设计或查看模式
    public static final String KEY_DESIGNMODE = "designMode";
    //数据值
    public static final String KEY_DATA = "data";
    //系统变量列表
    public static final String KEY_GBVARLIST = "gbVarList";
    //自定义变量列表
    public static final String KEY_LOCALVARLIST = "localVarList";
    //系统数据集列表
    public static final String KEY_GBDATASETLIST = "gbDatasetList";
    //自定义数据集列表
    public static final String KEY_LOCALDATASETLIST = "localDatasetList";
    //科目或指标列表
    public static final String KEY_ITEMLIST = "itemList";
    //书签列表
    public static final String KEY_BOOKMARKLIST = "bookmarkList";
    //维度列表
    public static final String KEY_DIMLIST = "dimList";
    //自定义模块列表
    public static final String KEY_MODULELIST = "moduleList";
    //主键
    public static final String KEY_PRIMARYKEY = "primaryKey";
    //时间
    public static final String KEY_TIME = "t";
    //是否重置
    public static final String KEY_ISRESET = "isReset";
    //应用ID
    public static final String APPID = "fidm";
    //目录
    public static final String TOC_CONTENTS = "Table of Contents";
    //接口响应标识
    public static final String DATARESULT = "dataResult";
    //状态码0000代表成功
    public static final String SUCCESSCODE = "0000";
    //状态码0001代表失败
    public static final String FAILCODE = "0001";

    /**
     * Message types sent to the editor front end under KEY_DATATYPE. Values travel as enum names,
     * so renaming or removing a constant changes what the page receives.
     */
    public enum PropsDataType {
        //初始化
        DATA_INIT,
        //保存
        DATA_SAVE,
        //清空
        DATA_CLEAR,
        //预览
        DATA_PREVIEW,
        //预览章节
        DATA_PREVIEW_CHAPTER,
        //标识返回结果
        DATA_GETITEMID_RESULT,
        //刷新变量
        DATA_VAR_REFRESH,
        //刷新数据集
        DATA_DS_REFRESH,
        //数据集F7选择结果返回
        DATA_DS_F7_RESULT,
        //数据集过滤条件返回结果
        DATA_DS_FILTER_RESULT,
        //数据集公式计算结果返回
        DATA_DATASET_FORMULA_RESULT,
        //维度成员平台选择结果返回
        DATA_DIM_F7_RESULT,
        //模块刷新
        DATA_MODULE_REFRESH,
        //模块插入关联项结果返回
        DATA_MODULE_ADDITEM_RESULT,
        //书签下数值框插入关联项结果返回
        DATA_ADDITEM_RESULT,
        //消息信息
        DATA_INFO,
        //错误信息
        DATA_ERROR,
        //文档改变
        DATA_DOCUMENT_CHANGED
    }

    /**
     * Event types raised by the editor and handled in callbacks. Each result-style type in
     * PropsDataType answers one of these, for example EVENT_DS_F7 with DATA_DS_F7_RESULT, so the
     * two enums should change together.
     */
    public enum CallBackType {
        //保存
        EVENT_SAVE,
        //获取唯一标识
        EVENT_GETITEMID,
        //增加变量
        EVENT_VAR_ADD,
        //删除变量
        EVENT_VAR_DELETE,
        //编辑变量
        EVENT_VAR_EDIT,
        //增加数据集
        EVENT_DS_ADD,
        //删除数据集
        EVENT_DS_DELETE,
        //编辑数据集
        EVENT_DS_EDIT,
        //数据集F7选择
        EVENT_DS_F7,
        //设置数据集过滤条件
        EVENT_DS_FILTER,
        //数据集构造器
        EVENT_DATASET_VIEW,
        //数据集数据公式计算
        EVENT_DATASET_FORMULA,
        //维度成员平台选择
        EVENT_DIM_F7,
        //模块平台保存
        EVENT_MODULE_SAVE,
        //模块插入关联项
        EVENT_MODULE_ADDITEM,
        //模块修改名称
        EVENT_MODULE_CHANGENAME,
        //模块区域删除
        EVENT_MODULE_DELETE,
        //聚焦书签
        EVENT_FOCUS_BOOKMARK,
        //文档改变
        EVENT_DOCUMENT_CHANGED
    }
}
