package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 一种维度树（行政组织、业务组织、职能维度、通用实体）的预览节点服务
 */
public interface TreeNodeService {

    /**
     * 每个节点自身及其全部上级（id, 名称），从根开始
     */
    Map<Long, List<Pair<Long, String>>> getNodeAllParents(IFormView view, List<Long> nodeIds, List<Long> structProjects);

    /**
     * parentId 的直接下级；structLongNumbers 非空时只取其中的长编码
     */
    List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView view, long parentId, List<Long> classifies,
            Set<String> structLongNumbers, QFilter extendFilter, boolean showCompanyName);
}
